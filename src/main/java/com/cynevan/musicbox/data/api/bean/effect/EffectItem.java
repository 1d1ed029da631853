/*
 * Mutable effect model that Gson fills from API responses and that app code then edits through
 * setters for names, counts, like and collect flags, and parameter rows. Every numeric field is
 * boxed, so a missing value stays null, and unboxing a getter such as getLikes without a null
 * check throws NullPointerException. pid, vid and type have setters but no getters, so they are
 * only written so they can be serialized back out.
 */
package com.cynevan.musicbox.data.api.bean.effect;

import java.util.List;
import java.util.Map;

/**
 * 一条音效（预设、自定义、在线或分享）。数值字段用 Integer，接口未返回时为 null。
 * 音效参数在 effectParamsList 中，每行一个模块（如 "eq"），参数为 JSON 文本。
 */
public class EffectItem {
    private Integer id;
    private Integer tag;
    private String title;
    private String nameCn;
    private String nameEn;
    private String description;
    private String img;
    private String pid;
    private String vid;
    private String type;
    private String createTime;
    /**
     * 作者信息，例如 {"id": 1, "nickName": "..."}。
     */
    private Map<String, Object> userInfo;
    private Integer watching;
    private Integer likes;
    private Integer collects;
    private Integer commentsNum;
    /**
     * 1 表示当前用户已点赞 / 已收藏。
     */
    private Integer isLike;
    /**
     * Same convention as isLike; null means the response did not include it.
     */
    private Integer isCollect;
    /**
     * Null, not an empty list, when the response omits it.
     */
    private List<EffectParamsRow> effectParamsList;

    /**
     * Lets app code create an item and fill it through setters before serializing it.
     */
    public EffectItem() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getTag() {
        return tag;
    }

    public void setTag(Integer tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public String getNameCn() {
        return nameCn;
    }

    public void setNameCn(String nameCn) {
        this.nameCn = nameCn;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getDescription() {
        return description;
    }

    public String getImg() {
        return img;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreateTime() {
        return createTime;
    }

    public Map<String, Object> getUserInfo() {
        return userInfo;
    }

    public Integer getWatching() {
        return watching;
    }

    public Integer getLikes() {
        return likes;
    }

    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    public Integer getCollects() {
        return collects;
    }

    public void setCollects(Integer collects) {
        this.collects = collects;
    }

    public Integer getCommentsNum() {
        return commentsNum;
    }

    public Integer getIsLike() {
        return isLike;
    }

    public void setIsLike(Integer isLike) {
        this.isLike = isLike;
    }

    public Integer getIsCollect() {
        return isCollect;
    }

    public void setIsCollect(Integer isCollect) {
        this.isCollect = isCollect;
    }

    public List<EffectParamsRow> getEffectParamsList() {
        return effectParamsList;
    }

    public void setEffectParamsList(List<EffectParamsRow> effectParamsList) {
        this.effectParamsList = effectParamsList;
    }
}
