/*
 * Carries the seven fields of a payment request as public strings, with a completeness check and a
 * summary for logs.
 */
package com.cynevan.musicbox.wxpay;

import android.text.TextUtils;

/**
 * 调起微信支付（PayReq）所需的参数，由 FlutterEngineManager 从 Dart 传来的 Map 中取出。
 */
public class WxPayParams {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    /**
     * 按 appId、partnerId、prepayId、packageValue、nonceStr、timeStamp、sign 的顺序返回第一个为空的
     * 参数名；都不为空时返回 null。
     */
    public String firstMissing() {
        // TextUtils.isEmpty treats null and "" alike, so both count as missing.
        if (TextUtils.isEmpty(appId)) return "appId";
        if (TextUtils.isEmpty(partnerId)) return "partnerId";
        if (TextUtils.isEmpty(prepayId)) return "prepayId";
        if (TextUtils.isEmpty(packageValue)) return "packageValue";
        if (TextUtils.isEmpty(nonceStr)) return "nonceStr";
        if (TextUtils.isEmpty(timeStamp)) return "timeStamp";
        if (TextUtils.isEmpty(sign)) return "sign";
        return null;
    }

    /**
     * 用于日志的摘要。签名只给出长度，不写入日志。
     */
    public String brief() {
        // String concatenation prints null fields as "null". A null or empty sign both show
        // signLen=0, and a 32-character sign shows signLen=32.
        return "appId=" + appId
                + ", partnerId=" + partnerId
                + ", prepayId=" + prepayId
                + ", package=" + packageValue
                + ", nonceStr=" + nonceStr
                + ", timeStamp=" + timeStamp
                + ", signLen=" + (sign == null ? 0 : sign.length());
    }
}
