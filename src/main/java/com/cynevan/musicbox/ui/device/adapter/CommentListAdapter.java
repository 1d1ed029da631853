package com.cynevan.musicbox.ui.device.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.ui.device.model.Comment;
import com.cynevan.musicbox.ui.device.model.Reply;
import com.cynevan.musicbox.ui.device.widget.IconTextButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView list adapter for displaying comments and their replies.
 * Supports displaying comments, replies, load more/collapse buttons, and reply actions.
 */
public class CommentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // View type constants
    private static final int TYPE_COMMENT = 0;
    private static final int TYPE_REPLY = 1;
    private static final int TYPE_FOOTER = 2;
    
    // Number of replies to display by default
    private static final int DEFAULT_REPLY_COUNT = 3;
    // Number of additional replies to show when clicking "load more"
    private static final int MORE_REPLY_COUNT = 3;
    

    
    /**
     * The list is held by reference: updateComments stores the caller's list and addMoreComments
     * appends to that same object. getItemCount returns 0 for null.
     */
    private List<Comment> comments;
    /**
     * An application context, so the adapter does not hold on to an activity. It is used for
     * string lookups, while Glide loads use each row's own view context.
     */
    private Context context;
    /**
     * Compared with comment and reply user IDs to choose the own-name label and delete or report.
     * It stays 0 with the one-argument constructor until setCurrentUserId.
     */
    private int currentUserId;

    
    /**
     * Listener interface for comment actions.
     */
    public interface OnCommentActionListener {
        /**
         * Position arguments differ by callback. Comment-row calls (onLikeComment, onReplyComment
         * with a null reply, onDeleteComment, onReportComment) get the adapter row position.
         * Reply-row calls for reply, delete and report get the comment's index in comments.
         * onLoadMoreReplies and onCollapseReplies get the footer's adapter position. replyPosition
         * is the index within the comment's reply list.
         */
        void onLoadMoreReplies(Comment comment, int commentPosition);
        void onCollapseReplies(Comment comment, int commentPosition);
        void onLikeComment(Comment comment, int position);
        void onLikeReply(Reply reply, int itemPosition, int replyPosition);
        void onReplyComment(Comment comment, Reply reply, int position);
        void onDeleteComment(Comment comment, int position);
        void onDeleteReply(Comment comment, Reply reply, int commentPosition, int replyPosition);
        void onReportComment(Comment comment, int commentPosition);
        void onReportReply(Comment comment, Reply reply, int commentPosition, int replyPosition);
        void onSendReply(Comment comment, Reply reply, String content);
    }
    
    private OnCommentActionListener actionListener;

    public CommentListAdapter(Context context) {
        this.context = context.getApplicationContext();
        this.comments = new ArrayList<>();

    }
    
    public CommentListAdapter(Context context, int currentUserId) {
        this.context = context.getApplicationContext();
        this.currentUserId = currentUserId;
        this.comments = new ArrayList<>();
    }
    
    
    /**
     * Sets the current user ID for determining whether to show delete or report options.
     * @param currentUserId The current logged-in user's ID
     */
    public void setCurrentUserId(int currentUserId) {
        this.currentUserId = currentUserId;
    }


    public void setOnCommentActionListener(OnCommentActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Updates the comments list and notifies the adapter of data changes.
     * @param comments The new list of comments to display
     */
    public void updateComments(List<Comment> comments) {
        // The given list is kept itself, not copied. Every row is rebound because reply and footer
        // positions may shift anywhere.
        this.comments = comments;
        notifyDataSetChanged();
    }
    
    /**
     * Adds more comments to the existing list (for loading more).
     * @param moreComments The additional comments to add
     */
    public void addMoreComments(List<Comment> moreComments) {
        // Read before addAll, because getItemCount walks the list and would already include the
        // new comments afterwards.
        int startPosition = getItemCount();
        this.comments.addAll(moreComments);
        notifyItemRangeInserted(startPosition, getItemCount() - startPosition);
    }

    /**
     * Determines the view type for a given position in the list.
     * The list structure is: [Comment1, Reply1_1, Reply1_2, ..., Footer1, Comment2, Reply2_1, ...]
     * @param position The position in the adapter
     * @return The view type constant (TYPE_COMMENT, TYPE_REPLY, or TYPE_FOOTER)
     */
    @Override
    public int getItemViewType(int position) {
        // Example: comment A with 5 replies, collapsed, and comment B with 2 replies give A=0, A's
        // replies 1–3, A's footer 4, B=5 and B's replies 6–7, for 8 rows. Every lookup walks from
        // the first comment, so its cost grows with the list.
        int currentPosition = 0;
        
        for (Comment comment : comments) {
            // Check if this position is the comment itself
            if (currentPosition == position) {
                return TYPE_COMMENT;
            }
            currentPosition++;
            
            // Check replies
            int repliesToShow = getDisplayRepliesCount(comment);
            // A position past the comment row but before currentPosition + repliesToShow is one of
            // this comment's replies, since earlier comments were already passed.
            if (position < currentPosition + repliesToShow) {
                return TYPE_REPLY;
            }
            currentPosition += repliesToShow;
            
            // Check footer (only if comment has more than 3 replies)
            if (shouldShowFooterButton(comment) && position == currentPosition) {
                return TYPE_FOOTER;
            }
            // The footer row is counted even when it is not the target, so the next comment starts
            // one row later.
            if (shouldShowFooterButton(comment)) {
                currentPosition++;
            }
        }
        
        // Reached only for a position past the last row; such a position is reported as a comment
        // row.
        return TYPE_COMMENT;
    }

    /**
     * Calculates the total number of items to display in the RecyclerView.
     * This includes comments, their replies, and footer buttons.
     */
    @Override
    public int getItemCount() {
        // This must count rows exactly as getItemViewType and getCommentItemPosition walk them. If
        // the three disagree, positions map to the wrong comment, reply or footer.
        if (comments == null) return 0;
        
        int count = 0;
        for (Comment comment : comments) {
            count++; // Comment itself
            count += getDisplayRepliesCount(comment);
            
            // Add footer if needed
            if (shouldShowFooterButton(comment)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Calculates how many replies should be displayed for a comment.
     * @param comment The comment to check
     * @return Number of replies to display
     */
    private int getDisplayRepliesCount(Comment comment) {
        // A null reply list and an empty one both give no reply rows.
        if (comment.getReplies() == null || comment.getReplies().isEmpty()) {
            return 0;
        }
        
        // When expanded, displayedCount caps the rows only while it is below the total; null, or a
        // value at or above the total, shows every reply. When collapsed, at most
        // DEFAULT_REPLY_COUNT rows show, e.g. 5 replies show 3 and 2 replies show 2.
        if (comment.isExpanded()) {
            Integer displayedCount = comment.getDisplayedReplyCount();
            // If count is less than total, show only that count
            if (displayedCount != null && displayedCount < comment.getReplies().size()) {
                return displayedCount;
            }
            // Otherwise show all replies when fully expanded
            return comment.getReplies().size();
        } else {
            return Math.min(comment.getReplies().size(), DEFAULT_REPLY_COUNT);
        }
    }
    

    /**
     * The footer depends only on having more than DEFAULT_REPLY_COUNT replies, not on the expanded
     * state, so a fully expanded comment keeps its footer for collapsing. With exactly 3 replies
     * there is no footer.
     */
    private boolean shouldShowFooterButton(Comment comment) {
        if (comment.getReplies() == null || comment.getReplies().size() <= DEFAULT_REPLY_COUNT) {
            return false;
        }
        return true;
    }

    /**
     * Creates the appropriate ViewHolder based on the view type.
     * @param parent The parent ViewGroup
     * @param viewType The view type (TYPE_COMMENT, TYPE_REPLY, or TYPE_FOOTER)
     * @return A new ViewHolder instance
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_COMMENT) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comment, parent, false);
            return new CommentViewHolder(view);
        } else if (viewType == TYPE_REPLY) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_reply, parent, false);
            return new ReplyViewHolder(view);
        } else { // TYPE_FOOTER
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comment_footer, parent, false);
            return new FooterViewHolder(view);
        }
    }

    /**
     * Binds the appropriate data to the ViewHolder based on its type.
     * @param holder The ViewHolder to bind data to
     * @param position The position in the data set
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Looked up once per bind; the holder type chosen by getItemViewType decides which fields
        // of itemPos are read.
        CommentItemPosition itemPos = getCommentItemPosition(position);
        
        if (holder instanceof CommentViewHolder) {
            CommentViewHolder commentHolder = (CommentViewHolder) holder;
            commentHolder.bindComment(itemPos.comment, position);
        } else if (holder instanceof ReplyViewHolder) {
            ReplyViewHolder replyHolder = (ReplyViewHolder) holder;
            replyHolder.bind(itemPos.reply, position, itemPos.replyIndex);
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.bind(itemPos.comment, position);
        }
    }

    /**
     * Converts an adapter position to the corresponding comment position.
     * Accounts for replies and footers in the position calculation.
     * @param itemPosition The position in the adapter (including replies and footers)
     * @return The position in the comments list
     */
    private int getCommentPositionByItemPosition(int itemPosition) {
        // Returns the index in comments of the comment owning the row, whether that row is the
        // comment, a reply or its footer. It returns 0 past the end.
        int currentPosition = 0;
        int commentPosition = 0;
        
        for (Comment comment : comments) {
            if (currentPosition == itemPosition) {
                return commentPosition;
            }
            currentPosition++;
            
            int repliesShown = getDisplayRepliesCount(comment);
            if (itemPosition < currentPosition + repliesShown || 
                (shouldShowFooterButton(comment) && itemPosition == currentPosition + repliesShown)) {
                return commentPosition;
            }
            currentPosition += repliesShown;
            
            if (shouldShowFooterButton(comment)) {
                currentPosition++;
            }
            commentPosition++;
        }
        
        return 0;
    }
    
    /**
     * Returns the adapter position of the owning comment's row, not its list index. For a footer
     * it steps back over the shown replies and the comment row. Past the end it returns 0.
     */
    private int findCommentPositionForReply(int replyPosition) {
        int currentPosition = 0;
        
        for (Comment comment : comments) {
            if (currentPosition == replyPosition) {
                return currentPosition;
            }
            currentPosition++;
            
            int repliesShown = getDisplayRepliesCount(comment);
            if (replyPosition >= currentPosition && replyPosition < currentPosition + repliesShown) {
                // This reply belongs to the current comment
                return currentPosition - 1;
            }
            currentPosition += repliesShown;
            
            // Check if it's a footer
            if (shouldShowFooterButton(comment) && replyPosition == currentPosition) {
                return currentPosition - repliesShown - 1;
            }
            if (shouldShowFooterButton(comment)) {
                currentPosition++;
            }
        }
        
        return 0;
    }

    /**
     * Resolves an adapter position to its comment, reply and list index, using the same walk as
     * getItemCount. Returns null past the last row.
     */
    private CommentItemPosition getCommentItemPosition(int position) {
        int currentPosition = 0;
        int commentIndex = 0;
        
        for (Comment comment : comments) {
            // Check if this is the comment
            if (currentPosition == position) {
                return new CommentItemPosition(comment, null, false, 0, commentIndex);
            }
            currentPosition++;
            
            // Check if this is a reply
            int repliesToShow = getDisplayRepliesCount(comment);
            if (position < currentPosition + repliesToShow) {
                // This is the offset from the first reply row, always below repliesToShow, so it
                // indexes getReplies() directly. Example: a comment at row 0 and position 2 give
                // replyIndex 1.
                int replyIndex = position - currentPosition;
                Reply reply = comment.getReplies().get(replyIndex);
                return new CommentItemPosition(comment, reply, false, replyIndex, commentIndex);
            }
            currentPosition += repliesToShow;
            
            // Check if this is footer
            if (shouldShowFooterButton(comment) && position == currentPosition) {
                return new CommentItemPosition(comment, null, true, 0, commentIndex);
            }
            if (shouldShowFooterButton(comment)) {
                currentPosition++;
            }
            commentIndex++;
        }
        
        return null;
    }


    /**
     * Result of getCommentItemPosition. reply is null for comment and footer rows, replyIndex is 0
     * for them, and commentPosition is the index in comments, not an adapter position.
     */
    private static class CommentItemPosition {
        Comment comment;
        Reply reply;
        boolean isFooter;
        int replyIndex;
        int commentPosition;

        CommentItemPosition(Comment comment, Reply reply, boolean isFooter, int replyIndex, int commentPosition) {
            this.comment = comment;
            this.reply = reply;
            this.isFooter = isFooter;
            this.replyIndex = replyIndex;
            this.commentPosition = commentPosition;
        }
    }
    class CommentViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvNickname;

        TextView tvTime;
        IconTextButton btnReply;
        TextView tvContent;
        IconTextButton btnLike;
        IconTextButton btnReport;
        IconTextButton btnDelete;


        /**
         * Constructor for CommentViewHolder.
         * Initializes all view references.
         */
        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvNickname = itemView.findViewById(R.id.tv_nickname);
            tvTime = itemView.findViewById(R.id.tv_time);
            btnReply = itemView.findViewById(R.id.btn_reply);
            tvContent = itemView.findViewById(R.id.tv_content);
            btnLike = itemView.findViewById(R.id.btn_like);
            btnReport = itemView.findViewById(R.id.btn_report);
            btnDelete = itemView.findViewById(R.id.btn_delete);

        }

        /**
         * Binds comment data to the views.
         * @param comment The comment data to display
         * @param position The position in the adapter
         */
        public void bindComment(Comment comment, int position) {
            // Set nickname, showing "Me" for current user's own comments
            if (comment.getUserId()==currentUserId) {
                tvNickname.setText(context.getString(R.string.comment_me));
            } else {
                tvNickname.setText(comment.getUserName());
            }
            
            // Set time
            tvTime.setText(comment.getTime());

            // Set comment content
            tvContent.setText(comment.getContent());

            // Load avatar with glide and rounded corners
            if (comment.getUserAvatar() != null && !comment.getUserAvatar().isEmpty()) {
                Glide.with(itemView.getContext())
                        .load(comment.getUserAvatar())
                        .transform(new RoundedCorners(12))  // 12px corner radius
                        .diskCacheStrategy(DiskCacheStrategy.ALL)  // Enable all caching
                        .placeholder(R.drawable.ic_default_avatar)
                        .error(R.drawable.ic_default_avatar)
                        .into(ivAvatar);
            } else {
                // The default drawable still goes through Glide, so an earlier avatar request on
                // this recycled ImageView is replaced rather than finishing later.
                Glide.with(itemView.getContext())
                        .load(R.drawable.ic_default_avatar)
                        .transform(new RoundedCorners(12))  // 12px corner radius
                        .diskCacheStrategy(DiskCacheStrategy.ALL)  // Enable all caching
                        .into(ivAvatar);
            }

            btnLike.setText(String.valueOf(comment.getLikeCount()));
            if (comment.isLiked()) {
                btnLike.setIcon(itemView.getContext().getDrawable(R.drawable.ic_like_selected));
            } else {
                btnLike.setIcon(itemView.getContext().getDrawable(R.drawable.ic_like_normal));
            }
            
            
            // Reply button
            btnReply.setText(context.getString(R.string.comment_reply));

            // Delete/Report button logic
            if (comment.getUserId() == currentUserId) {
                // Show delete button for own comments
                btnDelete.setVisible(true);
                // Both buttons are set on every bind because holders are recycled between own and
                // other users' rows.
                btnReport.setVisible(false);
                btnDelete.setText(context.getString(R.string.comment_delete));
            } else {
                // Show report button for other's comments
                btnDelete.setVisible(false);
                btnReport.setVisible(true);
                btnReport.setText(context.getString(R.string.comment_report));
            }

            // Click listeners
            btnLike.setOnClickListener(v -> {
                if (actionListener != null) {
                    // position is the adapter position at bind time, and the lambdas keep that
                    // value until the row is bound again.
                    actionListener.onLikeComment(comment, position);
                }
            });
            

            btnReply.setOnClickListener(v -> {
                if (actionListener != null) {
                    actionListener.onReplyComment(comment, null, position);
                }
            });
            
            btnDelete.setOnClickListener(v -> {
                if (actionListener != null) {
                    actionListener.onDeleteComment(comment, position);
                }
            });
            
            btnReport.setOnClickListener(v -> {
                if (actionListener != null) {
                    actionListener.onReportComment(comment, position);
                }
            });
        }

    }

    // 更多回复 / 折叠按钮的 ViewHolder
    class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView tvMore;
        TextView tvCollapse;

        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            tvMore = itemView.findViewById(R.id.tv_more);
            tvCollapse = itemView.findViewById(R.id.tv_collapse);
        }

        /**
         * commentPosition is the footer row's adapter position as passed from onBindViewHolder.
         */
        public void bind(Comment comment, int commentPosition) {
            // Set text
            tvMore.setText(context.getString(R.string.comment_load_more));
            tvCollapse.setText(context.getString(R.string.comment_collapse));

            // Show/hide buttons based on expand state
            if (comment.isExpanded()) {
                // When expanded, check if all replies are displayed
                Integer displayedCount = comment.getDisplayedReplyCount();
                
                // If displayedCount is null or >= total replies, hide "load more" and show only "collapse"
                if (displayedCount == null || displayedCount >= comment.getReplies().size()) {
                    // Reaching here means getReplies() is non-null, because footers exist only for
                    // comments with more than DEFAULT_REPLY_COUNT replies.
                    tvMore.setVisibility(View.GONE);
                    tvCollapse.setVisibility(View.VISIBLE);
                    // Remove left margin when "load more" is hidden
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tvCollapse.getLayoutParams();
                    // The margin is written in every branch, so a recycled footer never keeps the
                    // spacing of a previous row.
                    params.leftMargin = 0;
                    tvCollapse.setLayoutParams(params);
                } else {
                    // Show both buttons when replies are partially displayed
                    tvMore.setVisibility(View.VISIBLE);
                    tvCollapse.setVisibility(View.VISIBLE);
                    // Add left margin when "load more" is visible
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tvCollapse.getLayoutParams();
                    // 10dp converted to pixels, e.g. 30px at density 3.0. The cast drops any
                    // fraction.
                    params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, itemView.getResources().getDisplayMetrics());
                    tvCollapse.setLayoutParams(params);
                }
            } else {
                // Show only "more" when collapsed
                tvMore.setVisibility(View.VISIBLE);
                tvCollapse.setVisibility(View.GONE);
                // Add left margin
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tvCollapse.getLayoutParams();
                params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, itemView.getResources().getDisplayMetrics());
                tvCollapse.setLayoutParams(params);
            }

            // Click listeners
            tvMore.setOnClickListener(v -> {
                if (actionListener != null) {
                    actionListener.onLoadMoreReplies(comment, commentPosition);
                }
            });

            tvCollapse.setOnClickListener(v -> {
                if (actionListener != null) {
                    actionListener.onCollapseReplies(comment, commentPosition);
                }
            });
        }
    }

    // 回复项的 ViewHolder
    class ReplyViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvNickname;
        TextView tvTime;
        IconTextButton btnReply;
        TextView tvContent;
        IconTextButton btnLike;
        IconTextButton btnReport;
        IconTextButton btnDelete;

        public ReplyViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvNickname = itemView.findViewById(R.id.tv_nickname);
            tvTime = itemView.findViewById(R.id.tv_time);
            btnReply = itemView.findViewById(R.id.btn_reply);
            tvContent = itemView.findViewById(R.id.tv_content);
            btnLike = itemView.findViewById(R.id.btn_like);
            btnReport = itemView.findViewById(R.id.btn_report);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }

        public void bind(Reply reply, int position, int replyIndex) {
            // Set nickname
            if (reply.getUserId() == currentUserId) {
                tvNickname.setText(context.getString(R.string.comment_me));
            } else {
                tvNickname.setText(reply.getUserName());
            }
            
            // Set content with parent user name if exists
            String parentName = reply.getParentUserName();
            // The null check comes first because getParentUserId() is an Integer, and comparing it
            // with the int ID unboxes it, which throws on null.
            if (reply.getParentUserId() != null && reply.getParentUserId() == currentUserId) {
                parentName = context.getString(R.string.comment_me);
            }
            
            // A null or empty parent name leaves the content without the @ prefix.
            if (parentName != null && !parentName.isEmpty()) {
                // Add @ prefix and color the parent name in gray
                String fullContent = "@" + parentName + " " + reply.getContent();
                android.text.SpannableStringBuilder spannable = new android.text.SpannableStringBuilder(fullContent);
                // Color the @parentName part
                int endIndex = parentName.length() + 1; // +1 for @ symbol
                spannable.setSpan(
                    new android.text.style.ForegroundColorSpan(0xFF666666), // Gray color
                    0,
                    endIndex,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                // Set the rest of the content to white
                spannable.setSpan(
                    new android.text.style.ForegroundColorSpan(0xFFFFFFFF), // White color
                    endIndex,
                    fullContent.length(),
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                tvContent.setText(spannable);
            } else {
                tvContent.setText(reply.getContent());
                tvContent.setTextColor(0xFFFFFFFF);
            }
            
            tvTime.setText(reply.getCreateTime());
            
            // Load avatar with glide
            if (reply.getUserAvatar() != null && !reply.getUserAvatar().isEmpty()) {
                Glide.with(itemView.getContext())
                        .load(reply.getUserAvatar())
                        .placeholder(R.drawable.ic_default_avatar)
                        .error(R.drawable.ic_default_avatar)
                        .into(ivAvatar);
            } else {
                // Loaded through Glide, not set directly, so a pending avatar request for the
                // previous reply on this recycled view is replaced.
                Glide.with(itemView.getContext()).load(R.drawable.ic_default_avatar).into(ivAvatar);
            }
            
            btnLike.setText(String.valueOf(reply.getLikeCount()));
            if (reply.isLiked()) {
                btnLike.setIcon(itemView.getContext().getDrawable(R.drawable.ic_like_selected));
            } else {
                btnLike.setIcon(itemView.getContext().getDrawable(R.drawable.ic_like_normal));
            }
            
            
            // Reply button
            btnReply.setText(context.getString(R.string.comment_reply));

            // Delete/Report button logic for replies
            if (reply.getUserId() == currentUserId) {
                // Show delete button for own replies
                btnDelete.setVisible(true);
                btnReport.setVisible(false);
                btnDelete.setText(context.getString(R.string.comment_delete));
            } else {
                // Show report button for other's replies
                btnDelete.setVisible(false);
                btnReport.setVisible(true);
                btnReport.setText(context.getString(R.string.comment_report));
            }

            // Click listeners
            btnReply.setOnClickListener(v -> {
                if (actionListener != null) {
                    // The owning comment is resolved at click time from the position captured at
                    // bind. The commentPosition passed on is the index in comments.
                    CommentItemPosition itemPos = getCommentItemPosition(position);
                    if (itemPos != null && itemPos.comment != null) {
                        actionListener.onReplyComment(itemPos.comment, reply, itemPos.commentPosition);
                    }
                }
            });
            
            btnLike.setOnClickListener(v -> {
                if (actionListener != null) {
                    // This passes the adapter position and the index within the comment's replies,
                    // not the comment's list index.
                    actionListener.onLikeReply(reply, position, replyIndex);
                }
            });
            
            btnDelete.setOnClickListener(v -> {
                if (actionListener != null) {
                    CommentItemPosition itemPos = getCommentItemPosition(position);
                    if (itemPos != null && itemPos.comment != null) {
                        actionListener.onDeleteReply(itemPos.comment, reply, itemPos.commentPosition, replyIndex);
                    }
                }
            });
            
            btnReport.setOnClickListener(v -> {
                if (actionListener != null) {
                    CommentItemPosition itemPos = getCommentItemPosition(position);
                    if (itemPos != null && itemPos.comment != null) {
                        actionListener.onReportReply(itemPos.comment, reply, itemPos.commentPosition, replyIndex);
                    }
                }
            });
        }
    }
}
