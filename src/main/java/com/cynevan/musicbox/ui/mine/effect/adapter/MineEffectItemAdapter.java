/*
 * Shows effect groups in a RecyclerView as one flat list, where each group takes a header row
 * followed by one row per effect in its getEffects() list. getItemCount, getItemViewType,
 * getGroupAtPosition, getItemAtPosition and findItemPosition all walk effectGroups in order with
 * the same header-plus-items arithmetic, so they must stay in step with each other.
 * onBindViewHolder fills header and card views from the model and sends card clicks, long presses
 * and operation taps to the three listeners given to the constructor. The group list is held by
 * reference, and removeItem edits it in place.
 */
package com.cynevan.musicbox.ui.mine.effect.adapter;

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
import com.cynevan.musicbox.data.api.bean.effect.EffectGroup;
import com.cynevan.musicbox.data.api.bean.effect.EffectItem;
import com.cynevan.musicbox.manager.LanguageManager;

import java.util.List;
import java.util.Map;

public class MineEffectItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * View type for a group's header row; every other value is bound as an effect card.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ITEM = 1;
    
    private final Context context;
    /**
     * Kept by reference, not copied: removeItem changes this same list, and changes made by the
     * caller are seen on the next count or position lookup.
     */
    private final List<EffectGroup> effectGroups;
    /**
     * Each listener may be null; the click handlers set in onBindViewHolder check for null before
     * calling.
     */
    private final OnEffectItemClickListener clickListener;
    private final OnEffectItemLongClickListener longClickListener;
    private final OnEffectOperationItemClickListener operationClickListener;
    
    public interface OnEffectItemClickListener {
        void onEffectItemClick(EffectItem effectItem);
    }
    
    public interface OnEffectItemLongClickListener {
        void onEffectItemLongClick(EffectItem effectItem);
    }
    
    public interface OnEffectOperationItemClickListener {
        void onOperationItemClick(EQOperationItem view, EffectItem effectItem);
    }
    


    public MineEffectItemAdapter(Context context, List<EffectGroup> effectGroups, 
                               OnEffectItemClickListener clickListener,
                               OnEffectItemLongClickListener longClickListener,
                               OnEffectOperationItemClickListener operationClickListener) {
        this.context = context;
        this.effectGroups = effectGroups;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.operationClickListener = operationClickListener;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than VIEW_TYPE_HEADER gets the card layout.
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_mine_share_eq_group_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_share_eq, parent, false);
            return new ItemViewHolder(view);
        }
    }
    
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's class, chosen in onCreateViewHolder from getItemViewType, decides which
        // half of this method runs.
        if (holder instanceof HeaderViewHolder) {
            EffectGroup group = getGroupAtPosition(position);
            if (group != null) {
                // 根据当前语言显示组名
                boolean isChinese = LanguageManager.isChineseLang();
                // Falls back to the other language's name when the preferred one is null or empty,
                // and shows an empty string if both are missing.
                String groupName = isChinese ? group.getNameCn() : group.getNameEn();
                if (groupName == null || groupName.isEmpty()) {
                    // 如果当前语言对应的名称为空，尝试使用另一种语言的名称
                    groupName = isChinese ? group.getNameEn() : group.getNameCn();
                }
                ((HeaderViewHolder) holder).headerText.setText(groupName != null ? groupName : "");
            }
        } else if (holder instanceof ItemViewHolder) {
            EffectItem effectItem = getItemAtPosition(position);
            if (effectItem != null) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                // 根据当前语言显示标题
                boolean isChinese = LanguageManager.isChineseLang();
                // A non-empty title always wins; only without it are the Chinese and English names
                // tried, the current language first.
                String title = effectItem.getTitle();
                if (title == null || title.isEmpty()) {
                    // 如果没有title字段，根据语言显示对应的名称
                    title = isChinese ? effectItem.getNameCn() : effectItem.getNameEn();
                }
                if (title == null || title.isEmpty()) {
                    // 如果当前语言对应的名称为空，尝试使用另一种语言的名称
                    title = isChinese ? effectItem.getNameEn() : effectItem.getNameCn();
                }
                itemHolder.title.setText(title != null ? title : "");
                itemHolder.description.setText(effectItem.getDescription() != null ? effectItem.getDescription() : "");
                // 从用户信息中获取昵称
                Map<String, Object> userInfo = effectItem.getUserInfo();
                String authorName = "";
                // A missing map or a missing "nickName" key leaves the author empty, so the row
                // shows just the author label; a non-string value is turned into text by
                // String.valueOf.
                if (userInfo != null && userInfo.get("nickName") != null) {
                    authorName = String.valueOf(userInfo.get("nickName"));
                }
                itemHolder.author.setText(context.getString(R.string.author_name) + authorName);
                // 只显示日期部分
                String createTime = effectItem.getCreateTime();
                String dateOnly = "";
                if (createTime != null) {
                    // Keeps the text before the first space, dropping the time part; a value with
                    // no space is shown whole.
                    String[] parts = createTime.split(" ");
                    dateOnly = parts[0];
                }
                itemHolder.time.setText(dateOnly);
                
                // 设置操作项的显示文本
                itemHolder.browseItem.setText(safeCount(effectItem.getWatching()));
                itemHolder.likeItem.setText(safeCount(effectItem.getLikes()));
                itemHolder.collectItem.setText(safeCount(effectItem.getCollects()));
                itemHolder.commentItem.setText(safeCount(effectItem.getCommentsNum()));
                itemHolder.reportItem.setText(context.getString(R.string.report_button_title));
                
                // 设置初始图标（根据状态）
                itemHolder.browseItem.setImageResource(R.drawable.icon_browse_normal);
                // Like and collect icons show the selected state only when the flag equals 1.
                itemHolder.likeItem.setImageResource(isEffectFlagOn(effectItem.getIsLike()) ? R.drawable.icon_like_selected : R.drawable.icon_like_normal);
                itemHolder.collectItem.setImageResource(isEffectFlagOn(effectItem.getIsCollect()) ? R.drawable.icon_collect_selected : R.drawable.icon_collect_normal);
                itemHolder.commentItem.setImageResource(R.drawable.icon_comment_normal);
                itemHolder.reportItem.setImageResource(R.drawable.icon_report_normal);
                
                // 为每个操作项设置标签
                itemHolder.browseItem.setTag("browse");
                itemHolder.likeItem.setTag("like");
                itemHolder.collectItem.setTag("collect");
                itemHolder.commentItem.setTag("comment");
                itemHolder.reportItem.setTag("report");

                // Glide shows the app icon while the image loads.
                Glide.with(context)
                        .load(effectItem.getImg())
                        .placeholder(R.drawable.icon)
                        .into(itemHolder.image);
                        
                // 设置整个卡片的点击事件
                itemHolder.itemView.setOnClickListener(v -> {
                    if (clickListener != null) {
                        clickListener.onEffectItemClick(effectItem);
                    }
                });
                
                // 设置整个卡片的长按事件
                itemHolder.itemView.setOnLongClickListener(v -> {
                    if (longClickListener != null) {
                        longClickListener.onEffectItemLongClick(effectItem);
                        return true;
                    }
                    return false;
                });
                
                // 设置操作项的点击事件
                itemHolder.browseItem.setOnItemClickListener(v -> {
                    if (operationClickListener != null) {
                        operationClickListener.onOperationItemClick(itemHolder.browseItem, effectItem);
                    }
                });
                
                itemHolder.likeItem.setOnItemClickListener(v -> {
                    if (operationClickListener != null) {
                        operationClickListener.onOperationItemClick(itemHolder.likeItem, effectItem);
                    }
                });
                
                itemHolder.collectItem.setOnItemClickListener(v -> {
                    if (operationClickListener != null) {
                        operationClickListener.onOperationItemClick(itemHolder.collectItem, effectItem);
                    }
                });
                
                itemHolder.commentItem.setOnItemClickListener(v -> {
                    if (operationClickListener != null) {
                        operationClickListener.onOperationItemClick(itemHolder.commentItem, effectItem);
                    }
                });
                
                itemHolder.reportItem.setOnItemClickListener(v -> {
                    if (operationClickListener != null) {
                        operationClickListener.onOperationItemClick(itemHolder.reportItem, effectItem);
                    }
                });
            }
        }
    }
    
    /**
     * Each group adds one header plus its effect count. For groups holding 2, 0 and 3 effects the
     * total is 3 + 1 + 4 = 8.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        for (EffectGroup group : effectGroups) {
            count += 1 + getEffectCount(group);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int currentPosition = 0;
        for (EffectGroup group : effectGroups) {
            if (position == currentPosition) {
                return VIEW_TYPE_HEADER;
            }
            currentPosition++;
            // After stepping past the header, a position below currentPosition plus this group's
            // count lies inside this group.
            if (position < currentPosition + getEffectCount(group)) {
                return VIEW_TYPE_ITEM;
            }
            currentPosition += getEffectCount(group);
        }
        return VIEW_TYPE_ITEM;
    }

    /**
     * Returns the adapter position of the item, found by equals through indexOf, or NO_POSITION if
     * no group holds it. Call it before removeItem, since after removal the item can no longer be
     * found.
     */
    public int findItemPosition(EffectItem targetItem) {
        int adapterPosition = 0;
        for (EffectGroup group : effectGroups) {
            adapterPosition += 1;
            List<EffectItem> groupItems = group.getEffects();
            // A group with a null effect list still takes its header row, which was already
            // counted above.
            if (groupItems == null) {
                continue;
            }
            int localIndex = groupItems.indexOf(targetItem);
            if (localIndex >= 0) {
                // For groups holding 2 and 3 effects, the first item of the second group is at 1 +
                // 2 + 1 + 0 = 4.
                return adapterPosition + localIndex;
            }
            adapterPosition += groupItems.size();
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Removes only the first group's match, found by equals, then stops. It changes the backing
     * lists only and calls no notify method, so the rows on screen change only when the caller
     * notifies the adapter.
     */
    public void removeItem(EffectItem targetItem) {
        for (int groupPosition = 0; groupPosition < effectGroups.size(); groupPosition++) {
            EffectGroup group = effectGroups.get(groupPosition);
            List<EffectItem> groupItems = group.getEffects();
            if (groupItems == null || !groupItems.remove(targetItem)) {
                continue;
            }

            // A group left empty is dropped, so its header row goes too and later positions shift
            // by two rows rather than one.
            if (groupItems.isEmpty()) {
                effectGroups.remove(groupPosition);
            }
            break;
        }
    }
    
    /**
     * Returns the group whose header is at this position, or null when the position is an item row
     * or out of range.
     */
    private EffectGroup getGroupAtPosition(int position) {
        int currentPosition = 0;
        for (EffectGroup group : effectGroups) {
            if (position == currentPosition) {
                return group;
            }
            currentPosition += 1 + getEffectCount(group);
        }
        return null;
    }
    
    /**
     * Meant for item positions only, since onBindViewHolder calls it just for ItemViewHolder rows.
     * The index within the group is the position minus the rows before the group's first item.
     */
    private EffectItem getItemAtPosition(int position) {
        int currentPosition = 0;
        for (EffectGroup group : effectGroups) {
            currentPosition++;
            if (position < currentPosition + getEffectCount(group)) {
                return group.getEffects().get(position - currentPosition);
            }
            currentPosition += getEffectCount(group);
        }
        return null;
    }
    
    /**
     * A null effect list counts as zero effects, so a group without effects still shows its
     * header.
     */
    private int getEffectCount(EffectGroup group) {
        if (group.getEffects() == null) {
            return 0;
        }
        return group.getEffects().size();
    }
    
    private static String safeCount(Integer value) {
        int count = value == null ? 0 : value;
        return String.valueOf(count);
    }

    private static boolean isEffectFlagOn(Integer value) {
        // Only the exact value 1 counts as on; null, 0 and any other number count as off.
        return value != null && value == 1;
    }
    
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;
        
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            // The header shows the group name in a view whose id names a device.
            headerText = itemView.findViewById(R.id.mine_share_eq_device_name);
        }
    }
    
    /**
     * Looks up every view of a card once, when the holder is created, so binding does no view
     * searches.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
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
        
        public ItemViewHolder(@NonNull View itemView) {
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
}
