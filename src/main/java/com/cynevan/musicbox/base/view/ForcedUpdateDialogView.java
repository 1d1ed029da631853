/*
 * Shows a non-cancelable modal dialog with a title, a body and one or two buttons, all configured
 * before display. A Builder, or the public setters directly, store the title, text, button labels
 * and layout flags in fields. Nothing touches the screen until show(), which creates a fresh
 * Dialog from a layout, applies those fields, sizes the window and attaches click handlers. Either
 * button first notifies the OnDialogButtonClickListener, if one is set, and then dismisses the
 * dialog. dismiss() can close it from outside and does nothing before show() has run.
 */
package com.cynevan.musicbox.base.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynevan.musicbox.R;
import com.xuexiang.xutil.resource.ResUtils;

import java.util.Objects;

public class ForcedUpdateDialogView {

    /**
     * 回调接口用于处理按钮点击事件
     */
    public interface OnDialogButtonClickListener {
        void onCancelClick();  // 点击取消按钮时调用

        void onUpdateClick();  // 点击更新按钮时调用

    }

    private Dialog dialog;
    private TextView titleText;
    private TextView contentText;
    private Button btnCancel;
    private Button btnUpdate;
    /**
     * May stay null; both button handlers check for null before calling back.
     */
    private OnDialogButtonClickListener buttonClickListener;
    private Context context;

    // 配置项
    private String title = "APP升级提醒";
    private String content = "亲爱的用户：\n\n我们的APP将于2025年1月1日0整进行重大升级...";
    /**
     * The default labels are resolved through ResUtils when the instance is created, not when
     * show() runs.
     */
    private String leftButtonText = ResUtils.getString(R.string.app_noti_iknow);
    private String rightButtonText = ResUtils.getString(R.string.app_noti_check);
    /**
     * isSingleButton picks one button or two; isLeftButton matters only for a single button,
     * choosing btnCancel when true and btnUpdate when false.
     */
    private boolean isSingleButton = false;
    private boolean isLeftButton = true;

    // Builder 模式类
    public static class Builder {
        /**
         * The Builder holds a single instance and build() returns that same object, so setters
         * called after build() still change the dialog that build() returned.
         */
        private final ForcedUpdateDialogView dialogView;

        public Builder(Context context) {
            dialogView = new ForcedUpdateDialogView(context);
        }

        public Builder setTitle(String title) {
            dialogView.setTitle(title);
            return this;
        }

        public Builder setContent(String content) {
            dialogView.setContent(content);
            return this;
        }

        public Builder setLeftButtonText(String leftButtonText) {
            dialogView.setLeftButtonText(leftButtonText);
            return this;
        }

        public Builder setRightButtonText(String rightButtonText) {
            dialogView.setRightButtonText(rightButtonText);
            return this;
        }

        public Builder setSingleButton(boolean isSingleButton) {
            dialogView.setSingleButton(isSingleButton);
            return this;
        }

        public Builder setLeftButtonPosition(boolean isLeftButton) {
            dialogView.setLeftButtonPosition(isLeftButton);
            return this;
        }

        public Builder setOnDialogButtonClickListener(OnDialogButtonClickListener listener) {
            dialogView.setOnDialogButtonClickListener(listener);
            return this;
        }

        public ForcedUpdateDialogView build() {
            return dialogView;
        }
    }

    // 构造函数
    private ForcedUpdateDialogView(Context context) {
        // The constructor is private, so instances come only from the Builder; the context is kept
        // to create the Dialog and read dimensions in show().
        this.context = context;
    }

    // 以下是配置方法
    public ForcedUpdateDialogView setTitle(String title) {
        this.title = title;
        return this;
    }

    public ForcedUpdateDialogView setContent(String content) {
        this.content = content;
        return this;
    }

    public ForcedUpdateDialogView setLeftButtonText(String leftButtonText) {
        this.leftButtonText = leftButtonText;
        return this;
    }

    public ForcedUpdateDialogView setRightButtonText(String rightButtonText) {
        this.rightButtonText = rightButtonText;
        return this;
    }

    /**
     * Returns void, unlike the text setters, so this call can be chained only through the Builder.
     */
    public void setSingleButton(boolean isSingleButton) {
        this.isSingleButton = isSingleButton;
    }

    public void setLeftButtonPosition(boolean isLeftButton) {
        this.isLeftButton = isLeftButton;
    }

    public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener) {
        this.buttonClickListener = listener;
    }

    // 显示对话框
    public void show() {

        // Each call builds a new Dialog and overwrites the field, so dismiss() afterwards reaches
        // only the most recent one.
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_forced_update); // 使用自定义的布局
        dialog.setCancelable(false);  // 禁止取消
        dialog.setCanceledOnTouchOutside(false);  // 禁止点击外部取消

        // 查找视图
        titleText = dialog.findViewById(R.id.titleText);
        contentText = dialog.findViewById(R.id.contentText);
        btnCancel = dialog.findViewById(R.id.btnCancel);
        btnUpdate = dialog.findViewById(R.id.btnUpdate);

        btnCancel.setBackgroundResource(R.drawable.white_border_button);
        // Clearing the tint after setting the background lets the drawable show in its own colours
        // rather than under a theme tint.
        btnCancel.setBackgroundTintList(null);
        btnUpdate.setBackgroundResource(R.drawable.rounded_back_purple_24dp);
        btnUpdate.setBackgroundTintList(null);

        // 设置文本内容
        titleText.setText(title);
        contentText.setText(content);

        //隐藏默认窗口背景
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        // 设置对话框宽高，使其适应屏幕宽度
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;  // 宽度为屏幕宽度
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;  // 高度为适应内容
        dialog.getWindow().setAttributes(layoutParams);


        // The side inset comes from the dp_30 dimension and is applied as decor-view padding, so
        // the full-width window still leaves a gap at both edges; top and bottom padding stay
        // zero.
        int horizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.dp_30); // 30dp in pixels

        // Set the dialog's window to account for margins
        dialog.getWindow().getDecorView().setPadding(horizontalMargin, 0, horizontalMargin, 0);


        // 根据 isSingleButton 和 isLeftButton 设置按钮的显示与位置
        if (isSingleButton) {
            if (isLeftButton) {
                // 只显示 btnCancel
                btnCancel.setVisibility(View.VISIBLE);
                btnUpdate.setVisibility(View.GONE);

                // 设置 btnCancel 的文本和边距
                btnCancel.setText(leftButtonText);
                setButtonPosition(btnCancel);
            } else {
                // 只显示 btnUpdate
                btnCancel.setVisibility(View.GONE);
                btnUpdate.setVisibility(View.VISIBLE);

                // 设置 btnUpdate 的文本和边距
                btnUpdate.setText(rightButtonText);
                setButtonPosition(btnUpdate);
            }
        } else {
            // 显示两个按钮
            btnCancel.setVisibility(View.VISIBLE);
            btnUpdate.setVisibility(View.VISIBLE);

            btnCancel.setText(leftButtonText);
            btnUpdate.setText(rightButtonText);

            setButtonPosition(btnCancel);
            setButtonPosition(btnUpdate);
        }

        // 设置按钮点击事件
        btnCancel.setOnClickListener(v -> {
            if (buttonClickListener != null) {
                buttonClickListener.onCancelClick();  // 触发回调
            }
            dialog.dismiss();
        });

        btnUpdate.setOnClickListener(v -> {
            if (buttonClickListener != null) {
                buttonClickListener.onUpdateClick();  // 触发回调
            }
            dialog.dismiss();
        });

        // 显示对话框
        dialog.show();
    }

    // 设置按钮的左右边距
    private void setButtonPosition(Button button) {
        // The cast requires each button to sit directly inside a LinearLayout in the dialog
        // layout; otherwise it throws ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
        int marginPx = context.getResources().getDimensionPixelSize(R.dimen.dp_15);  // 将 15dp 转换为像素
        layoutParams.setMargins(marginPx, 0, marginPx, 0);  // 设置左右边距
        button.setLayoutParams(layoutParams);
    }

    // 手动关闭对话框
    public void dismiss() {
        // Guards against a call before show() and against a dialog a button has already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
