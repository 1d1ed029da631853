package com.melnemex.sdk.bp1532;

import com.melnemex.sdk.bp1532.model.WpBP1532DeviceInfo;
import com.melnemex.sdk.bp1532.model.WpBP1532DeviceStatus;
import com.melnemex.sdk.bp1532.model.WpBP1532EqParams;

/**
 * result / resultCode：设备回复的错误码（0 为成功），未收到回复时 -1 表示超时、-2 表示发送失败。
 */
public interface WpBP1532DeviceCallback {

    /** 设备信息读取结果；失败时 info 为 null。 */
    void onDeviceInfoRead(int result, WpBP1532DeviceInfo info);

    /** 设备状态读取结果；失败时 status 为 null。 */
    void onDeviceStatusRead(int result, WpBP1532DeviceStatus status);

    /** 当前 EQ 槽位读取结果；失败时 slot 为 -1。 */
    void onCurrentEqSlotRead(int result, int slot);

    /** EQ 配置读取结果。 */
    void onEqConfigRead(int result, WpBP1532EqParams params);

    /** 写命令结果，command 为命令码。 */
    void onWriteResult(int command, int resultCode);

    /** 设备主动上报：音效模式切换（0~3）。 */
    void onSoundModeReported(int mode);

    /** 音效模式读取结果；失败时 mode 为 -1。 */
    void onSoundModeRead(int result, int mode);

    /** 设备主动上报：自定义 EQ 选择（槽位 > 3）。 */
    void onCustomEqReported(int slot);

    /** 麦克风增益读取结果（dB，有符号）。 */
    void onMicGainRead(int result, int gainDb);
}
