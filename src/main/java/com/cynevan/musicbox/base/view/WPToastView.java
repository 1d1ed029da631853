/*
 * A static helper that shows one toast-like dialog at a time over an Activity and closes it
 * automatically after a delay in milliseconds. Both public entry points resolve to an Activity and
 * pass through a check that it is neither finishing nor destroyed. The shown dialog and a
 * main-thread Handler are held in static fields, so each new call closes the previous dialog and
 * cancels its pending timer before showing its own. When the timer fires, the dialog is dismissed
 * and the caller's callback runs.
 */
package com.cynevan.musicbox.base.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cynevan.musicbox.R;

/**
 * 自定义加载动画对话框工具类
 */
public class WPToastView {

    // 定义不同的 Toast 类型
    public enum ToastType {
        LOADING,
        SUCCESS,
        FAILED,
        DEFAULT
    }

    // 对话框实例
    private static Dialog dialog;
    /**
     * Bound to the main looper, so the delayed close always runs on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 显示加载动画对话框
     * 属性：
     * 类型： ToastType
     * 展示时间：(时间单位毫秒）
     * 回调：展示完毕后进行回调
     */

    /**
     * Activity 中调用的方法
     */
    public static void showInActivity(AppCompatActivity activity, String message, ToastType type, int duration, Runnable onDismissCallback) {
        showWithContext(activity, message, type, duration, onDismissCallback);
    }

    /**
     * Fragment 中调用的方法
     */
    public static void showInFragment(Fragment fragment, String message, ToastType type, int duration, Runnable onDismissCallback) {
        // requireActivity throws IllegalStateException when the fragment is not attached, so this
        // must be called while it is attached.
        showWithContext(fragment.requireActivity(), message, type, duration, onDismissCallback);
    }

    /**
     * 实际实现方法，接收 Context 参数
     */
    private static void showWithContext(Context context, String message, ToastType type, int duration, Runnable onDismissCallback) {
        // A non-Activity context, or an Activity that is finishing or destroyed, shows nothing and
        // never runs the callback.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                showInActivityInternal(activity, message, type, duration, onDismissCallback);
            }
        }
    }

    /**
     * 在 Activity 中显示对话框的内部实现
     */
    private static void showInActivityInternal(Activity activity, String message, ToastType type, int duration, Runnable onDismissCallback) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // 如果已有对话框，先关闭
            dismiss();

            // 创建新的 Dialog
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 设置无标题栏

            // 设置自定义布局
            dialog.setContentView(createToastView(activity, message, type));

            // 设置对话框属性
            dialog.setCancelable(false); // 禁止取消
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0)); // 透明背景
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); // 自适应大小
            }

            // 显示对话框
            dialog.show();
            // Passing null removes every pending runnable on this private handler, and only the
            // earlier auto-close task is ever posted to it.
            handler.removeCallbacksAndMessages(null);

            // 在指定时间后自动关闭并调用回调方法
            handler.postDelayed(() -> {
                if (dialog != null && dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                    dismiss();

                    // 执行关闭后的回调
                    if (onDismissCallback != null) {
                        onDismissCallback.run();
                    }
                } else if (activity.isFinishing() || activity.isDestroyed()) {
                    dialog = null;
                }
            }, duration);
        }
    }

    /**
     * 关闭加载动画对话框
     */
    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * 创建自定义 Toast 视图
     */
    private static View createToastView(Context context, String message, ToastType type) {
        View toastView = LayoutInflater.from(context).inflate(R.layout.view_wp_toast, null);
        TextView tvMessage = toastView.findViewById(R.id.tv_message);
        ImageView ivIcon = toastView.findViewById(R.id.iv_icon);

        tvMessage.setText(message);

        // Only DEFAULT hides the icon; the three other types each show their matching drawable.
        switch (type) {
            case LOADING:
                ivIcon.setImageResource(R.drawable.ic_loading);
                ivIcon.setVisibility(View.VISIBLE);
                break;
            case SUCCESS:
                ivIcon.setImageResource(R.drawable.ic_success);
                ivIcon.setVisibility(View.VISIBLE);
                break;
            case FAILED:
                ivIcon.setImageResource(R.drawable.ic_failed);
                ivIcon.setVisibility(View.VISIBLE);
                break;
            case DEFAULT:
                ivIcon.setVisibility(View.GONE); // 不显示图标
                break;
        }

        return toastView;
    }
}
