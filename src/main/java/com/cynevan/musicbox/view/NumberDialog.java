/*
 * Collects a number from an on-screen keypad, keeping the typed value as a string in text and
 * re-rendering it into the result view after every change. Callers set the type, the range, the
 * initial text and a listener before showing it. onCreate reads type once to decide which of the
 * dot and minus keys are visible. Each key press goes through onClick, which edits text, ends
 * replacement mode and resets the tip line to the range. OK hands off to confirm, which parses and
 * range-checks text before notifying the listener and dismissing.
 */
package com.cynevan.musicbox.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cynevan.musicbox.R;

/**
 * Numeric keypad dialog. The type picks the keys: 0 non-negative integers, 1 non-negative
 * decimals, 2 signed decimals, 3 signed integers. The first key press replaces the text given to
 * setText. OK reports the value only when it parses and lies within setValueRange; otherwise the
 * tip line shows the error and the dialog stays open.
 */
public class NumberDialog extends Dialog implements View.OnClickListener {

    public interface OnNumberDialogListener {
        void onNumberDialogResult(float value);
    }

    private static final int TYPE_DECIMAL = 1;
    private static final int TYPE_SIGNED_DECIMAL = 2;
    private static final int TYPE_SIGNED_INT = 3;

    private static final int[] DIGIT_KEY_IDS = {
            R.id.tv_key_0, R.id.tv_key_1, R.id.tv_key_2, R.id.tv_key_3, R.id.tv_key_4,
            R.id.tv_key_5, R.id.tv_key_6, R.id.tv_key_7, R.id.tv_key_8, R.id.tv_key_9
    };

    /**
     * Zero, the unnamed default, selects the non-negative integer keypad, where both the dot and
     * minus keys stay hidden.
     */
    private int type = 0;
    /**
     * With these defaults, and without setValueRange, any finite parsed value passes the range
     * check in confirm.
     */
    private float maxValue = Float.MAX_VALUE;
    private float minValue = -Float.MAX_VALUE;
    /**
     * Working text, edited key by key. While typing it may be empty or just "-", and confirm
     * rejects both because neither parses.
     */
    private String text = "";
    /** 首次按键时替换掉初始值 */
    private boolean replaceOnInput = true;
    private OnNumberDialogListener listener;

    private TextView resultView;
    private TextView tipsView;

    public NumberDialog(Context context) {
        super(context);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        // Re-arms replacement, so the next digit or dot overwrites the new initial value and
        // delete wipes it whole.
        replaceOnInput = true;
        // Before onCreate the result view is still null, so updateResult skips it and onCreate
        // renders the text later.
        updateResult();
    }

    public void setType(int type) {
        // Read only in onCreate, so changing it after the dialog is first shown does not change
        // which keys are visible.
        this.type = type;
    }

    /**
     * 设置允许的取值范围，先最大值后最小值
     */
    public void setValueRange(float max, float min) {
        this.maxValue = max;
        this.minValue = min;
    }

    public void setOnNumberDialogListener(OnNumberDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.number_dialog_view);
        // 对话框宽度为屏幕宽度的80%
        android.view.Window window = getWindow();
        if (window != null) {
            android.view.WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8);
            lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            // A transparent window background drops the default dialog frame, so only the layout's
            // own background shows.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        resultView = findViewById(R.id.tv_result);
        tipsView = findViewById(R.id.tv_tips);
        for (int id : DIGIT_KEY_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        View dotKey = findViewById(R.id.tv_key_dot);
        View negativeKey = findViewById(R.id.tv_key_negative);
        dotKey.setOnClickListener(this);
        negativeKey.setOnClickListener(this);
        // 不可用的按键只隐藏不移除，保持键盘布局不变
        boolean decimal = type == TYPE_DECIMAL || type == TYPE_SIGNED_DECIMAL;
        boolean signed = type == TYPE_SIGNED_DECIMAL || type == TYPE_SIGNED_INT;
        dotKey.setVisibility(decimal ? View.VISIBLE : View.INVISIBLE);
        negativeKey.setVisibility(signed ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.imv_delete).setOnClickListener(this);
        findViewById(R.id.tv_key_cancel).setOnClickListener(this);
        findViewById(R.id.tv_key_ok).setOnClickListener(this);

        // The tip line starts as the allowed range, e.g. "0 ~ 100" after setValueRange(100, 0).
        tipsView.setText(rangeText());
        updateResult();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_key_ok) {
            confirm();
            return;
        }
        if (id == R.id.tv_key_cancel) {
            dismiss();
            return;
        }
        if (id == R.id.imv_delete) {
            // 初始值整体删除，之后逐字删除
            if (replaceOnInput || text.isEmpty()) {
                text = "";
            } else {
                text = text.substring(0, text.length() - 1);
            }
        } else if (id == R.id.tv_key_negative) {
            // Toggles the sign without clearing an initial value, so "12" becomes "-12" and back.
            // On empty text it yields "-".
            text = text.startsWith("-") ? text.substring(1) : "-" + text;
        } else if (id == R.id.tv_key_dot) {
            if (replaceOnInput) {
                text = "";
            }
            if (!text.contains(".")) {
                // A dot on empty or sign-only text gets a leading zero: "" gives "0." and "-"
                // gives "-0.". A second dot is ignored.
                if (text.isEmpty() || text.equals("-")) {
                    text += "0";
                }
                text += ".";
            }
        } else {
            // The key's index in DIGIT_KEY_IDS is the digit it types.
            for (int i = 0; i < DIGIT_KEY_IDS.length; i++) {
                if (DIGIT_KEY_IDS[i] == id) {
                    appendDigit(i);
                    break;
                }
            }
        }
        // Any editing key ends replacement mode, and the next line replaces an earlier error
        // message with the plain range.
        replaceOnInput = false;
        tipsView.setText(rangeText());
        updateResult();
    }

    private void appendDigit(int digit) {
        if (replaceOnInput) {
            text = "";
        }
        // 去掉多余的前导 0，例如 "0" 输入 5 得到 "5"
        if (text.equals("0")) {
            text = "";
        } else if (text.equals("-0")) {
            text = "-";
        }
        text += digit;
    }

    private void confirm() {
        float value;
        try {
            // Java float parsing accepts forms like "5." and "-0.". An empty text or a bare "-"
            // throws and goes to showInvalidInput.
            value = Float.parseFloat(text);
        } catch (NumberFormatException e) {
            showInvalidInput();
            return;
        }
        // Both bounds are inclusive. With range 0 ~ 100, 100 passes and 100.5 fails, and the
        // dialog stays open.
        if (value < minValue || value > maxValue) {
            showInvalidInput();
            return;
        }
        if (listener != null) {
            listener.onNumberDialogResult(value);
        }
        // Dismisses even when no listener is set, in which case the value is dropped.
        dismiss();
    }

    private void showInvalidInput() {
        tipsView.setText(getContext().getString(R.string.device_invalid_input) + " (" + rangeText() + ")");
    }

    private void updateResult() {
        if (resultView != null) {
            resultView.setText(text);
        }
    }

    private String rangeText() {
        return formatNumber(minValue) + " ~ " + formatNumber(maxValue);
    }

    /**
     * 整数不带小数点，例如 20000 而不是 20000.0
     */
    private static String formatNumber(float value) {
        // Casting to long truncates, so this test holds only for whole values in long range.
        // 20000f prints "20000" and 2.5f prints "2.5". The default bound Float.MAX_VALUE is beyond
        // long and prints as "3.4028235E38".
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }
}
