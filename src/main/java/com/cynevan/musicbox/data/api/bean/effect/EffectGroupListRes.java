/*
 * Parses a paged list of effect groups; data is null when it is missing, and parse returns null
 * for malformed JSON.
 */
package com.cynevan.musicbox.data.api.bean.effect;

import java.util.List;

/**
 * 分组音效列表响应（我的分享 / 我的收藏，分页）{code, msg, data: [EffectGroup]}。
 */
public class EffectGroupListRes extends BaseEffectRes {
    private List<EffectGroup> data;

    public List<EffectGroup> getData() {
        return data;
    }

    public static EffectGroupListRes fromJson(String json) {
        return parse(json, EffectGroupListRes.class);
    }
}
