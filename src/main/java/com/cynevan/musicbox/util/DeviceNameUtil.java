/*
 * Chooses the product name to show for a device from its cloud product info.
 */
package com.cynevan.musicbox.util;

import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.manager.LanguageManager;

/**
 * 设备显示名称。
 */
public class DeviceNameUtil {

    /**
     * 按当前语言取云端产品名称（中文 productTitle，其它 productTitleEn）；当前语言的名称为空时
     * 用另一种语言的名称。info 为 null 时返回 null，调用方再退回 USB / BLE 名称。
     */
    public static String productTitle(ProductInfo info) {
        if (info == null) {
            return null;
        }
        boolean chinese = LanguageManager.isChineseLang();
        String title = chinese ? info.getProductTitle() : info.getProductTitleEn();
        // The fallback is not checked again: if both names are null or empty, the other language's
        // value is returned as is, so null or an empty string can still come back.
        if (title == null || title.isEmpty()) {
            title = chinese ? info.getProductTitleEn() : info.getProductTitle();
        }
        return title;
    }
}
