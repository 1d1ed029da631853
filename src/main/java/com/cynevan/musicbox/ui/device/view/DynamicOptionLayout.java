/*
 * Shows a title above a grid of option buttons built at run time, where at most one button is
 * drawn as selected. setOptions rebuilds the grid from a list of strings, splitting it into rows
 * of itemsPerRow equally weighted buttons and keeping every button in the shared buttons list. A
 * click restyles every button in that list to the plain look, marks the clicked one purple, then
 * calls the listener with its index and text. setSelectedOption applies the same styling from code
 * without calling the listener.
 */
package com.cynevan.musicbox.ui.device.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cynevan.musicbox.R;

import java.util.ArrayList;
import java.util.List;

public class DynamicOptionLayout extends LinearLayout {
    private TextView titleView;
    private LinearLayout optionLayout;
    private int spacing;
    /**
     * Holds the buttons of the latest setOptions call in display order, so list positions equal
     * option indices.
     */
    private List<Button> buttons = new ArrayList<>();

    public DynamicOptionLayout(Context context) {
        super(context);
        init();
    }

    public DynamicOptionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicOptionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // The inflated layout must provide dynamic_option_title and dynamic_option_layout, which
        // the code below writes into.
        inflate(getContext(), R.layout.dynamic_option_layout, this);
        titleView = findViewById(R.id.dynamic_option_title);
        optionLayout = findViewById(R.id.dynamic_option_layout);

        // 设置间距
        spacing = getResources().getDimensionPixelSize(R.dimen.dp_15);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setOptions(List<String> options, int itemsPerRow, OnOptionClickListener listener) {
        // Clearing both the list and the container lets setOptions be called again, and the new
        // buttons all start unselected.
        buttons.clear();
        optionLayout.removeAllViews();

        LinearLayout currentRow = null;
        int optionCount = options.size();

        for (int i = 0; i < optionCount; i++) {
            // A new row starts at every multiple of itemsPerRow. itemsPerRow must be positive,
            // because the modulo throws ArithmeticException on zero. Example: five options with
            // three per row give rows of 3 and 2.
            if (i % itemsPerRow == 0) {
                // 创建新行
                currentRow = new LinearLayout(getContext());
                currentRow.setOrientation(HORIZONTAL);
                currentRow.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
                currentRow.setGravity(Gravity.CENTER_HORIZONTAL);

                // 设置行上间距（除了第一行）
                if (i != 0) {
                    // The params object set just above is changed in place, giving every row after
                    // the first a top gap of dp_15.
                    LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) currentRow.getLayoutParams();
                    rowParams.topMargin = spacing;
                }

                optionLayout.addView(currentRow);
            }

            // 创建按钮
            final int index = i;
            Button button = new Button(getContext());
            button.setText(options.get(i));

            // 设置布局参数
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1;

            // 设置左间距（除了第一个）
            if (i % itemsPerRow != 0) {
                params.leftMargin = spacing;
            }

            button.setLayoutParams(params);
            button.setGravity(Gravity.CENTER);
            button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round_back_8dp));
            button.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));

            // The loop variable is copied into index because the click lambda can only capture an
            // effectively final value.
            buttons.add(button);

            // 设置点击监听
            button.setOnClickListener(v -> {
                // 重置所有按钮样式
                for (Button btn : buttons) {
                    btn.setSelected(false);
                    btn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round_back_8dp));
                    btn.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
                }

                // 设置选中样式
                button.setSelected(true);
                button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_back_purple_8dp));
                button.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                if (listener != null) {
                    listener.onOptionSelected(index, options.get(index));
                }
            });

            if (currentRow != null) {
                currentRow.addView(button);
            }
        }
    }

    /**
     * Out-of-range indices, including any index before options are set, are ignored and leave the
     * current styling untouched. The option listener is not called.
     */
    public void setSelectedOption(int index) {
        if (index >= 0 && index < buttons.size()) {
            for (int i = 0; i < buttons.size(); i++) {
                Button btn = buttons.get(i);
                if (i == index) {
                    btn.setSelected(true);
                    btn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_back_purple_8dp));
                    btn.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    btn.setSelected(false);
                    btn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round_back_8dp));
                    btn.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
                }
            }
        }
    }

    public interface OnOptionClickListener {
        void onOptionSelected(int position, String option);
    }
}
