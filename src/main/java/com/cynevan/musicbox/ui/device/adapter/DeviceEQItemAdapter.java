/*
 * Binds DeviceEQItem entries into two kinds of cards. The add card responds only to a click. A
 * preset card shows the name, a selected highlight, an audition icon and an optional save button.
 * The view type comes from isAddButton on each item, which keeps onCreateViewHolder and
 * onBindViewHolder in step. Click and long-click listeners are fixed at construction. The audition
 * and save listeners are read at tap time, so setting them later works at once. Preset mode is
 * read only during binding.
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

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.ui.device.view.DeviceEQItem;

import java.util.List;

/**
 * Grid of EQ presets. An item marked as add button is drawn as the "add custom EQ" card. The
 * selected item is highlighted. In preset mode each preset also shows a save button. The list is
 * kept by reference, so the caller notifies after changing it. Any listener may be null.
 */
public class DeviceEQItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned by getItemViewType. Only VIEW_TYPE_ADD gets the add-card layout; any other value
     * gets the preset layout.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_ADD = 1;

    public interface OnEQItemClickListener {
        void onItemClick(DeviceEQItem eqItem);
    }

    public interface OnEQItemLongClickListener {
        void onItemLongClick(DeviceEQItem eqItem);
    }

    public interface OnEQItemAuditionListener {
        void onItemAudition(DeviceEQItem eqItem);
    }

    public interface OnEQItemSaveListener {
        void onItemSave(DeviceEQItem eqItem);
    }

    private final Context context;
    private final List<DeviceEQItem> eqItems;
    private final OnEQItemClickListener clickListener;
    private final OnEQItemLongClickListener longClickListener;
    private OnEQItemAuditionListener auditionListener;
    private OnEQItemSaveListener saveListener;
    /**
     * Read only in onBindViewHolder. After setPresetMode, rows already on screen keep their save
     * button state until the caller notifies the adapter.
     */
    private boolean presetMode = false;

    public DeviceEQItemAdapter(Context context, List<DeviceEQItem> eqItems, OnEQItemClickListener clickListener, OnEQItemLongClickListener longClickListener) {
        this.context = context;
        this.eqItems = eqItems;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    public void setOnEQItemAuditionListener(OnEQItemAuditionListener listener) {
        this.auditionListener = listener;
    }

    public void setOnEQItemSaveListener(OnEQItemSaveListener listener) {
        this.saveListener = listener;
    }

    /**
     * 预设模式下每个EQ显示保存按钮
     */
    public void setPresetMode(boolean presetMode) {
        this.presetMode = presetMode;
    }

    @Override
    public int getItemViewType(int position) {
        // The type is decided per item, so an add card can sit at any position, not only at the
        // end.
        return eqItems.get(position).isAddButton() ? VIEW_TYPE_ADD : VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ADD) {
            View view = LayoutInflater.from(context).inflate(R.layout.device_add_custom_eq, parent, false);
            return new AddViewHolder(view);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.device_eq_item, parent, false);
        return new EQViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DeviceEQItem item = eqItems.get(position);

        // “添加自定义”卡片只响应点击，文字随系统语言
        if (holder instanceof AddViewHolder) {
            ((AddViewHolder) holder).addText.setText(R.string.device_eq_add_custom);
            // The click listener receives the add item itself, through the same callback a preset
            // tap uses.
            holder.itemView.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onItemClick(item);
                }
            });
            // Long press on the add card does nothing, so the add item never reaches the
            // long-click listener.
            holder.itemView.setOnLongClickListener(null);
            return;
        }

        EQViewHolder vh = (EQViewHolder) holder;
        // The language is checked on every bind, so a language change shows up on a row when it is
        // next bound.
        boolean chinese = LanguageManager.isChineseLang();
        // 当前语言的名称为空时依次退回另一语言、通用名称
        String name = chinese ? item.getItemNameCn() : item.getItemNameEn();
        // Example: in English with itemNameEn empty and itemNameCn set, the Chinese name is shown.
        // If both are empty, getItemName is used. If that is null, the text is cleared to "".
        if (name == null || name.isEmpty()) {
            name = chinese ? item.getItemNameEn() : item.getItemNameCn();
        }
        if (name == null || name.isEmpty()) {
            name = item.getItemName();
        }
        vh.itemName.setText(name == null ? "" : name);

        // 选中（试听中）的EQ高亮显示
        boolean selected = item.isSelected();
        // The background and audition icon are set in both branches on every bind, because a
        // recycled holder may still show another row's selected state.
        vh.itemView.setBackgroundResource(selected ? R.drawable.rounded_back_purple_8dp : R.drawable.round_back_8dp);
        if (chinese) {
            vh.auditionIcon.setImageResource(selected ? R.drawable.ic_eq_listening_cn : R.drawable.ic_eq_listen_cn);
        } else {
            vh.auditionIcon.setImageResource(selected ? R.drawable.ic_eq_listening_en : R.drawable.ic_eq_listen_en);
        }

        vh.saveIcon.setImageResource(R.drawable.icon_eq_save);
        // GONE rather than INVISIBLE, so the save area takes no space outside preset mode.
        vh.saveButton.setVisibility(presetMode ? View.VISIBLE : View.GONE);

        // 试听与保存区域有各自的点击，不会同时触发条目点击
        vh.auditionArea.setOnClickListener(v -> {
            if (auditionListener != null) {
                auditionListener.onItemAudition(item);
            }
        });
        vh.saveButton.setOnClickListener(v -> {
            if (saveListener != null) {
                saveListener.onItemSave(item);
            }
        });
        // Listeners are replaced on every bind, so a recycled card reports the item captured at
        // its latest bind.
        vh.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onItemClick(item);
            }
        });
        // Returns true only when a listener exists and got the event. Otherwise the long press is
        // reported as unhandled.
        vh.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(item);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return eqItems.size();
    }

    /**
     * Finds the preset card's child views once per holder, so binding does no repeated lookups.
     */
    static class EQViewHolder extends RecyclerView.ViewHolder {
        private final TextView itemName;
        private final View auditionArea;
        private final ImageView auditionIcon;
        private final View saveButton;
        private final ImageView saveIcon;

        EQViewHolder(@NonNull View itemView) {
            super(itemView);
            itemName = itemView.findViewById(R.id.item_name);
            auditionArea = itemView.findViewById(R.id.layout_audition);
            auditionIcon = itemView.findViewById(R.id.item_audition_icon);
            saveButton = itemView.findViewById(R.id.layout_save);
            saveIcon = itemView.findViewById(R.id.item_save_icon);
        }
    }

    /**
     * Only the add card's label is updated on bind.
     */
    static class AddViewHolder extends RecyclerView.ViewHolder {
        private final TextView addText;

        AddViewHolder(@NonNull View itemView) {
            super(itemView);
            addText = itemView.findViewById(R.id.add_device_text);
        }
    }
}
