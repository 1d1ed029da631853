/*
 * Exposes the device connection state, product info, the connected device, device presence, and
 * the return-home and device-attached events as read-only LiveData. Each is taken from the
 * DeviceStateRepository instance returned by getInstance(), so every instance of this ViewModel
 * observes the same state.
 */
package com.cynevan.musicbox.ui.device.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.manager.device.DeviceStateRepository;
import com.cynevan.musicbox.manager.device.MBDevice;

public class DeviceStateViewModel extends ViewModel {

    private final DeviceStateRepository repository;

    /**
     * Has no arguments, so the default ViewModelProvider factory can create it.
     */
    public DeviceStateViewModel() {
        this.repository = DeviceStateRepository.getInstance();
    }

    // 获取连接状态
    public LiveData<DeviceStateRepository.ConnectionState> getConnectionState() {
        return repository.getConnectionState();
    }

    // 获取返回主页事件
    public LiveData<Boolean> getReturnToHomeEvent() {
        return repository.getReturnToHomeEvent();
    }

    // 获取产品信息
    public LiveData<ProductInfo> getProductInfo() {
        return repository.getProductInfo();
    }

    // 获取连接的设备
    public LiveData<MBDevice> getConnectedDevice() {
        return repository.getConnectedDevice();
    }

    // 获取设备在位状态
    public LiveData<Boolean> getDevicePresent() {
        return repository.getDevicePresent();
    }

    // 获取设备插入事件
    public LiveData<Boolean> getDeviceAttachedEvent() {
        return repository.getDeviceAttachedEvent();
    }
}
