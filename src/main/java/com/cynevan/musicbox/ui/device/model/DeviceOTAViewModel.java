/*
 * Holds OTA-related device state for observers: the firmware version string, a VersionState and
 * the current device key, plus a plain URL-loaded flag. Most setters use postValue so they work
 * from any thread. The new value reaches getValue and observers only once the main thread runs.
 * markVersionReady sets values at once when it is already on the main thread. onDeviceChanged is
 * the reset point when the selected device changes.
 */
package com.cynevan.musicbox.ui.device.model;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * 设备 OTA 相关状态的 ViewModel
 * <p>
 * 提供可观察的设备版本号、版本读取状态和设备标识，以及 URL 是否已加载的标志位。
 */
public class DeviceOTAViewModel extends ViewModel {

    /**
     * 版本读取状态。
     */
    public enum VersionState {
        IDLE, LOADING, READY, ERROR, UNSUPPORTED
    }

    /**
     * 当前设备的固件版本信息，null 表示尚未获取。
     */
    private final MutableLiveData<String> deviceVersion = new MutableLiveData<>();
    private final MutableLiveData<VersionState> versionState = new MutableLiveData<>(VersionState.IDLE);
    private final MutableLiveData<String> deviceKey = new MutableLiveData<>();

    /**
     * URL 是否已加载。
     */
    private boolean isUrlLoaded = false;

    /**
     * 获取 deviceVersion 的响应式数据。
     *
     * @return 当前设备版本号的响应式容器，初始值为 null。
     */
    public MutableLiveData<String> getDeviceVersion() {
        return deviceVersion;
    }

    public MutableLiveData<VersionState> getVersionState() {
        return versionState;
    }

    public MutableLiveData<String> getDeviceKey() {
        return deviceKey;
    }

    /**
     * 判断版本信息是否已加载。
     *
     * @return true 表示 deviceVersion 已有值，false 表示值为 null。
     */
    public boolean isVersionLoaded() {
        // Reads the applied value, so a version just posted from a background thread still counts
        // as not loaded until the main thread applies it.
        return deviceVersion.getValue() != null;
    }

    /**
     * 设置设备版本信息（通过 postValue，可在非主线程调用）。
     *
     * @param version 新的版本号字符串，如 "1.0.5"。
     */
    public void setDeviceVersion(String version) {
        deviceVersion.postValue(version);
    }

    public void onDeviceChanged(String newDeviceKey) {
        String old = deviceKey.getValue();
        // Compares against the applied key; a null old key always leads to a reset, and a null new
        // key differs from any non-null old key.
        if (old != null && old.equals(newDeviceKey)) return;
        deviceKey.postValue(newDeviceKey);
        // Clearing the version and returning to IDLE makes the new device's version be read
        // afresh.
        deviceVersion.postValue(null);
        versionState.postValue(VersionState.IDLE);
    }

    public void resetVersionState() {
        deviceVersion.postValue(null);
        versionState.postValue(VersionState.IDLE);
    }

    public void markVersionLoading() {
        versionState.postValue(VersionState.LOADING);
    }

    public void markVersionUnsupported() {
        versionState.postValue(VersionState.UNSUPPORTED);
    }

    public void markVersionError() {
        versionState.postValue(VersionState.ERROR);
    }

    public void markVersionReady(String version) {
        // On the main thread setValue applies at once, so isVersionLoaded() is true right after
        // return; from other threads the update waits for the posted task.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deviceVersion.setValue(version);
            versionState.setValue(VersionState.READY);
        } else {
            deviceVersion.postValue(version);
            versionState.postValue(VersionState.READY);
        }
    }

    /**
     * 获取 URL 是否已加载的标志位。
     *
     * @return true 表示 URL 已加载；false 表示尚未加载。
     */
    public boolean isUrlLoaded() {
        return isUrlLoaded;
    }

    /**
     * 设置 URL 加载完成标志。
     *
     * @param loaded true 表示 URL 已加载，false 表示未加载。
     */
    public void setUrlLoaded(boolean loaded) {
        // Plain field, not LiveData: no observer is notified, and onDeviceChanged does not clear
        // it.
        isUrlLoaded = loaded;
    }
}
