package com.melnemex.sdk.bp1532.model;

/**
 * 设备状态对象
 * 从设备返回的 8 字节数据解析而来
 */
public class WpBP1532DeviceStatus {
    
    /**
     * 虚拟低音开关状态
     * true = 开启, false = 关闭
     */
    public final boolean virtualBassEnabled;
    
    /**
     * 虚拟低音截频点（0-65535，Hz）
     */
    public final int virtualBassFrequency;
    
    /**
     * 虚拟低音幅度
     */
    public final int virtualBassDensity;
    
    /**
     * 游戏模式开关状态
     * true = 开启, false = 关闭
     */
    public final boolean gameModeEnabled;
    
    /**
     * 游戏模式等级（1-3）
     */
    public final int gameModeLevel;
    
    /**
     * 空间音效开关状态
     * true = 开启, false = 关闭
     */
    public final boolean spatialAudioEnabled;
    
    /**
     * 空间音效效果等级
     */
    public final int spatialAudioDensity;
    
    /**
     * Instances come only from fromPayload, so every field comes from one device reply.
     */
    private WpBP1532DeviceStatus(boolean virtualBassEnabled, int virtualBassFrequency, int virtualBassDensity,
                                  boolean gameModeEnabled, int gameModeLevel,
                                  boolean spatialAudioEnabled, int spatialAudioDensity) {
        this.virtualBassEnabled = virtualBassEnabled;
        this.virtualBassFrequency = virtualBassFrequency;
        this.virtualBassDensity = virtualBassDensity;
        this.gameModeEnabled = gameModeEnabled;
        this.gameModeLevel = gameModeLevel;
        this.spatialAudioEnabled = spatialAudioEnabled;
        this.spatialAudioDensity = spatialAudioDensity;
    }
    
    /**
     * 从 8 字节数据解析设备状态
     * 
     * 协议格式：
     * [0] 虚拟低音开关 (0=关闭, 非0=开启)
     * [1-2] 虚拟低音截频点 (高位在前, 0-65535 Hz)
     * [3] 虚拟低音幅度
     * [4] 游戏模式开关 (0=关闭, 非0=开启)
     * [5] 游戏模式等级 (1-3，超出范围按 1 处理)
     * [6] 空间音效开关 (0=关闭, 非0=开启)
     * [7] 空间音效效果等级
     * 
     * @param payload 设备返回的 8 字节数据
     * @return 解析后的设备状态，如果数据无效则返回 null
     */
    public static WpBP1532DeviceStatus fromPayload(byte[] payload) {
        // Shorter payloads give null. Bytes after index 7 are ignored.
        if (payload == null || payload.length < 8) {
            return null;
        }
        
        // Any non-zero byte means on, not only 1. The same applies to the other two switches.
        boolean virtualBassEnabled = payload[0] != 0;
        // This field is high byte first, unlike the little-endian EQ band fields. For example,
        // 0x01 0xF4 gives 500 Hz.
        int virtualBassFrequency = ((payload[1] & 0xFF) << 8) | ((payload[2] & 0xFF) & 0xFF);
        int virtualBassDensity = (payload[3] & 0xFF) & 0xFF;
        
        boolean gameModeEnabled = payload[4] != 0;
        int gameModeLevel = (payload[5] & 0xFF) & 0xFF;
        // 确保游戏模式层级在 1-3 范围内
        if (gameModeLevel < 1 || gameModeLevel > 3) {
            gameModeLevel = 1; // 默认使用层级 1
        }
        
        boolean spatialAudioEnabled = payload[6] != 0;
        // Density bytes are read unsigned (0 to 255) and are not range-checked.
        int spatialAudioDensity = (payload[7] & 0xFF) & 0xFF;
        
        return new WpBP1532DeviceStatus(
            virtualBassEnabled, virtualBassFrequency, virtualBassDensity,
            gameModeEnabled, gameModeLevel,
            spatialAudioEnabled, spatialAudioDensity
        );
    }
}
