/*
 * Holds a report on a shared effect. Unlike ReportCommentReq, its constructor takes content first
 * and the id second.
 */
package com.cynevan.musicbox.data.api.bean.effect;

public class ReportShareEffectReq {
    public String content;
    public Integer effectId;
    public String type;
    public ReportShareEffectReq(){}
    public ReportShareEffectReq(String content, Integer effectId, String type) {
        this.content = content;
        this.effectId = effectId;
        this.type = type;
    }
}
