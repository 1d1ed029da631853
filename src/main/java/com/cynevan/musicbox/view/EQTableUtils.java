/*
 * Sizes the columns of an EQ band table so that a fixed number of them fill a horizontal scroll
 * view, and keeps a separate scroll indicator in step with that view. bindTable waits for the
 * scroll view's first layout with a non-zero width. It then pushes one shared column width, plus a
 * leftover remainder, into every row through EQColumnResizable. After two nested posts it applies
 * an initial scroll and places the thumb. From then on, scrolling the view moves the thumb through
 * updateIndicator, and dragging on the indicator scrolls the view through scrollToThumbCenter;
 * both map position linearly through maxScrollX.
 */
package com.cynevan.musicbox.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.cynevan.musicbox.R;

/**
 * EQ 频率/增益表格与底部滚动指示条的共享绑定逻辑。
 *
 * 使用方式：调用 {@link #bindTable} 之前，需要让 freqControlView 和
 * gainControlView 实现 {@link EQColumnResizable}；这样工具类才能用同一个列宽
 * 同时约束频率行与增益行，避免出现第 N 列错位。
 */
public class EQTableUtils {

    /** 频率行与增益行都实现的列宽约束接口。 */
    public interface EQColumnResizable {
        void setColumnWidth(int widthPx);

        /**
         * 设置"余额列"的额外宽度。可见列数个等宽列加上分隔符一起拼满 hsv 视口宽度后,
         * 通常会有几像素的像素余数 = viewportWidth - (visibleColumns*baseColWidth + (visibleColumns-1)*dividerWidth)。
         * 把这部分额外加到最后一列,避免在最后一列右侧留一段空白。
         */
        default void setLastColumnExtra(int extraPx) {
            // 子类可选覆盖
        }
    }

    /** 无需滚动即可同时显示的最大列数。 */
    private static final int MAX_VISIBLE_COLUMNS = 5;

    /**
     * 把 hsv（承载频率/增益两行）的滚动状态，同步到关联的 indicator + indicatorThumb。
     * 同时负责拖拽 thumb 时，让 hsv 跟随滚动。
     *
     * @param bandCount 列总数
     * @param columnRows 必须是可调宽的频率行 / 增益行（可接受多个）
     */
    public static void bindTable(
            EQHorizontalScrollView hsv,
            View indicator,
            View indicatorThumb,
            int bandCount,
            EQColumnResizable... columnRows) {
        // Delegates with a ratio of 0 and a band index of -1, which leaves the table at its left
        // edge after layout.
        bindTable(hsv, indicator, indicatorThumb, bandCount, 0f, -1, columnRows);
    }

    /**
     * @param initialScrollRatio 0..1，首次布局完成后要把 hsv 滚动到的水平比例。
     */
    public static void bindTable(
            EQHorizontalScrollView hsv,
            View indicator,
            View indicatorThumb,
            int bandCount,
            float initialScrollRatio,
            EQColumnResizable... columnRows) {
        bindTable(hsv, indicator, indicatorThumb, bandCount, initialScrollRatio, -1, columnRows);
    }

    /**
     * @param initialBandIndex &ge;0 时滚动让这一列居中显示（优先于 {@code initialScrollRatio}）。
     */
    public static void bindTable(
            EQHorizontalScrollView hsv,
            View indicator,
            View indicatorThumb,
            int bandCount,
            float initialScrollRatio,
            int initialBandIndex,
            EQColumnResizable... columnRows) {
        // The listener stays registered until the view reports a non-zero width, so layouts with
        // width 0 are ignored and the sizing below runs once per bindTable call.
        hsv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (hsv.getWidth() <= 0) {
                    return;
                }
                hsv.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int viewportWidth = hsv.getWidth();
                int dividerWidth = hsv.getResources().getDimensionPixelSize(R.dimen.dp_0_5);
                // Shows at most five columns, and at least one so that the division below never
                // divides by zero; a table of 3 bands uses 3 visible columns.
                int visibleColumns = Math.max(1, Math.min(bandCount, MAX_VISIBLE_COLUMNS));
                int totalDividerWidth = (visibleColumns - 1) * dividerWidth;
                int availableForCells = viewportWidth - totalDividerWidth;
                // Worked example: a 1082 px viewport, a 1 px divider and 10 bands give 5 visible
                // columns and 4 px of dividers. That leaves 1078 px for cells, a base width of 215
                // and a remainder of 3 px, which is added to the last band's cell.
                int baseColumnWidth = availableForCells / visibleColumns;
                // 可见列数个等宽列 + 分隔符, 凑不齐 hsv 右边缘的余数部分
                int lastColumnExtra = availableForCells - baseColumnWidth * visibleColumns;

                // Null entries in columnRows are skipped.
                for (EQColumnResizable row : columnRows) {
                    if (row == null) {
                        continue;
                    }
                    row.setColumnWidth(baseColumnWidth);
                    row.setLastColumnExtra(lastColumnExtra);
                }

                // 等宽约束已应用于频率/增益行，等它们重新布局后，再对齐 indicator
                // The rows only take their new widths on a later layout pass. Posting twice reads
                // child.getWidth() after that pass, not the stale width.
                hsv.post(() -> hsv.post(() -> {
                    View child = hsv.getChildAt(0);
                    if (child == null) {
                        updateIndicator(hsv, indicator, indicatorThumb);
                        return;
                    }
                    // The content width minus the viewport width is the furthest the view can
                    // scroll; in the 10-band example the content is 10*215 + 3 + 9 = 2162 px, so
                    // maxScrollX is 1080.
                    int maxScrollX = child.getWidth() - hsv.getWidth();
                    if (maxScrollX > 0) {
                        int targetScrollX;
                        // A band index takes precedence over the ratio; it is clamped to the last
                        // band, and the scroll puts that column's center at the viewport center.
                        if (initialBandIndex >= 0) {
                            int idx = Math.min(initialBandIndex, bandCount - 1);
                            float viewportHalf = viewportWidth / 2f;
                            float targetCenter = idx * (float) baseColumnWidth
                                    + idx * (float) dividerWidth
                                    + baseColumnWidth / 2f;
                            // Example: band 7 has its center at 7*215 + 7*1 + 107.5 = 1619.5;
                            // minus half the viewport, 541, that gives 1078.5, which rounds to
                            // 1079 and is clamped into 0..1080.
                            float scrollX = targetCenter - viewportHalf;
                            targetScrollX = Math.max(0, Math.min(maxScrollX, Math.round(scrollX)));
                        } else {
                            // Ratios above 1 are capped at 1, and a ratio of 0 or less means no
                            // scroll; a ratio of 0.5 with maxScrollX 1080 scrolls to 540.
                            targetScrollX = (initialScrollRatio > 0f)
                                    ? Math.round(maxScrollX * Math.min(1f, initialScrollRatio))
                                    : 0;
                        }
                        // A zero target leaves the current scroll position untouched.
                        if (targetScrollX > 0) {
                            hsv.scrollTo(targetScrollX, 0);
                        }
                    }
                    updateIndicator(hsv, indicator, indicatorThumb);
                }));
            }
        });

        // Each scroll the view reports repositions the thumb.
        hsv.setOnScrollListener(scrollX -> {
            updateIndicator(hsv, indicator, indicatorThumb);
        });

        indicator.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops ancestors from taking over the gesture while the finger is on the
                    // indicator, and jumps the view straight to the touched spot; returning true
                    // keeps the MOVE and UP events coming to this listener.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    scrollToThumbCenter(hsv, indicator, indicatorThumb, event.getX());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    scrollToThumbCenter(hsv, indicator, indicatorThumb, event.getX());
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releases the intercept lock so that parents can handle later gestures.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
            }
            return false;
        });
    }

    /**
     * Maps a touch x on the indicator to a scroll position, treating the touch as the thumb's
     * center. Example: a 200 px indicator and a 40 px thumb give a 160 px track; a touch at 100
     * puts the thumb's left edge at 80, half the track, so the view scrolls to 540 of 1080. It
     * does nothing when there is no child, nothing to scroll or no track, and it moves only the
     * view, not the thumb.
     */
    private static void scrollToThumbCenter(EQHorizontalScrollView hsv, View indicator, View thumb, float touchX) {
        View child = hsv.getChildAt(0);
        if (child == null) {
            return;
        }
        int maxScrollX = child.getWidth() - hsv.getWidth();
        if (maxScrollX <= 0) {
            return;
        }
        int trackWidth = indicator.getWidth() - thumb.getWidth();
        if (trackWidth <= 0) {
            return;
        }
        float thumbLeft = Math.max(0f, Math.min(trackWidth, touchX - thumb.getWidth() / 2f));
        int targetScrollX = Math.round(maxScrollX * (thumbLeft / trackWidth));
        hsv.scrollTo(targetScrollX, 0);
    }

    /**
     * Places the thumb at the same fraction of the track as the view is scrolled; with a scroll of
     * 540 of 1080 and a 160 px track, the thumb shifts 80 px. The indicator is hidden when the
     * content fits the viewport and shown otherwise.
     */
    private static void updateIndicator(EQHorizontalScrollView hsv, View indicator, View thumb) {
        if (indicator == null || thumb == null) {
            return;
        }
        View child = hsv.getChildAt(0);
        if (child == null) {
            return;
        }
        int maxScrollX = child.getWidth() - hsv.getWidth();
        if (maxScrollX <= 0) {
            indicator.setVisibility(View.GONE);
            return;
        }
        indicator.setVisibility(View.VISIBLE);
        // Just after becoming visible, the indicator or thumb may not be measured yet, so the
        // update is retried in a later pass of the message loop.
        if (indicator.getWidth() == 0 || thumb.getWidth() == 0) {
            indicator.post(() -> updateIndicator(hsv, indicator, thumb));
            return;
        }
        int trackWidth = indicator.getWidth() - thumb.getWidth();
        if (trackWidth < 0) {
            trackWidth = 0;
        }
        float scrollPercent = (float) hsv.getScrollX() / maxScrollX;
        float translationX = Math.max(0f, Math.min(1f, scrollPercent)) * trackWidth;
        thumb.setTranslationX(translationX);
    }

    /** 频率单元格点击回调。 */
    public interface OnBandCellClickListener {
        /**
         * Receives the index of the band whose frequency cell was tapped.
         */
        void onBandCellClick(int bandIndex);
    }
}
