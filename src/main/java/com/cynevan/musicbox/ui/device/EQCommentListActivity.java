/*
 * Shows the comments for one sound effect and lets the user post comments and replies, like or
 * unlike them, delete them and report them, with the list and loading state held in
 * CommentListViewModel. initView builds the list, the pull-to-refresh and the reply popup, and
 * initData reads the intent extras, configures the ViewModel, subscribes to its LiveData and
 * starts the first refresh. The ViewModel is assigned only in initData, so refreshing, loading
 * more and batch-id lookup depend on it having run. Adapter callbacks arrive through the
 * OnCommentActionListener methods, which open the shared reply popup, call the ViewModel, or call
 * CloudEQAPI or CloudEffectAPI directly for likes. The popup's target comment and reply are kept
 * in fields between showReplyDialog and sendReply.
 */
package com.cynevan.musicbox.ui.device;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.CloudEffectAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.data.api.bean.UserRes;
import com.cynevan.musicbox.data.api.bean.effect.BaseEffectRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.ui.device.adapter.CommentListAdapter;
import com.cynevan.musicbox.ui.device.model.AddCommentRes;
import com.cynevan.musicbox.ui.device.model.Comment;
import com.cynevan.musicbox.ui.device.model.Reply;
import com.cynevan.musicbox.ui.device.viewmodel.CommentListViewModel;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 评论列表Activity
 * 用于显示和管理音效社区中的评论
 * 
 * 功能：
 * 1. 显示评论列表（懒加载，默认3条回复，每次加载3条更多）
 * 2. 支持评论点赞/取消点赞
 * 3. 支持评论回复
 * 4. 支持下拉刷新
 * 5. 调用点赞接口时传递isAdc、评论ID、batchId参数
 * 
 * 逻辑：
 * - 从Intent接收 isAdc(boolean)、eq_id(int)、batch_id(String)、use_effect_api(boolean)
 * - 使用 use_effect_api 参数判断调用 CloudEffectAPI 还是 CloudEQAPI
 * - 点赞接口：根据点赞状态调用 likeComment 或 unlikeComment
 */
public class EQCommentListActivity extends BaseActivity implements CommentListAdapter.OnCommentActionListener {
    
    /**
     * Uses a LinearLayoutManager set in initView; the scroll listener casts to that type to find
     * the last visible row.
     */
    private RecyclerView recyclerView;           // 评论列表RecyclerView
    private CommentListAdapter adapter;          // 评论列表适配器
    private SwipeRefreshLayout swipeRefreshLayout;  // 下拉刷新布局
    /**
     * Tapping it opens the reply popup with an id-less comment, which sendReply treats as a new
     * top-level comment.
     */
    private TextView tvCommentInput;             // 底部静态输入框
    
    /**
     * Created in initData, not initView, so any code path reaching it before initData would find
     * it null.
     */
    private CommentListViewModel viewModel;      // ViewModel管理评论列表数据和状态
    
    // 回复弹窗相关
    private PopupWindow replyPopupWindow;        // 回复输入弹窗
    /**
     * Belongs to popupView, not the activity layout, so its window token exists only while the
     * popup is showing.
     */
    private EditText etReplyContent;             // 回复输入框
    private View popupView;                       // 回复弹窗根视图
    
    // 评论回复相关状态
    private Comment currentReplyComment;         // 当前正在回复的评论
    /**
     * Null when the popup targets a comment or a new top-level comment; set when the user answers
     * a specific reply, which changes the parent id chosen in sendReply.
     */
    private Reply currentReplyToReply;           // 当前正在回复的回复对象
    
    /**
     * Checked with hasMoreData by the scroll listener before it asks for more comments.
     */
    private boolean isLoading = false;           // 是否正在加载
    /**
     * Mirrors the ViewModel's hasMoreData LiveData; a null value from the ViewModel is stored as
     * false, which stops further paging.
     */
    private boolean hasMoreData = true;          // 是否还有更多数据
    
    /**
     * Read from the "eq_id" extra with 0 as default; values of 0 or below are only logged and
     * still passed to the ViewModel.
     */
    private int eqId = 0;                         // 音效ID
    /**
     * Overwritten in initData by the "batch_id" extra, which can be null; the ViewModel receives
     * it only when it is non-null.
     */
    private String batchId = "";                  // 批次ID
    private int currentUserId = 0;                // 当前登录用户ID
    private boolean isAdc = false;                // 是否为ADC
    /**
     * From the "use_effect_api" extra; chooses CloudEffectAPI over CloudEQAPI for likes and is
     * also passed to the ViewModel.
     */
    private boolean useEffectApi = false;
    /**
     * Replies a collapsed comment is counted as showing; added to MORE_REPLY_COUNT on the first
     * expand.
     */
    private static final int DEFAULT_REPLY_COUNT = 3;
    /**
     * Step added to the displayed reply count on each further expand.
     */
    private static final int MORE_REPLY_COUNT = 3;
    
    @Override
    public int getLayoutID() {
        return R.layout.activity_eqcomment_list;
    }
    
    /**
     * Runs before initData fills viewModel, so nothing here touches the ViewModel directly; the
     * listeners it installs reach it only later, when the user acts.
     */
    @Override
    public void initView() {
        // 注册EventBus
        EventBus.getDefault().register(this);
        
        // 获取当前用户ID
        currentUserId = CloudAPI.getInstance().getLoginedUserId();
        
        // 初始化UI组件
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // The adapter gets the user id read just above; initData reads it again and pushes it into
        // the adapter in case it changed.
        recyclerView = findViewById(R.id.recycler_view);
        tvCommentInput = findViewById(R.id.tv_comment_input);
        
        // 设置标题栏
        titleBar.setTitle(getString(R.string.comment_button_title));
        // Clears the right-hand icon the base title bar may show, leaving only the back action.
        titleBar.setRightIcon(null);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });
        
        // 设置RecyclerView适配器
        adapter = new CommentListAdapter(this, currentUserId);
        // Registers this activity as the adapter's callback target, so likes, replies, deletes and
        // reports on rows come back to the methods below.
        adapter.setOnCommentActionListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        
        // 设置下拉刷新
        swipeRefreshLayout.setOnRefreshListener(this::refreshData);
        // The pull gesture triggers refreshData; progress is shown by the WaitDialog in the
        // isLoading observer.
        swipeRefreshLayout.setEnabled(true);
        // Places the built-in spinner at -1000 px for both start and end, far above the view, so
        // the swipe still fires refresh while its own indicator stays out of sight.
        swipeRefreshLayout.setProgressViewOffset(true, -1000, -1000);
        
        // 设置RecyclerView滚动监听器（懒加载）
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                
                // Recomputed on every scroll event, including upward scrolls, so the check below
                // can fire more than once near the end.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                
                // 如果滚动到底部且还有更多数据，则加载更多
                if (!isLoading && hasMoreData) {
                    // Example: 8 rows visible starting at index 17 of 25 gives 17 + 8 = 25 >= 25,
                    // so more comments are requested; an empty list reports -1 as first position,
                    // which the second test rejects.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        loadMoreData();
                    }
                }
            }
        });
        
        // 设置底部输入框点击监听
        tvCommentInput.setOnClickListener(v -> {
            // 点击底部输入框，创建主评论对象
            Comment mainComment = new Comment();
            // An empty id makes sendReply take the main-comment branch; the nickname set to
            // comment_me is what onSendReply compares against to recognise a top-level comment.
            mainComment.setNickname(getString(R.string.comment_me));
            showReplyDialog(mainComment, null);
        });
        
        // 初始化回复弹窗
        initReplyDialog();
    }
    
    /**
     * 初始化回复弹窗
     */
    private void initReplyDialog() {
        // 使用PopupWindow来实现点击外部关闭的功能
        popupView = getLayoutInflater().inflate(R.layout.dialog_reply, null);
        // The mask fills the rest of the full-screen popup, so a tap anywhere above the input area
        // lands on it and closes the popup.
        View viewMask = popupView.findViewById(R.id.view_mask);
        popupView.findViewById(R.id.layout_input);
        etReplyContent = popupView.findViewById(R.id.et_reply_content);
        TextView tvSend = popupView.findViewById(R.id.tv_send);
        
        // Full-screen and focusable (last argument true), so the EditText can take keyboard input
        // and key events go to the popup.
        replyPopupWindow = new PopupWindow(
            popupView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            true
        );
        // With a null background the outside-touch setting has little to act on, since the popup
        // already covers the screen; closing by tapping relies on the mask listener.
        replyPopupWindow.setOutsideTouchable(true);
        replyPopupWindow.setBackgroundDrawable(null);
        // Resizes the popup's window when the keyboard opens, so the input row moves up above the
        // keyboard instead of being hidden.
        replyPopupWindow.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        viewMask.setOnClickListener(v -> hideReplyDialog());
        tvSend.setOnClickListener(v -> sendReply());
        
        // Shows the keyboard explicitly on tap, because showSoftInput with SHOW_IMPLICIT may be
        // ignored without a direct user action.
        etReplyContent.setOnClickListener(v -> {
            etReplyContent.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(etReplyContent, InputMethodManager.SHOW_IMPLICIT);
        });
        
        // Also shows the keyboard when focus arrives by other means, such as requestFocus from the
        // click listener.
        etReplyContent.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(etReplyContent, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
    
    /**
     * 显示回复弹窗
     */
    private void showReplyDialog(Comment comment, Reply replyToReply) {
        // Targets are stored before the visibility check, so a second call while the popup is open
        // still redirects the next send to the new comment or reply.
        currentReplyComment = comment;
        currentReplyToReply = replyToReply;
        
        // 显示PopupWindow
        if (replyPopupWindow != null && !replyPopupWindow.isShowing()) {
            // Anchored to the activity's content root at the bottom; the text is cleared and focus
            // dropped only when the popup newly opens, so an open popup keeps its draft.
            replyPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
            etReplyContent.setText("");
            etReplyContent.clearFocus();
        }
    }
    
    /**
     * 隐藏回复弹窗
     */
    private void hideReplyDialog() {
        // Hides the keyboard first, while the EditText is still attached and its window token is
        // valid; after dismiss the token would no longer belong to a showing window.
        if (replyPopupWindow != null && replyPopupWindow.isShowing()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etReplyContent.getWindowToken(), 0);
            replyPopupWindow.dismiss();
        }
    }
    
    /**
     * 获取评论的batch_id
     * @param comment 评论对象
     * @return batch_id，如果comment的batchId为空则从已加载的评论列表中查找
     */
    private String getBatchIdFromComment(Comment comment) {
        // Example: a comment with id "42" and no batch id, and a loaded list holding id "42" with
        // batch "b7", returns "b7". If no id matches, the first loaded comment's batch id is used.
        // With a null or empty list, the comment's own null or empty value comes back, and
        // sendReply then treats the send as a main comment.
        String commentBatchId = comment.getBatchId();
        
        // 如果评论的batchId为空，尝试从已加载的评论列表中查找
        if (commentBatchId == null || commentBatchId.isEmpty()) {
            List<Comment> loadedComments = viewModel.getComments().getValue();
            if (loadedComments != null && !loadedComments.isEmpty()) {
                // 尝试根据评论ID查找
                if (comment.getId() != null && !comment.getId().isEmpty()) {
                    for (Comment loadedComment : loadedComments) {
                        if (comment.getId().equals(loadedComment.getId())) {
                            commentBatchId = loadedComment.getBatchId();
                            break;
                        }
                    }
                }
                
                // 如果还是空，使用列表中第一条评论的batchId
                if ((commentBatchId == null || commentBatchId.isEmpty()) && !loadedComments.isEmpty()) {
                    Comment firstComment = loadedComments.get(0);
                    commentBatchId = firstComment.getBatchId();
                }
            }
        }
        
        return commentBatchId;
    }
    
    /**
     * 发送回复
     */
    private void sendReply() {
        // Content is trimmed, so whitespace-only input counts as empty; the early return leaves
        // the popup open with no message.
        String content = etReplyContent.getText().toString().trim();
        if (content.isEmpty() || currentReplyComment == null) {
            return;
        }
        
        // 确定parentId和targetBatchId
        int parentId = 0;
        // A null batch id here is what marks the send as a main comment further down.
        String targetBatchId = null;
        
        // 发表主评论时：id为空
        if (currentReplyComment != null && (currentReplyComment.getId() == null || currentReplyComment.getId().isEmpty())) {
            // 发表主评论，parent_id传0，batch_id传空
            parentId = 0;
            targetBatchId = null;
            android.util.Log.d("EQCommentListActivity", "Sending main comment - parentId: " + parentId 
                + ", targetBatchId: " + targetBatchId);
        } 
        // 回复的回复
        else if (currentReplyToReply != null && currentReplyToReply.getId() != null && !currentReplyToReply.getId().isEmpty()) {
            // 回复的回复，parent_id是被回复的回复ID，batch_id是被回复评论的batch_id
            try {
                // A non-numeric reply id is logged and falls back to parent 0, which is then sent
                // together with a batch id rather than as a main comment.
                parentId = Integer.parseInt(currentReplyToReply.getId());
            } catch (NumberFormatException e) {
                android.util.Log.e("EQCommentListActivity", "Failed to parse replyToReply ID: " + currentReplyToReply.getId(), e);
                parentId = 0;
            }
            // The batch id comes from the enclosing comment, not from the reply, since the lookup
            // helper works on Comment objects.
            targetBatchId = getBatchIdFromComment(currentReplyComment);
            android.util.Log.d("EQCommentListActivity", "Sending reply to reply - parentId: " + parentId 
                + ", targetBatchId: " + targetBatchId 
                + ", replyToReplyId: " + currentReplyToReply.getId());
        } 
        // 回复评论
        else if (currentReplyComment != null && currentReplyComment.getId() != null && !currentReplyComment.getId().isEmpty()) {
            // 回复评论，parent_id是主评ID，batch_id是被回复评论的batch_id
            try {
                // Reached only when the comment has an id and no usable reply target is set, i.e.
                // a direct reply to a comment. This branch must stay after the reply-to-reply one:
                // when both targets are set, checking this first would send the comment's id as
                // parent.
                parentId = Integer.parseInt(currentReplyComment.getId());
            } catch (NumberFormatException e) {
                android.util.Log.e("EQCommentListActivity", "Failed to parse replyToComment ID: " + currentReplyComment.getId(), e);
                parentId = 0;
            }
            // If no batch id can be found, targetBatchId stays null and the send is later handled
            // as a main comment.
            targetBatchId = getBatchIdFromComment(currentReplyComment);
            android.util.Log.d("EQCommentListActivity", "Sending reply to comment - parentId: " + parentId 
                + ", targetBatchId: " + targetBatchId 
                + ", replyToCommentId: " + currentReplyComment.getId());
        } else {
            // 默认情况，传0
            parentId = 0;
            targetBatchId = null;
            android.util.Log.d("EQCommentListActivity", "Sending with default values - parentId: " + parentId 
                + ", targetBatchId: " + targetBatchId);
        }
        
        // 发送评论
        WaitDialog.show(getString(R.string.comment_send));
        // 没有目标batch_id时视为主评论
        final boolean finalIsMainComment = targetBatchId == null;
        // The listener runs on the ViewModel's behalf; both result paths dismiss the WaitDialog
        // shown just above and reset isLoading.
        viewModel.addComment(parentId, content, targetBatchId, new OnCloudListener<AddCommentRes>() {
            @Override
            public void onCloudResponse(AddCommentRes res) {
                WaitDialog.dismiss();
                // Code 0 is success here; other codes show the server message, or a generic
                // failure text when the response is null.
                if (res != null && res.getCode() == 0) {
                    // 发送成功，刷新评论列表以获取最新数据和点赞状态
                    refreshData();
                    // The refresh is requested before the first-item patch below, so the patch
                    // acts on whatever list the ViewModel holds when the response arrives.
                    TipDialog.show(getString(R.string.comment_send_success), WaitDialog.TYPE.SUCCESS);
                    
                    // 如果是发表主评论，更新第一条评论的 batch_id 和 id
                    if (finalIsMainComment) {
                        // Applied only to main comments, detected as a send with no target batch
                        // id.
                        List<Comment> currentComments = viewModel.getComments().getValue();
                        if (currentComments != null && !currentComments.isEmpty()) {
                            // This treats index 0 of the current list as the comment just posted,
                            // but only while it has no id yet.
                            // It copies the server's id, batch id and the current user id onto it,
                            // so that later replies, likes and delete checks on it have real
                            // values.
                            Comment firstComment = currentComments.get(0);
                            if (firstComment.getId() == null || firstComment.getId().isEmpty()) {
                                // Reads id and batch id from res.getData(), which this code
                                // expects to be present on a code-0 response.
                                firstComment.setBatchId(res.getData().getBatchId());
                                firstComment.setId(String.valueOf(res.getData().getId()));
                                firstComment.setUserId(currentUserId);
                                // Writes the patched list back to the ViewModel and also pushes it
                                // straight to the adapter, besides the observer path.
                                viewModel.setComments(currentComments);
                                adapter.updateComments(currentComments);
                            }
                        }
                    }
                    
                    // The popup closes only on success, so on failure the typed text stays for
                    // another try.
                    hideReplyDialog();
                } else {
                    TipDialog.show(res != null ? res.getMsg() : getString(R.string.comment_send_failed), WaitDialog.TYPE.ERROR);
                }
                isLoading = false;
            }
            
            @Override
            public void onCloudError(int error, String msg) {
                WaitDialog.dismiss();
                TipDialog.show(getString(R.string.comment_network_error, msg), WaitDialog.TYPE.ERROR);
                isLoading = false;
            }
        });
    }
    
    /**
     * Creates the ViewModel, sets all its parameters, and only then attaches observers and
     * requests the first page, so that page is fetched with the intent's values.
     */
    @Override
    public void initData() {
        // 从Intent获取参数
        eqId = getIntent().getIntExtra("eq_id", 0);
        // getStringExtra returns null when the extra is absent, replacing the "" default of the
        // field.
        batchId = getIntent().getStringExtra("batch_id");
        isAdc = getIntent().getBooleanExtra("isAdc", false);
        useEffectApi = getIntent().getBooleanExtra("use_effect_api", false);
        
        // 重新获取currentUserId（确保用户登录后能正确获取）
        currentUserId = CloudAPI.getInstance().getLoginedUserId();
        // 如果adapter已经创建，更新currentUserId
        if (adapter != null) {
            // Covers the case where initView created the adapter with an older user id; the
            // adapter uses it to decide per-row actions.
            adapter.setCurrentUserId(currentUserId);
        }
        
        // 打印传入的参数，便于调试
        android.util.Log.d("EQCommentListActivity", "Received parameters: eqId=" + eqId + ", isAdc=" + isAdc);
        if (eqId <= 0) {
            android.util.Log.e("EQCommentListActivity", "Invalid EQ ID received: " + eqId);
        }
        
        // 初始化ViewModel
        viewModel = new ViewModelProvider(this).get(CommentListViewModel.class);
        viewModel.setIsAdc(isAdc);
        viewModel.setUseEffectApi(useEffectApi);
        viewModel.setEqId(eqId);
        // A missing batch_id extra leaves whatever batch id the ViewModel already holds.
        if (batchId != null) {
            viewModel.setBatchId(batchId);
        }
        
        // 观察评论列表数据
        viewModel.getComments().observe(this, comments -> {
            android.util.Log.d("EQCommentListActivity", "Comments data changed, comments size: " + (comments != null ? comments.size() : "null"));
            if (comments != null && adapter != null) {
                adapter.updateComments(comments);
            }
        });

        // 观察加载状态
        viewModel.getIsLoading().observe(this, isLoadingState -> {
            // Loading true shows a blocking WaitDialog; false dismisses it and also ends any
            // swipe-refresh state.
            if (isLoadingState != null) {
                if (isLoadingState) {
                    WaitDialog.show(getString(R.string.comment_processing));
                } else {
                    WaitDialog.dismiss();
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        // 观察是否还有更多数据
        viewModel.getHasMoreData().observe(this, hasMore -> {
            // Null is read as no more data, so paging stops until a later value says otherwise.
            hasMoreData = hasMore != null && hasMore;
        });

        // 观察消息
        viewModel.getMessage().observe(this, message -> {
            android.util.Log.d("EQCommentListActivity", "Message received: " + message);
            // Null or empty messages are skipped so that clearing the LiveData shows nothing.
            if (message != null && !message.isEmpty()) {
                TipDialog.show(message, WaitDialog.TYPE.SUCCESS);
            }
        });

        // 观察错误
        viewModel.getError().observe(this, error -> {
            android.util.Log.d("EQCommentListActivity", "Error received: " + error);
            // Errors use the same null/empty filter as messages, but with the error tip style.
            if (error != null && !error.isEmpty()) {
                TipDialog.show(error, WaitDialog.TYPE.ERROR);
            }
        });
        
        // 初始加载数据
        refreshData();
    }
    
    /**
     * 刷新数据
     */
    private void refreshData() {
        // Delegates to the ViewModel; results reach the screen only through the observers set up
        // in initData.
        viewModel.refreshComments();
    }
    
    /**
     * 加载更多数据（懒加载）
     */
    private void loadMoreData() {
        // Called from the scroll listener once the last row is visible; paging state is kept in
        // the ViewModel.
        viewModel.loadMoreComments();
    }
    
    /**
     * 点赞评论
     */
    private void likeComment(int commentId, String batchId, OnCloudListener<BaseRes> listener) {
        // EQ path: forwards isAdc, id and batch id with the caller's listener unchanged.
        if (!useEffectApi) {
            CloudEQAPI.getInstance().likeComment(isAdc, commentId, batchId, listener);
            return;
        }
        // Effect path: takes batch id first and wraps the listener so the effect response is
        // turned into a BaseRes for the shared callbacks.
        CloudEffectAPI.getInstance().likeComment(batchId, commentId, new EffectActionListener(listener));
    }
    
    /**
     * 取消点赞评论
     */
    private void unlikeComment(int commentId, String batchId, OnCloudListener<BaseRes> listener) {
        if (!useEffectApi) {
            CloudEQAPI.getInstance().unlikeComment(isAdc, commentId, batchId, listener);
            return;
        }
        // The effect cancel call receives only the comment id; the batch id is used on the EQ path
        // only.
        CloudEffectAPI.getInstance().cancelLikeComment(commentId, new EffectActionListener(listener));
    }
    
    /**
     * Toggles the like on a top-level comment based on its current liked flag, and on success
     * adjusts the flag and count locally instead of reloading the list.
     */
    @Override
    public void onLikeComment(Comment comment, int position) {
        // 显示全局 loading 状态
        WaitDialog.show(getString(R.string.comment_processing));
        
        // Requires a numeric id; parseInt throws NumberFormatException for null or non-digit text,
        // and nothing here catches it.
        int commentId = Integer.parseInt(comment.getId());
        String batchId = comment.getBatchId();
        
        if (comment.isLiked()) {
            // 取消点赞
            unlikeComment(commentId, batchId, new OnCloudListener<BaseRes>() {
                @Override
                public void onCloudResponse(BaseRes res) {
                    WaitDialog.dismiss();
                    if (res != null && res.code == 0) {
                        // 取消点赞成功，更新评论状态
                        comment.setLiked(false);
                        // Local count change by one, so the row shows the new total without a
                        // server round trip.
                        comment.setLikeCount(comment.getLikeCount() - 1);
                        // Redraws only this row, which is enough because the comment object in the
                        // adapter's list was changed in place.
                        adapter.notifyItemChanged(position);
                        TipDialog.show(getString(R.string.comment_like_cancel_success), WaitDialog.TYPE.SUCCESS);
                    } else {
                        TipDialog.show(res != null ? res.msg : getString(R.string.comment_like_cancel_failed), WaitDialog.TYPE.ERROR);
                    }
                }
                
                @Override
                public void onCloudError(int error, String msg) {
                    WaitDialog.dismiss();
                    TipDialog.show(getString(R.string.comment_network_error, msg), WaitDialog.TYPE.ERROR);
                }
            });
        } else {
            // 点赞
            likeComment(commentId, batchId, new OnCloudListener<BaseRes>() {
                @Override
                public void onCloudResponse(BaseRes res) {
                    WaitDialog.dismiss();
                    if (res != null && res.code == 0) {
                        // 点赞成功，更新评论状态
                        comment.setLiked(true);
                        comment.setLikeCount(comment.getLikeCount() + 1);
                        adapter.notifyItemChanged(position);
                        TipDialog.show(getString(R.string.comment_like_success), WaitDialog.TYPE.SUCCESS);
                    } else {
                        TipDialog.show(res != null ? res.msg : getString(R.string.comment_like_failed), WaitDialog.TYPE.ERROR);
                    }
                }
                
                @Override
                public void onCloudError(int error, String msg) {
                    WaitDialog.dismiss();
                    TipDialog.show(getString(R.string.comment_network_error, msg), WaitDialog.TYPE.ERROR);
                }
            });
        }
    }
    
    /**
     * Same toggle as onLikeComment, but for a reply nested in a comment row; the like and unlike
     * helpers are shared between both.
     */
    @Override
    public void onLikeReply(Reply reply, int position, int replyPosition) {
        // 显示全局 loading 状态
        WaitDialog.show(getString(R.string.comment_processing));
        
        // The reply id goes to the same like endpoints as comment ids.
        int replyId = Integer.parseInt(reply.getId());
        String batchId = reply.getBatchId();
        
        if (reply.isLiked()) {
            // 取消点赞
            unlikeComment(replyId, batchId, new OnCloudListener<BaseRes>() {
                @Override
                public void onCloudResponse(BaseRes res) {
                    WaitDialog.dismiss();
                    if (res != null && res.code == 0) {
                        // 取消点赞成功，更新回复状态
                        reply.setLiked(false);
                        reply.setLikeCount(reply.getLikeCount() - 1);
                        // Redraws the parent comment's row at position, since replies are drawn
                        // inside that row.
                        adapter.notifyItemChanged(position);
                        TipDialog.show(getString(R.string.comment_like_cancel_success), WaitDialog.TYPE.SUCCESS);
                    } else {
                        TipDialog.show(res != null ? res.msg : getString(R.string.comment_like_cancel_failed), WaitDialog.TYPE.ERROR);
                    }
                }
                
                @Override
                public void onCloudError(int error, String msg) {
                    WaitDialog.dismiss();
                    TipDialog.show(getString(R.string.comment_network_error, msg), WaitDialog.TYPE.ERROR);
                }
            });
        } else {
            // 点赞
            likeComment(replyId, batchId, new OnCloudListener<BaseRes>() {
                @Override
                public void onCloudResponse(BaseRes res) {
                    WaitDialog.dismiss();
                    if (res != null && res.code == 0) {
                        // 点赞成功，更新回复状态
                        reply.setLiked(true);
                        reply.setLikeCount(reply.getLikeCount() + 1);
                        adapter.notifyItemChanged(position);
                        TipDialog.show(getString(R.string.comment_like_success), WaitDialog.TYPE.SUCCESS);
                    } else {
                        TipDialog.show(res != null ? res.msg : getString(R.string.comment_like_failed), WaitDialog.TYPE.ERROR);
                    }
                }
                
                @Override
                public void onCloudError(int error, String msg) {
                    WaitDialog.dismiss();
                    TipDialog.show(getString(R.string.comment_network_error, msg), WaitDialog.TYPE.ERROR);
                }
            });
        }
    }
    
    /**
     * Opens the shared popup with the targets; replyToReply is null when answering the comment
     * itself.
     */
    @Override
    public void onReplyComment(Comment comment, Reply replyToReply, int position) {
        // 显示回复弹窗
        showReplyDialog(comment, replyToReply);
    }
    
    /**
     * Example: first expand sets the count to 3 + 3 = 6, the next tap 9, then 12; a full data-set
     * change is used since the row's height changes.
     */
    @Override
    public void onLoadMoreReplies(Comment comment, int position) {
        // 加载更多回复
        comment.setExpanded(true);
        // Null means the comment has never been expanded or was collapsed, which onCollapseReplies
        // resets.
        Integer displayedCount = comment.getDisplayedReplyCount();
        if (displayedCount == null) {
            // 首次展开，显示6条（默认3条 + 加载3条）
            comment.setDisplayedReplyCount(DEFAULT_REPLY_COUNT + MORE_REPLY_COUNT);
        } else {
            // 继续加载，每次增加3条
            comment.setDisplayedReplyCount(displayedCount + MORE_REPLY_COUNT);
        }
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onCollapseReplies(Comment comment, int position) {
        // 收起回复
        comment.setExpanded(false);
        // Resetting to null makes the next expand start again at 6.
        comment.setDisplayedReplyCount(null);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * A nickname equal to comment_me marks the top-level input; both branches end by reloading the
     * list and closing the popup.
     */
    @Override
    public void onSendReply(Comment comment, Reply replyToReply, String content) {
        if (getString(R.string.comment_me).equals(comment.getNickname())) {
            // 发送顶级评论
            Comment newComment = new Comment();
            newComment.setUserName(getString(R.string.comment_me));
            newComment.setTime(getString(R.string.comment_just_now));
            newComment.setContent(content);
            newComment.setLikeCount(0);
            newComment.setLiked(false);
            // 使用当前用户的avatar
            UserRes currentUser = CloudAPI.getInstance().getLoginedUser();
            if (currentUser != null && currentUser.data != null && currentUser.data.avatar != null) {
                newComment.setUserAvatar(currentUser.data.avatar);
            } else {
                newComment.setUserAvatar("");
            }
            
            // 刷新评论列表
            refreshData();
            hideReplyDialog();
        } else {
            // 刷新评论列表
            refreshData();
            hideReplyDialog();
        }
    }
    
    /**
     * Deletion runs only after the positive button; cancelling just closes the dialog.
     */
    @Override
    public void onDeleteComment(Comment comment, int position) {
        // 显示确认对话框
        showDeleteConfirmDialog(getString(R.string.comment_delete_confirm), () -> {
            deleteComment(comment, position);
        });
    }
    
    /**
     * Same confirmation flow as for comments, carrying both positions through to deleteReply.
     */
    @Override
    public void onDeleteReply(Comment comment, Reply reply, int commentPosition, int replyPosition) {
        // 显示确认对话框
        showDeleteConfirmDialog(getString(R.string.comment_delete_confirm), () -> {
            deleteReply(comment, reply, commentPosition, replyPosition);
        });
    }

    /**
     * Report handling, including any result shown, is left to the ViewModel.
     */
    @Override
    public void onReportComment(Comment comment, int position) {
        viewModel.reportComment(comment, position);
    }

    @Override
    public void onReportReply(Comment comment, Reply reply, int commentPosition, int replyPosition) {
        viewModel.reportReply(comment, reply, commentPosition, replyPosition);
    }
    
    /**
     * 显示删除确认对话框
     */
    private void showDeleteConfirmDialog(String message, Runnable onConfirm) {
        // Builds a two-button dialog; onConfirm runs before the dialog is dismissed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.comment_delete_title));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.comment_confirm), (dialog, which) -> {
            onConfirm.run();
            dialog.dismiss();
        });
        builder.setNegativeButton(getString(R.string.comment_cancel), (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }
    
    /**
     * 删除评论
     */
    private void deleteComment(Comment comment, int position) {
        // The callback only shows the outcome and changes no list data itself; the list comes from
        // viewModel.deleteComment and its LiveData.
        WaitDialog.show(getString(R.string.comment_delete_processing));
        
        viewModel.deleteComment(comment, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes res) {
                WaitDialog.dismiss();
                if (res != null && res.code == 0) {
                    // 删除成功，显示成功消息
                    TipDialog.show(getString(R.string.comment_delete_success), WaitDialog.TYPE.SUCCESS);
                } else {
                    TipDialog.show(res != null ? res.msg : getString(R.string.comment_delete_failed), WaitDialog.TYPE.ERROR);
                }
            }
            
            @Override
            public void onCloudError(int error, String msg) {
                WaitDialog.dismiss();
                // Shows the raw error text, whereas the other handlers wrap it in
                // comment_network_error.
                TipDialog.show(msg, WaitDialog.TYPE.ERROR);
            }
        });
    }
    
    /**
     * 删除回复
     */
    private void deleteReply(Comment comment, Reply reply, int commentPosition, int replyPosition) {
        // Same pattern as deleteComment, with both positions passed to the ViewModel.
        WaitDialog.show(getString(R.string.comment_delete_processing));
        
        viewModel.deleteReply(comment, reply, commentPosition, replyPosition, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes res) {
                WaitDialog.dismiss();
                if (res != null && res.code == 0) {
                    // 删除成功，显示成功消息
                    TipDialog.show(getString(R.string.comment_delete_success), WaitDialog.TYPE.SUCCESS);
                } else {
                    TipDialog.show(res != null ? res.msg : getString(R.string.comment_delete_failed), WaitDialog.TYPE.ERROR);
                }
            }
            
            @Override
            public void onCloudError(int error, String msg) {
                WaitDialog.dismiss();
                TipDialog.show(getString(R.string.comment_network_error, msg), WaitDialog.TYPE.ERROR);
            }
        });
    }
    
    /**
     * Unregisters the EventBus subscription made in initView.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 反注册EventBus
        EventBus.getDefault().unregister(this);
        // 如果回复弹窗还在显示，先隐藏它
        if (replyPopupWindow != null && replyPopupWindow.isShowing()) {
            // Dismisses the popup so its window is not left attached after the activity is
            // destroyed.
            replyPopupWindow.dismiss();
        }
    }
    
    /**
     * EventBus事件监听方法
     * 收到 what 为 11 或 13 的设备事件时关闭当前页面
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        // With the default @Subscribe thread mode the handler runs on the posting thread, so
        // finish is moved to the UI thread; events with other what values are ignored.
        int what = event.what;
        if (what == 11 || 
            what == 13) {
            runOnUiThread(() -> {
                // Guards against finishing twice when several matching events arrive, or one
                // arrives while the activity is already going away.
                if (!isFinishing() && !isDestroyed()) {
                    finish();
                }
            });
        }
    }

    /**
     * Turns CloudEffectAPI responses into BaseRes callbacks so the like and unlike handlers check
     * one result shape for both APIs.
     */
    private static final class EffectActionListener implements OnCloudListener<BaseEffectRes> {
        private final OnCloudListener<BaseRes> listener;

        EffectActionListener(OnCloudListener<BaseRes> listener) {
            this.listener = listener;
        }

        @Override
        public void onCloudResponse(BaseEffectRes res) {
            if (res == null) {
                // A null response becomes an error with code -1 instead of a null passed on.
                listener.onCloudError(-1, "Empty response");
                return;
            }
            // Any code that isSuccessCode accepts becomes 0, which the callers test for; for
            // example a non-success code such as 500 is passed through unchanged.
            int code = BaseEffectRes.isSuccessCode(res.getCode()) ? 0 : res.getCode();
            listener.onCloudResponse(BaseRes.create(code, res.getMsg()));
        }

        @Override
        public void onCloudError(int error, String msg) {
            // Errors are passed through unchanged.
            listener.onCloudError(error, msg);
        }
    }
}
