/*
 * Manages a single BLE link to a BP1532 device. It scans by advertised service UUID, connects over
 * GATT and runs a fixed setup chain, then exposes a WpBP1532DeviceApi built on a
 * Bp1532GattTransport. The chain is: connectGatt, an MTU request, service discovery, CCCD writes
 * on AB01 then AB02, a blocking device-info read on commandExecutor, and a cloud product lookup
 * with an authorization check, after which EVENT_DEVICE_CONNECTED goes out on EventBus. Each async
 * step carries the epoch captured when the attempt began and gives up once epoch or state has
 * moved, so callbacks from an abandoned attempt cannot touch a newer one. Shared fields are
 * guarded by lock, one main-thread Handler timer covers whichever step is in flight, and
 * writeChannel serializes outgoing writes and blocks until onCharacteristicWrite arrives.
 */
package com.cynevan.musicbox.manager.device.bp1532;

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
import android.text.TextUtils;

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
import com.cynevan.musicbox.manager.device.cube01.Cube01BleManager;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.cynevan.musicbox.ui.mine.LoginNavigation;
import com.cynevan.musicbox.util.DeviceNameUtil;
import com.melnemex.sdk.bp1532.WpBP1532DeviceApi;
import com.melnemex.sdk.bp1532.WpBP1532DeviceCallback;
import com.melnemex.sdk.bp1532.model.WpBP1532DeviceInfo;
import com.melnemex.sdk.bp1532.model.WpBP1532DeviceStatus;
import com.melnemex.sdk.bp1532.model.WpBP1532EqParams;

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
 * BP1532 BLE 连接管理器。
 * <p>
 * 单设备模型：全局同一时刻只维持一条 BLE 连接；连接前自动断开 DAH8972/Cube01 BLE 与 USB 连接。
 * <p>
 * 连接建立后由 {@link Bp1532GattTransport} 桥接本地协议栈，{@link #getApi()} 返回控制 API。
 */
public class Bp1532BleManager {

    /** BP1532 协议期望的 VID/PID。 */
    public static final int EXPECTED_VID = 13058;
    /**
     * Together with EXPECTED_VID, these are the fallbacks returned by getDeviceVid/getDevicePid
     * before a read. They are also compared with the values read back, but a mismatch only logs.
     */
    public static final int EXPECTED_PID = 21273;

    /** BLE 连接使用的 scheme 编号。 */
    public static final int SCHEME_NO = 25;

    /**
     * The scan auto-stops after this delay through scanTimeoutRunnable, the only path that reports
     * onScanFinished.
     */
    private static final long SCAN_DURATION_MS = 10_000L;
    /**
     * Per-step timeouts for the connect chain. Each one is armed through scheduleStepTimeout,
     * which replaces the previous timer, so only one is pending at a time, and expiry ends in
     * failConnect.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int DISCOVERY_STEP_TIMEOUT_MS = 5_000;
    /**
     * Applied as the SDK command timeout only around the getDeviceInfo call, then set back to 0.
     */
    private static final int GET_DEVICE_INFO_TIMEOUT_MS = 5_000;
    /** 请求的 ATT MTU。 */
    private static final int MTU_REQUEST = 512;
    /**
     * MTU and notify steps share the shorter bound; the notify bound is re-armed for each
     * characteristic.
     */
    private static final int MTU_STEP_TIMEOUT_MS = 3_000;
    private static final int NOTIFY_STEP_TIMEOUT_MS = 3_000;
    /**
     * Upper bound on how long writeChannel waits for onCharacteristicWrite; past it the write
     * returns false.
     */
    private static final int WRITE_TIMEOUT_MS = 1_000;

    /**
     * Codes that startScan itself passes to onScanError. onScanFailed passes the platform's own
     * error code through instead.
     */
    public static final int SCAN_ERROR_PERMISSION = -1;
    public static final int SCAN_ERROR_BLUETOOTH_OFF = -2;
    public static final int SCAN_ERROR_INTERNAL = -3;

    /**
     * Listener for one scan session. onScanFinished fires only when the scan ends by timeout, not
     * on stopScan or a scan failure.
     */
    public interface ScanCallback {
        void onDeviceFound(String address, String bleName, int rssi);

        void onScanFinished();

        void onScanError(int errorCode);
    }

    /**
     * Service holding the two data characteristics. Discovery fails the connect if this service or
     * either characteristic is absent.
     */
    private static final UUID UUID_SERVICE_AB00 =
            UUID.fromString("0000AB00-0000-1000-8000-00805F9B34FB");
    /**
     * AB01 is the red channel and AB02 the blue one. The redChannel boolean selects between them
     * for both writes and notifications.
     */
    private static final UUID UUID_CHAR_AB01_RED =
            UUID.fromString("0000AB01-0000-1000-8000-00805F9B34FB");
    private static final UUID UUID_CHAR_AB02_BLUE =
            UUID.fromString("0000AB02-0000-1000-8000-00805F9B34FB");
    /**
     * Standard Client Characteristic Configuration descriptor, written to switch notify or
     * indicate on.
     */
    private static final UUID UUID_CCCD =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * The only scan filter: devices match on this advertised service, never on name.
     */
    private static final ParcelUuid ADV_SERVICE_UUID =
            ParcelUuid.fromString("0000001F-0000-1000-8000-00805F9B34FB");

    /**
     * Step labels, used only in timeout log and failure messages.
     */
    private static final String STEP_CONNECT = "connect";
    private static final String STEP_MTU = "mtu";
    private static final String STEP_DISCOVERY = "discovery";
    private static final String STEP_NOTIFY = "notify";

    /**
     * IDLE moves to CONNECTING only in connect, CONNECTING moves to READY only in finishConnect,
     * and any state returns to IDLE only through cleanupLocked.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_READY = 2;

    /**
     * Holder idiom: the JVM creates the instance lazily and once, on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final Bp1532BleManager INSTANCE = new Bp1532BleManager();
    }

    public static Bp1532BleManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Guards state, epoch, the scan fields, scannedNames and notifyPendingList.
     */
    private final Object lock = new Object();
    /**
     * Main-looper handler that runs the scan timeout, the single connect-step timeout and
     * postOutsideLock events.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Tag for the step-timeout runnable, so removeCallbacksAndMessages(connTimeoutToken) cancels
     * it without removing scanTimeoutRunnable.
     */
    private final Object connTimeoutToken = new Object();
    /**
     * 单线程命令执行器：所有自动配置/IO 序列在此线程跑，绝不阻塞 GATT 回调。
     */
    private final ExecutorService commandExecutor = newNamedExecutor("bp1532-cmd");
    /**
     * 单线程接收执行器：底座 notify 帧解析与事件回调在此线程跑（见 {@link Bp1532GattTransport}）。
     */
    private final ExecutorService rxExecutor = newNamedExecutor("bp1532-rx");

    /**
     * Captured by startScan and connect; getAdapter needs it to look up the adapter lazily.
     */
    private volatile Context appContext;
    private volatile BluetoothAdapter bluetoothAdapter;
    /**
     * The live GATT client. Every lifecycle callback compares its BluetoothGatt with this field
     * and ignores any other, which drops events from handles already closed by cleanup.
     */
    private volatile BluetoothGatt gatt;
    /**
     * Set only after discovery finds both characteristics. advanceNotifyStep and writeChannel read
     * them, and cleanupLocked clears them.
     */
    private volatile BluetoothGattCharacteristic chRed;
    private volatile BluetoothGattCharacteristic chBlue;
    /**
     * Created together with api once both notify channels are on; incoming frames are passed to
     * it, and it is dropped in cleanupLocked.
     */
    private volatile Bp1532GattTransport transport;
    /**
     * Non-null from onBleChannelsReady until cleanup, so it already exists during the device-info
     * read, before isConnected turns true.
     */
    private volatile WpBP1532DeviceApi api;

    private volatile int state = STATE_IDLE;
    /**
     * Bumped on every connect and every cleanup. Async steps capture it as a token and stop once
     * it moves: a timeout armed at epoch 3 does nothing after a cleanup raises it to 4.
     */
    private volatile int epoch = 0;
    /**
     * Set by cleanupLocked and cleared by connect. handleGattDisconnected posts no failure or
     * detach event while it is true.
     */
    private volatile boolean intentionalDisconnect;
    private volatile String connectedAddress;
    private volatile String connectedBleName;

    private volatile boolean scanning;
    private volatile ScanCallback scanCallback;
    private volatile android.bluetooth.le.ScanCallback leScanCallback;
    /**
     * Ends the scan with finished=true, which clears the listener and reports onScanFinished.
     */
    private final Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanInternal(true);
        }
    };

    /** notify 串行：记录待配置的特征（red 先于 blue）。 */
    private volatile UUID pendingNotifyUuid;
    /**
     * Characteristics still waiting for a CCCD write. onServicesDiscovered fills it as AB01 then
     * AB02, and each advanceNotifyStep call takes entries from the front.
     */
    private final List<UUID> notifyPendingList = new ArrayList<>();

    /**
     * Single-thread executor with a named daemon thread. Tasks run strictly in submission order,
     * and the thread does not keep the JVM alive.
     */
    private static ExecutorService newNamedExecutor(final String name) {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /** 扫描发现的 address -> bleName，连接时取用。 */
    private final Map<String, String> scannedNames = new HashMap<>();

    private Bp1532BleManager() {
    }

    // ==================== 扫描 ====================

    /**
     * 按广播 Service UUID 0x001F 扫描 BP1532；仅凭 UUID 识别，不验证设备名。
     */
    public boolean startScan(Context context, ScanCallback callback) {
        // Null arguments return false with no callback. The later early failures call onScanError
        // before returning false.
        if (context == null || callback == null) {
            return false;
        }
        // Set before the lock so that isBluetoothEnabled, through getAdapter, can resolve the
        // adapter.
        appContext = context.getApplicationContext();
        synchronized (lock) {
            // A second start is rejected rather than restarted, so the current listener keeps its
            // session.
            if (scanning) {
                LogUtil.d("BP1532 扫描中，忽略重复 startScan");
                return false;
            }
            if (!BlePermissionHelper.hasScanPermissions(appContext)) {
                LogUtil.e("BP1532 扫描缺少运行时权限");
                callback.onScanError(SCAN_ERROR_PERMISSION);
                return false;
            }
            if (!isBluetoothEnabled()) {
                LogUtil.e("BP1532 蓝牙未开启，无法扫描");
                callback.onScanError(SCAN_ERROR_BLUETOOTH_OFF);
                return false;
            }
            // bluetoothAdapter is non-null here because isBluetoothEnabled just returned true
            // through getAdapter.
            BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner == null) {
                LogUtil.e("BP1532 BluetoothLeScanner 不可用");
                callback.onScanError(SCAN_ERROR_INTERNAL);
                return false;
            }
            // Clearing at each start resets both the per-scan dedup set and the name cache that
            // connect reads.
            scannedNames.clear();
            scanCallback = callback;
            // A new platform callback per scan; stopScanInternal must pass this exact instance to
            // stop it.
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
                    for (ScanResult r : results) {
                        handleScanResult(r);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    LogUtil.e("BP1532 扫描失败 errorCode=" + errorCode);
                    // Stopping with finished=false keeps scanCallback, so it is cleared here. The
                    // listener then gets only onScanError with the platform code, never
                    // onScanFinished.
                    stopScanInternal(false);
                    ScanCallback cb = scanCallback;
                    scanCallback = null;
                    if (cb != null) {
                        cb.onScanError(errorCode);
                    }
                }
            };
            // The low-latency scan mode trades power for faster discovery inside the short scan
            // window.
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder().setServiceUuid(ADV_SERVICE_UUID).build());
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            try {
                leScanner.startScan(filters, settings, leScanCallback);
            } catch (SecurityException | IllegalStateException e) {
                // After a synchronous start failure both callbacks are dropped and scanning stays
                // false, so a later startScan can proceed.
                LogUtil.e("BP1532 startScan 异常: " + e.getMessage());
                leScanCallback = null;
                scanCallback = null;
                callback.onScanError(SCAN_ERROR_INTERNAL);
                return false;
            }
            scanning = true;
            // Any stale copy of the timeout is removed first, so only one auto-stop is pending.
            handler.removeCallbacks(scanTimeoutRunnable);
            handler.postDelayed(scanTimeoutRunnable, SCAN_DURATION_MS);
            LogUtil.d("BP1532 开始扫描（serviceUUID=001F，" + (SCAN_DURATION_MS / 1000) + "s 自动停止）");
            return true;
        }
    }

    public void stopScan() {
        // Manual stop: the listener stays set and onScanFinished is not reported.
        stopScanInternal(false);
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Takes a snapshot of the scan fields and clears them under lock, then stops the platform scan
     * and notifies outside it, so a listener that calls back into this manager does not run under
     * lock. With no scan running, it only resets flags.
     */
    private void stopScanInternal(boolean finished) {
        android.bluetooth.le.ScanCallback cb;
        ScanCallback listener;
        synchronized (lock) {
            handler.removeCallbacks(scanTimeoutRunnable);
            cb = leScanCallback;
            leScanCallback = null;
            listener = scanCallback;
            if (finished) {
                scanCallback = null;
            }
            scanning = false;
        }
        // cb is null when the scan was already stopped, and the platform stop is then skipped.
        if (cb != null) {
            try {
                BluetoothAdapter adapter = getAdapter();
                BluetoothLeScanner leScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
                if (leScanner != null) {
                    leScanner.stopScan(cb);
                }
            } catch (SecurityException | IllegalStateException e) {
                LogUtil.e("BP1532 stopScan 异常: " + e.getMessage());
            }
        }
        if (finished && listener != null) {
            listener.onScanFinished();
        }
    }

    /**
     * Prefers the name in the scan record and falls back to the device's name. The name may end up
     * null, and is still stored and reported.
     */
    private void handleScanResult(ScanResult result) {
        if (result == null || result.getDevice() == null) {
            return;
        }
        String address = result.getDevice().getAddress();
        if (address == null) {
            return;
        }
        String name = null;
        if (result.getScanRecord() != null) {
            name = result.getScanRecord().getDeviceName();
        }
        if (name == null) {
            try {
                name = result.getDevice().getName();
            } catch (SecurityException e) {
                name = null;
            }
        }
        synchronized (lock) {
            // Results arriving after the stop are dropped. Only the first result per address in a
            // scan is reported, so later RSSI updates for a known device are not forwarded.
            if (!scanning) {
                return;
            }
            if (scannedNames.containsKey(address)) {
                return;
            }
            scannedNames.put(address, name);
        }
        LogUtil.d("BP1532 发现设备: " + name + " [" + address + "] rssi=" + result.getRssi());
        // The listener is read and called outside lock.
        ScanCallback cb = scanCallback;
        if (cb != null) {
            cb.onDeviceFound(address, name, result.getRssi());
        }
    }

    // ==================== 连接 ====================

    /**
     * 发起 GATT 连接（自动停止扫描、互斥其它 BLE）。
     */
    public void connect(Context context, String address) {
        // Null context or empty address is ignored silently, and no event is posted.
        if (context == null || TextUtils.isEmpty(address)) {
            return;
        }
        appContext = context.getApplicationContext();
        // Stopping the scan and releasing other links happen before the state check, so they run
        // even when this call is then dropped as a duplicate.
        stopScan();
        releaseOtherConnections();
        int myEpoch;
        synchronized (lock) {
            // Calls during CONNECTING are dropped, and a READY link to the same address, compared
            // case-insensitively, is kept. A READY link to another address is torn down by
            // cleanupLocked first.
            if (state == STATE_CONNECTING) {
                LogUtil.d("BP1532 正在连接中，忽略重复 connect: " + address);
                return;
            }
            if (state == STATE_READY && address.equalsIgnoreCase(connectedAddress)) {
                LogUtil.d("BP1532 已连接同一设备，忽略 connect: " + address);
                return;
            }
            if (state != STATE_IDLE) {
                cleanupLocked();
            }
            // Permission and Bluetooth failures are posted through the handler, so subscribers run
            // after this method has left the synchronized block.
            if (!BlePermissionHelper.hasConnectPermissions(appContext)) {
                LogUtil.e("BP1532 连接缺少运行时权限");
                postOutsideLock(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECT_FAILED));
                return;
            }
            if (!isBluetoothEnabled()) {
                LogUtil.e("BP1532 蓝牙未开启，无法连接");
                postOutsideLock(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECT_FAILED));
                return;
            }
            // This attempt's token. Every later step compares it with epoch and stops if they
            // differ.
            epoch++;
            myEpoch = epoch;
            state = STATE_CONNECTING;
            intentionalDisconnect = false;
            connectedAddress = address;
            // Name from the latest scan, or null if the address was not seen; in that case it is
            // filled from the device below.
            connectedBleName = scannedNames.get(address);
            // Each attempt starts from the default ATT MTU until onMtuChanged reports a negotiated
            // value.
            negotiatedMtu = 23;
        }
        // Posted after the lock is released and state is already CONNECTING.
        DeviceStateRepository.getInstance().postConnecting();
        BluetoothDevice device;
        try {
            // An invalid MAC throws IllegalArgumentException and a null adapter surfaces as
            // NullPointerException. Either one ends the attempt through failConnect.
            device = bluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException | NullPointerException e) {
            LogUtil.e("BP1532 非法 MAC 地址: " + address);
            failConnect(myEpoch, "非法地址 " + address);
            return;
        }
        if (connectedBleName == null) {
            try {
                connectedBleName = device.getName();
            } catch (SecurityException ignored) {
            }
        }
        BluetoothGatt g;
        try {
            // autoConnect=false requests a direct connection, and TRANSPORT_LE forces BLE on
            // dual-mode devices.
            g = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            LogUtil.e("BP1532 connectGatt SecurityException: " + e.getMessage());
            failConnect(myEpoch, "connectGatt 无权限");
            return;
        }
        if (g == null) {
            failConnect(myEpoch, "connectGatt 返回 null");
            return;
        }
        synchronized (lock) {
            // The attempt may have been cancelled by release or by another connect while
            // connectGatt ran. If so, this handle is closed here and never stored in gatt.
            if (myEpoch != epoch || state != STATE_CONNECTING) {
                try {
                    g.disconnect();
                    g.close();
                } catch (SecurityException | IllegalStateException ignored) {
                }
                return;
            }
            // Storing the handle lets gattCallback accept its events; callbacks arriving before
            // this point fail the g != gatt check.
            gatt = g;
        }
        // The connect timeout is armed only after the handle is stored.
        scheduleStepTimeout(myEpoch, STEP_CONNECT, CONNECT_TIMEOUT_MS);
        LogUtil.d("BP1532 发起 GATT 连接: " + address);
    }

    public boolean isConnected() {
        // True only when READY. During the CONNECTING chain this stays false, even though
        // writeChannel already accepts writes.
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

    /**
     * 当前连接读取到的设备 PID；尚未读取到时回退到协议期望 PID。
     */
    public int getDevicePid() {
        return devicePid != 0 ? devicePid : EXPECTED_PID;
    }

    public int getDeviceVid() {
        // Same fallback rule as getDevicePid, applied to the vendor ID.
        return deviceVid != 0 ? deviceVid : EXPECTED_VID;
    }

    /**
     * Stored under lock in readDeviceInfoAndFinish and zeroed in cleanupLocked; 0 means not read
     * yet.
     */
    private volatile int devicePid;
    private volatile int deviceVid;

    public WpBP1532DeviceApi getApi() {
        return api;
    }

    /**
     * 单线程命令执行器：用于提交耗时的同步命令序列，避免在主线程/订阅线程同步发送。
     */
    public ExecutorService getCommandExecutor() {
        return commandExecutor;
    }

    public void release() {
        // Stops any scan, then tears the link down, or does nothing when idle with no handle.
        // Teardown sets intentionalDisconnect and clears gatt, so no failure or detach event
        // follows.
        stopScan();
        synchronized (lock) {
            if (state == STATE_IDLE && gatt == null) {
                return;
            }
            LogUtil.d("BP1532 release");
            cleanupLocked();
        }
    }

    /** 发起连接前调用：断开 DAH8972/Cube01 BLE 与 USB 连接。 */
    private void releaseOtherConnections() {
        // Each other BLE manager is released only when it is connected or connecting; the USB side
        // is always asked to release.
        if (Dah8972BleManager.getInstance().isConnected() || Dah8972BleManager.getInstance().isConnecting()) {
            LogUtil.d("BP1532 发起连接，断开 DAH8972 BLE（单设备模型）");
            Dah8972BleManager.getInstance().release();
        }
        if (Cube01BleManager.getInstance().isConnected() || Cube01BleManager.getInstance().isConnecting()) {
            LogUtil.d("BP1532 发起连接，断开 Cube01 BLE（单设备模型）");
            Cube01BleManager.getInstance().release();
        }
        MBDeviceManager.getInstance().releaseUsbConnectionForBle();
    }

    /** 最近一次读取到的声音模式槽（-1 未知）。 */
    private volatile int lastSoundMode = -1;

    public int getLastSoundMode() {
        return lastSoundMode;
    }

    /**
     * Only stores the value, with no device I/O; cleanupLocked resets it to -1.
     */
    public void setLastSoundMode(int mode) {
        this.lastSoundMode = mode;
    }

    public boolean isBluetoothEnabled() {
        // Returns false when no adapter can be obtained, for example before appContext is set.
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Resolves the adapter lazily and caches it. It stays null until appContext is known, and the
     * first successful lookup is kept.
     */
    private BluetoothAdapter getAdapter() {
        if (bluetoothAdapter == null && appContext != null) {
            BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                bluetoothAdapter = manager.getAdapter();
            }
        }
        return bluetoothAdapter;
    }

    // ==================== 连接步骤 ====================

    /** 协商得到的 ATT MTU（默认 23）。 */
    private volatile int negotiatedMtu = 23;

    /**
     * Rejects a stale token or a swapped handle, then starts discovery. A false return or a
     * SecurityException fails the attempt; otherwise the discovery timeout is armed and
     * onServicesDiscovered continues the chain.
     */
    private void startServiceDiscovery(int token, BluetoothGatt g) {
        synchronized (lock) {
            if (token != epoch || state != STATE_CONNECTING || g != gatt) {
                return;
            }
        }
        boolean ok = false;
        try {
            ok = g.discoverServices();
        } catch (SecurityException ignored) {
        }
        if (!ok) {
            failConnect(token, "discoverServices 发起失败");
            return;
        }
        scheduleStepTimeout(token, STEP_DISCOVERY, DISCOVERY_STEP_TIMEOUT_MS);
    }

    /**
     * Takes the next queued UUID and enables notify on it; once the queue is empty it moves on to
     * onBleChannelsReady. onServicesDiscovered drives it first, then each successful
     * onDescriptorWrite, so CCCD writes never overlap.
     */
    private void advanceNotifyStep(int token) {
        BluetoothGatt g;
        BluetoothGattCharacteristic next = null;
        synchronized (lock) {
            if (token != epoch || state != STATE_CONNECTING) {
                return;
            }
            g = gatt;
            // Unknown UUIDs are skipped. With the queue AB01, AB02, the first call picks chRed,
            // the second chBlue, and the third finds nothing and finishes.
            while (next == null && !notifyPendingList.isEmpty()) {
                UUID uuid = notifyPendingList.remove(0);
                if (UUID_CHAR_AB01_RED.equals(uuid)) {
                    next = chRed;
                } else if (UUID_CHAR_AB02_BLUE.equals(uuid)) {
                    next = chBlue;
                }
            }
            if (next == null) {
                notifyPendingList.clear();
            } else {
                // Recorded so that onDescriptorWrite matches the completion to this characteristic
                // and ignores other descriptor writes.
                pendingNotifyUuid = next.getUuid();
            }
        }
        if (g == null) {
            return;
        }
        if (next == null) {
            onBleChannelsReady(token);
            return;
        }
        BluetoothGattDescriptor cccd = next.getDescriptor(UUID_CCCD);
        if (cccd == null) {
            failConnect(token, "缺少 CCCD: " + next.getUuid());
            return;
        }
        // Indication is used when the characteristic supports it, otherwise notification. For
        // example, properties with only PROPERTY_NOTIFY get ENABLE_NOTIFICATION_VALUE.
        byte[] value = (next.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        boolean writeOk = false;
        try {
            // setCharacteristicNotification only enables local delivery; the CCCD write is what
            // makes the peripheral send.
            g.setCharacteristicNotification(next, true);
            // API 33 and later take the value as an argument and return a status code; older
            // releases need it stored on the descriptor first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                writeOk = g.writeDescriptor(cccd, value) == android.bluetooth.BluetoothStatusCodes.SUCCESS;
            } else {
                cccd.setValue(value);
                writeOk = g.writeDescriptor(cccd);
            }
        } catch (SecurityException ignored) {
        }
        // A write that failed to start clears pendingNotifyUuid before the attempt is failed.
        if (!writeOk) {
            synchronized (lock) {
                pendingNotifyUuid = null;
            }
            failConnect(token, "CCCD 写发起失败: " + next.getUuid());
            return;
        }
        // Re-armed for each characteristic, so every CCCD write gets its own full timeout.
        scheduleStepTimeout(token, STEP_NOTIFY, NOTIFY_STEP_TIMEOUT_MS);
    }

    /**
     * Builds transport and api under lock, after checking the token again. It then passes the
     * device-info read to commandExecutor, because that SDK call blocks until the reply arrives.
     */
    private void onBleChannelsReady(final int token) {
        synchronized (lock) {
            if (token != epoch || state != STATE_CONNECTING) {
                return;
            }
            transport = new Bp1532GattTransport(this, rxExecutor);
            api = new WpBP1532DeviceApi(transport);
        }
        LogUtil.d("BP1532 通道就绪（AB01/AB02 notify 已开），读取设备信息...");
        // 在单线程执行器上顺序读取：在独立线程发起同步 SDK 调用，绝不阻塞 GATT 回调。
        commandExecutor.execute(new Runnable() {
            @Override
            public void run() {
                readDeviceInfoAndFinish(token);
            }
        });
    }

    /**
     * 同步读取设备信息（VID/PID）并完成连接。必须在独立线程调用（内部同步发送阻塞）。
     */
    private void readDeviceInfoAndFinish(final int token) {
        // Reads the field once; null means cleanup already ran and this attempt is over.
        final WpBP1532DeviceApi a = api;
        if (a == null) {
            return;
        }
        // resultBox keeps -999 if onDeviceInfoRead was not called by the time getDeviceInfo
        // returns. The check below treats that as a failure, since only result 0 with non-null
        // info passes.
        final int[] resultBox = new int[] { -999 };
        final WpBP1532DeviceInfo[] infoBox = new WpBP1532DeviceInfo[1];
        // A bounded timeout applies to this read only, and the finally block sets it back to 0
        // even if getDeviceInfo throws.
        a.setCommandTimeoutMs(GET_DEVICE_INFO_TIMEOUT_MS);
        try {
            a.getDeviceInfo(new WpBP1532DeviceCallback() {
                @Override
                public void onDeviceInfoRead(int result, WpBP1532DeviceInfo info) {
                    resultBox[0] = result;
                    infoBox[0] = info;
                }

                // Only onDeviceInfoRead matters for this read; the other callbacks are left empty.
                @Override
                public void onDeviceStatusRead(int result, WpBP1532DeviceStatus status) {
                }

                @Override
                public void onMicGainRead(int result, int gain) {
                }

                @Override
                public void onSoundModeRead(int result, int soundModeId) {
                }

                @Override
                public void onEqConfigRead(int result, WpBP1532EqParams params) {
                }

                @Override
                public void onCurrentEqSlotRead(int result, int slot) {
                }

                @Override
                public void onWriteResult(int command, int result) {
                }

                @Override
                public void onSoundModeReported(int soundModeId) {
                }

                @Override
                public void onCustomEqReported(int slot) {
                }
            });
        } finally {
            a.setCommandTimeoutMs(0);
        }
        // The read may take up to the command timeout, so the token is checked again before its
        // result is used.
        synchronized (lock) {
            if (token != epoch || state != STATE_CONNECTING) {
                return;
            }
        }
        if (resultBox[0] != 0 || infoBox[0] == null) {
            failConnect(token, "getDeviceInfo 失败 result=" + resultBox[0]);
            return;
        }
        WpBP1532DeviceInfo info = infoBox[0];
        int vid = info.vendorId;
        int pid = info.productId;
        LogUtil.d(String.format("BP1532 设备信息: VID=0x%04X PID=0x%04X %s", vid, pid, info.getVersionString()));
        // A mismatch is only logged. The values read back are stored and used for both the cloud
        // lookup and the authorization check.
        if (vid != EXPECTED_VID || pid != EXPECTED_PID) {
            LogUtil.e(String.format("BP1532 VID/PID 与协议期望不符（期望 0x%04X/0x%04X），按读回值继续",
                    EXPECTED_VID, EXPECTED_PID));
        }
        synchronized (lock) {
            deviceVid = vid;
            devicePid = pid;
        }
        // 授权需云端产品信息：未登录时跳转登录，否则按本次读取的 vid/pid 查询。
        if (!UserManager.getInstance().isUserLoggedIn()) {
            // The login screen opens with the app context, and failConnect then tears the link
            // down.
            LoginNavigation.startForExpiredSession(App.getContext());
            failConnect(token, "未登录，无法获取云端产品信息");
        } else {
                        // The reply is handled in this listener. finishConnect and failConnect
                        // check the token again, so a reply that arrives after cancellation does
                        // not change the link state.
                        CloudAPI.getInstance().getProductInfo(pid, vid, new OnCloudListener<ProductInfoRes>() {
                            @Override
                            public void onCloudResponse(ProductInfoRes res) {
                                authorizeAndFinish(token, res, vid, pid);
                            }

                            @Override
                            public void onCloudError(int code, String msg) {
                                failUnauthorized(token, "云端产品信息获取失败 code=" + code + " msg=" + msg);
                            }
                        });
        }
    }

    /**
     * 用 BLE scheme 与本次读取的 vid/pid 校验授权；非授权则提示并失败连接。
     */
    private void authorizeAndFinish(int token, ProductInfoRes res, int vid, int pid) {
        // Checks the cloud response against the BLE scheme number, as a string, and the vid/pid
        // read during this attempt.
        if (!DeviceAuthorization.isBleAuthorized(
                res, String.valueOf(SCHEME_NO), vid, pid)) {
            failUnauthorized(token, "非授权设备");
            return;
        }
        finishConnect(token, res);
    }

    /**
     * Shows the unauthorized notice first and then fails the attempt. The notice appears even when
     * failConnect finds the token stale.
     */
    private void failUnauthorized(int token, String msg) {
        DeviceAuthorization.showUnauthorized(appContext);
        failConnect(token, msg);
    }

    /**
     * Last step: switches state to READY under lock, then outside it saves the device, sets the
     * current scheme and posts EVENT_DEVICE_CONNECTED.
     */
    private void finishConnect(int token, ProductInfoRes res) {
        String productName = DeviceNameUtil.productTitle(res.data);
        String address;
        synchronized (lock) {
            if (token != epoch || state != STATE_CONNECTING) {
                return;
            }
            state = STATE_READY;
            address = connectedAddress;
            // Name fallback order: cloud product title, then BLE name, then MAC address. No title
            // and no advertised name gives the address string.
            String displayName = connectedBleName != null ? connectedBleName : connectedAddress;
            if (productName == null || productName.isEmpty()) {
                productName = displayName;
            }
        }
        // 持久化用 BLE scheme（25）、云端产品图 URL 作卡片图。
        String[] urls = res.data.getImageUrls();
        // Only the first image URL is kept; a null or empty array leaves imageUrl null.
        String imageUrl = (urls != null && urls.length > 0) ? urls[0] : null;
        // getDevicePid and getDeviceVid return the values stored by readDeviceInfoAndFinish. The
        // address serves as both the saved identifier and the BLE address.
        SavedDevice saved = new SavedDevice(
                address, getDevicePid(), getDeviceVid(),
                productName != null ? productName : "",
                String.valueOf(SCHEME_NO), imageUrl,
                System.currentTimeMillis());
        saved.setBleAddress(address);
        DeviceCacheManager.getInstance().saveDevice(saved);
        // 回填当前设备 scheme（BLE）。
        MBDeviceManager.getInstance().setCurrentSchemeNoFromBle(SCHEME_NO);
        MBDevice device = new MBDevice();
        device.pid = getDevicePid();
        device.vid = getDeviceVid();
        device.productName = productName;
        LogUtil.d("BP1532 连接完成: " + device);
        // The event carries a new MBDevice with only pid, vid and productName set.
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECTED, device));
    }

    /**
     * Ignored for a stale token or a state other than CONNECTING, so a late timeout or error
     * cannot tear down a newer or already READY link. Otherwise it cleans up and posts
     * EVENT_DEVICE_CONNECT_FAILED outside the lock.
     */
    private void failConnect(int token, String reason) {
        synchronized (lock) {
            if (token != epoch || state != STATE_CONNECTING) {
                return;
            }
            cleanupLocked();
        }
        LogUtil.e("BP1532 连接失败: " + reason);
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECT_FAILED));
    }

    /**
     * Reads the flags before cleanupLocked overwrites them. An IDLE state means cleanup already
     * happened, and the call is ignored. Events go out only for a drop this manager did not
     * request: CONNECT_FAILED while connecting, DETACHED after READY.
     */
    private void handleGattDisconnected(int failStatus) {
        boolean wasConnecting;
        boolean wasReady;
        boolean byUs;
        synchronized (lock) {
            wasConnecting = state == STATE_CONNECTING;
            wasReady = state == STATE_READY;
            byUs = intentionalDisconnect;
            if (!wasConnecting && !wasReady) {
                return;
            }
            cleanupLocked();
        }
        LogUtil.d("BP1532 GATT 断开 status=" + failStatus + " intentional=" + byUs);
        if (!byUs) {
            if (wasConnecting) {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECT_FAILED));
            } else if (wasReady) {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_DETACHED));
            }
        }
    }

    /**
     * Caller must hold lock. Returns everything to IDLE: epoch++ invalidates all in-flight steps,
     * the step timer is cancelled, api and transport are released, and any writer blocked in
     * writeChannel is woken before the handle is disconnected and closed.
     */
    private void cleanupLocked() {
        intentionalDisconnect = true;
        epoch++;
        handler.removeCallbacksAndMessages(connTimeoutToken);
        state = STATE_IDLE;
        pendingNotifyUuid = null;
        notifyPendingList.clear();
        negotiatedMtu = 23;
        if (api != null) {
            api.release();
            api = null;
        }
        if (transport != null) {
            transport.onDisconnected();
            transport = null;
        }
        // Counting down wakes a thread waiting in writeChannel at once instead of after
        // WRITE_TIMEOUT_MS. That writer then returns false, because writeOk was cleared.
        synchronized (writeStateLock) {
            CountDownLatch l = writeLatch;
            writeLatch = null;
            pendingWriteUuid = null;
            writeOk = false;
            if (l != null) {
                l.countDown();
            }
        }
        // The handle is detached before disconnect and close, so callbacks it raises afterwards
        // fail the g != gatt check.
        BluetoothGatt g = gatt;
        gatt = null;
        chRed = null;
        chBlue = null;
        devicePid = 0;
        deviceVid = 0;
        connectedAddress = null;
        connectedBleName = null;
        lastSoundMode = -1;
        // disconnect and close are each tried on their own, so an exception in one still lets the
        // other run.
        if (g != null) {
            try {
                g.disconnect();
            } catch (SecurityException | IllegalStateException e) {
                LogUtil.e("BP1532 gatt.disconnect 异常: " + e.getMessage());
            }
            try {
                g.close();
            } catch (SecurityException | IllegalStateException e) {
                LogUtil.e("BP1532 gatt.close 异常: " + e.getMessage());
            }
        }
    }

    /**
     * Replaces any pending step timeout, so only one step is timed at a time. On expiry
     * failConnect checks the token, so a timeout for a superseded attempt does nothing.
     */
    private void scheduleStepTimeout(final int token, final String step, long delayMs) {
        handler.removeCallbacksAndMessages(connTimeoutToken);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.e("BP1532 连接步骤超时: " + step);
                failConnect(token, "步骤超时: " + step);
            }
        }, connTimeoutToken, delayMs);
    }

    /**
     * Called at the start of each step's callback; the following step arms its own timer.
     */
    private void cancelStepTimeout() {
        handler.removeCallbacksAndMessages(connTimeoutToken);
    }

    /**
     * Defers the EventBus post to the main looper, so it runs after the caller has left the
     * synchronized block.
     */
    private void postOutsideLock(final DeviceEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }

    // ==================== GATT 回调 ====================

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // gatt is read without lock. A callback for any other handle, including one cleanup
            // has already closed, is ignored.
            if (g != gatt) {
                return;
            }
            LogUtil.d("BP1532 onConnectionStateChange status=" + status + " newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // Token is the current epoch; if a cleanup intervenes, later steps reject it.
                final int token = epoch;
                boolean reqOk = false;
                try {
                    reqOk = g.requestMtu(MTU_REQUEST);
                } catch (SecurityException ignored) {
                }
                // Only an MTU request that started is timed; its result arrives in onMtuChanged.
                if (reqOk) {
                    scheduleStepTimeout(token, STEP_MTU, MTU_STEP_TIMEOUT_MS);
                } else {
                    // MTU 请求发起失败 → 跳过，按默认 MTU 继续（后续可能 EQ 写失败）
                    LogUtil.e("BP1532 requestMtu 发起失败，按默认 MTU 继续");
                    startServiceDiscovery(token, g);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handleGattDisconnected(status);
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                handleGattDisconnected(status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (g != gatt) {
                return;
            }
            // On success or failure alike, discovery comes next; on failure negotiatedMtu keeps
            // 23, and a value below 117 only logs a warning.
            final int token = epoch;
            cancelStepTimeout();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                negotiatedMtu = mtu;
                LogUtil.d("BP1532 MTU 协商结果: " + mtu);
                if (mtu < 117) {
                    LogUtil.e("BP1532 MTU=" + mtu + " 小于 0x04 帧所需，EQ 长帧可能写失败");
                }
            } else {
                LogUtil.e("BP1532 MTU 协商失败 status=" + status + "，按默认 MTU 继续");
            }
            // MTU 结果无论成功失败都继续发现服务
            startServiceDiscovery(token, g);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) {
                return;
            }
            final int token = epoch;
            cancelStepTimeout();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failConnect(token, "服务发现失败 status=" + status);
                return;
            }
            // Both characteristics must be present before anything is stored; a missing one fails
            // the attempt and names which one is missing.
            BluetoothGattService svc = g.getService(UUID_SERVICE_AB00);
            if (svc == null) {
                failConnect(token, "缺少 AB00 服务");
                return;
            }
            BluetoothGattCharacteristic ch01 = svc.getCharacteristic(UUID_CHAR_AB01_RED);
            BluetoothGattCharacteristic ch02 = svc.getCharacteristic(UUID_CHAR_AB02_BLUE);
            if (ch01 == null || ch02 == null) {
                failConnect(token, "缺少 AB01/AB02 特征 red=" + (ch01 != null) + " blue=" + (ch02 != null));
                return;
            }
            synchronized (lock) {
                // Characteristics and the notify queue are stored only if the attempt is still
                // current.
                if (token != epoch || state != STATE_CONNECTING) {
                    return;
                }
                chRed = ch01;
                chBlue = ch02;
                notifyPendingList.clear();
                notifyPendingList.add(UUID_CHAR_AB01_RED);
                notifyPendingList.add(UUID_CHAR_AB02_BLUE);
            }
            LogUtil.d("BP1532 服务发现完成，按序开启 AB01/AB02 notify");
            advanceNotifyStep(token);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Only the CCCD of the characteristic named by pendingNotifyUuid moves the chain on.
            // Other descriptor writes, and repeats after the field was cleared, are ignored.
            if (g != gatt) {
                return;
            }
            if (descriptor == null || descriptor.getCharacteristic() == null
                    || !UUID_CCCD.equals(descriptor.getUuid())) {
                return;
            }
            UUID charUuid = descriptor.getCharacteristic().getUuid();
            if (!charUuid.equals(pendingNotifyUuid)) {
                return;
            }
            final int token = epoch;
            cancelStepTimeout();
            // Cleared before advancing, so a duplicate completion for the same characteristic is
            // not counted twice.
            pendingNotifyUuid = null;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failConnect(token, "CCCD 写失败 char=" + charUuid + " status=" + status);
                return;
            }
            LogUtil.d("BP1532 notify 已开启: " + charUuid);
            advanceNotifyStep(token);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            // Releases the waiter in writeChannel only when a latch is pending for the same
            // characteristic UUID. No-response writes set no latch, so their callbacks have no
            // effect.
            synchronized (writeStateLock) {
                CountDownLatch l = writeLatch;
                if (l != null && ch.getUuid().equals(pendingWriteUuid)) {
                    writeOk = status == BluetoothGatt.GATT_SUCCESS;
                    l.countDown();
                }
            }
        }

        // Pre-API-33 form, which reads the value from the characteristic; on newer releases the
        // three-argument overload below supplies the value directly.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            handleCharacteristicNotification(ch, ch.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            handleCharacteristicNotification(ch, value);
        }
    };

    /**
     * Drops empty frames and characteristics other than AB01/AB02, logs the bytes in hex, and
     * passes them to the transport with the red/blue flag. Before onBleChannelsReady there is no
     * transport, and data is dropped after logging.
     */
    private void handleCharacteristicNotification(BluetoothGattCharacteristic ch, byte[] value) {
        if (ch == null || value == null || value.length == 0) {
            return;
        }
        boolean redChannel = UUID_CHAR_AB01_RED.equals(ch.getUuid());
        if (!redChannel && !UUID_CHAR_AB02_BLUE.equals(ch.getUuid())) {
            return;
        }
        LogUtil.d("BP1532 RX(" + (redChannel ? "red" : "blue") + "): " + HexUtil.byteArrayToHexString(value));
        Bp1532GattTransport t = transport;
        if (t != null) {
            t.onChannelData(value, redChannel);
        }
    }

    // ==================== 写（供 Bp1532GattTransport 调用） ====================

    /** 串行化 GATT 写并等待 callback。 */
    private final Object writeSerializeLock = new Object();
    /**
     * Guards the pending-write fields shared with onCharacteristicWrite and cleanupLocked.
     * writeSerializeLock instead holds one writer for its whole write and wait.
     */
    private final Object writeStateLock = new Object();
    /**
     * UUID whose completion the current writer expects.
     */
    private UUID pendingWriteUuid;
    /**
     * Null whenever no acknowledged write is outstanding.
     */
    private CountDownLatch writeLatch;
    /**
     * Result of the last matched completion, cleared before each acknowledged write.
     */
    private boolean writeOk;

    /**
     * Called by Bp1532GattTransport. It writes one frame to AB01 (redChannel) or AB02, and for
     * acknowledged writes blocks the caller for up to WRITE_TIMEOUT_MS. It also accepts
     * CONNECTING, because the device-info read happens before READY.
     */
    boolean writeChannel(boolean redChannel, byte[] data) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic ch = redChannel ? chRed : chBlue;
        int currentState = state;
        // State is read once. A null handle, characteristic or data, or a state other than
        // CONNECTING or READY, returns false without touching the stack.
        if (g == null || ch == null || data == null || (currentState != STATE_CONNECTING && currentState != STATE_READY)) {
            LogUtil.e("BP1532 写通道不可用 red=" + redChannel + " state=" + currentState);
            return false;
        }
        synchronized (writeSerializeLock) {
            // Checked again after taking the serial lock, since cleanup may have cleared or
            // replaced the handle while this caller waited behind another write.
            if (gatt != g) {
                return false;
            }
            // Acknowledged write when PROPERTY_WRITE is set, otherwise write-without-response. A
            // characteristic with only WRITE_NO_RESPONSE returns as soon as the write starts.
            int writeType = ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            CountDownLatch latch = null;
            // The latch is set up before the write is issued, so a fast completion callback cannot
            // be missed.
            if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
                latch = new CountDownLatch(1);
                synchronized (writeStateLock) {
                    writeOk = false;
                    pendingWriteUuid = ch.getUuid();
                    writeLatch = latch;
                }
            }
            boolean initiated;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    initiated = g.writeCharacteristic(ch, data, writeType)
                            == android.bluetooth.BluetoothStatusCodes.SUCCESS;
                } else {
                    ch.setWriteType(writeType);
                    ch.setValue(data);
                    initiated = g.writeCharacteristic(ch);
                }
            } catch (SecurityException e) {
                LogUtil.e("BP1532 写特征 SecurityException: " + e.getMessage());
                initiated = false;
            }
            if (latch == null) {
                if (!initiated) {
                    LogUtil.e("BP1532 写特征发起失败(no-response) red=" + redChannel);
                }
                // For write-without-response, the result is only whether the write started.
                return initiated;
            }
            // A write that failed to start clears the pending fields and returns false without
            // waiting.
            if (!initiated) {
                synchronized (writeStateLock) {
                    writeLatch = null;
                    pendingWriteUuid = null;
                }
                LogUtil.e("BP1532 写特征发起失败 red=" + redChannel);
                return false;
            }
            boolean done;
            try {
                // Returns true once onCharacteristicWrite or cleanupLocked counts down, and false
                // after the timeout.
                done = latch.await(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and treats the write as failed.
                Thread.currentThread().interrupt();
                done = false;
            }
            // Pending fields are cleared on every outcome, so the next write starts fresh.
            synchronized (writeStateLock) {
                writeLatch = null;
                pendingWriteUuid = null;
            }
            if (!done) {
                LogUtil.e("BP1532 等 onCharacteristicWrite 超时 red=" + redChannel);
            }
            // Success needs a completion within the timeout and a GATT_SUCCESS status; a countdown
            // from cleanupLocked leaves writeOk false.
            return done && writeOk;
        }
    }
}
