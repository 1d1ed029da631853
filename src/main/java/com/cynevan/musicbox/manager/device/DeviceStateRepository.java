/*
 * Singleton that subscribes to the default EventBus and republishes device events as LiveData:
 * connection state, the connected MBDevice, cloud product info, device presence, and two one-shot
 * LiveEvents. Presence is never taken from an event payload; each refresh asks MBDeviceManager
 * again.
 */
package com.cynevan.musicbox.manager.device;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.ui.device.viewmodel.LiveEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 设备状态中心：把 USB（MBDeviceManager / AppManager）与三个 BLE 管理器发出的设备事件汇总成 LiveData，
 * 供各页面经 DeviceStateViewModel 观察。
 * <p>
 * 连接结果沿用各管理器在 EventBus 上发出的 DeviceEvent（10 无权限、11 断开、12 已连接、13 连接失败），
 * 产品信息沿用 {@link DeviceEvent.ProductInfoUpdatedEvent}；“开始连接”“USB 插入”“在位变化”这几处
 * 没有事件，由管理器直接调用本类。管理器多在子线程回调，状态一律经 postValue 回到主线程；
 * 返回首页、设备插入是一次性事件（{@link LiveEvent}），新观察者不会收到旧事件。
 * <p>
 * 须在设备管理器启动前创建（App 启动时），以免漏掉启动阶段的连接事件。
 */
public class DeviceStateRepository {

    public enum ConnectionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        NO_PERMISSION
    }

    private static class SingletonHolder {
        private static final DeviceStateRepository INSTANCE = new DeviceStateRepository();
    }

    public static DeviceStateRepository getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * LiveEvents are emitted through this handler instead of postValue, so each emit runs on the
     * main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final MutableLiveData<ConnectionState> connectionState = new MutableLiveData<>();
    private final LiveEvent<Boolean> returnToHomeEvent = new LiveEvent<>();
    private final MutableLiveData<ProductInfo> productInfo = new MutableLiveData<>();
    private final MutableLiveData<MBDevice> connectedDevice = new MutableLiveData<>();
    private final MutableLiveData<Boolean> devicePresent = new MutableLiveData<>();
    private final LiveEvent<Boolean> deviceAttachedEvent = new LiveEvent<>();

    private DeviceStateRepository() {
        // Subscribe without a threadMode runs handlers on the posting thread, which is why every
        // state change goes through postValue.
        EventBus.getDefault().register(this);
    }

    public LiveData<ConnectionState> getConnectionState() {
        return connectionState;
    }

    public LiveData<Boolean> getReturnToHomeEvent() {
        return returnToHomeEvent;
    }

    public LiveData<ProductInfo> getProductInfo() {
        return productInfo;
    }

    public LiveData<MBDevice> getConnectedDevice() {
        return connectedDevice;
    }

    public LiveData<Boolean> getDevicePresent() {
        return devicePresent;
    }

    public LiveData<Boolean> getDeviceAttachedEvent() {
        return deviceAttachedEvent;
    }

    // ==================== 生产端 ====================

    /**
     * USB / BLE 设备事件。12 携带 MBDevice 时记为当前连接设备（OTA 页的原始打开不带设备）；
     * 11 表示已连接设备断开（USB 拔出或 BLE 链路丢失），同时发出返回首页事件。
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        switch (event.what) {
            case DeviceEvent.EVENT_DEVICE_CONNECTED:
                // Only an MBDevice payload replaces the connected device; otherwise the previous
                // value stays, but the state still becomes CONNECTED.
                if (event.data1 instanceof MBDevice) {
                    connectedDevice.postValue((MBDevice) event.data1);
                }
                // If several postValue calls happen before the main thread runs, only the last
                // value is delivered, so observers can miss an intermediate state.
                connectionState.postValue(ConnectionState.CONNECTED);
                refreshDevicePresent();
                break;
            case DeviceEvent.EVENT_DEVICE_CONNECT_FAILED:
                // A failed attempt clears the device and reports DISCONNECTED but, unlike a
                // detach, sends no return-to-home event.
                connectedDevice.postValue(null);
                connectionState.postValue(ConnectionState.DISCONNECTED);
                refreshDevicePresent();
                break;
            case DeviceEvent.EVENT_DEVICE_DETACHED:
                connectedDevice.postValue(null);
                connectionState.postValue(ConnectionState.DISCONNECTED);
                // 返回首页须先于在位变化：在位变化会先切到首页，TabBarActivity 在首页时不再提示“USB 设备已断开”
                emitOnMain(returnToHomeEvent);
                refreshDevicePresent();
                break;
            case DeviceEvent.EVENT_DEVICE_NO_PERMISSION:
                connectionState.postValue(ConnectionState.NO_PERMISSION);
                break;
            default:
                break;
        }
    }

    /**
     * 云端产品信息（获取失败时为 null）。
     */
    @Subscribe
    public void onProductInfoUpdated(DeviceEvent.ProductInfoUpdatedEvent event) {
        // A null from a failed lookup is posted as is, which clears earlier product info for
        // observers.
        productInfo.postValue(event.getProductInfo());
    }

    /**
     * 开始连接（USB 发起连接 / BLE 发起 GATT 连接）。
     */
    public void postConnecting() {
        connectionState.postValue(ConnectionState.CONNECTING);
    }

    /**
     * 支持的 USB 设备插入。
     */
    public void notifyDeviceAttached() {
        // The one-shot event is delivered on the main thread, while presence is recomputed and
        // posted right away from the calling thread.
        emitOnMain(deviceAttachedEvent);
        refreshDevicePresent();
    }

    /**
     * 重新计算设备在位：当前有连接，或插着支持的 USB 设备（与 TabBarActivity 启动时的判断一致）。
     */
    public void refreshDevicePresent() {
        MBDeviceManager manager = MBDeviceManager.getInstance();
        // Runs the MBDeviceManager queries on the caller's thread; only the boolean result is
        // handed to the main thread.
        devicePresent.postValue(manager.curDeviceIsConnected()
                || !manager.getAttachedSupportedDevices().isEmpty());
    }

    private void emitOnMain(LiveEvent<Boolean> event) {
        // Each call posts its own runnable, so events emitted back to back arrive in order.
        mainHandler.post(() -> event.emit(true));
    }
}
