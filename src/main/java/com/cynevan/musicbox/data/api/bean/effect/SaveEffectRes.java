package com.cynevan.musicbox.data.api.bean.effect;

/**
 * 保存自定义音效 / 创建分享的响应 {code, msg, data: EffectItem}，data 带新分配的 id 与 tag。
 */
public class SaveEffectRes extends BaseEffectRes {
    private EffectItem data;

    public EffectItem getData() {
        return data;
    }

    public static SaveEffectRes fromJson(String json) {
        return parse(json, SaveEffectRes.class);
    }
}
