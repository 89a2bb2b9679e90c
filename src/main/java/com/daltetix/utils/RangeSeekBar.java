/*
 * Holds the selection as two fractions from 0 to 1, turns them into pixels for drawing and touch,
 * and back into values of type T for the listener. A press picks the nearest thumb within two
 * radii, each move drags it, and up or cancel places it a last time and notifies. Every setter and
 * drag clamps one fraction against the other, so the min never passes the max.
 */
package com.daltetix.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.daltetix.R;

/**
 * A seek bar with two thumbs that picks a range between an absolute minimum and maximum, e.g. an
 * age range. Bar and thumbs are drawn in code. The listener gets the selected values, of the same
 * number type as the bounds, when a drag ends, or while dragging if setNotifyWhileDragging(true).
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * The T bounds are kept only so toValue can return the same number type; the doubles do the
     * arithmetic.
     */
    private final T absoluteMinValue, absoluteMaxValue;
    private final double absoluteMin, absoluteMax;
    // Selected values as fractions of the bar, 0 at the absolute minimum and 1 at the maximum
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float barHeight;
    private final int rangeColor;

    // BOTH_THUMBS: the thumbs lie on each other, and the first move picks the one to drag
    private static final int NO_THUMB = 0, MIN_THUMB = 1, MAX_THUMB = 2, BOTH_THUMBS = 3;
    private int pressedThumb = NO_THUMB;

    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        absoluteMin = absoluteMinValue.doubleValue();
        absoluteMax = absoluteMaxValue.doubleValue();

        // Sizes are in dp, scaled by the screen density: at density 2 the thumb radius is 24 px
        // and the bar 8 px high.
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        barHeight = 4 * density;
        rangeColor = context.getResources().getColor(R.color.daltetix_blue);
        setFocusable(true);
    }

    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private T getSelectedMinValue() {
        return toValue(normalizedMinValue);
    }

    private T getSelectedMaxValue() {
        return toValue(normalizedMaxValue);
    }

    /**
     * The min can't pass the current max. With bounds 18..60 and the max at 30 (0.2857), setting
     * the min to 40 (0.5476) leaves both at 0.2857.
     */
    public void setSelectedMinValue(T value) {
        normalizedMinValue = Math.min(normalize(value), normalizedMaxValue);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMaxValue = Math.max(normalize(value), normalizedMinValue);
        invalidate();
    }

    private double normalize(T value) {
        // Equal bounds would divide by zero, so every value then maps to the left end.
        if (absoluteMax == absoluteMin) {
            return 0d;
        }
        double normalized = (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
        return Math.min(1d, Math.max(0d, normalized));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // With bounds 18..60, a fraction of 0.51 gives 39.42, which an Integer bar rounds to 39.
        double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        return (T) Double.valueOf(value);
    }

    private float toScreenX(double normalized) {
        // Thumb centres are inset by the radius so a thumb at either end is drawn whole: with
        // width 200 and radius 24, 0 maps to 24, 0.5 to 100 and 1 to 176.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalized(float screenX) {
        float width = getWidth() - 2 * thumbRadius;
        // Before layout the width is 0, and the guard keeps the division from going wrong.
        if (width <= 0) {
            return 0d;
        }
        // Touches beyond either end clamp to 0 or 1.
        return Math.min(1d, Math.max(0d, (screenX - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width falls back to 200 px. The height fits one thumb plus padding unless
        // an exact height is asked for.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) Math.ceil(2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float minX = toScreenX(normalizedMinValue);
        float maxX = toScreenX(normalizedMaxValue);

        // the whole bar, then the selected part of it
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(thumbRadius, centerY - barHeight / 2, getWidth() - thumbRadius, centerY + barHeight / 2, paint);
        paint.setColor(rangeColor);
        canvas.drawRect(minX, centerY - barHeight / 2, maxX, centerY + barHeight / 2, paint);

        // A pressed thumb is drawn with its fill and outline colours swapped.
        drawThumb(canvas, minX, centerY, pressedThumb == MIN_THUMB);
        drawThumb(canvas, maxX, centerY, pressedThumb == MAX_THUMB);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? rangeColor : Color.WHITE);
        // A 2 px stroke centred at radius - 2 spans radius - 3 to radius - 1, so the outline stays
        // inside the filled circle.
        canvas.drawCircle(x, y, thumbRadius - 1, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(pressed ? Color.WHITE : rangeColor);
        canvas.drawCircle(x, y, thumbRadius - 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = thumbAt(event.getX());
                // A touch that misses both thumbs gets the default View handling, and the moves
                // that follow are ignored because pressedThumb stays NO_THUMB.
                if (pressedThumb == NO_THUMB) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                // keeps a surrounding scroll view from taking the drag
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != NO_THUMB) {
                    moveThumb(event.getX());
                    if (notifyWhileDragging) {
                        notifyListener();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != NO_THUMB) {
                    moveThumb(event.getX());
                    // The thumb takes the final position first, then loses its pressed look, so
                    // the listener gets the last values.
                    pressedThumb = NO_THUMB;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                break;
        }
        // The rest of a gesture that started on a thumb is consumed, so this view keeps getting
        // its moves.
        return true;
    }

    /**
     * The thumb under the touch, the nearer one when both are in reach.
     */
    private int thumbAt(float touchX) {
        float minDistance = Math.abs(touchX - toScreenX(normalizedMinValue));
        float maxDistance = Math.abs(touchX - toScreenX(normalizedMaxValue));
        // Radius 24 and thumbs at 100 and 176: a touch at 150 is 50 and 26 away, and 26 is within
        // 48, so it takes the max thumb. A touch at 40 is 60 and 136 away and hits neither.
        if (minDistance > 2 * thumbRadius && maxDistance > 2 * thumbRadius) {
            return NO_THUMB;
        }
        // Equal distances mostly happen when both thumbs sit on the same spot.
        if (minDistance == maxDistance) {
            return BOTH_THUMBS;
        }
        return minDistance < maxDistance ? MIN_THUMB : MAX_THUMB;
    }

    private void moveThumb(float touchX) {
        double normalized = toNormalized(touchX);
        if (pressedThumb == BOTH_THUMBS) {
            // The thumbs share one position here, so a move to its left drags the min thumb and
            // any other move drags the max.
            pressedThumb = normalized < normalizedMinValue ? MIN_THUMB : MAX_THUMB;
        }
        if (pressedThumb == MIN_THUMB) {
            // A min thumb dragged past the max stops at the max, and the max thumb likewise stops
            // at the min.
            normalizedMinValue = Math.min(normalized, normalizedMaxValue);
        } else if (pressedThumb == MAX_THUMB) {
            normalizedMaxValue = Math.max(normalized, normalizedMinValue);
        }
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
