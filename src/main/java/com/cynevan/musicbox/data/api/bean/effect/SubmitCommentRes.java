/*
 * data is null when the response omits it, so isSuccess alone does not guarantee that a new
 * comment object is present.
 */
package com.cynevan.musicbox.data.api.bean.effect;

/**
 * 发表音效评论的响应 {code, msg, data: CommentItem}，data 为新评论（含 id、batchId）。
 */
public class SubmitCommentRes extends BaseEffectRes {
    private CommentItem data;

    public CommentItem getData() {
        return data;
    }

    public static SubmitCommentRes fromJson(String json) {
        return parse(json, SubmitCommentRes.class);
    }
}
