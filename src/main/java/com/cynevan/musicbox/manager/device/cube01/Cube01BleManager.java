/*
 * Wraps the BLE SDK singleton: scanning passes each found device to the caller and remembers its
 * advertised name, and connecting runs a chain of SDK callbacks that ends in a cloud product
 * lookup before the device is accepted. A session counter is bumped by every new connect and every
 * release, and each callback captures it, so work from an older session drops itself. An accepted
 * device is handed to the data sender, cached as a saved device and announced as a connected event
 * on EventBus. A rejection in the current session disconnects and posts a failure event. Before
 * connecting, any other BLE manager that is connected or connecting is released, along with the
 * USB link, so only one device is held at a time.
 */
package com.cynevan.musicbox.manager.device.cube01;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cynevan.musicbox.App;
import com.cynevan.musicbox.data.SavedDevice;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.data.api.bean.ProductInfoRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.DeviceAuthorization;
import com.cynevan.musicbox.manager.device.DeviceCacheManager;
import com.cynevan.musicbox.manager.device.DeviceStateRepository;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.MBDevice;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.manager.device.bp1532.BlePermissionHelper;
import com.cynevan.musicbox.manager.device.bp1532.Bp1532BleManager;
import com.cynevan.musicbox.manager.device.cb.WPCBDataSender;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.cynevan.musicbox.ui.mine.LoginNavigation;
import com.cynevan.musicbox.util.DeviceNameUtil;
import com.melnemex.sdk.cube01.WpCube01BleDeviceApi;
import com.melnemex.sdk.cube01.WpCube01BleManager;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Cube 01 BLE 连接管理器。
 *
 * <p>扫描与连接使用 {@link WpCube01BleManager}。
 *
 * <p>连接主流程（在 {@link #connect} 内）：
 * <ol>
 *   <li>连接空闲检查（未连接同一设备、未正在连接）；</li>
 *   <li>{@link BlePermissionHelper#hasConnectPermissions} 与蓝牙开启检查，不满足时发出连接失败事件并结束；</li>
 *   <li>{@code sdk.connect} —— 建链 + 取 CHIPID（VID/PID）；</li>
 *   <li>CHIPID 到达 → 调用 {@link CloudAPI#getProductInfo(int, int, OnCloudListener)} 拉取云端 schemeNo：
 *     <ul>
 *       <li>schemeNo 在白名单内且产品身份匹配 → {@link #finishConnect} 发出连接成功事件；</li>
 *       <li>其它情况（失败 / 超时 / 非白名单 / 身份不匹配）→ 提示未授权、断开并发出连接失败事件。</li>
 *     </ul>
 *   </li>
 * </ol>
 */
public class Cube01BleManager {

    /** 扫描无法启动：权限不足。 */
    public static final int SCAN_ERROR_PERMISSION = -1;
    /** 扫描无法启动：蓝牙未开启。 */
    public static final int SCAN_ERROR_BLUETOOTH_OFF = -2;
    /** 扫描无法启动：SDK 内部错误。 */
    public static final int SCAN_ERROR_INTERNAL = -3;

    /**
     * 有效 schemeNo 白名单；不在其中的设备视为未授权并断开。
     */
    private static final String[] VALID_SCHEME_NOS = {"11", "13", "16", "18"};

    /** CHIPID→schemeNo 云端查询最大等待时间，超时断开并上报失败事件。 */
    private static final int CLOUD_STEP_TIMEOUT_MS = 8_000;

    /**
     * Receives scan results relayed from the SDK; only the callback stored by the latest startScan
     * gets them, because the relay reads the stored field on every event.
     */
    public interface ScanCallback {

        void onDeviceFound(String address, String bleName, int rssi);

        void onScanFinished();

        /**
         * 扫描出错。
         *
         * @param errorCode {@link #SCAN_ERROR_PERMISSION}/{@link #SCAN_ERROR_BLUETOOTH_OFF}/{@link #SCAN_ERROR_INTERNAL}
         */
        void onScanError(int errorCode);
    }

    // ── 单例 ──────────────────────────────────────────────────────────────

    private static class SingletonHolder {

        /**
         * Built when the holder class is first loaded, which happens on the first getInstance
         * call, so JVM class initialization yields a single instance without explicit locking.
         */
        private static final Cube01BleManager instance = new Cube01BleManager();
    }

    public static Cube01BleManager getInstance() {
        return SingletonHolder.instance;
    }

    // ── 字段 ──────────────────────────────────────────────────────────────

    private final Object lock = new Object();

    /** 主线程 Handler：用于 cloud 请求超时调度与事件投递。 */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** 最近一次 {@link #startScan} / {@link #connect} 保存的 applicationContext。 */
    private volatile Context appContext;

    /** 当前 BLE 连接会话号；连接/释放时递增，用于丢弃旧异步回调。同步在 {@link #lock}。 */
    private volatile int epoch = 0;

    /** 用于取消超时任务的 token；不携带语义数据。 */
    private final Object cloudTimeoutToken = new Object();

    /** 连接成功事件是否已对外抛出；仅在 epoch 匹配时置 true。 */
    private volatile boolean connectedPosted;

    /** CHIPID 到达后写入，用于 {@link #getDevicePid()}（硬件 VID/PID）。 */
    private volatile int devicePid;

    /** 同上，{@link #getDeviceVid()}。 */
    private volatile int deviceVid;

    /**
     * Replaced by every startScan; the relay reads it per event, so late events from an older scan
     * reach the newest callback.
     */
    private volatile ScanCallback scanCallback;

    private final WpCube01BleManager sdk = WpCube01BleManager.getInstance();

    /**
     * Maps address to advertised name; filled under lock during scans and read by finishConnect to
     * name the saved device, with entries kept across scans.
     */
    private final Map<String, String> scannedNames = new HashMap<>();

    private Cube01BleManager() {
    }

    // ── 扫描 ──────────────────────────────────────────────────────────────

    public boolean startScan(Context context, ScanCallback callback) {
        // Returns false without changing the stored context or callback when either argument is
        // null.
        if (context == null || callback == null) {
            return false;
        }
        appContext = context.getApplicationContext();
        scanCallback = callback;
        // The SDK's return value is passed straight back as whether the scan started.
        return sdk.startScan(context, new WpCube01BleManager.ScanCallback() {

            @Override
            public void onDeviceFound(String bleAddress, String bleName, int rssi) {
                synchronized (lock) {
                    // Written under lock because finishConnect reads this map from the connect
                    // callback path.
                    scannedNames.put(bleAddress, bleName);
                }
                // Reads the volatile field once, so the null check and the call use the same
                // callback.
                ScanCallback cb = scanCallback;
                if (cb != null) {
                    cb.onDeviceFound(bleAddress, bleName, rssi);
                }
            }

            @Override
            public void onScanFinished() {
                ScanCallback cb = scanCallback;
                if (cb != null) {
                    cb.onScanFinished();
                }
            }

            @Override
            public void onScanError(int errorCode) {
                ScanCallback cb = scanCallback;
                if (cb != null) {
                    cb.onScanError(errorCode);
                }
            }
        });
    }

    public void stopScan() {
        sdk.stopScan();
    }

    public boolean isScanning() {
        return sdk.isScanning();
    }

    // ── 连接 ──────────────────────────────────────────────────────────────

    /**
     * 发起连接。所有 schemeNo / cloud 校验都在 SDK 回调链路上串行执行：CHIPID → cloud → finishConnect。
     */
    public void connect(Context context, String bleAddress) {
        if (context == null || bleAddress == null || bleAddress.isEmpty()) {
            return;
        }
        appContext = context.getApplicationContext();
        // Scanning stops before any check below, so it stays stopped even when the request is then
        // ignored or rejected.
        stopScan();

        final int myEpoch;
        synchronized (lock) {
            // A connect while one is in flight, or for the address already connected (compared
            // ignoring case), is dropped with no event; a different address while connected goes
            // ahead.
            if (sdk.isConnecting()) {
                LogUtil.d("Cube01 正在连接中，忽略重复 connect: " + bleAddress);
                return;
            }
            if (sdk.isConnected() && bleAddress.equalsIgnoreCase(sdk.getConnectedAddress())) {
                LogUtil.d("Cube01 已连接同一设备，忽略 connect: " + bleAddress);
                return;
            }
            if (!BlePermissionHelper.hasConnectPermissions(appContext)) {
                LogUtil.e("Cube01 连接缺少运行时权限");
                // The failure event goes through the main handler instead of being posted inline,
                // so it is not sent from inside this synchronized block.
                postOutsideLock(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECT_FAILED));
                return;
            }
            if (!sdk.isBluetoothEnabled()) {
                LogUtil.e("Cube01 蓝牙未开启，无法连接");
                postOutsideLock(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECT_FAILED));
                return;
            }
            // Example: with epoch at 3 this session becomes 4; a later release or connect makes it
            // 5, and every callback below still holding 4 then stops.
            epoch++;
            myEpoch = epoch;
            connectedPosted = false;
        }

        // Runs outside the lock and after the epoch bump; it calls into other managers' release
        // methods.
        releaseOtherConnections();

        // 发起新连接前清掉 WPCBDataSender 中对旧设备的 BLE 引用。
        WPCBDataSender.getInstance().clearBleConnection();

        // Each listener method uses the captured myEpoch, so results from this attempt are checked
        // against the current session before they act.
        sdk.connect(context, bleAddress, new WpCube01BleManager.ConnectionListener() {

            @Override
            public void onConnecting() {
                LogUtil.d("Cube01 发起 GATT 连接: " + bleAddress);
                DeviceStateRepository.getInstance().postConnecting();
            }

            @Override
            public void onReady(int vid, int pid) {
                // Hands the chip's VID and PID, with this attempt's session number, on to the
                // cloud check.
                onSdkReady(myEpoch, bleAddress, vid, pid);
            }

            @Override
            public void onDisconnected() {
                // Forwarded with the session it belongs to; onSdkDisconnected decides whether it
                // is announced.
                onSdkDisconnected(myEpoch);
            }

            @Override
            public void onFailed(String reason) {
                LogUtil.e("Cube01 连接失败: " + reason);
                // A failed attempt cancels any pending cloud timeout; the failure event is posted
                // only if no newer connect or release has happened since.
                cancelCloudTimeout();
                if (myEpoch == epoch) {
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECT_FAILED));
                }
            }
        });
    }

    /**
     * 单设备模型：发起 Cube01 BLE 连接前释放 BP1532 / DAH8972 的 BLE 连接以及 USB 连接。
     */
    private void releaseOtherConnections() {
        // Each other BLE manager is released only when connected or connecting, while the USB
        // release runs every time.
        if (Bp1532BleManager.getInstance().isConnected()
                || Bp1532BleManager.getInstance().isConnecting()) {
            LogUtil.d("Cube01 发起连接，断开 BP1532 BLE（单设备模型）");
            Bp1532BleManager.getInstance().release();
        }
        if (Dah8972BleManager.getInstance().isConnected()
                || Dah8972BleManager.getInstance().isConnecting()) {
            LogUtil.d("Cube01 发起连接，断开 DAH8972 BLE（单设备模型）");
            Dah8972BleManager.getInstance().release();
        }
        MBDeviceManager.getInstance().releaseUsbConnectionForBle();
    }

    public boolean isConnected() {
        return sdk.isConnected();
    }

    public boolean isConnecting() {
        return sdk.isConnecting();
    }

    public String getConnectedAddress() {
        return sdk.getConnectedAddress();
    }

    public String getConnectedBleName() {
        return sdk.getConnectedBleName();
    }

    /** 已连接 Cube01 BLE 时的硬件 PID（与云端 schemeNo 同参拉取）；未连接为 0。 */
    public int getDevicePid() {
        return devicePid;
    }

    /**
     * Has the same lifecycle as devicePid: set from the CHIPID callback, reset to 0 by release and
     * by every disconnect callback.
     */
    public int getDeviceVid() {
        return deviceVid;
    }

    // ── 断开 / 释放 ─────────────────────────────────────────────────────

    /** 断开连接，与 {@link #release()} 等价。 */
    public void disconnect() {
        release();
    }

    /** 释放：递增 epoch 让所有 in-flight 异步回调自我丢弃，并调用 sdk.release()。 */
    public void release() {
        // The epoch is bumped before sdk.release, so any callback from the old session that
        // arrives during or after the release is discarded.
        stopScan();
        synchronized (lock) {
            epoch++;
            connectedPosted = false;
            devicePid = 0;
            deviceVid = 0;
        }
        // Cancelled after the epoch bump, so a timeout that is already running finds a stale
        // session and returns.
        cancelCloudTimeout();
        sdk.release();
        WPCBDataSender.getInstance().clearBleConnection();
    }

    public boolean isBluetoothEnabled() {
        return sdk.isBluetoothEnabled();
    }

    // ── 连接完成 → 拉云端 schemeNo → 发事件 ───────────────────────────────

    /**
     * SDK 抛出 CHIPID 后拉起 cloud 请求获取 schemeNo 与产品信息；未登录时跳转登录页、断开并上报连接失败。
     * 结果（成功 / 失败 / 超时）交由 {@link #onSchemeNoResolved} 做授权校验。
     */
    private void onSdkReady(final int myEpoch, final String bleAddress, int vid, int pid) {
        if (myEpoch != epoch) {
            // 本次会话已过期：release 或更新的 connect 已断开旧链路，此处不断开也不上报失败事件。
            return;
        }
        synchronized (lock) {
            // Stored before the cloud call because onSchemeNoResolved checks the cloud's product
            // identity against these values.
            deviceVid = vid;
            devicePid = pid;
        }
        LogUtil.d(String.format("Cube01 CHIPID: VID=0x%04X PID=0x%04X，拉取云端产品信息...",
                vid, pid));
        // Not logged in: the link is let go and the failure event is posted, as for an
        // unauthorized device.
        if (!UserManager.getInstance().isUserLoggedIn()) {
            LoginNavigation.startForExpiredSession(App.getContext());
            sdk.disconnect();
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECT_FAILED));
            return;
        }
        // The timeout is armed before the request, so a reply that never arrives still ends the
        // attempt through onSchemeNoResolved after CLOUD_STEP_TIMEOUT_MS.
        scheduleCloudTimeout(myEpoch);
        CloudAPI.getInstance().getProductInfo(pid, vid, new OnCloudListener<ProductInfoRes>() {

            @Override
            public void onCloudResponse(ProductInfoRes response) {
                cancelCloudTimeout();
                // A non-zero response code counts the same as a missing body: schemeNo becomes
                // null and the device is rejected.
                ProductInfo productInfo = (response != null && response.code == 0)
                        ? response.data : null;
                String sno = productInfo != null ? productInfo.getSchemeNo() : null;
                onSchemeNoResolved(myEpoch, bleAddress, sno, productInfo);
            }

            @Override
            public void onCloudError(int code, String message) {
                cancelCloudTimeout();
                LogUtil.e("Cube01 云端产品信息获取失败 code=" + code + " msg=" + message);
                onSchemeNoResolved(myEpoch, bleAddress, null, null);
            }
        });
    }

    private void onSchemeNoResolved(final int myEpoch, final String bleAddress, String schemeNo,
                                    ProductInfo productInfo) {
        if (myEpoch != epoch) {
            // 本次会话已过期：release 或更新的 connect 已断开旧链路，此处不断开也不上报失败事件。
            return;
        }
        // Example: schemeNo "16" is in the list; if the product identity matches the stored
        // VID/PID, finishConnect gets 16, otherwise the loop breaks and the device is rejected;
        // "12" or null goes straight to rejection.
        if (schemeNo != null) {
            for (String valid : VALID_SCHEME_NOS) {
                if (valid.equals(schemeNo)) {
                    if (DeviceAuthorization.isProductIdentityMatched(productInfo, deviceVid, devicePid)) {
                        finishConnect(myEpoch, bleAddress, Integer.parseInt(schemeNo), productInfo);
                        return;
                    }
                    break;
                }
            }
        }
        LogUtil.e("Cube01 schemeNo=" + schemeNo + " 非授权设备，断开");
        // Reached for a listed schemeNo with mismatched identity, an unlisted or null schemeNo, a
        // cloud error or the timeout.
        DeviceAuthorization.showUnauthorized(appContext);
        sdk.disconnect();
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECT_FAILED));
    }

    private void finishConnect(final int myEpoch, final String bleAddress, int schemeNo,
                               ProductInfo productInfo) {
        WpCube01BleDeviceApi api = sdk.getDeviceApi();
        String bleName;
        final DeviceEvent event;
        int vidSnap;
        int pidSnap;
        synchronized (lock) {
            // Checked again under lock because the link may have dropped or a new session may have
            // begun between the cloud reply and this point.
            if (myEpoch != epoch || api == null || !sdk.isConnected()) {
                return;
            }
            // Set before the connected event is posted; onSdkDisconnected posts a detached event
            // only when this flag is set in the same session, so each detach follows a connect.
            connectedPosted = true;
            // The name falls back from the scanned name to the SDK's connected name, then to the
            // raw address.
            bleName = scannedNames.get(bleAddress);
            if (bleName == null) {
                bleName = sdk.getConnectedBleName() != null ? sdk.getConnectedBleName() : bleAddress;
            }
            // Snapshots taken under lock, so the saved device and the event share one VID/PID pair
            // even if a disconnect zeroes the fields afterward.
            vidSnap = deviceVid;
            pidSnap = devicePid;
        }
        WPCBDataSender.getInstance().initBleConnection(api);
        // 以云端返回的 schemeNo 作为当前协议类型。
        MBDeviceManager.getInstance().setCurrentSchemeNoFromBle(schemeNo);

        String productTitle = productInfo != null ? DeviceNameUtil.productTitle(productInfo) : null;
        // Example: a product title that is null or "" falls back to bleName, and if that is also
        // null the name becomes an empty string.
        String productName = (productTitle != null && !productTitle.isEmpty())
                ? productTitle : (bleName != null ? bleName : "");
        // 优先取第一张产品图，没有时退回 CDN 地址。
        String imageUrl = null;
        if (productInfo != null) {
            String[] imageUrls = productInfo.getImageUrls();
            if (imageUrls != null && imageUrls.length > 0) {
                imageUrl = imageUrls[0];
            }
            // The CDN URL is used when the image list is null or empty, or when its first entry is
            // null or empty.
            if (imageUrl == null || imageUrl.isEmpty()) {
                imageUrl = productInfo.getCdnUrl();
            }
        }
        // Saved with the current time in milliseconds; the address is also set as the BLE address,
        // and schemeNo is kept as a string such as "13".
        SavedDevice dev = new SavedDevice(bleAddress, pidSnap, vidSnap, productName, null, imageUrl,
                System.currentTimeMillis());
        dev.setBleAddress(bleAddress);
        dev.setSchemeNo(String.valueOf(schemeNo));
        DeviceCacheManager.getInstance().saveDevice(dev);

        MBDevice device = new MBDevice();
        device.pid = pidSnap;
        device.vid = vidSnap;
        device.productName = productName;
        LogUtil.d("Cube01 连接完成: schemeNo=" + schemeNo + " " + device);
        event = new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECTED, device);
        EventBus.getDefault().post(event);
    }

    private void onSdkDisconnected(int myEpoch) {
        boolean needPost;
        synchronized (lock) {
            // A detached event is posted only if this session had already posted a connected
            // event; a drop during the cloud step produces none.
            needPost = connectedPosted && myEpoch == epoch;
            connectedPosted = false;
            devicePid = 0;
            deviceVid = 0;
        }
        // Cleanup runs whatever the epoch: the ids are zeroed, the pending timeout is cleared and
        // the data sender's BLE reference is dropped.
        cancelCloudTimeout();
        WPCBDataSender.getInstance().clearBleConnection();
        LogUtil.d("Cube01 GATT 断开 wasPosted=" + needPost);
        if (needPost) {
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_DETACHED));
        }
    }

    // ── Cloud 请求 8s 超时兜底 ─────────────────────────────────────────

    private void scheduleCloudTimeout(final int myEpoch) {
        // Any earlier timeout posted with this token is removed first, so only one is ever
        // pending.
        handler.removeCallbacksAndMessages(cloudTimeoutToken);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                LogUtil.e("Cube01 云端产品信息步骤超时");
                // Passes a null address; with a null schemeNo, onSchemeNoResolved always takes the
                // rejection path, so the address is never used here.
                onSchemeNoResolved(myEpoch, null, null, null);
            }
        }, cloudTimeoutToken, CLOUD_STEP_TIMEOUT_MS);
    }

    private void cancelCloudTimeout() {
        // Removes only callbacks posted with cloudTimeoutToken, leaving events queued by
        // postOutsideLock in place.
        handler.removeCallbacksAndMessages(cloudTimeoutToken);
    }

    /**
     * Defers the EventBus post to the main looper, so connect does not send it while inside the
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
}
