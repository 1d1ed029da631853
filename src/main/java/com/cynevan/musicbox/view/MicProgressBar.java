/*
 * Draws a vertical level meter: a rounded dark background holding 18 pill-shaped segments, lit
 * from the bottom up in proportion to a progress value from 0 to 100. setProgress stores the
 * clamped value and redraws only while the view counts as visible. A main-thread handler also
 * redraws once a second while the view is attached and visible. The attach, detach and visibility
 * callbacks share the isVisible flag that gates both paths, and they start or stop the periodic
 * redraw.
 */
package com.cynevan.musicbox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * 竖直方向的分段麦克风电平显示控件
 */
public class MicProgressBar extends View {
    /**
     * 画笔
     */
    private final Paint mBgPaint = new Paint();
    private final Paint mProgressPaint = new Paint();

    /**
     * Set in onSizeChanged; both stay zero before the first layout, which leaves the frame and
     * background empty.
     */
    private int mWidth;
    private int mHeight;

    // 当前进度
    private int mProgress = 0;
    private int mBgRadius = 0;

    // 自刷新相关
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards against posting the runnable twice, which would double the redraw rate.
     */
    private boolean isAutoRefreshRunning = false;
    /**
     * True while the view is attached and the last visibility change reported VISIBLE.
     */
    private boolean isVisible = false;

    // 分段相关常量
    private static final int SEGMENT_COUNT = 18;  // 分段总数
    private static final String COLOR_SEGMENT_FILL = "#D24AE0";  // 填充色
    private static final String COLOR_SEGMENT_EMPTY = "#555A73";  // 空白色


    public MicProgressBar(Context context) {
        super(context);
        initPaint();
    }

    public MicProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public MicProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public MicProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        mBgRadius = dip2px(getContext(), 18);
        mBgPaint.setColor(Color.parseColor("#262B41"));
        mBgPaint.setAntiAlias(true);
        mBgPaint.setStyle(Paint.Style.FILL);

        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制背景
        drawBackground(canvas);

        // 绘制进度条
        drawProgress(canvas);
    }

    /**
     * 设置进度
     *
     * @param mProgress 当前进度
     */
    public void setProgress(int mProgress) {
        // For example, 150 becomes 100 and -5 becomes 0. While the view is hidden the value is
        // still stored and appears at the next redraw.
        this.mProgress = Math.max(0, Math.min(100, mProgress)); // 限制在0-100范围内

        // 仅在可见时主动刷新
        if (isVisible) {
            invalidate();
        }
    }

    /**
     * 绘制进度条 - 分段模式
     */
    private void drawProgress(Canvas canvas) {
        // 计算分段区域
        float sliderLeft = getFrameLeft() + getWidth() * 0.12f;
        // The insets use the full view size, not the padded frame: 12% of the width on each side
        // and 6% of the height at top and bottom.
        float sliderRight = getFrameRight() - getWidth() * 0.12f;
        float sliderTop = getFrameTop() + getHeight() * 0.06f;
        float sliderBottom = getFrameBottom() - getHeight() * 0.06f;

        // 段高度和间距
        float segmentSpacingDp = 3f; // 每段之间的间距(dp)
        float segmentSpacing = dip2px(getContext(), segmentSpacingDp); // 转换为px
        float totalHeight = sliderBottom - sliderTop;
        // Spacing is subtracted only for the 17 gaps. For example, a height of 300 px at density 2
        // gives top 18, bottom 282, total 264 and spacing 6, so (264 - 102) / 18 = 9 px per
        // segment.
        float segmentHeight = (totalHeight - (SEGMENT_COUNT - 1) * segmentSpacing) / SEGMENT_COUNT;

        // 如果计算出的段高度小于等于0，则不绘制
        if (segmentHeight <= 0) {
            // When the height is too small for the 17 gaps, segmentHeight is zero or less and only
            // the background is drawn.
            return;
        }

        // Rounds to whole segments: progress 50 gives 9, 3 gives round(0.54) = 1, and 2 gives 0.
        int activeSegments = Math.round((mProgress / 100f) * SEGMENT_COUNT);

        // 从上到下绘制所有分段
        for (int i = 0; i < SEGMENT_COUNT; i++) {
            // 计算每段的Y坐标
            float segmentTop = sliderTop + i * (segmentHeight + segmentSpacing);
            RectF segmentRect = new RectF(
                    sliderLeft,
                    segmentTop,
                    sliderRight,
                    segmentTop + segmentHeight);

            // 确定段是激活状态还是空进度状态
            // 注意这里的判断逻辑：i >= SEGMENT_COUNT-activeSegments 表示激活状态
            // 这样激活的部分在底部
            boolean isActive = (i >= SEGMENT_COUNT - activeSegments);

            // 设置适当的颜色
            int color = isActive ? Color.parseColor(COLOR_SEGMENT_FILL) : Color.parseColor(COLOR_SEGMENT_EMPTY);
            mProgressPaint.setColor(color);

            // 绘制圆角矩形
            float cornerRadius = segmentHeight / 2; // 圆角半径为段高度的一半
            // A corner radius of half the segment height turns each segment into a pill.
            canvas.drawRoundRect(segmentRect, cornerRadius, cornerRadius, mProgressPaint);
        }
    }

    /**
     * 绘制背景
     */
    private void drawBackground(Canvas canvas) {
        // 绘制圆角背景
        RectF bgRect = new RectF(
                getFrameLeft(),
                getFrameTop(),
                getFrameRight(),
                getFrameBottom());

        // A radius of half the width gives fully round ends when the view is taller than it is
        // wide.
        float radius = mWidth / 2f;
        canvas.drawRoundRect(bgRect, radius, radius, mBgPaint);
    }

    /**
     * 获取控件左坐标
     */
    private float getFrameLeft() {
        return getPaddingStart();
    }

    /**
     * 获取控件右坐标
     */
    private float getFrameRight() {
        return mWidth - getPaddingEnd();
    }


    /**
     * 获取控件顶部坐标
     */
    private float getFrameTop() {
        return getPaddingTop();
    }

    /**
     * 获取控件底部坐标
     */
    private float getFrameBottom() {
        return mHeight - getPaddingBottom();
    }

    /**
     * dp2px
     *
     * @param dipValue dp值
     * @return px值
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel, e.g. 3 dp at
        // density 2.75 gives 8.25 + 0.5, which truncates to 8.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 启动自刷新（每秒更新一次）
     */
    private void startAutoRefresh() {
        if (!isAutoRefreshRunning) {
            isAutoRefreshRunning = true;
            // The first periodic redraw comes one second after the start.
            mHandler.postDelayed(autoRefreshRunnable, 1000);
        }
    }

    /**
     * 停止自刷新
     */
    private void stopAutoRefresh() {
        if (isAutoRefreshRunning) {
            isAutoRefreshRunning = false;
            mHandler.removeCallbacks(autoRefreshRunnable);
        }
    }

    /**
     * 自刷新任务
     */
    private final Runnable autoRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Once either flag is cleared the task stops rescheduling itself, which ends the loop
            // even if a run was already queued.
            if (isAutoRefreshRunning && isVisible) {
                try {
                    postInvalidate();
                } catch (Exception ignored) {
                }
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isVisible = true;
        startAutoRefresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isVisible = false;
        stopAutoRefresh();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // changed is computed before the flag is overwritten. A switch from hidden to visible then
        // forces one immediate redraw, showing any progress set while hidden.
        boolean changed = isVisible != (visibility == VISIBLE);
        isVisible = (visibility == VISIBLE);
        if (isVisible) {
            if (changed) invalidate();
            startAutoRefresh();
        } else {
            stopAutoRefresh();
        }
    }

}
