package com.zendera.tcaudio.swipe;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zendera.tcaudio.activity.PlayListEditActivity;

import java.util.Collections;

import kotlin.NotImplementedError;

/**
 * Implementation of ItemTouchHelper.Callback to move, swipe, and reveal buttons
 */
public final class SwipeRevealCallback extends SwipeCallback {
    /**
     * Item that drawOverlay paints buttons behind. It is cleared while dragging and after the up
     * touch that ends a reveal.
     */
    private RecyclerView.ViewHolder viewHolder;

    // Listener for button clicks
    private SwipeListener callback;

    // Width that's allowed for swiping to happen
    private final float buttonWidth = 300f;

    // This is to indicate that the item is currently swiped to the left or the right to
    // reveal buttons
    private SwipeState swipeState = SwipeState.GONE;

    // Used to store the rectangles to detect button clicks
    private RectF revealedRect;

    // This is to know that we are currently swiping the item to the right or left
    private boolean isSwiping;

    public SwipeRevealCallback() {
        super(3, 0); // up | down: only allow vertical drag
    }

    /**
     * While isSwiping is set, this returns 0 for any flags. The flag is cleared here once no
     * button is revealed, so later calls reach the superclass.
     */
    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        if (isSwiping) {
            if (swipeState == SwipeState.GONE) {
                isSwiping = false;
            }
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    /**
     * Draw the "DELETE" and "EDIT" buttons when the user swipes left or right
     */
    private void drawRevealButtons(Canvas c, RecyclerView.ViewHolder viewHolder) {
        // Width of action buttons
        float buttonMargin = 20;
        // The local shadows the field: buttons are drawn 300 - 20 = 280 wide, while the reveal
        // threshold stays at 300.
        float buttonWidth = this.buttonWidth - buttonMargin;

        View itemView = viewHolder.itemView;
        // drawButtonLabel sets the color to white, so each rectangle's color must be set again
        // before it is drawn.
        Paint p = new Paint();

        // Rectangle for left side (EDIT button)
        RectF leftButton = new RectF(
                itemView.getLeft(),
                itemView.getTop(),
                itemView.getLeft() + buttonWidth,
                itemView.getBottom()
        );

        p.setColor(Color.BLUE);
        c.drawRoundRect(leftButton, 16f, 16f, p);
        drawButtonLabel("EDIT", c, leftButton, p);

        // Rectangle for right side (DELETE button)
        RectF rightButton = new RectF(
                itemView.getRight() - buttonWidth,
                itemView.getTop(),
                itemView.getRight(),
                itemView.getBottom()
        );

        p.setColor(Color.RED);
        c.drawRoundRect(rightButton, 16f, 16f, p);
        drawButtonLabel("DELETE", c, rightButton, p);

        // Only the side matching swipeState can be hit; in GONE nothing can be clicked.
        revealedRect = null; // clear all rect, if any
        if (swipeState == SwipeState.LEFT_VISIBLE) {
            // Only the EDIT button can be clicked if the item has been swiped from the left to the right.
            revealedRect = leftButton;
        } else if (swipeState == SwipeState.RIGHT_VISIBLE) {
            // Only the DELETE button can be clicked if the item has been swiped from the right to the left.
            revealedRect = rightButton;
        }
    }

    /**
     * Draw the label of DELETE and EDIT on buttons
     */
    private void drawButtonLabel(String label, Canvas c, RectF button, Paint p) {
        p.setColor(Color.WHITE);
        p.setAntiAlias(true);
        p.setTextSize(60f);

        float textWidth = p.measureText(label);
        c.drawText(
                label,
                button.centerX() - (textWidth / 2),
                button.centerY() + (60f / 2), // adjust for vertical baseline
                p
        );
    }

    /**
     * According to the situation, some item views must unclickable or clickable.
     */
    private void setChildrenClickable(RecyclerView rv, boolean enable) {
        // Only attached children change; views that are recycled later keep their previous
        // clickable state.
        int childCount = rv.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = rv.getChildAt(i);
            v.setClickable(enable);
        }
    }

    /**
     * Set up the touch listener on the view to intercept the down touch event.
     * On the down touch, the listener that puts the item back is attached.
     */
    private void attachDownTouch(
            final Canvas c,
            final RecyclerView recyclerView,
            final RecyclerView.ViewHolder viewHolder,
            final float dX,
            final float dY,
            final int actionState,
            final boolean isCurrentlyActive
    ) {
        // Replaces any previous listener, since RecyclerView keeps one. The captured dX, dY and
        // canvas come from the frame that installed it.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    attachUpTouch(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }

                // Don't consume the event so that item clicks still work.
                return false;
            }
        });
    }

    /**
     * Set up the touch listener on the view to see if the user has swiped to the left or right
     */
    private void attachSwipeTouch(
            final Canvas c,
            final RecyclerView recyclerView,
            final RecyclerView.ViewHolder viewHolder,
            final float dX,
            final float dY,
            final int actionState,
            final boolean isCurrentlyActive
    ) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                // isSwiping becomes true only on UP or CANCEL; while true,
                // convertToAbsoluteDirection() returns 0.
                isSwiping = event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP;
                // Example: release at dX -350 gives RIGHT_VISIBLE and dX 350 gives LEFT_VISIBLE;
                // at ±250 the state is unchanged.
                if (isSwiping) {
                    // logic that revealing buttons on ActionUp(Touch-up) case.
                    if (dX < -buttonWidth) {
                        // the item has swiped to the left.
                        swipeState = SwipeState.RIGHT_VISIBLE;
                    } else if (dX > buttonWidth) {
                        // the item has swiped to the right.
                        swipeState = SwipeState.LEFT_VISIBLE;
                    }
                    if (swipeState != SwipeState.GONE) {
                        // The item has been swiped far enough: wait for the next down touch
                        // and block clicks on the items meanwhile.
                        attachDownTouch(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                        // Disables item clicks so that the touch which closes the reveal does not
                        // also click an item.
                        setChildrenClickable(recyclerView, false);
                    }
                }

                // Don't consume the event so that item clicks still work.
                return false;
            }
        });
    }

    /**
     * Set up the touch listener on the view to see if the moved item is put back in the original position.
     */
    private void attachUpTouch(
            final Canvas c,
            final RecyclerView recyclerView,
            final RecyclerView.ViewHolder viewHolder,
            final float dX,
            final float dY,
            final int actionState,
            final boolean isCurrentlyActive
    ) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                // The first up after the down slides the item back by redrawing at dX 0.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // When you release your finger, it goes back to its original position.
                    SwipeRevealCallback.super.onChildDraw(
                            c,
                            recyclerView,
                            viewHolder,
                            0f,
                            dY,
                            actionState,
                            isCurrentlyActive
                    );

                    // Set the touch listener back to the NoOpTouchListener
                    // It will be attached again as needed(ActionDown or ActionUp)
                    recyclerView.setOnTouchListener(NoOpTouchListener.INSTANCE);

                    // Enable all items
                    setChildrenClickable(recyclerView, true);

                    // The swipe behavior has been end.
                    isSwiping = false;

                    // The hit test uses the rectangle from the last overlay draw. swipeState is
                    // read here before it is reset below, so this order must stay.
                    if (callback != null && revealedRect != null && revealedRect.contains(event.getX(), event.getY())) {
                        // The revealed button has been clicked
                        if (swipeState == SwipeState.LEFT_VISIBLE) {
                            callback.onLeftButtonClick(viewHolder.getAdapterPosition());
                        } else if (swipeState == SwipeState.RIGHT_VISIBLE) {
                            callback.onRightButtonClick(viewHolder.getAdapterPosition());
                        }
                    }

                    // return it to its original state
                    swipeState = SwipeState.GONE;
                    // Stops drawOverlay from painting buttons for this item.
                    SwipeRevealCallback.this.viewHolder = null;
                }

                return false;
            }
        });
    }

    /**
     * Called when an item has been swiped away; not implemented.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        throw new NotImplementedError("An operation is not implemented: " + "Not yet implemented");
    }

    /**
     * This is to mean to move the item forward or backward.
     *
     * recyclerView : RecyclerView to which ItemTouchHelper is attached to
     * viewHolder : ViewHolder which we have dragged
     * target : ViewHolder over which the currently active item is being dragged
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int fromPos = viewHolder.getAdapterPosition();
        int toPos = target.getAdapterPosition();
        if (adapter instanceof PlayListEditActivity.PlayItemRecyclerViewAdapter) {
            PlayListEditActivity.PlayItemRecyclerViewAdapter itemAdapter = (PlayListEditActivity.PlayItemRecyclerViewAdapter) adapter;
            // The list is swapped before the listener runs, so the listener sees the new order. A
            // swap equals a move only for neighbouring positions, and an out-of-range position
            // throws IndexOutOfBoundsException.
            Collections.swap(itemAdapter.getItems(), fromPos, toPos);
            SwipeCallback.OnItemMovedListener listener = this.getListener();
            if (listener != null) {
                listener.onItemMoved(fromPos, toPos, itemAdapter.getItems());
            }
        }
        // The adapter is told of the move for any adapter, but the list swap happens only for
        // PlayItemRecyclerViewAdapter.
        if (adapter != null) {
            adapter.notifyItemMoved(fromPos, toPos); // move an item in the adapter
        }

        // return true if the item is dropped in the new position.
        return true;
    }

    /**
     * Draws the item, keeping it shifted while one of the buttons is revealed.
     */
    @Override
    public void onChildDraw(Canvas c,
                  RecyclerView recyclerView,
                  RecyclerView.ViewHolder viewHolder,
                  float dX,
                  float dY,
                  int actionState,
                  boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) { // SWIPING TO EITHER DIRECTION (not dragging)
            if (swipeState != SwipeState.GONE) {
                // A button has been revealed: keep the item shifted at least
                // by the button width.
                float newDX = 0f;
                // The item is kept out at least 300. Example: LEFT_VISIBLE with dX 120 gives 300,
                // and with 400 gives 400. RIGHT_VISIBLE mirrors this with -300.
                if (swipeState == SwipeState.LEFT_VISIBLE) {
                    // When the user swipes to the right
                    newDX = Math.max(dX, buttonWidth);
                }
                if (swipeState == SwipeState.RIGHT_VISIBLE) {
                    // When the user swipes to the left
                    newDX = Math.min(dX, -buttonWidth);
                }
                super.onChildDraw(
                        c,
                        recyclerView,
                        viewHolder,
                        newDX,
                        dY,
                        actionState,
                        isCurrentlyActive
                );
            } else {
                // Otherwise, it is swiping to the right or left, not a button view.
                attachSwipeTouch(
                        c,
                        recyclerView,
                        viewHolder,
                        dX,
                        dY,
                        actionState,
                        isCurrentlyActive
                );
            }
        }

        // With nothing revealed, the item follows the finger as given.
        if (swipeState == SwipeState.GONE) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
        this.viewHolder = viewHolder;
        // Clearing viewHolder keeps the buttons from being painted under a dragged item.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) { // dragging
            this.viewHolder = null;
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Pairs with clearView(), which restores full opacity when the interaction ends.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) { // dragging
            View itemView = viewHolder.itemView;
            if (itemView != null) {
                itemView.setAlpha(0.5f); // 반투명
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Every cleared item ends at alpha 1, whether it was dragged or not.
        viewHolder.itemView.setAlpha(1.0f); // 원래 불투명으로 복원
        // The moved rows hold the positions they were bound with: rebind them once the drag ends.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Draws the "DELETE" and "EDIT" buttons behind the item being swiped.
     */
    public final void drawOverlay(Canvas c) {
        // Only if there is a view being swiped.
        if (viewHolder != null) {
            // revealedRect is updated only here, so button hit tests depend on this being called
            // each frame.
            drawRevealButtons(c, viewHolder);
        }
    }

    /**
     * Set the listener for button clicks.
     */
    public final void setCallback(SwipeListener callback) {
        // May be null; a touch on a revealed button then only closes the reveal.
        this.callback = callback;
    }
}
