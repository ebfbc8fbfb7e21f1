package com.zendera.tcaudio.swipe;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shared listener that consumes nothing, restoring plain RecyclerView touch handling.
 */
final class NoOpTouchListener implements View.OnTouchListener {
    public static final NoOpTouchListener INSTANCE = new NoOpTouchListener();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
