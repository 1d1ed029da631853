/*
 * Turns a six-byte device reply into three 16-bit values, each read high byte first: VID, PID and
 * version. It also formats the version as a dotted string. Instances come only from fromPayload,
 * since the constructor is private.
 */
package com.melnemex.sdk.bp1532.model;

/**
 * 设备信息对象
 * 从设备返回的 6 字节数据解析而来
 */
public class WpBP1532DeviceInfo {
    
    /**
     * Vendor ID (VID)
     */
    public final int vendorId;
    
    /**
     * Product ID (PID)
     */
    public final int productId;
    
    /**
     * 版本号（十进制各位依次为主、次、修订版本，如 548 表示 V5.4.8）
     */
    public final int version;
    
    private WpBP1532DeviceInfo(int vendorId, int productId, int version) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.version = version;
    }
    
    /**
     * 从 6 字节数据解析设备信息
     * 
     * @param payload 设备返回的 6 字节数据
     * @return 解析后的设备信息，如果数据无效则返回 null
     */
    public static WpBP1532DeviceInfo fromPayload(byte[] payload) {
        if (payload == null || payload.length < 6) {
            return null;
        }
        
        // Each value is two bytes with the high byte first, so bytes 0x12, 0x34 give 0x1234. Bytes
        // after index 5 are ignored.
        int vid = ((payload[0] & 0xFF) << 8) | ((payload[1] & 0xFF) & 0xFF);
        int pid = ((payload[2] & 0xFF) << 8) | ((payload[3] & 0xFF) & 0xFF);
        int version = ((payload[4] & 0xFF) << 8) | ((payload[5] & 0xFF) & 0xFF);
        
        return new WpBP1532DeviceInfo(vid, pid, version);
    }
    
    /**
     * 获取版本号字符串（如 "V5.4.8"）
     */
    public String getVersionString() {
        // The version is split by decimal digits, and the major part takes everything above the
        // hundreds, so 1234 gives V12.3.4.
        int major = version / 100;
        int minor = (version % 100) / 10;
        int patch = version % 10;
        return "V" + major + "." + minor + "." + patch;
    }
}
