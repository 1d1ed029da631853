/*
 * Runs a firmware update screen for a USB device. It learns the device's current version, either
 * from the launching intent or by reading the device, and asks CloudAPI for the newest firmware by
 * PID, VID and version. It then hands the returned URL and code to USBOtaUtil for a normal
 * upgrade, or, when the utility reports a device that needs rescue, for a rescue flash. Most
 * callbacks from the utility, the cloud, EventBus and the device readers post onto mainHandler, so
 * the flag fields that gate every path are handled on the main thread. The MBDeviceManager
 * OTA-page flag is set in onStart, switched off around each findAndOpenMBDeviceIfExist call,
 * restored when a read ends, and cleared in onStop and onDestroy.
 */
package com.cynevan.musicbox.ui.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hjq.shape.view.ShapeButton;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.szttgk.ota_update.USBOtaUtil;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.base.view.GeneralLoadingDialog;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.FirmwareCheckRes;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.manager.device.cb.MBConnection;
import com.cynevan.musicbox.manager.device.kt.WPKTDataSender;
import com.cynevan.musicbox.ui.device.adapter.MBDataCallbackAdapter;
import com.cynevan.musicbox.ui.device.kt1213.KT1213DeviceCallbackAdapter;
import com.cynevan.musicbox.view.ProtocolDialog;
import com.melnemex.sdk.kt1213mt2000.WpKT1213MT2000DeviceApi;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as its own click listener and as the USBOtaUtil callback. Each OtaCallback method wraps its
 * body in mainHandler.post, so the utility may call them from any thread without touching views
 * directly.
 */
public class OTADeviceActivity extends BaseActivity implements
        View.OnClickListener,
        USBOtaUtil.OtaCallback {
    private static final String TAG = "OTADeviceActivity";
    // KT1213/MT2000：SDK 未初始化或未返回版本时使用的兜底版本号
    private static final String KT1213_DEFAULT_FW_VERSION = "v1.0";
    private ShapeButton btnCheckFirmware;
    private ShapeButton btnStartUpgrade;
    private TextView tvCurrentVersion;
    private TextView tvLatestVersion;
    private TextView tvConnectionStatus;
    private TextView tvUpgradeProgress;
    private ProgressBar progressBarUpgrade;
    private TextView tvOtaWarning;

    /**
     * Rebuilt every time showProtocolDialog runs. The listener closes over this field to dismiss
     * it, so the field must be assigned before any button in the dialog can be pressed.
     */
    private ProtocolDialog protocolDialog;
    /**
     * A new dialog is created for each firmware check. Both the response callback and the error
     * callback dismiss it, and they check isShowing first.
     */
    private GeneralLoadingDialog progressDialog;

    /**
     * Only initData reads this field, and only after it has been replaced by the stored product's
     * scheme number. The initial value is therefore never passed to updateDeviceTypeBySchemeNo.
     */
    private String schemeNo = "13";

    /**
     * Passed unchanged to otaUtil.handleUsbConnected and otaUtil.rescue. It is rewritten by
     * updateDeviceTypeByPidVid and updateDeviceTypeBySchemeNo, which only produce the values 1, 2,
     * 3, 5, 14 and 17, so the check in callHandleUsbConnected that rejects values of zero or below
     * never fires for values set here.
     */
    private int deviceType = 1;
    /**
     * Filled only from a cloud check response whose version differs from the current one. It is
     * cleared by clearFirmwareInfo, and startUpgrade and performUpgrade both refuse to run while
     * it is empty.
     */
    private String firmwareUrl = "";
    /**
     * Companion to firmwareUrl. It is also a gate for the start button: updateDeviceStatus enables
     * the button only while this string is non-empty.
     */
    private String verificationCode = "";
    /**
     * Sent to the cloud check, which falls back to "0.2" when this is empty, and compared with the
     * latest version. While it stays empty, readCurrentDeviceVersionIfNeeded will try to fill it
     * from the device.
     */
    private String currentVersion = "";
    /**
     * The version from the last successful cloud check. performUpgrade copies it into
     * savedLatestVersion, because clearFirmwareInfo wipes both fields together.
     */
    private String latestVersion = "";

    /**
     * Cached copy of the manager's device and link. Detach and disconnect set both fields to null.
     * The result of "both non-null" is what onOtaCompleted and the performUpgrade catch block pass
     * to updateDeviceStatus as the connected state.
     */
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbDeviceConnection;

    /**
     * Created in initView on the main looper. onStop, onDestroy and all deferred retries use it,
     * so initView has to have run before any of them.
     */
    private Handler mainHandler;

    /**
     * Set and cleared inside the same main-thread runnable in the EVENT_DEVICE_CONNECTED handler.
     * There it is one of the conditions for skipping a repeat event from an unchanged device.
     */
    private boolean isHandlingDeviceConnection = false;
    /**
     * Timestamp for the handleUsbConnected debounce. It is set in callHandleUsbConnected and in
     * the connected-event handler, and reset to 0 in onDeviceDisconnected so that the next
     * connection is not treated as a repeat. For example, with a stamp of 10000, a call at 11500
     * is skipped (1500 < 2000), while a call at 12000 goes through.
     */
    private long lastHandleUsbConnectedTime = 0;
    private static final long HANDLE_USB_CONNECTED_INTERVAL_MS = 2000;

    /**
     * Stays null if the SDK constructor throws in initView. Every use checks for null first, and
     * onDestroy calls cleanup on it and then drops it.
     */
    private USBOtaUtil otaUtil;
    /**
     * True from setUpgradingState until onOtaCompleted. While it is set, checkFirmware does
     * nothing and both buttons stay disabled.
     */
    private boolean isUpgrading = false;
    /**
     * Set when the utility reports completion, successful or not. It is cleared again once a
     * version has been applied, read or given up on, or when the upgrade failed. While it is true,
     * onDeviceConnected schedules a version read and updateDeviceStatus keeps the start button
     * off.
     */
    private boolean isUpgradeCompleted = false;
    /**
     * Shared by all post-upgrade read stages, which together allow 3 retries before giving up.
     */
    private int versionReadRetryCount = 0;
    /**
     * Re-entry guard for readDeviceVersionAfterUpgrade. Every retry lambda clears it just before
     * calling the method again. While it is set, EVENT_DEVICE_CONNECTED is ignored and
     * checkFirmware re-queues itself every 2 s.
     */
    private boolean isReadingVersionAfterUpgrade = false;
    /**
     * Guard for readCurrentDeviceVersionIfNeeded. It is cleared in onCurrentVersionRead and in
     * that method's own early-exit branches.
     */
    private boolean isReadingCurrentVersion = false;
    /**
     * Blocks repeated check clicks until CloudAPI answers. Both the response callback and the
     * error callback clear it.
     */
    private boolean isCheckingFirmware = false;

    private boolean isOdtDevice = false;
    /**
     * Chooses the rescue branch in onOtaCompleted. onRescue sets it just before calling
     * otaUtil.rescue, and it is cleared on completion, on failure, or when that call throws.
     */
    private boolean isRescueMode = false;

    /**
     * The version to show as current once an upgrade succeeds. onOtaCompleted copies it into a
     * local variable before calling clearFirmwareInfo, because that method empties this field too.
     */
    private String savedLatestVersion = "";

    @Override
    public int getLayoutID() {
        return R.layout.device_ota_device_activity;
    }

    /**
     * Binds the views and creates mainHandler and otaUtil, the objects the rest of the class
     * depends on. It also leaves the start button disabled and the status set to not connected
     * until a device is handled.
     */
    @Override
    public void initView() {
        titleBar = findViewById(R.id.titlebar);
        titleBar.setRightIcon(null);
        titleBar.setTitle(getString(R.string.device_tab_ota));
        titleBar.getLeftView().setOnClickListener(v -> finish());
        btnCheckFirmware = findViewById(R.id.btn_check_firmware);
        btnStartUpgrade = findViewById(R.id.btn_start_upgrade);
        tvCurrentVersion = findViewById(R.id.tv_current_version);
        tvLatestVersion = findViewById(R.id.tv_latest_version);
        tvConnectionStatus = findViewById(R.id.tv_connection_status);
        tvUpgradeProgress = findViewById(R.id.tv_upgrade_progress);
        progressBarUpgrade = findViewById(R.id.progress_bar_upgrade);
        tvOtaWarning = findViewById(R.id.tv_ota_warning);

        btnCheckFirmware.setBackgroundResource(R.drawable.rounded_button_background);
        btnStartUpgrade.setBackgroundResource(R.drawable.rounded_button_background);

        btnCheckFirmware.setOnClickListener(this);
        btnStartUpgrade.setOnClickListener(this);

        // Stays disabled until updateDeviceStatus(true) sees a connected OTA utility and a
        // non-empty verification code.
        btnStartUpgrade.setEnabled(false);

        mainHandler = new Handler(Looper.getMainLooper());

        progressBarUpgrade.setProgress(0);
        tvUpgradeProgress.setText(getString(R.string.not_started));
        tvUpgradeProgress.setTextColor(getResources().getColor(R.color.white));

        // If the SDK constructor throws, the page stays usable for status display and cloud
        // checks. startUpgrade, performUpgrade and onRescue then stop at their null checks on
        // otaUtil.
        try {
            otaUtil = new USBOtaUtil(this, this);
        } catch (Exception e) {
            Log.e(TAG, "初始化USBOtaUtil失败: " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(this, "OTA SDK初始化失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        updateDeviceStatus(false);

        tvLatestVersion.setText("-");
    }

    /**
     * Registers for device events and works out deviceType. It first classifies by the stored
     * scheme number, and then lets the connected device's VID and PID pass override that result.
     * Finally it takes the current version from the "lastVersion" intent extra.
     */
    @Override
    public void initData() {
        // EventBus throws if the same subscriber is registered twice, so registration is guarded
        // by isRegistered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        com.cynevan.musicbox.data.api.bean.ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo != null) {
            schemeNo = productInfo.getSchemeNo();
            updateDeviceTypeBySchemeNo(schemeNo);
        }

        // This pass runs after the scheme pass and so has the last word. The ODT-like pair
        // 0x0666/0x0888 forces type 14; any other device re-derives the type from the stored
        // scheme, or falls back to 1 when there is none.
        MBConnection connection = getValidDeviceConnection();
        if (connection != null) {
            updateDeviceTypeByPidVid(
                    connection.usbDevice.getVendorId(),
                    connection.usbDevice.getProductId()
            );
        }

        // A missing or empty extra leaves currentVersion empty and shows "-". The empty value
        // later makes readCurrentDeviceVersionIfNeeded read the version from the device.
        String deviceVersion = getIntent().getStringExtra("lastVersion");
        if (deviceVersion != null && !deviceVersion.isEmpty()) {
            currentVersion = deviceVersion;
        } else {
            currentVersion = "";
        }
        tvCurrentVersion.setText(deviceVersion != null && !deviceVersion.isEmpty() ? currentVersion : "-");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Marks the page active on every start, including a return from another screen, because onStop
     * clears the flag each time the page is hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // 标记OTA页面处于激活状态
        MBDeviceManager.setOtaPageActive(true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Here getValidDeviceConnection is used, which needs both the device and its connection to
        // be present. onDestroy instead accepts a connection object that only has a device.
        MBConnection connection = getValidDeviceConnection();
        if (connection != null && hasUsbPermission(connection.usbDevice)) {
            // 先清除 OTA 标志，再尝试打开设备连接
            MBDeviceManager.setOtaPageActive(false);
            MBDeviceManager.getInstance().findAndOpenMBDeviceIfExist();
            // 延迟检查是否连接成功，成功则发送设备连接事件
            mainHandler.postDelayed(() -> {
                MBConnection conn = getValidDeviceConnection();
                if (conn != null && conn.isConnected()) {
                    postDeviceConnectedEvent();
                }
            }, 800); // 给设备连接留出时间
        } else {
            // 无设备或未授权，清除 OTA 标志
            MBDeviceManager.setOtaPageActive(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered first, so the connected event this method may post is not delivered back to
        // this page.
        EventBus.getDefault().unregister(this);

        // 页面关闭时，若当前设备已授权则重连并发送设备连接事件
        MBConnection connection = MBDeviceManager.getInstance().getDevCon();
        if (connection != null && connection.usbDevice != null && hasUsbPermission(connection.usbDevice)) {
            if (!connection.isConnected()) {
                // 有权限但未连接：清除 OTA 标志并重连，稍后延迟检查并通知连接成功
                MBDeviceManager.setOtaPageActive(false);
                MBDeviceManager.getInstance().findAndOpenMBDeviceIfExist();
                // This runnable may run after the activity is gone; it only looks at the manager
                // and posts an event for other subscribers.
                mainHandler.postDelayed(() -> {
                    MBConnection conn = getValidDeviceConnection();
                    if (conn != null && conn.isConnected()) {
                        postDeviceConnectedEvent();
                    }
                }, 300);
            } else {
                // 已连接：立即通知
                postDeviceConnectedEvent();
            }
        }

        // Cleanup runs after the reconnect decision. A failure is logged and does not stop the
        // final flag reset.
        try {
            if (otaUtil != null) {
                otaUtil.cleanup();
                otaUtil = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "清理OTA资源失败: " + e.getMessage());
        }
        // 无论如何都要清除 OTA 标志
        MBDeviceManager.setOtaPageActive(false);
    }

    /**
     * Re-checks the device on every resume. Because of the 2 s debounce, a resume shortly after a
     * previous handleUsbConnected call reuses that call's result instead of repeating it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkDeviceConnection();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_check_firmware) {
            checkFirmware();
        } else if (id == R.id.btn_start_upgrade) {
            startUpgrade();
        }
    }

    /**
     * Refreshes the cached device and its type. With permission, it hands the device to otaUtil
     * and, on success, schedules a read of the current version. Without permission, it marks the
     * device not connected and goes through requestUsbPermissionForOta. With no usable connection,
     * it asks the manager to ensure an OTA connection.
     */
    private void checkDeviceConnection() {
        MBConnection connection = getValidDeviceConnection();
        if (connection != null) {
            usbDevice = connection.usbDevice;
            usbDeviceConnection = connection.usbDeviceConnection;
                updateDeviceTypeByPidVid(usbDevice.getVendorId(), usbDevice.getProductId());

            if (hasUsbPermission(usbDevice)) {
                // A true result here can also mean the call was skipped by the debounce, and the
                // page is still marked connected in that case.
                boolean handleSuccess = callHandleUsbConnected(usbDevice, usbDeviceConnection, deviceType);
                if (handleSuccess) {
                    updateDeviceStatus(true);
                    // 进入 OTA 页时延迟主动读一次当前设备版本号
                    scheduleReadCurrentDeviceVersion();
                }
            } else {
                updateDeviceStatus(false);
                requestUsbPermissionForOta();
            }
        } else {
            updateDeviceStatus(false);
            MBDeviceManager.getInstance().ensureOtaDeviceConnection();
        }
    }

    /**
     * No permission prompt is raised here. If the device already has permission, this repeats the
     * connect steps from checkDeviceConnection; otherwise it only calls ensureOtaDeviceConnection
     * on the manager.
     */
    private void requestUsbPermissionForOta() {
        MBConnection connection = getValidDeviceConnection();
        if (connection == null || connection.usbDevice == null) {
            return;
        }
        if (hasUsbPermission(connection.usbDevice)) {
            usbDevice = connection.usbDevice;
            usbDeviceConnection = connection.usbDeviceConnection;
            boolean handleSuccess = callHandleUsbConnected(usbDevice, usbDeviceConnection, deviceType);
            if (handleSuccess) {
                updateDeviceStatus(true);
                scheduleReadCurrentDeviceVersion();
            }
        } else {
            MBDeviceManager.getInstance().ensureOtaDeviceConnection();
        }
    }

    /**
     * Sets only the status text and the start button; the check button is left alone. The start
     * button is enabled only when the device is connected, no upgrade is running or just finished,
     * otaUtil reports connected, and a verification code is present. For example, after a check
     * returns a code and otaUtil is connected, the button turns on, and a later detach turns it
     * off.
     */
    private void updateDeviceStatus(boolean connected) {
        if (connected) {
            tvConnectionStatus.setText(getString(R.string.connected));
            tvConnectionStatus.setTextColor(getResources().getColor(R.color.greenColor));

            boolean otaUtilConnected = otaUtil != null && otaUtil.isConnected();
            boolean hasVerificationCode = verificationCode != null && !verificationCode.isEmpty();
            
            if (isUpgrading || isUpgradeCompleted) {
                btnStartUpgrade.setEnabled(false);
            } else {
                btnStartUpgrade.setEnabled(otaUtilConnected && hasVerificationCode);
            }
        } else {
            tvConnectionStatus.setText(getString(R.string.not_connected));
            tvConnectionStatus.setTextColor(getResources().getColor(R.color.red));
            btnStartUpgrade.setEnabled(false);
        }
    }

    /**
     * Takes the vendor ID first; every caller passes getVendorId before getProductId. Only the
     * exact pair 0x0666/0x0888 sets type 14 and isOdtDevice. Any other pair re-reads the stored
     * product's scheme number and gets type 1 when that number is null or empty.
     */
    private void updateDeviceTypeByPidVid(int vid, int pid) {
        if (vid == 0x0666 && pid == 0x0888) {
            deviceType = 14;
            isOdtDevice = true;
        } else {
            isOdtDevice = false;
            com.cynevan.musicbox.data.api.bean.ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
            String schemeNo = productInfo != null ? productInfo.getSchemeNo() : null;
            if (schemeNo != null && !schemeNo.isEmpty()) {
                updateDeviceTypeBySchemeNo(schemeNo);
            } else {
                deviceType = 1;
            }
        }
    }

    /**
     * Maps scheme numbers to device types: "26", "28" or "2801" give 5; "30" gives 17; "19" or
     * "23" give 3; "17", "999" or "22" give 2; anything else gives 1. For example, "2801" yields 5
     * and "13" yields 1.
     */
    private void updateDeviceTypeBySchemeNo(String schemeNo) {
        if (schemeNo.equals("26") || schemeNo.equals("28") || schemeNo.equals("2801")) {
            deviceType = 5;
        } else if (schemeNo.equals("30")) {
            deviceType = 17;
        } else if (schemeNo.equals("17") || schemeNo.equals("19") || schemeNo.equals("999") || schemeNo.equals("22") || schemeNo.equals("23")) {
            if (schemeNo.equals("19") || schemeNo.equals("23")) {
                deviceType = 3;
            } else {
                deviceType = 2;
            }
        } else {
            deviceType = 1;
        }
    }

    /**
     * Returns the manager's connection only when it has both a UsbDevice and a
     * UsbDeviceConnection. It does not check isConnected, so callers that need an open link call
     * conn.isConnected() themselves.
     */
    private MBConnection getValidDeviceConnection() {
        MBConnection connection = MBDeviceManager.getInstance().getDevCon();
        if (connection != null && connection.usbDevice != null && connection.usbDeviceConnection != null) {
            return connection;
        }
        return null;
    }

    /**
     * A null device or a missing USB service both count as no permission.
     */
    private boolean hasUsbPermission(UsbDevice device) {
        if (device == null) return false;
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        return usbManager != null && usbManager.hasPermission(device);
    }

    /**
     * Returns true both when the SDK call succeeds and when the call is skipped because the last
     * one was less than 2000 ms ago. The timestamp is written before the SDK call, so a call that
     * throws still opens a new 2 s window.
     */
    private boolean callHandleUsbConnected(UsbDevice device, UsbDeviceConnection connection, int deviceType) {
        if (otaUtil == null || device == null || connection == null) {
            Log.e(TAG, "callHandleUsbConnected参数无效 - otaUtil: " + (otaUtil != null) + 
                      ", device: " + (device != null) + ", connection: " + (connection != null));
            return false;
        }

        if (deviceType <= 0) {
            Log.e(TAG, "设备类型无效: " + deviceType + "，无法调用handleUsbConnected。请确保在调用前已正确设置deviceType");
            return false;
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime - lastHandleUsbConnectedTime < HANDLE_USB_CONNECTED_INTERVAL_MS) {
            Log.d(TAG, "handleUsbConnected 间隔过短，跳过重复调用（设备类型: " + deviceType + "）");
            return true;
        }
        lastHandleUsbConnectedTime = currentTime;

        try {
            Log.d(TAG, "调用handleUsbConnected - 设备类型: " + deviceType + 
                      ", PID: 0x" + Integer.toHexString(device.getProductId()) + 
                      ", VID: 0x" + Integer.toHexString(device.getVendorId()));
            otaUtil.handleUsbConnected(device, connection, deviceType);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "调用handleUsbConnected失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Normalises a PID or VID string to the form "0x" plus four hex digits. A null input gives
     * "0x0000". Input that fails every parse is returned as "0x" plus the raw text, so "g1"
     * becomes "0xg1".
     */
    private String formatPidVid(String pidVid) {
        if (pidVid == null) {
            return "0x0000";
        }
        boolean hexPrefixed = pidVid.startsWith("0x") || pidVid.startsWith("0X");
        if (hexPrefixed) {
            pidVid = pidVid.substring(2);
        }
        try {
            // Without a prefix, decimal is tried before hex, so a digits-only string is read as
            // decimal. For example "4660" gives 0x1234, while "1a2b" fails here and is parsed as
            // hex below, giving 0x1A2B. A prefixed string is always parsed as hex. The cast binds
            // before the mask, so "65535" becomes (short) -1 and is masked back to 0xFFFF.
            int value = (short) Integer.parseInt(pidVid, hexPrefixed ? 16 : 10) & 0xFFFF;
            return String.format("0x%04X", value);
        } catch (NumberFormatException e) {
            try {
                int value = (short) Integer.parseInt(pidVid, 16) & 0xFFFF;
                return String.format("0x%04X", value);
            } catch (NumberFormatException e2) {
                if (pidVid.matches("[0-9a-fA-F]{1,4}")) {
                    int value = Integer.parseInt(pidVid, 16);
                    return String.format("0x%04X", value);
                }
                return "0x" + pidVid;
            }
        }
    }

    /**
     * Formats without masking. USB IDs fit in 16 bits, so 4660 prints as "0x1234".
     */
    private String formatPidVid(int pidVid) {
        return String.format("0x%04X", pidVid);
    }

    /** 显示最新版本文案并统一设置为红色；无需升级时进度显示「无需升级」也为红色 */
    private void displayLatestVersion(String message, boolean noNeedUpgrade) {
        // A null or empty server message is shown as "-". The progress label changes only when
        // noNeedUpgrade is true.
        String text = (message == null || message.isEmpty()) ? "-" : message;
        tvLatestVersion.setText(text);
        tvLatestVersion.setTextColor(getResources().getColor(R.color.red));
        if (noNeedUpgrade) {
            tvUpgradeProgress.setText("无需升级");
            tvUpgradeProgress.setTextColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Also empties savedLatestVersion, so code that still needs it must read it before calling
     * this. Afterwards performUpgrade refuses to run until a new check fills the URL and code
     * again.
     */
    private void clearFirmwareInfo() {
        firmwareUrl = "";
        verificationCode = "";
        latestVersion = "";
        savedLatestVersion = "";
    }

    private void resetUpgradeProgress() {
        tvUpgradeProgress.setText(getString(R.string.not_started));
        tvUpgradeProgress.setTextColor(getResources().getColor(R.color.white));
        progressBarUpgrade.setProgress(0);
    }

    /**
     * Called only after startFirmwareUpgrade or rescue has returned without throwing. It disables
     * both buttons, and onOtaCompleted turns the check button back on.
     */
    private void setUpgradingState() {
        isUpgrading = true;
        isUpgradeCompleted = false;
        btnStartUpgrade.setEnabled(false);
        btnCheckFirmware.setEnabled(false);
        tvUpgradeProgress.setText("0%");
        tvUpgradeProgress.setTextColor(getResources().getColor(R.color.orange));
        progressBarUpgrade.setProgress(0);
    }

    /** 发送设备已连接事件 */
    private void postDeviceConnectedEvent() {
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECTED));
    }

    /** 结束版本读取流程，重置重试/状态并恢复 OTA 页面激活标志 */
    private void resetVersionReadState(boolean otaPageActiveBeforeEvent) {
        // Restores the OTA flag to the value captured when the read began, which may differ from
        // simply true.
        isReadingVersionAfterUpgrade = false;
        versionReadRetryCount = 0;
        MBDeviceManager.setOtaPageActive(otaPageActiveBeforeEvent);
    }

    /** 版本读取成功后的统一处理：更新当前版本显示、发送版本事件、刷新 OTA 状态、清空最新版本相关信息 */
    private void handleVersionReadSuccess(String version, boolean otaPageActiveBeforeEvent) {
        // A null or empty version is treated as the end of the read: only the read state is reset,
        // and the display is left unchanged.
        if (version != null && !version.isEmpty()) {
            Log.d(TAG, "版本读取成功，更新当前版本显示: " + version);
            currentVersion = version;
            tvCurrentVersion.setText(version);
            // 发送当前版本事件
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_VERSION_UPDATED, currentVersion));
            // 清空最新版本相关所有信息，防止再次检查或误判
            clearFirmwareInfo();
            tvLatestVersion.setText("-");
            // 刷新 OTA 状态，仅更新连接/升级按钮，不重置进度
            updateDeviceStatus(true);
            isUpgradeCompleted = false;
            resetVersionReadState(otaPageActiveBeforeEvent);
            // After a delay of 1 s, announces the connection again so other subscribers can pick
            // up the device. This is skipped if the page has closed meanwhile.
            mainHandler.postDelayed(() -> {
                if (isActivityValid()) {
                    postDeviceConnectedEvent();
                }
            }, 1000);
        } else {
            Log.w(TAG, "版本读取成功但版本号为空");
            resetVersionReadState(otaPageActiveBeforeEvent);
        }
    }

    private boolean isActivityValid() {
        // Delayed runnables check this so they do not touch views after the page is finishing or
        // destroyed.
        return !isFinishing() && !isDestroyed();
    }

    /** 已经是最新版本/最新版本/无需升级 等文案视为无需升级，返回 true */
    private boolean shouldShowNoUpgrade(String msg) {
        // Substring match on the server text. Any message containing "最新版本" counts as no update,
        // so "当前已是最新版本" returns true; a null message returns false.
        return msg != null && (msg.contains("已经是最新版本") || msg.contains("最新版本") || msg.contains("无需"));
    }

    /** 升级完成后将当前版本更新为最新版本，并显示无需升级 */
    private void applyUpgradedToLatestState(String version) {
        // Blank input is ignored. It does not change isUpgradeCompleted, so callers clear that
        // flag themselves before refreshing the status.
        if (version == null || version.trim().isEmpty()) {
            return;
        }
        String v = version.trim();
        currentVersion = v;
        tvCurrentVersion.setText(v);
        tvLatestVersion.setText(getString(R.string.str_upgrade_already_newest));
        tvLatestVersion.setTextColor(getResources().getColor(R.color.red));
        tvUpgradeProgress.setText(getString(R.string.no_need_upgrade));
        tvUpgradeProgress.setTextColor(getResources().getColor(R.color.red));
        btnStartUpgrade.setEnabled(false);
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_VERSION_UPDATED, currentVersion));
    }

    /**
     * Queries the cloud for the newest firmware for the connected device. The result either offers
     * an upgrade by storing the URL and code, or shows why none is available.
     */
    private void checkFirmware() {
        if (isUpgrading) {
            return;
        }
        if (isCheckingFirmware) {
            Log.d(TAG, "检查新固件请求进行中，忽略重复点击");
            return;
        }
        // While a post-upgrade read is running, the check re-queues itself every 2 s until that
        // read clears its flag.
        if (isReadingVersionAfterUpgrade) {
            Log.d(TAG, "正在读取版本号，等待完成后再检查固件版本");
            mainHandler.postDelayed(() -> checkFirmware(), 2000);
            return;
        }

        isUpgradeCompleted = false;

        MBConnection connection = getValidDeviceConnection();
        // With no usable connection, this clears the OTA flag, lets the manager try to open the
        // device, and looks again after 500 ms. The check is retried once a connection exists;
        // otherwise a toast is shown. The flag is set back to true in both cases.
        if (connection == null) {
            MBDeviceManager.setOtaPageActive(false);
            MBDeviceManager.getInstance().findAndOpenMBDeviceIfExist();
            mainHandler.postDelayed(() -> {
                MBConnection conn = getValidDeviceConnection();
                if (conn == null) {
                    Toast.makeText(this, getString(R.string.usb_current_no_device), Toast.LENGTH_SHORT).show();
                    MBDeviceManager.setOtaPageActive(true);
                } else {
                    MBDeviceManager.setOtaPageActive(true);
                    checkFirmware();
                }
            }, 500);
            return;
        }
        // A device without permission gets an error dialog only; no permission request is made
        // from here.
        if (!hasUsbPermission(connection.usbDevice)) {
            TipDialog.show(getString(R.string.usb_unauthorized), WaitDialog.TYPE.ERROR);
            return;
        }

        usbDevice = connection.usbDevice;

        // Set before the request; both cloud callbacks clear it and re-enable the button unless an
        // upgrade has started in the meantime.
        isCheckingFirmware = true;
        btnCheckFirmware.setEnabled(false);

        progressDialog = new GeneralLoadingDialog(this);
        progressDialog.setLoadingText(getString(R.string.ota_loading_tips));
        progressDialog.show();

        String pid = formatPidVid(usbDevice.getProductId());
        String vid = formatPidVid(usbDevice.getVendorId());

        // An unknown current version is sent as "0.2". The comparison below still uses the empty
        // field, which compareVersion treats as "0.0".
        String deviceVersion = (currentVersion != null && !currentVersion.isEmpty()) ? currentVersion : "0.2";

        CloudAPI.getInstance().checkFirmwareVersion(pid, vid, deviceVersion, new OnCloudListener<FirmwareCheckRes>() {
            @Override
            public void onCloudResponse(FirmwareCheckRes res) {
                // The cloud listener may run off the main thread, so all UI and flag work is
                // posted to the main handler.
                mainHandler.post(() -> {
                    isCheckingFirmware = false;
                    if (!isUpgrading) {
                        btnCheckFirmware.setEnabled(true);
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (res.code == 0 && res.data != null) {
                        String realLatestVersion = res.data.version;

                        // A success response with no version is handled like an error: the server
                        // message is shown, and the URL and code are cleared.
                        if (realLatestVersion == null || realLatestVersion.isEmpty()) {
                            boolean noNeedUpgrade = shouldShowNoUpgrade(res.msg);
                            displayLatestVersion(res.msg, noNeedUpgrade);
                            clearFirmwareInfo();
                            btnStartUpgrade.setEnabled(false);
                            return;
                        }

                        latestVersion = realLatestVersion;

                        // Only a result of 0 means no upgrade. A result of -1, where the server
                        // version is lower than the device version, takes the same branch as 1 and
                        // stores the URL and code. For example, "v1.2" against "1.2.0" gives 0.
                        int compareResult = compareVersion(realLatestVersion, currentVersion);

                        tvLatestVersion.setText(latestVersion);
                        tvLatestVersion.setTextColor(getResources().getColor(R.color.red));

                        if (compareResult == 0) {
                            firmwareUrl = "";
                            verificationCode = "";
                            btnStartUpgrade.setEnabled(false);
                            tvUpgradeProgress.setText(getString(R.string.no_need_upgrade));
                            tvUpgradeProgress.setTextColor(getResources().getColor(R.color.red));
                        } else {
                            firmwareUrl = (res.data.url != null) ? res.data.url : "";
                            verificationCode = (res.data.code != null) ? res.data.code : "";

                            // 检查设备连接状态，如果设备仍然连接，启用升级按钮
                            if (usbDevice != null && usbDeviceConnection != null && !isUpgrading && !isUpgradeCompleted) {
                                try {
                                    boolean otaUtilConnected = (otaUtil != null && otaUtil.isConnected());
                                    boolean hasVerificationCode = (verificationCode != null && !verificationCode.isEmpty());
                                    btnStartUpgrade.setEnabled(otaUtilConnected && hasVerificationCode);
                                    Log.d(TAG, "检查固件版本后 - 连接状态: " + otaUtilConnected + 
                                              ", 验证码: " + hasVerificationCode + 
                                              ", 升级按钮可用: " + (otaUtilConnected && hasVerificationCode));
                                } catch (Exception e) {
                                    Log.e(TAG, "检查连接状态失败: " + e.getMessage());
                                    btnStartUpgrade.setEnabled(false);
                                }
                            } else {
                                btnStartUpgrade.setEnabled(false);
                            }
                        }

                    } else {
                        boolean noNeedUpgrade = shouldShowNoUpgrade(res.msg);
                        displayLatestVersion(res.msg, noNeedUpgrade);
                        clearFirmwareInfo();
                        btnStartUpgrade.setEnabled(false);
                    }
                });
            }

            @Override
            public void onCloudError(int code, String msg) {
                mainHandler.post(() -> {
                    isCheckingFirmware = false;
                    if (!isUpgrading) {
                        btnCheckFirmware.setEnabled(true);
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    
                    // A cloud error whose text says the firmware is already the newest is shown as
                    // no upgrade needed. In every case the URL and code are cleared and an error
                    // dialog is shown.
                    boolean noNeedUpgrade = shouldShowNoUpgrade(msg);
                    displayLatestVersion(msg, noNeedUpgrade);
                    clearFirmwareInfo();
                    btnStartUpgrade.setEnabled(false);
                    
                    Log.e(TAG, "检查固件版本API请求失败 - code: " + code + ", msg: " + msg);
                    TipDialog.show("检查固件失败: " + msg, WaitDialog.TYPE.ERROR);
                });
            }
        });
    }

    /**
     * Returns 1, -1 or 0 by comparing dot-separated numeric parts. Leading and trailing spaces and
     * one leading V or v are dropped first. Missing, empty or non-numeric parts count as 0. For
     * example, ("V1.10", "1.9") gives 1 because 10 > 9; ("1.2", "1.2.0") gives 0; ("1.2a", "1.2")
     * gives -1 because "2a" fails to parse and becomes 0.
     */
    private int compareVersion(String version, String currentVersion) {
        if (version == null || version.trim().isEmpty()) {
            version = "0.0";
        }
        if (currentVersion == null || currentVersion.trim().isEmpty()) {
            currentVersion = "0.0";
        }
        
        version = version.trim();
        currentVersion = currentVersion.trim();
        
        if (version.startsWith("V") || version.startsWith("v")) {
            version = version.substring(1);
        }
        if (currentVersion.startsWith("V") || currentVersion.startsWith("v")) {
            currentVersion = currentVersion.substring(1);
        }
        
        String[] apiParts = version.split("\\.");
        String[] currentParts = currentVersion.split("\\.");
        
        int maxLength = Math.max(apiParts.length, currentParts.length);
        
        for (int i = 0; i < maxLength; i++) {
            int apiPart = 0;
            int currentPart = 0;
            
            try {
                apiPart = (i < apiParts.length && !apiParts[i].trim().isEmpty()) 
                    ? Integer.parseInt(apiParts[i].trim()) 
                    : 0;
            } catch (NumberFormatException e) {
                apiPart = 0;
            }

            try {
                currentPart = (i < currentParts.length && !currentParts[i].trim().isEmpty()) 
                    ? Integer.parseInt(currentParts[i].trim()) 
                    : 0;
            } catch (NumberFormatException e) {
                currentPart = 0;
            }
            
            if (apiPart > currentPart) {
                return 1;
            } else if (apiPart < currentPart) {
                return -1;
            }
        }
        
        return 0;
    }

    /**
     * Only shows the warning dialog. The full set of checks and the actual start happen in
     * performUpgrade once the user agrees.
     */
    private void startUpgrade() {
        if (otaUtil == null || !otaUtil.isConnected()) {
            Toast.makeText(this, getString(R.string.usb_current_no_device), Toast.LENGTH_SHORT).show();
            return;
        }

        if (firmwareUrl == null || firmwareUrl.isEmpty()) {
            Toast.makeText(this, "请先检查新固件", Toast.LENGTH_SHORT).show();
            return;
        }

        showProtocolDialog();
    }

    private void showProtocolDialog() {
        // Agreeing runs performUpgrade before the dialog is dismissed. The agreement and privacy
        // links open other screens and leave the dialog in place.
        protocolDialog = new ProtocolDialog(this,
                getString(R.string.warning),
                getString(R.string.upgrade_warning),
                getString(R.string.ota_update_now),
                getString(R.string.ota_update_cancel),
                new ProtocolDialog.ProtocolDialogListener() {
                    @Override
                    public void onAgree() {
                        performUpgrade();
                        protocolDialog.dismiss();
                    }

                    @Override
                    public void onDisagree() {
                        protocolDialog.dismiss();
                    }

                    @Override
                    public void onUserAgreementClick() {
                        gotoNewUI(com.cynevan.musicbox.ui.mine.UserProtocolActivity.class, false);
                    }

                    @Override
                    public void onPrivacyPolicyClick() {
                        gotoNewUI(com.cynevan.musicbox.ui.mine.PrivacyProtocolActivity.class, false);
                    }
                });
        protocolDialog.show();
    }

    /**
     * Re-checks everything at the moment of agreement: URL, code, the utility, the connection, the
     * device type and permission. It then passes the device to the SDK and starts the upgrade. The
     * latest version is saved first, so completion can show it even after the firmware fields are
     * cleared.
     */
    private void performUpgrade() {
        if (firmwareUrl == null || firmwareUrl.isEmpty()) {
            Toast.makeText(this, "固件URL为空，无法升级", Toast.LENGTH_SHORT).show();
            return;
        }

        if (verificationCode == null || verificationCode.isEmpty()) {
            Toast.makeText(this, "验证码为空，无法升级", Toast.LENGTH_SHORT).show();
            return;
        }

        if (otaUtil == null) {
            Toast.makeText(this, "OTA工具未初始化", Toast.LENGTH_SHORT).show();
            return;
        }

        if (latestVersion != null && !latestVersion.isEmpty()) {
            savedLatestVersion = latestVersion;
        } else {
            savedLatestVersion = "";
        }
        
        isRescueMode = false;
        Log.d(TAG, "开始普通升级，保存最新版本号: " + savedLatestVersion);

        try {
            MBConnection connection = getValidDeviceConnection();
            if (connection == null) {
                Toast.makeText(this, getString(R.string.usb_current_no_device), Toast.LENGTH_SHORT).show();
                Log.w(TAG, "设备未连接，无法开始升级");
                return;
            }
            usbDevice = connection.usbDevice;
            usbDeviceConnection = connection.usbDeviceConnection;
            updateDeviceTypeByPidVid(
                    usbDevice.getVendorId(),
                    usbDevice.getProductId()
            );
            
            Log.d(TAG, "执行升级前，设置设备类型: " + deviceType + 
                      " (PID: 0x" + Integer.toHexString(usbDevice.getProductId()) + 
                      ", VID: 0x" + Integer.toHexString(usbDevice.getVendorId()) + ")");
            
            if (!hasUsbPermission(usbDevice)) {
                Toast.makeText(this, getString(R.string.usb_unauthorized), Toast.LENGTH_SHORT).show();
                Log.w(TAG, "USB设备没有权限，无法开始升级");
                return;
            }

            // If the last call was less than 2 s ago, this is skipped by the debounce but still
            // counts as success.
            boolean handleSuccess = callHandleUsbConnected(usbDevice, usbDeviceConnection, deviceType);
            if (!handleSuccess) {
                Log.e(TAG, "调用handleUsbConnected失败，设备类型: " + deviceType);
                Toast.makeText(this, "设备连接失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            }

            if (otaUtil == null || !otaUtil.isConnected()) {
                Toast.makeText(this, getString(R.string.usb_current_no_device), Toast.LENGTH_SHORT).show();
                return;
            }

            // On API levels below 26 nothing starts and no state changes, so the page stays idle
            // without a message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                otaUtil.startFirmwareUpgrade(firmwareUrl, verificationCode);

                // Set only after the start call returns. If startFirmwareUpgrade throws,
                // isUpgrading stays false and the catch below re-enables the buttons.
                setUpgradingState();
            }

        } catch (Exception e) {
            Log.e(TAG, "开始升级失败: " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(this, "开始升级失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();

            btnStartUpgrade.setEnabled(true);
            btnCheckFirmware.setEnabled(true);
            // Runs after both buttons are forced on, so the start button ends up with whatever the
            // normal connection and code rules decide.
            updateDeviceStatus(usbDevice != null && usbDeviceConnection != null);
        }
    }

    /**
     * The subscriber uses EventBus's default posting thread, so every branch hops to the main
     * handler before it touches views or flags.
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        switch (event.what) {
            // 事件10：标记未连接并尝试建立 OTA 所需的连接
            case DeviceEvent.EVENT_DEVICE_NO_PERMISSION: {
                mainHandler.post(() -> {
                    updateDeviceStatus(false);
                    requestUsbPermissionForOta();
                });
            }
            break;
            // 注意：OTA页面主动开启连接获取版本时，会发送此事件，在此判断连接状态等信息
            case DeviceEvent.EVENT_DEVICE_CONNECTED: {
                // Re-reads the manager's connection when the runnable runs, not when the event was
                // posted, so a device that has gone by then is shown as not connected.
                mainHandler.post(() -> {
                    MBConnection connection = getValidDeviceConnection();
                    if (connection != null) {
                        // 在更新 usbDevice 之前，先比较设备 ID 是否发生变化
                        boolean isDifferentDevice = (usbDevice == null) || 
                                (usbDevice.getVendorId() != connection.usbDevice.getVendorId() || 
                                 usbDevice.getProductId() != connection.usbDevice.getProductId());

                        long currentTime = System.currentTimeMillis();
                        // 如果正在处理或已经处理过相同设备的连接，跳过重复处理
                        if ((isHandlingDeviceConnection && !isDifferentDevice) || 
                            (isUpgrading && !isDifferentDevice) || 
                            isReadingVersionAfterUpgrade ||
                            (!isDifferentDevice && (currentTime - lastHandleUsbConnectedTime) < HANDLE_USB_CONNECTED_INTERVAL_MS)) {
                            return;
                        }
                        
                        isHandlingDeviceConnection = true;
                        usbDevice = connection.usbDevice;
                        usbDeviceConnection = connection.usbDeviceConnection;
                        updateDeviceTypeByPidVid(
                                usbDevice.getVendorId(),
                                usbDevice.getProductId()
                        );

                        if (hasUsbPermission(usbDevice)) {
                            boolean handleSuccess = callHandleUsbConnected(usbDevice, usbDeviceConnection, deviceType);
                            if (handleSuccess) {
                                // Stamped with the time this event was received, which is slightly
                                // earlier than the stamp callHandleUsbConnected wrote.
                                lastHandleUsbConnectedTime = currentTime;
                                updateDeviceStatus(true);
                                // 设备就绪后主动读一次当前版本号（已有则不再读）
                                scheduleReadCurrentDeviceVersion();
                            }
                        } else {
                            updateDeviceStatus(false);
                            requestUsbPermissionForOta();
                        }
                    } else {
                        updateDeviceStatus(false);
                    }
                    isHandlingDeviceConnection = false;
                });
            }
            break;
            case DeviceEvent.EVENT_DEVICE_DETACHED: {
                mainHandler.post(() -> {
                    // The latest version and firmware fields are kept, so reconnecting the same
                    // device allows an upgrade without checking again.
                    usbDevice = null;
                    usbDeviceConnection = null;
                    updateDeviceStatus(false);
                    btnStartUpgrade.setEnabled(false);

                    // 保留最新版本号等信息，只重置升级进度为未开始（除非正在升级中或已完成）
                    if (!isUpgrading && !isUpgradeCompleted) {
                        resetUpgradeProgress();
                    }
                });
            }
            break;
        }
    }

    @Override
    public void onProgressUpdate(int progress) {
        mainHandler.post(() -> {
            tvUpgradeProgress.setText(progress + "%");
            tvUpgradeProgress.setTextColor(getResources().getColor(R.color.orange));
            progressBarUpgrade.setProgress(progress);
        });
    }

    @Override
    public void onOtaCompleted(boolean success, String errorMessage) {
        mainHandler.post(() -> {
            isUpgrading = false;
            isUpgradeCompleted = true;
            btnCheckFirmware.setEnabled(true);
            btnStartUpgrade.setEnabled(false);
            // isUpgradeCompleted is already true here, so this refresh keeps the start button off.
            updateDeviceStatus(usbDevice != null && usbDeviceConnection != null);

            if (success) {
                tvUpgradeProgress.setText(getString(R.string.upgrade_complete));
                tvUpgradeProgress.setTextColor(getResources().getColor(R.color.red));
                progressBarUpgrade.setProgress(100);
                TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);

                if (isRescueMode) {
                    Log.d(TAG, "救砖完成，开始读取设备版本号");
                    String savedVersion = savedLatestVersion;
                    clearFirmwareInfo();
                    
                    if (savedVersion != null && !savedVersion.isEmpty()) {
                        applyUpgradedToLatestState(savedVersion);
                        tvLatestVersion.setText(getString(R.string.str_upgrade_already_newest));
                        // Cleared because the version is already known. That stops
                        // onDeviceConnected from scheduling a post-upgrade read, and it lets
                        // updateDeviceStatus run its normal rules.
                        isUpgradeCompleted = false;
                        updateDeviceStatus(true);
                    } else {
                        // isUpgradeCompleted stays true on this path until the read ends, so an
                        // onDeviceConnected during the wait can also request a read. The re-entry
                        // guard turns the later call away.
                        mainHandler.postDelayed(() -> {
                            if (isActivityValid()) {
                                readDeviceVersionAfterUpgrade();
                            }
                        }, 3000);
                    }
                } else {
                    String savedVersion = savedLatestVersion;
                    clearFirmwareInfo();
                    
                    if (savedVersion != null && !savedVersion.isEmpty()) {
                        Log.d(TAG, "普通升级完成，更新当前版本号为最新版本: " + savedVersion);
                        applyUpgradedToLatestState(savedVersion);
                        isUpgradeCompleted = false;
                        updateDeviceStatus(true);
                    } else {
                        Log.w(TAG, "普通升级完成，但没有保存的版本号，读取设备版本号");
                        mainHandler.postDelayed(() -> {
                            if (isActivityValid()) {
                                readDeviceVersionAfterUpgrade();
                            }
                        }, 3000);
                    }
                }
                isRescueMode = false;
            } else {
                String errorMsg = (errorMessage != null) ? errorMessage : "未知错误";
                tvUpgradeProgress.setText(getString(R.string.upgrade_failed));
                tvUpgradeProgress.setTextColor(getResources().getColor(R.color.red));
                progressBarUpgrade.setProgress(0);
                TipDialog.show("升级失败: " + errorMsg, WaitDialog.TYPE.ERROR);
                isUpgradeCompleted = false;
                isRescueMode = false;
            }
        });
    }

    @Override
    public void onDeviceConnected(int deviceType, int initDeviceType) {
        mainHandler.post(() -> {
            updateDeviceStatus(true);
            if (isUpgradeCompleted && !isReadingVersionAfterUpgrade) {
                mainHandler.postDelayed(() -> readDeviceVersionAfterUpgrade(), 5000);
            }
        });
    }

    /**
     * Reads the version after an upgrade through a chain of delayed steps. It retries the
     * connection with 2 s gaps, then waits 3 s and reopens the device with the OTA flag lowered.
     * After another 3 s it checks the link, then reads by scheme: KT1213 through the SDK, KT
     * through WPKTDataSender, or otherwise through AppManager after a further 3 s.
     * versionReadRetryCount is incremented by every retrying stage. With the limit of 3, the
     * fourth failing attempt ends the read, for example counts 1, 2 and 3 followed by a give-up.
     */
    private void readDeviceVersionAfterUpgrade() {
        if (isReadingVersionAfterUpgrade) {
            return;
        }
        
        isReadingVersionAfterUpgrade = true;
        
        MBConnection connection = getValidDeviceConnection();
        if (connection == null) {
            // This early stage does not touch the OTA flag; the give-up below sets it to true.
            if (versionReadRetryCount < 3) {
                versionReadRetryCount++;
                mainHandler.postDelayed(() -> {
                    isReadingVersionAfterUpgrade = false;
                    readDeviceVersionAfterUpgrade();
                }, 2000);
                return;
            } else {
                Log.e(TAG, "升级后读取版本号失败，已达到最大重试次数");
                versionReadRetryCount = 0;
                resetVersionReadState(true);
                return;
            }
        }

        Log.d(TAG, "开始读取升级后的版本号...");

        // 延迟后临时取消OTA页面激活标志，让MBDeviceManager打开设备并读取版本号
        mainHandler.postDelayed(() -> {
            if (!isActivityValid()) {
                Log.w(TAG, "Activity已关闭，取消版本读取");
                resetVersionReadState(true);
                return;
            }
            
            Log.d(TAG, "临时取消OTA页面激活标志，让MBDeviceManager正常打开设备");
            // Captured before lowering the flag. Every exit after this point restores this value
            // instead of assuming true.
            boolean otaPageActiveBeforeEvent = MBDeviceManager.isOtaPageActive();
            MBDeviceManager.setOtaPageActive(false);
            // 主动确保设备连接
            MBDeviceManager.getInstance().findAndOpenMBDeviceIfExist();
            
            // 延迟一段时间等待设备连接和AppManager处理完成
            mainHandler.postDelayed(() -> {
                // 检查Activity是否还存活
                if (!isActivityValid()) {
                    Log.w(TAG, "Activity已关闭，取消版本读取");
                    MBDeviceManager.setOtaPageActive(otaPageActiveBeforeEvent);
                    resetVersionReadState(otaPageActiveBeforeEvent);
                    return;
                }
                
            // 检查设备连接状态
            Log.d(TAG, "检查设备连接状态...");
            // Needs an open link (isConnected), not just the objects that getValidDeviceConnection
            // checks.
            MBConnection checkConnection = MBDeviceManager.getInstance().getDevCon();
            if (checkConnection == null || !checkConnection.isConnected()) {
                MBDeviceManager.setOtaPageActive(otaPageActiveBeforeEvent);
                if (versionReadRetryCount < 3) {
                    versionReadRetryCount++;
                    mainHandler.postDelayed(() -> {
                        isReadingVersionAfterUpgrade = false;
                            readDeviceVersionAfterUpgrade();
                        }, 2000);
                        return;
                    } else {
                        Log.e(TAG, "升级后读取版本号失败，已达到最大重试次数");
                        versionReadRetryCount = 0;
                    resetVersionReadState(otaPageActiveBeforeEvent);
                        return;
                    }
                }
                
                // 设备已连接，开始读取版本号
                ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
                // Without stored product info there is no scheme to choose a reader, so the read
                // ends without retrying.
                if (productInfo == null) {
                    resetVersionReadState(otaPageActiveBeforeEvent);
                    return;
                }
                String schemeNo = productInfo.getSchemeNo();
                
                // The scheme comes from the stored product info, not from the device's PID and VID
                // as in readCurrentDeviceVersionIfNeeded.
                if (schemeNo.equals("26") || schemeNo.equals("28") || schemeNo.equals("2801")) {
                readKT1213FirmwareVersion(version -> handleVersionReadSuccess(version, otaPageActiveBeforeEvent));
                } else if (schemeNo.equals("17") || schemeNo.equals("19") || schemeNo.equals("999") || 
                           schemeNo.equals("22") || schemeNo.equals("23") || schemeNo.equals("30")) {
                    try {
                        // WPKTDataSender needs the scheme as a number. A parse or initialisation
                        // failure ends the read without retrying.
                        int schemeNoInt = Integer.parseInt(schemeNo);
                        WPKTDataSender.getInstance().initConnection(checkConnection, schemeNoInt);
                    } catch (Exception e) {
                        Log.e(TAG, "初始化WPKTDataSender失败: " + e.getMessage());
                        resetVersionReadState(otaPageActiveBeforeEvent);
                        return;
                    }
                    
                    WPKTDataSender.getInstance().readKTDeviceVersion(new WPKTDataSender.OnDeviceVersionReadListener() {
                        @Override
                        public void onVersionRead(String version) {
                            mainHandler.post(() -> handleVersionReadSuccess(version, otaPageActiveBeforeEvent));
                        }

                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "升级后读取设备版本失败: " + error);
                            // An error from the KT reader ends the read without retrying and
                            // without updating the display.
                            resetVersionReadState(otaPageActiveBeforeEvent);
                        }
                    });
                } else {
                    Log.d(TAG, "读取CB设备版本号...");
                    // CB设备：延迟执行，确保AppManager已处理完连接
                    mainHandler.postDelayed(() -> {
                        // 再次检查Activity是否还存活
                        if (!isActivityValid()) {
                            Log.w(TAG, "Activity已关闭，取消版本读取");
                            MBDeviceManager.setOtaPageActive(otaPageActiveBeforeEvent);
                            resetVersionReadState(otaPageActiveBeforeEvent);
                            return;
                        }
                        
                        // 直接调用AppManager读取版本号（此时AppManager应该已经处理完连接）
                        Log.d(TAG, "调用AppManager读取固件版本...");
                        // Only the response to command 0x0C is handled. The reply must have result
                        // 0, at least 7 bytes, 0x4B as its first byte and 0x0C as its third.
                        AppManager.getInstance().readFwVersionWithRetry(3, new MBDataCallbackAdapter() {
                            @Override
                            public void onMBDataReadResult(int cmd, int result, byte[] data) {
                                if (cmd == 0x0C) {
                                    String versionStr = null;
                                    // A failed or short reply ends the read straight away. Retries
                                    // happen only when the reply is long enough but has the wrong
                                    // header or a zero version.
                                    if (result == 0 && data != null && data.length >= 7) {
                                        if (data.length >= 7 && data[0] == 0x4B && data[2] == 0x0C) {
                                            byte[] versionData = new byte[3];
                                            // The version is the three bytes at indexes 4, 5 and
                                            // 6.
                                            System.arraycopy(data, 4, versionData, 0, 3);
                                            
                                            if (versionData[0] != 0x00 || versionData[1] != 0x00 || versionData[2] != 0x00) {
                                                // The three bytes become a three-character string;
                                                // for instance, the ASCII bytes '1', '0', '5' give
                                                // "105".
                                                versionStr = new String(versionData);
                                            } else {
                                                // An all-zero version is treated as not ready yet.
                                                // The flag is restored, and after 3 s the whole
                                                // chain runs again while retries remain.
                                                if (versionReadRetryCount < 3) {
                                                    versionReadRetryCount++;
                                                    MBDeviceManager.setOtaPageActive(otaPageActiveBeforeEvent);
                                                    mainHandler.postDelayed(() -> {
                                                        isReadingVersionAfterUpgrade = false;
                                                        readDeviceVersionAfterUpgrade();
                                                    }, 3000);
                                                    return;
                                                } else {
                                                    Log.e(TAG, "升级后读取版本号返回000，已达到最大重试次数");
                                                    versionReadRetryCount = 0;
                                                    resetVersionReadState(otaPageActiveBeforeEvent);
                                                    return;
                                                }
                                            }
                                        } else {
                                            if (versionReadRetryCount < 3) {
                                                versionReadRetryCount++;
                                                MBDeviceManager.setOtaPageActive(otaPageActiveBeforeEvent);
                                                mainHandler.postDelayed(() -> {
                                                    isReadingVersionAfterUpgrade = false;
                                                    readDeviceVersionAfterUpgrade();
                                                }, 3000);
                                                return;
                                            } else {
                                                Log.e(TAG, "升级后读取版本号失败，已达到最大重试次数");
                                                versionReadRetryCount = 0;
                                                resetVersionReadState(otaPageActiveBeforeEvent);
                                                return;
                                            }
                                        }
                                    } else {
                                        Log.e(TAG, "升级后读取设备版本失败 - result: " + result + ", data length: " + (data != null ? data.length : 0));
                                        resetVersionReadState(otaPageActiveBeforeEvent);
                                        return;
                                    }
                                    
                                    final String finalVersionStr = versionStr;
                                    mainHandler.post(() -> {
                                        Log.d(TAG, "成功读取到版本号: " + finalVersionStr);
                                        handleVersionReadSuccess(finalVersionStr, otaPageActiveBeforeEvent);
                                    });
                                }
                            }
                        });
                    }, 3000);
                }
            }, 3000);
        }, 3000);
    }

    /**
     * 进入 OTA 页面后延迟主动读取当前版本号
     */
    private void scheduleReadCurrentDeviceVersion() {
        // Called after each successful device hand-off. The guards in
        // readCurrentDeviceVersionIfNeeded stop repeated schedules from starting a second read or
        // replacing a known version.
        mainHandler.postDelayed(() -> readCurrentDeviceVersionIfNeeded(), 2000);
    }

    /** KT 方案号判断 */
    private boolean isKtSchemeNo(String sn) {
        // A null argument returns false, because the literals are the receivers. Scheme "30"
        // counts as KT here even though updateDeviceTypeBySchemeNo gives it its own type.
        return "17".equals(sn) || "19".equals(sn) || "999".equals(sn) || "22".equals(sn)
                || "23".equals(sn) || "30".equals(sn);
    }

    /** 方案号是否 KT1213/MT2000（接入 SDK 读取版本） */
    private boolean isKt1213Mt2000SchemeNo(String sn) {
        // The same three schemes that updateDeviceTypeBySchemeNo maps to type 5.
        return "26".equals(sn) || "28".equals(sn) || "2801".equals(sn);
    }

    /**
     * 通过 KT1213/MT2000 SDK 读取固件版本，结果在回调中返回。SDK 未初始化或未读到版本时回调 "v1.0" 兜底。
     */
    private void readKT1213FirmwareVersion(KT1213VersionReadListener listener) {
        // Without an SDK instance, the fallback "v1.0" is delivered through the main handler, so
        // the listener runs on the main thread on this path too.
        WpKT1213MT2000DeviceApi api = MBDeviceManager.getInstance().getKT1213MT2000Api();
        if (api == null) {
            Log.w(TAG, "KT1213/MT2000 SDK 未初始化，版本号按兜底 " + KT1213_DEFAULT_FW_VERSION + " 显示");
            mainHandler.post(() -> listener.onResult(KT1213_DEFAULT_FW_VERSION));
            return;
        }
        // The SDK call runs on a new thread. A non-zero result, a null version or a blank version
        // leaves the fallback in place, and the outcome is posted to the main thread.
        new Thread(() -> {
            // A one-element array serves as a mutable holder, because the anonymous callback can
            // only capture effectively final locals.
            final String[] versionRef = new String[]{null};
            api.readFirmwareVersion(new KT1213DeviceCallbackAdapter() {
                @Override
                public void onFirmwareVersionRead(int result, String version) {
                    if (result == 0 && version != null && !version.trim().isEmpty()) {
                        versionRef[0] = version.trim();
                    }
                }
            });
            String version = versionRef[0];
            if (version == null) {
                version = KT1213_DEFAULT_FW_VERSION;
            }
            Log.d(TAG, "KT1213/MT2000 版本读取结束: " + version);
            final String resultVersion = version;
            mainHandler.post(() -> listener.onResult(resultVersion));
        }).start();
    }

    /**
     * Receives the KT1213 version on the main thread. Both the post-upgrade read and the
     * current-version read use it.
     */
    private interface KT1213VersionReadListener {
        void onResult(String version);
    }

    /**
     * 设备在线但当前版本号为空时，主动读取一次当前版本（根据方案号分别走 CB/KT/KT1213 流程）
     */
    private void readCurrentDeviceVersionIfNeeded() {
        // Reads the version once, only when it is unknown, nothing else is in progress, and a
        // permitted device is present. The page is kept open throughout.
        if (!isActivityValid()) {
            return;
        }
        if (currentVersion != null && !currentVersion.isEmpty()) {
            return;
        }
        // Any upgrade, rescue or other version read blocks this read, so two readers never reopen
        // the device at the same time.
        if (isRescueMode || isUpgrading || isUpgradeCompleted || isReadingCurrentVersion || isReadingVersionAfterUpgrade) {
            return;
        }
        MBConnection connection = getValidDeviceConnection();
        if (connection == null || !hasUsbPermission(connection.usbDevice)) {
            return;
        }
        isReadingCurrentVersion = true;
        Log.d(TAG, "进入页面主动读取设备当前版本号...");
        // 临时关闭 OTA 激活，以便自动连接设备
        MBDeviceManager.setOtaPageActive(false);
        MBDeviceManager.getInstance().findAndOpenMBDeviceIfExist();
        // Waits 1.5 s for the manager to open the device. If the page has closed or the link is
        // not open, the read is abandoned and the flag set back to true.
        mainHandler.postDelayed(() -> {
            if (!isActivityValid()) {
                isReadingCurrentVersion = false;
                MBDeviceManager.setOtaPageActive(true);
                return;
            }
            MBConnection conn = MBDeviceManager.getInstance().getDevCon();
            if (conn == null || !conn.isConnected()) {
                Log.w(TAG, "读取当前版本号：设备未完整连接，放弃读取");
                isReadingCurrentVersion = false;
                MBDeviceManager.setOtaPageActive(true);
                return;
            }
            String schemeNo = "";
            // The scheme is looked up in the local product table by vendor and product ID first. A
            // failing query is logged and falls through.
            try {
                int pid = conn.usbDevice.getProductId();
                int vid = conn.usbDevice.getVendorId();
                com.cynevan.musicbox.data.Product product = AppManager.getInstance().getDb().productDao().getOne(vid, pid);
                if (product != null && product.schemeNo != null) {
                    schemeNo = product.schemeNo;
                }
            } catch (Exception e) {
                Log.w(TAG, "读取当前版本号：按PID/VID查询产品方案号失败: " + e.getMessage());
            }
            // Falls back to the stored product info only when its IDs match the connected device.
            // If no scheme is found, the CB reader below is used.
            if (schemeNo.isEmpty()) {
                ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
                if (productInfo != null && productInfo.getProductId() == conn.usbDevice.getProductId()
                        && productInfo.getVendorId() == conn.usbDevice.getVendorId() && productInfo.getSchemeNo() != null) {
                    schemeNo = productInfo.getSchemeNo();
                }
            }
            Log.d(TAG, "读取当前版本号：PID: 0x" + Integer.toHexString(conn.usbDevice.getProductId())
                    + ", VID: 0x" + Integer.toHexString(conn.usbDevice.getVendorId())
                    + ", 方案号: " + schemeNo
                    + ", 通道: " + (isKt1213Mt2000SchemeNo(schemeNo) ? "KT1213" : (isKtSchemeNo(schemeNo) ? "KT" : "CB")));

            if (isKt1213Mt2000SchemeNo(schemeNo)) {
                // KT1213/MT2000 方案：通过 SDK 读取版本号
                readKT1213FirmwareVersion((String version) -> onCurrentVersionRead(version));
            } else if (isKtSchemeNo(schemeNo)) {
                try {
                    int schemeNoInt = Integer.parseInt(schemeNo);
                    // WPKTDataSender has to be bound to this connection and scheme before
                    // readKTDeviceVersion is called. A failure here gives up and restores the
                    // flag.
                    WPKTDataSender.getInstance().initConnection(conn, schemeNoInt);
                } catch (Exception e) {
                    Log.e(TAG, "读取当前版本号：初始化WPKTDataSender失败: " + e.getMessage());
                    isReadingCurrentVersion = false;
                    MBDeviceManager.setOtaPageActive(true);
                    return;
                }
                WPKTDataSender.getInstance().readKTDeviceVersion(new WPKTDataSender.OnDeviceVersionReadListener() {
                    @Override
                    public void onVersionRead(String version) {
                        mainHandler.post(() -> onCurrentVersionRead(version));
                    }

                    @Override
                    public void onError(String error) {
                        Log.e(TAG, "读取当前版本号失败(KT): " + error);
                        mainHandler.post(() -> onCurrentVersionRead(null));
                    }
                });
            } else {
                // CB 方案：通过 AppManager 读取
                AppManager.getInstance().readFwVersionWithRetry(3, new MBDataCallbackAdapter() {
                    @Override
                    public void onMBDataReadResult(int cmd, int result, byte[] data) {
                        // Other command replies are ignored. A reply with a bad header, an error
                        // result or an all-zero version is passed on as null, with no retry.
                        if (cmd != 0x0C) return;
                        String versionStr = null;
                        if (result == 0 && data != null && data.length >= 7 && data[0] == 0x4B && data[2] == 0x0C) {
                            byte[] versionData = new byte[3];
                            System.arraycopy(data, 4, versionData, 0, 3);
                            if (versionData[0] != 0x00 || versionData[1] != 0x00 || versionData[2] != 0x00) {
                                versionStr = new String(versionData);
                            }
                        }
                        if (versionStr == null) {
                            Log.e(TAG, "读取当前版本号失败(CB) - result: " + result + ", data length: " + (data != null ? data.length : 0));
                        }
                        final String resultVersion = versionStr;
                        mainHandler.post(() -> onCurrentVersionRead(resultVersion));
                    }
                });
            }
        }, 1500);
    }

    private void onCurrentVersionRead(String version) {
        // Sets the OTA flag to true unconditionally, unlike resetVersionReadState, which restores
        // a captured value. A null or empty version leaves the display as it was.
        isReadingCurrentVersion = false;
        // 恢复 OTA 页面激活标志
        MBDeviceManager.setOtaPageActive(true);
        if (!isActivityValid()) {
            return;
        }
        if (version != null && !version.isEmpty()) {
            Log.d(TAG, "进入页面读取当前版本号成功: " + version);
            currentVersion = version;
            tvCurrentVersion.setText(version);
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_VERSION_UPDATED, currentVersion));
        }
    }

    @Override
    public void onRescue(String pidStr, String vidStr) {
        mainHandler.post(() -> {
            // A second rescue report during a rescue or an upgrade is dropped, so the flash is not
            // started twice.
            if (isRescueMode || isUpgrading) {
                Log.d(TAG, "救砖/升级已在进行中，忽略重复的 onRescue 回调 (pid=" + pidStr + ", vid=" + vidStr + ")");
                return;
            }
            
            // For example, the decimal text "1234" becomes "0x04D2", and "0x04d2" gives the same
            // result.
            String pid = formatPidVid(pidStr);
            String vid = formatPidVid(vidStr);
            
            CloudAPI.getInstance().checkFirmwareVersion(pid, vid, "0.1",
                    new OnCloudListener<FirmwareCheckRes>() {
                        @Override
                        public void onCloudResponse(FirmwareCheckRes res) {
                            mainHandler.post(() -> {
                                if (res.code == 0 && res.data != null && res.data.url != null && !res.data.url.isEmpty()) {
                                    String rescUrl = res.data.url;
                                    String verifyCode = (res.data.code != null) ? res.data.code : "";
                                    
                                    savedLatestVersion = (res.data.version != null && !res.data.version.isEmpty()) 
                                        ? res.data.version : "";
                                    latestVersion = savedLatestVersion;
                                    
                                    if (otaUtil != null) {
                                        try {
                                            // Set before the call so that completion picks the
                                            // rescue branch. The catch block clears it again if
                                            // rescue throws, and setUpgradingState then never
                                            // runs.
                                            isRescueMode = true;
                                            Log.d(TAG, "开始救砖模式，设备类型: " + deviceType);
                                            otaUtil.rescue(rescUrl, verifyCode, deviceType);
                                            setUpgradingState();
                                        } catch (Exception e) {
                                            isRescueMode = false;
                                            Log.e(TAG, "救砖：调用otaUtil.rescue()失败: " + e.getMessage());
                                            e.printStackTrace();
                                            TipDialog.show("救砖失败: " + e.getMessage(), WaitDialog.TYPE.ERROR);
                                        }
                                    } else {
                                        Log.e(TAG, "救砖：otaUtil为null，无法调用rescue()");
                                        TipDialog.show("OTA工具未初始化", WaitDialog.TYPE.ERROR);
                                    }
                                } else {
                                    String errorMsg = (res.msg != null && !res.msg.isEmpty()) 
                                        ? res.msg : "获取救砖固件失败";
                                    Log.e(TAG, "救砖：获取固件信息失败 - code: " + res.code + ", msg: " + errorMsg);
                                    TipDialog.show(errorMsg, WaitDialog.TYPE.ERROR);
                                }
                            });
                        }

                        @Override
                        public void onCloudError(int code, String msg) {
                            mainHandler.post(() -> {
                                String errorMsg = (msg != null && !msg.isEmpty()) ? msg : "获取救砖固件失败";
                                Log.e(TAG, "救砖：API请求失败 - code: " + code + ", msg: " + errorMsg);
                                TipDialog.show(errorMsg, WaitDialog.TYPE.ERROR);
                            });
                        }
                    });
        });
    }

    @Override
    public void onDeviceDisconnected() {
        mainHandler.post(() -> {
            if (!isActivityValid()) {
                return;
            }
            
            usbDevice = null;
            usbDeviceConnection = null;

            // 重置连接防抖时间
            lastHandleUsbConnectedTime = 0;
            
            if (!isUpgradeCompleted) {
                updateDeviceStatus(false);
                btnStartUpgrade.setEnabled(false);
                Toast.makeText(this, getString(R.string.disconnected), Toast.LENGTH_SHORT).show();
            }
            
            // Progress from an upgrade that is running or just finished is kept on screen; only an
            // idle page goes back to the not-started state.
            if (!isUpgrading && !isUpgradeCompleted) {
                resetUpgradeProgress();
            }

            mainHandler.postDelayed(() -> {
                if (!isActivityValid()) {
                    return;
                }
                checkDeviceConnection();
            }, 500);
        });
    }
}
