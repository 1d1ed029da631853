/*
 * Flattens a list of groups into one RecyclerView position space, where each group takes one
 * header row followed by one row per shared EQ entry. getItemCount, getItemViewType,
 * getGroupAtPosition and getItemAtPosition all walk eqGroups in the same order with the same
 * counting, so a change to one must be mirrored in the others. Header rows show the group's
 * Chinese name. Item rows show the entry's text, author, date, counters and five operation
 * buttons, and forward clicks to three optional listeners. The group list is stored as passed, so
 * whoever changes it must notify the adapter.
 */
package com.cynevan.musicbox.ui.mine.adc.adapter;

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
import com.cynevan.musicbox.ui.device.model.ShareEQDataRes;
import com.cynevan.musicbox.ui.mine.model.MineShareEQGroup;

import java.util.List;

/**
 * ADC部分我的音效-按分组显示的分享音效
 */
public class MineAdcShareEQItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These view types are returned by getItemViewType and tested in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private final Context context;
    /**
     * Group order defines positions: with group sizes 2 and 0, position 0 is header A, positions 1
     * and 2 are its entries, position 3 is header B, and the count is 4.
     */
    private final List<MineShareEQGroup> eqGroups;
    /**
     * Any of the three listeners may be null; every callback below checks before calling.
     */
    private final OnEQItemClickListener clickListener;
    private final OnEQItemLongClickListener longClickListener;
    private final OnEQOperationItemClickListener operationClickListener;


    public MineAdcShareEQItemAdapter(
            Context context,
            List<MineShareEQGroup> eqGroups,
            OnEQItemClickListener clickListener,
            OnEQItemLongClickListener longClickListener,
            OnEQOperationItemClickListener operationClickListener
    ) {
        this.context = context;
        this.eqGroups = eqGroups;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.operationClickListener = operationClickListener;
    }

    /**
     * Only the header type gets the header layout; any other view type value inflates the item
     * layout.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View headerView = LayoutInflater.from(context).inflate(R.layout.item_mine_share_eq_group_header, parent, false);
            return new HeaderViewHolder(headerView);
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_adc_share_eq, parent, false);
            return new ItemViewHolder(itemView);
        }
    }

    /**
     * Binding branches on the holder's class, which matches the type chosen in onCreateViewHolder
     * for this position.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            // 处理头布局绑定
            MineShareEQGroup eqGroup = getGroupAtPosition(position);
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.headerText.setText(eqGroup.getNameCn());
        } else if (holder instanceof ItemViewHolder) {
            // 处理子项布局绑定
            ShareEQDataRes.Data shareEQItem = getItemAtPosition(position);

            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.title.setText(shareEQItem.getTitle());
            itemHolder.description.setText(shareEQItem.getDescription());

            // The resource prefix and the nickname are joined directly, with no separator added
            // here.
            String authorPrefix = context.getString(R.string.author_name);
            itemHolder.author.setText(authorPrefix + shareEQItem.getUserInfo().getNickName());
            // 获取年月日
            String datePart = shareEQItem.getCreateTime().split(" ")[0]; // 获取年月日部分
            itemHolder.time.setText(datePart);
            itemHolder.browseItem.setText(String.valueOf(shareEQItem.getWatching()));
            itemHolder.likeItem.setText(String.valueOf(shareEQItem.getLikes()));
            itemHolder.collectItem.setText(String.valueOf(shareEQItem.getCollects()));
            itemHolder.commentItem.setText(String.valueOf(shareEQItem.getCommentsNum()));
            itemHolder.reportItem.setText(context.getString(R.string.report_button_title));

            // 设置 图标
            itemHolder.browseItem.setImageResource(R.drawable.icon_browse_normal);
            // Only the value 1 selects the highlighted like or collect icon; any other value shows
            // the normal icon.
            itemHolder.likeItem.setImageResource(shareEQItem.getIsLike()==1?R.drawable.icon_like_selected:R.drawable.icon_like_normal);
            itemHolder.collectItem.setImageResource(shareEQItem.getIsCollect()==1?R.drawable.icon_collect_selected:R.drawable.icon_collect_normal);
            itemHolder.commentItem.setImageResource(R.drawable.icon_comment_normal);
            itemHolder.reportItem.setImageResource(R.drawable.icon_report_normal);

            // Each operation view gets a fixed tag, so a receiver of the view in
            // onOperationItemClick can tell the five operations apart.
            itemHolder.browseItem.setTag("browse");
            itemHolder.likeItem.setTag("like");
            itemHolder.collectItem.setTag("collect");
            itemHolder.commentItem.setTag("comment");
            itemHolder.reportItem.setTag("report");

            // Glide shows the app icon as a placeholder until the entry image loads.
            Glide.with(context).load(shareEQItem.getImg())
                    .placeholder(R.drawable.icon)
                    .into(itemHolder.image); // 加载音效图片
            // Listeners are set again on every bind and capture this bind's entry, so a recycled
            // holder reports the entry it currently shows.
            itemHolder.itemView.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onItemClick(shareEQItem); // 触发点击事件
                }
            });
            // Returning true consumes the long press even with no listener, so a long press never
            // also triggers the item click.
            itemHolder.itemView.setOnLongClickListener(v -> {
                if (longClickListener != null) {
                    longClickListener.onItemLongClick(shareEQItem); // 触发长按事件
                }
                return true;
            });
            // Each operation passes its own view from this holder together with the entry.
            itemHolder.browseItem.setOnItemClickListener(v -> {
                if (operationClickListener != null) {
                    operationClickListener.onOperationItemClick(itemHolder.browseItem, shareEQItem); // 触发点击事件
                }

            });
            itemHolder.likeItem.setOnItemClickListener(v -> {
                if (operationClickListener != null) {
                    operationClickListener.onOperationItemClick(itemHolder.likeItem, shareEQItem); // 触发点击事件
                }


            });
            itemHolder.collectItem.setOnItemClickListener(v -> {
                if (operationClickListener != null) {
                    operationClickListener.onOperationItemClick(itemHolder.collectItem, shareEQItem); // 触发点击事件
                }

            });
            itemHolder.commentItem.setOnItemClickListener(v -> {
                if (operationClickListener != null) {
                    operationClickListener.onOperationItemClick(itemHolder.commentItem, shareEQItem); // 触发点击事件
                }

            });
            itemHolder.reportItem.setOnItemClickListener(v -> {
                if (operationClickListener != null) {
                    operationClickListener.onOperationItemClick(itemHolder.reportItem, shareEQItem); // 触发点击事件
                }

            });
        }

    }

    /**
     * Each group adds one header plus its entries: sizes 3 and 1 give 3+1+1+1 = 6. An empty group
     * list gives 0.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        // 计算总的item数量
        for (MineShareEQGroup eqGroup : eqGroups) {
            count += eqGroup.getShareEqInfoList().size(); // 计算每个分组下的item数量
            count++; // 头布局计数
        }
        return count; // 返回总数量
    }

    /**
     * Walks from header to header. With sizes 2 and 1, position 3 fails the first group (3 ≠ 0,
     * then 3 < 1+2 is false, so the cursor moves to 3) and matches the second group's header.
     */
    @Override
    public int getItemViewType(int position) {
        int currentPosition = 0;
        for (MineShareEQGroup eqGroup : eqGroups) {
            // 检查头布局
            if (position == currentPosition) {
                return VIEW_TYPE_HEADER; // 头布局
            }
            currentPosition++; // 移动到下一个位置
            // 检查子项布局
            if (position < currentPosition + eqGroup.getShareEqInfoList().size()) {
                return VIEW_TYPE_ITEM; // 子项布局
            }
            currentPosition += eqGroup.getShareEqInfoList().size(); // 移动到下一个组
        }
        // Positions past the last group fall back to the item type.
        return VIEW_TYPE_ITEM;
    }

    // 获取指定 position 对应的分组头部 (如果是头部)
    private MineShareEQGroup getGroupAtPosition(int position) {
        int currentPosition = 0;
        for (MineShareEQGroup eqGroup : eqGroups) {
            if (position == currentPosition) {
                return eqGroup; // 返回头部对应的分组
            }
            currentPosition++; // 移动到下一个位置
            currentPosition += eqGroup.getShareEqInfoList().size(); // 移动到下一个组
        }
        return null;
    }

    // 获取指定 position 对应的子项 (如果是子项)
    private ShareEQDataRes.Data getItemAtPosition(int position) {
        int currentPosition = 0;
        for (MineShareEQGroup eqGroup : eqGroups) {
            // 检查当前 position 是否在当前分组的范围内
            currentPosition++; // 移过头部位置
            if (position < currentPosition + eqGroup.getShareEqInfoList().size()) {
                // 返回对应的EQ数据项
                return eqGroup.getShareEqInfoList().get(position - currentPosition);
            }
            currentPosition += eqGroup.getShareEqInfoList().size(); // 移动到下一个组
        }
        return null; // 如果没有找到对应的项
    }

    // 头布局的 ViewHolder
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.mine_share_eq_device_name);
        }
    }

    // 子项布局的 ViewHolder
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView description;
        TextView author;
        TextView time;
        EQOperationItem browseItem, likeItem, collectItem, commentItem, reportItem;
        public ItemViewHolder(@NonNull View itemView) {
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

    /**
     * Receives the entry for a tap anywhere on an item row.
     */
    public interface OnEQItemClickListener {
        void onItemClick(ShareEQDataRes.Data eqData);
    }

    /**
     * Receives the entry for a long press on an item row; the adapter always consumes the press.
     */
    public interface OnEQItemLongClickListener {
        void onItemLongClick(ShareEQDataRes.Data eqData);
    }

    /**
     * Receives the tapped operation view, identifiable by its tag, along with the entry it belongs
     * to.
     */
    public interface OnEQOperationItemClickListener {
        void onOperationItemClick(EQOperationItem eqOperationItem, ShareEQDataRes.Data eqData);
    }
}
