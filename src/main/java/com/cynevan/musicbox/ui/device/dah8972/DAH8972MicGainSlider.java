/*
 * Draws a horizontal slider with a rounded track, a fill up to the thumb, a thumb bitmap and a
 * scale image beneath it, and turns touches into an integer progress from 0 to max. The track
 * spans 11/333 to 322/333 of the content width. Drawing and touch mapping use that same span, so
 * the thumb lands under the finger. Every progress change goes through one private setter, which
 * clamps, redraws and tells the listener whether the change came from touch.
 */
package com.cynevan.musicbox.ui.device.dah8972;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cynevan.musicbox.R;

/** Self-drawn mic-gain slider: 6dp track + fill + thumbe + ADC Offset scale line. */
public final class DAH8972MicGainSlider extends View {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(View seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(View seekBar);

        void onStopTrackingTouch(View seekBar);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    private final RectF thumbRect = new RectF();
    private final RectF scaleRect = new RectF();
    private Bitmap thumbBitmap;
    private Bitmap scaleBitmap;
    private OnSeekBarChangeListener listener;
    /**
     * Defaults to a 0..30 range. setMax never lets it fall below 1, which keeps the divisions in
     * onDraw and updateFromTouch away from zero.
     */
    private int max = 30;
    private int progress;
    private float density = getResources().getDisplayMetrics().density;

    public DAH8972MicGainSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x33FFFFFF);
        fillPaint.setColor(0xFF00A6FF);
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_device_thumbe);
        scaleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.device_adc_offset_line_icon);
        setClickable(true);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        this.max = Math.max(1, max);
        // Re-clamps the current value against the new max; for example, progress 25 becomes 10
        // when max becomes 10, reported as not from the user.
        setProgress(progress, false);
    }

    public int getMax() {
        return max;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        int next = Math.max(0, Math.min(max, progress));
        // The listener is called only when the clamped value actually changes, so setting the same
        // value again is silent.
        if (next != this.progress) {
            this.progress = next;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, this.progress, fromUser);
            }
        }
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is a fixed 83dp plus padding: the 32dp thumb, an 8dp gap and the 29dp scale
        // image use 69dp, leaving 14dp below.
        int height = Math.round(83 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float thumbW = 32 * density;
        float thumbH = 32 * density;
        float usable = Math.max(0f, getWidth() - getPaddingLeft() - getPaddingRight());
        // The track ends are inset in proportion to width. With 333px usable, the track runs from
        // 11px to 322px past the left padding; with 666px, from 22px to 644px.
        float left = getPaddingLeft() + 11 * usable / 333f;
        float right = getPaddingLeft() + 322 * usable / 333f;
        float y = getPaddingTop() + thumbH / 2f;
        float trackH = 6 * density;

        trackRect.set(left, y - trackH / 2f, right, y + trackH / 2f);
        canvas.drawRoundRect(trackRect, trackH / 2f, trackH / 2f, trackPaint);
        // The thumb centre is linear in progress; for example, progress 15 of 30 sits midway
        // between the track ends.
        float px = left + (right - left) * progress / max;
        // At progress 0 the fill is skipped, leaving only the background track.
        if (px > left) {
            trackRect.set(left, y - trackH / 2f, px, y + trackH / 2f);
            canvas.drawRoundRect(trackRect, trackH / 2f, trackH / 2f, fillPaint);
        }
        if (thumbBitmap != null) {
            thumbRect.set(px - thumbW / 2f, y - thumbH / 2f, px + thumbW / 2f, y + thumbH / 2f);
            canvas.drawBitmap(thumbBitmap, null, thumbRect, null);
        }
        if (scaleBitmap != null) {
            float scaleY = y + thumbH / 2f + 8 * density;
            // The scale image is stretched across the full padded width, not just the inset track.
            scaleRect.set(getPaddingLeft(), scaleY, getWidth() - getPaddingRight(), scaleY + 29 * density);
            canvas.drawBitmap(scaleBitmap, null, scaleRect, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parent views from intercepting the rest of this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateFromTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                // The release position is applied before onStopTrackingTouch, so the listener sees
                // the final value.
                updateFromTouch(event.getX());
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                performClick();
                return true;
            // Cancel does not move the progress; the value from the last move stays.
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void updateFromTouch(float x) {
        float usable = Math.max(0f, getWidth() - getPaddingLeft() - getPaddingRight());
        float left = getPaddingLeft() + 11 * usable / 333f;
        float right = getPaddingLeft() + 322 * usable / 333f;
        // Touches before or past the track give a fraction below 0 or above 1, and setProgress
        // clamps both. Example: with max 30 and a touch three quarters along the track, p is 0.75
        // and round(22.5) gives 23.
        float p = (x - left) / Math.max(1f, right - left);
        setProgress(Math.round(p * max), true);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
