/*
 * Base for list touch callbacks that hold one optional listener, which is told when an item moves.
 * Subclasses call it with the source and target positions and the reordered list.
 */
package com.zendera.tcaudio.swipe;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.zendera.tcaudio.model.Track;

import java.util.List;

public abstract class SwipeCallback extends ItemTouchHelper.SimpleCallback {
    private OnItemMovedListener listener;

    public SwipeCallback(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    public final OnItemMovedListener getListener() {
        return listener;
    }

    public final void setListener(OnItemMovedListener listener) {
        this.listener = listener;
    }

    public interface OnItemMovedListener {
        void onItemMoved(int from, int to, List<? extends Track> items);
    }
}
