/*
 * Manages one BLE link at a time to a Cube01 device on Android: a scan filtered by service UUID,
 * then a connection chain driven by GATT callbacks (connect, MTU request, service discovery, CCCD
 * write, session and API creation, and a delayed CHIPID read), with results reported through
 * ConnectionListener. An epoch counter, raised on each connect and each cleanup, is captured by
 * every asynchronous step, so callbacks, timeouts and delayed tasks left over from an earlier
 * attempt find a mismatch and do nothing. Each step replaces the single timeout posted under
 * handlerToken, so a stalled step ends in failConnect. Outgoing frames pass from GattChannel into
 * writeFrame, which serializes writes and waits for confirmation, while notify values go to the
 * current session's onReceive.
 */
package com.melnemex.sdk.cube01;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.melnemex.sdk.cube01.protocol.BleSession;
import com.melnemex.sdk.cube01.protocol.Cube01Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Cube01 BLE 管理器。
 *
 * 负责扫描与建链：GATT 连接 → MTU 协商 → 服务发现 → 开启 notify → 读取 CHIPID（VID/PID），
 * 建链成功后持有 {@link WpCube01BleDeviceApi}。同一时刻只维持一条连接。
 */
public class WpCube01BleManager {

    /** 连接过程回调。主动 {@link #disconnect()} / {@link #release()} 不再回调。 */
    public interface ConnectionListener {
        /**
         * Called synchronously inside connect, on the caller's thread, after the state becomes
         * connecting; an early failure such as a missing adapter or a bad address then follows at
         * once through onFailed.
         */
        void onConnecting();

        /** CHIPID 读取成功，连接可用。 */
        void onReady(int vid, int pid);

        /** 已就绪的连接被动断开。 */
        void onDisconnected();

        /** 连接过程中失败（含超时、CHIPID 读取失败）。 */
        void onFailed(String reason);
    }

    /**
     * onScanFinished comes from the main Handler when the timed scan expires; onScanError can also
     * be called synchronously inside startScan just before it returns false.
     */
    public interface ScanCallback {
        /**
         * bleName may be null when neither the scan record nor the device supplies a name; rssi
         * comes from the first result seen for that address.
         */
        void onDeviceFound(String address, String bleName, int rssi);

        /**
         * Only sent when the scan duration runs out; stopScan, a failed scan and the stopScan done
         * inside connect do not call it.
         */
        void onScanFinished();

        /** errorCode：-1 权限不足，-2 蓝牙未开启，-3 内部错误，其余为系统扫描错误码。 */
        void onScanError(int errorCode);
    }

    /**
     * Scanning filters on this service, and after discovery both the write and notify
     * characteristics must exist under it or the connection fails.
     */
    private static final UUID UUID_SERVICE = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    private static final UUID UUID_CHAR_NOTIFY = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    private static final UUID UUID_CHAR_WRITE = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");
    /**
     * Writing this descriptor turns on notify or indicate; onDescriptorWrite reacts only to writes
     * of this UUID.
     */
    private static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Negative so they cannot clash with the system scan error codes, which onScanFailed passes
     * through unchanged.
     */
    private static final int SCAN_ERROR_PERMISSION = -1;
    private static final int SCAN_ERROR_BLUETOOTH_OFF = -2;
    private static final int SCAN_ERROR_INTERNAL = -3;

    /**
     * The connect timeout covers only the wait for the connected state; after that, each step arms
     * its own STEP_TIMEOUT_MS timeout in its place.
     */
    private static final long SCAN_DURATION_MS = 10_000L;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int STEP_TIMEOUT_MS = 5_000;
    /** 命令帧固定 64 字节，需要大于默认 MTU 23。 */
    private static final int MTU_REQUEST = 512;
    /** 开启 notify 后稍等再读 CHIPID。 */
    private static final int CHIP_ID_DELAY_MS = 200;
    /** 大于 API 默认超时 3000ms，CHIPID 读取本身的失败先经 ChipIdRelay 上报。 */
    private static final int CHIP_ID_STEP_TIMEOUT_MS = 5_000;
    /**
     * Bounds the wait for onCharacteristicWrite in writeFrame; when it elapses, the write counts
     * as failed.
     */
    private static final int WRITE_TIMEOUT_MS = 1_000;

    /**
     * STATE_READY is reached only when CHIPID reads back OK; every cleanup returns the state to
     * STATE_IDLE.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_READY = 2;

    /** 主线程 Handler：扫描超时、连接步骤超时与延迟读取 CHIPID。 */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 连接步骤超时与延迟任务共用的 token；CHIPID 到达时由 {@link ChipIdRelay} 一并取消。 */
    final Object handlerToken = new Object();

    /**
     * Guards state, epoch, listener, gatt, session, writeChar and the scan fields, because caller
     * threads, GATT callback threads and the main Handler all touch them.
     */
    private final Object lock = new Object();
    /**
     * Stored by startScan and connect so that getAdapter and connectGatt have a context.
     */
    private volatile Context appContext;
    /**
     * Cached by getAdapter once non-null and never reset afterwards.
     */
    private volatile BluetoothAdapter bluetoothAdapter;

    /**
     * Volatile so that isConnected and isConnecting can read it without taking lock.
     */
    private volatile int state = STATE_IDLE;
    /** 每次连接与清理时递增；异步步骤携带发起时的值，不一致时自行放弃。 */
    private volatile int epoch = 0;
    /**
     * Cleared by cleanupLocked, which is why disconnect, release and a replacing connect produce
     * no callback.
     */
    private volatile ConnectionListener listener;
    /**
     * Callbacks from any other gatt object are ignored; GattChannel also compares against this
     * field to tell whether its connection is still current.
     */
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic writeChar;
    private volatile BleSession session;
    /**
     * Created together with session in onChannelsReady and set back to null by cleanupLocked.
     */
    private volatile WpCube01BleDeviceApi deviceApi;
    private volatile String connectedAddress;
    /**
     * Taken from the latest scan when available, otherwise from the device name during connect.
     */
    private volatile String connectedBleName;

    private volatile boolean scanning;
    private volatile ScanCallback scanCallback;
    /**
     * The same instance must be handed to stopScan, so it is kept until stopScanInternal clears
     * it.
     */
    private volatile android.bluetooth.le.ScanCallback leScanCallback;
    /** 本次扫描发现的 address -> bleName，连接时取用。 */
    private final Map<String, String> scannedNames = new HashMap<>();
    /**
     * Passes true so that a scan which simply runs its full duration reports onScanFinished.
     */
    private final Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanInternal(true);
        }
    };

    /** 串行化 GATT 写并等待 onCharacteristicWrite。 */
    private final Object writeSerializeLock = new Object();
    /**
     * Separate from writeSerializeLock so that onCharacteristicWrite and cleanupLocked can signal
     * a writer that holds the serialize lock while it waits.
     */
    private final Object writeStateLock = new Object();
    /**
     * Null when no confirmed write is pending; confirmations that arrive then are ignored.
     */
    private CountDownLatch writeLatch;
    /**
     * Written by onCharacteristicWrite before it counts down, and read by the waiting writer after
     * the latch opens.
     */
    private boolean writeOk;

    /**
     * Every caller shares the instance kept in BleManagerHolder, so the scan and the single
     * connection are process-wide.
     */
    public static WpCube01BleManager getInstance() {
        return BleManagerHolder.bleManager;
    }

    // ==================== 扫描 ====================

    /**
     * 按广播 Service UUID 扫描 Cube01，{@link #SCAN_DURATION_MS} 后自动停止并回调 onScanFinished。
     *
     * @return 扫描已启动返回 true；已在扫描或无法启动时返回 false（无法启动时先回调 onScanError）
     */
    public boolean startScan(Context context, ScanCallback callback) {
        // Null arguments return false without any callback.
        if (context == null || callback == null) {
            return false;
        }
        // Set before the lock so that the permission check and getAdapter below can use it.
        appContext = context.getApplicationContext();
        synchronized (lock) {
            // A repeated start returns false with no error, and the first callback keeps receiving
            // results.
            if (scanning) {
                Cube01Log.debug("扫描中，忽略重复 startScan");
                return false;
            }
            // Android 12 and later check BLUETOOTH_SCAN; earlier versions need fine location to
            // get LE scan results.
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
            if (appContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                Cube01Log.error("扫描缺少运行时权限");
                callback.onScanError(SCAN_ERROR_PERMISSION);
                return false;
            }
            if (!isBluetoothEnabled()) {
                Cube01Log.error("蓝牙未开启，无法扫描");
                callback.onScanError(SCAN_ERROR_BLUETOOTH_OFF);
                return false;
            }
            BluetoothLeScanner leScanner = getAdapter().getBluetoothLeScanner();
            if (leScanner == null) {
                Cube01Log.error("BluetoothLeScanner 不可用");
                callback.onScanError(SCAN_ERROR_INTERNAL);
                return false;
            }
            // Clearing the names lets each address be reported again in this scan, and connect
            // then sees names from this scan only.
            scannedNames.clear();
            scanCallback = callback;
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
                    Cube01Log.error("扫描失败 errorCode=" + errorCode);
                    // Captured before stopScanInternal clears the field, so the error still
                    // reaches the caller.
                    ScanCallback cb = scanCallback;
                    stopScanInternal(false);
                    if (cb != null) {
                        cb.onScanError(errorCode);
                    }
                }
            };
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID_SERVICE)).build());
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // On failure scanning is still false and the fields are cleared, leaving the manager
            // as if no scan had started.
            try {
                leScanner.startScan(filters, settings, leScanCallback);
            } catch (SecurityException | IllegalStateException e) {
                Cube01Log.error("startScan 异常: " + e.getMessage());
                leScanCallback = null;
                scanCallback = null;
                callback.onScanError(SCAN_ERROR_INTERNAL);
                return false;
            }
            // Set only after the system scanner has accepted the callback.
            scanning = true;
            // Removing first keeps at most one auto-stop pending.
            mainHandler.removeCallbacks(scanTimeoutRunnable);
            mainHandler.postDelayed(scanTimeoutRunnable, SCAN_DURATION_MS);
            Cube01Log.debug("开始扫描（" + (SCAN_DURATION_MS / 1000) + "s 自动停止）");
            return true;
        }
    }

    public void stopScan() {
        stopScanInternal(false);
    }

    public boolean isScanning() {
        return scanning;
    }

    /** finished 仅在扫描到时停止时为 true：此时回调 onScanFinished。 */
    private void stopScanInternal(boolean finished) {
        // Fields are swapped out under the lock and the system scanner is stopped outside it; a
        // second call finds both references null and does nothing, so onScanFinished cannot fire
        // twice.
        android.bluetooth.le.ScanCallback cb;
        ScanCallback listener;
        synchronized (lock) {
            mainHandler.removeCallbacks(scanTimeoutRunnable);
            cb = leScanCallback;
            leScanCallback = null;
            listener = scanCallback;
            scanCallback = null;
            scanning = false;
        }
        if (cb != null) {
            try {
                BluetoothAdapter adapter = getAdapter();
                BluetoothLeScanner leScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
                if (leScanner != null) {
                    leScanner.stopScan(cb);
                }
            } catch (SecurityException | IllegalStateException e) {
                Cube01Log.error("stopScan 异常: " + e.getMessage());
            }
        }
        // Only the timeout path passes true; a manual stop clears the listener without telling it
        // anything.
        if (finished && listener != null) {
            listener.onScanFinished();
        }
    }

    /** 每个地址每次扫描只上报一次。 */
    private void handleScanResult(ScanResult result) {
        if (result == null || result.getDevice() == null || result.getDevice().getAddress() == null) {
            return;
        }
        String address = result.getDevice().getAddress();
        // The advertised name from the scan record comes first; device.getName is the fallback,
        // and it can throw SecurityException on Android 12+ without the connect permission.
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        if (name == null) {
            try {
                name = result.getDevice().getName();
            } catch (SecurityException ignored) {
            }
        }
        ScanCallback cb;
        synchronized (lock) {
            // The scanning check drops results that arrive after a stop.
            if (!scanning || scannedNames.containsKey(address)) {
                return;
            }
            // A null name is stored as well, so the address still counts as seen and connect falls
            // back to the device name.
            scannedNames.put(address, name);
            cb = scanCallback;
        }
        Cube01Log.debug("发现设备: " + name + " [" + address + "] rssi=" + result.getRssi());
        if (cb != null) {
            cb.onDeviceFound(address, name, result.getRssi());
        }
    }

    // ==================== 连接 ====================

    /**
     * 发起连接；已有连接先断开。结果经 listener 回调：onReady(vid, pid) 或 onFailed(reason)。
     */
    public void connect(Context context, String address, ConnectionListener connectionListener) {
        // Invalid arguments return silently, with no onConnecting or onFailed.
        if (context == null || address == null || address.isEmpty()) {
            return;
        }
        appContext = context.getApplicationContext();
        // An active scan is stopped without onScanFinished before connecting.
        stopScan();
        final int myEpoch;
        synchronized (lock) {
            // An existing or pending connection is torn down silently, because cleanupLocked
            // clears its listener first.
            if (state != STATE_IDLE || gatt != null) {
                cleanupLocked();
            }
            // With a cleanup the epoch rises twice; for example, from 4 while ready, cleanup makes
            // it 5 and this makes it 6, so anything still carrying 4 or 5 is ignored. Only
            // inequality matters, never the exact value.
            epoch++;
            myEpoch = epoch;
            state = STATE_CONNECTING;
            listener = connectionListener;
            connectedAddress = address;
            connectedBleName = scannedNames.get(address);
        }
        // Called outside the lock so the listener can safely call back into the manager.
        if (connectionListener != null) {
            connectionListener.onConnecting();
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            failConnect(myEpoch, "蓝牙不可用");
            return;
        }
        BluetoothDevice device;
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address.
            device = adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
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
            // Direct connection (autoConnect false) over LE transport, with all events delivered
            // to gattCallback.
            g = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            failConnect(myEpoch, "connectGatt 无权限");
            return;
        }
        if (g == null) {
            failConnect(myEpoch, "connectGatt 返回 null");
            return;
        }
        // connectGatt ran outside the lock; a release or newer connect in between closes this gatt.
        synchronized (lock) {
            if (myEpoch != epoch || state != STATE_CONNECTING) {
                closeGatt(g);
                return;
            }
            // Only from here on do gattCallback events for this gatt pass their g == gatt checks.
            gatt = g;
        }
        // Armed after gatt is stored; if no connected event arrives within ten seconds,
        // failConnect reports a connect timeout.
        scheduleStepTimeout(myEpoch, "connect", CONNECT_TIMEOUT_MS);
        Cube01Log.debug("发起 GATT 连接: " + address);
    }

    /** 主动断开当前连接，不回调 listener。 */
    public void disconnect() {
        // Nothing to do when idle with no gatt; otherwise cleanup drops the listener and gatt
        // first, so the later disconnect event fails the g == gatt check and stays silent.
        synchronized (lock) {
            if (state == STATE_IDLE && gatt == null) {
                return;
            }
            Cube01Log.debug("断开连接: " + connectedAddress);
            cleanupLocked();
        }
    }

    /** 停止扫描并断开连接。 */
    public void release() {
        stopScan();
        disconnect();
    }

    public boolean isConnected() {
        // Both conditions are needed because the state is set to ready before listeners are told,
        // and cleanup clears gatt.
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

    /** 通道就绪后可用（读取 CHIPID 期间已创建）；未连接为 null。 */
    public WpCube01BleDeviceApi getDeviceApi() {
        return deviceApi;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * A null adapter is not cached, so it is looked up again on the next call; with no context
     * stored yet, the default adapter is used.
     */
    private BluetoothAdapter getAdapter() {
        if (bluetoothAdapter == null) {
            Context ctx = appContext;
            BluetoothManager manager = ctx != null
                    ? (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE) : null;
            bluetoothAdapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }

    // ==================== CHIPID ====================

    /** 由 {@link DelayedManagerTask} 在主线程调用；taskId 为发起时的连接会话号。 */
    void readChipId(int taskId) {
        // The delayed task may fire after a cleanup or a newer connect, so the epoch and state are
        // checked again before the API is used.
        WpCube01BleDeviceApi api;
        synchronized (lock) {
            if (taskId != epoch || state != STATE_CONNECTING) {
                return;
            }
            api = deviceApi;
        }
        if (api != null) {
            Cube01Log.debug("读取 CHIPID...");
            // The relay carries this epoch so that onChipIdRead can drop replies from an older
            // attempt.
            api.readChipId(new ChipIdRelay(this, taskId));
        }
    }

    /** 由 {@link ChipIdRelay} 回调：status 为 API 结果码，qid/uid 即 VID/PID。 */
    void onChipIdRead(int requestId, int status, int vid, int pid) {
        // The state turns ready under the lock, before the listener runs, so isConnected is
        // already true inside onReady.
        ConnectionListener l;
        synchronized (lock) {
            if (requestId != epoch || state != STATE_CONNECTING) {
                return;
            }
            if (status == WpCube01BleDeviceApi.RESULT_OK) {
                state = STATE_READY;
            }
            l = listener;
        }
        // On failure the state is still connecting, which lets failConnect pass its check, clean
        // up and report onFailed.
        if (status != WpCube01BleDeviceApi.RESULT_OK) {
            failConnect(requestId, "CHIPID 读取失败 status=" + status);
            return;
        }
        Cube01Log.debug(String.format("连接就绪: VID=0x%04X PID=0x%04X", vid, pid));
        if (l != null) {
            l.onReady(vid, pid);
        }
    }

    // ==================== 连接步骤 ====================

    private void startServiceDiscovery(int token, BluetoothGatt g) {
        // The gatt identity check stops a discovery from being started on a connection that has
        // already been replaced.
        synchronized (lock) {
            if (token != epoch || state != STATE_CONNECTING || g != gatt) {
                return;
            }
        }
        boolean ok = false;
        try {
            // false means the request could not be started; a SecurityException is treated the
            // same way.
            ok = g.discoverServices();
        } catch (SecurityException ignored) {
        }
        if (!ok) {
            failConnect(token, "discoverServices 发起失败");
            return;
        }
        scheduleStepTimeout(token, "discovery", STEP_TIMEOUT_MS);
    }

    private void enableNotify(int token, BluetoothGatt g, BluetoothGattCharacteristic ch) {
        BluetoothGattDescriptor cccd = ch.getDescriptor(UUID_CCCD);
        if (cccd == null) {
            failConnect(token, "缺少 CCCD");
            return;
        }
        // Indication is used when the characteristic supports it; otherwise notification.
        byte[] value = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        boolean ok = false;
        try {
            // This enables local delivery only; the CCCD write below is what makes the device
            // send.
            g.setCharacteristicNotification(ch, true);
            // On API 33+ the value is passed to writeDescriptor and a status code returned; older
            // versions set the descriptor value first and get a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ok = g.writeDescriptor(cccd, value) == BluetoothStatusCodes.SUCCESS;
            } else {
                cccd.setValue(value);
                ok = g.writeDescriptor(cccd);
            }
        } catch (SecurityException ignored) {
        }
        if (!ok) {
            failConnect(token, "CCCD 写发起失败");
            return;
        }
        scheduleStepTimeout(token, "notify", STEP_TIMEOUT_MS);
    }

    /** notify 已开：建立会话与 API，稍后读取 CHIPID。 */
    private void onChannelsReady(int token) {
        // The session's channel is bound to the gatt current at this moment, so it stops being
        // writable once that connection is replaced.
        synchronized (lock) {
            if (token != epoch || state != STATE_CONNECTING) {
                return;
            }
            session = new BleSession(new GattChannel(gatt));
            deviceApi = new WpCube01BleDeviceApi(session);
        }
        // The timeout goes first, as scheduling it clears everything under handlerToken.
        scheduleStepTimeout(token, "chipid", CHIP_ID_STEP_TIMEOUT_MS);
        // The delayed task carries the token so that readChipId can discard it if the attempt has
        // changed.
        mainHandler.postDelayed(new DelayedManagerTask(this, token), handlerToken, CHIP_ID_DELAY_MS);
    }

    /**
     * The token check makes failure report once per attempt: for example, if a step timeout and a
     * late GATT error hit the same attempt, the first one cleans up and raises epoch, and the
     * second returns.
     */
    private void failConnect(int token, String reason) {
        ConnectionListener l;
        synchronized (lock) {
            if (token != epoch || state != STATE_CONNECTING) {
                return;
            }
            l = listener;
            cleanupLocked();
        }
        Cube01Log.error("连接失败: " + reason);
        if (l != null) {
            l.onFailed(reason);
        }
    }

    /**
     * There is no epoch check here; gattCallback has already filtered by gatt identity, and an
     * idle state means cleanup already ran.
     */
    private void handleGattDisconnected(int status) {
        ConnectionListener l;
        boolean wasReady;
        synchronized (lock) {
            if (state == STATE_IDLE) {
                return;
            }
            wasReady = state == STATE_READY;
            l = listener;
            cleanupLocked();
        }
        Cube01Log.debug("GATT 断开 status=" + status + " ready=" + wasReady);
        if (l == null) {
            return;
        }
        // Losing a ready link reports onDisconnected; losing it mid-setup reports onFailed.
        if (wasReady) {
            l.onDisconnected();
        } else {
            l.onFailed("GATT 断开 status=" + status);
        }
    }

    /**
     * 须持有 lock 调用。递增 epoch 使所有旧步骤失效，关闭会话（唤醒等待中的同步调用）并关闭 GATT。
     */
    private void cleanupLocked() {
        // Raising epoch first invalidates every in-flight step, relay and delayed task of the
        // attempt being torn down.
        epoch++;
        // Cancels both the pending step timeout and any delayed CHIPID read.
        mainHandler.removeCallbacksAndMessages(handlerToken);
        state = STATE_IDLE;
        listener = null;
        BleSession s = session;
        session = null;
        deviceApi = null;
        if (s != null) {
            s.close();
        }
        // A writer still waiting is released with writeOk false, so writeFrame returns false
        // instead of waiting out its timeout.
        synchronized (writeStateLock) {
            CountDownLatch l = writeLatch;
            writeLatch = null;
            writeOk = false;
            if (l != null) {
                l.countDown();
            }
        }
        BluetoothGatt g = gatt;
        gatt = null;
        writeChar = null;
        connectedAddress = null;
        connectedBleName = null;
        if (g != null) {
            closeGatt(g);
        }
    }

    /**
     * disconnect then close; exceptions are only logged, so cleanup always completes.
     */
    private static void closeGatt(BluetoothGatt g) {
        try {
            g.disconnect();
            g.close();
        } catch (SecurityException | IllegalStateException e) {
            Cube01Log.error("关闭 GATT 异常: " + e.getMessage());
        }
    }

    /** 同一时刻只挂一个步骤超时；新步骤替换旧的。过期的超时因 token 不符而无效。 */
    private void scheduleStepTimeout(final int token, final String step, long delayMs) {
        // Removing everything under the token first keeps one timeout pending; it also removes a
        // delayed CHIPID task, which is why onChannelsReady schedules the timeout before posting
        // that task.
        mainHandler.removeCallbacksAndMessages(handlerToken);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                failConnect(token, "步骤超时: " + step);
            }
        }, handlerToken, delayMs);
    }

    /**
     * Clears every message posted under handlerToken, not only the timeout.
     */
    private void cancelStepTimeout() {
        mainHandler.removeCallbacksAndMessages(handlerToken);
    }

    // ==================== 写 ====================

    /**
     * 写一帧到写特征：支持带响应写时等待 onCharacteristicWrite（最多 {@link #WRITE_TIMEOUT_MS}），
     * 否则发起成功即返回 true。
     */
    private boolean writeFrame(BluetoothGatt g, byte[] data) {
        // writeChar is read once so the same characteristic is used for the whole write.
        BluetoothGattCharacteristic ch = writeChar;
        if (g == null || ch == null || data == null) {
            return false;
        }
        // One write in flight at a time, since Android GATT allows only one outstanding operation
        // per connection.
        synchronized (writeSerializeLock) {
            // Rechecked under the serialize lock; a channel bound to a replaced or closed
            // connection gets false.
            if (gatt != g) {
                return false;
            }
            // With-response writes are chosen when PROPERTY_WRITE is set; otherwise without
            // response, which is not confirmed.
            int writeType = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            CountDownLatch latch = null;
            if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
                // Installed before the write, so a callback arriving at once finds it.
                latch = new CountDownLatch(1);
                synchronized (writeStateLock) {
                    writeOk = false;
                    writeLatch = latch;
                }
            }
            boolean initiated;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    initiated = g.writeCharacteristic(ch, data, writeType) == BluetoothStatusCodes.SUCCESS;
                } else {
                    ch.setWriteType(writeType);
                    ch.setValue(data);
                    initiated = g.writeCharacteristic(ch);
                }
            } catch (SecurityException e) {
                initiated = false;
            }
            // Without a latch, success means only that the write was started; a failed start with
            // a latch removes it so a stray callback cannot signal it.
            if (latch == null || !initiated) {
                if (latch != null) {
                    synchronized (writeStateLock) {
                        writeLatch = null;
                    }
                }
                if (!initiated) {
                    Cube01Log.error("写特征发起失败");
                }
                return initiated;
            }
            boolean done;
            try {
                done = latch.await(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and treats the write as unconfirmed.
                Thread.currentThread().interrupt();
                done = false;
            }
            synchronized (writeStateLock) {
                // Both must hold: a timeout leaves done false, a GATT error leaves writeOk false,
                // and cleanup opens the latch with writeOk false.
                boolean ok = done && writeOk;
                writeLatch = null;
                if (!ok) {
                    Cube01Log.error("写特征未确认 done=" + done);
                }
                return ok;
            }
        }
    }

    /** 绑定到一条 GATT 连接的通道；连接被替换或关闭后不再可写。 */
    private final class GattChannel implements BleChannelAdapter {
        private final BluetoothGatt boundGatt;

        GattChannel(BluetoothGatt boundGatt) {
            this.boundGatt = boundGatt;
        }

        @Override
        public boolean isReady() {
            // Ready only while this channel's gatt is still the manager's current one and a write
            // characteristic is known.
            return boundGatt != null && gatt == boundGatt && writeChar != null;
        }

        @Override
        public boolean write(byte[] frame) {
            return writeFrame(boundGatt, frame);
        }
    }

    // ==================== GATT 回调 ====================

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Callbacks from closed or replaced gatt objects are dropped.
            if (g != gatt) {
                return;
            }
            Cube01Log.debug("onConnectionStateChange status=" + status + " newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // epoch is read without the lock; any later step using this token fails its check
                // if a cleanup has happened since.
                final int token = epoch;
                boolean reqOk = false;
                try {
                    reqOk = g.requestMtu(MTU_REQUEST);
                } catch (SecurityException ignored) {
                }
                // If the MTU request cannot start, setup continues at the default MTU instead of
                // failing.
                if (reqOk) {
                    // This mtu timeout replaces the connect timeout.
                    scheduleStepTimeout(token, "mtu", STEP_TIMEOUT_MS);
                } else {
                    Cube01Log.error("requestMtu 发起失败，按默认 MTU 继续");
                    startServiceDiscovery(token, g);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // Any non-success status is handled as a disconnect, even when the new state is
                // connected.
                handleGattDisconnected(status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (g != gatt) {
                return;
            }
            // Discovery proceeds whatever the MTU status is; the negotiated value is only logged.
            cancelStepTimeout();
            Cube01Log.debug("MTU 协商结果: " + mtu + " status=" + status);
            startServiceDiscovery(epoch, g);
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
            // Both characteristics are looked up under the same service.
            BluetoothGattService svc = g.getService(UUID_SERVICE);
            BluetoothGattCharacteristic w = svc != null ? svc.getCharacteristic(UUID_CHAR_WRITE) : null;
            BluetoothGattCharacteristic n = svc != null ? svc.getCharacteristic(UUID_CHAR_NOTIFY) : null;
            if (w == null || n == null) {
                failConnect(token, "缺少服务或特征 service=" + (svc != null));
                return;
            }
            synchronized (lock) {
                if (token != epoch || state != STATE_CONNECTING) {
                    return;
                }
                // Stored only if the attempt is still current, so writes go to the characteristic
                // of this connection.
                writeChar = w;
            }
            enableNotify(token, g, n);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor writes other than the CCCD do not advance setup.
            if (g != gatt || descriptor == null || !UUID_CCCD.equals(descriptor.getUuid())) {
                return;
            }
            final int token = epoch;
            cancelStepTimeout();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failConnect(token, "CCCD 写失败 status=" + status);
                return;
            }
            Cube01Log.debug("notify 已开启");
            onChannelsReady(token);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (g != gatt) {
                return;
            }
            // Any write confirmation on the current gatt opens a pending latch, whichever
            // characteristic it came from.
            synchronized (writeStateLock) {
                CountDownLatch l = writeLatch;
                if (l != null) {
                    writeOk = status == BluetoothGatt.GATT_SUCCESS;
                    l.countDown();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            // Before API 33 the value is read from the characteristic.
            onNotify(g, ch, ch.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            // On API 33+ the value arrives as a parameter and is passed on directly.
            onNotify(g, ch, value);
        }
    };

    private void onNotify(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
        BleSession s = session;
        // Values are dropped before the session exists and for characteristics other than the
        // notify one.
        if (g != gatt || s == null || ch == null || value == null || !UUID_CHAR_NOTIFY.equals(ch.getUuid())) {
            return;
        }
        s.onReceive(value);
    }
}
