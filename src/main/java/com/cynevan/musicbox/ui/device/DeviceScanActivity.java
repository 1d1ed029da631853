/*
 * Lists attached USB devices and nearby BLE devices (BP1532, DAH8972, Cube01) in one list, and
 * opens DeviceHomeActivity once the tapped device is connected. USB entries are rebuilt from
 * MBDeviceManager and then filled in with names and images from CloudAPI. BLE entries come from
 * the three managers' scan callbacks and are appended after the USB entries. A tap either opens
 * the device at once or starts a connection, remembered in pendingConnectItem. The LiveData
 * connection state from DeviceStateViewModel later opens the home page or clears that pending
 * item. Permission requests run a stored action after the user answers.
 */
package com.cynevan.musicbox.ui.device;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.data.api.bean.ProductInfoRes;
import com.cynevan.musicbox.manager.device.DeviceStateRepository;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.MBDevice;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.manager.device.bp1532.BlePermissionHelper;
import com.cynevan.musicbox.manager.device.bp1532.Bp1532BleManager;
import com.cynevan.musicbox.manager.device.cube01.Cube01BleManager;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.cynevan.musicbox.ui.device.adapter.DeviceScanItemAdapter;
import com.cynevan.musicbox.ui.device.view.DeviceItem;
import com.cynevan.musicbox.ui.device.viewmodel.DeviceStateViewModel;
import com.cynevan.musicbox.util.DeviceNameUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备选择页面（扫描设备列表）。
 * USB 设备与 BLE 设备（BP1532 / DAH8972 / Cube01）均以平铺列表展示。
 */
public class DeviceScanActivity extends BaseActivity {

    private RecyclerView rvDeviceGrid;
    private Button btnScanBle;

    /**
     * Shown list kept in a fixed order: USB items first, in the same order as usbDeviceList, then
     * BLE items. Index i below usbDeviceList.size() always refers to usbDeviceList.get(i).
     */
    private final List<DeviceItem> deviceItemList = new ArrayList<>();
    /**
     * Parallel to the USB part of deviceItemList, so a list position can be turned back into its
     * UsbDevice.
     */
    private final List<UsbDevice> usbDeviceList   = new ArrayList<>();

    /** 已扫描到的 BLE 设备列表 */
    private final List<DeviceItem> bleDeviceList  = new ArrayList<>();

    private DeviceScanItemAdapter deviceItemAdapter;
    private TextView tvEmpty;

    /**
     * Set when a connection is started from this page and read by onConnectionStateChanged, which
     * opens that item's home page on CONNECTED. Only one item is held, so a later tap replaces an
     * earlier one.
     */
    private DeviceItem pendingConnectItem = null;

    /**
     * Only one action is held; a second permission request made before the result arrives replaces
     * the first action.
     */
    private Runnable pendingPermissionAction = null;
    private final ActivityResultLauncher<String[]> blePermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    permissions -> {
                        // The action is taken and cleared before it runs, so a denied request
                        // drops it and a rerun that asks again can store a new one.
                        Runnable action = pendingPermissionAction;
                        pendingPermissionAction = null;
                        // Checks the helper rather than the result map, so the action runs only
                        // when all permissions the helper needs are held, whatever this dialog
                        // returned.
                        if (BlePermissionHelper.hasPermissions(this)) {
                            if (action != null) action.run();
                        } else {
                            if (!isFinishing() && !isDestroyed())
                                TipDialog.show(
                                        getString(R.string.ble_permission_required),
                                        WaitDialog.TYPE.WARNING,
                                        1500);
                        }
                    }
            );

    // ===== BP1532 扫描回调（Scheme 25）=====
    private final Bp1532BleManager.ScanCallback bpScanCallback = new Bp1532BleManager.ScanCallback() {
        @Override
        public void onDeviceFound(String address, String name, int rssi) {
            // Posted to the UI thread because addBleDevice changes the adapter's list; rssi is not
            // used.
            runOnUiThread(() -> addBleDevice(address, name, "25"));
        }

        @Override
        public void onScanFinished() {
            // The button goes back to its idle text only when none of the three managers is still
            // scanning.
            runOnUiThread(() -> resetScanButtonTextIfAllStopped());
        }

        @Override
        public void onScanError(int errorCode) {
            runOnUiThread(() -> onBleScanError("BP1532", errorCode));
        }
    };

    // ===== DAH8972 扫描回调（Scheme 29）=====
    private final Dah8972BleManager.ScanCallback dahScanCallback = new Dah8972BleManager.ScanCallback() {
        @Override
        public void onDeviceFound(String address, String name, int rssi) {
            runOnUiThread(() -> addBleDevice(address, name, "29"));
        }

        @Override
        public void onScanFinished() {
            runOnUiThread(() -> resetScanButtonTextIfAllStopped());
        }

        @Override
        public void onScanError(int errorCode) {
            runOnUiThread(() -> onBleScanError("DAH8972", errorCode));
        }
    };

    // ===== Cube01 扫描回调（Scheme CB）=====
    private final Cube01BleManager.ScanCallback cube01ScanCallback = new Cube01BleManager.ScanCallback() {
        @Override
        public void onDeviceFound(String address, String name, int rssi) {
            runOnUiThread(() -> addBleDevice(address, name, "CB"));
        }

        @Override
        public void onScanFinished() {
            runOnUiThread(() -> resetScanButtonTextIfAllStopped());
        }

        @Override
        public void onScanError(int errorCode) {
            runOnUiThread(() -> onBleScanError("Cube01", errorCode));
        }
    };

    /** 任一扫描回调报错时统一处理：蓝牙关闭或缺少权限时弹窗，其余记录日志 */
    private void onBleScanError(String tag, int errorCode) {
        // Runs before the finishing check; resetScanButtonText does its own check, so the button
        // is never touched on a closing page.
        resetScanButtonTextIfAllStopped();
        if (isFinishing() || isDestroyed()) return;
        if (errorCode == -2) {
            TipDialog.show(getString(R.string.ble_bluetooth_off), WaitDialog.TYPE.WARNING, 1500);
        } else if (errorCode == -1) {
            TipDialog.show(getString(R.string.ble_permission_required), WaitDialog.TYPE.WARNING, 1500);
        } else {
            com.cynevan.musicbox.manager.device.LogUtil.e(tag + " 扫描失败 code=" + errorCode);
        }
    }

    // ===== 生命周期 =====
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel is scoped to this activity and its observers follow its lifecycle, so
        // neither callback runs after destroy.
        DeviceStateViewModel vm = new ViewModelProvider(this).get(DeviceStateViewModel.class);
        vm.getConnectionState().observe(this, this::onConnectionStateChanged);
        // Any attach event rebuilds the whole list and fetches product info again.
        vm.getDeviceAttachedEvent().observe(this, event -> refreshDevices());
    }

    @Override
    protected void onDestroy() {
        // 退出页面时停止全部 BLE 扫描
        Bp1532BleManager.getInstance().stopScan();
        Dah8972BleManager.getInstance().stopScan();
        Cube01BleManager.getInstance().stopScan();
        WaitDialog.dismiss();
        super.onDestroy();
        pendingConnectItem = null;
        pendingPermissionAction = null;
    }

    // ===== BaseActivity 骨架实现 =====

    @Override
    public int getLayoutID() {
        return R.layout.activity_device_scan;
    }

    @Override
    public void initView() {
        titleBar.setTitle(getString(R.string.device_scan_title));
        titleBar.setRightIcon(null);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                DeviceScanActivity.this.finish();
            }

            @Override
            public void onTitleClick(TitleBar titleBar) {}
        });

        rvDeviceGrid = findViewById(R.id.rv_scan_device_grid);
        tvEmpty      = findViewById(R.id.tv_scan_empty);
        btnScanBle   = findViewById(R.id.btn_scan_ble);

        btnScanBle.setOnClickListener(v -> onScanBleButtonClick());

        rvDeviceGrid.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is given deviceItemList itself, so each change to that list must be followed
        // by a notify call.
        deviceItemAdapter = new DeviceScanItemAdapter(this, deviceItemList, this::onDeviceClick);
        rvDeviceGrid.setAdapter(deviceItemAdapter);
    }

    @Override
    public void initData() {
        // refreshDevices uses the adapter and views created in initView, so it must run after
        // initView.
        refreshDevices();
    }

    // ===== 设备列表管理 =====

    private void refreshDevices() {
        // Rebuilds the USB part from scratch and then appends the BLE items already found. For
        // example, with 2 USB and 1 BLE device, positions 0 and 1 are USB and position 2 is BLE.
        deviceItemList.clear();
        usbDeviceList.clear();
        List<UsbDevice> rawList = MBDeviceManager.getInstance().getAttachedSupportedDevices();
        usbDeviceList.addAll(rawList);
        for (UsbDevice usbDevice : usbDeviceList) {
            deviceItemList.add(buildDeviceItem(usbDevice, null));
        }
        deviceItemList.addAll(bleDeviceList);
        updateEmptyState();
        // A full refresh, because every position may have changed.
        deviceItemAdapter.notifyDataSetChanged();
        // Cloud lookups start only after the list is shown. Each item first shows its USB name and
        // is replaced when the product info arrives.
        for (int i = 0; i < usbDeviceList.size(); i++) {
            fetchProductInfoForIndex(i, usbDeviceList.get(i));
        }
    }

    private void fetchProductInfoForIndex(int position, UsbDevice usbDevice) {
        CloudAPI.getInstance().getProductInfo(
                usbDevice.getProductId(), usbDevice.getVendorId(),
                new OnCloudListener<ProductInfoRes>() {
                    @Override public void onCloudResponse(ProductInfoRes res) {
                        // Only a response with code 0 is used. Any other response passes null, and
                        // updateItem then ignores it.
                        ProductInfo info = (res != null && res.code == 0) ? res.data : null;
                        updateItem(position, usbDevice, info);
                    }
                    // Errors are ignored; the item keeps the name taken from the USB device.
                    @Override public void onCloudError(int resultCode, String errorMsg) {}
                }
        );
    }

    private void updateItem(int position, UsbDevice usbDevice, ProductInfo info) {
        // A reply can arrive after the page closed or after the list was rebuilt, so each check
        // below drops replies that no longer fit.
        if (isFinishing() || isDestroyed() || info == null) return;
        if (position < 0 || position >= deviceItemList.size()) return;
        // Compares object identity: after a rebuild the list holds new UsbDevice objects, so a
        // reply for the old position 0 is dropped even if the same device is at position 0 again.
        if (position >= usbDeviceList.size() || usbDeviceList.get(position) != usbDevice) return;
        // The reply may come on another thread, so the list is changed on the UI thread and the
        // page state is checked again there.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            deviceItemList.set(position, buildDeviceItem(usbDevice, info));
            deviceItemAdapter.notifyItemChanged(position);
        });
    }

    private DeviceItem buildDeviceItem(UsbDevice usbDevice, ProductInfo info) {
        // The name comes from the cloud product title, then the USB product name, then the USB
        // device name. The image is the first image URL, or else the CDN URL.
        String deviceName = DeviceNameUtil.productTitle(info);
        String imageUrl   = null;
        if (info != null) {
            String[] urls = info.getImageUrls();
            if (urls != null && urls.length > 0) imageUrl = urls[0];
            if (imageUrl == null || imageUrl.isEmpty()) imageUrl = info.getCdnUrl();
        }
        if (deviceName == null || deviceName.isEmpty()) {
            deviceName = usbDevice.getProductName();
        }
        if (deviceName == null || deviceName.isEmpty()) {
            deviceName = usbDevice.getDeviceName();
        }
        // Matching uses only pid and vid, so two attached devices with the same pair both show as
        // connected.
        boolean isConnected = isConnectedDevice(usbDevice.getProductId(), usbDevice.getVendorId());
        String status = isConnected
                ? getString(R.string.device_home_connected)
                : getString(R.string.device_home_not_connected);

        return new DeviceItem(
                deviceName, status, imageUrl,
                usbDevice.getProductId(), usbDevice.getVendorId(), usbDevice.getDeviceName(),
                System.currentTimeMillis(), isConnected
        );
    }

    private boolean isConnectedDevice(int pid, int vid) {
        // Returns true whenever the manager reports a connection but gives no device object;
        // otherwise pid and vid must both match.
        if (!MBDeviceManager.getInstance().curDeviceIsConnected()) return false;
        MBDevice conn = MBDeviceManager.getInstance().getConnectedDevice();
        if (conn != null) return (conn.pid == pid && conn.vid == vid);
        return true;
    }

    private void updateEmptyState() {
        tvEmpty.setVisibility(deviceItemList.isEmpty() ? View.VISIBLE : View.GONE);
        rvDeviceGrid.setVisibility(deviceItemList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // ===== 点击事件 =====

    private void onDeviceClick(DeviceItem deviceItem) {
        // BLE items go to their own path; only USB items are looked up by index below.
        if (deviceItem.isBle()) {
            onBleDeviceClick(deviceItem);
            return;
        }
        int index = deviceItemList.indexOf(deviceItem);
        // indexOf depends on DeviceItem equality. An index at or past usbDeviceList.size() is not
        // a USB item and is ignored.
        if (index < 0 || index >= usbDeviceList.size()) return;

        UsbDevice usbDevice = usbDeviceList.get(index);

        if (isConnectedDevice(usbDevice.getProductId(), usbDevice.getVendorId())) {
            openDeviceHome(deviceItem);
        } else {
            // The connection result comes back through onConnectionStateChanged, which opens this
            // item's home page on CONNECTED.
            pendingConnectItem = deviceItem;
            MBDeviceManager.getInstance().connectDevice(this, usbDevice);
        }
    }

    private void openDeviceHome(DeviceItem deviceItem) {
        Intent intent = new Intent(this, DeviceHomeActivity.class);
        intent.putExtra("device_name",        deviceItem.getDeviceName());
        intent.putExtra("device_id",          deviceItem.getDeviceId());
        intent.putExtra("pid",                deviceItem.getPid());
        intent.putExtra("vid",                deviceItem.getVid());
        intent.putExtra("product_image_url",  deviceItem.getDeviceImageUrl());
        startActivity(intent);
        // This page finishes so going back from the device home does not return to the scan list.
        finish();
    }

    // ===== BLE 扫描 / 连接 =====

    private void onScanBleButtonClick() {
        // The button toggles: if any manager is scanning, all three are stopped; otherwise all
        // three are started after the permission check.
        boolean anyScanning = Bp1532BleManager.getInstance().isScanning()
                || Dah8972BleManager.getInstance().isScanning()
                || Cube01BleManager.getInstance().isScanning();
        if (anyScanning) {
            Bp1532BleManager.getInstance().stopScan();
            Dah8972BleManager.getInstance().stopScan();
            Cube01BleManager.getInstance().stopScan();
            resetScanButtonText();
            return;
        }
        ensureBlePermissions(this::startBleScan);
    }

    private void ensureBlePermissions(Runnable action) {
        if (BlePermissionHelper.hasPermissions(this)) {
            action.run();
        } else {
            pendingPermissionAction = action;
            blePermissionLauncher.launch(BlePermissionHelper.requiredPermissions());
        }
    }

    /** 启动全部 BLE 扫描（BP1532 + DAH8972 + Cube01） */
    private void startBleScan() {
        if (isFinishing() || isDestroyed()) return;
        boolean bpStarted = Bp1532BleManager.getInstance().startScan(this, bpScanCallback);
        boolean dahStarted = Dah8972BleManager.getInstance().startScan(this, dahScanCallback);
        boolean cubeStarted = Cube01BleManager.getInstance().startScan(this, cube01ScanCallback);
        // The button text changes if at least one scan started; if none started, it keeps its idle
        // text.
        if (bpStarted || dahStarted || cubeStarted) {
            btnScanBle.setText(R.string.device_scan_ble_scanning);
        }
    }

    private void resetScanButtonText() {
        if (isFinishing() || isDestroyed()) return;
        btnScanBle.setText(R.string.device_scan_ble_scan);
    }

    private void resetScanButtonTextIfAllStopped() {
        if (!Bp1532BleManager.getInstance().isScanning()
                && !Dah8972BleManager.getInstance().isScanning()
                && !Cube01BleManager.getInstance().isScanning()) {
            resetScanButtonText();
        }
    }

    /** 扫描到 BLE 外设 */
    private void addBleDevice(String address, String name, String bleSchemeNo) {
        // Duplicates are checked by address, ignoring case, across all three schemes, so a device
        // keeps its first scheme.
        if (isFinishing() || isDestroyed() || address == null || address.isEmpty()) return;
        for (DeviceItem existing : bleDeviceList) {
            if (address.equalsIgnoreCase(existing.getBleAddress())) return;
        }
        // Fallback display name by scheme: "29" gives DAH8972, "CB" gives Cube01, and any other
        // value gives BP1532.
        String fallback = "29".equals(bleSchemeNo) ? "DAH8972" : "CB".equals(bleSchemeNo) ? "Cube01" : "BP1532";
        String displayName = (name == null || name.isEmpty()) ? fallback : name;
        DeviceItem item = new DeviceItem(
                displayName,
                getString(R.string.device_scan_ble_waiting),
                null, 0, 0, address,
                System.currentTimeMillis(),
                false,
                address,
                bleSchemeNo
        );
        bleDeviceList.add(item);
        // The item is appended after the USB items, which keeps the USB prefix aligned with
        // usbDeviceList. It is inserted at the last index.
        deviceItemList.add(item);
        updateEmptyState();
        deviceItemAdapter.notifyItemInserted(deviceItemList.size() - 1);
        LogUtil.d("BLE 扫描页追加设备: " + displayName + " [" + address + "] schemeNo=" + bleSchemeNo);
    }

    private void onBleDeviceClick(DeviceItem deviceItem) {
        String address = deviceItem.getBleAddress();

        // All three branches follow the same order. If this address is already connected, the home
        // page opens. Otherwise permissions are checked, a tap during a connection is ignored, and
        // then the item is remembered, a wait dialog is shown and the connection starts.
        if ("CB".equals(deviceItem.getBleSchemeNo())) {
            Cube01BleManager cubeManager = Cube01BleManager.getInstance();
            if (cubeManager.isConnected() && address != null
                    && address.equalsIgnoreCase(cubeManager.getConnectedAddress())) {
                openDeviceHome(deviceItem);
                return;
            }
            if (!BlePermissionHelper.hasPermissions(this)) {
                // After permission is granted the whole click runs again, so the already-connected
                // check is done again with the current state.
                ensureBlePermissions(() -> onBleDeviceClick(deviceItem));
                return;
            }
            // The tap is ignored while this manager is connecting; no dialog or message is shown.
            if (cubeManager.isConnecting()) return;
            pendingConnectItem = deviceItem;
            com.kongzue.dialogx.dialogs.WaitDialog.show(getString(R.string.device_connecting));
            cubeManager.connect(this, address);
        } else if ("29".equals(deviceItem.getBleSchemeNo())) {
            Dah8972BleManager dahManager = Dah8972BleManager.getInstance();
            if (dahManager.isConnected() && address != null
                    && address.equalsIgnoreCase(dahManager.getConnectedAddress())) {
                openDeviceHome(deviceItem);
                return;
            }
            if (!BlePermissionHelper.hasPermissions(this)) {
                ensureBlePermissions(() -> onBleDeviceClick(deviceItem));
                return;
            }
            if (dahManager.isConnecting()) {
                return;
            }
            pendingConnectItem = deviceItem;
            com.kongzue.dialogx.dialogs.WaitDialog.show(getString(R.string.device_connecting));
            dahManager.connect(this, address);
        } else {
            Bp1532BleManager bpManager = Bp1532BleManager.getInstance();
            if (bpManager.isConnected() && address != null
                    && address.equalsIgnoreCase(bpManager.getConnectedAddress())) {
                openDeviceHome(deviceItem);
                return;
            }
            if (!BlePermissionHelper.hasPermissions(this)) {
                ensureBlePermissions(() -> onBleDeviceClick(deviceItem));
                return;
            }
            if (bpManager.isConnecting()) return;
            pendingConnectItem = deviceItem;
            com.kongzue.dialogx.dialogs.WaitDialog.show(getString(R.string.device_connecting));
            bpManager.connect(this, address);
        }
    }

    // ===== 连接状态监听 =====

    private void onConnectionStateChanged(DeviceStateRepository.ConnectionState state) {
        if (isFinishing() || isDestroyed() || state == null) return;
        switch (state) {
            case CONNECTED:
                // With a pending item, its home page opens. The wait dialog is shown only for BLE
                // connections, so it is dismissed only for them.
                if (pendingConnectItem != null) {
                    DeviceItem pending = pendingConnectItem;
                    pendingConnectItem  = null;
                    if (pending.isBle()) {
                        com.kongzue.dialogx.dialogs.WaitDialog.dismiss();
                    }
                    openDeviceHome(pending);
                } else {
                    // A connection this page did not start only refreshes the connection labels.
                    refreshDevices();
                }
                break;
            case DISCONNECTED:
                // The failure tip and dialog dismissal apply only to a pending BLE connection; a
                // pending USB item is cleared without a message.
                if (pendingConnectItem != null && pendingConnectItem.isBle()) {
                    com.kongzue.dialogx.dialogs.WaitDialog.dismiss();
                    showTips(getString(R.string.usb_connect_failed));
                }
                pendingConnectItem = null;
                refreshDevices();
                break;
            case NO_PERMISSION:
                // The pending item is dropped without a message, and the list is not refreshed.
                pendingConnectItem = null;
                break;
            default:
                break;
        }
    }
}
