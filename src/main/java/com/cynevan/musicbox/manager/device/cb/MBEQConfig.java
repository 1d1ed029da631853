/*
 * Describes one equalizer preset: a tag, an array of per-band parameters and an integer offset.
 * Both methods serialize it to JSON with Gson.
 */
package com.cynevan.musicbox.manager.device.cb;

import com.google.gson.Gson;

public class MBEQConfig {
    public MBEQTag tag;
    public MBEQParam[] params;
    public int offset;

    public MBEQConfig(MBEQTag tag, MBEQParam[] params, int offset) {
        this.tag = tag;
        this.params = params;
        this.offset = offset;
    }

    /**
     * Gson writes the public fields, with the tag written as its enum constant name.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }

    public String params2JsonString() {
        if (params == null) {
            // Returns an empty JSON array in place of the "null" that Gson would produce.
            return "[]";
        }
        return new Gson().toJson(params);
    }

    public void MBEQParam() {
    }
}
