package com.melnemex.sdk.dah8972.model;

/**
 * EQ 频段
 * 13 字节：frequency(4B float32) + smoothness(4B float32) + gain(4B float32) + filterType(1B)
 */
public class WpDah8972EqBand {

    /** 滤波器类型 Peak */
    public static final int FILTER_PEAK = 1;
    /** 滤波器类型 Low Shelf */
    public static final int FILTER_LOW_SHELF = 2;
    /** 滤波器类型 High Shelf */
    public static final int FILTER_HIGH_SHELF = 3;
    /** 滤波器类型 Low Pass */
    public static final int FILTER_LOW_PASS = 4;
    /** 滤波器类型 High Pass */
    public static final int FILTER_HIGH_PASS = 5;
    /** 滤波器类型 Notch */
    public static final int FILTER_NOTCH = 6;

    /** 中心频率 */
    public float frequency;
    /** 平滑度 */
    public float smoothness;
    /** 增益 */
    public float gain;
    /** 滤波器类型：0x01 Peak, 0x02 Low-Shelf, 0x03 High-Shelf, 0x04 Low-Pass, 0x05 High-Pass, 0x06 Notch */
    public int filterType;

    public WpDah8972EqBand() {}

    public WpDah8972EqBand(float frequency, float smoothness, float gain, int filterType) {
        this.frequency = frequency;
        this.smoothness = smoothness;
        this.gain = gain;
        this.filterType = filterType;
    }

    /** 转为设备二进制格式（小端序，13 字节） */
    public byte[] toDeviceBytes() {
        // The layout must stay exactly 13 bytes in this order, because writeEqBands sizes its
        // buffer as 13 bytes per band. A frequency of 1000.0 encodes as 00 00 7A 44.
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(13)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        bb.putFloat(frequency);
        bb.putFloat(smoothness);
        bb.putFloat(gain);
        // Only the low 8 bits of filterType are sent.
        bb.put((byte) filterType);
        return bb.array();
    }

    @Override
    public String toString() {
        return "WpDah8972EqBand{" +
                "frequency=" + frequency +
                ", smoothness=" + smoothness +
                ", gain=" + gain +
                ", filterType=" + filterType +
                '}';
    }
}
