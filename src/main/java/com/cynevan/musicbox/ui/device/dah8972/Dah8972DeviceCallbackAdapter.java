package com.cynevan.musicbox.ui.device.dah8972;

import com.melnemex.sdk.dah8972.WpDah8972DeviceCallback;
import com.melnemex.sdk.dah8972.model.WpDah8972DeviceInfo;

/**
 * DAH8972 命令回调适配器。
 *
 * <p>空方法实现，供只关心部分回调的调用方匿名继承后覆盖所需方法，
 * 避免被迫实现全部接口方法。
 */
public class Dah8972DeviceCallbackAdapter implements WpDah8972DeviceCallback {

    /** 空实现，子类按需覆盖。 */
    @Override
    public void onWriteResult(int commandCode, int errorCode) {}

    /** 空实现，子类按需覆盖。 */
    @Override
    public void onDeviceInfoRead(int errorCode, WpDah8972DeviceInfo deviceInfo) {}
}
