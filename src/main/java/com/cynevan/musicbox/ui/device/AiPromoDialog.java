/*
 * Shows a full-screen promotional dialog with banner and button images chosen by the app language,
 * and throttles it with a timestamp stored in MMKV. Callers are expected to check shouldShow
 * before calling show. The timestamp is written only after dialog.show succeeds, so a failed
 * attempt leaves shouldShow true. The banner width comes from the screen width, a 300dp cap and
 * the screen height, and the button is scaled by the same factor. The returned instance only wraps
 * the Dialog so that callers can query or dismiss it later.
 */
package com.cynevan.musicbox.ui.device;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tencent.mmkv.MMKV;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.LanguageManager;

/**
 * 首页 AI 体验弹窗：按语言自动选择中/英文海报；
 * 点击体验按钮时关闭弹窗并执行回调，点击关闭按钮则直接关闭。
 * <p>
 * 节流行为：展示成功后在 {@link #KEY_LAST_SHOWN} 键记录当前时间戳；
 * 后续若距上次展示 < 30 天则不展示。
 */
public final class AiPromoDialog {

    private static final String TAG = "AiPromoDialog";

    /** MMKV 键：上次展示弹窗的时间戳（毫秒） */
    private static final String KEY_LAST_SHOWN = "ai_promo_last_shown_time";
    /** 展示间隔：30 天（毫秒） */
    private static final long SHOW_INTERVAL_MS = 30L * 24L * 60L * 60L * 1000L;

    /** 海报图原始尺寸 720x960 */
    private static final int BANNER_SRC_W = 720;
    private static final int BANNER_SRC_H = 960;
    /** 按钮图源宽度 540 */
    private static final int BUTTON_SRC_W = 540;

    /**
     * Held so that a caller can check or close the dialog after show has returned.
     */
    private final Dialog mDialog;

    private AiPromoDialog(Dialog dialog) {
        mDialog = dialog;
    }

    /**
     * 是否应展示弹窗：返回 true 表示最近一次展示距今已达 30 天（或从未展示过）。
     * MMKV 不可用时返回 false。
     */
    public static boolean shouldShow() {
        MMKV kv = kv();
        if (kv == null) return false;
        long last = kv.decodeLong(KEY_LAST_SHOWN, 0L);
        // A missing key decodes as 0, so the difference is the whole epoch time in milliseconds
        // and the result is true; if the clock is moved backwards the difference goes negative and
        // the result stays false until it climbs past 30 days.
        return System.currentTimeMillis() - last >= SHOW_INTERVAL_MS;
    }

    /**
     * 清除展示记录。
     */
    public static void clearShowRecord() {
        MMKV kv = kv();
        if (kv != null) {
            // Writing 0 has the same effect as a missing key, so the next shouldShow returns true.
            kv.encode(KEY_LAST_SHOWN, 0L);
        }
    }

    /**
     * 展示弹窗。
     *
     * @param activityContext 宿主 Activity，必须未销毁
     * @param onExperience    点击体验按钮后的回调（弹窗关闭后执行）
     * @return 弹窗句柄；失败（Activity 已销毁等）返回 null
     */
    public static AiPromoDialog show(Context activityContext, Runnable onExperience) {
        Dialog dialog = new Dialog(activityContext, R.style.AiPromoDialog);
        View root = LayoutInflater.from(activityContext).inflate(R.layout.dialog_ai_promo, null);
        dialog.setContentView(root);

        ImageView bannerIv = root.findViewById(R.id.iv_ai_promo_banner);
        ImageView experienceBtn = root.findViewById(R.id.iv_ai_promo_experience);
        ImageView closeBtn = root.findViewById(R.id.iv_ai_promo_close);

        boolean zh = LanguageManager.isChineseLang();
        bannerIv.setImageResource(zh ? R.mipmap.ai_advertisement_zh : R.mipmap.ai_advertisement_en);
        experienceBtn.setImageResource(zh ? R.mipmap.ai_experience_zh : R.mipmap.ai_experience_en);

        DisplayMetrics dm = activityContext.getResources().getDisplayMetrics();
        int maxWidthPx = dpToPx(dm, 300);
        int screenWidthPx = dm.widthPixels - dpToPx(dm, 64);
        // Example with density 3 and a width of 1080px: the cap is 900px, the screen allows 1080 -
        // 192 = 888px, and the result is 888px.
        int widthByScreen = Math.min(screenWidthPx, maxWidthPx);
        // 限高：图比例 3:4，铺满屏高 55% 时宽度上限 = 高 * 0.75；
        // 极端小屏下不能再窄于 120dp
        int heightLimitedWidth = (int) (dm.heightPixels * 0.55f * BANNER_SRC_W / BANNER_SRC_H);
        int dialogWidth = Math.min(widthByScreen, heightLimitedWidth);
        // Because 120dp is always smaller than the 300dp cap, the fallback works out to exactly
        // 120dp.
        if (dialogWidth < dpToPx(dm, 120)) dialogWidth = Math.min(maxWidthPx, dpToPx(dm, 120));

        setWidth(bannerIv, dialogWidth);
        // Multiplying before dividing keeps precision. Example: 825 * 540 / 720 = 618 after
        // truncation.
        setWidth(experienceBtn, dialogWidth * BUTTON_SRC_W / BANNER_SRC_W);

        experienceBtn.setOnClickListener(v -> {
            dialog.dismiss();
            // The dialog is dismissed first, so the callback runs with the dialog already closing.
            if (onExperience != null) onExperience.run();
        });
        closeBtn.setOnClickListener(v -> dialog.dismiss());

        dialog.setCancelable(true);
        // The back key closes the dialog, but a tap on the dimmed area does not.
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null) {
            // 去掉系统默认背景，铺满全屏并加深背景蒙层
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
            window.setDimAmount(0.72f);
            // A value of 0 turns off the window's enter and exit animations.
            window.setWindowAnimations(0);
        }

        AiPromoDialog holder = new AiPromoDialog(dialog);
        try {
            // show throws, for example with a BadTokenException, when the host Activity's window
            // is already gone; null is then returned and no timestamp is stored.
            dialog.show();
        } catch (RuntimeException e) {
            Log.w(TAG, "弹窗展示失败（Activity 可能已销毁）", e);
            return null;
        }
        // 展示成功后立即记录时间戳，距今 < 30 天则不再展示
        MMKV kv = kv();
        if (kv != null) {
            kv.encode(KEY_LAST_SHOWN, System.currentTimeMillis());
        }
        Log.d(TAG, "AI 体验弹窗已展示，语言=" + (zh ? "zh" : "en") + "，记录本月时间戳");
        return holder;
    }

    private static MMKV kv() {
        try {
            // defaultMMKV fails if MMKV was never initialized, and catching Throwable also covers
            // errors from its native library; returning null makes shouldShow return false and
            // turns every write into a no-op.
            return MMKV.defaultMMKV();
        } catch (Throwable t) {
            Log.w(TAG, "MMKV 不可用，跳过节流记录", t);
            return null;
        }
    }

    private static void setWidth(View v, int widthPx) {
        // The cast requires each target view's parent in dialog_ai_promo to be a LinearLayout; any
        // other parent would throw ClassCastException.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        lp.width = widthPx;
        v.setLayoutParams(lp);
    }

    private static int dpToPx(DisplayMetrics dm, int dp) {
        // Example: 300dp at density 2.625 gives 787.5, which Math.round makes 788px.
        return Math.round(dp * dm.density);
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
