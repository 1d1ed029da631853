/*
 * Parses a product info reply into code, msg and a ProductInfo, and offers getters that return the
 * Chinese or English version of a text field by the current app language. fromJson reads
 * PascalCase keys from data and runs the ProductId and VendorId strings through HexUtil.hexToInt.
 * It then passes every value to the ProductInfo constructor in that constructor's parameter order.
 * The language getters read data directly, so they work only after fromJson found a data object.
 */
package com.cynevan.musicbox.data.api.bean;

import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.manager.device.HexUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfoRes {
    public int code;
    public String msg;
    public ProductInfo data;

    public static ProductInfoRes fromJson(String jstr) {
        ProductInfoRes res = new ProductInfoRes();
        res.code = -1;
        res.msg = "invalid data";

        // Failure defaults stay when jstr is not a JSON object; a parsed reply without data keeps
        // data null.
        try {
            JSONObject json = new JSONObject(jstr);
            res.code = json.optInt("code", -1);
            res.msg = json.optString("msg", "");


            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                // optInt without a fallback gives 0 for a missing or non-numeric Id; SyncTime,
                // ChannelNum and Status behave the same way.
                int productInfoId = data.optInt("Id");
                // optString without a fallback gives an empty string for a missing key, so
                // hexToInt receives "" rather than null.
                int productInfoProductId = HexUtil.hexToInt(data.optString("ProductId"));
                int productInfoVendorId = HexUtil.hexToInt(data.optString("VendorId"));
                // Missing text keys become empty strings, not null. Title and TitleEn feed
                // productTitle and productTitleEn, and DeletedAt feeds deleteTime; the other keys
                // match field names.
                String productInfoSerialNum = data.optString("SerialNum");
                String productInfoProductModel = data.optString("ProductModel");
                String productInfoProductModelEn = data.optString("ProductModelEn");
                String productInfoProductTitle = data.optString("Title");
                String productInfoProductTitleEn = data.optString("TitleEn");
                String productInfoProductBrand = data.optString("ProductBrand");
                String productInfoProductBrandEn = data.optString("ProductBrandEn");
                String productInfoManufactureName = data.optString("ManufactureName");
                String productInfoManufactureNameEn = data.optString("ManufactureNameEn");
                String productInfoUrl = data.optString("Url");
                String productInfoBaseUrl = data.optString("BaseUrl");
                String productInfoCdnUrl = data.optString("CdnUrl");
                // Images is passed raw; the ProductInfo constructor turns it into imageUrls using
                // the BaseUrl value.
                String productInfoImages = data.optString("Images");
                String productInfoDescription = data.optString("Description");
                String productInfoDescriptionEn = data.optString("DescriptionEn");
                String productInfoCreateTime = data.optString("CreateTime");
                String productInfoUpdateTime = data.optString("UpdateTime");
                long productInfoSyncTime = data.optLong("SyncTime");
                String productInfoDeleteTime = data.optString("DeletedAt", "");
                String productInfoSchemeNo = data.optString("SchemeNo", "");
                int productInfoChannelNum = data.optInt("ChannelNum");
                int productInfoStatus = data.optInt("Status");


                // Argument order must match the ProductInfo constructor exactly, since most
                // neighbouring parameters are Strings and a swap would not be caught by the
                // compiler.
                res.data = new ProductInfo(
                        productInfoId,
                        productInfoProductId,
                        productInfoVendorId,
                        productInfoSerialNum,
                        productInfoProductModel,
                        productInfoProductModelEn,
                        productInfoProductTitle,
                        productInfoProductTitleEn,
                        productInfoProductBrand,
                        productInfoProductBrandEn,
                        productInfoManufactureName,
                        productInfoManufactureNameEn,
                        productInfoUrl,
                        productInfoBaseUrl,
                        productInfoCdnUrl,
                        productInfoImages,
                        productInfoDescription,
                        productInfoDescriptionEn,
                        productInfoCreateTime,
                        productInfoUpdateTime,
                        productInfoSyncTime,
                        productInfoDeleteTime,
                        productInfoSchemeNo,
                        productInfoChannelNum,
                        productInfoStatus);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    public String getProductTitle() {
        // Throws NullPointerException when data is null. Any language other than Chinese returns
        // the English field, and the other language getters below follow the same rule.
        if (LanguageManager.isChineseLang()) {
            return data.getProductTitle();
        } else {
            return data.getProductTitleEn();
        }
    }

    public String getProductDescription() {
        if (LanguageManager.isChineseLang()) {
            return data.getDescription();
        } else {
            return data.getDescriptionEn();
        }
    }

    public String getProductBrand() {
        if (LanguageManager.isChineseLang()) {
            return data.getProductBrand();
        } else {
            return data.getProductBrandEn();
        }
    }

    public String getManufactureName() {
        if (LanguageManager.isChineseLang()) {
            return data.getManufactureName();
        } else {
            return data.getManufactureNameEn();
        }
    }

    public String getProductModel() {
        if (LanguageManager.isChineseLang()) {
            return data.getProductModel();
        } else {
            return data.getProductModelEn();
        }
    }
}
