/*
 * Plain data record for one cached device, written and read by DeviceCacheManager through Gson
 * reflection, so the field names are also the keys in the stored JSON.
 */
package com.cynevan.musicbox.data;

/**
 * 设备缓存中的一条记录（DeviceCacheManager 用 Gson 存成 JSON）。
 * deviceId：USB 设备为 pid/vid 组成的键，BLE 设备为 MAC 地址；bleAddress 仅 BLE 设备有值。
 * timestamp 为保存时间（毫秒）。
 */
public class SavedDevice {
    private String deviceId;
    private int pid;
    private int vid;
    private String name;
    private String schemeNo;
    private String productImageUrl;
    private long timestamp;
    /**
     * The constructor does not set this, so it stays null until setBleAddress is called; Gson
     * leaves null fields out of its output by default.
     */
    private String bleAddress;

    /**
     * Only schemeNo and bleAddress have setters, so changing the name, image or timestamp means
     * building a new instance, which is what DeviceCacheManager does.
     */
    public SavedDevice(String deviceId, int pid, int vid, String name, String schemeNo,
                       String productImageUrl, long timestamp) {
        this.deviceId = deviceId;
        this.pid = pid;
        this.vid = vid;
        this.name = name;
        this.schemeNo = schemeNo;
        this.productImageUrl = productImageUrl;
        this.timestamp = timestamp;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getPid() {
        return pid;
    }

    public int getVid() {
        return vid;
    }

    public String getName() {
        return name;
    }

    public String getSchemeNo() {
        return schemeNo;
    }

    public void setSchemeNo(String schemeNo) {
        this.schemeNo = schemeNo;
    }

    public String getProductImageUrl() {
        return productImageUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public void setBleAddress(String bleAddress) {
        this.bleAddress = bleAddress;
    }
}
