/*
 * Lists devices found by a scan, each row showing the device name and an icon in selected or
 * normal state. For BLE items, the selected state comes from the Bp1532BleManager singleton; for
 * other items it comes from the item's own connected flag. That state is read only at bind time,
 * so the icon changes only when the row is rebound. Taps are passed to an optional listener.
 */
package com.cynevan.musicbox.ui.device.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.device.bp1532.Bp1532BleManager;
import com.cynevan.musicbox.ui.device.view.DeviceItem;

import java.util.List;

/**
 * 搜索设备列表，已连接的设备显示选中图标。
 */
public class DeviceScanItemAdapter extends RecyclerView.Adapter<DeviceScanItemAdapter.ScanViewHolder> {

    public interface OnDeviceClickListener {
        void onDeviceClick(DeviceItem item);
    }

    private final Context context;
    private final List<DeviceItem> deviceList;
    /**
     * May be null, in which case taps on rows are ignored.
     */
    private final OnDeviceClickListener onDeviceClick;

    public DeviceScanItemAdapter(Context context, List<DeviceItem> deviceList, OnDeviceClickListener onDeviceClick) {
        this.context = context;
        this.deviceList = deviceList;
        this.onDeviceClick = onDeviceClick;
    }

    @Override
    public ScanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.device_scan_item, parent, false);
        return new ScanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ScanViewHolder holder, int position) {
        DeviceItem device = deviceList.get(position);
        holder.deviceName.setText(device.getDeviceName());

        boolean isSelected = isSelectedDevice(device);
        // Set on every bind, since a recycled holder may still show another device's icon.
        holder.selectedIcon.setImageResource(isSelected ? R.drawable.ic_scan_selected : R.drawable.ic_scan_bormal);

        holder.itemView.setOnClickListener(v -> {
            if (onDeviceClick != null) {
                onDeviceClick.onDeviceClick(device);
            }
        });
    }

    /**
     * Decides whether a row shows the selected icon, with a different source of truth for BLE and
     * non-BLE items.
     */
    private boolean isSelectedDevice(DeviceItem device) {
        if (device.isBle()) {
            Bp1532BleManager bleManager = Bp1532BleManager.getInstance();
            String connectedAddress = bleManager.getConnectedAddress();
            // Selected only if the manager reports a live connection and its address equals the
            // item's BLE address ignoring case. Two addresses that differ only in letter case
            // still match, and a null connected address never matches.
            return bleManager.isConnected()
                    && connectedAddress != null
                    && connectedAddress.equalsIgnoreCase(device.getBleAddress());
        }
        // Non-BLE items rely only on their own flag and never consult the BLE manager.
        return device.isConnected();
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    static class ScanViewHolder extends RecyclerView.ViewHolder {
        private final TextView deviceName;
        private final ImageView selectedIcon;

        ScanViewHolder(View itemView) {
            super(itemView);
            deviceName = itemView.findViewById(R.id.tv_scan_device_name);
            selectedIcon = itemView.findViewById(R.id.iv_scan_selected);
        }
    }
}
