/*
 * Flattened view model for one shared EQ card: the author's nick name and the image URL sit
 * directly on the item instead of in nested objects. Everything is fixed at construction except
 * the like and collect counts and their flags, which have setters.
 */
package com.cynevan.musicbox.ui.device.view;

/**
 * 分享 / 在线 EQ 列表中的一张卡片，不是 View。字段从 ShareEQDataRes.Data 复制；
 * isLike / isCollect 为 1 表示已点赞 / 已收藏。
 */
public class DeviceShareEQItem {
    private int id;
    private String title;
    private String description;
    private String imageUrl;
    private String nickName;
    private String createTime;
    private int watching;
    private int likes;
    private int collects;
    private int reports;
    private int isLike;
    private int isCollect;
    private int userId;
    private int commentsNum;

    /**
     * id is followed by five strings and then eight int parameters back to back, so two swapped
     * ints still compile; keep every call in exactly this order.
     */
    public DeviceShareEQItem(int id, String title, String description, String imageUrl, String nickName,
                             String createTime, int watching, int likes, int collects, int reports,
                             int isLike, int isCollect, int userId, int commentsNum) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.nickName = nickName;
        this.createTime = createTime;
        this.watching = watching;
        this.likes = likes;
        this.collects = collects;
        this.reports = reports;
        this.isLike = isLike;
        this.isCollect = isCollect;
        this.userId = userId;
        this.commentsNum = commentsNum;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getNickName() {
        return nickName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getWatching() {
        return watching;
    }

    public int getLikes() {
        return likes;
    }

    /**
     * The counts and the isLike / isCollect flags are separate fields, so a local toggle must
     * update both.
     */
    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getCollects() {
        return collects;
    }

    public void setCollects(int collects) {
        this.collects = collects;
    }

    public int getIsLike() {
        return isLike;
    }

    public void setIsLike(int isLike) {
        this.isLike = isLike;
    }

    public int getIsCollect() {
        return isCollect;
    }

    public void setIsCollect(int isCollect) {
        this.isCollect = isCollect;
    }

    public int getUserId() {
        return userId;
    }

    public int getCommentsNum() {
        return commentsNum;
    }
}
