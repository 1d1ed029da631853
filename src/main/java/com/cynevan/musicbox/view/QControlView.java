/*
 * Shows one row of tappable text cells, one per equalizer band, each holding a Q value as text
 * (starting at 0.7), with thin vertical dividers between neighbouring cells. The constructors
 * build the row while the band count is still 0, so setBandCount must be called to create the
 * cells. Tapping a cell either forwards the band index to an external cell listener or opens a
 * number dialog whose result is written back into the cell and reported to the Q listener as a
 * float array. Column widths come from the shared table layout through the resizable interface.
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

public class QControlView extends LinearLayout implements View.OnClickListener, EQTableUtils.EQColumnResizable {

    /* ------------------------ 内部类 ------------------------ */

    public interface OnQControlListener {
        void onQControlUpdate(float[] qArr);
    }

    /* ------------------------ 私有变量 ------------------------ */

    private Context ctx;

    /**
     * Starts as an empty array so the width and clickability loops do nothing before the first
     * build.
     */
    private TextView[] qTxtViews = new TextView[0];
    private int bandCount;

    private OnQControlListener listener;
    private final List<View> dividers = new ArrayList<>();
    /**
     * Zero means no fixed width is set, so cells are sized with WRAP_CONTENT.
     */
    private int columnWidthPx = 0;
    private int lastColumnExtraPx = 0;

    /**
     * Stored so that cells created by a later rebuild get the same clickable state.
     */
    private boolean cellsClickable = true;

    private EQTableUtils.OnBandCellClickListener bandCellClickListener;

    /* ------------------------ 生命周期方法 / 工具方法 ------------------------ */

    public QControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    public QControlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }

    /**
     * Rebuilding recreates every cell, so any values shown before are lost and each cell shows 0.7
     * again.
     */
    public void setBandCount(int count) {
        this.bandCount = count;
        // 重置并重建布局
        this.removeAllViews();
        initViews(getContext(), null);
    }

    @Override
    public void setColumnWidth(int widthPx) {
        this.columnWidthPx = widthPx;
        applyColumnWidth();
    }

    @Override
    public void setLastColumnExtra(int extraPx) {
        this.lastColumnExtraPx = extraPx;
        applyColumnWidth();
    }

    /**
     * For example, with a column width of 40 px, an extra of 6 px and three cells, the widths
     * become 40, 40 and 46 px; the extra goes only to the last cell.
     */
    private void applyColumnWidth() {
        // A width of zero or less leaves the current layout, including WRAP_CONTENT cells,
        // unchanged.
        if (columnWidthPx <= 0) return;
        for (int i = 0; i < qTxtViews.length; i++) {
            TextView tv = qTxtViews[i];
            if (tv == null) continue;
            LayoutParams lp = (LayoutParams) tv.getLayoutParams();
            int w = columnWidthPx + ((i == qTxtViews.length - 1) ? lastColumnExtraPx : 0);
            lp.width = w;
            tv.setLayoutParams(lp);
        }
        // 分隔线宽度固定为 0.5dp
        int dividerPx = getResources().getDimensionPixelSize(R.dimen.dp_0_5);
        for (android.view.View v : dividers) {
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            lp.width = dividerPx;
            v.setLayoutParams(lp);
        }
    }

    public void setCellsClickable(boolean clickable) {
        this.cellsClickable = clickable;
        for (TextView tv : qTxtViews) {
            if (tv == null) continue;
            tv.setClickable(clickable);
        }
    }

    public void setOnBandCellClickListener(EQTableUtils.OnBandCellClickListener l) {
        this.bandCellClickListener = l;
    }

    /**
     * Goes through onClick in the same way as a real tap, so it opens the dialog or calls the cell
     * listener; an index out of range is ignored.
     */
    public void performBandCellClick(int index) {
        if (qTxtViews == null) return;
        if (index >= 0 && index < qTxtViews.length) {
            TextView tv = qTxtViews[index];
            if (tv != null) {
                tv.performClick();
            }
        }
    }

    /* ------------------------ 公共方法 ------------------------ */

    public QControlView(Context context) {
        this(context, null);
    }

    /* ------------------------ 接口回调方法 ------------------------ */

    @Override
    public void onClick(View v) {
        // Only the band cells register this listener, so the cast holds, and each cell's id is its
        // band index.
        TextView curTxt = (TextView) v;
        LogUtil.d("cur val: " + curTxt.getText().toString());
        if (bandCellClickListener != null) {
            // When a cell listener is set, it replaces the dialog, and the Q listener is not
            // notified here.
            bandCellClickListener.onBandCellClick(curTxt.getId());
            return;
        }
        // The dialog is seeded with the parsed value turned back into text, so "0.7" stays "0.7"
        // and a blank cell shows "0.0".
        showDialog("" + qString2Number(curTxt.getText().toString()), new NumberDialog.OnNumberDialogListener() {
            @Override
            public void onNumberDialogResult(float val) {
                curTxt.setText(""+val);
                notifyQControlUpdate();
            }
        });
    }





    /* ------------------------ 私有方法 ------------------------ */

    private void initViews(Context context, AttributeSet attrs) {

        this.ctx = context;

        // Clearing keeps the divider list in step with the child views after removeAllViews.
        dividers.clear();
        qTxtViews = new TextView[bandCount];
        int dividerColor = ContextCompat.getColor(context, R.color.global_line_color);
        int dividerWidth = context.getResources().getDimensionPixelSize(R.dimen.dp_0_5);
        for (int i = 0; i < bandCount; i++) {
            qTxtViews[i] = new TextView(context);
            qTxtViews[i].setId(i);
            qTxtViews[i].setText("0.7");
            qTxtViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            qTxtViews[i].setGravity(Gravity.CENTER);
            qTxtViews[i].setOnClickListener(this);
            qTxtViews[i].setClickable(cellsClickable);
            qTxtViews[i].setTextColor(ContextCompat.getColor(context, R.color.white70));

            // For example, with a width of 40, an extra of 6 and 4 bands, the cell at index 3 gets
            // 46 px and the others get 40 px.
            int finalColW = columnWidthPx > 0 ? (columnWidthPx + ((i == bandCount - 1) ? lastColumnExtraPx : 0)) : 0;
            LayoutParams tvLP = new LayoutParams(
                    columnWidthPx > 0 ? finalColW : LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT
            );
            addView(qTxtViews[i], tvLP);

            // Dividers go only between cells, so n bands give n-1 dividers; no divider follows the
            // last cell.
            if (i < bandCount - 1) {
                View divider = new View(context);
                divider.setBackgroundColor(dividerColor);
                LayoutParams dLP = new LayoutParams(dividerWidth, context.getResources().getDimensionPixelSize(R.dimen.dp_12));
                dLP.gravity = Gravity.CENTER_VERTICAL;
                addView(divider, dLP);
                dividers.add(divider);
            }
        }
    }

    private void showDialog(String data, NumberDialog.OnNumberDialogListener listener) {
        NumberDialog dialog = new NumberDialog(ctx);
        dialog.setText(data);
        dialog.setType(1);
        dialog.setValueRange(10.0f, 0.1f);
        dialog.setOnNumberDialogListener(listener);
        dialog.show();
    }

    /**
     * Null or blank text counts as 0; any other text that is not a number makes Float.parseFloat
     * throw NumberFormatException.
     */
    public static float qString2Number(String s) {
        if(s == null || s.trim().isEmpty()) {
            return 0;
        }
        return Float.parseFloat(s.trim());
    }

    public void setOnQControlListener(OnQControlListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the values back from the displayed text, so it returns whatever the cells show,
     * including values set by setQs.
     */
    public float[] getQControlData() {
        float[] curQs = new float[bandCount];
        for (int i = 0; i < bandCount; i++) {
            curQs[i] = qString2Number(qTxtViews[i].getText().toString());
        }
        return curQs;
    }

    /**
     * Builds the same array as getQControlData; with no listener set, the array is built and then
     * dropped.
     */
    private void notifyQControlUpdate() {
        float[] curQs = new float[bandCount];
        for (int i = 0; i < bandCount; i++) {
            curQs[i] = qString2Number(qTxtViews[i].getText().toString());
        }
        if(listener != null) {
            listener.onQControlUpdate(curQs);
        }
    }

    /**
     * The array must hold at least bandCount entries. Values are shown through float-to-text
     * conversion, for example 1 becomes "1.0", and the Q listener is not called.
     */
    public void setQs(float[] qs) {
        for (int i = 0; i < bandCount; i++) {
            qTxtViews[i].setText(qs[i]+"");
        }
    }
}
