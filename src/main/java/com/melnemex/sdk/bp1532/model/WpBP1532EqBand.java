package com.melnemex.sdk.bp1532.model;

/**
 * EQ 单个频段的参数
 * 共 10 字节，16-bit 小端序
 */
public class WpBP1532EqBand {
    /**
     * 是否启用该频段（0=关闭, 1=启用）
     */
    public boolean enabled = true;
    
    /**
     * 滤波器类型
     * 0 = 峰值滤波器 (Peak)
     * 1 = 低频滤波器 (Low Shelf)
     * 2 = 高频滤波器 (High Shelf)
     * 3 = 低通滤波器 (Low Pass)
     * 4 = 高通滤波器 (High Pass)
     */
    public int filterType = 0;
    
    /**
     * 中心频率 (Hz)
     */
    public int frequency = 200;
    
    /**
     * Q 因子（带宽）
     * 协议值 / 1024 = Q 值
     * 默认值 724
     */
    public int qValue = DEFAULT_Q_RAW;
    
    /**
     * 增益系数
     * 0 表示 0db，范围约 -128db 到 +128db
     * 协议值 / 256 = 增益值（db）
     */
    public int gain = 0;
    
    /** 默认 Q 值(724/1024 ≈ 0.707) */
    public static final int DEFAULT_Q_RAW = 724;
    
    /** 单频段字节数 */
    public static final int BAND_SIZE = 10;
    
    /**
     * 滤波器类型常量
     */
    public static final int FILTER_PEAK = 0;
    public static final int FILTER_LOW_SHELF = 1;
    public static final int FILTER_HIGH_SHELF = 2;
    public static final int FILTER_LOW_PASS = 3;
    public static final int FILTER_HIGH_PASS = 4;
    
    /**
     * 获取 Q 因子值
     */
    public double getQ() {
        return qValue / 1024.0;
    }
    
    /**
     * 设置 Q 因子值
     */
    public void setQ(double q) {
        // A negative Q clamps to 0, and Q of 64 or more clamps to 65535. The cast truncates, so
        // 0.707 gives 723, not 724.
        this.qValue = (int) Math.min(Math.max(q * 1024, 0), 65535);
    }
    
    /**
     * 获取增益值（db）
     */
    public double getGainDb() {
        return gain / 256.0;
    }
    
    /**
     * 设置增益值（db）
     */
    public void setGainDb(double db) {
        // Gain is clamped to the signed 16-bit range. The cast truncates toward zero. For example,
        // 6 dB gives 1536 and -0.5 dB gives -128.
        this.gain = (int) Math.min(Math.max(db * 256, -32768), 32767);
    }
    
    /**
     * 转换为设备数据字节数组（10 字节，小端序）
     */
    public byte[] toDeviceBytes() {
        byte[] bytes = new byte[BAND_SIZE];
        putLe16(bytes, 0, enabled ? 1 : 0);
        putLe16(bytes, 2, filterType);
        putLe16(bytes, 4, frequency);
        putLe16(bytes, 6, qValue);
        // A negative gain is written as two's complement. For example, -256 becomes 0x00 0xFF.
        putLe16(bytes, 8, gain);
        return bytes;
    }
    
    /**
     * 从设备数据字节数组解析（10 字节，小端序）
     * @param bytes 数据数组
     * @param offset 起始偏移
     * @return 解析后的对象，失败返回 null
     */
    public static WpBP1532EqBand fromDeviceBytes(byte[] bytes, int offset) {
        // Returns null unless offset is non-negative and at least ten bytes remain from it.
        if (bytes == null || bytes.length - offset < BAND_SIZE || offset < 0) {
            return null;
        }
        WpBP1532EqBand band = new WpBP1532EqBand();
        // Only exactly 1 enables the band. Any other value, such as 2, reads as disabled.
        band.enabled = le16(bytes, offset) == 1;
        int filterTypeValue = le16(bytes, offset + 2);
        // 验证滤波器类型在有效范围内
        if (filterTypeValue < FILTER_PEAK || filterTypeValue > FILTER_HIGH_PASS) {
            return null;
        }
        band.filterType = filterTypeValue;
        band.frequency = le16(bytes, offset + 4);
        band.qValue = le16(bytes, offset + 6);
        // 增益值是 16-bit 有符号整数，需要转换为 int
        band.gain = s16(bytes, offset + 8);
        return band;
    }
    
    /**
     * 读取 16-bit 小端序无符号整数
     */
    private static int le16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }
    
    /**
     * 读取 16-bit 小端序有符号整数
     */
    private static int s16(byte[] data, int offset) {
        int unsigned = le16(data, offset);
        // For example, 0xFF80 (65408) becomes -128, which is -0.5 dB.
        return unsigned > 32767 ? unsigned - 65536 : unsigned;
    }
    
    /**
     * 写入 16-bit 小端序整数
     */
    private static void putLe16(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }
}
