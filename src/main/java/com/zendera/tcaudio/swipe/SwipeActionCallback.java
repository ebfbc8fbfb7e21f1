/*
 * Adds a swipe-to-reveal mode to drag-reordering of RecyclerView rows. A row swiped past 300
 * pixels stays open with an EDIT or DELETE button painted behind it, and a tap on that button is
 * reported to a SwipeListener with the row's adapter position. onChildDraw drives this by chaining
 * three RecyclerView touch listeners (swipe release, press, tap release), which share state,
 * actionPending, actionArea and swipedViewHolder. convertToAbsoluteDirection reads actionPending
 * to stop the row from completing its swipe, and draw(Canvas) paints buttons for the row
 * onChildDraw last recorded.
 */
package com.zendera.tcaudio.swipe;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zendera.tcaudio.activity.MylistFragment;

import java.util.Collections;

import kotlin.NotImplementedError;

/*
 * Drag-to-reorder callback that also draws edit and delete buttons
 * behind a swiped row and reports taps on them to a SwipeListener.
 */
public final class SwipeActionCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * A row must be swiped past this many pixels to stay open. onChildDraw also keeps at least
     * this open offset, and this less 20 is the button width.
     */
    private final float swipeThreshold = 300f;
    /**
     * GONE when no buttons show; LEFT_VISIBLE when the row is pinned right, exposing the left
     * button; RIGHT_VISIBLE for the opposite.
     */
    private SwipeState state = SwipeState.GONE;
    private RecyclerView.ViewHolder swipedViewHolder;

    /**
     * Bounds of the button that is currently exposed, refreshed on each draw; when it is null, a
     * tap lands on nothing.
     */
    private RectF actionArea;
    private SwipeListener listener;
    /**
     * Set from the release of a swipe until the tap that closes the buttons; while it is set,
     * convertToAbsoluteDirection reports no direction.
     */
    private boolean actionPending;

    public SwipeActionCallback() {
        super(3, 0);
    }

    public final void setListener(SwipeListener listener) {
        this.listener = listener;
    }
    private ItemMoveCallback.OnItemMovedListener moveListener;
    public final void setMoveListener(ItemMoveCallback.OnItemMovedListener listener) {
        moveListener = listener;
    }

    private void drawActions(Canvas c, RecyclerView.ViewHolder viewHolder) {
        // Each button is 280 pixels wide, so 20 pixels of the minimum 300-pixel open offset stay
        // uncovered.
        float actionWidth = swipeThreshold - 20;
        View itemView = viewHolder.itemView;

        Paint mPaint = new Paint();
        RectF leftBtn = new RectF(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + actionWidth, itemView.getBottom());
        mPaint.setColor(Color.BLUE);
        c.drawRoundRect(leftBtn, 16, 16, mPaint);
        drawButton("EDIT", c, leftBtn, mPaint);

        // For a row spanning 0 to 1080, the DELETE button spans 800 to 1080.
        RectF rightBtn = new RectF(itemView.getRight() - actionWidth, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        mPaint.setColor(Color.RED);
        c.drawRoundRect(rightBtn, 16, 16, mPaint);
        drawButton("DELETE", c, rightBtn, mPaint);

        // Only the button the row has uncovered becomes tappable: LEFT_VISIBLE picks the left one
        // and RIGHT_VISIBLE the right one.
        actionArea = null;
        if (state == SwipeState.LEFT_VISIBLE) {
            actionArea = leftBtn;
        } else if (state == SwipeState.RIGHT_VISIBLE) {
            actionArea = rightBtn;
        }
    }

    private void drawButton(String text, Canvas c, RectF button, Paint p) {
        // The shared Paint is switched to white for the label, which is why drawActions sets each
        // fill color again before drawing.
        p.setColor(Color.WHITE);
        p.setAntiAlias(true);
        p.setTextSize(60);
        float width = p.measureText(text);
        // The x offset centers the label horizontally; adding half the 60-pixel text size to the
        // center y places the baseline so the text sits roughly mid-button.
        c.drawText(text, button.centerX() - width / 2, button.centerY() + 60 / 2, p);
    }

    /**
     * Called with false when buttons open, so a tap on a button does not also click the row
     * beneath; the release listener turns clicks back on.
     */
    private void setChildrenClickable(RecyclerView recyclerView, boolean clickable) {
        final int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            recyclerView.getChildAt(i).setClickable(clickable);
        }
    }

    /**
     * Does nothing when no row is recorded, as after a drag or after a button tap has been
     * handled.
     */
    public final void draw(Canvas c) {
        if (swipedViewHolder != null) {
            drawActions(c, swipedViewHolder);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            View itemView = viewHolder.itemView;
            if(itemView != null) {
                viewHolder.itemView.setAlpha(0.5f);
            }
        }
        // Unlike ItemMoveCallback, this also passes the change on to the superclass.
        super.onSelectedChanged(viewHolder, actionState);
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

            // The swap precedes notifyItemMoved so the adapter's data already matches the new
            // order; the listener receives the list after the swap.
            Collections.swap(itemListProvider.getItems(), fromPosition, toPosition);

            if (moveListener != null) {
                moveListener.onItemMoved(fromPosition, toPosition, itemListProvider.getItems());
            }
        }

        if (adapter != null) {
            adapter.notifyItemMoved(fromPosition, toPosition);
        }

        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        throw new NotImplementedError("An operation is not implemented: Not yet implemented");
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setAlpha(1.0f);
        // The moved rows hold the positions they were bound with: rebind them once the drag ends.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // While a button tap is pending, reporting no direction keeps ItemTouchHelper from
        // treating the release as a finished swipe; the flag stays set only while buttons remain
        // open.
        if (actionPending) {
            actionPending = state != SwipeState.GONE;
            return 0;
        }

        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return super.getSwipeThreshold(viewHolder);
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        float originalSwipeEscapeVelocity = super.getSwipeEscapeVelocity(defaultValue);
        return defaultValue;
    }

    private void attachTouchListener(
            Canvas c,
            RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder,
            float dX,
            float dY,
            int actionState,
            boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any finger-up or cancel marks the end of the swipe gesture; returning false
                // below lets RecyclerView and ItemTouchHelper still handle every event.
                actionPending = event.getAction() == MotionEvent.ACTION_CANCEL ||
                        event.getAction() == MotionEvent.ACTION_UP;

                if (actionPending) {
                    // dX comes from the onChildDraw call that attached this listener, and each
                    // draw while closed reattaches it, so this is the last drawn offset. With dX =
                    // -350 the right button opens; with dX = 200 nothing opens and state stays
                    // GONE.
                    if (dX < -swipeThreshold) {
                        state = SwipeState.RIGHT_VISIBLE;
                    } else if (dX > swipeThreshold) {
                        state = SwipeState.LEFT_VISIBLE;
                    }

                    if (state != SwipeState.GONE) {
                        // The next touches go to the press listener and then to the release
                        // listener, so a button tap must be a full down-and-up.
                        attachPressListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                        setChildrenClickable(recyclerView, false);
                    }
                }

                return false;
            }
        });
    }

    private void attachPressListener(
            Canvas c,
            RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder,
            float dX,
            float dY,
            int actionState,
            boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    // Only a press arms the release handler, so after the buttons open, an up with
                    // no down before it is ignored.
                    attachReleaseListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
                return false;
            }});
    }

    private void attachReleaseListener(
            Canvas c,
            RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder,
            float dX,
            float dY,
            int actionState,
            boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    // Redraws the row with zero horizontal offset to slide it closed before any
                    // button is handled.
                    SwipeActionCallback.super.onChildDraw(c, recyclerView, viewHolder, 0f, dY, actionState, isCurrentlyActive);
                    recyclerView.setOnTouchListener(NoOpTouchListener.INSTANCE);
                    setChildrenClickable(recyclerView, true);

                    actionPending = false;
                    // A tap counts only if it lands inside the exposed button; a tap elsewhere
                    // just closes the row without a callback.
                    if (listener != null && actionArea != null && actionArea.contains(e.getX(), e.getY())) {
                        if (state == SwipeState.LEFT_VISIBLE) {
                            listener.onLeftButtonClick(viewHolder.getAdapterPosition());
                        } else if (state == SwipeState.RIGHT_VISIBLE) {
                            listener.onRightButtonClick(viewHolder.getAdapterPosition());
                        }
                    }

                    // Resetting here lets the next swipe start from GONE and stops draw from
                    // painting buttons.
                    state = SwipeState.GONE;
                    swipedViewHolder = null;
                }

                return false;
            }
        });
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
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (state != SwipeState.GONE) {
                if (state == SwipeState.RIGHT_VISIBLE) {
                    // While the row is open it can move further out but not back inside the
                    // threshold: with RIGHT_VISIBLE a dX of -100 is drawn at -300, while -500
                    // stays -500.
                    dX = Math.min(dX, -swipeThreshold);
                }
                else if (state == SwipeState.LEFT_VISIBLE) {
                    dX = Math.max(dX, swipeThreshold);
                }
                else {
                    dX = 0f;
                }

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
            else {
                // While the row is closed, each swipe frame re-registers the swipe-release
                // listener with this frame's dX.
                attachTouchListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }

        // A closed row is drawn at its real offset.
        if (state == SwipeState.GONE) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        // Recorded for draw(Canvas); a drag clears it below so no buttons appear under a dragged
        // row.
        swipedViewHolder = viewHolder;

        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            swipedViewHolder = null;
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
