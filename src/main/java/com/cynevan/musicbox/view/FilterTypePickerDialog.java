/*
 * A picker that lays out one equal-width button per filter-type label in a grid, highlights the
 * entry whose value matches the value passed in, and on OK hands the value paired with the
 * highlighted label to the listener. Labels and values are parallel arrays matched by index. The
 * buttons are built in onCreate, and tapping one only moves the highlight through updateBtns until
 * OK or Cancel dismisses the dialog.
 */
package com.cynevan.musicbox.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.cynevan.musicbox.R;

public class FilterTypePickerDialog extends Dialog {
    public interface OnTypeSelectListener {
        void onTypeSelected(int typeValue);
    }

    private String[] filterTypeLabels;
    private int[] filterTypeValues;
    private int selectedTypeValue;
    private OnTypeSelectListener listener;
    /**
     * Buttons are stored in label order, so a button's index is also its index into
     * filterTypeValues.
     */
    private TextView[] btns;

    public FilterTypePickerDialog(Context context, String[] labels, int[] values, int selectedTypeValue) {
        super(context);
        this.filterTypeLabels = labels;
        this.filterTypeValues = values;
        this.selectedTypeValue = selectedTypeValue;
    }

    public void setOnTypeSelectListener(OnTypeSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_filter_type_picker);
        // 设置对话框宽度为屏幕宽度的80%
        android.view.Window window = getWindow();
        if (window != null) {
            android.view.WindowManager.LayoutParams lp = window.getAttributes();
            // The width is in raw screen pixels; a screen 1080 px wide gives a dialog 864 px wide.
            lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8);
            lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        android.widget.GridLayout grid = findViewById(R.id.grid);
        grid.removeAllViews();
        // The column count comes from the grid as inflated from the layout.
        int col = grid.getColumnCount();
        // Rounds up so that a partly filled last row still gets a row: 7 labels in 3 columns need
        // 3 rows.
        int row = (filterTypeLabels.length + col - 1) / col;
        grid.setRowCount(row);
        btns = new TextView[filterTypeLabels.length];
        // Falls back to the first entry when no value matches selectedTypeValue.
        int oldSelectedIndex = 0;
        for (int i = 0; i < filterTypeValues.length; i++) {
            if (filterTypeValues[i] == selectedTypeValue) {
                oldSelectedIndex = i;
                break;
            }
        }
        for (int i = 0; i < filterTypeLabels.length; i++) {
            TextView btn = new TextView(getContext());
            btn.setText(filterTypeLabels[i]);
            btn.setTextColor(0xFFFFFFFF);
            btn.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
            btn.setGravity(Gravity.CENTER);
            btn.setMinHeight(dp2px(40));
            btn.setMinWidth(dp2px(80));
            btn.setPadding(0, dp2px(8), 0, dp2px(8));
            btn.setBackgroundResource(i == oldSelectedIndex ? R.drawable.rounded_button_background : R.drawable.round_back_24dp);
            btn.setSelected(i == oldSelectedIndex);
            // 设置 layoutparams，等宽并带margin
            android.widget.GridLayout.LayoutParams lp = new android.widget.GridLayout.LayoutParams();
            // A width of 0 combined with a column weight of 1 lets GridLayout share the spare
            // width equally, so every column has the same width whatever the label length.
            lp.width = 0;
            lp.height = dp2px(40);
            lp.columnSpec = android.widget.GridLayout.spec(i % col, 1f);
            lp.rowSpec = android.widget.GridLayout.spec(i / col, 1f);
            lp.setMargins(dp2px(8), dp2px(8), dp2px(8), dp2px(8));
            btn.setLayoutParams(lp);
            int index = i;
            btn.setOnClickListener(v -> updateBtns(index));
            grid.addView(btn);
            btns[i] = btn;
        }
        findViewById(R.id.tv_type_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.tv_type_ok).setOnClickListener(v -> {
            // Only the first selected button is reported; with no listener nothing is reported,
            // but the dialog still closes.
            for (int i = 0; i < filterTypeLabels.length; i++) {
                if (btns[i].isSelected()) {
                    if (listener != null) {
                        listener.onTypeSelected(filterTypeValues[i]);
                        break;
                    }
                }
            }
            dismiss();
        });
        updateBtns(oldSelectedIndex);
    }

    private void updateBtns(int selIndex) {
        for (int i = 0; i < btns.length; i++) {
            btns[i].setSelected(i == selIndex);
            btns[i].setBackgroundResource(i == selIndex ? R.drawable.rounded_button_background : R.drawable.round_back_24dp);
        }
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel: 40 dp at density 1.33
     * is 53.2, which gives 53.
     */
    private int dp2px(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
