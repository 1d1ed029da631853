/*
 * Keeps at most one active music-box device for the app, reached over USB or through the BLE
 * managers, and hands its connection to the protocol sender that matches the device's scheme
 * number. USB attach, detach and permission broadcasts, manual connect calls and the
 * auto-reconnect in init all lead into openDevice. openDevice claims the HID interface, gets
 * product info from the cloud when no scheme is known yet, and initSdkAndNotifyConnected then
 * checks authorization and wires up the sender. curDeviceConnection, currentSchemeNo,
 * pendingUsbDevice and the permission flags are shared by every path, and opening a USB device
 * releases any BLE link. init must run first because it sets the Context the other methods use,
 * and while the OTA flag is set devices are opened bare, without claiming an interface.
 */
package com.cynevan.musicbox.manager.device;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cynevan.musicbox.data.Product;
import com.cynevan.musicbox.data.SavedDevice;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.data.api.bean.ProductInfoRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.bp1532.Bp1532BleManager;
import com.cynevan.musicbox.manager.device.cb.MBConnection;
import com.cynevan.musicbox.manager.device.cb.WPCBDataSender;
import com.cynevan.musicbox.manager.device.cb.WpDeviceConnectionAdapter;
import com.cynevan.musicbox.manager.device.cb1100au.CB1100AUDataSender;
import com.cynevan.musicbox.manager.device.cube01.Cube01BleManager;
import com.cynevan.musicbox.manager.device.cx31993.CX31993DataSender;
import com.cynevan.musicbox.manager.device.cx31993.CX31993ProductInfoHelper;
import com.cynevan.musicbox.manager.device.cx31993.CX31993Protocol;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.cynevan.musicbox.manager.device.kt.WPKTDataSender;
import com.cynevan.musicbox.service.USBReleaseService;
import com.cynevan.musicbox.util.DeviceNameUtil;
import com.melnemex.sdk.bp1532.WpBP1532DeviceApi;
import com.melnemex.sdk.dah8972.WpDah8972DeviceApi;
import com.melnemex.sdk.kt1213mt2000.WpKT1213MT2000DeviceApi;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton reached through getInstance. ctx stays null until init runs, so any method that uses
 * ctx, such as findAndOpenMBDeviceIfExist, registerDeviceStateLister or requestUsbPermission,
 * needs init to have been called first.
 */
public class MBDeviceManager {
    private static final String TAG = "com.valrivan.sdk.musicbox";
    /**
     * USB-IF interface class codes. An interface of class 0x01 (audio) makes a device count as
     * supported in isAudioDevice, and the first interface of class 0x03 (HID) is the one
     * openDevice claims.
     */
    private static final int INTERFACE_CLASS_AUDIO = 0x01;
    private static final int INTERFACE_CLASS_HID = 0x03;
    private Context ctx;
    /**
     * Product table keyed by SUPPORT_DEVICE_KEY_FORMAT. Only key membership is checked, in
     * isMBDevice. Entries come from the database in ensureSupportedDevicesLoaded or from callers
     * of updateSupportedDevice.
     */
    private final HashMap<String, MBDevice> supportedMyDevices = new HashMap<>();
    private MBDeviceListener listener;

    /**
     * Both senders are process-wide singletons, so wiring or clearing them here affects every
     * other user of those instances.
     */
    private final WPCBDataSender cbDataSender = WPCBDataSender.getInstance();
    private final WPKTDataSender ktDataSender = WPKTDataSender.getInstance();
    /**
     * Non-null only while a USB device with scheme 26, 28 or 2801 is connected.
     * initSdkAndNotifyConnected creates it and the release methods drop it.
     */
    private WpKT1213MT2000DeviceApi kt1213MT2000Api;
    /**
     * Returns null unless the current USB device was wired to the KT1213/MT2000 API.
     */
    public WpKT1213MT2000DeviceApi getKT1213MT2000Api() {
        return kt1213MT2000Api;
    }

    /**
     * Delegates to the BP1532 BLE manager, whose API exists independently of any USB state held
     * here.
     */
    public WpBP1532DeviceApi getBp1532Api() {
        return Bp1532BleManager.getInstance().getApi();
    }

    /**
     * Delegates to the DAH8972 BLE manager in the same way as getBp1532Api.
     */
    public WpDah8972DeviceApi getDah8972Api() {
        return Dah8972BleManager.getInstance().getApi();
    }

    /**
     * Counts a BLE link that is still being set up. USB auto-reconnect and product-info prefetch
     * back off while this is true, and a new USB connection uses it to decide whether BLE must be
     * torn down.
     */
    private boolean isAnyBleConnectedOrConnecting() {
        return Bp1532BleManager.getInstance().isConnected() || Bp1532BleManager.getInstance().isConnecting() ||
               Dah8972BleManager.getInstance().isConnected() || Dah8972BleManager.getInstance().isConnecting() ||
               Cube01BleManager.getInstance().isConnected() || Cube01BleManager.getInstance().isConnecting();
    }

    /**
     * Unlike isAnyBleConnectedOrConnecting, an attempt that is still in progress does not count
     * here.
     */
    public boolean isAnyBleConnected() {
        return Bp1532BleManager.getInstance().isConnected() ||
               Dah8972BleManager.getInstance().isConnected() ||
               Cube01BleManager.getInstance().isConnected();
    }

    /**
     * Releases only the BLE managers that are connected or connecting. Unlike releaseDevice, it
     * leaves currentSchemeNo alone, because the callers set the scheme for the new USB device
     * themselves.
     */
    private void releaseAllBleConnections() {
        if (Bp1532BleManager.getInstance().isConnected() || Bp1532BleManager.getInstance().isConnecting()) {
            Bp1532BleManager.getInstance().release();
        }
        if (Dah8972BleManager.getInstance().isConnected() || Dah8972BleManager.getInstance().isConnecting()) {
            Dah8972BleManager.getInstance().release();
        }
        if (Cube01BleManager.getInstance().isConnected() || Cube01BleManager.getInstance().isConnecting()) {
            Cube01BleManager.getInstance().release();
        }
    }

    /**
     * The USB connection now in use. openDevice or openDeviceForOta replaces it, and the release
     * methods set it to null. The cloud callbacks in openDevice compare it by identity to tell
     * whether their request is still current.
     */
    private MBConnection curDeviceConnection;
    /**
     * -1 means unknown. fetchProductInfo, initSdkAndNotifyConnected, openCX31993Device (27) and
     * setCurrentSchemeNoFromBle write it, and it selects the sender in initSdkAndNotifyConnected.
     */
    private int currentSchemeNo = -1;


    /**
     * Action of the permission PendingIntent. usbReceiver and any per-request receiver both filter
     * on it, so one permission result can reach more than one receiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.valrivan.sdk.USB_PERMISSION";

    /**
     * The product id comes first and the vendor id second, both in decimal. For example, pid
     * 0x1234 and vid 0x0A12 give "mudevice_4660_2578".
     */
    public static final String SUPPORT_DEVICE_KEY_FORMAT = "mudevice_%d_%d";
    public static final int DAC_BASE = 0x100;
    public static final int ADC_BASE = 0x100;

    /**
     * Supported device found without permission. connectDevice reads it before searching again,
     * and releaseDevice and releaseUsbConnectionForBle clear it.
     */
    private UsbDevice pendingUsbDevice = null;
    /**
     * Set while a system permission dialog is outstanding so requestUsbPermission does not start a
     * second one. Results, polling timeout, foreground refusal and new attaches clear it.
     */
    private boolean isRequestingPermission = false;
    /**
     * Set once a prefetch in fetchProductInfo has finished, whether it succeeded or failed. A new
     * fetch and releaseDevice clear it.
     */
    private boolean isProductInfoReady = false;
    private final Object productInfoLock = new Object();
    /**
     * Makes fetchProductInfo run only one cloud request at a time. Both callbacks clear it, and so
     * does releaseDevice.
     */
    private boolean isFetchingProductInfo = false;
    private boolean isGetDeviceInfo = false;

    /**
     * The latest receiver from registerUsbPermissionReceiver. It is unregistered before a
     * replacement is registered, so at most one of these stays registered through this field.
     */
    private BroadcastReceiver currentUsbPermissionReceiver = null;

    /**
     * The polling pair from checkUsbPermissionPeriodically. Both are null whenever no poll is
     * scheduled.
     */
    private Handler permissionCheckHandler = null;
    private Runnable permissionCheckRunnable = null;

    /**
     * Static, so the flag holds for the whole process whichever instance is in use. While it is
     * set, every path that would open a device uses openDeviceForOta instead.
     */
    private static boolean isOtaPageActive = false;

    public static void setOtaPageActive(boolean active) {
        isOtaPageActive = active;
        Log.d(TAG, "OTA页面状态: " + (active ? "激活" : "未激活"));
    }

    public static boolean isOtaPageActive() {
        return isOtaPageActive;
    }


    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization makes that construction thread-safe.
     */
    private static class SingletonHolder {
        private static MBDeviceManager instance = new MBDeviceManager();
    }

    public static MBDeviceManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * A device with the same pid and vid replaces the earlier entry. Only the key matters to
     * isMBDevice.
     */
    public void updateSupportedDevice(MBDevice device) {
        String key = String.format(SUPPORT_DEVICE_KEY_FORMAT, device.pid, device.vid);
        supportedMyDevices.put(key, device);
    }

    /**
     * Loads the table only when the map is empty. After the first non-empty load, later database
     * changes reach the map only through updateSupportedDevice. An empty or null result leaves the
     * map empty, so the next call queries again. Any exception is logged and leaves the map as it
     * was.
     */
    public synchronized void ensureSupportedDevicesLoaded() {
        if (!supportedMyDevices.isEmpty()) {
            return;
        }
        try {
            java.util.List<Product> all = AppManager.getInstance().getDb().productDao().getAllValid();
            if (all != null) {
                for (Product p : all) {
                    MBDevice item = new MBDevice();
                    item.pid = p.productId;
                    item.vid = p.vendorId;
                    updateSupportedDevice(item);
                }
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "ensureSupportedDevicesLoaded failed", e);
        }
    }

    /**
     * Saves a basic cache record stamped with the current time. The name falls back from product
     * name to manufacturer name to the device path name, and then to "", so the stored name is
     * never null.
     */
    private void saveConnectedDevice(UsbDevice usbDevice) {
        if (usbDevice == null) return;
        String key = String.format(SUPPORT_DEVICE_KEY_FORMAT, usbDevice.getProductId(), usbDevice.getVendorId());
        String productName = usbDevice.getProductName();
        if (productName == null || productName.isEmpty()) productName = usbDevice.getManufacturerName();
        if (productName == null || productName.isEmpty()) productName = usbDevice.getDeviceName();
        SavedDevice savedDevice = new SavedDevice(key, usbDevice.getProductId(), usbDevice.getVendorId(),
                productName != null ? productName : "", null, null, System.currentTimeMillis());
        DeviceCacheManager.getInstance().saveDevice(savedDevice);
    }

    /**
     * Always writes the basic record first. With no response it enriches from the stored cloud
     * product info, but only when that info's pid and vid match the device; with a response it
     * enriches from the response.
     */
    private void saveConnectedDevice(UsbDevice usbDevice, ProductInfoRes productInfoRes) {
        saveConnectedDevice(usbDevice);
        if (productInfoRes == null) {
            ProductInfo stored = CloudAPI.getInstance().getStoredProductInfo();
            if (stored != null && stored.getProductId() == usbDevice.getProductId() && stored.getVendorId() == usbDevice.getVendorId()) {
                enrichCachedDeviceFromProductInfo(usbDevice, stored);
            }
            return;
        }
        enrichCachedDeviceFromProductInfo(usbDevice, productInfoRes);
    }

    /**
     * Only a successful response with code 0 and non-null data enriches the cache. Anything else
     * leaves the basic record as it is.
     */
    private void enrichCachedDeviceFromProductInfo(UsbDevice usbDevice, ProductInfoRes productInfoRes) {
        if (productInfoRes == null || productInfoRes.code != 0 || productInfoRes.data == null) {
            return;
        }
        enrichCachedDeviceFromProductInfo(usbDevice, productInfoRes.data);
    }

    /**
     * Picks the image as the first image URL if it is present and non-empty, and otherwise the CDN
     * URL. It then stores scheme, image and display title under the device's pid and vid.
     */
    private void enrichCachedDeviceFromProductInfo(UsbDevice usbDevice, ProductInfo info) {
        String productImg = null;
        String[] urls = info.getImageUrls();
        if (urls != null && urls.length > 0) {
            productImg = urls[0];
        }
        if (productImg == null || productImg.isEmpty()) {
            productImg = info.getCdnUrl();
        }
        DeviceCacheManager.getInstance().updateProductInfo(
                usbDevice.getProductId(),
                usbDevice.getVendorId(),
                info.getSchemeNo(),
                productImg,
                DeviceNameUtil.productTitle(info));
    }

    /**
     * Sends a fixed request frame and scans up to 64 reply bytes for the frame's first four bytes.
     * The byte after them is the index. For example, a reply containing 4B 05 80 04 02 returns 2.
     * It returns -1 when there is no connection, the write fails, no header is found, or the index
     * is above 3.
     */
    public int readKT1213LastEffectIndex() {
        MBConnection conn = curDeviceConnection;
        if (conn == null || !conn.isConnected()) return -1;

        byte[] frame = new byte[]{0x4B, 0x05, (byte) 0x80, 0x04, 0x00, (byte) 0xFF};
        if (!conn.write(frame, 1000)) return -1;

        byte[] response = conn.read(64, 1000);
        // The bound i + 4 < length keeps the index byte inside the array. Scanning from every
        // offset accepts a header that does not start at byte 0.
        for (int i = 0; i + 4 < response.length; i++) {
            if ((response[i] & 0xFF) == 0x4B && (response[i + 1] & 0xFF) == 0x05
                    && (response[i + 2] & 0xFF) == 0x80 && (response[i + 3] & 0xFF) == 0x04) {
                int effectIndex = response[i + 4] & 0xFF;
                if (effectIndex <= 3) return effectIndex;
                return -1;
            }
        }
        return -1;
    }

    /**
     * True when any transport is live: the HID connection, the CX31993 sender (which has no
     * MBConnection), or one of the three BLE managers.
     */
    public boolean curDeviceIsConnected() {
        if (curDeviceConnection != null && curDeviceConnection.isConnected()) {
            return true;
        }
        if (CX31993DataSender.getInstance().isConnected()) {
            return true;
        }
        return Bp1532BleManager.getInstance().isConnected() ||
               Dah8972BleManager.getInstance().isConnected() ||
               Cube01BleManager.getInstance().isConnected();
    }

    /**
     * Like curDeviceIsConnected but limited to USB: the HID connection or CX31993.
     */
    public boolean isUsbConnected() {
        if (curDeviceConnection != null && curDeviceConnection.isConnected()) {
            return true;
        }
        return CX31993DataSender.getInstance().isConnected();
    }

    /**
     * Stores the context, registers usbReceiver, and tries to reconnect when no live USB
     * connection exists. Calling it again registers the receiver again on the new context.
     */
    public void init(Context context) {
        ctx = context;
        Handler uiHandler = new Handler(ctx.getMainLooper());
        LogUtil.isInnerDebug = false;
        registerDeviceStateLister();
        if (curDeviceConnection != null && curDeviceConnection.isConnected()) {
            Log.d(TAG, "设备已连接，无需重新连接");
        } else {
            Log.d(TAG, "当前设备连接为空，尝试重新连接已连接设备...");
            findAndOpenMBDeviceIfExist();
        }
    }

    /**
     * Auto-reconnect. It does nothing while OTA is active or a BLE link is live or connecting. It
     * handles only the first supported device found in the HashMap's iteration order and returns
     * after it. A device without permission is not prompted for; it is remembered as pending and
     * its product info is prefetched.
     */
    public void findAndOpenMBDeviceIfExist() {
        if (isOtaPageActive) {
            Log.d(TAG, "OTA页面激活中，跳过MBDeviceManager的设备连接尝试");
            return;
        }
        if (isAnyBleConnectedOrConnecting()) {
            Log.d(TAG, "BLE 已连接，跳过 USB 自动重连与产品信息抢占");
            return;
        }
        ensureSupportedDevicesLoaded();
        UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList != null) {
                for (UsbDevice usbDevice : deviceList.values()) {
                    if (isBleOnlyDevice(usbDevice)) continue;
                    if (isMBDevice(usbDevice) || isAudioDevice(usbDevice) || isCX31993(usbDevice)) {
                        Log.d(TAG, "找到已连接的设备: " + usbDevice.getDeviceName());

                        if (usbManager.hasPermission(usbDevice)) {
                            openDevice(usbManager, usbDevice);
                        } else {
                            Log.d(TAG, "启动时找到未授权设备，等待用户授权：" + usbDevice.getDeviceName());
                            pendingUsbDevice = usbDevice;
                            // Cleared so that a later requestUsbPermission call from connectDevice
                            // is not skipped because of an earlier dialog.
                            isRequestingPermission = false;
                            fetchProductInfo(usbDevice);
                        }
                        return;
                    }
                }
            }
        }
        LogUtil.debug("未找到已连接的MBDevice");
    }

    /**
     * Only posts the event. The callers open the device themselves right after calling this.
     */
    private void onUsbPermissionGranted() {
        LogUtil.debug("onUsbPermissionGranted");
        DeviceEvent event = new DeviceEvent(DeviceEvent.EVENT_DEVICE_PERMISSION_GRANTED);
        EventBus.getDefault().post(event);
    }

    /**
     * Notifies the listener only; the request flags are reset by the callers.
     */
    private void onUsbPermissionNotGranted() {
        LogUtil.debug("onUsbPermissionNotGranted");
        if (listener != null) listener.onUsbPermissionNotGranted();
    }

    /**
     * Tears down every transport that is active. USB and CX31993 reset the scheme to -1
     * unconditionally, while each BLE release resets it only when it holds that manager's scheme
     * numbers. Pending and fetch state is then cleared. onMBDeviceConnectFailed also goes through
     * here, so a failed USB open releases BLE links as well.
     */
    public void releaseDevice() {
        if (curDeviceConnection != null) {
            Log.d(TAG, "释放设备资源");
            curDeviceConnection.release();
            curDeviceConnection = null;

            // Detaches every sender and the KT1213/MT2000 API from the connection that was just
            // released. Which one was in use depended on the scheme.
            if (cbDataSender != null) cbDataSender.clearConnection();
            if (ktDataSender != null) ktDataSender.clearConnection();
            if (kt1213MT2000Api != null) {
                kt1213MT2000Api.release();
                kt1213MT2000Api = null;
            }
            CB1100AUDataSender.getInstance().clearConnection();
            currentSchemeNo = -1;
        }

        if (CX31993DataSender.getInstance().isConnected()) {
            Log.d(TAG, "释放 CX31993 设备资源");
            CX31993DataSender.getInstance().clearConnection();
            currentSchemeNo = -1;
        }

        if (Bp1532BleManager.getInstance().isConnected() || Bp1532BleManager.getInstance().isConnecting()) {
            Log.d(TAG, "释放 BP1532 BLE 设备资源");
            Bp1532BleManager.getInstance().release();
            if (currentSchemeNo == Bp1532BleManager.SCHEME_NO) {
                currentSchemeNo = -1;
            }
        }

        if (Dah8972BleManager.getInstance().isConnected() || Dah8972BleManager.getInstance().isConnecting()) {
            Log.d(TAG, "释放 DAH8972 BLE 设备资源");
            Dah8972BleManager.getInstance().release();
            if (currentSchemeNo == Dah8972BleManager.SCHEME_NO) {
                currentSchemeNo = -1;
            }
        }

        if (Cube01BleManager.getInstance().isConnected() || Cube01BleManager.getInstance().isConnecting()) {
            Log.d(TAG, "释放 Cube01 BLE 设备资源");
            Cube01BleManager.getInstance().release();
            // Cube01 has no SCHEME_NO constant used here, so the scheme is compared with these
            // four literal numbers.
            if (currentSchemeNo == 11 || currentSchemeNo == 13 || currentSchemeNo == 16 || currentSchemeNo == 18) {
                currentSchemeNo = -1;
            }
        }

        if (curDeviceConnection == null && !CX31993DataSender.getInstance().isConnected()) {
            Log.d(TAG, "没有设备连接，无需释放");
        }

        // Resets the permission and prefetch bookkeeping, so the next attach starts from a fresh
        // state.
        pendingUsbDevice = null;
        isRequestingPermission = false;
        isProductInfoReady = false;
        isFetchingProductInfo = false;
    }

    /**
     * Called when a BLE link starts, so that only one device is active. It releases only the USB
     * side (HID connection, its senders, CX31993) and, unlike releaseDevice, leaves the
     * product-info flags and BLE managers untouched.
     */
    public void releaseUsbConnectionForBle() {
        if (curDeviceConnection != null) {
            Log.d(TAG, "BLE 发起连接，断开 USB 连接（单设备模型）");
            curDeviceConnection.release();
            curDeviceConnection = null;
            if (cbDataSender != null) cbDataSender.clearConnection();
            if (ktDataSender != null) ktDataSender.clearConnection();
            if (kt1213MT2000Api != null) {
                kt1213MT2000Api.release();
                kt1213MT2000Api = null;
            }
            CB1100AUDataSender.getInstance().clearConnection();
            currentSchemeNo = -1;
        }
        if (CX31993DataSender.getInstance().isConnected()) {
            Log.d(TAG, "BLE 发起连接，断开 CX31993（单设备模型）");
            CX31993DataSender.getInstance().clearConnection();
            currentSchemeNo = -1;
        }
        pendingUsbDevice = null;
        isRequestingPermission = false;
    }

    /**
     * Throws nothing if the receiver was never registered; the IllegalArgumentException from
     * unregisterReceiver is caught and logged.
     */
    public void unregisterDeviceStateLister() {
        try {
            ctx.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException e) {
            android.util.Log.w(TAG, "Receiver not registered", e);
        }
    }

    /**
     * Main receiver, registered in registerDeviceStateLister for attach, detach and the permission
     * action.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "接收到广播: " + action);

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {
                    // Devices listed in isBleOnlyDevice are never opened, prefetched or counted as
                    // attached here, even when they show up on USB.
                    if (isBleOnlyDevice(usbDevice)) {
                        Log.d(TAG, "纯 BLE 设备的 USB 枚举，忽略: " + usbDevice.getDeviceName());
                        return;
                    }
                    DeviceStateRepository.getInstance().notifyDeviceAttached();
                    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    if (usbManager != null) {
                        // While OTA is active an attach never triggers a product-info fetch.
                        // Without permission it requests it; with permission it opens a bare
                        // connection and posts the connected event.
                        if (isOtaPageActive) {
                            Log.d(TAG, "OTA页面激活中，只请求USB权限，不打开设备");
                            if (!usbManager.hasPermission(usbDevice)) {
                                requestUsbPermission(usbManager, usbDevice);
                            } else {
                                Log.d(TAG, "OTA页面激活中，设备已有权限，打开设备连接并发送设备插入事件");
                                openDeviceForOta(usbManager, usbDevice);
                                // The event is posted on the main looper 100 ms later, after
                                // openDeviceForOta has already stored the new connection.
                                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                    Log.d(TAG, "OTA页面：发送EVENT_DEVICE_CONNECTED事件（设备插入）");
                                    DeviceEvent event = new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECTED);
                                    EventBus.getDefault().post(event);
                                    Log.d(TAG, "OTA页面：EVENT_DEVICE_CONNECTED事件已发送（设备插入）");
                                }, 100);
                            }
                        } else {
                            if (usbManager.hasPermission(usbDevice)) {
                                openDevice(usbManager, usbDevice);
                            } else {
                                Log.d(TAG, "设备已插入，等待用户授权：" + usbDevice.getDeviceName());
                                // An attach without permission does not prompt the user. The
                                // device is kept for connectDevice, and its product info is
                                // fetched ahead of time, so currentSchemeNo may already be known
                                // when openDevice runs.
                                pendingUsbDevice = usbDevice;
                                isRequestingPermission = false;
                                fetchProductInfo(usbDevice);
                            }
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {
                    // getConnectedDevice returns the USB device first and otherwise a BLE one, so
                    // the condition also requires a live curDeviceConnection. Without it, a BLE
                    // device with the same pid and vid would trigger a USB release.
                    MBDevice currentDev = getConnectedDevice();
                    // Only a detach matching the current USB connection's pid and vid, or of the
                    // connected CX31993 (which has no MBConnection), releases anything; other
                    // detaches are ignored.
                    if ((curDeviceConnection != null && curDeviceConnection.isConnected()
                            && currentDev != null
                            && currentDev.pid == usbDevice.getProductId()
                            && currentDev.vid == usbDevice.getVendorId())
                            || (isCX31993(usbDevice) && CX31993DataSender.getInstance().isConnected())) {
                        releaseDevice();
                        Log.d(TAG, "USB 设备已拔出: " + usbDevice.getDeviceName());
                        if (listener != null) listener.onMBDeviceDetached();
                    } else {
                        Log.d(TAG, "非当前连接设备的 USB 拔出，忽略: " + usbDevice.getDeviceName());
                    }
                    // Runs for every detach, whether it matched the current device or was ignored.
                    DeviceStateRepository.getInstance().refreshDevicePresent();
                }
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on this anonymous receiver instance, so permission results handled here
                // run one at a time.
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    Log.d(TAG, "主USB权限接收器收到结果，granted=" + granted + ", device=" + usbDevice);

                    // Stops the polling fallback so it does not also open the device after this
                    // result.
                    stopPermissionCheck();

                    if (usbDevice != null && usbManager != null) {
                        if (granted) {
                            Log.d(TAG, "USB权限已授予: " + usbDevice.getDeviceName());
                            isRequestingPermission = false;

                            onUsbPermissionGranted();
                            openDevice(usbManager, usbDevice);
                        } else {
                            Log.d(TAG, "USB权限被拒绝: " + usbDevice.getDeviceName());
                            isRequestingPermission = false;

                            onUsbPermissionNotGranted();
                        }
                    }
                }
            }
        }
    };

    /**
     * Checks the product table only. It is empty until ensureSupportedDevicesLoaded or
     * updateSupportedDevice has filled it.
     */
    private boolean isMBDevice(UsbDevice usbDevice) {
        String key = String.format(SUPPORT_DEVICE_KEY_FORMAT, usbDevice.getProductId(), usbDevice.getVendorId());
        return supportedMyDevices.containsKey(key);
    }

    /**
     * Fixed vendor and product ids that are treated as BLE-only. Every USB path here skips them,
     * and isAudioDevice excludes them even when they expose an audio interface.
     */
    private boolean isBleOnlyDevice(UsbDevice usbDevice) {
        if (usbDevice == null) return false;
        if (usbDevice.getVendorId() == Bp1532BleManager.EXPECTED_VID
                && usbDevice.getProductId() == Bp1532BleManager.EXPECTED_PID) return true;
        if (usbDevice.getVendorId() == 0x3302
                && (usbDevice.getProductId() == 0x89A1
                    || usbDevice.getProductId() == 0x7203)) return true;
        return false;
    }

    /**
     * Supported when any interface has the audio class, or when the vendor and product ids equal
     * this fixed pair.
     */
    private boolean isAudioDevice(UsbDevice usbDevice) {
        if (isBleOnlyDevice(usbDevice)) return false;
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            if (usbInterface.getInterfaceClass() == INTERFACE_CLASS_AUDIO) return true;
        }
        return usbDevice.getVendorId() == 0x666 && usbDevice.getProductId() == 0x888;
    }

    private boolean isCX31993(UsbDevice usbDevice) {
        return usbDevice != null && usbDevice.getVendorId() == CX31993Protocol.VENDOR_ID
                && usbDevice.getProductId() == CX31993Protocol.PRODUCT_ID;
    }

    /**
     * Opens the device without claiming an interface, so the new MBConnection has only device,
     * manager and connection, with no endpoints. The old connection is released only after the
     * open succeeds, so a failed open leaves curDeviceConnection as it was.
     */
    private void openDeviceForOta(UsbManager usbManager, UsbDevice usbDevice) {
        Log.d(TAG, "OTA页面：打开设备连接（不声明接口）- " + usbDevice.getDeviceName()
                + ", PID: 0x" + Integer.toHexString(usbDevice.getProductId())
                + ", VID: 0x" + Integer.toHexString(usbDevice.getVendorId()));

        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
        if (usbDeviceConnection != null) {
            if (curDeviceConnection != null) {
                curDeviceConnection.release();
            }
            curDeviceConnection = new MBConnection();
            curDeviceConnection.usbDevice = usbDevice;
            curDeviceConnection.usbManager = usbManager;
            curDeviceConnection.usbDeviceConnection = usbDeviceConnection;
            Log.d(TAG, "OTA页面：设备连接已更新，MBConnection已准备好");
        } else {
            Log.w(TAG, "OTA页面：打开设备连接失败");
        }
    }

    /**
     * CX31993 is driven by its own sender and never gets an MBConnection. The order is: return if
     * already connected, release BLE, set scheme 27, init the sender, then on success notify the
     * listener, cache the device and post the product info.
     */
    private void openCX31993Device(UsbManager usbManager, UsbDevice usbDevice) {
        Log.d(TAG, "CX31993：打开设备: " + usbDevice.getDeviceName()
                + ", PID: 0x" + Integer.toHexString(usbDevice.getProductId())
                + ", VID: 0x" + Integer.toHexString(usbDevice.getVendorId()));

        if (CX31993DataSender.getInstance().isConnected()) {
            Log.d(TAG, "CX31993：设备已连接，跳过重复打开");
            return;
        }

        if (isAnyBleConnectedOrConnecting()) {
            Log.d(TAG, "CX31993 连接成功，断开 BLE（单设备模型）");
            releaseAllBleConnections();
        }

        // Set before initConnection, so the scheme is already 27 while the sender initializes and
        // while the listener runs.
        currentSchemeNo = 27;

        CX31993DataSender.getInstance().initConnection(usbManager, usbDevice);

        if (CX31993DataSender.getInstance().isConnected()) {
            MBDevice mbDevice = new MBDevice();
            mbDevice.manufacturerName = usbDevice.getManufacturerName();
            mbDevice.productName = usbDevice.getProductName();
            mbDevice.version = usbDevice.getVersion();
            mbDevice.pid = usbDevice.getProductId();
            mbDevice.vid = usbDevice.getVendorId();

            onMBDeviceConnected(mbDevice);

            // The cache and the posted event both get this fallback product info when no matching
            // stored info exists.
            ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
            // Stored product info of another device (pid/vid differ) is not this device's, so it
            // falls back to the default product info as when none is stored.
            if (productInfo == null || productInfo.getProductId() != usbDevice.getProductId()
                    || productInfo.getVendorId() != usbDevice.getVendorId()) {
                productInfo = CX31993ProductInfoHelper.createDefaultProductInfo();
            }
            saveConnectedDevice(usbDevice);
            // Even after the fallback, the cache is enriched only when the info's pid and vid
            // equal the device's. A default with other ids only reaches the event below.
            if (productInfo != null && productInfo.getProductId() == usbDevice.getProductId()
                    && productInfo.getVendorId() == usbDevice.getVendorId()) {
                String productImg = null;
                String[] urls = productInfo.getImageUrls();
                if (urls != null && urls.length > 0) {
                    productImg = urls[0];
                }
                if (productImg == null || productImg.isEmpty()) {
                    productImg = productInfo.getCdnUrl();
                }
                DeviceCacheManager.getInstance().updateProductInfo(
                        usbDevice.getProductId(),
                        usbDevice.getVendorId(),
                        productInfo.getSchemeNo(),
                        productImg,
                        DeviceNameUtil.productTitle(productInfo));
            }

            // Posted whether or not the cache was enriched.
            EventBus.getDefault().post(new DeviceEvent.ProductInfoUpdatedEvent(productInfo));
        } else {
            Log.w(TAG, "CX31993：连接失败");
            onMBDeviceConnectFailed();
        }
    }

    /**
     * Main USB open path. After the BLE-only, OTA, CX31993 and same-device checks, it claims the
     * first HID interface with its interrupt endpoints, swaps in the new MBConnection, and
     * continues to initSdkAndNotifyConnected, either at once or after a cloud lookup.
     */
    private void openDevice(UsbManager usbManager, UsbDevice usbDevice) {
        if (isBleOnlyDevice(usbDevice)) {
            Log.d(TAG, "纯 BLE 设备的 USB 枚举，openDevice 忽略: " + usbDevice.getDeviceName());
            return;
        }
        if (isOtaPageActive) {
            Log.d(TAG, "OTA页面激活中，使用OTA专用方法打开设备");
            openDeviceForOta(usbManager, usbDevice);
            return;
        }

        if (isCX31993(usbDevice)) {
            openCX31993Device(usbManager, usbDevice);
            return;
        }

        // Only the same device id is skipped. A different device goes on and replaces the current
        // connection further down.
        if (curDeviceConnection != null && curDeviceConnection.isConnected()
                && curDeviceConnection.usbDevice != null
                && curDeviceConnection.usbDevice.getDeviceId() == usbDevice.getDeviceId()) {
            Log.d(TAG, "设备已连接且为同一设备，跳过重复打开: " + usbDevice.getDeviceName());
            return;
        }

        Log.d(TAG, "尝试打开设备: " + usbDevice.getDeviceName() +
                ", PID: 0x" + Integer.toHexString(usbDevice.getProductId()) +
                ", VID: 0x" + Integer.toHexString(usbDevice.getVendorId()));

        Log.d(TAG, "设备接口数量: " + usbDevice.getInterfaceCount());

        UsbInterface usbInterface = null;
        // Takes the first HID interface in interface order and ignores any later ones.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            Log.d(TAG, "接口 " + i + ": class=" + intf.getInterfaceClass() +
                    ", subclass=" + intf.getInterfaceSubclass() +
                    ", protocol=" + intf.getInterfaceProtocol());

            if (intf.getInterfaceClass() == INTERFACE_CLASS_HID) {
                usbInterface = intf;
                Log.d(TAG, "找到HID接口: " + i);
                break;
            }
        }

        if (usbInterface == null) {
            Log.w(TAG, "未找到合适的HID接口，连接失败。设备可能处于OTA模式或其他特殊模式");
            onMBDeviceConnectFailed();
            return;
        }

        UsbEndpoint usbInEndpoint = null;
        UsbEndpoint usbOutEndpoint = null;

        // Keeps the first interrupt IN and the first interrupt OUT endpoint. Either may stay null,
        // and the connection is still built without it.
        for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
            UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);
            int direction = usbEndpoint.getDirection();
            int type = usbEndpoint.getType();

            if (usbInEndpoint == null && direction == UsbConstants.USB_DIR_IN && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                usbInEndpoint = usbEndpoint;
            }
            if (usbOutEndpoint == null && direction == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                usbOutEndpoint = usbEndpoint;
            }
        }

        // Each failure from here on goes through onMBDeviceConnectFailed, which runs
        // releaseDevice, so the previous connection and any BLE link are released too.
        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
        if (usbDeviceConnection == null) {
            Log.w(TAG, "连接设备失败: usbManager.openDevice() 返回 null。设备可能已被其他进程占用（如OTA SDK）");
            onMBDeviceConnectFailed();
            return;
        }

        // Passing true makes the system detach a kernel driver that holds the interface. On
        // failure the new connection is closed before the release.
        if (!usbDeviceConnection.claimInterface(usbInterface, true)) {
            Log.w(TAG, "接口声明失败: claimInterface() 返回 false。接口可能已被占用");
            usbDeviceConnection.close();
            onMBDeviceConnectFailed();
            return;
        }

        if (!usbDeviceConnection.setInterface(usbInterface)) {
            Log.w(TAG, "setInterface() 返回 false，部分机型无需设置接口，继续使用已声明的 HID 接口");
        }

        // The old connection is released only after the new one is opened and claimed, so a failed
        // attempt above never drops a working link itself; onMBDeviceConnectFailed does that.
        if (curDeviceConnection != null) {
            curDeviceConnection.release();
        }
        curDeviceConnection = new MBConnection();
        curDeviceConnection.usbDevice = usbDevice;
        curDeviceConnection.usbManager = usbManager;
        curDeviceConnection.usbInterface = usbInterface;
        curDeviceConnection.usbDeviceConnection = usbDeviceConnection;
        curDeviceConnection.usbInEndpoint = usbInEndpoint;
        curDeviceConnection.usbOutEndpoint = usbOutEndpoint;

        // A scheme of -1 means no product info has arrived yet. Both cloud callbacks continue to
        // initSdkAndNotifyConnected while this connection is still the current one; the error path
        // passes null, so authorization is decided with only the current scheme.
        if (currentSchemeNo == -1) {
            Log.d(TAG, "建立通信时产品信息尚未获取，尝试重新获取");
            final MBConnection requestConnection = curDeviceConnection;
            CloudAPI.getInstance().getProductInfo(usbDevice.getProductId(), usbDevice.getVendorId(), new OnCloudListener<ProductInfoRes>() {
                @Override
                public void onCloudResponse(ProductInfoRes productInfoRes) {
                    if (curDeviceConnection != requestConnection) return;
                    initSdkAndNotifyConnected(usbDevice, productInfoRes);
                }

                @Override
                public void onCloudError(int statusCode, String errorMsg) {
                    if (curDeviceConnection != requestConnection) return;
                    initSdkAndNotifyConnected(usbDevice, null);
                }
            });
            return;
        }

        // A known scheme, for example one set by an earlier prefetch, skips the cloud lookup and
        // authorizes with the current scheme alone.
        initSdkAndNotifyConnected(usbDevice, null);
    }

    /**
     * Authorization runs first, with the response and the current scheme. If it fails, the device
     * is rejected and released. Otherwise BLE is released, a successful response overrides the
     * scheme, and the scheme chooses the sender. For example, data schemeNo "24" wires both
     * CB1100AU and the CB sender, "26" builds the KT1213/MT2000 API, and any unlisted scheme, -1
     * included, gets the CB sender.
     */
    private void initSdkAndNotifyConnected(UsbDevice usbDevice, ProductInfoRes productInfoRes) {
        if (!DeviceAuthorization.isUsbAuthorized(productInfoRes, currentSchemeNo)) {
            LogUtil.e("非授权 USB 设备，拒绝初始化 SDK: " + usbDevice.getDeviceName());
            DeviceAuthorization.showUnauthorized(ctx);
            onMBDeviceConnectFailed();
            return;
        }
        if (isAnyBleConnectedOrConnecting()) {
            Log.d(TAG, "USB 设备连接成功，断开 BLE（单设备模型）");
            releaseAllBleConnections();
        }
        if (productInfoRes != null && productInfoRes.code == 0 && productInfoRes.data != null) {
            // schemeNo is a string in the response and is parsed to an int here. fetchProductInfo
            // does the same.
            currentSchemeNo = Integer.parseInt(productInfoRes.data.getSchemeNo());
        }
        // Caching happens before the sender wiring, so the cached scheme and image exist by the
        // time the listener hears of the connection.
        saveConnectedDevice(usbDevice, productInfoRes);
        if (currentSchemeNo == 17
                || currentSchemeNo == 19
                || currentSchemeNo == 999
                || currentSchemeNo == 22
                || currentSchemeNo == 23
                || currentSchemeNo == 30) {
            ktDataSender.initConnection(curDeviceConnection, currentSchemeNo);
        } else if (currentSchemeNo == 26
                || currentSchemeNo == 28
                || currentSchemeNo == 2801) {
            kt1213MT2000Api = new WpKT1213MT2000DeviceApi(new WpDeviceConnectionAdapter(curDeviceConnection));
            Log.d(TAG, "KT1213/MT2000 SDK 已初始化，schemeNo=" + currentSchemeNo);
        } else if (currentSchemeNo == 24) {
            CB1100AUDataSender.getInstance().initDeviceConnection(curDeviceConnection);
            cbDataSender.initDeviceConnection(curDeviceConnection);
        } else {
            cbDataSender.initDeviceConnection(curDeviceConnection);
        }
        MBDevice device = new MBDevice();
        device.manufacturerName = usbDevice.getManufacturerName();
        device.productName = usbDevice.getProductName();
        device.version = usbDevice.getVersion();
        device.pid = usbDevice.getProductId();
        device.vid = usbDevice.getVendorId();
        onMBDeviceConnected(device);
    }

    /**
     * Prefetches product info for a device that has no permission yet. It is skipped for a null
     * device, while a fetch is running, for BLE-only ids, and while BLE is active, so a USB lookup
     * does not overwrite the scheme a BLE device set. An event is posted before the request goes
     * out.
     */
    private void fetchProductInfo(UsbDevice usbDevice) {
        if (usbDevice == null || isFetchingProductInfo) return;
        if (isBleOnlyDevice(usbDevice)) {
            Log.d(TAG, "纯 BLE 设备的 USB 枚举，跳过产品信息拉取: " + usbDevice.getDeviceName());
            return;
        }
        if (isAnyBleConnectedOrConnecting()) {
            Log.d(TAG, "BLE 已连接，跳过 USB 产品信息拉取（避免覆盖当前设备）: " + usbDevice.getDeviceName());
            return;
        }
        isFetchingProductInfo = true;
        isProductInfoReady = false;
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_FETCHING_PRODUCT_INFO));
        CloudAPI.getInstance().getProductInfo(usbDevice.getProductId(), usbDevice.getVendorId(), new OnCloudListener<ProductInfoRes>() {
            @Override
            public void onCloudResponse(ProductInfoRes productInfoRes) {
                isFetchingProductInfo = false;
                isProductInfoReady = true;

                // The cloud scheme is adopted only when DeviceAuthorization accepts the response
                // with no prior scheme. Otherwise the scheme falls back to -1, so openDevice asks
                // the cloud again.
                if (DeviceAuthorization.isUsbAuthorized(productInfoRes, -1)) {
                    currentSchemeNo = Integer.parseInt(productInfoRes.data.getSchemeNo());
                } else {
                    currentSchemeNo = -1;
                }

                // Only enriches when the response has code 0 and data; otherwise the call returns
                // without touching the cache.
                enrichCachedDeviceFromProductInfo(usbDevice, productInfoRes);
            }

            @Override
            public void onCloudError(int statusCode, String errorMsg) {
                isFetchingProductInfo = false;
                isProductInfoReady = true;
                currentSchemeNo = -1;
            }
        });
    }

    /**
     * Tells the listener first, then starts USBReleaseService. Both the USB and CX31993 paths go
     * through here, so each successful connect starts the service.
     */
    private void onMBDeviceConnected(MBDevice device) {
        LogUtil.d("onMBDeviceConnected: " + device.toString());
        if (listener != null) listener.onMBDeviceConnected(device);
        startUSBReleaseService();
    }

    /**
     * Android 8.0 and later need startForegroundService to start a service from the background.
     * Any failure to start is logged and does not undo the connection.
     */
    private void startUSBReleaseService() {
        try {
            Intent intent = new Intent(ctx, USBReleaseService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
            LogUtil.d("USBReleaseService 已启动");
        } catch (Exception e) {
            LogUtil.e("启动 USBReleaseService 失败: " + e.getMessage());
        }
    }

    /**
     * Releases everything through releaseDevice before telling the listener, so the listener sees
     * a state with no connection.
     */
    private void onMBDeviceConnectFailed() {
        LogUtil.d("onMBDeviceConnectFailed");
        releaseDevice();
        if (listener != null) listener.onMBDeviceConnectFailed();
    }

    /**
     * Asks only while the app is in the foreground; otherwise it reports not granted at once. The
     * device id is the PendingIntent request code, so each device gets its own PendingIntent. On
     * Android 12 and later the intent must be mutable so the system can add the device and granted
     * extras. The result is watched by a per-request receiver and by polling.
     */
    private void requestUsbPermission(UsbManager usbManager, UsbDevice usbDevice) {
        if (!isAppInForeground()) {
            Log.d(TAG, "APP不在前台，跳过USB权限请求，设备: " + usbDevice.getDeviceName());
            isRequestingPermission = false;
            onUsbPermissionNotGranted();
            return;
        }

        if (isRequestingPermission) {
            Log.d(TAG, "已在请求USB权限中，跳过重复请求，设备: " + usbDevice.getDeviceName());
            return;
        }

        isRequestingPermission = true;
        stopPermissionCheck();

        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.setPackage(ctx.getPackageName());
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent permissionIntent = PendingIntent.getBroadcast(ctx, usbDevice.getDeviceId(), intent, flags);

        // 请求USB权限
        usbManager.requestPermission(usbDevice, permissionIntent);
        Log.d(TAG, "请求USB权限，设备: " + usbDevice.getDeviceName());

        // 注册动态接收器
        registerUsbPermissionReceiver(usbManager, usbDevice);

        // 同时启动轮询检查（双重保障）
        checkUsbPermissionPeriodically(usbManager, usbDevice);
    }

    /**
     * The app counts as foreground when its process importance is IMPORTANCE_VISIBLE or lower,
     * where lower values mean more important. A missing context, a missing service, a process that
     * is not in the list, or any exception all give false.
     */
    private boolean isAppInForeground() {
        if (ctx == null) return false;

        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;

        String packageName = ctx.getPackageName();
        try {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.processName.equals(packageName)) {
                        return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                    }
                }
            }
        } catch (Exception e) {
            // 检查过程发生异常时视为不在前台
            Log.w(TAG, "检查前台状态时发生异常: " + e.getMessage());
        }

        return false;
    }

    /**
     * Registers a receiver for one request and replaces the previous one. It checks hasPermission
     * rather than the granted extra. It unregisters itself only on a non-OTA grant. After an OTA
     * grant or a denial it stays registered until the next request replaces it.
     */
    private void registerUsbPermissionReceiver(UsbManager usbManager, UsbDevice usbDevice) {
        if (currentUsbPermissionReceiver != null) {
            try {
                ctx.unregisterReceiver(currentUsbPermissionReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "尝试注销已注销的USB权限接收器: " + e.getMessage());
            }
            currentUsbPermissionReceiver = null;
        }

        IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
        BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    Log.d(TAG, "动态权限接收器收到结果，granted=" + granted + ", device=" + device);

                    stopPermissionCheck();

                    if (device != null && usbManager.hasPermission(device)) {
                        if (isOtaPageActive) {
                            Log.d(TAG, "OTA页面激活中，权限已授予，打开设备连接并通知OTA页面");
                            openDeviceForOta(usbManager, device);
                            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                Log.d(TAG, "OTA页面：发送EVENT_DEVICE_CONNECTED事件");
                                DeviceEvent event = new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECTED);
                                EventBus.getDefault().post(event);
                                Log.d(TAG, "OTA页面：EVENT_DEVICE_CONNECTED事件已发送");
                            }, 100);
                        } else {
                            Log.d(TAG, "USB权限已授予，正在打开设备：" + device.getDeviceName());

                            onUsbPermissionGranted();
                            openDevice(usbManager, device);

                            // 权限已授予并已处理，注销接收器
                            try {
                                ctx.unregisterReceiver(this);
                                currentUsbPermissionReceiver = null;
                            } catch (IllegalArgumentException e) {
                                Log.w(TAG, "尝试注销USB权限接收器时出错: " + e.getMessage());
                            }
                        }
                    } else {
                        Log.d(TAG, "USB 权限被拒绝或设备信息丢失");
                        isRequestingPermission = false;

                        onUsbPermissionNotGranted();
                    }
                }
            }
        };

        currentUsbPermissionReceiver = permissionReceiver;

        // From API 33 on, a non-exported receiver must be declared explicitly. The permission
        // broadcast targets this package through setPackage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(permissionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(permissionReceiver, intentFilter);
        }
    }

    /**
     * Safe to call at any time. Clearing both fields also ends a running poll, because the
     * runnable reschedules itself only while they are non-null.
     */
    private void stopPermissionCheck() {
        if (permissionCheckHandler != null && permissionCheckRunnable != null) {
            permissionCheckHandler.removeCallbacks(permissionCheckRunnable);
            Log.d(TAG, "停止USB权限轮询检查");
        }
        permissionCheckHandler = null;
        permissionCheckRunnable = null;
    }

    /**
     * Fallback for a permission result that never arrives. It runs on the calling thread's looper,
     * up to three checks at 1 s, 2 s and 3 s. The device is looked up by path name, the key
     * getDeviceList uses. On the third miss it clears the request flag and reports not granted.
     */
    private void checkUsbPermissionPeriodically(UsbManager usbManager, UsbDevice usbDevice) {
        permissionCheckHandler = new Handler();
        permissionCheckRunnable = new Runnable() {
            private int attemptCount = 0;

            @Override
            public void run() {
                attemptCount++;

                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                UsbDevice deviceToCheck = deviceList.get(usbDevice.getDeviceName());

                if (deviceToCheck != null && usbManager.hasPermission(deviceToCheck)) {
                    // 如果OTA页面激活，使用OTA专用方法，并确保OTA页面能收到EVENT_DEVICE_CONNECTED事件
                    if (isOtaPageActive) {
                        Log.d(TAG, "OTA页面激活中，权限检查成功，打开设备连接并通知OTA页面");
                        openDeviceForOta(usbManager, deviceToCheck);
                        
                        // 确保OTA页面能收到EVENT_DEVICE_CONNECTED事件
                        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                            Log.d(TAG, "OTA页面：发送EVENT_DEVICE_CONNECTED事件（权限检查）");
                            DeviceEvent event = new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECTED);
                            EventBus.getDefault().post(event);
                            Log.d(TAG, "OTA页面：EVENT_DEVICE_CONNECTED事件已发送（权限检查）");
                        }, 100);
                        
                        stopPermissionCheck();
                        return;
                    }

                    Log.d(TAG, "成功获取设备信息并授予权限，正在打开设备");

                    onUsbPermissionGranted();
                    openDevice(usbManager, deviceToCheck);
                    stopPermissionCheck();
                } else {
                    if (attemptCount < 3) {
                        Log.d(TAG, "等待USB权限，第 " + attemptCount + " 次检查，设备: " + usbDevice.getDeviceName());
                        // Reschedules only while the fields are still set, so stopPermissionCheck
                        // from a receiver ends the chain even in the middle of a run.
                        if (permissionCheckHandler != null && permissionCheckRunnable != null) {
                            permissionCheckHandler.postDelayed(permissionCheckRunnable, 1000);
                        }
                    } else {
                        Log.d(TAG, "USB权限检查达到最大次数，未获得权限或设备已断开");
                        isRequestingPermission = false;

                        onUsbPermissionNotGranted();
                        stopPermissionCheck();
                    }
                }
            }
        };

        if (permissionCheckHandler != null) {
            permissionCheckHandler.postDelayed(permissionCheckRunnable, 1000);
        }
    }

    /**
     * Registers usbReceiver on ctx, with the not-exported flag from API 33 on. init calls it, and
     * unregisterDeviceStateLister undoes it.
     */
    public void registerDeviceStateLister() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(usbReceiver, filter);
        }
    }

    public void setMBDeviceListener(MBDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks run on whatever thread raised them: broadcast receivers, handlers or cloud
     * callbacks.
     */
    public interface MBDeviceListener {
        void onMBDeviceConnected(MBDevice device);

        void onMBDeviceConnectFailed();

        void onMBDeviceDetached();

        void onUsbPermissionNotGranted();
    }

    /**
     * Results: 0 means OTA is active, there is no USB manager or no supported device; 1 means
     * denied; 2 means granted. The target is the first device that is either in the product table
     * or audio-class; the CX31993 check is not part of this filter. An already-permitted device
     * returns 2 without a dialog.
     */
    public void requestUsbPermissionWithStatus(Context context, UsbPermissionCallback callback) {
        if (isOtaPageActive) {
            Log.d(TAG, "OTA页面激活中，跳过USB权限请求");
            callback.onPermissionResult(0);
            return;
        }
        
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            callback.onPermissionResult(0);
            return;
        }
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) {
            callback.onPermissionResult(0);
            return;
        }
        UsbDevice targetDevice = null;
        for (UsbDevice usbDevice : deviceList.values()) {
            if (isMBDevice(usbDevice) || isAudioDevice(usbDevice)) {
                targetDevice = usbDevice;
                break;
            }
        }
        if (targetDevice == null) {
            callback.onPermissionResult(0);
            return;
        }
        if (usbManager != null && usbManager.hasPermission(targetDevice)) {
            callback.onPermissionResult(2);
            return;
        }
        int deviceId = targetDevice.getDeviceId();
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.setPackage(context.getPackageName());
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, deviceId, intent, flags);
        // Registered on the application context for this one request. On a non-OTA grant it opens
        // the device through openDevice, the same as the main receiver.
        BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (device != null && granted) {
                        if (isOtaPageActive) {
                            Log.d(TAG, "OTA页面激活中，权限已授予，打开设备连接并通知OTA页面");
                            UsbManager um = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                            if (um != null) {
                                openDeviceForOta(um, device);
                                
                                // 确保OTA页面能收到EVENT_DEVICE_CONNECTED事件
                                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                    Log.d(TAG, "OTA页面：发送EVENT_DEVICE_CONNECTED事件（requestUsbPermissionWithStatus）");
                                    DeviceEvent event = new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECTED);
                                    EventBus.getDefault().post(event);
                                    Log.d(TAG, "OTA页面：EVENT_DEVICE_CONNECTED事件已发送（requestUsbPermissionWithStatus）");
                                }, 100);
                            }
                            callback.onPermissionResult(2);  // 授予
                            context.unregisterReceiver(this);
                            return;
                        } else {
                            Log.d(TAG, "USB权限已授予，正在打开设备：" + device.getDeviceName());
                            openDevice(usbManager, device);
                            callback.onPermissionResult(2);  // 授予
                        }
                    } else {
                        Log.d(TAG, "USB权限被拒绝");
                        callback.onPermissionResult(1);  // 拒绝
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        boolean stillHasPermission = false;
                        if (device != null && usbManager != null) {
                            try {
                                stillHasPermission = usbManager.hasPermission(device);
                            } catch (Exception e) {
                                Log.e(TAG, "检查USB权限时发生异常", e);
                                stillHasPermission = false;
                            }
                        }
                        if (stillHasPermission) {
                            callback.onPermissionResult(2);  // 授予
                        } else {
                            callback.onPermissionResult(1);  // 拒绝
                        }
                    }, 1000);

                    context.unregisterReceiver(this);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getApplicationContext().registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        }
        Log.d(TAG, "发送权限请求");
        usbManager.requestPermission(targetDevice, permissionIntent);
    }

    public interface UsbPermissionCallback {
        void onPermissionResult(int result);
    }

    /**
     * -1 means no scheme is known.
     */
    public int getCurrentSchemeNo() {
        return currentSchemeNo;
    }

    /**
     * Lets the BLE managers record their device's scheme in the same field USB uses, so
     * releaseDevice can clear it when that BLE link is released.
     */
    public void setCurrentSchemeNoFromBle(int schemeNo) {
        currentSchemeNo = schemeNo;
    }

    /**
     * Raw USB connection. It may be null, or a bare OTA connection without an interface or
     * endpoints.
     */
    public MBConnection getDevCon() {
        return curDeviceConnection;
    }

    /**
     * Builds a new snapshot on each call. USB comes first, then BP1532, DAH8972 and Cube01 in that
     * order. BLE snapshots carry only pid, vid and BLE name. Returns null when nothing is
     * connected, and CX31993 is never reported here.
     */
    public MBDevice getConnectedDevice() {
        if (curDeviceConnection != null && curDeviceConnection.isConnected()) {
            MBDevice mbDevice = new MBDevice();
            mbDevice.pid = curDeviceConnection.usbDevice.getProductId();
            mbDevice.vid = curDeviceConnection.usbDevice.getVendorId();
            mbDevice.manufacturerName = curDeviceConnection.usbDevice.getManufacturerName();
            mbDevice.productName = curDeviceConnection.usbDevice.getProductName();
            mbDevice.version = curDeviceConnection.usbDevice.getVersion();
            return mbDevice;
        }
        if (Bp1532BleManager.getInstance().isConnected()) {
            MBDevice mbDevice = new MBDevice();
            mbDevice.pid = Bp1532BleManager.getInstance().getDevicePid();
            mbDevice.vid = Bp1532BleManager.getInstance().getDeviceVid();
            mbDevice.productName = Bp1532BleManager.getInstance().getConnectedBleName();
            return mbDevice;
        }
        if (Dah8972BleManager.getInstance().isConnected()) {
            MBDevice mbDevice = new MBDevice();
            mbDevice.pid = Dah8972BleManager.getInstance().getDevicePid();
            mbDevice.vid = Dah8972BleManager.getInstance().getDeviceVid();
            mbDevice.productName = Dah8972BleManager.getInstance().getConnectedBleName();
            return mbDevice;
        }
        if (Cube01BleManager.getInstance().isConnected()) {
            MBDevice mbDevice = new MBDevice();
            mbDevice.pid = Cube01BleManager.getInstance().getDevicePid();
            mbDevice.vid = Cube01BleManager.getInstance().getDeviceVid();
            mbDevice.productName = Cube01BleManager.getInstance().getConnectedBleName();
            return mbDevice;
        }
        return null;
    }

    /**
     * Union of the three support checks, with BLE-only ids excluded.
     */
    public boolean isSupportedUsbDevice(UsbDevice usbDevice) {
        return usbDevice != null && !isBleOnlyDevice(usbDevice) && (isMBDevice(usbDevice) || isAudioDevice(usbDevice) || isCX31993(usbDevice));
    }

    /**
     * Loads the product table first. Returns an empty list rather than null when there is no
     * context, manager or device list.
     */
    public java.util.List<UsbDevice> getAttachedSupportedDevices() {
        java.util.List<UsbDevice> result = new java.util.ArrayList<>();
        ensureSupportedDevicesLoaded();
        if (ctx == null) return result;
        UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) return result;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null) return result;
        for (UsbDevice usbDevice : deviceList.values()) {
            if (isSupportedUsbDevice(usbDevice)) {
                result.add(usbDevice);
            }
        }
        return result;
    }

    /**
     * True from when an unpermitted device is found until a release clears it.
     */
    public boolean hasPendingDevice() {
        return pendingUsbDevice != null;
    }

    public UsbDevice getPendingUsbDevice() {
        return pendingUsbDevice;
    }

    /**
     * Used only while OTA is active. It handles the first supported device: with permission it
     * opens a bare connection unless that device path is already current; without permission it
     * records the device and requests permission, which is refused when the app is not in the
     * foreground.
     */
    public void ensureOtaDeviceConnection() {
        if (!isOtaPageActive || ctx == null) return;
        UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) return;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) return;
        ensureSupportedDevicesLoaded();
        for (UsbDevice usbDevice : deviceList.values()) {
            if (isSupportedUsbDevice(usbDevice)) {
                if (usbManager.hasPermission(usbDevice)) {
                    // Compares device path names, so a replugged device with a new path opens
                    // again.
                    if (curDeviceConnection == null || curDeviceConnection.usbDevice == null
                            || curDeviceConnection.usbDeviceConnection == null
                            || !curDeviceConnection.usbDevice.getDeviceName().equals(usbDevice.getDeviceName())) {
                        Log.d(TAG, "OTA页面：设备已有权限但未连接，打开设备连接并发送设备插入事件");
                        openDeviceForOta(usbManager, usbDevice);
                        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                            Log.d(TAG, "OTA页面：发送EVENT_DEVICE_CONNECTED事件（ensureOtaDeviceConnection）");
                            DeviceEvent event = new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECTED);
                            EventBus.getDefault().post(event);
                        }, 100);
                    }
                } else {
                    Log.d(TAG, "OTA页面：发现已插入未授权设备，请求USB权限：" + usbDevice.getDeviceName());
                    pendingUsbDevice = usbDevice;
                    requestUsbPermission(usbManager, usbDevice);
                }
                break;
            }
        }
    }

    /**
     * Manual connect. It prefers the pending device and otherwise takes the first supported one,
     * remembering it as pending. It posts the connecting state, then opens the device or asks for
     * permission. While OTA is active it does nothing.
     */
    public void connectDevice(Context context) {
        if (isOtaPageActive) {
            Log.d(TAG, "OTA页面激活中，跳过主动连接设备");
            return;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            Log.w(TAG, "connectDevice: UsbManager 为空");
            return;
        }

        UsbDevice usbDevice = pendingUsbDevice;
        if (usbDevice == null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList != null) {
                for (UsbDevice local : deviceList.values()) {
                    if (isBleOnlyDevice(local)) continue;
                    if (isMBDevice(local) || isAudioDevice(local) || isCX31993(local)) {
                        usbDevice = local;
                        pendingUsbDevice = local;
                        break;
                    }
                }
            }
        }

        if (usbDevice == null) {
            Log.d(TAG, "connectDevice: 未找到可连接设备");
            return;
        }

        DeviceStateRepository.getInstance().postConnecting();
        if (usbManager.hasPermission(usbDevice)) {
            Log.d(TAG, "connectDevice: 已有权限，直接建立通信");
            openDevice(usbManager, usbDevice);
        } else {
            Log.d(TAG, "connectDevice: 请求USB权限");
            requestUsbPermission(usbManager, usbDevice);
        }
    }

    /**
     * Makes the given device the pending one and delegates. Passing null falls back to the search
     * in connectDevice(Context).
     */
    public void connectDevice(Context context, UsbDevice usbDevice) {
        if (usbDevice == null) {
            connectDevice(context);
            return;
        }
        pendingUsbDevice = usbDevice;
        connectDevice(context);
    }

    /**
     * Wraps MBConnection.write so a null connection or any exception gives false instead of
     * propagating.
     */
    private boolean safeWriteToDevice(byte[] data, int timeoutMs) {
        if (curDeviceConnection != null) {
            try {
                return curDeviceConnection.write(data, timeoutMs);
            } catch (Exception e) {
                Log.e(TAG, "写入设备时发生异常", e);
                return false;
            }
        } else {
            Log.w(TAG, "设备连接为空，无法写入数据");
            return false;
        }
    }

    /**
     * Same as the overload above, with a timeout of 0 passed straight through to
     * MBConnection.write.
     */
    private boolean safeWriteToDevice(byte[] data) {
        return safeWriteToDevice(data, 0);
    }
}
