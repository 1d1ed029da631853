/*
 * Parses a home-banner JSON response into a BaseRes-based object that holds a list of BannerData
 * entries (name, url, jumpUrl), and moves both types across a Parcel. fromJson reads the root's
 * code, msg and data array and passes each array object to BannerData.fromJson. create builds a
 * result with only code and msg. Each writeToParcel must write its fields in the same order that
 * the matching Parcel constructor reads them.
 */
package com.cynevan.musicbox.ui.home.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cynevan.musicbox.data.api.bean.BaseRes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeBannerRes extends BaseRes {
    public List<BannerData> data;

    /**
     * Reads the base fields first and the list second, mirroring writeToParcel. A null list
     * written there comes back as null here.
     */
    protected HomeBannerRes(Parcel in) {
        super(in);
        data = in.createTypedArrayList(BannerData.CREATOR);
    }

    public HomeBannerRes() {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(data);
    }

    public static final Creator<HomeBannerRes> CREATOR = new Creator<HomeBannerRes>() {
        @Override
        public HomeBannerRes createFromParcel(Parcel in) {
            return new HomeBannerRes(in);
        }

        @Override
        public HomeBannerRes[] newArray(int size) {
            return new HomeBannerRes[size];
        }
    };

    /**
     * Leaves data null, so callers that read data must handle null.
     */
    public static HomeBannerRes create(int code, String msg) {
        HomeBannerRes res = new HomeBannerRes();
        res.code = code;
        res.msg = msg;
        return res;
    }

    /**
     * If jstr is null or is not a JSON object, the constructor throws and the catch swallows it,
     * so the result keeps code -1, msg "invalid data" and a null data. Once the root parses, a
     * missing code gives -1 and a missing msg gives an empty string.
     */
    public static HomeBannerRes fromJson(String jstr) {
        HomeBannerRes res = new HomeBannerRes();
        res.code = -1;
        res.msg = "invalid data";
        try {
            JSONObject jroot = new JSONObject(jstr);
            res.code = jroot.optInt("code", -1);
            res.msg = jroot.optString("msg", "");
            JSONArray array = jroot.optJSONArray("data");
            // Without a data array, data stays null rather than empty. Entries that are not
            // objects are skipped, so [{..}, 5, {..}] yields two banners.
            if (array != null) {
                res.data = new ArrayList<>();
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        BannerData data = BannerData.fromJson(item);
                        res.data.add(data);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace(); 
        }
        
        return res;
    }

    public static class BannerData implements Parcelable {
        public String name;
        public String url;
        public String jumpUrl;

        protected BannerData(Parcel in) {
            name = in.readString();
            url = in.readString();
            jumpUrl = in.readString();
        }

        public BannerData() {}

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(url);
            dest.writeString(jumpUrl);
        }

        /**
         * Absent keys become empty strings, so none of the three fields set here is null.
         */
        public static BannerData fromJson(JSONObject item) {
            BannerData data = new BannerData();
            data.name = item.optString("name", "");
            data.url = item.optString("url", "");
            data.jumpUrl = item.optString("jumpUrl", "");
            return data;
        }

        public static final Creator<BannerData> CREATOR = new Creator<BannerData>() {
            @Override
            public BannerData createFromParcel(Parcel in) {
                return new BannerData(in);
            }

            @Override
            public BannerData[] newArray(int size) {
                return new BannerData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }
    }

    
}
