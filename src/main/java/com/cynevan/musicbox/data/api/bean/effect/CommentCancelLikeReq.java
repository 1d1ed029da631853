/*
 * Holds the id of one comment; the empty constructor leaves it null.
 */
package com.cynevan.musicbox.data.api.bean.effect;

public class CommentCancelLikeReq {
    public Integer commentId;
    public CommentCancelLikeReq(){}
    public CommentCancelLikeReq(Integer commentId) {
        this.commentId = commentId;
    }
}
