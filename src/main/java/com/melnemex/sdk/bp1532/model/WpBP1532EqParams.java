/*
 * Holds ten EQ bands and converts them to and from the device's 100-byte layout, where band i
 * occupies bytes i*10 to i*10+9. Each band's own encoding is delegated to WpBP1532EqBand. Parsing
 * tolerates a few leading extra bytes but rejects the whole set if any single band fails to parse.
 */
package com.melnemex.sdk.bp1532.model;

/**
 * EQ 配置模型
 * 包含 10 个频段的参数
 */
public class WpBP1532EqParams {
    /**
     * 10 个频段的参数
     */
    public final WpBP1532EqBand[] bands = new WpBP1532EqBand[BAND_COUNT];
    
    /** EQ 频段数量 */
    public static final int BAND_COUNT = 10;
    
    /** 单频段字节数 */
    private static final int BAND_SIZE = 10;
    
    /** 10 个频段字节总数 */
    private static final int EQ_PAYLOAD_SIZE = BAND_SIZE * BAND_COUNT;
    
    /**
     * 构造函数，初始化所有频段为默认值
     */
    public WpBP1532EqParams() {
        for (int i = 0; i < BAND_COUNT; i++) {
            bands[i] = new WpBP1532EqBand();
        }
    }
    
    /**
     * 转换为设备数据字节数组（100 字节）
     */
    public byte[] toDeviceBytes() {
        byte[] bytes = new byte[EQ_PAYLOAD_SIZE];
        for (int i = 0; i < BAND_COUNT; i++) {
            byte[] bandBytes = bands[i].toDeviceBytes();
            // Each band is copied to its fixed slot, so band 3, for example, lands at bytes 30 to
            // 39.
            System.arraycopy(bandBytes, 0, bytes, i * BAND_SIZE, BAND_SIZE);
        }
        return bytes;
    }
    
    /**
     * 从设备数据字节数组解析
     * @param data 数据数组（可能是 100、101、104 或 105 字节）
     * @return 解析后的 EQ 配置，失败返回 null
     */
    public static WpBP1532EqParams fromDeviceBytes(byte[] data) {
        if (data == null) {
            return null;
        }

        // 允许 100、101、104、105 字节：
        // 多出的前导字节（0、1、4、5 个）跳过，其后为 100 字节结构体
        int offset;
        // Only these four exact lengths are accepted. A 104-byte reply starts the first band at
        // index 4, so the last band ends at index 103. Any other length, such as 102, returns
        // null.
        if (data.length == EQ_PAYLOAD_SIZE) {
            offset = 0;
        } else if (data.length == EQ_PAYLOAD_SIZE + 1) {
            offset = 1;
        } else if (data.length == EQ_PAYLOAD_SIZE + 4) {
            offset = 4;
        } else if (data.length == EQ_PAYLOAD_SIZE + 5) {
            offset = 5;
        } else {
            return null;
        }

        WpBP1532EqParams params = new WpBP1532EqParams();
        for (int i = 0; i < BAND_COUNT; i++) {
            WpBP1532EqBand band = WpBP1532EqBand.fromDeviceBytes(data, offset + i * BAND_SIZE);
            // One band with a filter type outside 0 to 4 discards the whole result rather than
            // keeping a partial set.
            if (band == null) {
                return null;
            }
            params.bands[i] = band;
        }
        return params;
    }
}
