/*
 * Holds an effect id with pageNum and pageSize, all boxed Integers, so any of them can be left
 * null.
 */
package com.cynevan.musicbox.data.api.bean.effect;

public class CommentListReq {
    public Integer effectId;
    public Integer pageNum;
    public Integer pageSize;
    public CommentListReq(){}
    public CommentListReq(Integer effectId, Integer pageNum, Integer pageSize) {
        this.effectId = effectId;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
    }
}
