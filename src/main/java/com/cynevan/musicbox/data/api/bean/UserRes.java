/*
 * Parses a user-info response string into the BaseRes code and message plus a UserData profile,
 * and parcels both. fromJson sets an error default, reads code and msg, and hands the nested data
 * object to UserData.fromJson. The getters read from data and return 0 or null when it is absent,
 * so callers need not check data themselves. UserData writes and reads its seventeen fields in one
 * fixed order, which its Parcel constructor and writeToParcel must keep in step.
 */
package com.cynevan.musicbox.data.api.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONObject;

/**
 * 用户信息
 */
public class UserRes extends BaseRes {
    /**
     * Null when the response has no data object or jstr could not be parsed.
     */
    public UserData data;

    public UserRes() {
        super();
    }

    protected UserRes(Parcel in) {
        super(in);
        // Read after the BaseRes part, the same order writeToParcel uses; a null data round-trips
        // as null.
        data = in.readParcelable(UserData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(data, flags);
    }

    public static UserRes fromJson(String jstr) {
        UserRes res = new UserRes();
        res.code = -1;
        // These remain only if jstr is not a parseable JSON object. A parsed response without code
        // gives -1, and one without msg gives an empty string.
        res.msg = "invalid data";
        try {
            JSONObject jObj = new JSONObject(jstr);
            res.code = jObj.optInt("code", -1);
            res.msg = jObj.optString("msg", "");
            JSONObject jData = jObj.optJSONObject("data");
            if (jData != null) {
                res.data = UserData.fromJson(jData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }


    /**
     * Returns 0 when no profile was parsed, so a caller cannot tell a missing profile from a
     * userId of 0.
     */
    public int getUserId() {
        return data != null ? data.userId : 0;
    }

    public String getUsername() {
        return data != null ? data.username : null;
    }

    public String getNickname() {
        return data != null ? data.nickname : null;
    }

    public String getAvatar() {
        return data != null ? data.avatar : null;
    }

    public String getAddress() {
        return data != null ? data.address : null;
    }

    public int getIsEnterprise() {
        return data != null ? data.isEnterprise : 0;
    }

    public String getEmail() {
        return data != null ? data.email : null;
    }

    public UserData getData() {
        return data;
    }

    public static class UserData implements Parcelable {

        public int userId;
        public String username;
        public String nickname;
        public String sex;
        public String birthday;
        public String age;
        public String avatar;
        public String province;
        public String city;
        public String address;
        public int isEnterprise;
        public int isRealName;
        public String phoneNo;
        public String email;
        public int emailIsSet;
        public int phoneIsSet;
        public int wxIsSet;

        public static UserData fromJson(JSONObject json) {
            UserData data = new UserData();
            // Numeric fields default to 0 when absent. Text fields go through optStr, so a missing
            // key or a JSON null gives Java null.
            data.userId = json.optInt("userId", 0);
            data.username = optStr(json, "userName");
            data.nickname = optStr(json, "nickName");
            data.sex = optStr(json, "sex");
            data.birthday = optStr(json, "birthday");
            data.age = optStr(json, "age");
            data.avatar = optStr(json, "avatar");
            data.province = optStr(json, "province");
            data.city = optStr(json, "city");
            data.address = optStr(json, "address");
            data.isEnterprise = json.optInt("isEnterprise", 0);
            data.isRealName = json.optInt("isRealName", 0);
            data.phoneNo = optStr(json, "phoneNo");
            data.email = optStr(json, "email");
            data.emailIsSet = json.optInt("emailIsSet", 0);
            data.phoneIsSet = json.optInt("phoneIsSet", 0);
            data.wxIsSet = json.optInt("wxIsSet", 0);
            // 打印字段
            Log.d("UserData", "Parsed Data: " + data.toString());
            return data;
        }

        /**
         * isNull is true for both an absent key and a JSON null, so either case yields null.
         * Without this check, optString would turn a JSON null into the text "null".
         */
        private static String optStr(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key, null);
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // userId must stay first and wxIsSet last. The Parcel constructor reads the same
            // seventeen values in this exact order, and any mismatch shifts every later field.
            dest.writeInt(userId);
            dest.writeString(username);
            dest.writeString(nickname);
            dest.writeString(sex);
            dest.writeString(birthday);
            dest.writeString(age);
            dest.writeString(avatar);
            dest.writeString(province);
            dest.writeString(city);
            dest.writeString(address);
            dest.writeInt(isEnterprise);
            dest.writeInt(isRealName);
            dest.writeString(phoneNo);
            dest.writeString(email);
            dest.writeInt(emailIsSet);
            dest.writeInt(phoneIsSet);
            dest.writeInt(wxIsSet);
        }

        public UserData() {

        }

        /**
         * Mirrors writeToParcel field by field.
         */
        protected UserData(Parcel in) {
            userId = in.readInt();
            username = in.readString();
            nickname = in.readString();
            sex = in.readString();
            birthday = in.readString();
            age = in.readString();
            avatar = in.readString();
            province = in.readString();
            city = in.readString();
            address = in.readString();
            isEnterprise = in.readInt();
            isRealName = in.readInt();
            phoneNo = in.readString();
            email = in.readString();
            emailIsSet = in.readInt();
            phoneIsSet = in.readInt();
            wxIsSet = in.readInt();
        }

        /**
         * Lets Android rebuild UserData, including through UserRes's readParcelable call.
         */
        public static final Creator<UserData> CREATOR = new Creator<UserData>() {
            @Override
            public UserData createFromParcel(Parcel in) {
                return new UserData(in);
            }

            @Override
            public UserData[] newArray(int size) {
                return new UserData[size];
            }
        };

        @Override
        public String toString() {
            // Text fields that are unset print as 'null' in quotes.
            return "UserData{" +
                    "userId=" + userId +
                    ", username='" + username + '\'' +
                    ", nickname='" + nickname + '\'' +
                    ", sex='" + sex + '\'' +
                    ", birthday='" + birthday + '\'' +
                    ", age='" + age + '\'' +
                    ", avatar='" + avatar + '\'' +
                    ", province='" + province + '\'' +
                    ", city='" + city + '\'' +
                    ", address='" + address + '\'' +
                    ", isEnterprise=" + isEnterprise +
                    ", isRealName=" + isRealName +
                    ", phoneNo='" + phoneNo + '\'' +
                    ", email='" + email + '\'' +
                    ", emailIsSet=" + emailIsSet +
                    ", phoneIsSet=" + phoneIsSet +
                    ", wxIsSet=" + wxIsSet +
                    '}';
        }
    }


    /**
     * Lets Android rebuild UserRes instances and arrays of them from a Parcel.
     */
    public static final Creator<UserRes> CREATOR = new Creator<UserRes>() {
        @Override
        public UserRes createFromParcel(Parcel in) {
            return new UserRes(in);
        }

        @Override
        public UserRes[] newArray(int size) {
            return new UserRes[size];
        }
    };
}
