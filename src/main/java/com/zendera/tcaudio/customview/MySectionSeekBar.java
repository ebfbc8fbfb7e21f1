package com.zendera.tcaudio.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zendera.tcaudio.R;
import com.zendera.tcaudio.ThemeAttributes;

/**
 * Seek bar that draws a track, a filled section from sectionStart to sectionEnd, and a thumb at
 * progress. The thumb is a thin cursor bar with a circle below it. Only the int values drive
 * drawing and touch; the long values are only stored and returned.
 */
public class MySectionSeekBar extends View {
    private Rect thumbTouchRect;
    private Rect trackRect;
    private final String TAG = MySectionSeekBar.class.getSimpleName();
    private Context context;

    /**
     * Field initializers run after View's constructor, so getResources() is ready. These must stay
     * above the colour fields that copy them, because fields initialize in textual order.
     */
    public final int lightGreyColor = getResources().getColor(R.color.LightGrey);
    public final int lawnGreenColor = getResources().getColor(R.color.LawnGreen);
    public final int transparentBlack9Color = getResources().getColor(R.color.transparent_black_hex_9);
    public final int transparentBlack12Color = getResources().getColor(R.color.transparent_black_hex_12);

    private int barHeight;
    private int cursorWidth;
    /**
     * Sizes in dp, turned into pixels in init().
     */
    private int defaultBarHeight = 22;
    // Defaults
    private int defaultCursorWidth = 1;
    private int defaultSpacing = 2;
    private int defaultThumbRadius = 7;
    private int defaultTrackThickness = 5;
    private Drawable seekBarBackground;
    private int thumbRadius;
    private int trackThickness;
    private int trackWidth;

    private int max = 0;
    private int progress = 0;
    private int sectionEnd = 0;
    private int sectionStart = 0;

    private long maxL = 0;
    private long progressL = 0;
    private long sectionEndL = 0;
    private long sectionStartL = 0;

    /**
     * Starting colours; init() may override all but trackColor from attributes.
     */
    private int trackColor = lightGreyColor;
    private int sectionColor = lawnGreenColor;
    private int thumbCursorColor = transparentBlack9Color;
    private int thumbCircleColor = transparentBlack12Color;

    private Paint backgroundPaint;
    private Paint sectionPaint;
    private Paint cursorPaint;
    private Paint thumbPaint;

    // Flag to indicate if we are dragging the slider
    private boolean dragging = false;

    // Interface to listen for value changes
    public interface OnSectionSeekListener {
        void onProgressChanged(MySectionSeekBar slider, int value, boolean fromUser);
        void onStartTrackingTouch(MySectionSeekBar slider);
        void onStopTrackingTouch(MySectionSeekBar slider);
    }

    private OnSectionSeekListener listener = null;

    public MySectionSeekBar(Context context, AttributeSet set) {
        super(context, set);
        init(context, set, 0);
    }

    /**
     * Maps a touch x to a value from 0 to range, clamped at both track ends and truncated toward
     * zero. Example: left 20, w 200, range 100, px 120 gives (100 / 200) * 100 = 50. When w is 0,
     * left equals right, so the division branch is never reached.
     */
    private int getProgressBy(float px, float w, float range) {
        Float v = 0.0f;

        try {
            if(px <= trackRect.left) v = 0f;
            else if(px >= trackRect.right) v = range;
            else if(px > trackRect.left && px < trackRect.right) {
                v = (px - (float)trackRect.left) / w * range;
            }
        } catch(Exception e) {
            Log.e(TAG, "getProgressBy() -> " + e.toString());
        }

        return v.intValue();
    }

    /**
     * Maps a value in (0, w] to a pixel offset in [0, range]. Here w is max and range is
     * trackWidth. Example: value 30, w 120, range 240 gives 60. A value at or below 0, above w, or
     * a w of 0 or less gives 0, so the thumb is drawn at the left end.
     */
    private int getPxBy(float value, float w, float range) {
        Float v = 0.0f;

        if(value <= 0.0f || w <= 0.0f || value > w) return v.intValue();

        try {
            v = value / w * range;
        } catch(Exception e) {
            Log.e(TAG, "getPxBy() -> " + e.toString());
        }

        return v.intValue();
    }

    /**
     * The numeric indexes are positions in ThemeAttributes.attributeIds. Reordering that array
     * changes which attribute each read picks up.
     */
    private void init(Context context, AttributeSet set, int defStyle) {
        this.context = context;

        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(set, ThemeAttributes.attributeIds, defStyle, 0);

        max = a.getInt(0, max);
        progress = a.getInt(2, progress);
        sectionStart = a.getInt(7, sectionStart);
        sectionEnd = a.getInt(5, sectionEnd);

        if(a.hasValue(9)) {
            seekBarBackground = a.getDrawable(9);
            // Lets the drawable ask this view to redraw when its state changes.
            seekBarBackground.setCallback(this);
        } else {
            seekBarBackground = null;
        }

        sectionColor = a.getColor(4, sectionColor);
        thumbCursorColor = a.getColor(11, thumbCursorColor);
        thumbCircleColor = a.getColor(10, thumbCircleColor);
        // Must come after every read from the TypedArray.
        a.recycle();

        // trackThickness is used as the full drawn height of the track in onDraw.
        trackThickness = com.zendera.tcaudio.util.ImageLoader.dpToPixels(this.context, defaultTrackThickness);
        barHeight = com.zendera.tcaudio.util.ImageLoader.dpToPixels(this.context, defaultBarHeight);
        cursorWidth = com.zendera.tcaudio.util.ImageLoader.dpToPixels(this.context, defaultCursorWidth);
        thumbRadius = com.zendera.tcaudio.util.ImageLoader.dpToPixels(this.context, defaultThumbRadius);
        int space = com.zendera.tcaudio.util.ImageLoader.dpToPixels(this.context, defaultSpacing);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Style.FILL);

        sectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sectionPaint.setStyle(Style.FILL);

        cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorPaint.setStyle(Style.FILL);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setStyle(Style.FILL);

        updatePaints();
    }

    /**
     * Every setter goes through here, so any change, even one that does not touch a colour,
     * triggers a redraw.
     */
    private void updatePaints() {
        backgroundPaint.setColor(trackColor);
        sectionPaint.setColor(sectionColor);
        cursorPaint.setColor(thumbCursorColor);
        thumbPaint.setColor(thumbCircleColor);
        invalidate(); // Redraw the view when colors are changed
    }

    /**
     * Check if the given rect contains the point	px,py
     * @param px X
     * @param py Y
     * @return 	true,	The given point is within the rect
     * @return 			false,	The given point isn't within the rect
     */
    private boolean contains(float px, float py, Rect rect) {
        // Includes the right and bottom edges, unlike Rect.contains, which excludes them.
        if( (px >= rect.left && px <= rect.right) &&
            (py >= rect.top && py <= rect.bottom) ) return true;

        return false;
    }

    // Get the maximum value of the slider
    public int getMax() {
        return(max);
    }

    // Get the long maximum value of the slider
    public long getMaxL() {
        return(maxL);
    }

    @Override
    public int getMinimumHeight() {
        return(super.getMinimumHeight());
    }

    @Override
    public int getMinimumWidth() {
        return(super.getMinimumWidth());
    }

    public int getProgress() {
        return (progress);
    }

    public long getProgressL() {
        return (progressL);
    }

    public int getSectionColor() {
        return (sectionColor);
    }

    public int getSectionEnd() {
        return(sectionEnd);
    }

    public long getSectionEndL() {
        return(sectionEndL);
    }

    public int getSectionStart() {
        return(sectionStart);
    }

    public long getSectionStartL() {
        return(sectionStartL);
    }

    public Drawable getSeekBarBackground() {
        return(seekBarBackground);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // The thumb circle is drawn below the bar, so its full diameter is added.
        return(barHeight + (thumbRadius * 2));
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return(barHeight * 2);
    }

    public int getThumbCircleColor() {
        return(thumbCircleColor);
    }

    public int getThumbCursorColor() {
        return (thumbCursorColor);
    }

    /**
     * Lays out the track inside the padding, inset by thumbRadius on each side so the circle fits.
     * Example: width 300, padding 10 and 10, thumbRadius 14 gives trackWidth 252, starting at x
     * 24. Touch handling relies on trackRect and thumbTouchRect, which exist only after the first
     * draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int w, h;

        super.onDraw(canvas);

        // Get padding
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // Get the area size (minus padding)
        w = getWidth();
        h = getHeight();
        w = w - paddingLeft - paddingRight;
        h = h - paddingTop - paddingBottom;

        // Calculate various dimensions
        w = getWidth() - paddingLeft - paddingRight;
        // From here h is reused as the top of the track, not as a height.
        h = getHeight();

        // We want to keep the track within the padding and leave room for the thumb image
        trackWidth = w - (thumbRadius * 2);

        // Calculate the top position of the track to center it vertically
        h = (barHeight / 2) + paddingTop - trackThickness;

        // Calculate the horizontal margin we need to account for the thumb width
        w = paddingLeft + thumbRadius;

        // Calculate the track dimensions
        Rect rc = new Rect(w, h, w + trackWidth, h + trackThickness);

        // If we have a seek bar background drawable
        if(seekBarBackground != null) {
            // Draw the drawable into the track rect
            seekBarBackground.setBounds(rc);
            seekBarBackground.draw(canvas);
        }
        else {
            // Draw the track rect
            canvas.drawRect(rc, backgroundPaint);
        }

        // The touch rect spans the track's x range and the full bar height. getProgressBy can
        // therefore divide by trackWidth from its left edge.
        trackRect = new Rect(rc.left, paddingTop, rc.right, paddingTop + barHeight);

        // If we have an appropriate range
        if((max > 0) && (sectionStart < sectionEnd)) {
            // Calculate and draw the section rect
            rc = new Rect(w + getPxBy(sectionStart, max, trackWidth), h,
                    w + getPxBy(sectionEnd, max, trackWidth), h + trackThickness);

            // Draw the section rect
            canvas.drawRect(rc, sectionPaint);
        }

        // Calculate the dimensions of the thumb cursor
        rc = new Rect(w + getPxBy(progress, max, trackWidth), paddingTop,
                w + getPxBy(progress, max, trackWidth) + cursorWidth, paddingTop + barHeight);

        // Draw the thumb cursor
        canvas.drawRect(rc, cursorPaint);

        // Draw the thumb circle
        canvas.drawCircle(w + getPxBy(progress, max, trackWidth),
                paddingTop + barHeight + thumbRadius - 1, thumbRadius, thumbPaint);

        // Touch area around the thumb
        thumbTouchRect = new Rect(w + getPxBy(progress, max, trackWidth) - (thumbRadius * 4),
                paddingTop,
                w + getPxBy(progress, max, trackWidth) + (thumbRadius * 4),
                paddingTop + barHeight + (thumbRadius * 4));
    }

    /**
     * Width is the larger of the spec size and the padded minimum. Height is always the padded
     * minimum and ignores heightMeasureSpec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calculate the minimum width and height including padding
        int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int w = Math.max(minw, MeasureSpec.getSize(widthMeasureSpec));
        int minh = getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight();
        setMeasuredDimension(w, minh);
    }

    /**
     * Touch event handler
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If we have a touch down event
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // Touching the thumb area starts a drag. Touching elsewhere on the track jumps
            // progress there without dragging and without notifying the listener until ACTION_UP.
            float px = event.getX();
            float py = event.getY() ;
            // If the event is within the thumb touch area
            if(contains(px, py, thumbTouchRect)) {
                dragging = true;
                if(listener != null) {
                    listener.onStartTrackingTouch(this);
                }
            } else if(contains(px, py, trackRect)) {
                progress = getProgressBy(px, trackWidth, max);
                invalidate(); // Redraw the view with updated progress
            }
            // Returning true on ACTION_DOWN is what keeps the MOVE and UP events coming for this
            // gesture.
            return (true);
        }
        // Else if we have a touch move event, and we are dragging the slider
        else if(event.getAction() == MotionEvent.ACTION_MOVE) {
            // If the sider is being dragged
            if(dragging){
                // Adjust the progress
                progress = getProgressBy(event.getX(), trackWidth, max);
                invalidate(); // Redraw the view with updated progress
            }
        }
        // Else if we have a touch up event
        else if(event.getAction() == MotionEvent.ACTION_UP) {
            // Get out of drag mode
            dragging = false;
            // The listener hears progress only on release, with fromUser true. It is told even
            // when no drag started, for example after a track tap.
            if(listener != null) {
                listener.onStopTrackingTouch(this);
                listener.onProgressChanged(this, progress, true);
            }
        }
        // A cancel, e.g. a parent scroll view taking over the gesture, ends the drag without a seek
        else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            if(listener != null) {
                listener.onStopTrackingTouch(this);
            }
        }

        return (false);
    }

    // Set the maximum number of steps value
    public void setMax(int value) {
        // progress and the section are not clamped to the new max. Values above it draw at the
        // left end.
        max = value;
        updatePaints();
    }

    // Set the long maximum value of the slider
    public void setMaxL(long value) {
        // Stored only; drawing uses the int max.
        maxL = value;
        updatePaints();
    }

    /**
     * Passing null stops callbacks; every call site checks for null.
     */
    public void setOnMySectionSeekBarChangeListener(OnSectionSeekListener l) {
        listener = l;
    }

    // Set the current step value
    public void setProgress(int value) {
        progress = value;
        updatePaints();
    }

    // Set the long progress of the slider
    public void setProgressL(long value) {
        progressL = value;
        updatePaints();
    }

    public void setSectionColor(int color) {
        sectionColor = color;
        updatePaints();
    }

    public void setSectionEnd(int value) {
        sectionEnd = value;
        updatePaints();
    }

    public void setSectionEndL(long value) {
        sectionEndL = value;
        updatePaints();
    }

    /**
     * Set the range section start value
     * @param value		The new range section start value
     */
    public void setSectionStart(int value) {
        sectionStart = value;
        updatePaints();
    }

    public void setSectionStartL(long value) {
        sectionStartL = value;
        updatePaints();
    }

    public void setSeekBarBackground(Drawable drawable) {
        seekBarBackground = drawable;
        updatePaints();
    }

    public void setThumbCircleColor(int color) {
        thumbCircleColor = color;
        updatePaints();
    }

    public void setThumbCursorColor(int color) {
        thumbCursorColor = color;
        updatePaints();
    }
}
