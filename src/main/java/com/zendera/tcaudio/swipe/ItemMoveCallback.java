/*
 * Lets a RecyclerView row be dragged up or down to reorder it. While the row is dragged it is
 * dimmed. Each move swaps two entries in the adapter's item list, then tells the adapter and an
 * optional listener. When the drag ends the row's full opacity comes back. The list is changed
 * only when the adapter implements MylistFragment.ItemListProvider; any other adapter just gets
 * the move notification.
 */
package com.zendera.tcaudio.swipe;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zendera.tcaudio.activity.MylistFragment;
import com.zendera.tcaudio.model.Track;

import java.util.Collections;
import java.util.List;

import kotlin.NotImplementedError;

/*
 * Drag-to-reorder callback that reports moved items to an OnItemMovedListener.
 */
public final class ItemMoveCallback extends ItemTouchHelper.SimpleCallback {

    public ItemMoveCallback() {
        // Drag directions 3 combine ItemTouchHelper.UP (1) and DOWN (2); swipe directions 0 enable
        // no swiping.
        super(3, 0);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag dims the row; clearView sets alpha back to 1 when the
        // interaction ends.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            //get the selected row
            View itemView = viewHolder.itemView;
            if (itemView != null) {
                viewHolder.itemView.setAlpha(0.5f); // change to dim selected item
            }
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        throw new NotImplementedError("An operation is not implemented: Not yet implemented");
    }

    /**
     * Stays null until setMoveListener is called; while null, moves are still applied but not
     * reported.
     */
    private OnItemMovedListener moveListener;
    public final void setMoveListener(OnItemMovedListener listener) {
        moveListener = listener;
    }

    @Override
    public boolean onMove(
            RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder,
            RecyclerView.ViewHolder target) {

        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();

        if (adapter instanceof MylistFragment.ItemListProvider) {
            MylistFragment.ItemListProvider itemListProvider =
                    ((MylistFragment.ItemListProvider) adapter);

            // The swap comes before notifyItemMoved so the adapter's data already matches the new
            // order when rows rebind; dragging row 2 onto row 3 exchanges items 2 and 3.
            Collections.swap(itemListProvider.getItems(), fromPosition, toPosition);

            if (moveListener != null) {
                // The listener gets the list after the swap, so it sees the new order.
                moveListener.onItemMoved(fromPosition, toPosition, itemListProvider.getItems());
            }
        }

        if (adapter != null) {
            adapter.notifyItemMoved(fromPosition, toPosition);
        }

        return true;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setAlpha(1.0f);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return super.isLongPressDragEnabled();
    }

    @Override
    public void onChildDraw(
            Canvas c,
            RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder,
            float dX,
            float dY,
            int actionState,
            boolean isCurrentlyActive) {
        // Only drag offsets are drawn; in any other action state the row is left where it is.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    public interface OnItemMovedListener {
        void onItemMoved(int fromPosition, int toPosition, List<? extends Track> tracks);
    }
}
