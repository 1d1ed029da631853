/*
 * Parses the effect comment list; getData returns null when the response has no data, so callers
 * must check it.
 */
package com.cynevan.musicbox.data.api.bean.effect;

import java.util.List;

/**
 * 音效评论列表响应 {code, msg, data: [CommentItem]}。与 ui.device.model.CommentListRes（EQ 接口）不同。
 */
public class CommentListRes extends BaseEffectRes {
    private List<CommentItem> data;

    public List<CommentItem> getData() {
        return data;
    }

    public static CommentListRes fromJson(String json) {
        return parse(json, CommentListRes.class);
    }
}
