/*
 * Gson model for the sign-out reply with code, msg and data fields. fromJson never returns null:
 * parse errors and null or empty input give code -1 with msg "invalid data".
 */
package com.cynevan.musicbox.data.api;

import com.google.gson.Gson;

public class UserSignoutRes {
    public int code;
    public String msg;
    public Data data;

    // 从JSON字符串解析
    public static UserSignoutRes fromJson(String json) {
        Gson gson = new Gson();
        UserSignoutRes res = null;
        try {
            res = gson.fromJson(json, UserSignoutRes.class);
        } catch (Exception e) {
            e.printStackTrace();
            res = null;
        }
        if (res == null) {
            res = new UserSignoutRes();
            res.code = -1;
            res.msg = "invalid data";
        }
        return res;
    }

    // 转换为JSON字符串
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Declares no fields, so anything inside data is dropped during parsing.
     */
    public static class Data {
    }
}
