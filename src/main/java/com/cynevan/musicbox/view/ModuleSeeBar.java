/*
 * Custom slider drawn entirely in onDraw: a rounded track, a filled part up to the current value,
 * one dot and label per step, and a round thumb, optionally with its value shown above it. All
 * positions derive from the padding, the thumb radius and the text height, so measuring and
 * drawing use the same helpers. Touch maps x to a value, then snaps and clamps it. The value at
 * press is kept so that a release can decide whether to notify and a cancel can restore it.
 */
package com.cynevan.musicbox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.cynevan.musicbox.R;

/**
 * Horizontal slider with a float range (min, max, step). Every step has a tick mark with its value
 * written below it. The value snaps to whole steps. The listener hears only values the user sets
 * by touch, once per gesture when the finger lifts; setProgress never calls it.
 */
public class ModuleSeeBar extends View {

    public interface OnProgressChangeListener {
        void onProgressChanged(float progress);
    }

    /** 刻度文字：0 显示整数，其他显示一位小数 */
    private static final int VALUE_TYPE_INT = 0;

    /**
     * Decides whether an extra text row sits above the thumb; the row moves the track down and
     * adds to the measured height.
     */
    private final boolean showThumbText;

    private float min = 0f;
    private float max = 100f;
    private float step = 1f;
    private float progress = 0f;
    private int valueType = VALUE_TYPE_INT;
    /**
     * Used both as the gap from the thumb's bottom to the tick labels and, with showThumbText, as
     * the gap from the thumb's top to the value text.
     */
    private float tickMarkTextSpacing;

    private final float trackHeight;
    private final float thumbRadius;
    private final float tickRadius;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnProgressChangeListener onProgressChangeListener;
    /** 按下时的值，抬起时与之比较判断是否变化 */
    private float progressAtDown;

    /**
     * @param showThumbText true 时在滑块上方显示当前值
     */
    public ModuleSeeBar(Context context, boolean showThumbText) {
        super(context);
        this.showThumbText = showThumbText;
        trackHeight = dp2px(4);
        thumbRadius = dp2px(8);
        tickRadius = dp2px(2);
        tickMarkTextSpacing = dp2px(6);

        trackPaint.setColor(ContextCompat.getColor(context, R.color.white20));
        progressPaint.setColor(ContextCompat.getColor(context, R.color.login_privacy_color));
        textPaint.setColor(ContextCompat.getColor(context, R.color.white70));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
    }

    public void setMin(float min) {
        this.min = min;
        // progress is clamped but not snapped again, so after a range change it can sit between
        // steps until the next setProgress or touch.
        progress = clamp(progress);
        requestLayout();
        invalidate();
    }

    public void setMax(float max) {
        this.max = max;
        // clamp returns min whenever max < min: raising min to 200 while max is 100 leaves
        // progress at 200, so widen max before raising min.
        progress = clamp(progress);
        requestLayout();
        invalidate();
    }

    public void setStep(float step) {
        this.step = step;
        invalidate();
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
        invalidate();
    }

    /**
     * 刻度与下方文字之间的距离（px）
     */
    public void setTickMarkTextSpacing(float spacing) {
        this.tickMarkTextSpacing = spacing;
        requestLayout();
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = clamp(snap(progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.onProgressChangeListener = listener;
    }

    private float snap(float value) {
        // A step of 0 or less turns snapping off; stepCount is then 0, so only the tick at min is
        // drawn.
        if (step <= 0) {
            return value;
        }
        // Snapping counts whole steps from min: with min -12, step 3 and value 4.4, round(5.47)
        // gives 5 steps, so the result is 3.
        return min + Math.round((value - min) / step) * step;
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }

    private int stepCount() {
        if (step <= 0 || max <= min) {
            return 0;
        }
        // The count is rounded, so a range that is not a whole number of steps gains or loses its
        // last tick: 0..10 with step 3 gives 3 steps, with ticks at 0, 3, 6 and 9 and none at 10.
        return Math.round((max - min) / step);
    }

    private String formatValue(float value) {
        if (valueType == VALUE_TYPE_INT) {
            return String.valueOf(Math.round(value));
        }
        // Uses the default locale, so the decimal separator can be a comma.
        return String.format("%.1f", value);
    }

    private float trackLeft() {
        // The track is inset by the thumb radius on both sides, so the thumb stays fully inside
        // the view at min and max.
        return getPaddingLeft() + thumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float valueToX(float value) {
        // An empty or inverted range maps every value to the left end.
        float ratio = max > min ? (value - min) / (max - min) : 0f;
        return trackLeft() + ratio * (trackRight() - trackLeft());
    }

    /** 滑块中心线的 y 坐标 */
    private float trackCenterY() {
        float top = getPaddingTop();
        if (showThumbText) {
            top += textHeight() + tickMarkTextSpacing;
        }
        return top + thumbRadius;
    }

    private float textHeight() {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width falls back to 200 dp; any other mode, including AT_MOST, takes the
        // full offered width.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) dp2px(200) : MeasureSpec.getSize(widthMeasureSpec);
        // The height stacks padding, thumb diameter, gap and tick labels, plus a second text row
        // and gap when showThumbText is set.
        float desiredHeight = getPaddingTop() + thumbRadius * 2 + tickMarkTextSpacing + textHeight() + getPaddingBottom();
        if (showThumbText) {
            desiredHeight += textHeight() + tickMarkTextSpacing;
        }
        setMeasuredDimension(width, resolveSize((int) Math.ceil(desiredHeight), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = trackCenterY();
        float left = trackLeft();
        float right = trackRight();
        float progressX = valueToX(progress);

        // 轨道与已选部分
        canvas.drawRoundRect(left, cy - trackHeight / 2, right, cy + trackHeight / 2,
                trackHeight / 2, trackHeight / 2, trackPaint);
        canvas.drawRoundRect(left, cy - trackHeight / 2, progressX, cy + trackHeight / 2,
                trackHeight / 2, trackHeight / 2, progressPaint);

        // 刻度及其下方的数值
        float textBaseline = cy + thumbRadius + tickMarkTextSpacing - textPaint.getFontMetrics().ascent;
        int count = stepCount();
        for (int i = 0; i <= count; i++) {
            // The value is capped at max for the overshoot case: 0..10 with step 4 rounds to 3
            // steps, and the tick for 12 is drawn at 10.
            float value = Math.min(max, min + i * step);
            float x = valueToX(value);
            canvas.drawCircle(x, cy, tickRadius, value <= progress ? progressPaint : trackPaint);
            // textBaseline subtracts the negative ascent, so the label tops sit
            // tickMarkTextSpacing below the thumb's bottom edge.
            canvas.drawText(formatValue(value), x, textBaseline, textPaint);
        }

        // 滑块
        canvas.drawCircle(progressX, cy, thumbRadius, progressPaint);
        if (showThumbText) {
            // Baseline minus descent puts the bottom of the value text tickMarkTextSpacing above
            // the thumb's top edge.
            canvas.drawText(formatValue(progress), progressX,
                    cy - thumbRadius - tickMarkTextSpacing - textPaint.getFontMetrics().descent, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                progressAtDown = progress;
                updateByTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateByTouch(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                updateByTouch(event.getX());
                getParent().requestDisallowInterceptTouchEvent(false);
                // 一次手势只通知一次最终值
                if (progress != progressAtDown && onProgressChangeListener != null) {
                    // A tap on the current value, or a drag that ends where it began, sends
                    // nothing.
                    onProgressChangeListener.onProgressChanged(progress);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // 手势被取消时恢复按下前的值
                getParent().requestDisallowInterceptTouchEvent(false);
                // The listener is not called here.
                progress = progressAtDown;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateByTouch(float x) {
        float width = trackRight() - trackLeft();
        // Before layout, the track width can be 0 or less; the touch is then ignored.
        if (width <= 0) {
            return;
        }
        // Example: with the track from 100 to 500 px, a touch at 350, range 0..10 and step 1, the
        // ratio is 0.625, the raw value 6.25, and the snapped value 6.
        float ratio = Math.max(0f, Math.min(1f, (x - trackLeft()) / width));
        float value = clamp(snap(min + ratio * (max - min)));
        if (value != progress) {
            progress = value;
            invalidate();
        }
    }

    private float dp2px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
