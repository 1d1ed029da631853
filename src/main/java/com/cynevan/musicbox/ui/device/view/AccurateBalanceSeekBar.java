/*
 * Draws a horizontal balance slider whose value runs from 0 to 100 but only rests on one of 25
 * evenly spaced ticks, with 50 as the centre. Touch handling turns the finger's x position into a
 * progress value, snaps it to the nearest tick, stores it in the shared progress field, notifies
 * the progress listener and requests a redraw. Lifting or cancelling the gesture reports the final
 * value to the tracking-end listener. onDraw converts the stored progress back to a tick to place
 * the thumb, and fills the track between the centre and the thumb. setProgress snaps the same way
 * but notifies nobody.
 */
package com.cynevan.musicbox.ui.device.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cynevan.musicbox.R;

public class AccurateBalanceSeekBar extends View {

    /**
     * Upper end of the progress range. Snapping clamps any input to 0..MAX_PROGRESS, so
     * setProgress(150) stores 100.
     */
    public static final int MAX_PROGRESS = 100;
    private static final int TOTAL_TICKS = 25; // 0-24, 0在最左，24在最右，12在中间
    private static final int TICKS_PER_SIDE = 12; // 左右各12个刻度
    /**
     * Starting value and the split point of the fill. Below it the fill runs left of centre, above
     * it the fill runs right, and at exactly 50 only the grey background is drawn.
     */
    public static final int MID_PROGRESS = 50;

    private Paint leftPaint;
    private Paint rightPaint;
    private Paint trackPaint;

    private Drawable thumbDrawable;

    /**
     * After any touch or setProgress this holds a snapped value (int)(k * 100 / 24) for a tick k.
     * The stored values therefore run 0, 4, 8, 12, 16, 20, 25, ..., 50, ..., 95, 100.
     */
    private int progress = MID_PROGRESS;

    private OnProgressChangeListener onProgressChangeListener;

    /**
     * Notified once per gesture, on ACTION_UP or ACTION_CANCEL, with whatever progress the last
     * down or move event produced.
     */
    private OnTrackingEndListener trackingEndListener;
    public interface OnTrackingEndListener {
        void onTrackingEnd(int progress);
    }


    public AccurateBalanceSeekBar(Context context) {
        this(context, null);
    }

    public AccurateBalanceSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccurateBalanceSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 初始化左侧画笔
        leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Both sides use the same colour resource, and only the side the thumb is on gets filled.
        leftPaint.setColor(getResources().getColor(R.color.tabbar_end_color));
        leftPaint.setStyle(Paint.Style.FILL);

        rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightPaint.setColor(getResources().getColor(R.color.tabbar_end_color));
        rightPaint.setStyle(Paint.Style.FILL);

        // 初始化轨道画笔
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(0xFF505050);
        trackPaint.setStyle(Paint.Style.FILL);

        // 加载thumb图片
        thumbDrawable = getResources().getDrawable(R.drawable.ic_thumb);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // The track is a sixth of the view height, centred vertically. A corner radius of half its
        // height rounds its ends.
        int trackHeight = height / 6;
        int centerY = height / 2;
        int trackTop = centerY - trackHeight / 2;
        int trackBottom = centerY + trackHeight / 2;

        // The 30 px inset on each side must stay equal to the one in updateProgressFromTouch.
        // Otherwise a touch would land on a different tick from the one drawn under the finger.
        int trackLeft = 30;
        int trackRight = width - 30;

        // 计算中心点位置（圆点对应的位置）
        int centerX = width / 2;

        int margin = 30;
        int thumbX = calculateThumbPositionByTicks(trackLeft, trackRight);

        // 绘制完整轨道背景
        RectF trackRect = new RectF(trackLeft, trackTop, trackRight, trackBottom);
        canvas.drawRoundRect(trackRect, trackHeight / 2f, trackHeight / 2f, trackPaint);

        if (progress < MID_PROGRESS) {
            // 绘制左侧
            RectF leftRect = new RectF(thumbX, trackTop, centerX, trackBottom);
            canvas.drawRoundRect(leftRect, trackHeight / 2f, trackHeight / 2f, leftPaint);
        } else if (progress > MID_PROGRESS) {
            RectF rightRect = new RectF(centerX, trackTop, thumbX, trackBottom);
            canvas.drawRoundRect(rightRect, trackHeight / 2f, trackHeight / 2f, rightPaint);
        }

        // The thumb drawable is stretched to a 60 x 60 px square centred on thumbX and the track's
        // vertical centre. It reuses the 30 px inset as its half size.
        int thumbHalfWidth = margin;
        int thumbHalfHeight = margin;
        // 绘制thumb
        thumbDrawable.setBounds(thumbX - thumbHalfWidth, centerY - thumbHalfHeight, thumbX + thumbHalfWidth, centerY + thumbHalfHeight);
        thumbDrawable.draw(canvas);

    }



    /**
     * 根据刻度位置计算thumb位置
     */
    private int calculateThumbPositionByTicks(int trackLeft, int trackRight) {
        // Example with a 540 px wide view: the track spans 30..510, so trackWidth is 480 and ticks
        // are 20 px apart. Progress 70 gives round(16.8) = 17, so x = 30 + 17 * 20 = 370.
        int trackWidth = trackRight - trackLeft;
        // 将当前progress转换为刻度值(0-24)
        int tickValue = Math.round((float) progress / MAX_PROGRESS * (TOTAL_TICKS - 1));
        // 确保刻度值在有效范围内
        tickValue = Math.max(0, Math.min(TOTAL_TICKS - 1, tickValue));
        // 根据刻度值计算位置
        return trackLeft + (int) (tickValue * (trackWidth / (float)(TOTAL_TICKS - 1)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for ACTION_DOWN claims the gesture, so later move, up and cancel events
        // reach this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                updateProgressFromTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateProgressFromTouch(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (trackingEndListener != null) {
                    trackingEndListener.onTrackingEnd(progress);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateProgressFromTouch(float x) {
        int width = getWidth();
        int trackLeft = 30;
        int trackRight = width - 30;
        int trackWidth = trackRight - trackLeft;

        // 计算触摸位置相对于轨道的位置
        float relativePosition = (x - trackLeft) / trackWidth;

        // 将位置转换为progress值
        int newProgress = (int)(relativePosition * MAX_PROGRESS);
        // 限制在轨道范围内
        newProgress = Math.max(0, Math.min(MAX_PROGRESS, newProgress));

        // 直接吸附到最近的刻度
        newProgress = snapToNearestTick(newProgress);

        // The listener fires on every down and move event, even when the snapped value has not
        // changed since the last one.
        progress = newProgress;
        if (onProgressChangeListener != null) {
            onProgressChangeListener.onProgressChanged(progress);
        }
        invalidate();
    }

    /**
     * 吸附到最近的刻度
     */
    private int snapToNearestTick(int value) {
        // 将value转换为刻度值(0-24)
        int tickValue = Math.round((float) value / MAX_PROGRESS * (TOTAL_TICKS - 1));
        // Example: 3 gives round(0.72) = 1, which converts back to (int) 4.17 = 4, while 50 maps
        // to tick 12 and back to 50. The cast truncates, so ticks that fall between whole numbers
        // land on the lower one.
        tickValue = Math.max(0, Math.min(TOTAL_TICKS - 1, tickValue));
        // 转换回progress值
        return (int)((float) tickValue / (TOTAL_TICKS - 1) * MAX_PROGRESS);
    }

    public void setProgress(int progress) {
        // Snapped and redrawn without calling either listener, so a value set from code is not
        // reported back.
        this.progress = progress;
        // 确保progress值对齐到最近的刻度
        this.progress = snapToNearestTick(progress);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.onProgressChangeListener = listener;
    }

    public void setOnTrackingEndListener(OnTrackingEndListener listener) {
        this.trackingEndListener = listener;
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(int progress);
    }

}
