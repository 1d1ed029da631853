/*
 * Asks the user for an angle from 0 to 359 inside a dialog without a title bar. The input field is
 * prefilled with initialAngle and fully selected. Confirm parses the text and, only when the value
 * is in range, passes it to onConfirm and then closes; empty, out-of-range or unparsable input
 * leaves the dialog open with no message. Cancel calls onCancel and then closes. Views are bound
 * in onCreate, so the listeners and the initial text exist only once the dialog has been created
 * by show.
 */
package com.cynevan.musicbox.ui.device;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cynevan.musicbox.R;

public class AngleInputDialog extends Dialog {

    private EditText etAngle;
    private Button btnConfirm, btnCancel;
    private TextView tvTitle;

    private String title;
    private int initialAngle;
    private OnAngleConfirmListener listener;

    public interface OnAngleConfirmListener {
        void onConfirm(int angle);
        void onCancel();
    }

    public AngleInputDialog(Context context, String title, int initialAngle, OnAngleConfirmListener listener) {
        super(context);
        this.title = title;
        this.initialAngle = initialAngle;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_angle_input);


        Window window = getWindow();
        if (window != null) {
            // 清除默认背景绘制
            window.setBackgroundDrawable(new ColorDrawable(0));
        }

        initViews();
        setListeners();
        setupInitialData();
    }

    private void initViews() {
        etAngle = findViewById(R.id.et_angle);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnCancel = findViewById(R.id.btn_cancel);
        tvTitle = findViewById(R.id.tv_title);
    }

    private void setListeners() {
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String input = etAngle.getText().toString();
                    if (!input.isEmpty()) {
                        int angle = Integer.parseInt(input);
                        // Example: 360 fails this check and the dialog stays open; a number too
                        // large for int, such as 99999999999, throws NumberFormatException and is
                        // caught below.
                        if (angle >= 0 && angle < 360) {
                            if (listener != null) {
                                listener.onConfirm(angle);
                            }
                            dismiss();
                        }
                    }
                } catch (NumberFormatException e) {
                    // 非法输入时保持弹窗打开
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });
    }

    private void setupInitialData() {
        tvTitle.setText(title);
        etAngle.setText(String.valueOf(initialAngle));

        // TYPE_CLASS_NUMBER without the signed or decimal flags allows only digits, and selectAll
        // makes the first keystroke replace the prefilled angle.
        etAngle.setInputType(InputType.TYPE_CLASS_NUMBER);
        etAngle.selectAll();
    }
}
