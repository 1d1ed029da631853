/*
 * Draws a horizontal seek bar whose filled segment grows outward from the track's midpoint: to the
 * left for values below 50 and to the right for values above it. Setting the progress rounds the
 * value down to a multiple of 4 and clamps it to 0–100, then hands it to the base class without
 * animation. onDraw paints a rounded track, then one coloured segment between the centre and the
 * current position, then lets the base class draw on top. A nested listener interface receives
 * only user-driven changes, relayed through an internal seek bar listener.
 */
package com.cynevan.musicbox.ui.device.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.device.LogUtil;

/**
 * 带中心起点的自定义SeekBar
 * 
 * 功能特点：
 * 1. 从中心位置（50%）开始绘制进度条
 * 2. 向左滑动时绘制左侧进度，向右滑动时绘制右侧进度
 * 3. 最大值100，中点值50
 * 4. setProgress只接收4的倍数的进度
 * 5. 通过onProgressChangeListener回调用户拖动产生的进度变化
 * 
 * 使用方式：
 * 1. 在布局文件中使用
 *     <com.cynevan.musicbox.ui.device.view.CenteredSeekBar
 *         android:id="@+id/centeredSeekBar"
 *         android:layout_width="match_parent"
 *         android:layout_height="wrap_content"/>
 * 2. 设置监听器：
 *     centeredSeekBar.setOnProgressChangeListener(new OnProgressChangeListener() {
 *         @Override
 *         public void onProgressChanged(int realProgress) {
 *             // realProgress范围：0-100
 *         }
 *     });
 * 
 * 实现原理：
 * 1. 继承AppCompatSeekBar，重写onDraw方法实现自定义绘制
 * 2. 通过setOnSeekBarChangeListener监听进度变化
 * 3. setProgress将进度向下取整为4的倍数
 */
public class CenteredSeekBar extends AppCompatSeekBar {
    /** 最大进度值 */
    public static final int MAX_PROGRESS = 100;
    /** 中点进度值 */
    public static final int MID_PROGRESS = MAX_PROGRESS / 2;
    /** 左侧进度条画笔 */
    private Paint leftPaint;
    /** 右侧进度条画笔 */
    private Paint rightPaint;
    /** 轨道画笔 */
    private Paint trackPaint;
    /** 进度变化监听器 */
    private OnProgressChangeListener onProgressChangeListener;
    /**
     * Last value accepted by setProgress. Starting at -1 guarantees that the first call passes the
     * change check.
     */
    private int previousProgress = -1;

    public CenteredSeekBar(Context context) {
        this(context, null);
    }

    public CenteredSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenteredSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 初始化组件
     * 1. 设置最大值和初始进度
     * 2. 初始化画笔
     */
    private void init() {
        // 设置默认最大值
        setMax(MAX_PROGRESS);
        // This goes through the overridden setProgress, so the stored start value is 48, because
        // 50 rounds down to the nearest multiple of 4.
        setProgress(MID_PROGRESS);

        // 初始化左侧画笔
        leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftPaint.setColor(getResources().getColor(R.color.tabbar_end_color));
        leftPaint.setStyle(Paint.Style.FILL);

        // 初始化右侧画笔
        rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightPaint.setColor(getResources().getColor(R.color.tabbar_end_color));
        rightPaint.setStyle(Paint.Style.FILL);
        // 初始化轨道画笔
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(0xff505050);
        trackPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        // 获取进度条尺寸
        int width = getWidth();
        // The track is one sixth of the view height, and its corner radius is half of that, which
        // gives it fully rounded ends.
        int trackHeight = getHeight() / 6;
        
        // 计算中心位置和当前进度位置
        int centerX = width / 2;
        int centerY = getHeight() / 2;
        // Maps progress linearly onto the width, measured from the centre. Example: with width 400
        // and progress 76, (76 - 50) * 4 = 104, so progressX is 304.
        int progressX = centerX + (int) ((getProgress() - MID_PROGRESS) * (width / (float) MAX_PROGRESS));

        float radius = trackHeight / 2f;
        RectF trackRect = new RectF(0, centerY - radius, width, centerY + radius);
        canvas.drawRoundRect(trackRect, radius, radius, trackPaint);

        // At most one of the two segments is drawn. When progressX equals centerX, neither is
        // drawn and only the track shows.
        if (progressX < centerX) {
            // 向左滑动，绘制左侧进度
            RectF leftRect = new RectF(progressX, centerY - radius, centerX, centerY + radius);
            canvas.drawRoundRect(leftRect, radius, radius, leftPaint);
        }

        if (progressX > centerX) {
            // 向右滑动，绘制右侧进度
            RectF rightRect = new RectF(centerX, centerY - radius, progressX, centerY + radius);
            canvas.drawRoundRect(rightRect, radius, radius, rightPaint);
        }

        // Called last so that the base class's thumb is painted over the custom track and
        // segments.
        super.onDraw(canvas);
    }

    @Override
    synchronized public void setProgress(int progress) {
        // 只接收4的倍数的进度变化
        int newProgress = (progress / 4) * 4;
        // Integer division truncates toward zero, so -3 becomes 0 before the clamp. The clamp only
        // matters for inputs of 104 or more, for example 104 stays 104 after rounding and is
        // clamped to 100.
        newProgress = Math.max(0, Math.min(MAX_PROGRESS, newProgress));
        
        // 仅当新进度不等于上一次进度时才更新
        if (newProgress != previousProgress || newProgress != getProgress()) {
            previousProgress = newProgress;
            super.setProgress(newProgress, false);
            LogUtil.d("C setProgress" + progress + "4");
        }
    }

    /**
     * 设置进度变化监听器
     * 
     * @param listener 进度变化监听器
     */
    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.onProgressChangeListener = listener;
        // Installs this class's own seek bar listener, so it replaces any listener set earlier
        // through setOnSeekBarChangeListener.
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check keeps programmatic setProgress calls from reaching the
                // callback.
                if (fromUser && onProgressChangeListener != null) {
                    onProgressChangeListener.onProgressChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * 进度变化监听器接口
     */
    public interface OnProgressChangeListener {
        /**
         * 当用户拖动使进度改变时调用
         *
         * @param realProgress 进度值（0-100）
         */
        void onProgressChanged(int realProgress);
    }
}
