/*
 * Holds the reply to a login request: the code and msg fields from BaseRes plus an optional
 * UserData block of account fields. fromJson builds it from a JSON response body, and the
 * Parcelable methods let it be passed in a Parcel. The reading constructors must read fields in
 * exactly the order writeToParcel writes them, first in LoginRes, where the base fields go before
 * data, and then in UserData.
 */
package com.cynevan.musicbox.ui.mine.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cynevan.musicbox.data.api.bean.BaseRes;

import org.json.JSONObject;

public class LoginRes extends BaseRes {
    /**
     * Null when the response has no "data" object or cannot be parsed; the helper getters below
     * then return null.
     */
    public UserData data;

    public LoginRes() {
    }

    protected LoginRes(Parcel in) {
        // The base class's fields come first here because writeToParcel writes them first.
        super(in);
        data = in.readParcelable(UserData.class.getClassLoader());
    }

    public static final Parcelable.Creator<LoginRes> CREATOR = new Parcelable.Creator<LoginRes>() {
        @Override
        public LoginRes createFromParcel(Parcel in) {
            return new LoginRes(in);
        }

        @Override
        public LoginRes[] newArray(int size) {
            return new LoginRes[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(data, flags);
    }

    /**
     * Never returns null and never throws: any exception is caught and logged. If the body cannot
     * be parsed, code stays -1 and msg stays "invalid data".
     */
    public static LoginRes fromJson(String responseBody) {
        LoginRes loginRes = new LoginRes();
        // set default values in case of parsing error
        loginRes.code = -1;
        loginRes.msg = "invalid data";

        try {
            JSONObject jsonResponse = new JSONObject(responseBody);

            loginRes.code = jsonResponse.optInt("code", -1); // use optInt and provide default
            // Once the body parses, a missing "msg" gives an empty string, replacing the "invalid
            // data" default.
            loginRes.msg = jsonResponse.optString("msg", ""); // use optString and provide default

            JSONObject dataObject = jsonResponse.optJSONObject("data");
            // A "data" value that is missing or is not a JSON object leaves data null.
            if (dataObject != null) {
                loginRes.data = UserData.fromJson(dataObject);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginRes;
    }

    // Helper methods for data access
    public String getUserId() {
        return data != null ? data.UserId : null;
    }

    public String getUsername() {
        return data != null ? data.Username : null;
    }

    public String getNickname() {
        return data != null ? data.Nickname : null;
    }

    public String getAvatarUrl() {
        return data != null ? data.AvatarUrl : null;
    }
    
    public String getIsEnterprise() {
        return data != null ? data.IsEnterprise : null;
    }

    /**
     * Account fields copied one to one from the response keys of the same names; all are strings
     * except the token expiry, which is a long.
     */
    public static class UserData implements Parcelable {
        public String UserId;
        public String LoginType;
        public String LoginAccessToken;
        public long LoginAccessTokenExpires;
        public String Username;
        public String Nickname;
        public String AvatarUrl;
        public String Email;
        public String Address;
        public String PhoneNo;
        public String IsRealName;
        public String Sex;
        public String Birthday;
        public String IsEnterprise;
        public String Age;
        public String Id;

        public UserData() {
        }

        /**
         * Each read must match the order of writeToParcel; a field added to one method must go in
         * the same place in the other, or every later field is read wrongly.
         */
        protected UserData(Parcel in) {
            UserId = in.readString();
            LoginType = in.readString();
            LoginAccessToken = in.readString();
            LoginAccessTokenExpires = in.readLong();
            Username = in.readString();
            Nickname = in.readString();
            AvatarUrl = in.readString();
            Email = in.readString();
            Address = in.readString();
            PhoneNo = in.readString();
            IsRealName = in.readString();
            Sex = in.readString();
            Birthday = in.readString();
            IsEnterprise = in.readString();
            Age = in.readString();
            Id = in.readString();
        }

        public static final Parcelable.Creator<UserData> CREATOR = new Parcelable.Creator<UserData>() {
            @Override
            public UserData createFromParcel(Parcel in) {
                return new UserData(in);
            }

            @Override
            public UserData[] newArray(int size) {
                return new UserData[size];
            }
        };

        public static UserData fromJson(JSONObject dataObject) {
            UserData userData = new UserData();

            // The one-argument optString returns an empty string for a missing key, so every
            // string field set here is non-null. Only values read from a Parcel can be null.
            userData.UserId = dataObject.optString("UserId");
            userData.LoginType = dataObject.optString("LoginType");
            userData.LoginAccessToken = dataObject.optString("LoginAccessToken");
            // A missing or non-numeric expiry becomes 0.
            userData.LoginAccessTokenExpires = dataObject.optLong("LoginAccessTokenExpires", 0L); // use optLong and provide default
            userData.Username = dataObject.optString("Username");
            userData.Nickname = dataObject.optString("Nickname");
            userData.AvatarUrl = dataObject.optString("AvatarUrl");
            userData.Email = dataObject.optString("Email");
            userData.Address = dataObject.optString("Address");
            userData.PhoneNo = dataObject.optString("PhoneNo");
            userData.IsRealName = dataObject.optString("IsRealName");
            userData.Sex = dataObject.optString("Sex");
            userData.Birthday = dataObject.optString("Birthday", "");
            userData.IsEnterprise = dataObject.optString("IsEnterprise", "");
            userData.Age = dataObject.optString("Age", "");
            userData.Id = dataObject.optString("Id", "");
            return userData;
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no special content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(UserId);
            dest.writeString(LoginType);
            dest.writeString(LoginAccessToken);
            dest.writeLong(LoginAccessTokenExpires);
            dest.writeString(Username);
            dest.writeString(Nickname);
            dest.writeString(AvatarUrl);
            dest.writeString(Email);
            dest.writeString(Address);
            dest.writeString(PhoneNo);
            dest.writeString(IsRealName);
            dest.writeString(Sex);
            dest.writeString(Birthday);
            dest.writeString(IsEnterprise);
            dest.writeString(Age);
            dest.writeString(Id);
        }
    }
}
