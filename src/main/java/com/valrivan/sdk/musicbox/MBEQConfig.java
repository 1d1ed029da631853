/*
 * Equalizer setting that pairs an MBEQTag with an array of MBEQParam bands and an integer offset,
 * and turns itself into JSON with Gson.
 */
package com.valrivan.sdk.musicbox;

import com.google.gson.Gson;
import com.cynevan.musicbox.manager.device.cb.MBEQTag;

/**
 * EQ配置
 */
public class MBEQConfig {

    public MBEQConfig(MBEQTag tag, MBEQParam[] params, int offset) {
        this.tag = tag;
        // Keeps the caller's array itself, so later edits to that array show up in this config.
        this.params = params;
        this.offset = offset;
    }

    public MBEQTag tag;
    public int offset;
    public MBEQParam[] params;  // 参数数组

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    public String params2JsonString() {
        // Returns "[]" for null params, so callers get a JSON array string instead of Gson's
        // "null".
        if (params == null) return "[]";
        return new Gson().toJson(params);
    }

    public void MBEQParam() {

    }
}
