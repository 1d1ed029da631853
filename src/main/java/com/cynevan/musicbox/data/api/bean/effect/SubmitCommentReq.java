/*
 * Holds comment text with an effectId and a parentId, both boxed Integers that a caller may leave
 * null.
 */
package com.cynevan.musicbox.data.api.bean.effect;

public class SubmitCommentReq {
    public String content;
    public Integer effectId;
    public Integer parentId;
    public SubmitCommentReq(){}
    public SubmitCommentReq(String content, Integer effectId, Integer parentId) {
        this.content = content;
        this.effectId = effectId;
        this.parentId = parentId;
    }
}
