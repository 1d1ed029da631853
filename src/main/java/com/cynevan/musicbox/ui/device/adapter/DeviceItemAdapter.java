/*
 * Shows a list of devices in a RecyclerView, filling each row from the DeviceItem at its position:
 * name, status text, a green or gray dot for the connection state, and an image loaded with Glide.
 * Every tap goes to the click listener given to the constructor. Long presses go to an optional
 * listener that can be set later, and they are consumed only when that listener is set. The
 * adapter keeps the caller's list by reference, so changes to that list appear only after the
 * caller notifies the adapter.
 */
package com.cynevan.musicbox.ui.device.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.ui.device.view.DeviceItem;

import java.util.List;

public class DeviceItemAdapter extends RecyclerView.Adapter<DeviceItemAdapter.DeviceViewHolder> {
    private final Context context;
    private final List<DeviceItem> deviceList;
    /**
     * Called on every row tap with no null check, so it must be non-null whenever rows can be
     * tapped.
     */
    private final OnDeviceClickListener onDeviceClick;
    /**
     * Not final and may stay null. The long-press lambda reads this field when the press happens,
     * so setting it after rows are bound still takes effect for rows already on screen.
     */
    private OnDeviceLongClickListener onDeviceLongClick;

    public interface OnDeviceClickListener {
        void onDeviceClick(DeviceItem deviceItem);
    }

    public interface OnDeviceLongClickListener {
        void onDeviceLongClick(DeviceItem deviceItem);
    }

    public DeviceItemAdapter(Context context, List<DeviceItem> deviceList, OnDeviceClickListener onDeviceClick) {
        this.context = context;
        this.deviceList = deviceList;
        this.onDeviceClick = onDeviceClick;
    }

    public void setOnDeviceLongClickListener(OnDeviceLongClickListener listener) {
        this.onDeviceLongClick = listener;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        DeviceItem deviceItem = deviceList.get(position);
        holder.deviceName.setText(deviceItem.getDeviceName());
        holder.deviceStatus.setText(deviceItem.getDeviceStatus());
        // Set on every bind because holders are recycled: connected gives the green dot, anything
        // else gives gray.
        holder.statusDot.setBackgroundResource(deviceItem.isConnected() ? R.drawable.shape_green_dot : R.drawable.shape_gray_dot);
        setDeviceImage(deviceItem, holder.deviceImage);

        // 点击事件
        holder.itemView.setOnClickListener(v -> onDeviceClick.onDeviceClick(deviceItem));
        // 长按事件
        holder.itemView.setOnLongClickListener(v -> {
            // Returning true consumes the long press, so the tap listener does not also fire on
            // release. Returning false when no listener is set lets the release count as a normal
            // tap.
            if (onDeviceLongClick != null) {
                onDeviceLongClick.onDeviceLongClick(deviceItem);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    private void setDeviceImage(DeviceItem item, ImageView imageView) {
        // Placeholder and error are both transparent, so a recycled row shows nothing, not the
        // previous device's picture, while loading or when the load fails.
        Glide.with(context)
                .load(item.getDeviceImageUrl())
                .placeholder(android.R.color.transparent)
                .error(android.R.color.transparent)
                .into(imageView);
    }

    /**
     * Looks up the row's child views once per inflated layout, so binds do not repeat the
     * searches.
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        ImageView deviceImage;
        TextView deviceName;
        TextView deviceStatus;
        View statusDot;

        DeviceViewHolder(View itemView) {
            super(itemView);
            deviceImage = itemView.findViewById(R.id.device_image);
            deviceName = itemView.findViewById(R.id.device_name);
            deviceStatus = itemView.findViewById(R.id.device_status);
            statusDot = itemView.findViewById(R.id.view_status_dot);
        }
    }
}
