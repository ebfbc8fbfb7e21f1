package com.zendera.tcaudio.swipe;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shared listener that consumes nothing, restoring plain RecyclerView touch handling.
 * Stateless, so one shared instance is installed whenever the swipe listeners are reset.
 */
final class NoOpTouchListener implements View.OnTouchListener {
    public static final NoOpTouchListener INSTANCE = new NoOpTouchListener();

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return false; // 이벤트 소비 안 함 → RecyclerView가 처리해야 함
    }
}
