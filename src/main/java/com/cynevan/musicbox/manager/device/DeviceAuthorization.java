/*
 * Stateless checks that turn a cloud product lookup into an authorized or unauthorized result,
 * plus a helper that shows the unauthorized tip. For USB, a numeric scheme number in the reply is
 * enough. For BLE, the reply must also carry the caller's exact scheme number and the same vid/pid
 * the device reported.
 */
package com.cynevan.musicbox.manager.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.App;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.data.api.bean.ProductInfoRes;

/**
 * 设备授权校验。
 * <p>
 * 授权依据云端产品库：按设备的 pid/vid 查询产品详情，云端返回该产品（code 为 0 且带方案号）即为授权设备；
 * 查不到、请求失败或方案号不符均为非授权设备。
 */
public final class DeviceAuthorization {

    private DeviceAuthorization() {
    }

    /**
     * USB 设备授权。有云端应答时按应答判断；无应答（null）时沿用已由云端确定的方案号，-1 表示尚未确定，即非授权。
     * 返回 true 时若带应答，其方案号必为数字。
     */
    public static boolean isUsbAuthorized(ProductInfoRes res, int currentSchemeNo) {
        if (res == null) {
            // Any value other than -1, including 0, counts as authorized when there is no reply.
            return currentSchemeNo != -1;
        }
        // Example: schemeNo "1024" passes, while "" or "A12" fails.
        return res.code == 0 && res.data != null && isNumeric(res.data.getSchemeNo());
    }

    /**
     * 云端产品的 vid/pid 与设备读回的 vid/pid 一致。
     */
    public static boolean isProductIdentityMatched(ProductInfo info, int vid, int pid) {
        return info != null && info.getVendorId() == vid && info.getProductId() == pid;
    }

    /**
     * BLE 设备授权：云端返回该产品，方案号与本 BLE 管理器的方案号一致，且产品 vid/pid 与设备读回的一致。
     */
    public static boolean isBleAuthorized(ProductInfoRes res, String schemeNo, int vid, int pid) {
        if (res == null || res.code != 0 || res.data == null) {
            return false;
        }
        // schemeNo is checked for null first, so a caller without a scheme number is never
        // authorized.
        return schemeNo != null && schemeNo.equals(res.data.getSchemeNo())
                && isProductIdentityMatched(res.data, vid, pid);
    }

    /**
     * 提示“非授权设备”。可在任意线程调用，提示在主线程显示。
     */
    public static void showUnauthorized(Context context) {
        Context ctx = context != null ? context : App.getContext();
        if (ctx == null) {
            return;
        }
        final String message = ctx.getString(R.string.device_unauthorized);
        LogUtil.e("非授权设备");
        // The message string is resolved on the calling thread; only the dialog is posted to the
        // main looper.
        new Handler(Looper.getMainLooper()).post(() -> TipDialog.show(message, WaitDialog.TYPE.ERROR));
    }

    private static boolean isNumeric(String value) {
        return value != null && !value.isEmpty() && value.matches("\\d+");
    }
}
