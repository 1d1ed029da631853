/*
 * Shows one filter type label per EQ band in a horizontal row of text cells with thin dividers
 * between them, and lets the user change a band's type through FilterTypePickerDialog. initTypes
 * must run first. It picks a pair of parallel label/value tables from the stored product's scheme
 * number, rebuilds all cells and copies the starting types into currentTypes. Cells hold type
 * values, not table indices, and getLabelByType maps a value back to its label. A tap either goes
 * to an external band-cell listener or opens the picker, whose choice updates currentTypes and the
 * cell and is reported through OnTypeChangedListener.
 */
package com.cynevan.musicbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.bean.ProductInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 滤波器类型展示布局，点击后弹出 FilterTypePickerDialog 选择。
 * 可选类型列表按当前产品的方案号决定。
 */
public class WPFilterTypeView extends LinearLayout implements EQTableUtils.EQColumnResizable {

    /**
     * Fires only for picker selections; initTypes and setTypeValues change types without calling
     * it.
     */
    public interface OnTypeChangedListener {
        void onTypeChanged(int bandIndex, int typeValue);
    }

    /** 19/999/23 方案及无产品信息时使用 */
    private static final String[] LABELS_KT = {"PK", "HS", "LS", "HP", "LP"};
    /**
     * Each VALUES_* array is parallel to its LABELS_* array: the value at index i is shown as the
     * label at index i, and index 0 gives the fallback label for values not in the table.
     */
    private static final int[] VALUES_KT = {0, 4, 3, 2, 1};
    /** 17/22/30 方案类型弹窗：无 HS */
    private static final String[] LABELS_KT_SCHEME17 = {"PK", "LS", "HP", "LP"};
    private static final int[] VALUES_KT_SCHEME17 = {0, 3, 2, 1};
    /** 27 型号：类型 2,3,1,5,4 → PK,HS,LS,HP,LP */
    private static final String[] LABELS_CB = {"PK", "HS", "LS", "HP", "LP"};
    private static final int[] VALUES_CB = {2, 3, 1, 5, 4};
    /** 26/28/2801：LP(1),HP(2),LS(3),HS(4),BPF0(5),BPF1(6)，0=PK */
    private static final String[] LABELS_KT1213 = {"PK", "LP", "HP", "LS", "HS", "BPF0", "BPF1"};
    private static final int[] VALUES_KT1213 = {0, 1, 2, 3, 4, 5, 6};
    /** 25 号固定：0=PK, 1–4=LS,HS,LP,HP，无 BP */
    private static final String[] LABELS_BP1532 = {"PK", "LS", "HS", "LP", "HP"};
    private static final int[] VALUES_BP1532 = {0, 1, 2, 3, 4};
    /** 29 号固定：1=PK, 2-5=LS,HS,LP,HP, 6=NOTCH */
    private static final String[] LABELS_DAH8972 = {"PK", "LS", "HS", "LP", "HP", "NOTCH"};
    private static final int[] VALUES_DAH8972 = {1, 2, 3, 4, 5, 6};

    /**
     * One cell per band, created by initTypes; until then it is null, and the width and clickable
     * setters only store their values.
     */
    private TextView[] typeTextViews;
    /**
     * Current type value per band, kept in step with the cell text; its length comes from the
     * array passed to initTypes.
     */
    private int[] currentTypes;
    /**
     * The active label/value tables, always replaced together in initTypes; they start as the KT
     * pair.
     */
    private String[] filterTypeLabels = LABELS_KT;
    private int[] filterTypeValues = VALUES_KT;
    private OnTypeChangedListener onTypeChangedListener;
    /**
     * When set, a cell tap is handed to this listener instead of opening the picker.
     */
    private EQTableUtils.OnBandCellClickListener bandCellClickListener;
    private int bandCount;
    /**
     * The divider views between cells, bandCount - 1 of them, kept so applyColumnWidth can reset
     * their widths.
     */
    private final List<View> dividers = new ArrayList<>();
    /**
     * 0 means no width has arrived yet: cells are built with WRAP_CONTENT and applyColumnWidth
     * does nothing.
     */
    private int columnWidthPx = 0;
    /**
     * Extra pixels added only to the last column's width.
     */
    private int lastColumnExtraPx = 0;
    /**
     * Remembered so cells built later by initTypes get the same clickable state.
     */
    private boolean cellsClickable = true;

    public WPFilterTypeView(Context context) {
        this(context, null);
    }

    public WPFilterTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(android.view.Gravity.CENTER_VERTICAL);
    }

    @Override
    public void setColumnWidth(int columnWidthPx) {
        this.columnWidthPx = columnWidthPx;
        applyColumnWidth();
    }

    @Override
    public void setLastColumnExtra(int extraPx) {
        this.lastColumnExtraPx = extraPx;
        applyColumnWidth();
    }

    /**
     * Every cell gets columnWidthPx and the last one also gets lastColumnExtraPx. For example,
     * width 40 and extra 6 over three bands gives 40, 40, 46. Each call also sets the dividers
     * back to the dp_0_5 dimension width.
     */
    private void applyColumnWidth() {
        if (columnWidthPx <= 0 || typeTextViews == null) {
            return;
        }
        for (int i = 0; i < typeTextViews.length; i++) {
            View tv = typeTextViews[i];
            if (tv != null) {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) tv.getLayoutParams();
                p.width = columnWidthPx + ((i == typeTextViews.length - 1) ? lastColumnExtraPx : 0);
                tv.setLayoutParams(p);
            }
        }
        int dividerWidthPx = getResources().getDimensionPixelSize(R.dimen.dp_0_5);
        for (View v : dividers) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) v.getLayoutParams();
            p.width = dividerWidthPx;
            v.setLayoutParams(p);
        }
    }

    /**
     * Existing cells are updated at once, and the stored flag makes cells created later by
     * initTypes follow it.
     */
    public void setCellsClickable(boolean clickable) {
        this.cellsClickable = clickable;
        if (typeTextViews != null) {
            for (TextView tv : typeTextViews) {
                if (tv != null) tv.setClickable(clickable);
            }
        }
    }

    public void setOnBandCellClickListener(EQTableUtils.OnBandCellClickListener l) {
        this.bandCellClickListener = l;
    }

    /**
     * Runs the cell's own click handling for a band, so the same listener-or-picker choice
     * applies. An index that is out of range or arrives before initTypes is ignored.
     */
    public void performBandCellClick(int bandIndex) {
        if (typeTextViews != null && bandIndex >= 0 && bandIndex < typeTextViews.length && typeTextViews[bandIndex] != null) {
            typeTextViews[bandIndex].performClick();
        }
    }

    /**
     * 初始化。初始显示取 initTypeValues；弹窗可选类型按产品方案号决定。
     */
    public void initTypes(Context context, int bandCount, int[] initTypeValues) {
        // Rebuilds the whole row, so it can be called again with a new band count. initTypeValues
        // must hold at least bandCount entries, because cell i reads currentTypes[i]. The table
        // pair is chosen once here. No stored product gives the KT tables, and any scheme number
        // not listed gives the CB tables.
        ProductInfo product = CloudAPI.getInstance().getStoredProductInfo();
        if (product != null) {
            String scheme = product.getSchemeNo();
            if ("17".equals(scheme) || "22".equals(scheme) || "30".equals(scheme)) {
                filterTypeLabels = LABELS_KT_SCHEME17;
                filterTypeValues = VALUES_KT_SCHEME17;
            } else if ("19".equals(scheme) || "999".equals(scheme) || "23".equals(scheme)) {
                filterTypeLabels = LABELS_KT;
                filterTypeValues = VALUES_KT;
            } else if ("26".equals(scheme) || "28".equals(scheme) || "2801".equals(scheme) || "2801".equals(scheme)) {
                filterTypeLabels = LABELS_KT1213;
                filterTypeValues = VALUES_KT1213;
            } else if ("25".equals(scheme)) {
                filterTypeLabels = LABELS_BP1532;
                filterTypeValues = VALUES_BP1532;
            } else if ("29".equals(scheme)) {
                filterTypeLabels = LABELS_DAH8972;
                filterTypeValues = VALUES_DAH8972;
            } else if ("27".equals(scheme)) {
                filterTypeLabels = LABELS_CB;
                filterTypeValues = VALUES_CB;
            } else if ("11".equals(scheme) || "13".equals(scheme) || "20".equals(scheme)) {
                // A fresh array pair is built on each call for these schemes. It holds the CB
                // values without HS (3).
                filterTypeLabels = new String[]{"PK", "LS", "HP", "LP"};
                filterTypeValues = new int[]{2, 1, 5, 4};
            } else {
                // Any other scheme number, including a null one, falls back to the CB tables.
                filterTypeLabels = LABELS_CB;
                filterTypeValues = VALUES_CB;
            }
        } else {
            filterTypeLabels = LABELS_KT;
            filterTypeValues = VALUES_KT;
        }

        // Cloned so later changes by the caller to initTypeValues do not reach this view.
        this.currentTypes = initTypeValues.clone();
        this.bandCount = bandCount;
        typeTextViews = new TextView[bandCount];
        // Old cells and dividers are discarded before the new ones are added.
        removeAllViews();
        dividers.clear();

        int dividerColor = ContextCompat.getColor(context, R.color.global_line_color);
        int dividerWidthPx = context.getResources().getDimensionPixelSize(R.dimen.dp_0_5);
        for (int i = 0; i < bandCount; i++) {
            final int index = i;
            TextView tv = new TextView(getContext());
            tv.setText(getLabelByType(currentTypes[i]));
            tv.setTextColor(ContextCompat.getColor(context, R.color.white70));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            tv.setGravity(android.view.Gravity.CENTER);
            tv.setBackgroundColor(0);
            // index is captured per cell so the handler knows which band was tapped.
            // currentTypes[index] is read at tap time, so the picker opens on the latest value.
            tv.setOnClickListener(v -> {
                if (this.bandCellClickListener != null) {
                    this.bandCellClickListener.onBandCellClick(index);
                } else {
                    showTypePickerDialog(index, currentTypes[index]);
                }
            });
            tv.setClickable(cellsClickable);
            // Uses the stored width if one arrived before initTypes; otherwise the cell stays
            // WRAP_CONTENT until setColumnWidth is called.
            int columnW = (columnWidthPx > 0) ? columnWidthPx + ((i == bandCount - 1) ? lastColumnExtraPx : 0) : LayoutParams.WRAP_CONTENT;
            LayoutParams lp = new LayoutParams(columnW, LayoutParams.MATCH_PARENT);
            addView(tv, lp);
            typeTextViews[i] = tv;
            // A divider follows every cell except the last, so n bands produce n - 1 dividers.
            if (i < bandCount - 1) {
                View div = new View(getContext());
                div.setBackgroundColor(dividerColor);
                LayoutParams dlp = new LayoutParams(dividerWidthPx, context.getResources().getDimensionPixelSize(R.dimen.dp_12));
                dlp.gravity = android.view.Gravity.CENTER_VERTICAL;
                addView(div, dlp);
                dividers.add(div);
            }
        }
        // Passes currentTypes through setTypeValues so the scheme 30 remapping also applies to the
        // starting values.
        setTypeValues(currentTypes);
    }

    /**
     * Only valid after initTypes. Returns a copy, so callers cannot change the view's state
     * through it.
     */
    public int[] getCurrentTypes() {
        return currentTypes.clone();
    }

    public void setOnTypeChangedListener(OnTypeChangedListener l) {
        this.onTypeChangedListener = l;
    }

    /**
     * Opens the picker on the band's current type using the active tables. A selection writes
     * currentTypes, relabels the cell and then notifies onTypeChangedListener.
     */
    private void showTypePickerDialog(int bandIndex, int currentType) {
        FilterTypePickerDialog dialog = new FilterTypePickerDialog(getContext(),
                filterTypeLabels, filterTypeValues, currentType);
        dialog.setOnTypeSelectListener(selectedType -> {
            currentTypes[bandIndex] = selectedType;
            typeTextViews[bandIndex].setText(getLabelByType(selectedType));
            if (onTypeChangedListener != null) {
                onTypeChangedListener.onTypeChanged(bandIndex, selectedType);
            }
        });
        dialog.show();
    }

    /**
     * Linear search of the active value table. A value that is not in it, such as 0 under the CB
     * table, is shown as the first label, which is PK in every table.
     */
    private String getLabelByType(int type) {
        for (int i = 0; i < filterTypeValues.length; i++) {
            if (filterTypeValues[i] == type) {
                return filterTypeLabels[i];
            }
        }
        return filterTypeLabels[0];
    }

    /**
     * Copies min(typeValues.length, cell count) values into currentTypes and the cell text,
     * without notifying onTypeChangedListener. For example, 5 values for 3 cells update only the
     * first 3. Null input, or a call before initTypes, does nothing.
     */
    public void setTypeValues(int[] typeValues) {
        if (typeValues == null || typeTextViews == null) {
            return;
        }
        int n = Math.min(typeValues.length, typeTextViews.length);
        ProductInfo product = CloudAPI.getInstance().getStoredProductInfo();
        // The scheme is read again here rather than taken from the tables chosen in initTypes.
        boolean isScheme30 = product != null && "30".equals(product.getSchemeNo());
        for (int i = 0; i < n; i++) {
            // 方案 30 的类型列表中没有 4，收到 4 时按 PK(0) 显示
            int t = (isScheme30 && typeValues[i] == 4) ? 0 : typeValues[i];
            // The remapped 0 is what currentTypes, and so getCurrentTypes, reports for such bands.
            currentTypes[i] = t;
            typeTextViews[i].setText(getLabelByType(t));
        }
    }
}
