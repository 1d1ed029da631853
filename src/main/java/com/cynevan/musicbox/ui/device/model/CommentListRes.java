/*
 * Gson target for a comment-list response: code, msg and a list of CommentData. Each CommentData
 * holds its replies as ReplyData under the JSON key list. The nested classes have getters only, so
 * after fromJson their values change only through reflection. Only the outer fields have setters.
 */
package com.cynevan.musicbox.ui.device.model;

import com.google.gson.Gson;

import java.util.List;

/**
 * EQ 接口的评论列表响应 {code, msg, data: [CommentData]}。音效接口的评论经 Gson 转成同样的格式，
 * 所以 CommentData / ReplyData 的字段名与 data.api.bean.effect.CommentItem 相同。
 */
public class CommentListRes {
    /**
     * A primitive, so it reads 0 when the JSON has no code.
     */
    private int code;
    private String msg;
    /**
     * Null when the JSON has no data key or data is null. An empty array gives an empty list.
     */
    private List<CommentData> data;

    /**
     * Gson uses this no-argument constructor before filling fields by name.
     */
    public CommentListRes() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<CommentData> getData() {
        return data;
    }

    public void setData(List<CommentData> data) {
        this.data = data;
    }

    /**
     * JSON 格式错误时 Gson 抛出 JsonSyntaxException；空串返回 null。
     */
    public static CommentListRes fromJson(String json) {
        return new Gson().fromJson(json, CommentListRes.class);
    }

    /**
     * 一条主评论，回复在 list 中。
     */
    public static class CommentData {
        /**
         * The int and boolean fields default to 0 and false when the JSON leaves them out, so a
         * missing likes value reads as zero likes.
         */
        private int id;
        private int userId;
        private String userName;
        private String userAvatar;
        private String createTime;
        private String batchId;
        private String content;
        private int likes;
        /**
         * Gson matches the field name, so the JSON key must be isLike. The getter, also named
         * isLike(), plays no part in parsing.
         */
        private boolean isLike;
        /**
         * Replies come from the JSON key list. This is null when the key is absent.
         */
        private List<ReplyData> list;

        public int getId() {
            return id;
        }

        public int getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserAvatar() {
            return userAvatar;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getBatchId() {
            return batchId;
        }

        public String getContent() {
            return content;
        }

        public int getLikes() {
            return likes;
        }

        public boolean isLike() {
            return isLike;
        }

        public List<ReplyData> getList() {
            return list;
        }

        /**
         * 一条回复。parentUserId 为被回复者，回复主评论时可能为 null。
         */
        public static class ReplyData {
            /**
             * Static, so Gson can create it without an enclosing CommentData instance.
             */
            private int id;
            private int userId;
            private String userName;
            private String userAvatar;
            private String createTime;
            private String updateTime;
            private int eqId;
            private String batchId;
            private String content;
            /**
             * An int, so an absent parentId reads 0. parentUserId below is boxed, so its absence
             * stays null.
             */
            private int parentId;
            private Integer parentUserId;
            private String parentUserName;
            private int likes;
            /**
             * As in CommentData, the JSON key must be isLike, and it defaults to false when
             * absent.
             */
            private boolean isLike;
            private String pid;
            private String vid;
            private String status;
            private String createBy;
            private String updateBy;
            private String remark;
            private String contentSource;
            /**
             * Kept as the single raw string sent; nothing here splits it.
             */
            private String imgs;

            public int getId() {
                return id;
            }

            public int getUserId() {
                return userId;
            }

            public String getUserName() {
                return userName;
            }

            public String getUserAvatar() {
                return userAvatar;
            }

            public String getCreateTime() {
                return createTime;
            }

            public String getUpdateTime() {
                return updateTime;
            }

            public int getEqId() {
                return eqId;
            }

            public String getBatchId() {
                return batchId;
            }

            public String getContent() {
                return content;
            }

            public int getParentId() {
                return parentId;
            }

            public Integer getParentUserId() {
                return parentUserId;
            }

            public String getParentUserName() {
                return parentUserName;
            }

            public int getLikes() {
                return likes;
            }

            public boolean isLike() {
                return isLike;
            }

            public String getPid() {
                return pid;
            }

            public String getVid() {
                return vid;
            }

            public String getStatus() {
                return status;
            }

            public String getCreateBy() {
                return createBy;
            }

            public String getUpdateBy() {
                return updateBy;
            }

            public String getRemark() {
                return remark;
            }

            public String getContentSource() {
                return contentSource;
            }

            public String getImgs() {
                return imgs;
            }
        }
    }
}
