/*
 * Runs one BLE session at a time to a DAH8972 device. It scans with service-UUID filters, opens
 * GATT, negotiates MTU, discovers services and enables notifications on FF18. It then reads device
 * info through the SDK API over a transport and checks login and cloud authorization before saving
 * the device and posting a connected event. Each step is started from a gattCallback callback and
 * re-checks `epoch` and `state` under `lock`, and a single main-thread timeout is re-armed for
 * each step. cleanupLocked is the shared teardown path; it bumps `epoch` so late callbacks and
 * timeouts from an old attempt are dropped. Outgoing bytes from the transport go through
 * writeChannel, which serializes writes and blocks until onCharacteristicWrite releases a latch.
 */
package com.cynevan.musicbox.manager.device.dah8972;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.cynevan.musicbox.App;
import com.cynevan.musicbox.data.SavedDevice;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.ProductInfoRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.DeviceAuthorization;
import com.cynevan.musicbox.manager.device.DeviceCacheManager;
import com.cynevan.musicbox.manager.device.DeviceStateRepository;
import com.cynevan.musicbox.manager.device.HexUtil;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.MBDevice;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.manager.device.bp1532.BlePermissionHelper;
import com.cynevan.musicbox.manager.device.bp1532.Bp1532BleManager;
import com.cynevan.musicbox.manager.device.cube01.Cube01BleManager;
import com.cynevan.musicbox.ui.mine.LoginNavigation;
import com.cynevan.musicbox.util.DeviceNameUtil;
import com.melnemex.sdk.dah8972.WpDah8972DeviceApi;
import com.melnemex.sdk.dah8972.WpDah8972DeviceCallback;
import com.melnemex.sdk.dah8972.model.WpDah8972DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * DAH8972 BLE 管理器：负责扫描、GATT 建连、FF18 notify 订阅，并把 FF16/FF18 通道交给
 * {@link Dah8972GattTransport} / {@link WpDah8972DeviceApi} 收发命令。
 *
 * <p>建连流程：
 * 扫描 → {@link #connect} → GATT 连接 → MTU 协商 → 服务发现 → 开启 FF18 notify →
 * getDeviceInfo 读 VID/PID/电量/模式 → 拉云端产品信息 →
 * 授权校验（{@link com.cynevan.musicbox.manager.device.DeviceAuthorization}）→
 * {@link #isConnected()}；断开走 {@link #release()}。
 */
public class Dah8972BleManager {

    private static final String TAG = "DAH8972";

    /** 期望的 VID/PID，用于诊断日志 */
    public static final int EXPECTED_VID = 0x3302;
    public static final int EXPECTED_PID = 0x89A1;
    /**
     * Second accepted PID: readDeviceInfoAndFinish logs no mismatch for either this or
     * EXPECTED_PID, but getDevicePid falls back only to EXPECTED_PID when nothing has been read.
     */
    public static final int EXPECTED_PID_V101 = 0x7203;

    /**
     * Passed as a string to the cloud authorization check and the saved device record, and as an
     * int to MBDeviceManager once the connection completes.
     */
    public static final int SCHEME_NO = 29;
    /** 扫描结果：缺少运行时权限 */
    public static final int SCAN_ERROR_PERMISSION = -1;
    /** 扫描结果：蓝牙关闭 */
    public static final int SCAN_ERROR_BLUETOOTH_OFF = -2;
    /** 扫描结果：内部错误（扫描器不可用或启动异常） */
    public static final int SCAN_ERROR_INTERNAL = -3;

    // ======================== 内部常量 ========================

    /** GATT 连接步骤超时(ms) */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /** 扫描最大持续时间(ms) */
    private static final long SCAN_DURATION_MS = 10_000;
    /** 服务发现/notify/MTU 单步超时(ms) */
    private static final int DISCOVERY_STEP_TIMEOUT_MS = 5_000;
    /**
     * Like the other step timeouts, this is armed through scheduleStepTimeout, which cancels
     * whichever step timeout was pending before.
     */
    private static final int NOTIFY_STEP_TIMEOUT_MS = 3_000;
    private static final int MTU_STEP_TIMEOUT_MS = 3_000;
    /** getDeviceInfo 超时(ms) */
    private static final int GET_DEVICE_INFO_TIMEOUT_MS = 5_000;
    /** 写特征等待 onCharacteristicWrite 回调超时(ms) */
    private static final int WRITE_TIMEOUT_MS = 1_000;
    /** 请求的 MTU */
    private static final int MTU_REQUEST = 512;

    /**
     * Step names appear only in the timeout log and failure text; they do not change control flow.
     */
    private static final String STEP_CONNECT = "connect";
    private static final String STEP_DISCOVERY = "discovery";
    private static final String STEP_NOTIFY = "notify";
    private static final String STEP_MTU = "mtu";

    /**
     * State moves IDLE to CONNECTING in connect and CONNECTING to READY in finishConnect. Every
     * teardown goes back to IDLE through cleanupLocked, and no other transition exists.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_READY = 2;

    /**
     * onServicesDiscovered looks up FDB3 first and uses this service only when FDB3 is absent;
     * both must hold the FF16 and FF18 characteristics.
     */
    private static final UUID UUID_SERVICE_FFB3 =
            UUID.fromString("0000FFB3-0000-1000-8000-00805F9B34FB");

    private static final UUID UUID_SERVICE_FDB3 =
            UUID.fromString("0000FDB3-0000-1000-8000-00805F9B34FB");

    /**
     * Write channel; writeChannel picks acknowledged or unacknowledged writes from this
     * characteristic's property bits.
     */
    private static final UUID UUID_CHAR_FF16_WRITE =
            UUID.fromString("0000FF16-0000-1000-8000-00805F9B34FB");

    /**
     * The only subscribed characteristic; handleCharacteristicNotification drops notifications
     * from any other UUID.
     */
    private static final UUID UUID_CHAR_FF18_NOTIFY =
            UUID.fromString("0000FF18-0000-1000-8000-00805F9B34FB");

    /**
     * Client Characteristic Configuration descriptor, written to switch FF18 notify or indicate
     * on.
     */
    private static final UUID UUID_CCCD =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /** 广播 service UUID 过滤（0xFF18） */
    private static final ParcelUuid ADV_SERVICE_UUID = ParcelUuid.fromString("0000FF18-0000-1000-8000-00805F9B34FB");

    /** 广播 service UUID 过滤,V101 */
    private static final ParcelUuid ADV_SERVICE_UUID_V101 = ParcelUuid.fromString("000018FF-0000-1000-8000-00805F9B34FB");

    // ======================== 单例 + 线程 ========================

    private static class SingletonHolder {
        /**
         * Holder idiom: the instance is built on the first getInstance call, and class
         * initialization makes that creation thread-safe without explicit locking.
         */
        private static final Dah8972BleManager INSTANCE = new Dah8972BleManager();
    }

    public static Dah8972BleManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Does no work; the context and adapter are supplied later by startScan or connect.
     */
    private Dah8972BleManager() {
    }

    /**
     * Each executor has one daemon thread, so its tasks run strictly in submission order and do
     * not keep the process alive.
     */
    private static ExecutorService newNamedExecutor(final String name) {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        });
    }

    /** 锁对象：保护 state/gatt/特征/epoch/连接信息 等共享字段 */
    private final Object lock = new Object();
    /**
     * Main-looper handler that runs the scan timeout, the step timeouts and postOutsideLock
     * events, so all of these run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Token attached to step-timeout runnables so removeCallbacksAndMessages(token) cancels them
     * without touching scanTimeoutRunnable.
     */
    private final Object connTimeoutToken = new Object();
    /**
     * Runs readDeviceInfoAndFinish; it is also handed out by getCommandExecutor, so callers' tasks
     * queue behind the device-info read.
     */
    private final ExecutorService commandExecutor = newNamedExecutor("dah8972-cmd");
    /**
     * Handed to each new Dah8972GattTransport for its receive-side work.
     */
    private final ExecutorService rxExecutor = newNamedExecutor("dah8972-rx");

    // ======================== 扫描状态（蓝牙原生 BluetoothLeScanner + 过滤广播 UUID） ========================

    private volatile Context appContext;
    /**
     * Filled lazily by getAdapter. connect reads the field directly, but only after
     * isBluetoothEnabled has called getAdapter.
     */
    private volatile BluetoothAdapter bluetoothAdapter;
    /**
     * True only between a successful platform startScan and stopScanInternal; handleScanResult
     * drops results while it is false.
     */
    private volatile boolean scanning;
    /**
     * App-level listener. It is cleared only on timeout, scan failure or a failed start, so a
     * plain stopScan leaves it set until the next startScan replaces it.
     */
    private volatile ScanCallback scanCallback;
    /**
     * Platform callback of the running scan; it must be kept because stopping a scan needs the
     * same object.
     */
    private volatile android.bluetooth.le.ScanCallback leScanCallback;
    /**
     * Maps address to advertised name for the current scan, guarded by lock. It dedupes reports
     * and supplies connect with the name; startScan clears it.
     */
    private final Map<String, String> scannedNames = new HashMap<>();

    // ======================== 连接状态（volatile，锁内修改） ========================

    private volatile int state = STATE_IDLE;
    /** 连接/断开版本号，用于丢弃过期回调 */
    private volatile int epoch;
    /**
     * Current connection; every GATT callback compares its argument to this field and ignores any
     * other instance, including one already closed by cleanupLocked.
     */
    private volatile BluetoothGatt gatt;
    /**
     * Both characteristics are set together in onServicesDiscovered and cleared in cleanupLocked.
     */
    private volatile BluetoothGattCharacteristic chWrite;
    private volatile BluetoothGattCharacteristic chNotify;
    /**
     * UUID whose CCCD write is awaited; onDescriptorWrite acts only on a matching characteristic
     * and then clears it, so a repeated callback is ignored.
     */
    private volatile UUID pendingNotifyUuid;
    /** 本次会话协商到的 MTU */
    private volatile int negotiatedMtu = 23;
    /**
     * Set when connect starts, not when ready, so it is non-null during CONNECTING as well as
     * READY.
     */
    private volatile String connectedAddress;
    private volatile String connectedBleName;
    /**
     * Zero means not read yet; getDevicePid and getDeviceVid substitute the expected values in
     * that case.
     */
    private volatile int devicePid;
    private volatile int deviceVid;
    /** getDeviceInfo 读到的设备侧电池百分比 */
    private volatile int lastBattery = -1;
    /** getDeviceInfo 读到的连接模式 */
    private volatile int lastConnectionMode = -1;
    /** 最近一次 EQ 模式，断开时重置为 -1 */
    private volatile int lastEqMode = -1;
    /**
     * Set true by cleanupLocked and false by connect; handleGattDisconnected reads it to decide
     * whether to post an event.
     */
    private volatile boolean intentionalDisconnect;

    /** 写同步：发写命令前置 latch，收到 onCharacteristicWrite 回调放行 */
    private CountDownLatch writeLatch;
    /**
     * Guarded by writeStateLock; onCharacteristicWrite sets it from the callback status, and
     * cleanupLocked sets it false.
     */
    private boolean writeOk;
    /** 当前 writeLatch 对应的特征 uuid，防止旧命令晚到污染新命令 */
    private UUID pendingWriteUuid;

    /** 串行化 GATT 写请求 */
    private final Object writeSerializeLock = new Object();
    /**
     * Guards writeLatch, writeOk and pendingWriteUuid. It is separate from writeSerializeLock so
     * onCharacteristicWrite can release the latch while writeChannel waits on it and still holds
     * writeSerializeLock.
     */
    private final Object writeStateLock = new Object();

    // ======================== SDK 绑定 ========================

    private volatile Dah8972GattTransport transport;
    /**
     * Created together with transport in onBleChannelsReady and released in cleanupLocked; it is
     * null outside a session.
     */
    private volatile WpDah8972DeviceApi api;

    // ======================== 公开 API ========================

    public boolean startScan(Context context, ScanCallback cb) {
        // A null context or callback returns false without calling the callback.
        if (context == null || cb == null) {
            return false;
        }
        // Stored before the lock so getAdapter can resolve BluetoothManager during the checks
        // below.
        appContext = context.getApplicationContext();
        // All checks and setup happen under lock, so two concurrent startScan calls cannot both
        // start a platform scan.
        synchronized (lock) {
            if (scanning) {
                LogUtil.d(TAG + " 扫描中，忽略重复 startScan");
                return false;
            }
            // Each failed check reports through cb.onScanError with a negative SCAN_ERROR code and
            // returns false, leaving scanning false.
            if (!BlePermissionHelper.hasScanPermissions(appContext)) {
                LogUtil.e(TAG + " 扫描缺少运行时权限");
                cb.onScanError(SCAN_ERROR_PERMISSION);
                return false;
            }
            if (!isBluetoothEnabled()) {
                LogUtil.e(TAG + " 蓝牙未开启，无法扫描");
                cb.onScanError(SCAN_ERROR_BLUETOOTH_OFF);
                return false;
            }
            BluetoothAdapter adapter = getAdapter();
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                LogUtil.e(TAG + " BluetoothLeScanner 不可用");
                cb.onScanError(SCAN_ERROR_INTERNAL);
                return false;
            }
            // Reset on each scan so a device reported in an earlier scan is reported again.
            scannedNames.clear();
            scanCallback = cb;
            // Single and batched results both go through handleScanResult, which does the dedupe.
            leScanCallback = new android.bluetooth.le.ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    handleScanResult(result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    if (results == null) {
                        return;
                    }
                    for (ScanResult result : results) {
                        handleScanResult(result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    LogUtil.e(TAG + " 扫描失败 errorCode=" + errorCode);
                    // Stops without onScanFinished and passes the platform's own error code, not
                    // one of the negative SCAN_ERROR values, to the app callback.
                    stopScanInternal(false);
                    ScanCallback currentCallback = scanCallback;
                    scanCallback = null;
                    if (currentCallback != null) {
                        currentCallback.onScanError(errorCode);
                    }
                }
            };
            // A result passes when it matches either filter, so devices advertising either service
            // UUID are reported.
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder().setServiceUuid(ADV_SERVICE_UUID).build());
            filters.add(new ScanFilter.Builder().setServiceUuid(ADV_SERVICE_UUID_V101).build());
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            try {
                scanner.startScan(filters, settings, leScanCallback);
            } catch (SecurityException | IllegalStateException e) {
                LogUtil.e(TAG + " startScan 异常: " + e.getMessage());
                leScanCallback = null;
                scanCallback = null;
                cb.onScanError(SCAN_ERROR_INTERNAL);
                return false;
            }
            // The timeout is removed before it is posted, so only one 10 s auto-stop is ever
            // pending.
            scanning = true;
            handler.removeCallbacks(scanTimeoutRunnable);
            handler.postDelayed(scanTimeoutRunnable, SCAN_DURATION_MS);
            LogUtil.d(TAG + " 开始扫描（serviceUUID=FF18/18FF，10s 自动停止）");
            return true;
        }
    }

    /**
     * Does not call onScanFinished and keeps scanCallback; only the timeout path reports finish.
     */
    public void stopScan() {
        stopScanInternal(false);
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * This timeout is the only caller of stopScanInternal(true), and so the only path that calls
     * onScanFinished.
     */
    private final Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanInternal(true);
        }
    };

    /**
     * Takes a snapshot of the callbacks under lock, then calls the platform and the app outside
     * it. Calling it when no scan runs only clears the flag and timeout.
     */
    private void stopScanInternal(boolean notifyFinished) {
        android.bluetooth.le.ScanCallback currentLeCallback;
        ScanCallback currentCallback;
        synchronized (lock) {
            handler.removeCallbacks(scanTimeoutRunnable);
            currentLeCallback = leScanCallback;
            leScanCallback = null;
            currentCallback = scanCallback;
            if (notifyFinished) {
                scanCallback = null;
            }
            scanning = false;
        }
        // A null platform callback means no scan is running, so the platform call is skipped.
        if (currentLeCallback != null) {
            try {
                BluetoothAdapter adapter = getAdapter();
                BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
                if (scanner != null) {
                    scanner.stopScan(currentLeCallback);
                }
            } catch (SecurityException | IllegalStateException e) {
                LogUtil.e(TAG + " stopScan 异常: " + e.getMessage());
            }
        }
        // Runs after the lock is released, so the listener can call back into this manager from
        // another thread without contention.
        if (notifyFinished && currentCallback != null) {
            currentCallback.onScanFinished();
        }
    }

    private void handleScanResult(ScanResult result) {
        // Results without a device or address are dropped.
        if (result == null || result.getDevice() == null) {
            return;
        }
        String address = result.getDevice().getAddress();
        if (address == null) {
            return;
        }
        // Takes the name from the advertisement first and from the cached device name second. A
        // SecurityException on the second source leaves the name null.
        String name = null;
        if (result.getScanRecord() != null) {
            name = result.getScanRecord().getDeviceName();
        }
        if (name == null) {
            try {
                name = result.getDevice().getName();
            } catch (SecurityException ignored) {
            }
        }
        synchronized (lock) {
            // Drops results that arrive after the scan stopped.
            if (!scanning) {
                return;
            }
            // Uses containsKey, so an address first seen with a null name still counts as seen,
            // and a later result carrying a name is not reported or stored.
            if (scannedNames.containsKey(address)) {
                return;
            }
            scannedNames.put(address, name);
        }
        LogUtil.d(TAG + " 发现设备: " + name + " [" + address + "] rssi=" + result.getRssi());
        // The app callback runs outside lock on the platform's callback thread.
        ScanCallback currentCallback = scanCallback;
        if (currentCallback != null) {
            currentCallback.onDeviceFound(address, name, result.getRssi());
        }
    }

    public void connect(Context context, final String address) {
        // A null context or a null or empty address returns without any event.
        if (context == null || address == null || address.isEmpty()) {
            return;
        }
        appContext = context.getApplicationContext();
        // Stops scanning and drops other BLE and USB links first, so only one device is ever
        // connected.
        stopScan();
        releaseOtherConnections();

        final int myEpoch;
        synchronized (lock) {
            // Any connect during CONNECTING is ignored, even one for a different address.
            if (state == STATE_CONNECTING) {
                LogUtil.d(TAG + " 正在连接中，忽略重复 connect: " + address);
                return;
            }
            // equalsIgnoreCase means an address in a different letter case still counts as the
            // same device.
            if (state == STATE_READY && address.equalsIgnoreCase(connectedAddress)) {
                LogUtil.d(TAG + " 已连接同一设备，忽略 connect: " + address);
                return;
            }
            // A READY session with another device is torn down first; cleanupLocked bumps epoch so
            // its callbacks are dropped.
            if (state != STATE_IDLE) {
                cleanupLocked();
            }
            // Failures are posted through postOutsideLock because lock is still held here.
            if (!BlePermissionHelper.hasConnectPermissions(appContext)) {
                LogUtil.e(TAG + " 连接缺少运行时权限");
                postOutsideLock(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECT_FAILED));
                return;
            }
            if (!isBluetoothEnabled()) {
                LogUtil.e(TAG + " 蓝牙未开启，无法连接");
                postOutsideLock(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECT_FAILED));
                return;
            }
            // Each attempt gets a fresh epoch; for example epoch 4 becomes 5, and any timeout or
            // callback still carrying 4 no-ops in every guard below.
            epoch++;
            myEpoch = epoch;
            state = STATE_CONNECTING;
            intentionalDisconnect = false;
            connectedAddress = address;
            // Comes from the scan map and may be null when the address was never scanned; it is
            // filled from the device below.
            connectedBleName = scannedNames.get(address);
            negotiatedMtu = 23;
        }

        // The connecting state is published outside lock.
        DeviceStateRepository.getInstance().postConnecting();
        BluetoothDevice device;
        try {
            // A malformed address throws IllegalArgumentException; the NullPointerException catch
            // covers a missing adapter.
            device = bluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException | NullPointerException e) {
            LogUtil.e(TAG + " 非法 MAC 地址: " + address);
            failConnect(myEpoch, "非法地址 " + address);
            return;
        }

        // 扫描结果没有名称时，从 BluetoothDevice 取名称回填
        if (connectedBleName == null) {
            try {
                connectedBleName = device.getName();
            } catch (SecurityException ignored) {
            }
        }

        BluetoothGatt newGatt;
        try {
            // autoConnect = false；TRANSPORT_LE 强制走 BLE
            newGatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            LogUtil.e(TAG + " connectGatt SecurityException: " + e.getMessage());
            failConnect(myEpoch, "connectGatt 无权限");
            return;
        }
        // A null GATT is reported as a connection failure for this epoch.
        if (newGatt == null) {
            failConnect(myEpoch, "connectGatt 返回 null");
            return;
        }
        // connectGatt runs outside lock, so a release or a new connect may have bumped epoch
        // meanwhile. In that case this orphan GATT is closed instead of stored.
        synchronized (lock) {
            if (myEpoch != epoch || state != STATE_CONNECTING) {
                try {
                    newGatt.disconnect();
                    newGatt.close();
                } catch (SecurityException | IllegalStateException ignored) {
                }
                return;
            }
            gatt = newGatt;
        }
        // If onConnectionStateChange does not arrive within 10 s, failConnect tears the attempt
        // down.
        scheduleStepTimeout(myEpoch, STEP_CONNECT, CONNECT_TIMEOUT_MS);
        LogUtil.d(TAG + " 发起 GATT 连接: " + address);
    }

    /** 单设备模型：发起连接前断开 BP1532 / Cube01 BLE 及 USB 连接 */
    private void releaseOtherConnections() {
        // Connected or still-connecting sessions of the other BLE managers are released.
        if (Bp1532BleManager.getInstance().isConnected() || Bp1532BleManager.getInstance().isConnecting()) {
            LogUtil.d(TAG + " 发起连接，断开 BP1532 BLE（单设备模型）");
            Bp1532BleManager.getInstance().release();
        }
        if (Cube01BleManager.getInstance().isConnected() || Cube01BleManager.getInstance().isConnecting()) {
            LogUtil.d(TAG + " 发起连接，断开 Cube01 BLE（单设备模型）");
            Cube01BleManager.getInstance().release();
        }
        // USB connections are also released so only this BLE link stays.
        MBDeviceManager.getInstance().releaseUsbConnectionForBle();
    }

    public boolean isConnected() {
        // Requires both READY and a live GATT.
        return state == STATE_READY && gatt != null;
    }

    public boolean isConnecting() {
        return state == STATE_CONNECTING;
    }

    public String getConnectedAddress() {
        return connectedAddress;
    }

    public String getConnectedBleName() {
        return connectedBleName;
    }

    public int getDevicePid() {
        // Zero is the "not read" value set by cleanupLocked, so the expected PID is returned when
        // nothing has been read.
        return devicePid != 0 ? devicePid : EXPECTED_PID;
    }

    public int getDeviceVid() {
        return deviceVid != 0 ? deviceVid : EXPECTED_VID;
    }

    public WpDah8972DeviceApi getApi() {
        // Non-null only between onBleChannelsReady and cleanupLocked.
        return api;
    }

    public ExecutorService getCommandExecutor() {
        return commandExecutor;
    }

    /** 断开 BLE 并重置全部会话状态，不改 savedDevice 持久化 */
    public void release() {
        // Emits no DeviceEvent. cleanupLocked nulls gatt, so the later disconnect callback fails
        // the g != gatt check.
        stopScan();
        synchronized (lock) {
            // Does nothing when idle with no GATT, so repeated calls are harmless.
            if (state == STATE_IDLE && gatt == null) {
                return;
            }
            LogUtil.d(TAG + " release");
            cleanupLocked();
        }
    }

    /** 最近一次 EQ 模式，未知为 -1 */
    public int getLastEqMode() {
        return lastEqMode;
    }

    public void setLastEqMode(int eqMode) {
        // Lets callers record an EQ mode; cleanupLocked resets it to -1.
        lastEqMode = eqMode;
    }

    /** getDeviceInfo 读到的设备侧电池百分比，未读到为 -1 */
    public int getLastBattery() {
        return lastBattery;
    }

    /** getDeviceInfo 读到的连接模式，未读到为 -1 */
    public int getLastConnectionMode() {
        return lastConnectionMode;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private BluetoothAdapter getAdapter() {
        // Resolved once and then cached; it stays null until some call has stored appContext.
        if (bluetoothAdapter == null && appContext != null) {
            BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                bluetoothAdapter = manager.getAdapter();
            }
        }
        return bluetoothAdapter;
    }

    // ======================== Notify 派发（GATT 回调线程，不持锁） ========================

    /**
     * 派发 FF18 Notify 数据：
     * <ul>
     *   <li>解析 EQ 模式上报并发布 DeviceEvent(406)。</li>
     *   <li>原始数据透传给 {@link Dah8972GattTransport}。</li>
     * </ul>
     */
    private void handleCharacteristicNotification(final BluetoothGattCharacteristic ch, final byte[] value) {
        // Null or empty payloads and characteristics other than FF18 are dropped.
        if (ch == null || value == null || value.length == 0) {
            return;
        }
        if (!UUID_CHAR_FF18_NOTIFY.equals(ch.getUuid())) {
            return;
        }
        LogUtil.d(TAG + " RX: " + HexUtil.byteArrayToHexString(value));
        // Every FF18 frame is both scanned for an EQ report and passed on raw to the transport.
        dispatchEqModeNotify(value);
        Dah8972GattTransport localTransport = transport;
        if (localTransport != null) {
            localTransport.onNotifyData(value);
        }
    }

    /**
     * 从 FF18 notify 帧解析 EQ mode (0x25) 并发布 DeviceEvent(406)。
     * 帧结构: pack[1]=0x28, pack[2]=0x03, pack[4]=负载长度, 自 pack[5] 起为 [cmd][len][value...] 序列
     */
    private void dispatchEqModeNotify(byte[] pack) {
        // Eight bytes is the minimum: a 5-byte header plus one entry of command, length and a
        // single value byte.
        if (pack.length < 8) return;
        final int CMD_GET_EQ = 0x25;
        final int MODULE_MOD = 0x28;
        // Only bytes 1 and 2 are checked; bytes 0 and 3 are ignored.
        if ((pack[1] & 0xFF) != MODULE_MOD || (pack[2] & 0xFF) != 0x03) return;
        int len = pack[4] & 0xFF;
        int idx = 5;
        // Clamps the declared payload to the bytes actually present; for example, with 10 bytes
        // and len=20, end is 10.
        int end = Math.min(pack.length, len + 5);
        // Walks [cmd][len][value] entries. Example: len=6, entries 10 01 AA then 25 01 02 gives
        // end 11; the first entry moves idx from 5 to 8, the second matches and posts mode 2.
        while (idx + 2 <= end) {
            int cmd = pack[idx] & 0xFF;
            int dlen = pack[idx + 1] & 0xFF;
            // An entry running past end stops parsing with no event.
            if (idx + 2 + dlen > end) return;
            if (cmd == CMD_GET_EQ && dlen == 1) {
                int mode = pack[idx + 2] & 0xFF;
                // Only the first matching entry is used; the event is posted on the main thread.
                postOutsideLock(new DeviceEvent(DeviceEvent.EVENT_DAH8972_EQ_MODE_CHANGED, mode));
                return;
            }
            idx += 2 + dlen;
        }
    }

    // ======================== 连接流程 ========================

    /** 步骤：发现服务（MTU 回调后或 MTU 请求发起失败时调用） */
    private void startServiceDiscovery(final int myEpoch, BluetoothGatt g) {
        synchronized (lock) {
            // Runs only for the current attempt and the current GATT; otherwise it returns
            // silently.
            if (myEpoch != epoch || state != STATE_CONNECTING || g != gatt) {
                return;
            }
        }
        boolean ok = false;
        try {
            ok = g.discoverServices();
        } catch (SecurityException ignored) {
        }
        // A rejected or unpermitted request fails the attempt instead of waiting for the timeout.
        if (!ok) {
            failConnect(myEpoch, "discoverServices 发起失败");
            return;
        }
        // Replaces the MTU timeout with the discovery timeout.
        scheduleStepTimeout(myEpoch, STEP_DISCOVERY, DISCOVERY_STEP_TIMEOUT_MS);
    }

    /**
     * 通知流程：写 0x2902 开启 FF18 notify/indicate；没有 notify 特征时直接进入通道就绪。
     * CCCD 写发起失败按连接失败处理。
     */
    private void advanceNotifyStep(final int myEpoch) {
        BluetoothGatt g;
        BluetoothGattCharacteristic chNotifyLocal;
        synchronized (lock) {
            // A stale attempt returns without touching the shared fields.
            if (myEpoch != epoch || state != STATE_CONNECTING) {
                return;
            }
            g = gatt;
            chNotifyLocal = chNotify;
            if (chNotifyLocal == null) {
                pendingNotifyUuid = null;
            }
        }
        if (g == null) {
            return;
        }
        // With no notify characteristic, the CCCD write is skipped and the flow goes straight to
        // channel setup.
        if (chNotifyLocal == null) {
            onBleChannelsReady(myEpoch);
            return;
        }
        // Without a CCCD, notifications cannot be switched on, so the attempt fails.
        BluetoothGattDescriptor d = chNotifyLocal.getDescriptor(UUID_CCCD);
        if (d == null) {
            failConnect(myEpoch, "缺少 CCCD: " + chNotifyLocal.getUuid());
            return;
        }
        // Indication is chosen whenever the INDICATE bit is set, even if NOTIFY is also set.
        boolean isIndicate = (chNotifyLocal.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        byte[] value = isIndicate
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        boolean writeOk = false;
        try {
            g.setCharacteristicNotification(chNotifyLocal, true);
            // API 33 and later take the value in the call and return a status code; older levels
            // need the value set on the descriptor and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                writeOk = g.writeDescriptor(d, value) == BluetoothGatt.GATT_SUCCESS;
            } else {
                d.setValue(value);
                writeOk = g.writeDescriptor(d);
            }
        } catch (SecurityException ignored) {
        }
        if (!writeOk) {
            synchronized (lock) {
                pendingNotifyUuid = null;
            }
            failConnect(myEpoch, "CCCD 写发起失败: " + chNotifyLocal.getUuid());
            return;
        }
        // Waits for onDescriptorWrite; if it does not arrive in 3 s, failConnect runs.
        scheduleStepTimeout(myEpoch, STEP_NOTIFY, NOTIFY_STEP_TIMEOUT_MS);
    }

    /** FF18 notify 已打开（onDescriptorWrite 成功）：建 transport/api，再读设备信息。 */
    private void onBleChannelsReady(final int myEpoch) {
        synchronized (lock) {
            // A stale attempt builds nothing.
            if (myEpoch != epoch || state != STATE_CONNECTING) {
                return;
            }
            // A new transport and API are built for each session; the transport receives this
            // manager so it can call writeChannel.
            transport = new Dah8972GattTransport(Dah8972BleManager.this, rxExecutor);
            api = new WpDah8972DeviceApi(transport);
        }
        LogUtil.d(TAG + " 通道就绪（FF18 notify 已开），读取设备信息...");
        // The device-info read is queued on the single command thread, so it is ordered with other
        // tasks submitted through getCommandExecutor.
        commandExecutor.execute(new Runnable() {
            @Override
            public void run() {
                readDeviceInfoAndFinish(myEpoch);
            }
        });
    }

    /**
     * 读设备信息并检查 VID/PID；在 commandExecutor 线程执行。
     * <p>SDK 查询结果在调用返回后即可使用，因此放在后台线程串行执行。
     */
    private void readDeviceInfoAndFinish(final int myEpoch) {
        final WpDah8972DeviceApi localApi = api;
        // A null api means cleanup already ran, so this returns without reporting anything.
        if (localApi == null) {
            return;
        }
        // -999 stays if onDeviceInfoRead never fires before getDeviceInfo returns; the non-zero
        // result check below then fails the attempt.
        final int[] resultBox = new int[]{-999};
        final WpDah8972DeviceInfo[] infoBox = new WpDah8972DeviceInfo[1];
        // 本次查询临时设置命令超时，结束后恢复为 0
        localApi.setCommandTimeoutMs(GET_DEVICE_INFO_TIMEOUT_MS);
        try {
            // 先查最大包长，再取设备信息
            localApi.queryMaxPacketLength(new WpDah8972DeviceCallback() {
                @Override
                public void onWriteResult(int cmd, int result) {
                }

                @Override
                public void onDeviceInfoRead(int result, WpDah8972DeviceInfo info) {
                    LogUtil.d(TAG + " 最大包长查询 result=" + result
                            + " maxPacketLength=" + (info != null ? info.maxPacketLength : null));
                }
            });
            // The result and info are copied into the boxes; the checks below rely on them having
            // been set by the time this call returns.
            localApi.getDeviceInfo(
                    new int[]{47, 45, 46},
                    new WpDah8972DeviceCallback() {
                        @Override
                        public void onWriteResult(int cmd, int result) {
                        }

                        @Override
                        public void onDeviceInfoRead(int result, WpDah8972DeviceInfo info) {
                            resultBox[0] = result;
                            infoBox[0] = info;
                        }
                    });
        } finally {
            // Restores the command timeout even if a query throws.
            localApi.setCommandTimeoutMs(0);
        }
        // Teardown may have happened during the queries, so the attempt is checked again before
        // its results are used.
        synchronized (lock) {
            if (myEpoch != epoch || state != STATE_CONNECTING) {
                return;
            }
        }
        // A non-zero result, missing info or a null VID or PID fails the connection.
        if (resultBox[0] != 0
                || infoBox[0] == null
                || infoBox[0].vid == null
                || infoBox[0].pid == null) {
            failConnect(myEpoch, "getDeviceInfo 失败 result=" + resultBox[0]);
            return;
        }

        final int vid = infoBox[0].vid;
        final int pid = infoBox[0].pid;
        // A missing battery or mode value is stored as -1.
        final int batteryPercent = infoBox[0].battery != null ? infoBox[0].battery : -1;
        final int connQuality = infoBox[0].mode != null ? infoBox[0].mode : -1;
        LogUtil.d(String.format(TAG + " 设备信息: VID=0x%04X PID=0x%04X battery=%d mode=%d",
                vid, pid, batteryPercent, connQuality));
        // A mismatch is only logged; the values read back are still stored and authorized.
        if (vid != EXPECTED_VID || (pid != EXPECTED_PID && pid != EXPECTED_PID_V101)) {
            // 不符时只记日志，按读回值继续
            LogUtil.e(String.format(
                    TAG + " VID/PID 与协议期望不符（期望 0x%04X/0x%04X 或 0x%04X），按读回值继续",
                    EXPECTED_VID, EXPECTED_PID, EXPECTED_PID_V101));
        }
        // Stored under lock with the other session fields.
        synchronized (lock) {
            deviceVid = vid;
            devicePid = pid;
            lastBattery = batteryPercent;
            lastConnectionMode = connQuality;
        }

        // Without a login, the login screen is opened and the attempt fails before any cloud call.
        if (!UserManager.getInstance().isUserLoggedIn()) {
            LoginNavigation.startForExpiredSession(App.getContext());
            failConnect(myEpoch, "用户未登录或会话已过期");
            return;
        }

        // 设备信息 OK，拉云端产品信息做授权校验
        CloudAPI.getInstance().getProductInfo(pid, vid, new OnCloudListener<ProductInfoRes>() {
            // The cloud reply continues on CloudAPI's delivery thread; finishConnect and
            // failConnect each re-check the epoch before acting.
            @Override
            public void onCloudResponse(ProductInfoRes response) {
                authorizeAndFinish(myEpoch, response, vid, pid);
            }

            @Override
            public void onCloudError(int code, String msg) {
                // 云端拉不到产品信息,判定为未授权、失败拆连
                failUnauthorized(myEpoch, "云端产品信息获取失败 code=" + code + " msg=" + msg);
            }
        });
    }

    private void authorizeAndFinish(int myEpoch, ProductInfoRes productInfo, int vid, int pid) {
        // The scheme number, VID and PID must match the cloud product data for the connection to
        // proceed.
        if (!DeviceAuthorization.isBleAuthorized(productInfo, String.valueOf(SCHEME_NO), vid, pid)) {
            failUnauthorized(myEpoch, "非授权设备");
            return;
        }
        finishConnect(myEpoch, productInfo);
    }

    private void failUnauthorized(int myEpoch, String detail) {
        // Shows the unauthorized prompt first, then tears down through failConnect.
        DeviceAuthorization.showUnauthorized(appContext);
        failConnect(myEpoch, detail);
    }

    private void finishConnect(int myEpoch, ProductInfoRes productInfo) {
        final String addr;
        // The product title is computed before the lock; if it is null or empty, the BLE name is
        // used, then the address. For example, no title and no BLE name yields the MAC as the
        // name.
        String deviceName = DeviceNameUtil.productTitle(productInfo.data);
        synchronized (lock) {
            // A stale attempt is dropped here, so no device is saved or announced.
            if (myEpoch != epoch || state != STATE_CONNECTING) {
                return;
            }
            state = STATE_READY;
            addr = connectedAddress;
            String fallbackName = connectedBleName != null ? connectedBleName : connectedAddress;
            if (deviceName == null || deviceName.isEmpty()) {
                deviceName = fallbackName;
            }
        }
        // Uses the first image URL, or null when the list is missing or empty.
        String[] ips = productInfo.data.getImageUrls();
        String imgUrl = ips != null && ips.length > 0 ? ips[0] : null;
        // 持久化设备缓存
        SavedDevice saved = new SavedDevice(
                addr,
                getDevicePid(),
                getDeviceVid(),
                deviceName != null ? deviceName : "",
                String.valueOf(SCHEME_NO),
                imgUrl,
                System.currentTimeMillis());
        // 记录 BLE MAC
        saved.setBleAddress(addr);
        // Persists the address, IDs, name, scheme and image with the current time.
        DeviceCacheManager.getInstance().saveDevice(saved);

        // Tells MBDeviceManager which scheme is active for this BLE device.
        MBDeviceManager.getInstance().setCurrentSchemeNoFromBle(SCHEME_NO);

        // The connected event carries pid, vid and the name, and is posted on the calling thread
        // rather than through the handler.
        MBDevice device = new MBDevice();
        device.pid = getDevicePid();
        device.vid = getDeviceVid();
        device.productName = deviceName;
        LogUtil.d(TAG + " 连接完成: " + device);
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECTED, device));
    }

    /** 连接/通道失败：释放一切并发 DeviceEvent(13) */
    private void failConnect(int myEpoch, String detail) {
        synchronized (lock) {
            // Acts only for the current attempt in CONNECTING. Because cleanupLocked bumps epoch,
            // a timeout and a callback failing the same attempt produce one event, not two.
            if (myEpoch != epoch || state != STATE_CONNECTING) {
                return;
            }
            cleanupLocked();
        }
        LogUtil.e(TAG + " 连接失败: " + detail);
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECT_FAILED));
    }

    private void handleGattDisconnected(int status) {
        boolean wasConnecting;
        boolean wasReady;
        boolean intentional;
        synchronized (lock) {
            // Snapshots the state before cleanupLocked resets it to IDLE.
            wasConnecting = state == STATE_CONNECTING;
            wasReady = state == STATE_READY;
            intentional = intentionalDisconnect;
            // Nothing to do when already idle, for example after release.
            if (!wasConnecting && !wasReady) {
                return;
            }
            cleanupLocked();
        }
        LogUtil.d(TAG + " GATT 断开 status=" + status + " intentional=" + intentional);
        if (intentional) {
            // 主动断开不发事件
            return;
        }
        //  - 连接中途断 -> 按连接失败发 DeviceEvent(13)
        //  - 已 ready 后断 -> 发 DeviceEvent(11)
        if (wasConnecting) {
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECT_FAILED));
        } else if (wasReady) {
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_DETACHED));
        }
    }

    /** 调用方需持 lock */
    private void cleanupLocked() {
        // Bumps epoch first, so any callback or executor task that takes lock afterwards sees a
        // mismatch, and all step timeouts are dropped.
        intentionalDisconnect = true;
        epoch++;
        handler.removeCallbacksAndMessages(connTimeoutToken);

        state = STATE_IDLE;
        pendingNotifyUuid = null;
        negotiatedMtu = 23;

        // 释放 api/transport
        if (api != null) {
            // The API is released before the transport hears of the disconnect.
            api.release();
            api = null;
        }
        if (transport != null) {
            transport.onDisconnected();
            transport = null;
        }

        // 唤醒可能正等待写回调的线程
        synchronized (writeStateLock) {
            // Counts the latch down with writeOk false, so a writer blocked in writeChannel
            // returns false at once instead of after WRITE_TIMEOUT_MS.
            CountDownLatch latch = writeLatch;
            writeLatch = null;
            pendingWriteUuid = null;
            writeOk = false;
            if (latch != null) {
                latch.countDown();
            }
        }

        // gatt is cleared before disconnect and close, so callbacks from the closing connection
        // fail the g != gatt checks.
        BluetoothGatt g = gatt;
        gatt = null;
        chWrite = null;
        chNotify = null;
        devicePid = 0;
        deviceVid = 0;
        lastBattery = -1;
        lastConnectionMode = -1;
        connectedAddress = null;
        connectedBleName = null;
        lastEqMode = -1;

        // Disconnect comes before close; each is attempted even if the other throws.
        if (g != null) {
            try {
                g.disconnect();
            } catch (SecurityException | IllegalStateException e) {
                LogUtil.e(TAG + " gatt.disconnect 异常: " + e.getMessage());
            }
            try {
                g.close();
            } catch (SecurityException | IllegalStateException e) {
                LogUtil.e(TAG + " gatt.close 异常: " + e.getMessage());
            }
        }
    }

    private void scheduleStepTimeout(final int myEpoch, final String step, long delayMs) {
        // Only one step timeout exists at a time; each step replaces the previous one. When it
        // fires on the main thread, failConnect no-ops if the epoch has moved on.
        handler.removeCallbacksAndMessages(connTimeoutToken);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.e(TAG + " 连接步骤超时: " + step);
                failConnect(myEpoch, "步骤超时: " + step);
            }
        }, connTimeoutToken, delayMs);
    }

    private void cancelStepTimeout() {
        // Called when a step's callback arrives, before the next step arms its own timeout.
        handler.removeCallbacksAndMessages(connTimeoutToken);
    }

    /**
     * 检测设备是否带 Cube01 的 FF20 特征（可写且可 notify）。
     */
    private boolean hasCube01Shape(BluetoothGatt g) {
        // Both the WRITE and NOTIFY bits must be set; a characteristic with only
        // write-without-response does not count.
        final UUID UUID_CHAR_FF20_WRITE = UUID.fromString("0000FF20-0000-1000-8000-00805F9B34FB");
        for (BluetoothGattService s : g.getServices()) {
            BluetoothGattCharacteristic ch = s.getCharacteristic(UUID_CHAR_FF20_WRITE);
            if (ch != null
                    && (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                    && (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                return true;
            }
        }
        return false;
    }

    /** 以 4 位短 UUID 列出当前设备所有 service，用于诊断日志. */
    private String dumpServiceUuids(BluetoothGatt g) {
        StringBuilder sb = new StringBuilder("[");
        for (BluetoothGattService s : g.getServices()) {
            if (sb.length() > 1) sb.append(", ");
            // Characters 4 to 8 of the lowercase UUID string give the short form, for example
            // "0000ffb3-0000-1000-..." becomes "ffb3".
            sb.append(s.getUuid().toString().substring(4, 8));
        }
        sb.append("]");
        return sb.toString();
    }

    private void postOutsideLock(final DeviceEvent event) {
        // Defers the post to the main thread, so subscribers run after the caller has released
        // lock.
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }

    // ======================== Transport -> FF16 写通道 ========================

    /**
     * 由 {@link Dah8972GattTransport} 调用，把数据写到 FF16。
     * 同步：FF16 支持 WRITE 时用 WRITE_TYPE_DEFAULT 并阻塞等 onCharacteristicWrite 回调；
     * 否则用 WRITE_TYPE_NO_RESPONSE，writeCharacteristic 发起成功即视为送出。
     */
    boolean writeChannel(byte[] data) {
        // Snapshot without lock. CONNECTING is allowed because the device-info queries are sent
        // before READY.
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic ch = chWrite;
        int currentState = state;
        if (g == null || ch == null || data == null || (currentState != STATE_CONNECTING && currentState != STATE_READY)) {
            LogUtil.e(TAG + " 写通道不可用 state=" + currentState);
            return false;
        }
        // Only one write is in flight at a time, because a waiting writer holds this lock for the
        // whole wait.
        synchronized (writeSerializeLock) {
            // Rejects the write if the session changed between the snapshot and acquiring the
            // lock.
            if (gatt != g) {
                return false;
            }
            // The WRITE property selects an acknowledged write; otherwise an unacknowledged write
            // is used.
            int writeType = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            boolean sent;
            CountDownLatch latch = null;
            if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
                // The latch is armed before the write starts, so a callback that arrives
                // immediately still finds it.
                latch = new CountDownLatch(1);
                synchronized (writeStateLock) {
                    writeOk = false;
                    pendingWriteUuid = ch.getUuid();
                    writeLatch = latch;
                }
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    sent = g.writeCharacteristic(ch, data, writeType) == BluetoothGatt.GATT_SUCCESS;
                } else {
                    ch.setWriteType(writeType);
                    ch.setValue(data);
                    sent = g.writeCharacteristic(ch);
                }
            } catch (SecurityException e) {
                LogUtil.e(TAG + " 写特征 SecurityException: " + e.getMessage());
                sent = false;
            }
            // For unacknowledged writes, a successful start counts as sent.
            if (latch == null) {
                if (!sent) {
                    LogUtil.e(TAG + " 写特征发起失败(no-response)");
                }
                return sent;
            }
            // A failed start clears the latch so no later callback matches it.
            if (!sent) {
                synchronized (writeStateLock) {
                    writeLatch = null;
                    pendingWriteUuid = null;
                }
                LogUtil.e(TAG + " 写特征发起失败");
                return false;
            }
            boolean completed;
            try {
                // Waits up to 1000 ms; if interrupted, the interrupt flag is restored and the
                // write counts as failed.
                completed = latch.await(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                completed = false;
            }
            // Clears the pending state so a callback arriving late is ignored.
            synchronized (writeStateLock) {
                writeLatch = null;
                pendingWriteUuid = null;
            }
            if (!completed) {
                LogUtil.e(TAG + " 等 onCharacteristicWrite 超时");
            }
            // Needs both the callback and a success status; a latch released by cleanupLocked
            // yields false.
            return completed && writeOk;
        }
    }

    // ======================== BLE 事件回调（连接状态机） ========================

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Events from any GATT other than the current one are ignored.
            if (g != gatt) {
                return;
            }
            LogUtil.d(TAG + " onConnectionStateChange status=" + status + " newState=" + newState);
            // A successful connect starts MTU negotiation; service discovery follows from
            // onMtuChanged, or right away if the MTU request cannot start.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // BLE connected：先协商 MTU,回调里再发现服务;请求发起失败按默认 MTU 继续
                final int myEpoch = epoch;
                // epoch is read without lock; later steps re-check it under lock.
                boolean mtuRequested = false;
                try {
                    mtuRequested = g.requestMtu(MTU_REQUEST);
                } catch (SecurityException ignored) {
                }
                if (mtuRequested) {
                    scheduleStepTimeout(myEpoch, STEP_MTU, MTU_STEP_TIMEOUT_MS);
                } else {
                    LogUtil.e(TAG + " requestMtu 发起失败，按默认 MTU 继续");
                    startServiceDiscovery(myEpoch, g);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect during any phase goes to handleGattDisconnected, which decides
                // between a failure and a detach event.
                handleGattDisconnected(status);
            } else {
                // 其他状态且 status 出错时按断开处理
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    handleGattDisconnected(status);
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (g != gatt) {
                return;
            }
            final int myEpoch = epoch;
            // The MTU timeout is cancelled whether negotiation succeeded or failed, and discovery
            // proceeds in both cases.
            cancelStepTimeout();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                negotiatedMtu = mtu;
                LogUtil.d(TAG + " MTU 协商结果: " + mtu);
                // Below 144 the code only logs; the connection continues.
                if (mtu < 144) {
                    LogUtil.e(TAG + " MTU=" + mtu + " 小于 0x3D 帧所需，自定义 EQ 长帧可能写失败");
                }
            } else {
                // MTU 协商失败: 按默认 MTU 继续
                LogUtil.e(TAG + " MTU 协商失败 status=" + status + "，按默认 MTU 继续");
            }
            startServiceDiscovery(myEpoch, g);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) {
                return;
            }
            final int myEpoch = epoch;
            // Cancels the discovery timeout; a failed status fails the attempt.
            cancelStepTimeout();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failConnect(myEpoch, "服务发现失败 status=" + status);
                return;
            }
            // FDB3 takes priority over FFB3 when a device exposes both.
            BluetoothGattService svc = g.getService(UUID_SERVICE_FDB3);
            if (svc == null) {
                svc = g.getService(UUID_SERVICE_FFB3);
            }
            if (svc == null) {
                // 设备无 DAH8972 服务, 但带 Cube01 的 FF20 特征时转交 Cube01BleManager 连接.
                if (hasCube01Shape(g)) {
                    final String bleAddr;
                    // The address is captured before release, because cleanupLocked nulls it.
                    synchronized (lock) {
                        bleAddr = connectedAddress;
                    }
                    LogUtil.e(TAG + " 缺少 FFB3 服务，检测到 Cube01 特征(FF20)，转交 Cube01 连接: " + bleAddr);
                    // Tears down this session without a failure event, then hands the same address
                    // to the Cube01 manager.
                    release();
                    if (bleAddr != null && appContext != null) {
                        Cube01BleManager.getInstance().connect(appContext, bleAddr);
                    }
                    return;
                }
                failConnect(myEpoch, "缺少 FFB3 服务，设备服务列表=" + dumpServiceUuids(g));
                return;
            }
            final BluetoothGattCharacteristic write = svc.getCharacteristic(UUID_CHAR_FF16_WRITE);
            BluetoothGattCharacteristic notify = svc.getCharacteristic(UUID_CHAR_FF18_NOTIFY);
            // Both FF16 and FF18 are required; missing either fails the attempt.
            if (write == null || notify == null) {
                failConnect(myEpoch, "缺少 FF16/FF18 特征 write=" + (write != null)
                        + " notify=" + (notify != null));
                return;
            }
            synchronized (lock) {
                // Re-checked before storing, because the attempt may have been torn down during
                // discovery.
                if (myEpoch != epoch || state != STATE_CONNECTING) {
                    return;
                }
                chWrite = write;
                chNotify = notify;
                // 只订阅 FF18(收通道)
                pendingNotifyUuid = UUID_CHAR_FF18_NOTIFY;
            }
            LogUtil.d(TAG + " 服务发现完成，开启 FF18 notify");
            advanceNotifyStep(myEpoch);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Only CCCD writes on the current GATT are considered.
            if (g != gatt || d == null || d.getCharacteristic() == null
                    || !UUID_CCCD.equals(d.getUuid())) {
                return;
            }
            UUID charUuid = d.getCharacteristic().getUuid();
            // Matches only the awaited characteristic; once pendingNotifyUuid is cleared, a
            // duplicate callback stops here.
            if (!charUuid.equals(pendingNotifyUuid)) {
                return;
            }
            final int myEpoch = epoch;
            cancelStepTimeout();
            pendingNotifyUuid = null;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failConnect(myEpoch, "CCCD 写失败 char=" + charUuid + " status=" + status);
                return;
            }
            LogUtil.d(TAG + " notify 已开启: " + charUuid);
            onBleChannelsReady(myEpoch);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            // 放行 writeChannel() 的阻塞 latch。pendingWriteUuid 防止旧命令晚到污染新命令。
            CountDownLatch local;
            // The latch is released only when the callback's characteristic matches the pending
            // write, so a late callback from an earlier write does not complete the current one.
            synchronized (writeStateLock) {
                local = writeLatch;
                if (local != null && ch.getUuid().equals(pendingWriteUuid)) {
                    writeOk = (status == BluetoothGatt.GATT_SUCCESS);
                    local.countDown();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            // API<33 回调(value 在 characteristic 内部)
            handleCharacteristicNotification(ch, ch.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            // API 33+ 回调
            handleCharacteristicNotification(ch, value);
        }
    };

    // ======================== 扫描回调接口 ========================

    public interface ScanCallback {
        /**
         * Called at most once per address per scan, on the platform callback thread; name may be
         * null.
         */
        void onDeviceFound(String address, String name, int rssi);

        /**
         * Receives either a negative SCAN_ERROR constant or the platform's scan failure code.
         */
        void onScanError(int errorCode);

        /**
         * Called only when the 10 s scan timeout ends the scan, not after stopScan or a failure.
         */
        void onScanFinished();
    }
}
