/*
 * Keeps the base report-type fields but parses through BaseEffectRes.parse, so malformed JSON
 * gives null instead of an exception.
 */
package com.cynevan.musicbox.data.api.bean.effect;

/**
 * 音效举报类型响应，格式与 EQ 接口相同，所以直接沿用 base.model.ReportTypeRes 的字段。
 */
public class ReportTypeRes extends com.cynevan.musicbox.base.model.ReportTypeRes {

    public static ReportTypeRes fromJson(String json) {
        return BaseEffectRes.parse(json, ReportTypeRes.class);
    }
}
