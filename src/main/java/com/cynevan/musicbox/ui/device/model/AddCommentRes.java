/*
 * Gson target for the add-comment response. Gson fills fields by matching names, and the nested
 * CommentData exposes the new comment's ids through getters only.
 */
package com.cynevan.musicbox.ui.device.model;

import com.google.gson.Gson;

/**
 * EQ 接口发表评论的响应 {code, msg, data: CommentData}，data 为新评论的 id 与 batchId。
 */
public class AddCommentRes {
    private int code;
    private String msg;
    private CommentData data;

    /**
     * Gson uses this no-argument constructor to create the object before filling its fields.
     */
    public AddCommentRes() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public CommentData getData() {
        return data;
    }

    public void setData(CommentData data) {
        this.data = data;
    }

    /**
     * JSON 格式错误时 Gson 抛出 JsonSyntaxException；空串返回 null。
     */
    public static AddCommentRes fromJson(String json) {
        return new Gson().fromJson(json, AddCommentRes.class);
    }

    public static class CommentData {
        /**
         * Fields missing from the JSON keep Java defaults: id 0 and batchId null.
         */
        private int id;
        private String batchId;

        public int getId() {
            return id;
        }

        public String getBatchId() {
            return batchId;
        }
    }
}
