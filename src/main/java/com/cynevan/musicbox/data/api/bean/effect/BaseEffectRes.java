/*
 * Base for effect-API responses: each subclass adds a data field and a fromJson that delegates to
 * parse, and success is judged from code alone.
 */
package com.cynevan.musicbox.data.api.bean.effect;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.cynevan.musicbox.manager.device.LogUtil;

/**
 * 音效接口的基础响应 {code, msg}。音效接口成功时返回 200，旧 EQ 接口返回 0，两者都算成功。
 */
public class BaseEffectRes {
    public static final int CODE_SUCCESS = 200;

    private int code;
    private String msg;

    /**
     * code 为 0 或 200 时返回 true。
     */
    public static boolean isSuccessCode(int code) {
        return code == 0 || code == CODE_SUCCESS;
    }

    public boolean isSuccess() {
        return isSuccessCode(code);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public static BaseEffectRes fromJson(String json) {
        return parse(json, BaseEffectRes.class);
    }

    /**
     * 供各响应类的 fromJson 共用。空串返回 null；不是合法 JSON 时记日志并返回 null，
     * 调用方把 null 当作空响应处理。
     */
    protected static <T> T parse(String json, Class<T> clazz) {
        try {
            // Gson fills code, msg and any subclass fields by reflection; if the JSON has no code,
            // the field stays 0, which isSuccessCode counts as success.
            return new Gson().fromJson(json, clazz);
        } catch (JsonParseException e) {
            LogUtil.e("音效接口响应解析失败: " + e.getMessage());
            return null;
        }
    }
}
