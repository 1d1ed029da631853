/*
 * Binds a list of shared effect entries into cards that show an image, title, description, author,
 * date and five operation items: browse, like, collect, comment and report. Each bind reads the
 * item at its position, picks a title from several fields based on the app language, and turns
 * nullable counters and flags into text and icons through two static helpers. Click, long click
 * and each operation click are bound again on every bind to the current item, and the operation
 * callback gets the tapped operation view together with the item. The list is held by reference,
 * so changes to it show once the caller notifies the adapter.
 */
package com.cynevan.musicbox.ui.device.kt1213;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.view.EQOperationItem;
import com.cynevan.musicbox.data.api.bean.effect.EffectItem;
import com.cynevan.musicbox.manager.LanguageManager;

import java.util.List;
import java.util.Map;

public class DeviceEffectShareAdapter extends RecyclerView.Adapter<DeviceEffectShareAdapter.ShareViewHolder> {

    /**
     * Backing list, used directly for the item count and for binding; it is not copied.
     */
    private final List<EffectItem> items;

    private final OnEffectClickListener clickListener;

    private final OnEffectOperationItemClickListener operationClickListener;

    private final OnEffectLongClickListener longClickListener;

    private final Context context;

    public interface OnEffectClickListener {

        void onEffectClick(EffectItem item);
    }

    public interface OnEffectOperationItemClickListener {

        void onOperationItemClick(EQOperationItem operationItem, EffectItem effectItem);
    }

    public interface OnEffectLongClickListener {

        void onEffectLongClick(EffectItem item);
    }

    /**
     * Any listener may be null; its events are then ignored, and a long click is reported as not
     * handled.
     */
    public DeviceEffectShareAdapter(Context context, List<EffectItem> items, OnEffectClickListener clickListener, OnEffectLongClickListener longClickListener, OnEffectOperationItemClickListener operationClickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.operationClickListener = operationClickListener;
    }

    @NonNull
    @Override
    public ShareViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_share_eq, parent, false);
        return new ShareViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ShareViewHolder holder, int position) {
        EffectItem item = items.get(position);

        // The language is read on each bind, so a language change shows on the next rebind.
        boolean chinese = LanguageManager.isChineseLang();

        // 设置标题：优先 title，其次当前语言名称，最后另一语言名称
        String title = item.getTitle();
        // Example: with an empty title and Chinese active, the Chinese name is used. If that is
        // also empty, the English name is tried, and if all of them are null the title shows as
        // empty text.
        if (title == null || title.isEmpty()) {
            title = chinese ? item.getNameCn() : item.getNameEn();
        }
        if (title == null || title.isEmpty()) {
            title = chinese ? item.getNameEn() : item.getNameCn();
        }
        holder.title.setText(title == null ? "" : title);

        // 设置描述
        holder.description.setText(item.getDescription() == null ? "" : item.getDescription());

        // 设置作者和时间：userInfo 或 nickName 缺失时作者名为空
        Map<String, Object> userInfo = item.getUserInfo();
        // The nickname goes through String.valueOf, so a non-string value in the map is shown as
        // its text form. A missing user map or key leaves only the author prefix.
        String nickName = (userInfo != null && userInfo.get("nickName") != null)
                ? String.valueOf(userInfo.get("nickName")) : "";
        holder.author.setText(context.getString(R.string.author_name) + nickName);

        String createTime = item.getCreateTime();
        // Keeps the text before the first space, so a value made of a day part, a space and a time
        // part shows only the day part. A value without spaces is shown whole.
        holder.time.setText(createTime != null ? createTime.split(" ")[0] : "");

        // 设置操作项数据
        holder.browseItem.setText(safeCount(item.getWatching()));
        holder.likeItem.setText(safeCount(item.getLikes()));
        holder.collectItem.setText(safeCount(item.getCollects()));
        holder.commentItem.setText(safeCount(item.getCommentsNum()));
        // 举报项显示文字而非数量
        holder.reportItem.setText(context.getString(R.string.report_button_title));

        // 设置操作项图标
        holder.browseItem.setImageResource(R.drawable.icon_browse_normal);
        // Like and collect show the selected icon only when the flag is exactly 1; null, 0 or any
        // other value shows the normal icon.
        holder.likeItem.setImageResource(isEffectFlagOn(item.getIsLike()) ?
                R.drawable.icon_like_selected : R.drawable.icon_like_normal);
        holder.collectItem.setImageResource(isEffectFlagOn(item.getIsCollect()) ?
                R.drawable.icon_collect_selected : R.drawable.icon_collect_normal);
        holder.commentItem.setImageResource(R.drawable.icon_comment_normal);
        holder.reportItem.setImageResource(R.drawable.icon_report_normal);

        // 设置标签
        holder.browseItem.setTag("browse");
        // Each operation view gets its own string tag, which a listener can read from the view it
        // receives.
        holder.likeItem.setTag("like");
        holder.collectItem.setTag("collect");
        holder.commentItem.setTag("comment");
        holder.reportItem.setTag("report");

        // 设置图片
        Glide.with(context)
                .load(item.getImg())
                .placeholder(R.drawable.icon)
                .into(holder.image);

        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onEffectClick(item);
            }
        });

        // 设置长按事件
        holder.itemView.setOnLongClickListener(v -> {
            // Returning true only when a listener exists consumes the long press; otherwise false
            // leaves the press to default handling.
            if (longClickListener != null) {
                longClickListener.onEffectLongClick(item);
                return true;
            }
            return false;
        });

        // 设置操作项点击事件
        holder.browseItem.setOnItemClickListener(v -> {
            if (operationClickListener != null) {
                // The callback gets the operation view itself rather than a type code, so
                // listeners tell the actions apart by that view or its tag.
                operationClickListener.onOperationItemClick(holder.browseItem, item);
            }
        });
        holder.likeItem.setOnItemClickListener(v -> {
            if (operationClickListener != null) {
                operationClickListener.onOperationItemClick(holder.likeItem, item);
            }
        });
        holder.collectItem.setOnItemClickListener(v -> {
            if (operationClickListener != null) {
                operationClickListener.onOperationItemClick(holder.collectItem, item);
            }
        });
        holder.commentItem.setOnItemClickListener(v -> {
            if (operationClickListener != null) {
                operationClickListener.onOperationItemClick(holder.commentItem, item);
            }
        });
        holder.reportItem.setOnItemClickListener(v -> {
            if (operationClickListener != null) {
                operationClickListener.onOperationItemClick(holder.reportItem, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the card's child views once per inflated layout, so binding only sets content.
     */
    static class ShareViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView description;
        TextView author;
        TextView time;
        EQOperationItem browseItem;
        EQOperationItem likeItem;
        EQOperationItem collectItem;
        EQOperationItem commentItem;
        EQOperationItem reportItem;

        ShareViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.share_eq_image);
            title = itemView.findViewById(R.id.share_eq_title);
            description = itemView.findViewById(R.id.share_eq_description);
            author = itemView.findViewById(R.id.share_eq_author);
            time = itemView.findViewById(R.id.share_eq_time);
            browseItem = itemView.findViewById(R.id.share_eq_browse_operation);
            likeItem = itemView.findViewById(R.id.share_eq_like_operation);
            collectItem = itemView.findViewById(R.id.share_eq_coll_operation);
            commentItem = itemView.findViewById(R.id.share_eq_comment_operation);
            reportItem = itemView.findViewById(R.id.share_eq_report_operation);
        }
    }

    private static String safeCount(Integer value) {
        // A null counter shows as 0.
        return String.valueOf(value == null ? 0 : value);
    }

    private static boolean isEffectFlagOn(Integer value) {
        // The comparison unboxes the Integer, so null has to be rejected first to avoid an
        // exception.
        return value != null && value == 1;
    }
}
