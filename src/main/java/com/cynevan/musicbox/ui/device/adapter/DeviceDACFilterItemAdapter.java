/*
 * Shows a list of DAC filter items as cards, each with a chart image, a title, a description and a
 * "use" icon, and keeps at most one of them highlighted. The highlight is the shared selectedIndex
 * field, which changes on a row tap or through setSelectedIndex. Each bind compares its row with
 * selectedIndex to pick the background and icon, and reads the language setting to pick the text
 * and icon variants. A tap moves the highlight and then passes the tapped item to the listener.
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
import com.cynevan.musicbox.ui.device.model.DeviceDACFilterItem;

import java.util.List;

public class DeviceDACFilterItemAdapter  extends RecyclerView.Adapter<DeviceDACFilterItemAdapter.ViewHolder> {

    public interface OnItemSelectedListener {
        void onItemSelected(DeviceDACFilterItem item);
    }

    private final Context context;
    private List<DeviceDACFilterItem> filterList;
    private final OnItemSelectedListener onItemSelectedListener;
    /**
     * Index into filterList of the highlighted row; -1 matches no row, so every row binds as
     * unselected.
     */
    private int selectedIndex = -1; // Default no selection

    public DeviceDACFilterItemAdapter(Context context,
                                List<DeviceDACFilterItem> filterList,
                                OnItemSelectedListener onItemSelectedListener) {
        this.context = context;
        this.filterList = filterList;
        this.onItemSelectedListener = onItemSelectedListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.device_dac_filter_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The row index is read from the holder, not the position argument, and binding stops
        // early when the holder has no adapter position.
        int layoutPos = holder.getAdapterPosition();
        if (layoutPos == RecyclerView.NO_POSITION) return;

        DeviceDACFilterItem item = filterList.get(layoutPos);

        // Set image
        int resId = item.getImageResId(context);
        // Zero means the item gave no drawable, so a fixed fallback image is shown instead.
        if (resId != 0) {
            holder.imageChart.setImageResource(resId);
        } else {
            holder.imageChart.setImageResource(R.drawable.ic_back_image); // Fallback image
        }

        // Set title & description based on language
        boolean isEnglish = isEnglishLanguage();
        holder.titleText.setText(isEnglish ? item.getTitle_en() : item.getTitle());
        holder.descriptionText.setText(isEnglish ? item.getContent_en() : item.getContent());

        // Set background and icon state
        if (layoutPos == selectedIndex) {
            holder.itemView.setBackgroundResource(R.drawable.rounded_back_purple_8dp);
            holder.useIcon.setImageResource(isEnglish ? R.drawable.ic_device_use_en : R.drawable.ic_device_use);
        } else {
            holder.itemView.setBackgroundResource(R.drawable.round_back_8dp);
            holder.useIcon.setImageResource(isEnglish ? R.drawable.ic_device_normal_en : R.drawable.ic_device_normal);
        }

        // Click event
        holder.itemView.setOnClickListener(v -> {
            // The click lambda holds the layoutPos from this bind. For example, if row 2 is
            // selected and row 5 is tapped, oldIndex becomes 2 and selectedIndex becomes 5, so
            // rows 2 and 5 rebind with their swapped backgrounds and icons.
            int oldIndex = selectedIndex;
            selectedIndex = layoutPos;
            notifyItemChanged(oldIndex);
            notifyItemChanged(selectedIndex);

            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(item);
            }
        });
    }

    /**
     * Check if current language is English
     */
    private boolean isEnglishLanguage() {
        // Any language that LanguageManager does not report as Chinese counts as English here.
        return !LanguageManager.isChineseLang();
    }

    @Override
    public int getItemCount() {
        return filterList == null ? 0 : filterList.size();
    }

    /**
     * Only the list is replaced; selectedIndex keeps its old value and now points into the new
     * list.
     */
    public void updateData(List<DeviceDACFilterItem> newList) {
        this.filterList = newList;
        notifyDataSetChanged();
    }

    /**
     * Every row is rebound, so the earlier highlight clears wherever it was.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView descriptionText;
        ImageView imageChart;
        ImageView useIcon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.title_text);
            descriptionText = itemView.findViewById(R.id.description_text);
            useIcon = itemView.findViewById(R.id.use_icon);
            imageChart = itemView.findViewById(R.id.image_chart);
        }
    }
}
