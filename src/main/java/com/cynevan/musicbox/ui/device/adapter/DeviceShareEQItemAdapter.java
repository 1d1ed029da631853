/*
 * Fills a shared-EQ card for each item with its text, cover image and counters for views, likes,
 * collects and comments. The like and collect icons are chosen from the item's flags. Each of the
 * five operation views gets a string tag naming its action on every bind. A tap on any of them
 * goes to one operation listener with that view and the item.
 */
package com.cynevan.musicbox.ui.device.adapter;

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
import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.ui.device.adc.adapter.DeviceAdcShareEQItemAdapter;
import com.cynevan.musicbox.ui.device.view.DeviceShareEQItem;

import java.util.List;

/**
 * The DAC twin of DeviceAdcShareEQItemAdapter: binds each DeviceShareEQItem to an item_share_eq
 * card, with the same listeners, plus a listen button that auditions the EQ. The listen button
 * shows only while an audition listener is set. The list is stored by reference, so any change to
 * it must be followed by a notify call.
 */
public class DeviceShareEQItemAdapter extends RecyclerView.Adapter<DeviceShareEQItemAdapter.ViewHolder> {

    public interface OnEQItemAuditionListener {
        void onItemAudition(DeviceShareEQItem eqItem);
    }

    private final Context context;
    private final List<DeviceShareEQItem> eqItems;
    /**
     * The listener types come from DeviceAdcShareEQItemAdapter, so the same handler objects fit
     * both adapters.
     */
    private final DeviceAdcShareEQItemAdapter.OnEQItemClickListener clickListener;
    private final DeviceAdcShareEQItemAdapter.OnEQItemLongClickListener longClickListener;
    private final DeviceAdcShareEQItemAdapter.OnEQOperationItemClickListener operationClickListener;
    /**
     * Settable after construction. A tap reads the current value, but the listen button's
     * visibility follows it only when the row is next bound.
     */
    private OnEQItemAuditionListener auditionListener;

    public DeviceShareEQItemAdapter(Context context, List<DeviceShareEQItem> eqItems,
                                    DeviceAdcShareEQItemAdapter.OnEQItemClickListener clickListener,
                                    DeviceAdcShareEQItemAdapter.OnEQItemLongClickListener longClickListener,
                                    DeviceAdcShareEQItemAdapter.OnEQOperationItemClickListener operationClickListener) {
        this.context = context;
        this.eqItems = eqItems;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.operationClickListener = operationClickListener;
    }

    public void setOnEQItemAuditionListener(OnEQItemAuditionListener listener) {
        this.auditionListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_share_eq, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        DeviceShareEQItem eqItem = eqItems.get(position);
        viewHolder.title.setText(eqItem.getTitle());
        viewHolder.description.setText(eqItem.getDescription());
        // The localized prefix and the nickname are joined with no separator added between them.
        String authorPrefix = context.getString(R.string.author_name);
        viewHolder.author.setText(authorPrefix + eqItem.getNickName());
        // 只显示日期部分
        String formattedTime = eqItem.getCreateTime().split(" ")[0];
        viewHolder.time.setText(formattedTime);
        // Counters are shown as plain decimal text.
        viewHolder.browseItem.setText(String.valueOf(eqItem.getWatching()));
        viewHolder.likeItem.setText(String.valueOf(eqItem.getLikes()));
        viewHolder.collectItem.setText(String.valueOf(eqItem.getCollects()));
        viewHolder.commentItem.setText(String.valueOf(eqItem.getCommentsNum()));
        // 复用的 ViewHolder 每次都重设图标
        viewHolder.browseItem.setImageResource(R.drawable.icon_browse_normal);
        viewHolder.commentItem.setImageResource(R.drawable.icon_comment_normal);
        // Only the value 1 counts as liked or collected. Any other value shows the normal icon.
        viewHolder.likeItem.setImageResource(eqItem.getIsLike() == 1
                ? R.drawable.icon_like_selected
                : R.drawable.icon_like_normal);
        viewHolder.collectItem.setImageResource(eqItem.getIsCollect() == 1
                ? R.drawable.icon_collect_selected
                : R.drawable.icon_collect_normal);
        viewHolder.reportItem.setImageResource(R.drawable.icon_report_normal);
        // Tags are set again on every bind. Each operation view carries its tag into
        // onOperationItemClick.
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

        // 试听按钮：未设置试听监听时隐藏
        viewHolder.listen.setImageResource(LanguageManager.isChineseLang()
                ? R.drawable.ic_eq_listen_cn : R.drawable.ic_eq_listen_en);
        // Decided at bind time. If the listener is set after the list is shown, the button appears
        // only after a notify.
        viewHolder.listen.setVisibility(auditionListener != null ? View.VISIBLE : View.GONE);
        // The listener is checked again at tap time, so clearing it later makes the tap do
        // nothing.
        viewHolder.listen.setOnClickListener(v -> {
            if (auditionListener != null) {
                auditionListener.onItemAudition(eqItem);
            }
        });

        // 设置 ItemView 的点击和长按事件
        viewHolder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onItemClick(eqItem);
            }
        });
        // Always returns true, so a long press is consumed even without a listener and does not go
        // on to a click.
        viewHolder.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(eqItem);
            }
            return true;
        });
        // Each operation view passes the holder's own field and the item captured at this bind to
        // the shared operation listener.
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
        return eqItems.size();
    }

    /**
     * Fields are package-visible and filled once for each inflated card.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView description;
        TextView author;
        TextView time;
        ImageView listen;
        EQOperationItem browseItem;
        EQOperationItem likeItem;
        EQOperationItem collectItem;
        EQOperationItem commentItem;
        EQOperationItem reportItem;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.share_eq_image);
            title = itemView.findViewById(R.id.share_eq_title);
            description = itemView.findViewById(R.id.share_eq_description);
            author = itemView.findViewById(R.id.share_eq_author);
            time = itemView.findViewById(R.id.share_eq_time);
            listen = itemView.findViewById(R.id.share_eq_listen);
            browseItem = itemView.findViewById(R.id.share_eq_browse_operation);
            likeItem = itemView.findViewById(R.id.share_eq_like_operation);
            collectItem = itemView.findViewById(R.id.share_eq_coll_operation);
            commentItem = itemView.findViewById(R.id.share_eq_comment_operation);
            reportItem = itemView.findViewById(R.id.share_eq_report_operation);
        }
    }
}
