/*
 * Maps a signup reply to and from JSON with Gson. fromJson prints any parse error, and if Gson
 * returns null it returns a new object with code -1 and msg "invalid data", so callers never get
 * null. Data has no fields, so any contents of data are dropped.
 */
package com.cynevan.musicbox.data.api;

import com.google.gson.Gson;

public class UserSignupRes {

    public int code;
    public String msg;
    public Data data;

    public UserSignupRes() {
    }

    public static UserSignupRes fromJson(String json) {
        Gson gson = new Gson();
        UserSignupRes res = null;
        try {
            res = gson.fromJson(json, UserSignupRes.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (res == null) {
            res = new UserSignupRes();
            res.code = -1;
            res.msg = "invalid data";
        }
        return res;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static class Data {

    }
}
