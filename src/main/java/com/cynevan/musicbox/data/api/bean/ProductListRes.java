/*
 * Turns a product-list response string into a status code, a message and a list of Product
 * objects, and makes the result a Parcelable. fromJson starts from an error default and takes code
 * and msg from the top-level object. It builds products only when the nested data object has a
 * positive count and an array. create sets code and msg without parsing.
 */
package com.cynevan.musicbox.data.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.cynevan.musicbox.data.Product;
import com.cynevan.musicbox.manager.device.HexUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 产品集列表
 */
public class ProductListRes implements Parcelable {

    public int code;
    public String msg;
    /**
     * Null unless fromJson sees count > 0 and an array at data.data; a positive count with an
     * empty array yields an empty list.
     */
    public List<Product> products;

    public ProductListRes() {
    }

    /**
     * Reads code then msg, the order in which writeToParcel writes them.
     */
    protected ProductListRes(Parcel in) {
        code = in.readInt();
        msg = in.readString();
    }

    public static ProductListRes create(int code, String msg) {
        ProductListRes res = new ProductListRes();
        res.code = code;
        res.msg = msg;
        return res;
    }

    public static ProductListRes fromJson(String jstr) {
        ProductListRes res = new ProductListRes();
        // These defaults are returned when jstr cannot be parsed. After a successful parse, a
        // missing code still gives -1 but a missing msg gives an empty string.
        res.code = -1;
        res.msg = "invalid data";
        try {
            JSONObject jObj = new JSONObject(jstr);
            res.code = jObj.optInt("code", -1);
            res.msg = jObj.optString("msg", "");
            JSONObject jData = jObj.optJSONObject("data");
            if (jData != null) {
                int count = jData.optInt("count", 0);
                JSONArray dataArr = jData.optJSONArray("data");
                // With count 0 and a three-item array, products stays null. With count 2 and three
                // items, all three are parsed, since the loop follows the array length.
                if (count > 0 && dataArr != null) {
                    List<Product> products = new ArrayList<>();
                    for (int i = 0; i < dataArr.length(); i++) {
                        // A non-object element makes this cast throw. The result then keeps the
                        // parsed code and msg with products null, because the list is assigned
                        // only after the loop.
                        JSONObject jItem = (JSONObject) dataArr.get(i);
                        Product p = new Product();
                        // Both ids go through HexUtil.hexToInt. Missing text keys give empty
                        // strings, and a missing SyncTime gives 0.
                        p.productId = HexUtil.hexToInt(jItem.optString("ProductId"));
                        p.vendorId = HexUtil.hexToInt(jItem.optString("VendorId"));
                        p.serialNum = jItem.optString("SerialNum");
                        p.productModel = jItem.optString("ProductModel");
                        p.productModelEn = jItem.optString("ProductModelEn");
                        p.title = jItem.optString("Title");
                        p.titleEn = jItem.optString("TitleEn");
                        p.productBrand = jItem.optString("ProductBrand");
                        p.productBrandEn = jItem.optString("ProductBrandEn");
                        p.manufactureName = jItem.optString("ManufactureName");
                        p.manufactureNameEn = jItem.optString("ManufactureNameEn");
                        p.url = jItem.optString("Url");
                        p.description = jItem.optString("Description");
                        p.descriptionEn = jItem.optString("DescriptionEn");
                        p.images = jItem.optString("Images");
                        p.baseUrl = jItem.optString("BaseUrl");
                        p.cdnUrl = jItem.optString("CdnUrl");
                        p.createTime = jItem.optString("CreateTime");
                        p.updateTime = jItem.optString("UpdateTime");
                        p.syncTime = jItem.optLong("SyncTime");
                        p.deleteTime = jItem.optString("DeletedAt", "");
                        p.schemeNo = jItem.optString("SchemeNo", "");
                        products.add(p);
                    }
                    res.products = products;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(msg);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild instances and arrays of them from a Parcel.
     */
    public static final Creator<ProductListRes> CREATOR = new Creator<ProductListRes>() {
        @Override
        public ProductListRes createFromParcel(Parcel in) {
            return new ProductListRes(in);
        }

        @Override
        public ProductListRes[] newArray(int size) {
            return new ProductListRes[size];
        }
    };
}
