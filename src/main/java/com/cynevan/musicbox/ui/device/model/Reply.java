/*
 * Holds one reply as a mutable bean. Every field has a setter, but only some have getters. Fields
 * without a getter, such as eqId, parentId, pid, vid, status and updateTime, can be written from
 * outside but not read back through this class. No setter validates or copies its input.
 */
package com.cynevan.musicbox.ui.device.model;

/**
 * 评论下的一条回复（界面模型），由 CommentListRes.CommentData.ReplyData 逐字段复制而来，id 保存为字符串。
 */
public class Reply {
    /**
     * The id is held as a string, so compare ids with equals rather than ==.
     */
    private String id;
    private String batchId;
    /**
     * eqId and parentId are primitives, so an unset value is 0.
     */
    private int eqId;
    private int userId;
    private String userName;
    private String userAvatar;
    private int parentId;
    /**
     * Boxed. Check for null before using it as an int, since unboxing null throws
     * NullPointerException.
     */
    private Integer parentUserId;
    private String parentUserName;
    private String content;
    private String createTime;
    private String updateTime;
    /**
     * likeCount and liked are separate. setLiked leaves likeCount unchanged, so a like toggle must
     * update both.
     */
    private int likeCount;
    private boolean liked;
    private String pid;
    private String vid;
    private String status;
    private String createBy;
    private String updateBy;
    private String remark;
    private String contentSource;
    /**
     * Held as the raw string given to setImgs; no splitting or parsing is done here.
     */
    private String imgs;

    public Reply() {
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

    public void setEqId(int eqId) {
        this.eqId = eqId;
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

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public Integer getParentUserId() {
        return parentUserId;
    }

    public void setParentUserId(Integer parentUserId) {
        this.parentUserId = parentUserId;
    }

    public String getParentUserName() {
        return parentUserName;
    }

    public void setParentUserName(String parentUserName) {
        this.parentUserName = parentUserName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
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

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public void setUpdateBy(String updateBy) {
        this.updateBy = updateBy;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setContentSource(String contentSource) {
        this.contentSource = contentSource;
    }

    public void setImgs(String imgs) {
        this.imgs = imgs;
    }
}
