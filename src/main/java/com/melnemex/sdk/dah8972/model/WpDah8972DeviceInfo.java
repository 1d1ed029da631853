package com.melnemex.sdk.dah8972.model;

import com.melnemex.sdk.dah8972.transport.Tlv;

import java.util.List;

/**
 * 设备信息
 * 可能的 TLV 标签如下：
 * - 0x25 (37)  : EQ Mode (EQ 模式) u8
 * - 0x26 (38)  : DAC Gain (DAC 增益) u8
 * - 0x27 (39)  : MIC Gain (麦克风增益) u8
 * - 0x28 (40)  : Effect Algorithm (音频特效算法) u8
 * - 0x29 (41)  : MIC Mute (麦克风静音) u8
 * - 0x2A (42)  : ENC u8
 * - 0x2B (43)  : DAC Tag u8
 * - 0x2C (44)  : ADC Tag u8
 * - 0x2D (45)  : 电池电量 u8
 * - 0x2E (46)  : 设备模式 u8
 * - 0x2F (47)  : VID/PID（各 u16le）
 * - 0x30 (48)  : 蓝牙延迟模式 u8
 * - 0x31 (49)  : 实时监听功能状态 u8
 * - 0xFF (255) : 最大包长度 (Max Packet Length) u16le
 */
public class WpDah8972DeviceInfo {

    /** 0x25 EQ Mode (u8) */
    public Integer eqMode;
    /** 0x26 DAC Gain (u8) */
    public Integer dacGain;
    /** 0x27 Mic Gain (u8) */
    public Integer micGain;
    /** 0x28 Effect Algorithm (u8) */
    public Integer effectAlgorithm;
    /** 0x29 MIC Mute (u8) */
    public Integer micMute;
    /** 0x2A ENC */
    public Integer enc;
    /** 0x2B DAC Tag */
    public Integer dacTag;
    /** 0x2C ADC Tag */
    public Integer adcTag;
    /** 0x2D Battery (u8) */
    public Integer battery;
    /** 0x2E Mode (u8) */
    public Integer mode;
    /** 0x30 BT Latency Mode */
    public Integer bluetoothLatencyMode;
    /** 0x31 Monitor Enabled */
    public Integer monitorEnabled;
    /** 0xFF Max Packet Length (u16) */
    public Integer maxPacketLength;
    /** 0x2F VID */
    public Integer vid;
    /** 0x2F PID */
    public Integer pid;

    /**
     * Builds the info from parsed TLV entries. A null list gives an object with every field null.
     * Unknown tags are ignored, and if a tag repeats, the last entry wins.
     */
    public static WpDah8972DeviceInfo fromTlvs(List<Tlv> tlvs) {
        WpDah8972DeviceInfo out = new WpDah8972DeviceInfo();
        if (tlvs == null) return out;
        
        for (Tlv tlv : tlvs) {
            int tag = tlv.tag;
            byte[] val = tlv.value;
            switch (tag) {
                case 0xFF: // 255: Max Packet Length
                    // This is a little-endian u16, so bytes 00 01 give 256. A one-byte value is
                    // taken as is, and an empty value leaves the field null.
                    if (val.length >= 2) {
                        out.maxPacketLength = (val[0] & 0xFF) | ((val[1] & 0xFF) << 8);
                    } else if (val.length == 1) {
                        out.maxPacketLength = (val[0] & 0xFF);
                    }
                    break;
                case 0x25: // EQ Mode
                    out.eqMode = u8(val);
                    break;
                case 0x26: // DAC Gain
                    out.dacGain = u8(val);
                    break;
                case 0x27: // Mic Gain
                    out.micGain = u8(val);
                    break;
                case 0x28: // Effect Algorithm
                    out.effectAlgorithm = u8(val);
                    break;
                case 0x29: // MIC Mute
                    out.micMute = u8(val);
                    break;
                case 0x2A: // ENC
                    out.enc = u8(val);
                    break;
                case 0x2B: // DAC Tag
                    out.dacTag = u8(val);
                    break;
                case 0x2C: // ADC Tag
                    out.adcTag = u8(val);
                    break;
                case 0x2D: // Battery
                    out.battery = u8(val);
                    break;
                case 0x2E: // Mode
                    out.mode = u8(val);
                    break;
                case 0x2F: // VID / PID
                    // Both IDs are u16le, so bytes 34 12 CD AB give vid 0x1234 and pid 0xABCD.
                    // Fewer than four bytes leaves both fields null.
                    if (val.length >= 4) {
                        out.vid = (val[0] & 0xFF) | ((val[1] & 0xFF) << 8);
                        out.pid = (val[2] & 0xFF) | ((val[3] & 0xFF) << 8);
                    }
                    break;
                case 0x30: // Bluetooth Latency Mode
                    out.bluetoothLatencyMode = u8(val);
                    break;
                case 0x31: // Monitor Enabled
                    out.monitorEnabled = u8(val);
                    break;
            }
        }
        return out;
    }

    /**
     * Reads the first byte as unsigned (0xFF gives 255) and ignores any extra bytes. An empty
     * value gives null, so callers can tell "not reported" from 0.
     */
    private static Integer u8(byte[] v) {
        if (v.length >= 1) return (v[0] & 0xFF);
        return null;
    }

    @Override
    public String toString() {
        return "WpDah8972DeviceInfo{" +
                "eqMode=" + eqMode +
                ", dacGain=" + dacGain +
                ", micGain=" + micGain +
                ", effectAlgorithm=" + effectAlgorithm +
                ", micMute=" + micMute +
                ", enc=" + enc +
                ", dacTag=" + dacTag +
                ", adcTag=" + adcTag +
                ", battery=" + battery +
                ", mode=" + mode +
                ", vid=" + vid +
                ", pid=" + pid +
                ", bluetoothLatencyMode=" + bluetoothLatencyMode +
                ", monitorEnabled=" + monitorEnabled +
                ", maxPacketLength=" + maxPacketLength +
                '}';
    }
}
