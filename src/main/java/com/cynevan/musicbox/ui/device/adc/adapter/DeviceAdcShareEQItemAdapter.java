/*
 * Binds a list of shared EQ entries into RecyclerView rows. Each row shows an image, title,
 * description, author, the date part of the creation time, and browse, like, collect and comment
 * counters, plus a report control. onCreateViewHolder inflates the row layout, and ViewHolder
 * looks up its child views once. onBindViewHolder fills those views from the item at the given
 * position and attaches fresh listeners. Row taps, long presses and taps on each operation control
 * go to the three callbacks passed to the constructor; any of them may be null, and then that
 * event is dropped.
 */
package com.cynevan.musicbox.ui.device.adc.adapter;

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
import com.cynevan.musicbox.ui.device.view.DeviceShareEQItem;

import java.util.List;

public class DeviceAdcShareEQItemAdapter extends RecyclerView.Adapter<DeviceAdcShareEQItemAdapter.ViewHolder> {
    /**
     * Receives the bound item when the whole row is tapped.
     */
    public interface OnEQItemClickListener {
        void onItemClick(DeviceShareEQItem eqItem);
    }
    /**
     * Receives the bound item when the whole row is long-pressed.
     */
    public interface OnEQItemLongClickListener {
        void onItemLongClick(DeviceShareEQItem eqItem);
    }
    /**
     * Receives the tapped operation control together with the row's item, so one handler can tell
     * the five actions apart, for example by the tag set during binding.
     */
    public interface OnEQOperationItemClickListener {
        void onOperationItemClick(EQOperationItem operationItem, DeviceShareEQItem eqItem);
    }
    private final Context context;
    /**
     * The constructor stores this list as given. onBindViewHolder reads it by position and
     * getItemCount reads its size, so later changes show only after the adapter is notified.
     */
    private final List<DeviceShareEQItem> eqItems;
    private final OnEQItemClickListener clickListener;
    private final OnEQItemLongClickListener longClickListener;
    private final OnEQOperationItemClickListener operationClickListener;

    public DeviceAdcShareEQItemAdapter(Context context, List<DeviceShareEQItem> eqItems, OnEQItemClickListener clickListener, OnEQItemLongClickListener longClickListener, OnEQOperationItemClickListener operationClickListener) {
        this.context = context;
        this.eqItems = eqItems;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.operationClickListener = operationClickListener;
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView attaches the row itself while the parent's
        // layout params still apply.
        View view = LayoutInflater.from(context).inflate(R.layout.item_adc_share_eq, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // Rows are recycled, so every text, icon, tag and listener below is set again on each
        // bind. Values from a previous item never carry over.
        DeviceShareEQItem eqItem = eqItems.get(position);
        viewHolder.title.setText(eqItem.getTitle());
        viewHolder.description.setText(eqItem.getDescription());
        // The author line is the localized prefix string followed directly by the nickname; no
        // separator is added here.
        String authorPrefix = context.getString(R.string.author_name);
        viewHolder.author.setText( authorPrefix + eqItem.getNickName());
        // Only the text before the first space is shown, e.g. "day time" becomes "day". A value
        // with no space is shown whole.
        String formattedTime = eqItem.getCreateTime().split(" ")[0];
        viewHolder.time.setText(formattedTime);
        viewHolder.browseItem.setText(String.valueOf(eqItem.getWatching()));
        viewHolder.likeItem.setText(String.valueOf(eqItem.getLikes()));
        viewHolder.collectItem.setText(String.valueOf(eqItem.getCollects()));
        viewHolder.commentItem.setText(String.valueOf(eqItem.getCommentsNum()));
        viewHolder.browseItem.setImageResource(R.drawable.icon_browse_normal);
        viewHolder.commentItem.setImageResource(R.drawable.icon_comment_normal);
        // Only a flag of exactly 1 shows the selected icon; 0 or any other value shows the normal
        // one. The collect icon below follows the same rule.
        viewHolder.likeItem.setImageResource(eqItem.getIsLike() == 1
                ? R.drawable.icon_like_selected
                : R.drawable.icon_like_normal);
        viewHolder.collectItem.setImageResource(eqItem.getIsCollect() == 1
                ? R.drawable.icon_collect_selected
                : R.drawable.icon_collect_normal);
        viewHolder.reportItem.setImageResource(R.drawable.icon_report_normal);
        // Each operation control gets a fixed action name as its tag, so the operation listener
        // can identify which control was tapped.
        viewHolder.browseItem.setTag("browse");
        viewHolder.likeItem.setTag("like");
        viewHolder.collectItem.setTag("collect");
        viewHolder.reportItem.setTag("report");
        viewHolder.commentItem.setTag("comment");
        // 加载图片
        Glide.with(context)
                .load(eqItem.getImageUrl())
                .placeholder(R.drawable.icon) // 占位图
                .into(viewHolder.image);
        // 设置 ItemView 的点击和长按事件
        viewHolder.itemView.setOnClickListener(v -> {
            // The lambda captures this bind's eqItem, so the tap reports the item currently shown
            // in the row.
            if (clickListener != null) {
                clickListener.onItemClick(eqItem);
            }
        });
        // Returning true consumes the long press even when no listener is set, so a regular click
        // does not also fire after it.
        viewHolder.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(eqItem);
            }
            return true;
        });
        // The callback receives the holder's control field rather than the lambda argument, paired
        // with this bind's item. The four handlers below follow the same pattern.
        viewHolder.browseItem.setOnItemClickListener(v -> {
            if (operationClickListener != null) {
                operationClickListener.onOperationItemClick(viewHolder.browseItem, eqItem);
            }
        });
        viewHolder.likeItem.setOnItemClickListener(v -> {
            if (operationClickListener != null) {
                operationClickListener.onOperationItemClick(viewHolder.likeItem, eqItem);
            }
        });
        viewHolder.collectItem.setOnItemClickListener(v -> {
            if (operationClickListener != null) {
                operationClickListener.onOperationItemClick(viewHolder.collectItem, eqItem);
            }
        });
        viewHolder.reportItem.setOnItemClickListener(v -> {
            if (operationClickListener != null) {
                operationClickListener.onOperationItemClick(viewHolder.reportItem, eqItem);
            }
        });
        viewHolder.commentItem.setOnItemClickListener(v -> {
            if (operationClickListener != null) {
                operationClickListener.onOperationItemClick(viewHolder.commentItem, eqItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the list size; an empty list shows no rows.
        return eqItems.size();
    }

    /**
     * Caches the row's child views so that binding does not search the view hierarchy again on
     * each recycle.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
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

        /**
         * Each ID is looked up in the inflated item_adc_share_eq layout, and binding sets values
         * on all ten of them.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.share_adc_eq_image);
            title = itemView.findViewById(R.id.share_adc_eq_title);
            description = itemView.findViewById(R.id.share_adc_eq_description);
            author = itemView.findViewById(R.id.share_adc_eq_author);
            time = itemView.findViewById(R.id.share_adc_eq_time);
            browseItem = itemView.findViewById(R.id.share_adc_eq_browse_operation);
            likeItem = itemView.findViewById(R.id.share_adc_eq_like_operation);
            collectItem = itemView.findViewById(R.id.share_adc_eq_coll_operation);
            commentItem = itemView.findViewById(R.id.share_adc_eq_comment_operation);
            reportItem = itemView.findViewById(R.id.share_adc_eq_report_operation);
        }
    }
}
