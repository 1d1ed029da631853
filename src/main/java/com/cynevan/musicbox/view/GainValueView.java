/*
 * Renders a horizontal row of gain cells, one centred TextView per equalizer band, with a thin
 * divider between neighbours, and lets the user edit a band's value. setBandCount tears the row
 * down and rebuilds it. setColumnWidth and setLastColumnExtra resize the existing cells, and later
 * rebuilds honour them too, so either may be called first. A click on a cell either passes the
 * band index to an external cell listener or, when none is set, opens a number dialog. The
 * dialog's result is written back into the cell and reported through OnGainValueChangedListener,
 * while setGains fills the cells from outside.
 */
package com.cynevan.musicbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.device.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class GainValueView extends LinearLayout implements View.OnClickListener, EQTableUtils.EQColumnResizable {

    /**
     * Indexed by band, and each cell's view id equals its index, which onClick reads back as the
     * band index. It starts empty, so the resize and clickability loops do nothing before the
     * first build.
     */
    private TextView[] gainTxtViews = new TextView[0];
    /**
     * Stays zero until setBandCount, so the constructors build no cells.
     */
    private int bandCount;
    private OnGainValueChangedListener onGainValueChangedListener;
    private Context ctx;
    private final List<View> dividers = new ArrayList<>();
    /**
     * Zero or less means no width is set: cells keep WRAP_CONTENT and applyColumnWidth returns at
     * once.
     */
    private int columnWidthPx = 0;
    private int lastColumnExtraPx = 0;
    /**
     * Kept in a field so that cells built by a later rebuild inherit the last setting.
     */
    private boolean cellsClickable = true;
    // 点击回调：与对话框逻辑二选一
    private EQTableUtils.OnBandCellClickListener bandCellClickListener;

    public GainValueView(Context context) {
        this(context, null);
    }

    public GainValueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GainValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    public GainValueView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }

    public void setOnGainValueChangedListener(OnGainValueChangedListener listener) {
        this.onGainValueChangedListener = listener;
    }

    /**
     * All children, dividers included, are removed first so the rebuild does not append a second
     * row.
     */
    public void setBandCount(int count) {
        this.bandCount = count;
        removeAllViews();
        initViews(getContext(), null);
    }

    @Override
    public void setColumnWidth(int px) {
        this.columnWidthPx = px;
        applyColumnWidth();
    }

    @Override
    public void setLastColumnExtra(int px) {
        this.lastColumnExtraPx = px;
        applyColumnWidth();
    }

    private void applyColumnWidth() {
        if (columnWidthPx <= 0) return;
        for (int i = 0; i < gainTxtViews.length; i++) {
            TextView tv = gainTxtViews[i];
            if (tv == null) continue;
            LayoutParams lp = (LayoutParams) tv.getLayoutParams();
            // Only the last cell gets the extra, e.g. width 40 and extra 6 give 40, 40, ..., 46.
            int newWidth = (i == gainTxtViews.length - 1) ? (columnWidthPx + lastColumnExtraPx) : columnWidthPx;
            lp.width = newWidth;
            tv.setLayoutParams(lp);
        }
        // Dividers are reset to their fixed half-dp width, so the column width never stretches
        // them.
        int dividerWidth = getResources().getDimensionPixelSize(R.dimen.dp_0_5);
        for (View d : dividers) {
            LayoutParams lp = (LayoutParams) d.getLayoutParams();
            lp.width = dividerWidth;
            d.setLayoutParams(lp);
        }
    }

    public void setCellsClickable(boolean clickable) {
        this.cellsClickable = clickable;
        for (TextView tv : gainTxtViews) {
            if (tv != null) tv.setClickable(clickable);
        }
    }

    public void setOnBandCellClickListener(EQTableUtils.OnBandCellClickListener listener) {
        this.bandCellClickListener = listener;
    }

    /**
     * attrs is not read, and every cell starts as "0". For n bands it adds 2n-1 children in the
     * order cell, divider, cell, ..., cell.
     */
    private void initViews(Context context, AttributeSet attrs) {
        this.ctx = context;
        dividers.clear();
        gainTxtViews = new TextView[bandCount];
        int dividerColor = ContextCompat.getColor(context, R.color.global_line_color);
        int dividerWidth = context.getResources().getDimensionPixelSize(R.dimen.dp_0_5);

        for (int i = 0; i < bandCount; i++) {
            gainTxtViews[i] = new TextView(context);
            gainTxtViews[i].setId(i);
            gainTxtViews[i].setText("0");
            gainTxtViews[i].setTextColor(ContextCompat.getColor(context, R.color.white70));
            gainTxtViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            gainTxtViews[i].setGravity(Gravity.CENTER);
            gainTxtViews[i].setOnClickListener(this);
            gainTxtViews[i].setClickable(cellsClickable);

            int width = LayoutParams.WRAP_CONTENT;
            if (columnWidthPx > 0) {
                width = (i == bandCount - 1) ? (columnWidthPx + lastColumnExtraPx) : columnWidthPx;
            }
            LayoutParams textViewLp = new LayoutParams(width, LayoutParams.MATCH_PARENT);
            addView(gainTxtViews[i], textViewLp);

            // The condition skips the divider after the last cell.
            if (i < bandCount - 1) {
                View divider = new View(context);
                divider.setBackgroundColor(dividerColor);
                LayoutParams dividerLp = new LayoutParams(dividerWidth,
                        context.getResources().getDimensionPixelSize(R.dimen.dp_12));
                dividerLp.gravity = Gravity.CENTER_VERTICAL;
                addView(divider, dividerLp);
                dividers.add(divider);
            }
        }
    }

    @Override
    public void onClick(View view) {
        TextView tv = (TextView) view;
        LogUtil.d("tv id=" + tv.getId() + ", cur val: " + tv.getText().toString());
        // An external cell listener takes precedence, so it suppresses both the dialog and the
        // gain change callback.
        if (bandCellClickListener != null) {
            bandCellClickListener.onBandCellClick(tv.getId());
            return;
        }
        // The dialog is seeded with the cell's current text after parsing; text that is not a
        // number makes gainString2Number throw.
        showDialog(gainString2Number(tv.getText().toString()) + "", new NumberDialog.OnNumberDialogListener() {
            @Override
            public void onNumberDialogResult(float val) {
                // Formats to one decimal place using the default locale, which may use a comma;
                // gainString2Number turns that back into a dot.
                tv.setText(String.format("%.1f", val));
                notifyGainValueChanged(tv.getId(), val);
            }
        });
    }

    private void showDialog(String data, NumberDialog.OnNumberDialogListener l) {
        NumberDialog dialog = new NumberDialog(ctx);
        dialog.setText(data);
        dialog.setType(2);
        // The dialog gets bounds of 10 and -10.
        dialog.setValueRange(10f, -10f);
        dialog.setOnNumberDialogListener(l);
        dialog.show();
    }

    private void notifyGainValueChanged(int bandIndex, float newValue) {
        if (onGainValueChangedListener != null) {
            onGainValueChangedListener.onGainValueChanged(bandIndex, newValue);
        }
    }

    /**
     * Null or blank input yields 0, and a comma decimal separator is accepted, so "-2,5" becomes
     * -2.5. Any other text that Float.parseFloat rejects throws NumberFormatException.
     */
    public static float gainString2Number(String str) {
        if (str == null || str.trim().isEmpty()) {
            return 0;
        }
        str = str.trim();
        if (str.contains(",")) {
            str = str.replace(",", ".");
        }
        return Float.parseFloat(str);
    }

    /**
     * gains must hold at least bandCount entries, and extra entries are ignored. This does not
     * fire OnGainValueChangedListener.
     */
    public void setGains(float[] gains) {
        for (int i = 0; i < bandCount; i++) {
            gainTxtViews[i].setText(String.format("%.1f", gains[i]));
        }
    }

    public interface OnGainValueChangedListener {
        void onGainValueChanged(int bandIndex, float newValue);
    }
}
