/*
 * Keeps one USB connection to a supported device and sends it 64-byte command frames for EQ,
 * calibration and firmware queries. Devices are found through findAndOpenMBDeviceIfExist or attach
 * broadcasts and filtered by isMBDevice or isAudioDevice. open then either calls openDevice at
 * once or asks for permission; the grant comes back through broadcast receivers or a one-second
 * polling task. openDevice claims an HID interface, stores it and its interrupt endpoints in
 * curDeviceConnection and notifies the listener. init must run first because every path uses ctx,
 * and all command methods depend on curDeviceConnection being set.
 */
package com.valrivan.sdk.musicbox;

import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.MBDevice;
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
import android.util.Log;

import com.cynevan.musicbox.data.api.ByteUtil;
import com.cynevan.musicbox.manager.device.HexUtil;

import java.util.HashMap;

/**
 * Singleton reached through getInstance. Device state, the listener and the supported-device map
 * are plain fields with no locking, so calls are expected from the threads the Android callbacks
 * use.
 */
public class MBDeviceManager {
    private static final String TAG = "com.valrivan.sdk.musicbox";
    /**
     * The first %d is the product ID and the second the vendor ID. For example, pid 10 and vid 20
     * give "mudevice_10_20". Every key builder in this class keeps that order so lookups match.
     */
    public static final String SUPPORT_DEVICE_KEY_FORMAT = "mudevice_%d_%d";
    /**
     * Seed entries that the constructor copies once into supportedMyDevices. Later entries come
     * only from updateSupportedDevice.
     */
    private final MBDevice[] supportedMBDevices = {
    };

    /**
     * Keyed by the pid/vid string from SUPPORT_DEVICE_KEY_FORMAT. Adding a device with an existing
     * key replaces the earlier entry rather than adding a second one.
     */
    private final HashMap<String,MBDevice> supportedMyDevices = new HashMap<>();
    /**
     * Fixed-point scale for DAC offsets, giving 8 fractional bits. For example, an offset of 3 is
     * sent as 3 × 256 = 768.
     */
    public static final int DAC_BASE = 256;
    /**
     * Scale for ADC offsets in updateADCOffset. For example, 1.5f × 384 gives 576 before the value
     * is narrowed to a short.
     */
    public static final int ADC_BASE = 384;

    /**
     * Holder idiom: instance is built when InnerClass is first initialised, which happens on the
     * first getInstance call. JVM class initialisation runs that only once.
     */
    private static class  InnerClass{
        private static MBDeviceManager instance = new MBDeviceManager();
    }
    /**
     * Fills the lookup map from the seed array so isMBDevice and isMyDevice can test membership by
     * key.
     */
    private MBDeviceManager(){
        for (int i=0;i<supportedMBDevices.length;i++){
            MBDevice mbDevice = supportedMBDevices[i];
            String key = String.format(SUPPORT_DEVICE_KEY_FORMAT, mbDevice.pid, mbDevice.vid);
            supportedMyDevices.put(key, mbDevice);
        }
    }
    public static MBDeviceManager getInstance(){
        return InnerClass.instance;
    }
    /**
     * Adds a device or replaces one with the same pid/vid. isMBDevice sees the change on its next
     * call, so this should run before discovery if the device must be accepted.
     */
    public void updateSupportedDevice(MBDevice supportedDevice){
        String key = String.format(SUPPORT_DEVICE_KEY_FORMAT, supportedDevice.pid, supportedDevice.vid);
        supportedMyDevices.put(key,supportedDevice);
    }
    /**
     * Tests an MBDevice's own pid/vid fields against the map. It needs no USB access, unlike
     * isMBDevice, which reads a UsbDevice.
     */
    public boolean isMyDevice(MBDevice device){
        String key = String.format(SUPPORT_DEVICE_KEY_FORMAT, device.pid, device.vid);
        return supportedMyDevices.containsKey(key);
    }
    /**
     * Set only by openDevice after the interface is claimed and selected, and cleared by
     * releaseDevice. Null means no device is open, and every command method checks it first.
     */
    private MBConnection curDeviceConnection;
    /**
     * Needs both a stored connection and its own isConnected report, so a released connection and
     * a stored but disconnected one both count as not connected.
     */
    public boolean curDeviceIsConnected(){
        return curDeviceConnection != null && curDeviceConnection.isConnected();
    }

    private Context ctx;
    private Handler handler;
    /**
     * Counter that generations of permission polling compare against. Each new poll and each
     * permission result increments it, which makes older poll tasks stop on their next run.
     */
    private int permissionRequestId;

    private static final int INTERFACE_CLASS_HID = 3;
    /**
     * Matched against interface classes in isAudioDevice. It has the same value as the platform's
     * USB audio class constant.
     */
    private static final int INTERFACE_CLASS_AUDIO = 1;
    /**
     * Used both for the permission PendingIntent and for the filters of usbReceiver and the
     * per-request receiver. One permission result can therefore reach both receivers.
     */
    private static final String ACTION_USB_PERMISSION = "com.valrivan.sdk.USB_PERMISSION";

    /**
     * Must be called before any method that touches ctx, including discovery, open and permission
     * requests. It also registers usbReceiver, so attach and detach events are handled from then
     * on.
     */
    public void init(Context context) {
        ctx = context;
        handler = new Handler(ctx.getMainLooper());
        //正式使用时调此方法传false或者删除此方法调用
        LogUtil.isInnerDebug = false;
        //默认注册设备状态监听，如果需要自己手动管理就自行在需要注册的地方调用registerDeviceStateLister()和unregisterDeviceStateLister
        registerDeviceStateLister();
    }
    /**
     * Picks the first connected device that passes either check, in getDeviceList's HashMap
     * iteration order. With several candidates, which one wins is therefore not fixed. When none
     * is found, the failure path also releases any current connection before notifying the
     * listener.
     */
    public void findAndOpenMBDeviceIfExist(){
        UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);//获取USB设备管理器
        UsbDevice usbDevMBDevice = null;
        if (usbManager != null) {
            HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
            if (deviceMap != null) {
                for (UsbDevice dev : deviceMap.values()) {
                    if (isMBDevice(dev) || isAudioDevice(dev)) {
                        usbDevMBDevice = dev;
                        break;
                    }
                }
            }
        }
        // open may only start a permission request, so the connection can still be absent when
        // this method returns. The listener reports the outcome later.
        if (usbDevMBDevice != null) {
            open(usbDevMBDevice);
        } else {
            LogUtil.debug("未查找到MBDevice");
            onMBDeviceConnectFailed();
        }
    }
    private void onUsbPermissionGranted()
    {
        LogUtil.debug("USB权限已授予，尝试初始化设备");
        Handler handler = new Handler();//通知给到的时候设备还未真正初始化需要延迟一定时间
        handler.postDelayed(this::findAndOpenMBDeviceIfExist, 1000);//延迟1秒
    }
    private void onUsbPermissionNotGranted()
    {
        LogUtil.debug("onUsbPermissionNotGranted");
        MBDeviceManager.MBDeviceListener listener = this.listener;
        if (listener != null)
            listener.onUsbPermissionNotGranted();
    }
    /**
     * Safe to call repeatedly: with no connection it only logs. openDevice calls it before
     * opening, and onMBDeviceConnectFailed calls it too, so any failed attempt also drops an
     * earlier working connection.
     */
    public void releaseDevice() {
        if (curDeviceConnection != null) {
            Log.d(TAG, "释放设备资源");
            // 关闭连接，释放占用的资源
            curDeviceConnection.release();

            // 释放后将引用清空，确保设备引用不再存在
            curDeviceConnection = null;
        } else {
            Log.d(TAG, "没有设备连接，无需释放");
        }
    }
    //在打算拔出设备时，要取消监听注册
    public void unregisterDeviceStateLister(){
        // Lets callers unregister without tracking whether registration happened. An
        // already-unregistered receiver only produces a warning log.
        try {
            // usbReceiver 未注册时会抛出 IllegalArgumentException
            ctx.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Receiver not registered", e);
        }
    }
    // 广播接收器，处理 USB 设备拔插事件
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        // Handles attach, detach and permission results. A supported attached device is opened at
        // once when permission is already held; otherwise permission is requested.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Uses the same acceptance rule as findAndOpenMBDeviceIfExist. Attached devices
                // that fail both checks are ignored with no listener call.
                if (device != null && (isMBDevice(device) || isAudioDevice(device))) {
                    // 获取 UsbManager 实例
                    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    // 检查当前权限并请求 USB 权限
                    if (usbManager.hasPermission(device)) {
                        // 已有权限，直接调用 openDevice
                        openDevice(usbManager, device);
                    } else {
                        // 请求权限
                        requestUsbPermission(usbManager, device);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Only the device held in curDeviceConnection triggers release and
                // onMBDeviceDetached. Detaching any other device is ignored, and UsbDevice
                // equality decides the match.
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A detach of the connected device releases the current connection and notifies
                // the listener.
                if (device != null && curDeviceConnection != null && device.equals(curDeviceConnection.usbDevice)) {
                    // 当设备被拔出时，调用 releaseDevice 释放资源
                    releaseDevice(); // 调用 releaseDevice 进行资源释放

                    // 记录设备拔出的事件
                    Log.d(TAG, "USB 设备已拔出: " + device.getDeviceName());

                    // 调用监听器的回调方法
                    if (listener != null) {
                        listener.onMBDeviceDetached();
                    }
                }
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A missing grant extra defaults to false, so it is treated like a denial and only
                // logged. No listener callback is made on this path.
                if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Log.d(TAG, "USB权限已授予，正在打开设备：" + device.getDeviceName());
                    // 获取 UsbManager 实例并打开设备
                    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    // Calls openDevice directly without re-running isMBDevice or isAudioDevice. A
                    // granted result for this action is taken as enough to open.
                    openDevice(usbManager, device);
                } else {
                    Log.d(TAG, "USB 权限被拒绝或设备信息丢失");
                }
            }
        }
    };
    /**
     * From API 33 a runtime receiver must declare whether it is exported; here it is registered as
     * not exported. Calling this again after init registers the same receiver object again.
     */
    public void registerDeviceStateLister(){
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
    // 检查设备是否为 MB 设备
    private boolean isMBDevice(UsbDevice usbDevice) {
        // Product ID first, then vendor ID, the same order the constructor and
        // updateSupportedDevice use, so keys line up.
        String key = String.format(SUPPORT_DEVICE_KEY_FORMAT,usbDevice.getProductId(),usbDevice.getVendorId());
        return supportedMyDevices.containsKey(key);
    }

    /**
     * Accepts a device if any of its interfaces has the audio class. Failing that, it accepts the
     * one fixed vendor/product pair below. Both IDs must match exactly for the fallback to
     * succeed.
     */
    private boolean isAudioDevice(UsbDevice usbDevice) {
        // 检查设备是否包含声音的接口
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            if (usbInterface.getInterfaceClass() == INTERFACE_CLASS_AUDIO) {
                return true; // 如果匹配，返回 true
            }
        }
        // 额外检查特定设备的 VendorID 和 ProductID
        int Valrivan_MUDAC_VID = 1638;
        int Valrivan_MUDAC_PID = 2184;
        return usbDevice.getVendorId() == Valrivan_MUDAC_VID && usbDevice.getProductId() == Valrivan_MUDAC_PID;
    }

    private void onMBDeviceDetached()
    {
        LogUtil.debug("onHidDeviceDetached");
        MBDeviceManager.MBDeviceListener listener = this.listener;
        if (listener != null)
            listener.onMBDeviceDetached();
    }
    private void onMBDeviceAttached()
    {
        LogUtil.debug("onHidDeviceAttached");
    }
    private void onAudioDeviceAttached()
    {
        LogUtil.debug("onAudioDeviceAttached");
    }
    /**
     * Public entry point for a device the caller already holds. Unsupported devices are dropped
     * silently with no listener callback. Otherwise it behaves like the attach broadcast path:
     * open now, or request permission first.
     */
    public void open(UsbDevice usbDevice)
    {
        if (isMBDevice(usbDevice) || isAudioDevice(usbDevice)) {
            UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            if (usbManager.hasPermission(usbDevice)) {
                openDevice(usbManager, usbDevice); // 已有权限时直接打开设备
            } else {
                requestUsbPermission(usbManager, usbDevice); // 请求权限
            }
        }
    }
    /**
     * Requires an HID-class interface even for devices accepted only by isAudioDevice. A device
     * with audio interfaces alone ends in onMBDeviceConnectFailed. The first HID interface in
     * descriptor order is the one used.
     */
    private void openDevice(UsbManager usbManager, UsbDevice usbDevice) {
        // 查找接口
        UsbInterface usbInterface = null;
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                usbInterface = intf;
                break;
            }
        }

        if (usbInterface == null) {
            LogUtil.debug("未找到合适的接口，连接失败");
            onMBDeviceConnectFailed();
            return;
        }

        // 查找输入输出端点
        UsbEndpoint inEndpoint = null;
        UsbEndpoint outEndpoint = null;
        // Keeps the first interrupt IN endpoint and the first interrupt OUT endpoint. Neither is
        // required: an endpoint that is not found stays null and is still stored in the
        // connection.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            int direction = endpoint.getDirection();
            int type = endpoint.getType();

            // 查找输入和输出端点
            if (inEndpoint == null && direction == UsbConstants.USB_DIR_IN && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                inEndpoint = endpoint;
            }
            if (outEndpoint == null && direction == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                outEndpoint = endpoint;
            }
        }

        // 打开设备
        releaseDevice();
        // The previous connection was released just above, so any failure from here on leaves no
        // connection. The listener is told through onMBDeviceConnectFailed.
        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
        if (usbDeviceConnection == null) {
            LogUtil.debug("连接设备失败");
            onMBDeviceConnectFailed();
            return;
        }

        // 声明接口
        if (!usbDeviceConnection.claimInterface(usbInterface, true)) {
            LogUtil.debug("接口声明失败");
            // Closes the freshly opened handle before reporting failure, because
            // curDeviceConnection never took ownership of it.
            usbDeviceConnection.close();
            onMBDeviceConnectFailed();
            return;
        }

        // 设置接口
        if (!usbDeviceConnection.setInterface(usbInterface)) {
            LogUtil.debug("接口选择失败");
            usbDeviceConnection.close();
            onMBDeviceConnectFailed();
            return;
        }

        // 设备连接成功，初始化 MB 设备连接
        curDeviceConnection = new MBConnection();
        curDeviceConnection.usbDevice = usbDevice;
        curDeviceConnection.usbManager = usbManager;
        curDeviceConnection.usbInterface = usbInterface;
        curDeviceConnection.usbDeviceConnection = usbDeviceConnection;
        curDeviceConnection.usbInEndpoint = inEndpoint;
        curDeviceConnection.usbOutEndpoint = outEndpoint;

        // 创建并配置MB设备信息
        MBDevice mbDevice = new MBDevice();
        mbDevice.manufacturerName = usbDevice.getManufacturerName();
        mbDevice.productName = usbDevice.getProductName();
        mbDevice.version = usbDevice.getVersion();
        mbDevice.pid = usbDevice.getProductId();
        mbDevice.vid = usbDevice.getVendorId();

        // 调用连接成功的回调方法
        onMBDeviceConnected(mbDevice);
    }
    private void openAudioDevice(UsbManager usbManager, UsbDevice usbDevice) {
        LogUtil.d("openAudioDevice");
        UsbInterface usbInterface = null;
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                usbInterface = intf;
                break;
            }
        }
        // 如果找不到 AUDIO 类的接口，返回
        if (usbInterface == null) {
            LogUtil.debug("usbInterface " + usbInterface); // 调试信息，若没有找到合适的接口
            return;
        }
        // 尝试打开设备
        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
        if (usbDeviceConnection == null) {
            LogUtil.debug("connection " + usbDeviceConnection); // 调试信息，若无法打开设备
            return;
        }
        // 尝试声明接口
        boolean claimed = usbDeviceConnection.claimInterface(usbInterface, true);
        if (!claimed) {
            LogUtil.debug("claimed " + claimed); // 调试信息，接口声明失败
            return;
        }
        // 尝试设置接口
        boolean selected = usbDeviceConnection.setInterface(usbInterface);
        if (!selected) {
            LogUtil.debug("selected " + selected); // 调试信息，设置接口失败
        }
    }
    /**
     * The listener is copied to a local first, so a concurrent setMBDeviceListener(null) between
     * the null check and the call cannot cause a NullPointerException.
     */
    private void onMBDeviceConnected(MBDevice device)
    {
        LogUtil.d("onMBDeviceConnected: " + device.toString());
        MBDeviceManager.MBDeviceListener listener = this.listener;
        if (listener != null)
            listener.onMBDeviceConnected(device);
    }
    /**
     * Releases any current connection before notifying. Even a failed discovery with a device
     * already open leaves the manager disconnected.
     */
    private void onMBDeviceConnectFailed()
    {
        LogUtil.d("onMBDeviceConnectFailed");
        releaseDevice();
        MBDeviceManager.MBDeviceListener listener = this.listener;
        if (listener != null)
            listener.onMBDeviceConnectFailed();
    }

    /**
     * Starts three paths that can each lead to openDevice: the system dialog result through
     * usbReceiver, a one-shot receiver, and a polling task. Request code 0 and an identical Intent
     * mean repeated requests share one PendingIntent identity.
     */
    private void requestUsbPermission(UsbManager usbManager, UsbDevice device) {
        int flags = 0;
        // From API 31 a PendingIntent must declare its mutability, so FLAG_MUTABLE is used
        // there, which lets the system add the device and grant extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // 使用 FLAG_MUTABLE
            flags = PendingIntent.FLAG_MUTABLE;
        } else {
            // 使用 FLAG_UPDATE_CURRENT
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // 创建 PendingIntent
        PendingIntent permissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName()), flags);

        usbManager.requestPermission(device, permissionIntent);
        Log.d(TAG, "请求USB权限，设备: " + device.getDeviceName());


        // 注册广播接收器
        registerUsbPermissionReceiver(usbManager, device);
        // 检查权限
        checkUsbPermissionPeriodically(usbManager, device);
    }

    // 注册 BroadcastReceiver 以处理 USB 权限
    private void registerUsbPermissionReceiver(UsbManager usbManager, UsbDevice device) {
        // Registers a new receiver on every request. Each unregisters itself on its first
        // ACTION_USB_PERMISSION broadcast, so it handles at most one result.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    ctx.unregisterReceiver(this);
                    // Bumping the counter makes the poll task started by the same request see a
                    // mismatched id and stop, so the receiver and the poller do not both keep
                    // trying.
                    permissionRequestId++;
                    UsbDevice connectedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Trusts usbManager.hasPermission rather than the grant extra. A result
                    // broadcast without the device extra counts as denied.
                    if (connectedDevice != null && usbManager.hasPermission(connectedDevice)) {
                        Log.d(TAG, "USB权限已授予，正在打开设备：" + connectedDevice.getDeviceName());
                        // 权限已获得，调用打开设备方法
                        openDevice(usbManager, connectedDevice);
                    } else {
                        Log.d(TAG, "USB 权限被拒绝或设备信息丢失");
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter);
        }
    }

    // 定期检查 USB 权限状态
    private void checkUsbPermissionPeriodically(UsbManager usbManager, UsbDevice device) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. The task re-reads the device list by name and reposts itself every second until
        // the device is present with permission. It stops once openDevice is reached, the device
        // is gone, or a permission result arrives.
        Handler handler = new Handler();
        // Example: the first request sets the counter to 1 and captures 1. If a permission result
        // then bumps the counter to 2, the next run sees 1 ≠ 2 and returns. A newer request ends
        // older polls the same way.
        final int requestId = ++permissionRequestId;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (requestId != permissionRequestId) {
                    return;
                }
                // 使用设备名称重新获取设备实例
                UsbDevice retrievedDevice = usbManager.getDeviceList().get(device.getDeviceName());
                if (retrievedDevice != null && usbManager.hasPermission(retrievedDevice)) {
                    Log.d(TAG, "成功获取设备信息并授予权限，正在打开设备");
                    openDevice(usbManager, retrievedDevice);
                } else if (retrievedDevice != null) {
                    Log.d(TAG, "等待USB权限，设备: " + device.getDeviceName());
                    handler.postDelayed(this, 1000); // 每1秒检查一次
                }
            }
        }, 1000);
    }


    /**
     * Single listener, replaced by each setMBDeviceListener call. Null is allowed, and every
     * notification path checks for it.
     */
    private MBDeviceManager.MBDeviceListener listener;
    public void setMBDeviceListener(MBDeviceManager.MBDeviceListener listener){
        this.listener = listener;
    }

    // 写EQ系列参数
    private void doUpdateEQData(int mbBandIndex, int frequency, double gain, double currentFilterQ,
                                int currentFilterType, int currentFilterConfig, byte[] coeffs, IMBDataCallback callback) {

        // 确保数据数组长度超过最大索引
        int count = 64;
        // Frame layout: bytes 0 to 7 are the header, with the payload length in 3 and the band
        // index in 5. Coefficients start at 8, and the filter fields have fixed offsets from 28.
        // Unset bytes stay zero because new arrays are zero-filled.
        byte[] data = new byte[count];
        data[0] = 75;
        data[1] = 1;
        data[2] = 9;
        // With the 20 coefficient bytes that computeIIRFilter returns, this is 24. The fixed
        // offsets from 28 also assume exactly 20 bytes, filling indexes 8 to 27.
        data[3] = (byte) (coeffs.length + 4);
        data[4] = 0;
        data[5] = (byte) (mbBandIndex & 0XFF);
        data[6] = 0;
        data[7] = 0;

        for (int i = 0; i < coeffs.length; i++) {
            data[i + 8] = coeffs[i];
        }

        // Q and gain are sent in 8.8 fixed point. For example, Q 0.707 × 256 = 180.99, which
        // rounds to 181, and gain −3.5 × 256 = −896. Each is split into two bytes through
        // HexUtil.intToByte indexes 0 and 1.
        int qFx = (int) Math.round(currentFilterQ * 256.0);
        int gainFx = (int) Math.round(gain * 256.0);

        // 确保数据数组有足够的空间
        data[28] = HexUtil.intToByte(frequency, 0);
        data[29] = HexUtil.intToByte(frequency, 1);
        data[30] = HexUtil.intToByte(qFx, 0);
        data[31] = HexUtil.intToByte(qFx, 1);
        data[32] = HexUtil.intToByte(gainFx, 0);
        data[33] = HexUtil.intToByte(gainFx, 1);
        data[34] = 2;
        data[35] = (byte) currentFilterType;
        data[36] = (byte) currentFilterConfig;


        printFormatEQData(data);

        // With no connection the frame is built but never sent, and the callback is not called.
        if (curDeviceConnection != null) {
            curDeviceConnection.writeAsync(MBConstants.MB_CMD_UPDATE_EQ, data, callback);
        }
    }


    /**
     * Converts coefficients to fixed point with 30 fractional bits. For example, 0.5 × 2^30 =
     * 536870912. The output order is b0, b1, b2, −a1, −a2, and the normalised a0 is dropped. Both
     * arrays need at least three entries. Values of 2 or more in magnitude do not fit an int after
     * the narrowing cast.
     */
    private int[] quantizer(double[] a, double[] b) {
        int[] result = new int[5];
        int[] xCoe = new int[a.length];
        int[] yCoe = new int[b.length];

        // 将 a 数组中的值乘以 2^30 并四舍五入
        for (int i = 0; i < a.length; i++) {
            xCoe[i] = (int) Math.round(a[i] * (1 << 30));
        }

        // 将 b 数组中的值乘以 2^30 并四舍五入
        for (int i = 0; i < b.length; i++) {
            yCoe[i] = (int) Math.round(b[i] * (1 << 30));
        }

        // 根据公式，将 xCoe 和 yCoe 组合到 result 数组中
        result[0] = yCoe[0];  // b[0]
        result[1] = yCoe[1];  // b[1]
        result[2] = yCoe[2];  // b[2]
        result[3] = xCoe[1] * -1;  // -a[1]
        result[4] = xCoe[2] * -1;  // -a[2]

        return result;
    }


    /**
     * Builds peaking-filter biquad coefficients for a fixed 96 kHz rate and packs five of them as
     * 4-byte little-endian integers. Example: gain 0 gives A = 1, so the b and a terms are equal;
     * after normalisation b0 = 1, quantised to 1073741824 and packed as 00 00 00 40. Q must be
     * non-zero, or alpha becomes infinite.
     */
    private byte[] computeIIRFilter(int mbBandIndex, int frequency, double gain, double currentFilterQ) {
        // 使用固定的缓冲区长度 20，代表存放 5 个系数，每个系数为 4 个字节
        byte[] coeffBytes = new byte[20];

        // 计算滤波器系数 a0, a1, a2, b0, b1, b2
        double a0, a1, a2, b0, b1, b2;
        // A = 10^(gain/40), the square root of the linear gain. For example, 6 dB gives A ≈ 1.995.
        double A = Math.sqrt(Math.pow(10.0, gain / 20.0)); // 增益修正
        // The normalised angular frequency. For example, 1000 Hz gives 2π × 1000 / 96000 ≈ 0.0654
        // radians.
        double omegaS = 2.0 * Math.PI * frequency / 96000; // 归一化频率
        double alpha = Math.sin(omegaS) / (2.0 * currentFilterQ); // Q 因子计算

        b0 = 1.0 + alpha * A;
        b1 = -2.0 * Math.cos(omegaS);
        b2 = 1.0 - alpha * A;
        a0 = 1.0 + alpha / A;
        a1 = -2.0 * Math.cos(omegaS);
        a2 = 1.0 - alpha / A;

        // 系数归一化
        b0 /= a0;
        b1 /= a0;
        b2 /= a0;
        a1 /= a0;
        a2 /= a0;
        // a0 is divided last on purpose. Every earlier division needs the original a0; doing this
        // first would leave the other coefficients unscaled.
        a0 /= a0;

        // 计算量化后的系数
        double[] aCoeffs = {a0, a1, a2};
        double[] bCoeffs = {b0, b1, b2};
        int[] quantized = quantizer(aCoeffs, bCoeffs);

        // 转换成 byte 数组
        int index = 0;
        for (int i = 0; i < quantized.length; i++) {
            coeffBytes[index++] = (byte) (quantized[i] >> 0 & 0XFF);  // 最低有效字节
            coeffBytes[index++] = (byte) (quantized[i] >> 8 & 0XFF);  // 次低有效字节
            coeffBytes[index++] = (byte) (quantized[i] >> 16 & 0XFF); // 次高有效字节
            coeffBytes[index++] = (byte) (quantized[i] >> 24 & 0XFF); // 最高有效字节
        }

        return coeffBytes;
    }


    // 计算 IIR 滤波器系数并写入 EQ 数据
    public void updateEQData(int mbBandIndex, int frequency, double gain, double currentFilterQ,
                             int currentFilterType, int currentFilterConfig, IMBDataCallback callback) {

        // 调用 computeIIRFilter 方法计算 IIR 滤波器数据
        byte[] iirData = computeIIRFilter(mbBandIndex, frequency, gain, currentFilterQ);

        // 调用 doUpdateEQData 方法进行数据更新
        doUpdateEQData(mbBandIndex, frequency, gain, currentFilterQ, currentFilterType, currentFilterConfig, iirData, callback);
    }

    //写EQ2 参数，通过设置配置寄存器，来更改算法。
    public void updateEQ2Register(IMBDataCallback callback)
    {
        // The header alone carries this request, with 0xFF in bytes 6 and 7. When disconnected
        // nothing is sent and the callback is not called.
        int count= 64;
        byte[] data= new byte[count];
        byte cmd = 0x4B;
        byte subcmd = 0x01;
        byte type = 0x0A;
        byte len = 0x04;

        data[0] = cmd;
        data[1] = subcmd;
        data[2] = type;
        data[3] = len;
        data[4] = 0x00;
        data[5] = 0x00;
        data[6] = (byte)0xFF;
        data[7] = (byte)0xFF;

        if (curDeviceConnection != null) {
            curDeviceConnection.writeAsync(MBConstants.MB_CMD_SAVE_EQ_TO_REGISTER, data, callback);
        }
    }

    //保存EQ2 参数
    public void saveEQ2Flash(IMBDataCallback callback){
        // Unlike updateEQ2Register, this method reports RESULT_NOT_CONNECTED through the
        // write-result callback when no device is open.
        if (curDeviceConnection == null) {
            if (callback != null)
                callback.onMBDataWriteResult(MBConstants.MB_CMD_SAVE_EQ, MBConstants.RESULT_NOT_CONNECTED);
            return;
        }

        int count= 64;
        byte[] data= new byte[count];

        byte cmd = 0x4B;
        byte subcmd = 0x01;
        byte type = 0x01;
        byte len = 0x00;

        data[0] = cmd;
        data[1] = subcmd;
        data[2] = type;
        data[3] = len;

        if (curDeviceConnection != null) {
            curDeviceConnection.writeAsync(MBConstants.MB_CMD_SAVE_EQ, data, callback);
        }
    }
    //写EQ2 参数，恢复寄存器默认值。
    public void resetEQ2Default(IMBDataCallback callback){
        // The not-connected report uses command id 5 with result −1. Id 5 is the same id passed to
        // writeAsync below, so callers can match both outcomes.
        if (curDeviceConnection == null) {
            if (callback != null)
                callback.onMBDataWriteResult(5, -1);
            return;
        }

        int count= 64;
        byte[] data= new byte[count];
        byte cmd = 0x4B;
        byte subcmd = 0x01;
        byte type = 0x05;
        byte len = 0x01;
        byte val = 0x04;

        data[0] = cmd;
        data[1] = subcmd;
        data[2] = type;
        data[3] = len;
        data[4] = val;

        if (curDeviceConnection != null) {
            curDeviceConnection.writeAsync(5, data, callback);
        }
    }

    //写ADC模块增益校准值
    public void updateADCOffset(float adc_offset, IMBDataCallback callback){
        // Example: 1.5f × 384 = 576. The short cast keeps only −32768 to 32767, so offsets beyond
        // about ±85.3 wrap around. The two bytes land in 4 and 5 in the order ByteUtil returns
        // them.
        int ff= Math.round(adc_offset*ADC_BASE);
        byte[] b2 = ByteUtil.shortToByteArray((short) ff, true);
        LogUtil.d("设置ADC值："+ff);
        int count= 64;
        byte[] data= new byte[count];
        byte cmd = 0x4B;
        byte subcmd = 0x01;
        byte type = 0x02;
        byte datalen = 0x02;


        data[0] = cmd;
        data[1] = subcmd;
        data[2] = type;
        data[3] = datalen;
        data[4] = b2[0];
        data[5] = b2[1];

        // No result is reported when no device is connected.
        if (curDeviceConnection != null) {
                curDeviceConnection.writeAsync(MBConstants.MB_CMD_SET_ADC_OFFSET, data, callback);
        }
    }

    //读取ADC模块增益校准值
    public void readADCOffset(final IMBDataCallback dataCallback)
    {
        // Builds, sends and reads inside the connection's readAsync task. It reports id 2 with −1
        // for not connected or a failed write. After a read with a 1-second timeout it reports
        // result 0 with the reply exactly as read returns it, without checking its length.
        if (curDeviceConnection == null) {
            if (dataCallback != null)
                dataCallback.onMBDataReadResult(2, -1, new byte[0]);
            return;
        }

        curDeviceConnection.readAsync(new Runnable() {
            @Override
            public void run() {
                int count= 64;
                byte[] data= new byte[count];
                byte cmd = 0x4B;
                byte subcmd = -128;
                byte type = 0x02;
                byte len = 0x01;

                data[0] = cmd;
                data[1] = subcmd;
                data[2] = type;
                data[3] = len;

                if (!curDeviceConnection.write(data, 1000))
                {
                    if (dataCallback != null)
                        dataCallback.onMBDataReadResult(2, -1, new byte[0]);
                    return;
                }
                // 从设备读取等待超时，超过1秒即失败
                byte[] read_data= curDeviceConnection.read(count, 1000);

                if (dataCallback != null)
                {
                   dataCallback.onMBDataReadResult(2,0,read_data);
                }
            }});
    }

    //写DAC模块增益校准值
    public void updateDACOffset(int dac_offset, IMBDataCallback callback){
        // Example: an offset of 3 becomes 768. The short narrowing limits the usable input to −128
        // to 127.
        int ff= Math.round(dac_offset* DAC_BASE); //定点8.8数据

        byte[] b2 = ByteUtil.shortToByteArray((short) ff, true);

        int count= 64;
        byte[] data= new byte[count];
        byte cmd = 0x4B;
        byte subcmd = 0x01;
        byte type = 0x03;
        byte datalen = 0x02;


        data[0] = cmd;
        data[1] = subcmd;
        data[2] = type;
        data[3] = datalen;
        data[4] = b2[0];
        data[5] = b2[1];

        if (curDeviceConnection != null) {
            curDeviceConnection.writeAsync(MBConstants.MB_CMD_SET_DAC_OFFSET, data, callback);
        }

    }
    //读取DAC模块增益校准值
    public void readDACOffset(final IMBDataCallback dataCallback){
        // Result codes passed to onReadDACData: −1 for not connected or a failed write, 1 when the
        // reply is not exactly 64 bytes, and 0 with the decoded offset on success.
        if (curDeviceConnection == null)
        {
            if (dataCallback != null)
                dataCallback.onReadDACData(-1, -1);
            return;
        }

        curDeviceConnection.readAsync(new Runnable() {
            @Override
            public void run() {
                int count= 64;
                byte[] data= new byte[count];
                byte cmd = 0x4B;
                byte subcmd = -128;
                byte type = 0x03;
                byte len = 0x01;

                data[0] = cmd;
                data[1] = subcmd;
                data[2] = type;
                data[3] = len;

                if(!curDeviceConnection.write(data, 1000))
                {
                    //失败
                    if(dataCallback != null)
                        dataCallback.onReadDACData(-1,-1);

                    return;
                }
                // 从设备读取等待超时，超过1秒即失败
                byte[] dst = curDeviceConnection.read(count, 1000);

                // Only a full 64-byte reply is decoded, because the offset is read from fixed
                // positions 4 and 5.
                if (dst.length != count) {
                    //失败
                    if (dataCallback != null)
                        dataCallback.onReadDACData(1, -1);

                    return;
                }

                //成功
                byte b1 =dst[4];
                byte b2 =dst[5];
                byte[] b3 = {b1, b2};
                short value = ByteUtil.byteArrayToShort(b3, true);
                // Converts back from 8.8 fixed point. For example, 768 becomes 3, and 640 (2.5)
                // rounds up to 3. Math.round rounds half toward positive infinity, so −640 becomes
                // −2.
                int dac_offset = Math.round(value*1.0f/ DAC_BASE);
                LogUtil.d(String.format("GOT DAC offset %x %x -> %d", b1, b2, dac_offset));
                if(dataCallback != null)
                    dataCallback.onReadDACData(0,dac_offset);
            }});
    }


    /**
     * The same request-and-reply pattern as the other reads, with a 2-second reply timeout. It
     * reports −1 when the write fails, RESULT_FAILED for a null or empty reply, and RESULT_OK with
     * the raw bytes otherwise.
     */
    public void readFwVersion(final IMBDataCallback dataCallback) {
        // Check if MBDevice is connected
        if (curDeviceConnection == null) {
            if (dataCallback != null)
                dataCallback.onMBDataReadResult(MBConstants.MB_CMD_RW_FW_VERSION, MBConstants.RESULT_NOT_CONNECTED, new byte[0]);
            return;
        }

        curDeviceConnection.readAsync(new Runnable() {
            @Override
            public void run() {
                // Prepare the read command to query firmware version
                int count = 64;
                byte[] data = new byte[count];
                byte cmd = 0x4B;
                byte subcmd = -128; // Corresponds to 0x80 in hexadecimal
                byte type = 0x0C;   // Command type for firmware version
                byte len = 0x00;    // Length is 0 since no additional data is sent

                data[0] = cmd;
                data[1] = subcmd;
                data[2] = type;
                data[3] = len;  // No additional data

                LogUtil.d("Sending firmware version read request...");

                // Send the command
                if (!curDeviceConnection.write(data, 1000)) {
                    LogUtil.d("Failed to send firmware version read request.");

                    // If writing to the device fails, return failure
                    if (dataCallback != null)
                        dataCallback.onMBDataReadResult(MBConstants.MB_CMD_RW_FW_VERSION, -1, new byte[0]);
                    return;
                }

                LogUtil.d("Firmware version read request sent, waiting for response...");

                // Wait for response with a timeout of 2 seconds
                byte[] readData = curDeviceConnection.read(count, 2000);

                // Check if valid data is received
                if (readData == null || readData.length <= 0) {
                    LogUtil.d("No data received for firmware version request.");

                    // If no data is received, report failure with an empty array
                    if (dataCallback != null)
                        dataCallback.onMBDataReadResult(MBConstants.MB_CMD_RW_FW_VERSION, MBConstants.RESULT_FAILED, new byte[0]);
                    return;
                }

                LogUtil.d("Received firmware version data: " + HexUtil.byteArrayToHexString(readData));

                // Successfully received data, return firmware version
                if (dataCallback != null)
                    dataCallback.onMBDataReadResult(MBConstants.MB_CMD_RW_FW_VERSION, MBConstants.RESULT_OK, readData);
            }
        });
    }

    /**
     * 读取固件版本号，带重试机制。
     *
     * @param maxRetries   最大重试次数。
     * @param dataCallback 数据回调。
     */
    public void readFwVersionWithRetry(final int maxRetries, final IMBDataCallback dataCallback) {
        // 检查MBDevice是否连接。
        if (curDeviceConnection == null) {
            LogUtil.d("设备未连接，无法读取版本号");
            if (dataCallback != null) {
                dataCallback.onMBDataReadResult(MBConstants.MB_CMD_RW_FW_VERSION, MBConstants.RESULT_NOT_CONNECTED, new byte[0]);
            }
            return;
        }

        curDeviceConnection.readAsync(new Runnable() {
            // The counter lives in the Runnable instance. Re-posting this same object keeps
            // counting across attempts instead of starting from zero.
            int attempt = 0; // 重试次数计数器。

            @Override
            public void run() {
                attempt++;
                LogUtil.d("尝试读取固件版本，第 " + attempt + " 次");

                // 准备读取固件版本的命令。
                int count = 64;
                byte[] data = new byte[count];
                byte cmd = 0x4B;
                byte subcmd = -128; // 0x80 的十六进制表示。
                byte type = 0x0C;  // 固件版本命令类型。
                byte len = 0x00;   // 长度为0，因为不需要额外数据。

                data[0] = cmd;
                data[1] = subcmd;
                data[2] = type;
                data[3] = len;     // 无额外数据。

                // 发送命令。
                if (!curDeviceConnection.write(data, 1000)) {
                    LogUtil.d("发送固件版本读取请求失败，第 " + attempt + " 次");

                    // maxRetries counts total attempts, not extra ones. With 3, attempts 1 to 3
                    // run and then RESULT_FAILED is reported. A value of 1 or less allows a single
                    // attempt.
                    if (attempt < maxRetries) {
                        // 重试机制。
                        curDeviceConnection.readAsync(this);
                    } else {
                        LogUtil.d("达到最大重试次数，读取固件版本失败");
                        if (dataCallback != null) {
                            dataCallback.onMBDataReadResult(MBConstants.MB_CMD_RW_FW_VERSION, MBConstants.RESULT_FAILED, new byte[0]);
                        }
                    }
                    return;
                }

                LogUtil.d("固件版本读取请求已发送，等待响应...");

                // 等待响应，设置2秒超时。
                byte[] readData = curDeviceConnection.read(count, 2000);

                // 检查是否接收到有效数据。
                if (readData != null && readData.length > 0) {
                    LogUtil.d("成功读取到固件版本数据: " + HexUtil.byteArrayToHexString(readData));
                    if (dataCallback != null) {
                        dataCallback.onMBDataReadResult(MBConstants.MB_CMD_RW_FW_VERSION, MBConstants.RESULT_OK, readData);
                    }
                } else {
                    LogUtil.d("未读取到固件版本数据，第 " + attempt + " 次");
                    // 重试机制。
                    if (attempt < maxRetries) {
                        // A null or empty reply is retried under the same limit as a failed write.
                        // Each retry queues a new task through readAsync rather than looping in
                        // place.
                        curDeviceConnection.readAsync(this);
                    } else {
                        LogUtil.d("达到最大重试次数，读取固件版本失败");
                        if (dataCallback != null) {
                            dataCallback.onMBDataReadResult(MBConstants.MB_CMD_RW_FW_VERSION, MBConstants.RESULT_FAILED, new byte[0]);
                        }
                    }
                }
            }
        });
    }


    // 读取 EQ 数据命令
    public void readEQData(int band, final IMBDataCallback dataCallback) {
        // Uses command id 9 with −1 for not connected or a failed write. Otherwise it reports 0
        // with the raw reply after a 1-second read timeout.
        if (curDeviceConnection == null) {
            if (dataCallback != null) dataCallback.onMBDataReadResult(9, -1, new byte[0]);
            return;
        }

        curDeviceConnection.readAsync(new Runnable() {
            @Override
            public void run() {
                // 命令字节初始化
                int count = 64; // 总数组长度
                byte[] data = new byte[count];
                byte cmd = 0x4B; // 命令字节
                byte subcmd = -128; // 子命令字节
                byte type = 0x09; // EQ 数据类型
                byte len = 0x00; // 数据长度

                data[0] = cmd;
                data[1] = subcmd;
                data[2] = type;
                data[3] = len;

                // 发送数据
                if (!curDeviceConnection.write(data, 1000)) {
                    if (dataCallback != null) dataCallback.onMBDataReadResult(9, -1, new byte[0]);
                    return;
                }

                // 读取响应数据
                byte[] read_data = curDeviceConnection.read(count, 1000);

                if (dataCallback != null) dataCallback.onMBDataReadResult(9, 0, read_data);
            }}
        );
    }



    /**
     * Callbacks run on whichever thread triggered them. Broadcast paths use the thread that
     * delivers usbReceiver, polling uses the Handler's thread, and discovery uses the caller's
     * thread.
     */
    public interface MBDeviceListener {
        void onMBDeviceConnectFailed();
        void onMBDeviceConnected(MBDevice device);
        void onMBDeviceDetached();
        void onUsbPermissionNotGranted();
    }

    /**
     * Returns null when nothing is open. The object is replaced on each successful openDevice and
     * dropped by releaseDevice, so callers should not hold on to it across reconnects.
     */
    public MBConnection getDevCon()
    {
        return this.curDeviceConnection;
    }


    /**
     * Builds a new MBDevice from the stored UsbDevice on every call. It returns null unless
     * curDeviceIsConnected would return true.
     */
    public MBDevice getConnectedDevice() {
        if (this.curDeviceConnection != null && this.curDeviceConnection.isConnected()) {
            MBDevice device = new MBDevice();
            device.pid = this.curDeviceConnection.usbDevice.getProductId();
            device.vid = this.curDeviceConnection.usbDevice.getVendorId();
            device.manufacturerName = this.curDeviceConnection.usbDevice.getManufacturerName();
            device.productName = this.curDeviceConnection.usbDevice.getProductName();
            device.version = this.curDeviceConnection.usbDevice.getVersion();
            return device;
        } else {
            return null;
        }
    }



    private void printFormatEQData(byte[] b) {
    }


}
