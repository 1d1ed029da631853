/*
 * Keeps a paged list of comments and replies for one EQ or effect item, and exposes it to the UI
 * with loading, more-data, message and error LiveData. Every network call goes to one of two cloud
 * backends, chosen by useEffectApi. Effect-backend replies are turned into the older
 * CommentListRes, AddCommentRes or BaseRes shapes, so the callbacks check one success code, 0.
 * Report and delete remove the item from the list already held, rather than reloading it. Set
 * eqId, and any other settings, before refreshing or posting, because an eqId of 0 or less makes
 * those calls return without calling back.
 */
package com.cynevan.musicbox.ui.device.viewmodel;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.CloudEffectAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.data.api.bean.effect.BaseEffectRes;
import com.cynevan.musicbox.data.api.bean.effect.CommentItem;
import com.cynevan.musicbox.data.api.bean.effect.CommentListReq;
import com.cynevan.musicbox.data.api.bean.effect.SubmitCommentReq;
import com.cynevan.musicbox.data.api.bean.effect.SubmitCommentRes;
import com.cynevan.musicbox.ui.device.model.AddCommentRes;
import com.cynevan.musicbox.ui.device.model.Comment;
import com.cynevan.musicbox.ui.device.model.CommentListRes;
import com.cynevan.musicbox.ui.device.model.Reply;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommentListViewModel extends ViewModel {
    private static final String TAG = "CommentListViewModel";
    /**
     * Sent to both backends as the page size. A page that comes back with at least this many items
     * is taken to mean more may follow: 10 items keeps hasMoreData true, 7 items sets it false.
     */
    private static final int PAGE_SIZE = 10;

    private MutableLiveData<List<Comment>> comments = new MutableLiveData<>();
    private MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    private MutableLiveData<Boolean> hasMoreData = new MutableLiveData<>();
    private MutableLiveData<String> message = new MutableLiveData<>();
    private MutableLiveData<String> error = new MutableLiveData<>();

    /**
     * The last page that was added to the list. A page-1 load resets it to 1, and it only moves
     * forward when a load-more page brings back items.
     */
    private int currentPage = 1;
    /**
     * 0 or less means unset. Loading and adding comments then return early without calling any
     * listener.
     */
    private int eqId = 0;
    /**
     * Only passed to the EQ backend. The effect backend takes no batch id.
     */
    private String batchId = "";
    /**
     * Only passed to the EQ backend.
     */
    private boolean isAdc = false;
    /**
     * Picks the backend for every load, add, report and delete call.
     */
    private boolean useEffectApi = false;

    public LiveData<List<Comment>> getComments() {
        return comments;
    }

    /**
     * Replaces the list reference. Load-more then appends to this same list instance in place.
     */
    public void setComments(List<Comment> data) {
        comments.setValue(data);
    }

    public LiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    public LiveData<Boolean> getHasMoreData() {
        return hasMoreData;
    }

    public LiveData<String> getMessage() {
        return message;
    }

    public LiveData<String> getError() {
        return error;
    }

    public void setEqId(int eqId) {
        this.eqId = eqId;
    }

    public void setIsAdc(boolean isAdc) {
        this.isAdc = isAdc;
    }

    /**
     * 设置是否使用云效果接口
     */
    public void setUseEffectApi(boolean useEffectApi) {
        this.useEffectApi = useEffectApi;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    /**
     * Loads page 1 and replaces the whole list. On any failure the list is emptied and paging
     * stops. If eqId is unset, loadComments returns without calling back, so isLoading is left
     * unchanged.
     */
    public void refreshComments() {
        loadComments(1, new OnCloudListener<CommentListRes>() {
            @Override
            public void onCloudResponse(CommentListRes res) {
                if (res != null && res.getCode() == 0) {
                    List<Comment> commentList = convertToComments(res.getData());
                    comments.setValue(commentList);
                    // A full first page means a second page may exist: 10 items gives true, 3
                    // items or null data gives false.
                    hasMoreData.setValue(res.getData() != null && res.getData().size() >= PAGE_SIZE);
                } else {
                    hasMoreData.setValue(false);
                    comments.setValue(new ArrayList<>());
                }
                isLoading.setValue(false);
            }

            @Override
            public void onCloudError(int code, String msg) {
                Log.e(TAG, "Failed to load comments: code=" + code + ", msg=" + msg);
                hasMoreData.setValue(false);
                comments.setValue(new ArrayList<>());
                isLoading.setValue(false);
            }
        });
    }

    /**
     * Loads page currentPage + 1 and appends it. It does nothing if eqId is unset, a load is in
     * progress, or the last result showed no more data.
     */
    public void loadMoreComments() {
        if (eqId <= 0) {
            isLoading.setValue(false);
            return;
        }
        Boolean loading = isLoading.getValue();
        Boolean hasMore = hasMoreData.getValue();

        // A null value counts as neither loading nor at the end. So a call before any refresh
        // still asks for page 2.
        if ((loading != null && loading) || (hasMore != null && !hasMore)) {
            // Sends the current loading flag again, or false when it was never set, before
            // leaving.
            isLoading.setValue(loading != null && loading);
            return;
        }

        // currentPage only changes in the success path, so a failed or empty page leaves it where
        // it was.
        int nextPage = currentPage + 1;
        loadComments(nextPage, new OnCloudListener<CommentListRes>() {
            @Override
            public void onCloudResponse(CommentListRes res) {
                if (res != null && res.getCode() == 0) {
                    List<Comment> newComments = convertToComments(res.getData());
                    if (!newComments.isEmpty()) {
                        List<Comment> currentComments = comments.getValue();
                        if (currentComments == null) {
                            currentComments = new ArrayList<>();
                        }

                        // Changes the list held by the LiveData in place, then sets it again so
                        // observers are told.
                        currentComments.addAll(newComments);
                        comments.setValue(currentComments);
                        // With currentPage 1 and 10 new items, currentPage becomes 2 and
                        // hasMoreData stays true. With 4 items it becomes 2 and hasMoreData
                        // becomes false.
                        currentPage = nextPage;
                        // getData() cannot be null here, because newComments being non-empty means
                        // the data list was non-null.
                        hasMoreData.setValue(res.getData().size() >= PAGE_SIZE);
                    } else {
                        // An empty page ends paging but keeps the items already loaded.
                        hasMoreData.setValue(false);
                    }
                } else {
                    hasMoreData.setValue(false);
                }
                isLoading.setValue(false);
            }

            @Override
            public void onCloudError(int code, String msg) {
                Log.e(TAG, "Failed to load more comments: code=" + code + ", msg=" + msg);
                // An error also ends paging. Only refreshComments sets hasMoreData true again.
                hasMoreData.setValue(false);
                isLoading.setValue(false);
            }
        });
    }

    /**
     * Sets isLoading to true and sends the request. The caller's listener has to clear isLoading
     * in both callbacks. Leaving early on an unset eqId happens before isLoading is set, and the
     * listener is not called.
     */
    private void loadComments(int page, OnCloudListener<CommentListRes> listener) {
        if (eqId <= 0) {
            Log.w(TAG, "EQ ID is not set");
            return;
        }

        isLoading.setValue(true);
        // A page-1 request resets the counter before the response arrives, so a later load-more
        // continues from page 1.
        if (page == 1) {
            currentPage = 1;
        }

        // 使用云效果接口
        if (useEffectApi) {
            CloudEffectAPI.getInstance().getCommentList(
                    new CommentListReq(eqId, page, PAGE_SIZE),
                    new OnCloudListener<com.cynevan.musicbox.data.api.bean.effect.CommentListRes>() {
                        @Override
                        public void onCloudResponse(com.cynevan.musicbox.data.api.bean.effect.CommentListRes effectRes) {
                            // 转换为旧格式
                            CommentListRes oldRes = new CommentListRes();
                            // A null effect response is reported as error -1, so callers only ever
                            // get a non-null CommentListRes.
                            if (effectRes == null) {
                                listener.onCloudError(-1, "Empty response");
                                return;
                            }
                            // Any effect code that isSuccessCode accepts becomes 0, because
                            // refresh and load-more treat only 0 as success. Other codes are
                            // passed through unchanged.
                            oldRes.setCode(BaseEffectRes.isSuccessCode(effectRes.getCode())
                                    ? 0 : effectRes.getCode());
                            oldRes.setMsg(effectRes.getMsg());

                            List<CommentListRes.CommentData> dataList = new ArrayList<>();
                            // With no data the result carries an empty list rather than null.
                            if (effectRes.getData() != null) {
                                // 转换CommentItem到CommentData
                                Gson gson = new Gson();
                                // Each CommentItem is turned into JSON and read back as
                                // CommentData. Gson matches fields by their JSON names, so fields
                                // with no counterpart keep their default values.
                                for (CommentItem item : effectRes.getData()) {
                                    String json = gson.toJson(item);
                                    CommentListRes.CommentData data =
                                        gson.fromJson(json, CommentListRes.CommentData.class);
                                    dataList.add(data);
                                }
                            }
                            oldRes.setData(dataList);
                            listener.onCloudResponse(oldRes);
                        }

                        @Override
                        public void onCloudError(int code, String msg) {
                            listener.onCloudError(code, msg);
                        }
                    });
        } else {
            // The EQ backend already returns CommentListRes, so the response goes to the listener
            // unchanged.
            CloudEQAPI.getInstance().getCommentList(isAdc, eqId, batchId, 0, PAGE_SIZE, page,
                    new OnCloudListener<CommentListRes>() {
                        @Override
                        public void onCloudResponse(CommentListRes response) {
                            // If the listener throws, for example while converting the data, the
                            // error goes to the same listener's onCloudError. That still resets
                            // the list and clears isLoading.
                            try {
                                listener.onCloudResponse(response);
                            } catch (Exception e) {
                                Log.e(TAG, "Error in loadComments response callback", e);
                                listener.onCloudError(-1, e.getMessage());
                            }
                        }

                        @Override
                        public void onCloudError(int code, String msg) {
                            // An exception in the error path is only logged. There is no other
                            // callback left to tell.
                            try {
                                listener.onCloudError(code, msg);
                            } catch (Exception e) {
                                Log.e(TAG, "Error in loadComments error callback", e);
                            }
                        }
                    });
        }
    }

    /**
     * Uses the batchId stored by setBatchId.
     */
    public void addComment(int parentId, String content, OnCloudListener<AddCommentRes> listener) {
        addComment(parentId, content, batchId, listener);
    }

    /**
     * Only reports the result to the caller's listener and does not add the new comment to the
     * list. If eqId is unset it returns without calling the listener. The batchId argument is only
     * used by the EQ backend.
     */
    public void addComment(int parentId, String content, String batchId, OnCloudListener<AddCommentRes> listener) {
        Log.d(TAG, "addComment: eqId=" + eqId + ", isAdc=" + isAdc + ", parentId=" + parentId);

        if (eqId <= 0) {
            Log.w(TAG, "EQ ID is not set");
            return;
        }

        // 使用云效果接口
        if (useEffectApi) {
            CloudEffectAPI.getInstance().submitComment(
                    new SubmitCommentReq(content, eqId, parentId),
                    new OnCloudListener<SubmitCommentRes>() {
                        @Override
                        public void onCloudResponse(SubmitCommentRes effectRes) {
                            // A null effect response becomes error -1 instead of a response
                            // object.
                            if (effectRes == null) {
                                listener.onCloudError(-1, "Empty response");
                                return;
                            }

                            // 转换为旧格式
                            AddCommentRes oldRes = new AddCommentRes();
                            // Same code mapping as for comment lists, so the caller can treat 0 as
                            // success.
                            oldRes.setCode(BaseEffectRes.isSuccessCode(effectRes.getCode())
                                    ? 0 : effectRes.getCode());
                            oldRes.setMsg(effectRes.getMsg());

                            // Without effect data, oldRes keeps no data. Otherwise the item is
                            // copied across by JSON field names.
                            if (effectRes.getData() != null) {
                                Gson gson = new Gson();
                                String json = gson.toJson(effectRes.getData());
                                AddCommentRes.CommentData data =
                                        gson.fromJson(json, AddCommentRes.CommentData.class);
                                oldRes.setData(data);
                            }

                            listener.onCloudResponse(oldRes);
                        }

                        @Override
                        public void onCloudError(int code, String msg) {
                            listener.onCloudError(code, msg);
                        }
                    });
        } else {
            // The EQ backend already returns AddCommentRes, so the caller's listener is passed
            // straight through.
            CloudEQAPI.getInstance().addComment(isAdc, eqId, batchId, parentId, content, listener);
        }
    }

    /**
     * 举报评论
     */
    public void reportComment(Comment comment, int position) {
        // Integer.parseInt throws NumberFormatException if the comment id is null or not numeric,
        // before any request is sent. On success the first top-level comment with the same id is
        // removed, and a copy of the list is published.
        isLoading.setValue(true);
        reportCommentById(Integer.parseInt(comment.getId()), new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes res) {
                isLoading.setValue(false);
                if (res != null && res.code == 0) {
                    List<Comment> currentComments = comments.getValue();
                    if (currentComments != null) {
                        // 通过 ID 查找并从列表中移除
                        Iterator<Comment> iterator = currentComments.iterator();
                        while (iterator.hasNext()) {
                            Comment c = iterator.next();
                            // Matching is by id, not by position, so the right item is removed
                            // even if the list shifted after the user tapped.
                            if (c.getId() != null && c.getId().equals(comment.getId())) {
                                iterator.remove();
                                break;
                            }
                        }
                        // 重新设置值以触发 Observer（因为 List 是新的引用）
                        List<Comment> newList = new ArrayList<>(currentComments);
                        comments.setValue(newList);
                    }
                    // The server message is shown even when no matching comment was in the list.
                    message.setValue(res.msg);
                } else {
                    error.setValue(res.msg);
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                isLoading.setValue(false);
                error.setValue(msg);
            }
        });
    }

    /**
     * 举报回复
     */
    public void reportReply(Comment parentComment, Reply reply, int parentPosition, int position) {
        // Removes the reply only if parentPosition and position still point at items with the same
        // ids as the ones reported. If the list has changed in the meantime, nothing is removed,
        // but the success message is still posted.
        isLoading.setValue(true);
        reportCommentById(Integer.parseInt(reply.getId()), new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes res) {
                isLoading.setValue(false);
                if (res != null && res.code == 0) {
                    List<Comment> currentComments = comments.getValue();
                    if (currentComments != null && parentPosition >= 0 && parentPosition < currentComments.size()) {
                        Comment parent = currentComments.get(parentPosition);
                        // Checks that the parent at parentPosition is still the same comment, by
                        // id.
                        if (parent != null && parent.getId() != null && parent.getId().equals(parentComment.getId())) {
                            List<Reply> replies = parent.getReplies();
                            if (replies != null && position >= 0 && position < replies.size()) {
                                Reply r = replies.get(position);
                                if (r != null && r.getId() != null && r.getId().equals(reply.getId())) {
                                    // 找到并移除该回复
                                    replies.remove(position);
                                    parent.setReplies(replies);
                                    
                                    // 触发 LiveData 更新
                                    List<Comment> newList = new ArrayList<>(currentComments);
                                    newList.set(parentPosition, parent);
                                    comments.setValue(newList);
                                }
                            }
                        }
                    }
                    message.setValue(res.msg);
                } else {
                    error.setValue(res.msg);
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                isLoading.setValue(false);
                error.setValue(msg);
            }
        });
    }

    /**
     * Works like reportComment, but uses the delete backend and then passes the result on to the
     * optional caller listener. The listener runs after the LiveData updates.
     */
    public void deleteComment(Comment comment, OnCloudListener<BaseRes> listener) {
        isLoading.setValue(true);
        deleteCommentById(Integer.parseInt(comment.getId()), new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes res) {
                isLoading.setValue(false);
                if (res != null && res.code == 0) {
                    List<Comment> currentComments = comments.getValue();
                    if (currentComments != null) {
                        // 通过 ID 查找并从列表中移除
                        Iterator<Comment> iterator = currentComments.iterator();
                        while (iterator.hasNext()) {
                            Comment c = iterator.next();
                            if (c != null && c.getId() != null && c.getId().equals(comment.getId())) {
                                iterator.remove();
                                break;
                            }
                        }
                        // The same list instance is set again. LiveData notifies observers on
                        // every setValue, even when the reference has not changed.
                        comments.setValue(currentComments);
                    }
                    message.setValue(res.msg);
                } else {
                    error.setValue(res.msg);
                }
                // The listener gets the raw result, including a non-zero code, after the message
                // or error has been posted.
                if (listener != null) {
                    listener.onCloudResponse(res);
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                isLoading.setValue(false);
                error.setValue(msg);
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }
        });
    }

    /**
     * Finds the parent by id, not by parentPosition, and removes the first reply in it with a
     * matching id. The list instance is changed in place.
     */
    public void deleteReply(Comment parentComment, Reply reply, int parentPosition, int position, OnCloudListener<BaseRes> listener) {
        isLoading.setValue(true);
        deleteCommentById(Integer.parseInt(reply.getId()), new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes res) {
                isLoading.setValue(false);
                if (res != null && res.code == 0) {
                    List<Comment> currentComments = comments.getValue();
                    if (currentComments != null) {
                        // 通过 ID 查找父评论并从其回复中移除
                        for (Comment comment : currentComments) {
                            if (comment != null && comment.getId() != null && comment.getId().equals(parentComment.getId())) {
                                // 在当前评论的回复列表中查找并移除
                                List<Reply> replies = comment.getReplies();
                                if (replies != null) {
                                    Iterator<Reply> iterator = replies.iterator();
                                    while (iterator.hasNext()) {
                                        Reply r = iterator.next();
                                        if (r != null && r.getId() != null && r.getId().equals(reply.getId())) {
                                            iterator.remove();
                                            break;
                                        }
                                    }
                                    // 更新评论的回复列表
                                    comment.setReplies(replies);
                                }
                                // Stops at the first parent with a matching id, whether or not the
                                // reply was found in it.
                                break;
                            }
                        }
                        // 重新设置值以触发 Observer
                        comments.setValue(currentComments);
                    }
                    message.setValue(res.msg);
                } else {
                    error.setValue(res.msg);
                }
                if (listener != null) {
                    listener.onCloudResponse(res);
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                isLoading.setValue(false);
                error.setValue(msg);
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }
        });
    }

    /**
     * 内部举报接口调用
     */
    private void reportCommentById(int commentId, OnCloudListener<BaseRes> listener) {
        if (!useEffectApi) {
            CloudEQAPI.getInstance().reportComment(isAdc, commentId, listener);
            return;
        }
        CloudEffectAPI.getInstance().reportComment(commentId, null, null, new OnCloudListener<BaseEffectRes>() {
            @Override
            public void onCloudResponse(BaseEffectRes res) {
                listener.onCloudResponse(toBaseRes(res));
            }

            @Override
            public void onCloudError(int code, String msg) {
                listener.onCloudError(code, msg);
            }
        });
    }

    /**
     * 内部删除接口调用
     */
    private void deleteCommentById(int commentId, OnCloudListener<BaseRes> listener) {
        if (!useEffectApi) {
            CloudEQAPI.getInstance().deleteComment(isAdc, commentId, listener);
            return;
        }
        CloudEffectAPI.getInstance().deleteComment(commentId, new OnCloudListener<BaseEffectRes>() {
            @Override
            public void onCloudResponse(BaseEffectRes res) {
                listener.onCloudResponse(toBaseRes(res));
            }

            @Override
            public void onCloudError(int code, String msg) {
                listener.onCloudError(code, msg);
            }
        });
    }

    /**
     * A null response gives -1 with "Empty response". A success code gives 0. Any other code is
     * kept along with the message.
     */
    private BaseRes toBaseRes(BaseEffectRes res) {
        if (res == null) {
            return BaseRes.create(-1, "Empty response");
        }
        int code = BaseEffectRes.isSuccessCode(res.getCode()) ? 0 : res.getCode();
        return BaseRes.create(code, res.getMsg());
    }

    /**
     * Builds UI Comment and Reply objects from the backend data. Null input gives an empty list.
     * When the author, or the person replied to, is the logged-in user, their name is replaced by
     * the fixed label 我.
     */
    private List<Comment> convertToComments(List<CommentListRes.CommentData> dataList) {
        List<Comment> commentList = new ArrayList<>();
        if (dataList == null) {
            return commentList;
        }
        
        // Read once for each conversion and compared by int equality with each userId.
        int myUserId = CloudAPI.getInstance().getLoginedUserId();
        for (CommentListRes.CommentData data : dataList) {
            Comment comment = new Comment();
            comment.setId(String.valueOf(data.getId()));
            
            // 如果是我的评论，显示"我"
            if (data.getUserId() == myUserId) {
                comment.setUserName("我");
            } else {
                comment.setUserName(data.getUserName());
            }
            
            comment.setUserId(data.getUserId());
            comment.setTime(data.getCreateTime());
            comment.setContent(data.getContent());
            comment.setLikeCount(data.getLikes());
            comment.setLiked(data.isLike());
            comment.setBatchId(data.getBatchId());
            comment.setUserAvatar(data.getUserAvatar());

            // With no reply list, the comment's replies are left unset. That is why report and
            // delete check for null replies.
            if (data.getList() != null) {
                List<Reply> replies = new ArrayList<>();
                for (CommentListRes.CommentData.ReplyData replyData : data.getList()) {
                    Reply reply = new Reply();
                    reply.setId(String.valueOf(replyData.getId()));
                    
                    // 如果是我的回复，显示"我"
                    if (replyData.getUserId() == myUserId) {
                        reply.setUserName("我");
                    } else {
                        reply.setUserName(replyData.getUserName());
                    }
                    
                    reply.setCreateTime(replyData.getCreateTime());
                    reply.setUpdateTime(replyData.getUpdateTime());
                    reply.setEqId(replyData.getEqId());
                    reply.setBatchId(replyData.getBatchId());
                    reply.setUserId(replyData.getUserId());
                    reply.setContent(replyData.getContent());
                    reply.setParentId(replyData.getParentId());
                    reply.setParentUserId(replyData.getParentUserId());
                    
                    // 如果被回复的是我，显示"我"
                    if (replyData.getParentUserId() != null && replyData.getParentUserId() == myUserId) {
                        reply.setParentUserName("我");
                    } else {
                        reply.setParentUserName(replyData.getParentUserName());
                    }
                    
                    reply.setLikeCount(replyData.getLikes());
                    reply.setLiked(replyData.isLike());
                    reply.setPid(replyData.getPid());
                    reply.setVid(replyData.getVid());
                    reply.setStatus(replyData.getStatus());
                    reply.setUserAvatar(replyData.getUserAvatar());
                    reply.setCreateBy(replyData.getCreateBy());
                    reply.setUpdateBy(replyData.getUpdateBy());
                    reply.setRemark(replyData.getRemark());
                    reply.setContentSource(replyData.getContentSource());
                    reply.setImgs(replyData.getImgs());
                    replies.add(reply);
                }
                comment.setReplies(replies);
            }
            
            commentList.add(comment);
        }
        return commentList;
    }
}
