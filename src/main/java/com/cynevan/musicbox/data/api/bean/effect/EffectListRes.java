/*
 * Parses a list of effects; unlike the other list responses shown, it also has setData, so code
 * can build an instance and set its list directly.
 */
package com.cynevan.musicbox.data.api.bean.effect;

import java.util.List;

/**
 * 音效列表响应 {code, msg, data: [EffectItem]}。
 */
public class EffectListRes extends BaseEffectRes {
    private List<EffectItem> data;

    public EffectListRes() {
    }

    public List<EffectItem> getData() {
        return data;
    }

    public void setData(List<EffectItem> data) {
        this.data = data;
    }

    public static EffectListRes fromJson(String json) {
        return parse(json, EffectListRes.class);
    }
}
