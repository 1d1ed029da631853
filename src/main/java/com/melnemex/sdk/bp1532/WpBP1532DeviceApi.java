package com.melnemex.sdk.bp1532;

import com.melnemex.sdk.bp1532.model.WpBP1532DeviceInfo;
import com.melnemex.sdk.bp1532.model.WpBP1532DeviceStatus;
import com.melnemex.sdk.bp1532.model.WpBP1532EqParams;
import com.melnemex.sdk.bp1532.transport.FrameCodec;
import com.melnemex.sdk.bp1532.transport.FrameProcessor;
import com.melnemex.sdk.bp1532.transport.WriteResult;

/**
 * BP1532 设备 API。
 * <p>所有命令同步执行：发送后阻塞等待回复（最长为命令超时），再在调用线程上回调结果，
 * 因此须在独立线程调用。帧格式见 {@link FrameCodec}，收发与回复匹配见 {@link FrameProcessor}。
 * <p>命令码（设备主动上报为 0x03）：
 * <pre>
 * 0x01 读设备信息    回复 [err][VID 2B][PID 2B][版本 2B]（高位在前）
 * 0x02 读设备状态    回复 [err][8B 状态]（见 WpBP1532DeviceStatus）
 * 0x04 写 EQ 配置    [slot][10 段 x 10B]，走红色通道
 * 0x05 读音效模式    回复 [err][mode]
 * 0x06 读当前 EQ 槽  回复 [err][slot]
 * 0x07 读麦克风增益  回复 [err][dB 有符号]
 * 0x11 写音效模式    [mode]
 * 0x12 写 EQ 总增益  [dB 有符号]
 * 0x13 写虚拟低音    [开关][频率高][频率低][幅度]
 * 0x14 写游戏模式    [开关][等级]
 * 0x15 写空间音效    [开关][幅度]
 * 0x16 写麦克风增益  [dB 有符号]
 * 0x20 保存全部参数到 Flash
 * </pre>
 * 写命令的结果经 onWriteResult(命令码, 错误码) 回调。
 */
public class WpBP1532DeviceApi {
    /** 默认命令超时，与 FrameProcessor 初值一致。 */
    private static final int DEFAULT_TIMEOUT_MS = 1500;

    private static final int CMD_GET_DEVICE_INFO = 0x01;
    private static final int CMD_GET_DEVICE_STATUS = 0x02;
    private static final int CMD_SET_EQ_CONFIG = 0x04;
    private static final int CMD_GET_SOUND_MODE = 0x05;
    private static final int CMD_GET_CURRENT_EQ_SLOT = 0x06;
    private static final int CMD_GET_MIC_GAIN = 0x07;
    private static final int CMD_SET_SOUND_MODE = 0x11;
    private static final int CMD_SET_EQ_GAIN = 0x12;
    private static final int CMD_SET_VIRTUAL_BASS = 0x13;
    private static final int CMD_SET_GAME_MODE = 0x14;
    private static final int CMD_SET_SPATIAL_AUDIO = 0x15;
    private static final int CMD_SET_MIC_GAIN = 0x16;
    private static final int CMD_SAVE_ALL_TO_FLASH = 0x20;

    final FrameProcessor processor = new FrameProcessor();

    /**
     * A null transport is accepted, and then no listener is registered and every command fails
     * with -2.
     */
    public WpBP1532DeviceApi(WpBP1532Transport transport) {
        processor.transport = transport;
        if (transport != null) {
            transport.wpSetPacketListener(processor::onBytesReceived);
        }
    }

    /**
     * 释放：注销接收回调，清空上报回调，唤醒所有等待中的命令（结果 -2）。
     */
    public void release() {
        WpBP1532Transport transport = processor.transport;
        if (transport != null) {
            transport.wpSetPacketListener(null);
        }
        processor.reset();
    }

    /**
     * 设置命令超时，小于等于 0 时恢复默认 1500ms。
     */
    public void setCommandTimeoutMs(int timeoutMs) {
        processor.timeoutMs = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;
    }

    /**
     * 设置设备主动上报（命令 0x03）的回调，null 表示不再接收。
     */
    public void setReportCallback(WpBP1532DeviceCallback callback) {
        processor.callback = callback;
    }

    public void getDeviceInfo(WpBP1532DeviceCallback callback) {
        WriteResult wr = read(CMD_GET_DEVICE_INFO);
        int result = resultOf(wr);
        callback.onDeviceInfoRead(result, result == 0 ? WpBP1532DeviceInfo.fromPayload(wr.response.payload) : null);
    }

    public void getDeviceStatus(WpBP1532DeviceCallback callback) {
        WriteResult wr = read(CMD_GET_DEVICE_STATUS);
        int result = resultOf(wr);
        callback.onDeviceStatusRead(result, result == 0 ? WpBP1532DeviceStatus.fromPayload(wr.response.payload) : null);
    }

    public void getSoundMode(WpBP1532DeviceCallback callback) {
        WriteResult wr = read(CMD_GET_SOUND_MODE);
        callback.onSoundModeRead(resultOf(wr), unsignedByteOrMinusOne(wr));
    }

    public void getCurrentEqSlot(WpBP1532DeviceCallback callback) {
        WriteResult wr = read(CMD_GET_CURRENT_EQ_SLOT);
        callback.onCurrentEqSlotRead(resultOf(wr), unsignedByteOrMinusOne(wr));
    }

    public void getMicGain(WpBP1532DeviceCallback callback) {
        WriteResult wr = read(CMD_GET_MIC_GAIN);
        int result = resultOf(wr);
        // The gain byte is signed dB; 0 is passed when no value came back.
        boolean hasValue = result == 0 && wr.response.payload.length > 0;
        callback.onMicGainRead(result, hasValue ? wr.response.payload[0] : 0);
    }

    public void setSoundMode(int mode, WpBP1532DeviceCallback callback) {
        processor.sendWithCallback(CMD_SET_SOUND_MODE, null, new byte[]{(byte) mode}, callback);
    }

    /** 整 dB，按有符号单字节下发。 */
    public void setEqGain(int gainDb, WpBP1532DeviceCallback callback) {
        processor.sendWithCallback(CMD_SET_EQ_GAIN, null, new byte[]{(byte) gainDb}, callback);
    }

    /** 写入指定槽位的 10 段 EQ：[slot] 后接 100 字节频段数据。 */
    public void setEqConfig(int slot, WpBP1532EqParams params, WpBP1532DeviceCallback callback) {
        byte[] bands = params.toDeviceBytes();
        byte[] payload = new byte[1 + bands.length];
        payload[0] = (byte) slot;
        System.arraycopy(bands, 0, payload, 1, bands.length);
        processor.sendWithCallback(CMD_SET_EQ_CONFIG, null, payload, callback);
    }

    /** 字段顺序与设备状态中的虚拟低音部分一致，频率高位在前。 */
    public void setVirtualBass(boolean enabled, int frequency, int density, WpBP1532DeviceCallback callback) {
        processor.sendWithCallback(CMD_SET_VIRTUAL_BASS, null, new byte[]{
                (byte) (enabled ? 1 : 0), (byte) (frequency >> 8), (byte) frequency, (byte) density}, callback);
    }

    /** level 为 1~3。 */
    public void setGameMode(int level, boolean enabled, WpBP1532DeviceCallback callback) {
        processor.sendWithCallback(CMD_SET_GAME_MODE, null, new byte[]{(byte) (enabled ? 1 : 0), (byte) level}, callback);
    }

    public void setSpatialAudio(boolean enabled, int density, WpBP1532DeviceCallback callback) {
        processor.sendWithCallback(CMD_SET_SPATIAL_AUDIO, null, new byte[]{(byte) (enabled ? 1 : 0), (byte) density}, callback);
    }

    /** 整 dB，按有符号单字节下发。 */
    public void setMicGain(int gainDb, WpBP1532DeviceCallback callback) {
        processor.sendWithCallback(CMD_SET_MIC_GAIN, null, new byte[]{(byte) gainDb}, callback);
    }

    public void saveAllDataToFlash(WpBP1532DeviceCallback callback) {
        processor.sendWithCallback(CMD_SAVE_ALL_TO_FLASH, null, FrameCodec.EMPTY_BYTES, callback);
    }

    private WriteResult read(int command) {
        return processor.request(command, null, FrameCodec.EMPTY_BYTES, processor.timeoutMs);
    }

    /** 收到回复时为其错误码，否则为 -1（超时）/ -2（发送失败）。 */
    private static int resultOf(WriteResult wr) {
        return wr.response != null ? wr.response.errorCode : wr.status;
    }

    private static int unsignedByteOrMinusOne(WriteResult wr) {
        if (resultOf(wr) != 0 || wr.response.payload.length < 1) {
            return -1;
        }
        return wr.response.payload[0] & 0xFF;
    }
}
