/*
 * Holds a report on a comment: the comment id in the field commentsId, plus content text and a
 * type string.
 */
package com.cynevan.musicbox.data.api.bean.effect;

public class ReportCommentReq {
    public Integer commentsId;
    public String content;
    public String type;
    public ReportCommentReq(){}
    public ReportCommentReq(Integer commentsId, String content, String type) {
        this.commentsId = commentsId;
        this.content = content;
        this.type = type;
    }
}
