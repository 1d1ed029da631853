/*
 * Holds comment fields only for Gson and has no accessors, so its data can only be read by
 * serializing it again.
 */
package com.cynevan.musicbox.data.api.bean.effect;

import java.util.List;

/**
 * 音效评论（或其回复）。字段名与 ui.device.model.CommentListRes.CommentData / ReplyData 相同，
 * CommentListViewModel 经 Gson 转成旧格式；回复在 list 中。
 */
public class CommentItem {
    private int id;
    private int userId;
    private String userName;
    private String userAvatar;
    private String createTime;
    private String updateTime;
    private int eqId;
    private String batchId;
    private String content;
    private int parentId;
    /**
     * Boxed, so a comment without a parent user keeps null here instead of 0.
     */
    private Integer parentUserId;
    private String parentUserName;
    private int likes;
    private boolean isLike;
    private String pid;
    private String vid;
    private String status;
    private String createBy;
    private String updateBy;
    private String remark;
    private String contentSource;
    private String imgs;
    /**
     * Replies nest inside the same type.
     */
    private List<CommentItem> list;
}
