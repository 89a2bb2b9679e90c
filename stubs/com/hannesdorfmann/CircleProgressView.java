// Stand-in for hannesdorfmann's CircleProgressView: an indeterminate progress circle, an arc that
// turns once per cpvCircleAnimDuration while its length grows and shrinks over
// cpvSweepAnimDuration, drawn in cpvColor with cpvStrokeWidth. It runs while visible.
package com.hannesdorfmann;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.hannesdorfmann.circleprogressview.R;

public class CircleProgressView extends View {

    private static final float MIN_SWEEP = 20;
    private static final float MAX_SWEEP = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final ValueAnimator circleAnimator;
    private final ValueAnimator sweepAnimator;
    private float startAngle;
    private float sweepAngle = MIN_SWEEP;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
        paint.setColor(a.getColor(R.styleable.CircleProgressView_cpvColor, 0xFF3F51B5));
        paint.setStrokeWidth(a.getDimension(R.styleable.CircleProgressView_cpvStrokeWidth,
                4 * getResources().getDisplayMetrics().density));
        int circleDuration = a.getInt(R.styleable.CircleProgressView_cpvCircleAnimDuration, 2000);
        int sweepDuration = a.getInt(R.styleable.CircleProgressView_cpvSweepAnimDuration, 800);
        a.recycle();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        circleAnimator = ValueAnimator.ofFloat(0, 360);
        circleAnimator.setDuration(circleDuration);
        circleAnimator.setInterpolator(new LinearInterpolator());
        circleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        circleAnimator.addUpdateListener(animation -> {
            startAngle = (float) animation.getAnimatedValue();
            invalidate();
        });
        sweepAnimator = ValueAnimator.ofFloat(MIN_SWEEP, MAX_SWEEP);
        sweepAnimator.setDuration(sweepDuration);
        sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sweepAnimator.setRepeatMode(ValueAnimator.REVERSE);
        sweepAnimator.addUpdateListener(animation -> sweepAngle = (float) animation.getAnimatedValue());
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        animateWhileShown();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animateWhileShown();
    }

    @Override
    protected void onDetachedFromWindow() {
        circleAnimator.cancel();
        sweepAnimator.cancel();
        super.onDetachedFromWindow();
    }

    private void animateWhileShown() {
        if (getVisibility() == VISIBLE && isAttachedToWindow()) {
            if (!circleAnimator.isStarted()) {
                circleAnimator.start();
                sweepAnimator.start();
            }
        } else {
            circleAnimator.cancel();
            sweepAnimator.cancel();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float inset = paint.getStrokeWidth() / 2;
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
        arcBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
    }
}
