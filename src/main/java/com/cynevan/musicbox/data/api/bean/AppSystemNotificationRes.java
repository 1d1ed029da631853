/*
 * Holds one system notification reply that carries both a Chinese and an English entry. It builds
 * on BaseRes for code and msg and is parcelable for passing between Android components. fromJson
 * fills code and msg, then parses data.cn and data.en independently, so either can be null.
 * getNotificationByLanguage chooses between the two. Its NotificationData matches the list reply's
 * entry type field by field but is a separate class.
 */
package com.cynevan.musicbox.data.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AppSystemNotificationRes extends BaseRes {

    public NotificationData cn;  // 中文通知
    public NotificationData en;  // 英文通知

    public AppSystemNotificationRes() {
        super();
    }

    /**
     * super(in) must run first because BaseRes writes code and msg at the front of the parcel. cn
     * and en follow in that order, matching writeToParcel.
     */
    protected AppSystemNotificationRes(Parcel in) {
        super(in);
        // NotificationData's class loader lets the parcel resolve the nested CREATOR; a null
        // written by writeParcelable reads back as null.
        cn = in.readParcelable(NotificationData.class.getClassLoader());
        en = in.readParcelable(NotificationData.class.getClassLoader());
    }

    /**
     * Declaring CREATOR here hides BaseRes.CREATOR, so unparceling through this class also reads
     * cn and en.
     */
    public static final Creator<AppSystemNotificationRes> CREATOR = new Creator<AppSystemNotificationRes>() {
        @Override
        public AppSystemNotificationRes createFromParcel(Parcel in) {
            return new AppSystemNotificationRes(in);
        }

        @Override
        public AppSystemNotificationRes[] newArray(int size) {
            return new AppSystemNotificationRes[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields must be written before cn and en so the layout matches the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(cn, flags);
        dest.writeParcelable(en, flags);
    }

    public static AppSystemNotificationRes fromJson(String jstr) {
        AppSystemNotificationRes res = new AppSystemNotificationRes();
        // These failure values remain only when jstr cannot be parsed as a JSON object.
        res.code = -1;
        res.msg = "invalid data";
        try {
            JSONObject json = new JSONObject(jstr);
            res.code = json.optInt("code", -1);
            res.msg = json.optString("msg", "");

            JSONObject data = json.optJSONObject("data");
            // Without a data object both cn and en stay null, so getNotificationByLanguage can
            // return null.
            if (data != null) {
                JSONObject cnJson = data.optJSONObject("cn");
                res.cn = NotificationData.fromJson(cnJson);

                JSONObject enJson = data.optJSONObject("en");
                res.en = NotificationData.fromJson(enJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 根据语言获取对应的通知
     *
     * @param lang 语言标识：cn-中文，en-英文
     * @return 对应语言的通知数据
     */
    public NotificationData getNotificationByLanguage(String lang) {
        // Any value other than "cn" in any letter case, including null, falls through to en: "CN"
        // gives cn, "zh" gives en.
        if ("cn".equalsIgnoreCase(lang)) {
            return cn;
        } else {
            return en;
        }
    }

    /**
     * 通知数据
     */
    public static class NotificationData implements Parcelable {
        public String lang;        // 语言：cn-中文，en-英文
        public String code;        // 结果码
        public String type;        // 消息分类
        public String action;      // 动作名称
        public String title;      // 展示标题
        public String msg;         // 展示文本
        public String status;      // 状态
        public String url;         // 跳转链接
        public String startDateTime; // 开始时间
        public String endDateTime;   // 结束时间

        public NotificationData() {
        }

        /**
         * Reads fields in the same order writeToParcel writes them.
         */
        protected NotificationData(Parcel in) {
            lang = in.readString();
            code = in.readString();
            type = in.readString();
            action = in.readString();
            title = in.readString();
            msg = in.readString();
            status = in.readString();
            url = in.readString();
            startDateTime = in.readString();
            endDateTime = in.readString();
        }

        public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
            @Override
            public NotificationData createFromParcel(Parcel in) {
                return new NotificationData(in);
            }

            @Override
            public NotificationData[] newArray(int size) {
                return new NotificationData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(lang);
            dest.writeString(code);
            dest.writeString(type);
            dest.writeString(action);
            dest.writeString(title);
            dest.writeString(msg);
            dest.writeString(status);
            dest.writeString(url);
            dest.writeString(startDateTime);
            dest.writeString(endDateTime);
        }

        /**
         * Null input gives null output. title is null when missing or JSON null; url and the times
         * are null only when the key is missing; the rest default to empty strings.
         */
        public static NotificationData fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            NotificationData data = new NotificationData();
            data.lang = json.optString("lang", "");
            data.code = json.optString("code", "");
            data.type = json.optString("type", "");
            data.action = json.optString("action", "");
            data.title = json.isNull("title") ? null : json.optString("title", null);
            data.msg = json.optString("msg", "");
            data.status = json.optString("status", "");
            data.url = json.optString("url", null);
            data.startDateTime = json.optString("startDateTime", null);
            data.endDateTime = json.optString("endDateTime", null);
            return data;
        }
    }
}
