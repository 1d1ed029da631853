/*
 * Mutable view state for one top-level comment: display fields, its reply list and reply-expansion
 * state. Every member is a plain getter or setter with no checks, so null text or a null reply
 * list passes through unchanged.
 */
package com.cynevan.musicbox.ui.device.model;

import java.util.List;

/**
 * 评论列表中的一条主评论（界面模型，可修改）。由 CommentListRes.CommentData 转换而来，
 * id 保存为字符串；expanded / displayedReplyCount 记录回复的展开状态，null 表示按默认条数显示。
 */
public class Comment {
    private String id;
    private String batchId;
    /**
     * A primitive, so an unset user id reads as 0, not null.
     */
    private int userId;
    private String userName;
    private String nickname;
    private String userAvatar;
    private String time;
    private String content;
    /**
     * likeCount and liked are separate. setLiked does not touch likeCount, so a like toggle must
     * update both.
     */
    private int likeCount;
    private boolean liked;
    /**
     * Stored by reference. setReplies does not copy, so later changes to the list passed in show
     * up here.
     */
    private List<Reply> replies;
    private boolean expanded;
    /**
     * Boxed. Check for null before using it as an int, since unboxing null throws
     * NullPointerException.
     */
    private Integer displayedReplyCount;

    public Comment() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public List<Reply> getReplies() {
        return replies;
    }

    public void setReplies(List<Reply> replies) {
        this.replies = replies;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public Integer getDisplayedReplyCount() {
        return displayedReplyCount;
    }

    public void setDisplayedReplyCount(Integer displayedReplyCount) {
        this.displayedReplyCount = displayedReplyCount;
    }
}
