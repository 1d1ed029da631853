/*
 * Builds one row of band number labels (1 to bandCount) for the EQ table, with short vertical
 * dividers between them. setBandCount discards and rebuilds every child. The constructors run with
 * zero bands, so the row stays empty until setBandCount is called. setColumnWidth and
 * setLastColumnExtra store pixel sizes that two paths read: applyColumnWidth for cells that
 * already exist, and initViews for cells built later. Because of this, the widths hold whichever
 * of the two calls comes first.
 */
package com.cynevan.musicbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cynevan.musicbox.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 专用于 EQ 页面的频段序号行，样式为 10sp、50%白色。
 * 默认不指定固定宽度，由内容自适应；也可通过 {@link #setColumnWidth(int)} 由父级
 * 统一设定每格像素宽度，以便与下层的 FreqControlView / GainControlView /
 * GainValueView / WPFilterTypeView 共享同一套列宽与竖线位置。
 *
 * <p>分割线使用 {@code global_line_color}。
 */
public class BandIndexView extends LinearLayout implements EQTableUtils.EQColumnResizable {

    private int bandCount;
    /**
     * One label per band, indexed from 0 while showing i + 1; replaced on each rebuild and empty
     * until setBandCount runs.
     */
    private TextView[] indexTxtViews = new TextView[0];
    /** 保存所有分隔线视图，便于 setColumnWidth 时同步更新分隔线宽度。 */
    private final List<View> dividers = new ArrayList<>();
    /** 列宽（像素），≤0 表示不强制设定，沿用 WRAP_CONTENT。 */
    private int columnWidthPx = 0;
    /** 最后一列额外像素宽度。 */
    private int lastColumnExtraPx = 0;

    public BandIndexView(Context context) {
        this(context, null);
    }

    public BandIndexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BandIndexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public BandIndexView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Removes all children first so the old labels and dividers are not left beside the new ones;
     * a count of 0 leaves the row empty because the loop in initViews never runs.
     */
    public void setBandCount(int count) {
        bandCount = count;
        removeAllViews();
        initViews(getContext());
    }

    /**
     * 设置每个频段列的像素宽度（竖线分隔符不计入）。
     * 设置后列宽固定，与其他表格行共用同一列宽；不设置则沿用 WRAP_CONTENT。
     */
    @Override
    public void setColumnWidth(int widthPx) {
        columnWidthPx = widthPx;
        applyColumnWidth();
    }

    /**
     * 设置最后一列额外像素宽度。
     */
    @Override
    public void setLastColumnExtra(int extraPx) {
        lastColumnExtraPx = extraPx;
        applyColumnWidth();
    }

    /**
     * Resizes existing children in place; with no positive column width stored it returns early
     * and leaves current widths as they are. Example: width 80 and extra 20 over 10 bands gives
     * labels 1 to 9 at 80 px and label 10 at 100 px.
     */
    private void applyColumnWidth() {
        int w = columnWidthPx;
        if (w <= 0) {
            return;
        }
        // 为每个 TextView 设置列宽（最后一列加上额外像素）
        for (int i = 0; i < indexTxtViews.length; i++) {
            TextView tv = indexTxtViews[i];
            if (tv != null) {
                // The cast holds because initViews added every label with this layout's own
                // LayoutParams.
                LinearLayout.LayoutParams lp = (LayoutParams) tv.getLayoutParams();
                lp.width = (i == indexTxtViews.length - 1) ? (w + lastColumnExtraPx) : w;
                tv.setLayoutParams(lp);
            }
        }
        // 同时更新分隔线的宽度（始终是固定 0.5dp）
        int dividerW = getResources().getDimensionPixelSize(R.dimen.dp_0_5);
        for (View divider : dividers) {
            LayoutParams lp = (LayoutParams) divider.getLayoutParams();
            lp.width = dividerW;
            divider.setLayoutParams(lp);
        }
    }

    private void initViews(Context context) {
        // Cleared because setBandCount has already removed the old dividers from the layout;
        // keeping them would make applyColumnWidth resize views that are no longer shown.
        dividers.clear();
        indexTxtViews = new TextView[bandCount];
        // 分割线颜色 = 全局分割线颜色
        int tintColor = ContextCompat.getColor(context, R.color.global_line_color);
        int lineH = context.getResources().getDimensionPixelSize(R.dimen.dp_0_5);

        for (int i = 0; i < bandCount; i++) {
            // 频段序号文字
            indexTxtViews[i] = new TextView(context);
            indexTxtViews[i].setText(String.valueOf(i + 1));
            indexTxtViews[i].setTextColor(ContextCompat.getColor(context, R.color.white50));
            indexTxtViews[i].setTextSize(
                    android.util.TypedValue.COMPLEX_UNIT_SP,
                    10f
            );
            indexTxtViews[i].setGravity(Gravity.CENTER);
            // 列宽策略：
            // - 由父级显式给定像素宽度时，使用固定像素宽度（与其他行精准对齐）
            // - 否则沿用 WRAP_CONTENT。
            int width = LayoutParams.WRAP_CONTENT;
            if (columnWidthPx > 0) {
                // Same rule as applyColumnWidth, so a width set before the rebuild is applied to
                // the new cells without a second call.
                width = (i == bandCount - 1) ? (columnWidthPx + lastColumnExtraPx) : columnWidthPx;
            }
            LayoutParams tvParams = new LayoutParams(
                    width,
                    LayoutParams.MATCH_PARENT
            );
            addView(indexTxtViews[i], tvParams);

            // 分割线（最后一列后不加），使用全局分割线颜色
            if (i < bandCount - 1) {
                View divider = new View(context);
                divider.setBackgroundColor(tintColor);
                // 分割线垂直居中，高度 12dp
                LayoutParams divParams = new LayoutParams(
                        lineH,
                        context.getResources().getDimensionPixelSize(R.dimen.dp_12)
                );
                divParams.gravity = Gravity.CENTER_VERTICAL;
                addView(divider, divParams);
                dividers.add(divider);
            }
        }
    }
}
