/*
 * Pairs a batchId string with a comment id, and both stay null under the empty constructor.
 */
package com.cynevan.musicbox.data.api.bean.effect;

public class CommentLikeReq {
    public String batchId;
    public Integer commentId;
    public CommentLikeReq(){}
    public CommentLikeReq(String batchId, Integer commentId) {
        this.batchId = batchId;
        this.commentId = commentId;
    }
}
