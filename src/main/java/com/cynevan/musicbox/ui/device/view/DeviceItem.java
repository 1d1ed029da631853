/*
 * Holds one device entry for a list and fills a row view from it. All fields are final and set by
 * the last constructor. The shorter constructors delegate to it with 0 for the numeric ids and
 * timestamp, false for connected, and null for the Bluetooth LE address and scheme number. bind
 * looks up the row's image, name, status and status-dot views, writes the stored text into them,
 * colours the dot by connection state and starts an asynchronous Glide image load. isBle derives
 * the connection kind from whether an LE address was supplied.
 */
package com.cynevan.musicbox.ui.device.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynevan.musicbox.R;

public class DeviceItem{

    private final String deviceName;
    private final String deviceStatus;
    private final String deviceImageUrl;
    private final int pid;
    private final int vid;
    private final String deviceId;
    private final long timestamp;
    private final boolean connected; // 是否已连接
    private final String bleAddress; // BLE 设备的 MAC 地址（经典蓝牙时为 null）
    private final String bleSchemeNo; // BLE 设备的方案号

    public DeviceItem(String deviceName, String deviceStatus, String deviceImageUrl) {
        // Display-only entry: no ids, not connected and no LE data.
        this(deviceName, deviceStatus, deviceImageUrl, 0, 0, null, 0, false, null, null);
    }

    public DeviceItem(String deviceName, String deviceStatus, String deviceImageUrl, int pid, int vid, String deviceId, long timestamp) {
        this(deviceName, deviceStatus, deviceImageUrl, pid, vid, deviceId, timestamp, false, null, null);
    }

    public DeviceItem(String deviceName, String deviceStatus, String deviceImageUrl, int pid, int vid, String deviceId, long timestamp, boolean connected) {
        this(deviceName, deviceStatus, deviceImageUrl, pid, vid, deviceId, timestamp, connected, null, null);
    }

    public DeviceItem(String deviceName, String deviceStatus, String deviceImageUrl, int pid, int vid, String deviceId, long timestamp, boolean connected, String bleAddress) {
        this(deviceName, deviceStatus, deviceImageUrl, pid, vid, deviceId, timestamp, connected, bleAddress, null);
    }

    public DeviceItem(String deviceName, String deviceStatus, String deviceImageUrl, int pid, int vid, String deviceId, long timestamp, boolean connected, String bleAddress, String bleSchemeNo) {
        this.deviceName = deviceName;
        this.deviceStatus = deviceStatus;
        this.deviceImageUrl = deviceImageUrl;
        this.pid = pid;
        this.vid = vid;
        this.deviceId = deviceId;
        this.timestamp = timestamp;
        this.connected = connected;
        this.bleAddress = bleAddress;
        this.bleSchemeNo = bleSchemeNo;
    }

    /**
     * Expects a view containing device_image, device_name and device_status. Only the status dot
     * is optional; it is skipped when the layout lacks it. Glide shows the launcher background
     * drawable while loading and when the load fails.
     */
    public void bind(View itemView) {
        ImageView deviceImageView = itemView.findViewById(R.id.device_image);
        TextView deviceName = itemView.findViewById(R.id.device_name);
        TextView deviceStatus = itemView.findViewById(R.id.device_status);
        View viewStatusDot = itemView.findViewById(R.id.view_status_dot);

        deviceName.setText(this.deviceName);
        deviceStatus.setText(this.deviceStatus);

        if (viewStatusDot != null) {
            // Green for a connected device, grey otherwise.
            viewStatusDot.setBackgroundResource(connected ? R.drawable.shape_green_dot : R.drawable.shape_gray_dot);
        }
        Glide.with(itemView.getContext())
            .load(this.deviceImageUrl)
            .placeholder(R.drawable.ic_launcher_background)
            .error(R.drawable.ic_launcher_background)
            .into(deviceImageView);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public String getDeviceImageUrl() {
        return deviceImageUrl;
    }

    public int getPid() {
        return pid;
    }

    public int getVid() {
        return vid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getBleAddress() { return bleAddress; }

    public String getBleSchemeNo() { return bleSchemeNo; }

    /**
     * Counts as BLE only when an address is present and non-empty. The constructors that take no
     * address always leave this false.
     */
    public boolean isBle() {
        return bleAddress != null && !bleAddress.isEmpty();
    }
}
