/*
 * Parses a system notification list reply into code, msg and the notification rows for one
 * language, and lets the result travel through an Android Parcel. fromJson reads the top-level
 * code and msg. It then picks the data.cn or data.en array by the current app language and hands
 * it to NotificationData.fromJsonArray, which calls NotificationData.fromJson for each element.
 * Parcel reading and writing use a fixed field order, and both sides must keep that order in step.
 */
package com.cynevan.musicbox.data.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.cynevan.musicbox.App;
import com.cynevan.musicbox.manager.LanguageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSystemNotificationListRes implements Parcelable {
    public int code;
    public String msg;
    /**
     * The no-arg constructor starts this as an empty list, so fromJson leaves it empty when data
     * or the chosen language array is missing.
     */
    public List<NotificationData> rows; // 通知列表数据

    public AppSystemNotificationListRes() {
        rows = new ArrayList<>();
    }

    /**
     * Reads code, msg and rows in the order writeToParcel wrote them; changing either method's
     * order alone corrupts every field that follows.
     */
    protected AppSystemNotificationListRes(Parcel in) {
        code = in.readInt();
        msg = in.readString();
        rows = in.createTypedArrayList(NotificationData.CREATOR);
    }

    public static final Creator<AppSystemNotificationListRes> CREATOR = new Creator<AppSystemNotificationListRes>() {
        @Override
        public AppSystemNotificationListRes createFromParcel(Parcel in) {
            return new AppSystemNotificationListRes(in);
        }

        @Override
        public AppSystemNotificationListRes[] newArray(int size) {
            return new AppSystemNotificationListRes[size];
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
        dest.writeTypedList(rows);
    }

    public static AppSystemNotificationListRes fromJson(String jstr) {
        AppSystemNotificationListRes res = new AppSystemNotificationListRes();
        // These failure values survive only if the JSONObject constructor throws; once the text
        // parses, a missing code becomes -1 and a missing msg becomes an empty string.
        res.code = -1;
        res.msg = "invalid data";
        try {
            JSONObject json = new JSONObject(jstr);
            res.code = json.optInt("code", -1);
            res.msg = json.optString("msg", "");

            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                LanguageManager.getSavedLanguage(App.getContext());
                // Only one language's array is kept: with Chinese active, data {cn:[...],
                // en:[...]} yields rows from cn and the en array is ignored.
                String key = LanguageManager.isChineseLang() ? "cn" : "en";
                JSONArray jsonArray = data.optJSONArray(key);
                if (jsonArray != null) {
                    res.rows = NotificationData.fromJsonArray(jsonArray);
                }
            }
        } catch (Exception e) {
            // Any exception is printed and res is still returned, never null; with unparsable text
            // it carries code -1 and "invalid data".
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 通知数据
     * 对应响应体中的 data.cn 或 data.en 的内容
     */
    public static class NotificationData implements Parcelable {
        /**
         * Every field is a String; fromJson leaves url and the two time fields null when their
         * keys are missing, and title null when missing or JSON null.
         */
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
         * Reads the ten strings in the same order writeToParcel writes them.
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
         * Returns null for a null object, and fromJsonArray relies on that to skip it. optString
         * also turns non-string values such as numbers into their text.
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
            // isNull is checked first because optString on an explicit JSON null returns the text
            // "null" rather than a Java null.
            data.title = json.isNull("title") ? null : json.optString("title", null);
            data.msg = json.optString("msg", "");
            data.status = json.optString("status", "");
            data.url = json.optString("url", null);
            data.startDateTime = json.optString("startDateTime", null);
            data.endDateTime = json.optString("endDateTime", null);
            return data;
        }

        /**
         * Always returns a new list, empty for a null array. Elements that are not JSON objects
         * make optJSONObject return null and are skipped, so [{...}, 5, {...}] gives two entries.
         */
        public static List<NotificationData> fromJsonArray(JSONArray jsonArray) {
            List<NotificationData> list = new ArrayList<>();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.optJSONObject(i);
                    NotificationData data = NotificationData.fromJson(json);
                    if (data != null) {
                        list.add(data);
                    }
                }
            }
            return list;
        }
    }
}
