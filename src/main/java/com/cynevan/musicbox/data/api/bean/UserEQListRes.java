/*
 * Parses a user EQ-list response string into a code, a message and a list of EqConfig objects, and
 * parcels the code and message. fromJson keeps an error default if the string cannot be parsed. It
 * builds configs only when data has a positive count and an array.
 */
package com.cynevan.musicbox.data.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.cynevan.musicbox.data.EqConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户EQ配置列表返回
 */
public class UserEQListRes implements Parcelable {

    public int code;
    public String msg;

    /**
     * Null unless count > 0 and data.data is an array; the array's length, not count, sets how
     * many configs are built.
     */
    public List<EqConfig> configs;

    public UserEQListRes() {
    }


    /**
     * Reads code then msg, matching the order of writeToParcel.
     */
    protected UserEQListRes(Parcel in) {
        code = in.readInt();
        msg = in.readString();
    }

    public static UserEQListRes create(int code, String msg) {
        UserEQListRes res = new UserEQListRes();
        res.code = code;
        res.msg = msg;
        return res;
    }

    public static UserEQListRes fromJson(String jstr) {
        UserEQListRes res = new UserEQListRes();
        res.code = -1;
        // Left as is only when jstr is not a parseable JSON object.
        res.msg = "invalid data";
        try {
            JSONObject jObj = new JSONObject(jstr);
            res.code = jObj.optInt("code", -1);
            res.msg = jObj.optString("msg", "");
            JSONObject jData = jObj.optJSONObject("data");
            if (jData != null) {
                int count = jData.optInt("count", 0);
                JSONArray dataArr = jData.optJSONArray("data");
                if (count > 0 && dataArr != null) {
                    List<EqConfig> configs = new ArrayList<>();
                    for (int i = 0; i < dataArr.length(); i++) {
                        // A non-object element throws here; the catch then returns code and msg
                        // with configs still null.
                        JSONObject jItem = (JSONObject) dataArr.get(i);
                        EqConfig c = new EqConfig();
                        c.setUserid(jItem.optString("UserId"));
                        // A missing EqTag or EqOffset gives 0, and missing text keys give empty
                        // strings.
                        c.setTag(jItem.optInt("EqTag"));
                        c.setOffset(jItem.optInt("EqOffset"));
                        c.setName(jItem.optString("EqName"));
                        c.setParams(jItem.optString("EqData"));
                        configs.add(c);
                    }
                    res.configs = configs;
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


    public static final Creator<UserEQListRes> CREATOR = new Creator<UserEQListRes>() {
        @Override
        public UserEQListRes createFromParcel(Parcel in) {
            return new UserEQListRes(in);
        }

        @Override
        public UserEQListRes[] newArray(int size) {
            return new UserEQListRes[size];
        }
    };
}
