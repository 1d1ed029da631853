/*
 * Carries the code and msg that the API replies share, and is parcelable so subclasses can extend
 * it. A subclass calls this class's Parcel constructor and writeToParcel first, then adds its own
 * fields. create builds an instance from given values, and fromJson parses only code and msg.
 */
package com.cynevan.musicbox.data.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BaseRes implements Parcelable {
    public int code;
    public String msg;

    public BaseRes() {
    }

    /**
     * Reads code then msg, the order writeToParcel uses; subclasses read their own fields after
     * this.
     */
    protected BaseRes(Parcel in) {
        code = in.readInt();
        msg = in.readString();
    }

    public static BaseRes create(int code, String msg) {
        BaseRes res = new BaseRes();
        res.code = code;
        res.msg = msg;
        return res;
    }

    public static final Creator<BaseRes> CREATOR = new Creator<BaseRes>() {
        @Override
        public BaseRes createFromParcel(Parcel in) {
            return new BaseRes(in);
        }

        @Override
        public BaseRes[] newArray(int size) {
            return new BaseRes[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(msg);
    }

    /**
     * Returns code -1 and "invalid data" only when jstr is not a JSON object. If the keys are
     * absent, code is -1 and msg is an empty string. Exceptions are printed, not thrown.
     */
    public static BaseRes fromJson(String jstr) {
        BaseRes res = new BaseRes();
        res.code = -1;
        res.msg = "invalid data";
        try {
            JSONObject json = new JSONObject(jstr);
            res.code = json.optInt("code", -1);
            res.msg = json.optString("msg", "");

            json.optJSONObject("data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
