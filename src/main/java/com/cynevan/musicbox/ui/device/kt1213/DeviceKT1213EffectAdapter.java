/*
 * Shows effect entries as cards with an audition area and a save button, optionally followed by
 * one extra card for adding a custom entry. When shown, the add card takes the position just past
 * the list, so getItemCount and getItemViewType must agree on that extra slot. A card counts as
 * auditioning when its tag equals the stored non-zero audition tag, which changes its label, icon
 * and background. The save button is visible only in preset mode. The setters change state without
 * notifying the adapter, so the caller must refresh the list for a new mode, add-card setting or
 * audition tag to show.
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

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.data.api.bean.effect.EffectItem;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.LanguageManager;

import java.util.List;

public class DeviceKT1213EffectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 0;

    private static final int VIEW_TYPE_ADD = 1;

    private final List<EffectItem> items;

    private final OnEffectClickListener clickListener;

    private final Context context;

    private final OnEffectLongClickListener longClickListener;

    private OnAddClickListener addClickListener;

    private OnAuditionClickListener auditionClickListener;

    private OnSaveClickListener saveClickListener;

    private boolean presetMode = false;

    private boolean showAddCard = false;

    /**
     * Zero means no item is auditioning; item tags are compared against this value with equals.
     */
    private int auditionTag = 0;

    public interface OnEffectClickListener {

        void onEffectClick(EffectItem item);
    }

    public interface OnEffectLongClickListener {

        void onEffectLongClick(EffectItem item);
    }

    public interface OnAddClickListener {

        void onAddClick();
    }

    public interface OnAuditionClickListener {

        void onAuditionClick(EffectItem item);
    }

    public interface OnSaveClickListener {

        void onSaveClick(EffectItem item);
    }

    public void setOnAddClickListener(OnAddClickListener listener) {
        this.addClickListener = listener;
    }

    public void setOnAuditionClickListener(OnAuditionClickListener listener) {
        this.auditionClickListener = listener;
    }

    public void setOnSaveClickListener(OnSaveClickListener listener) {
        this.saveClickListener = listener;
    }

    public void setPresetMode(boolean presetMode) {
        this.presetMode = presetMode;
    }

    public void setShowAddCard(boolean show) {
        this.showAddCard = show;
    }

    public void setAuditionTag(int tag) {
        this.auditionTag = tag;
    }

    public int getAuditionTag() {
        return auditionTag;
    }

    public DeviceKT1213EffectAdapter(Context context, List<EffectItem> items, OnEffectClickListener clickListener, OnEffectLongClickListener longClickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with three items and the add card on, positions 0 to 2 are effects and position
        // 3 is the add card. With the add card off, position 3 does not exist.
        if (showAddCard && position == items.size()) {
            return VIEW_TYPE_ADD;
        }
        return VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context ctx = this.context;
        if (viewType == VIEW_TYPE_ADD) {
            View view = LayoutInflater.from(ctx).inflate(R.layout.device_add_custom_eq, parent, false);
            return new AddViewHolder(view);
        }
        // Inflated with the parent passed but not attached, so the view carries layout params that
        // can be read and changed below.
        View view = LayoutInflater.from(ctx).inflate(R.layout.device_kt1213_effect_item, parent, false);
        // DAH8972设备调整布局为填充父容器宽度、固定126dp高度
        if (AppManager.getInstance().isDah8972Device()) {
            // The device check runs only when a holder is created, so holders made before the
            // device changes keep their old size when recycled.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // 126dp转换为px
            int heightInPx = (int) (126 * view.getResources().getDisplayMetrics().density + 0.5f);
            params.height = heightInPx;
            view.setLayoutParams(params);
        }
        return new EffectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The add card has no item behind it, so binding returns before items.get, which would be
        // out of range at that position.
        if (holder instanceof AddViewHolder) {
            AddViewHolder addHolder = (AddViewHolder) holder;
            addHolder.addText.setText(R.string.effect_add_custom_item);
            addHolder.itemView.setOnClickListener(v -> {
                if (addClickListener != null) {
                    addClickListener.onAddClick();
                }
            });
            return;
        }

        EffectViewHolder vh = (EffectViewHolder) holder;
        // The audition check needs a non-zero stored tag, so while nothing is selected no card
        // shows as auditioning, even one whose tag is 0.
        EffectItem item = items.get(position);

        // 判断是否为当前试听项
        boolean isAuditioning = item.getTag() != null && item.getTag().equals(auditionTag) && auditionTag != 0;

        // The name falls back to the other language when the current one is null or empty, and to
        // empty text when both are.
        boolean chinese = LanguageManager.isChineseLang();
        String name = chinese ? item.getNameCn() : item.getNameEn();
        if (name == null || name.isEmpty()) {
            name = chinese ? item.getNameEn() : item.getNameCn();
        }
        vh.itemName.setText(name == null ? "" : name);

        // 根据试听状态更新UI
        vh.auditionText.setText(chinese ?
                (isAuditioning ? "音效试用中" : "点击试听") :
                (isAuditioning ? "Playing" : "Tap to audition"));
        // Auditioning cards show the in-use icon and other cards show the play icon; the label
        // above is chosen in code by language, not taken from resources.
        vh.auditionIcon.setImageResource(isAuditioning ?
                R.drawable.icon_eq_use : R.drawable.icon_eq_play);

        // 预设模式下显示保存按钮
        vh.saveButton.setVisibility(presetMode ? View.VISIBLE : View.GONE);

        // 试听中时item背景变色
        vh.itemView.setBackgroundResource(isAuditioning ?
                R.drawable.rounded_back_purple_8dp : R.drawable.round_back_8dp);

        // Taps on the audition area and on the save button go to their own listeners, while a tap
        // elsewhere on the card goes to the click listener.
        vh.auditionArea.setOnClickListener(v -> {
            if (auditionClickListener != null) {
                auditionClickListener.onAuditionClick(item);
            }
        });

        vh.saveButton.setOnClickListener(v -> {
            if (saveClickListener != null) {
                saveClickListener.onSaveClick(item);
            }
        });

        vh.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onEffectClick(item);
            }
        });

        vh.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onEffectLongClick(item);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the add card when it is shown, matching the position getItemViewType
        // checks.
        return items.size() + (showAddCard ? 1 : 0);
    }

    // ViewHolder 包含试听相关组件
    static class EffectViewHolder extends RecyclerView.ViewHolder {
        private final TextView itemName;
        private final TextView auditionText;
        private final android.widget.ImageView auditionIcon;
        private final View auditionArea;
        private final View saveButton;

        EffectViewHolder(@NonNull View itemView) {
            super(itemView);
            itemName = itemView.findViewById(R.id.item_name);
            auditionText = itemView.findViewById(R.id.item_audition_text);
            auditionIcon = itemView.findViewById(R.id.item_audition_icon);
            auditionArea = itemView.findViewById(R.id.layout_audition);
            saveButton = itemView.findViewById(R.id.layout_save);
        }
    }

    /**
     * Holds only the label; the card's click listener is set in onBindViewHolder.
     */
    static class AddViewHolder extends RecyclerView.ViewHolder {
        private final TextView addText;

        AddViewHolder(@NonNull View itemView) {
            super(itemView);
            addText = itemView.findViewById(R.id.add_device_text);
        }
    }
}
