/*
 * Holds the parsed reply of the online, shared and favourite EQ list requests: code and msg carry
 * the status, and data carries the entries. A Data object plays one of two roles: either a single
 * shared EQ with its curve parameters, counters and author, or a product group whose
 * shareEqInfoList holds the EQ entries as Data again. At the top level only data can be read.
 * Inside Data, only the like and collect counts and flags can be changed.
 */
package com.cynevan.musicbox.ui.device.model;

import java.util.List;

/**
 * 在线 / 分享 / 收藏 EQ 列表的响应 {code, msg, data: [Data]}。
 * 分组接口（我的分享、我的收藏）的每个 Data 是一个产品分组：nameCn/nameEn/pid/vid 与组内的 shareEqInfoList。
 */
public class ShareEQDataRes {
    private int code;
    private String msg;
    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    /**
     * 一条分享 EQ：曲线参数（freqs/gains/qs/filterTypes、offset、channelNum）、互动计数与作者信息。
     * isLike / isCollect 为 1 表示当前用户已点赞 / 已收藏。
     */
    public static class Data {
        private int id;
        private int userId;
        private String title;
        private String description;
        private String img;
        private String createTime;
        /**
         * These lists use boxed element types, so reading a null element into a double or int
         * throws NullPointerException.
         */
        private List<Double> freqs;
        private List<Double> gains;
        private List<Double> qs;
        private List<Integer> filterTypes;
        private float offset;
        private int channelNum;
        private int watching;
        private int likes;
        private int collects;
        private int commentsNum;
        private int reports;
        private int isLike;
        private int isCollect;
        private UserInfo userInfo;
        private String nameCn;
        private String nameEn;
        private String pid;
        private String vid;
        /**
         * Nesting reuses Data, so a group and an entry share one shape; the getter returns this
         * same list, so edits made through it change this object.
         */
        private List<Data> shareEqInfoList;

        public int getId() {
            return id;
        }

        public int getUserId() {
            return userId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImg() {
            return img;
        }

        public String getCreateTime() {
            return createTime;
        }

        public List<Double> getFreqs() {
            return freqs;
        }

        public List<Double> getGains() {
            return gains;
        }

        public List<Double> getQs() {
            return qs;
        }

        public List<Integer> getFilterTypes() {
            return filterTypes;
        }

        public float getOffset() {
            return offset;
        }

        public int getChannelNum() {
            return channelNum;
        }

        public int getWatching() {
            return watching;
        }

        public int getLikes() {
            return likes;
        }

        /**
         * The four setters change this entry in place; a count and its matching flag (likes with
         * isLike, collects with isCollect) are separate fields, so one update needs both setters.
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

        public int getCommentsNum() {
            return commentsNum;
        }

        public int getReports() {
            return reports;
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

        public UserInfo getUserInfo() {
            return userInfo;
        }

        public String getNameCn() {
            return nameCn;
        }

        public String getNameEn() {
            return nameEn;
        }

        public String getPid() {
            return pid;
        }

        public String getVid() {
            return vid;
        }

        public List<Data> getShareEqInfoList() {
            return shareEqInfoList;
        }
    }

    /**
     * 分享者信息。
     */
    public static class UserInfo {
        private int id;
        private String nickName;

        public int getId() {
            return id;
        }

        public String getNickName() {
            return nickName;
        }
    }
}
