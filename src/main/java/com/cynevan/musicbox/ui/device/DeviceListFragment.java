/*
 * Shows the user's saved music devices, with the most recent one in a header card and all of them
 * in a two-column grid, and connects to a device when it is tapped. A tap either opens the device
 * home screen at once, or starts a USB or BLE connection. While that connection is pending, a wait
 * dialog and a timeout run, and the outcome arrives later through the connection state observed
 * from DeviceStateViewModel. While the fragment is resumed and visible, a 10-second loop scans for
 * the most recent BLE device and reconnects it in the background. The fields pendingConnectItem,
 * autoReconnectItem and autoScanItem hold the current manual connection, background connection and
 * scan, and each is checked before the others start so only one of them drives the BLE managers at
 * a time.
 */
package com.cynevan.musicbox.ui.device;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.data.SavedDevice;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.DeviceCacheManager;
import com.cynevan.musicbox.manager.device.DeviceStateRepository;
import com.cynevan.musicbox.manager.device.MBDevice;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.manager.device.bp1532.BlePermissionHelper;
import com.cynevan.musicbox.manager.device.bp1532.Bp1532BleManager;
import com.cynevan.musicbox.manager.device.cube01.Cube01BleManager;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.cynevan.musicbox.ui.device.adapter.DeviceItemAdapter;
import com.cynevan.musicbox.ui.device.view.DeviceItem;
import com.cynevan.musicbox.ui.device.viewmodel.DeviceStateViewModel;
import com.cynevan.musicbox.ui.mine.LoginActivity;
import com.cynevan.musicbox.util.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends Fragment {

    private RelativeLayout layoutRecentDevice;
    private ImageView ivRecentDeviceImage;
    private TextView tvRecentDeviceName;
    private View viewRecentStatusDot;
    private TextView tvRecentDeviceStatus;
    private View viewRecentBottomIndicator;
    private RecyclerView rvDeviceGrid;

    private DeviceItemAdapter deviceItemAdapter;
    private final List<DeviceItem> deviceItemList = new ArrayList<>();
    private DeviceStateViewModel deviceStateViewModel;
    /**
     * The item the user tapped, non-null from the start of a manual connection until CONNECTED,
     * DISCONNECTED, NO_PERMISSION or the timeout; while set, further taps and auto-reconnect ticks
     * are ignored.
     */
    private DeviceItem pendingConnectItem = null;
    /**
     * True when an item listed as BLE is being connected over USB instead; it selects the longer
     * timeout and stops the timeout from releasing a BLE manager.
     */
    private boolean pendingConnectUsb = false;
    /**
     * Set when a background BLE connection has been started, and cleared by any final connection
     * state, so the loop does not start a second one meanwhile.
     */
    private DeviceItem autoReconnectItem = null;
    private DeviceItem autoScanItem = null;
    /**
     * True from the start of an auto scan until it finishes, errors, finds its target or is
     * stopped.
     */
    private boolean autoScanning = false;
    private boolean autoReconnectRunning = false;
    /**
     * Limits the auto-reconnect permission prompt to once per view; onDestroyView resets it.
     */
    private boolean autoReconnectPermissionRequested = false;
    /**
     * Runs the reconnect loop and also receives scan callbacks, so all fields here are read and
     * written on the main thread.
     */
    private final Handler autoReconnectHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (!autoReconnectRunning) {
                return;
            }
            tryAutoReconnectRecentBle();
            // Rescheduling after the attempt means startAutoReconnect's direct run() makes the
            // first attempt at once and later ones every 10 seconds; clearing autoReconnectRunning
            // plus removeCallbacks ends the loop.
            autoReconnectHandler.postDelayed(this, 10000L);
        }
    };
    private final Handler connectionTimeoutHandler = new Handler(Looper.getMainLooper());
    private final Runnable connectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            DeviceItem timeoutItem = pendingConnectItem;
            if (timeoutItem == null) {
                return;
            }
            // Read before clearManualConnection, which resets the flag to false.
            boolean overUsb = pendingConnectUsb;
            clearManualConnection();
            // Only a BLE attempt is released here; a USB attempt is left to MBDeviceManager.
            if (timeoutItem.isBle() && !overUsb) {
                releaseBleConnection(timeoutItem);
            }
            Toast.makeText(requireContext(), R.string.usb_connect_failed, Toast.LENGTH_SHORT).show();
            // Rebuilds the list so connection labels match the current state after the failure.
            initData();
        }
    };
    /**
     * A single slot for what to do once permissions are granted; a later request overwrites an
     * earlier one.
     */
    private Runnable pendingPermissionAction = null;

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the fragment is started.
     */
    private final ActivityResultLauncher<String[]> blePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    permissions -> {
                        // The action is taken out of the slot before the attached check, so a
                        // result that arrives after the fragment has left is dropped and not
                        // replayed later.
                        Runnable action = pendingPermissionAction;
                        pendingPermissionAction = null;
                        if (!isAdded() || getContext() == null) {
                            return;
                        }
                        // Grant status is checked again through BlePermissionHelper rather than
                        // from the result map, so the action runs only when every required
                        // permission is held.
                        if (BlePermissionHelper.hasPermissions(requireContext())) {
                            if (action != null) {
                                action.run();
                            }
                        } else {
                            TipDialog.show(getString(R.string.ble_permission_required),
                                    WaitDialog.TYPE.WARNING, 1500L);
                        }
                    }
            );

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        observeDeviceState();
        initData();
    }

    /**
     * Observers are tied to the view lifecycle and end with the view; any change in product info
     * rebuilds the list so names and images refresh.
     */
    private void observeDeviceState() {
        deviceStateViewModel = new ViewModelProvider(this).get(DeviceStateViewModel.class);
        deviceStateViewModel.getConnectionState().observe(getViewLifecycleOwner(), this::onConnectionStateChanged);
        deviceStateViewModel.getProductInfo().observe(getViewLifecycleOwner(), info -> initData());
    }

    /**
     * Navigation happens only when the state finishes a manual connection; a background reconnect
     * only clears its marker. The switch always falls through to initData, so the status labels
     * are refreshed for every state, including ones not listed.
     */
    private void onConnectionStateChanged(DeviceStateRepository.ConnectionState state) {
        if (!isAdded() || state == null) {
            return;
        }
        switch (state) {
            case CONNECTED:
                autoReconnectItem = null;
                DeviceItem connectedItem = pendingConnectItem;
                if (connectedItem != null) {
                    clearManualConnection();
                    openDeviceHome(connectedItem);
                }
                break;
            case DISCONNECTED:
                autoReconnectItem = null;
                if (pendingConnectItem != null) {
                    clearManualConnection();
                    Toast.makeText(requireContext(), R.string.usb_connect_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            case NO_PERMISSION:
                autoReconnectItem = null;
                // Cleared without a message, whether or not a manual connection was pending.
                clearManualConnection();
                break;
            default:
                break;
        }
        initData();
    }

    /**
     * The adapter holds the same deviceItemList instance, so initData refills that list in place
     * and notifies the adapter instead of replacing it.
     */
    private void initView(View view) {
        layoutRecentDevice = view.findViewById(R.id.layout_recent_device);
        ivRecentDeviceImage = view.findViewById(R.id.iv_recent_device_image);
        tvRecentDeviceName = view.findViewById(R.id.tv_recent_device_name);
        viewRecentStatusDot = view.findViewById(R.id.view_recent_status_dot);
        tvRecentDeviceStatus = view.findViewById(R.id.tv_recent_device_status);
        viewRecentBottomIndicator = view.findViewById(R.id.view_recent_bottom_indicator);

        rvDeviceGrid = view.findViewById(R.id.rv_device_grid);
        rvDeviceGrid.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        rvDeviceGrid.addItemDecoration(new GridSpacingItemDecoration(
                requireContext(), 2, 10, false));
        // Nested scrolling is turned off so the grid scrolls with the surrounding layout rather
        // than on its own.
        rvDeviceGrid.setNestedScrollingEnabled(false);
        rvDeviceGrid.setHasFixedSize(true);

        deviceItemAdapter = new DeviceItemAdapter(requireContext(), deviceItemList, this::onDeviceClick);
        deviceItemAdapter.setOnDeviceLongClickListener(this::onDeviceLongClick);
        rvDeviceGrid.setAdapter(deviceItemAdapter);
    }

    /**
     * Rebuilds the header card and the grid from the device cache on every call, and works out
     * connection state from the live managers each time. The recent device is the last connected
     * one, or else the first saved one, and it also appears in the grid.
     */
    private void initData() {
        if (!isAdded() || getContext() == null) return;

        deviceItemList.clear();

        List<SavedDevice> savedDevices = DeviceCacheManager.getInstance().getSavedDevices();
        Log.d("DeviceListFragment", "缓存设备数: " + savedDevices.size());
        for (SavedDevice device : savedDevices) {
            Log.d("DeviceListFragment", "  缓存: name=" + device.getName()
                + ", pid=" + device.getPid() + ", vid=" + device.getVid()
                + ", id=" + device.getDeviceId());
        }

        SavedDevice recentDevice = DeviceCacheManager.getInstance().getLastConnectedDevice();
        if (recentDevice == null && !savedDevices.isEmpty()) {
            recentDevice = savedDevices.get(0);
        }

        boolean recentConnected = false;
        if (recentDevice != null) {
            tvRecentDeviceName.setText(getDisplayName(recentDevice));
            Glide.with(this)
                    .load(recentDevice.getProductImageUrl())
                    .placeholder(R.mipmap.icon_ear)
                    .error(R.mipmap.icon_ear)
                    .into(ivRecentDeviceImage);

            recentConnected = isConnectedDevice(recentDevice.getBleAddress(), recentDevice.getPid(), recentDevice.getVid());
            DeviceItem recentItem = createDeviceItem(recentDevice);
            // setOnClickListener makes the view clickable again, which undoes setClickable(false)
            // from the empty-cache branch.
            layoutRecentDevice.setOnClickListener(v -> onDeviceClick(recentItem));
        } else {
            tvRecentDeviceName.setText(R.string.device_recent_empty);
            Glide.with(this).clear(ivRecentDeviceImage);
            ivRecentDeviceImage.setImageResource(R.mipmap.icon_ear);
            layoutRecentDevice.setOnClickListener(null);
            layoutRecentDevice.setClickable(false);
        }

        if (recentConnected) {
            tvRecentDeviceStatus.setText(R.string.device_home_connected);
            viewRecentStatusDot.setBackgroundResource(R.drawable.shape_green_dot);
            viewRecentBottomIndicator.setBackgroundResource(R.color.device_card_indicator_connected);
        } else {
            tvRecentDeviceStatus.setText(R.string.device_home_not_connected);
            viewRecentStatusDot.setBackgroundResource(R.drawable.shape_gray_dot);
            viewRecentBottomIndicator.setBackgroundResource(R.color.white25);
        }

        for (SavedDevice savedDevice : savedDevices) {
            deviceItemList.add(createDeviceItem(savedDevice));
        }
        deviceItemAdapter.notifyDataSetChanged();
    }

    /**
     * Decides whether a saved device is the one currently linked. A device with no BLE address is
     * checked only against USB. Otherwise each BLE manager's connected address is compared,
     * ignoring case. For example, if two cached devices share one vid/pid pair, countByVidPid
     * returns 2 and the USB fallback shows neither as connected.
     */
    private boolean isConnectedDevice(String bleAddress, int pid, int vid) {
        if (bleAddress == null || bleAddress.isEmpty()) {
            return MBDeviceManager.getInstance().isUsbConnected() && isConnectedDevice(pid, vid);
        }
        if (Bp1532BleManager.getInstance().isConnected() &&
                bleAddress.equalsIgnoreCase(Bp1532BleManager.getInstance().getConnectedAddress())) {
            return true;
        }
        if (Dah8972BleManager.getInstance().isConnected() &&
                bleAddress.equalsIgnoreCase(Dah8972BleManager.getInstance().getConnectedAddress())) {
            return true;
        }
        if (Cube01BleManager.getInstance().isConnected() &&
                bleAddress.equalsIgnoreCase(Cube01BleManager.getInstance().getConnectedAddress())) {
            return true;
        }
        // Fall back to USB only when the vid/pid pair is unambiguous in the cache
        return MBDeviceManager.getInstance().isUsbConnected()
                && DeviceCacheManager.getInstance().countByVidPid(vid, pid) <= 1
                && isConnectedDevice(pid, vid);
    }

    /**
     * If a device is marked connected but MBDeviceManager returns no device object, every pid/vid
     * pair counts as a match.
     */
    private boolean isConnectedDevice(int pid, int vid) {
        if (!MBDeviceManager.getInstance().curDeviceIsConnected()) {
            return false;
        }
        MBDevice connected = MBDeviceManager.getInstance().getConnectedDevice();
        if (connected == null) {
            return true;
        }
        return connected.pid == pid && connected.vid == vid;
    }

    /**
     * The connected flag and status text are taken once, when the item is built, and are stale
     * until the next initData.
     */
    private DeviceItem createDeviceItem(SavedDevice savedDevice) {
        boolean connected = isConnectedDevice(savedDevice.getBleAddress(), savedDevice.getPid(), savedDevice.getVid());
        String status = connected ? getString(R.string.device_home_connected) : getString(R.string.device_home_not_connected);
        return new DeviceItem(getDisplayName(savedDevice), status, savedDevice.getProductImageUrl(),
                savedDevice.getPid(), savedDevice.getVid(), savedDevice.getDeviceId(),
                savedDevice.getTimestamp(), connected, savedDevice.getBleAddress(), savedDevice.getSchemeNo());
    }

    /**
     * Uses the saved name, then the device ID, then the localized unknown-device label; a null or
     * empty value at either step moves to the next.
     */
    private String getDisplayName(SavedDevice savedDevice) {
        String displayName = savedDevice.getName();
        if (displayName != null && !displayName.isEmpty()) {
            return displayName;
        }
        String deviceId = savedDevice.getDeviceId();
        if (deviceId != null && !deviceId.isEmpty()) {
            return deviceId;
        }
        return getString(R.string.device_home_unknown_device);
    }

    /**
     * The checks run in order: login, then a pending manual connection, then BLE or USB. An
     * already connected device opens its home screen at once; otherwise a connection is started
     * and openDeviceHome runs later from onConnectionStateChanged.
     */
    private void onDeviceClick(DeviceItem deviceItem) {
        Context context = getContext();
        if (context == null || deviceItem == null) {
            return;
        }
        if (!UserManager.getInstance().isUserLoggedIn()) {
            startActivity(new Intent(context, LoginActivity.class));
            return;
        }
        if (pendingConnectItem != null) {
            return;
        }
        if (deviceItem.isBle()) {
            if (isConnectedDevice(deviceItem.getBleAddress(), deviceItem.getPid(), deviceItem.getVid())) {
                openDeviceHome(deviceItem);
                return;
            }
            String schemeNo = deviceItem.getBleSchemeNo();
            // These schemes may also be attached over USB; prefer USB when present
            if ("11".equals(schemeNo) || "13".equals(schemeNo) || "16".equals(schemeNo) || "18".equals(schemeNo)) {
                UsbDevice usbDevice = findAttachedDevice(deviceItem.getPid(), deviceItem.getVid());
                if (usbDevice != null) {
                    // Must be set before beginManualConnection, because
                    // showManualConnectionLoading reads it to choose the 95-second USB timeout.
                    pendingConnectUsb = true;
                    if (beginManualConnection(deviceItem)) {
                        MBDeviceManager.getInstance().connectDevice(context, usbDevice);
                    } else {
                        // Here a background BLE reconnect to the same device was adopted, so the
                        // flag goes back to false and the loading call restarts the timer with the
                        // 30-second BLE timeout.
                        pendingConnectUsb = false;
                        showManualConnectionLoading(deviceItem);
                    }
                    return;
                }
            }
            // BLE items with any other scheme, or whose USB device is not attached, go over BLE.
            connectBleDevice(deviceItem, true);
            return;
        }
        if (isConnectedDevice(deviceItem.getPid(), deviceItem.getVid())) {
            openDeviceHome(deviceItem);
            return;
        }

        // A non-BLE item can only be connected while its USB device is attached.
        UsbDevice usbDevice = findAttachedDevice(deviceItem.getPid(), deviceItem.getVid());
        if (usbDevice == null) {
            Toast.makeText(context, getString(R.string.error_device_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        if (beginManualConnection(deviceItem)) {
            MBDeviceManager.getInstance().connectDevice(context, usbDevice);
        }
    }

    /**
     * Prepares a manual connection and returns whether the caller should start one. Any auto scan
     * is stopped. A background reconnect to the same device is kept and adopted, and false is
     * returned, so CONNECTED from that attempt still opens the home screen. A background reconnect
     * to a different device is released first.
     */
    private boolean beginManualConnection(DeviceItem deviceItem) {
        stopAutoScan();
        DeviceItem reconnectItem = autoReconnectItem;
        if (reconnectItem != null) {
            autoReconnectItem = null;
            // An auto reconnect to the same device is already underway; just wait for it
            if (isSameDevice(reconnectItem, deviceItem)) {
                pendingConnectItem = deviceItem;
                showManualConnectionLoading(deviceItem);
                return false;
            }
            releaseBleConnection(reconnectItem);
        }
        pendingConnectItem = deviceItem;
        showManualConnectionLoading(deviceItem);
        return true;
    }

    /**
     * Matches on a non-empty equal device ID, else on BLE addresses ignoring case; for example
     * null IDs with addresses "AA:BB" and "aa:bb" count as the same device, while a null address
     * never matches.
     */
    private boolean isSameDevice(DeviceItem first, DeviceItem second) {
        String firstId = first.getDeviceId();
        String secondId = second.getDeviceId();
        if (firstId != null && !firstId.isEmpty() && firstId.equals(secondId)) {
            return true;
        }
        String firstAddress = first.getBleAddress();
        String secondAddress = second.getBleAddress();
        return firstAddress != null && secondAddress != null
                && firstAddress.equalsIgnoreCase(secondAddress);
    }

    /**
     * Any earlier timer is removed first so only one timeout is pending: 30000 ms for a BLE link,
     * 95000 ms for USB, including BLE-listed items connected over USB.
     */
    private void showManualConnectionLoading(DeviceItem deviceItem) {
        WaitDialog.show(getString(R.string.device_connecting));
        connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);
        connectionTimeoutHandler.postDelayed(connectionTimeoutRunnable,
                deviceItem.isBle() && !pendingConnectUsb
                        ? 30000L
                        : 95000L);
    }

    /**
     * Can be called when nothing is pending; it resets both pending fields, cancels the timeout
     * and dismisses the wait dialog.
     */
    private void clearManualConnection() {
        pendingConnectItem = null;
        pendingConnectUsb = false;
        connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);
        WaitDialog.dismiss();
    }

    /**
     * Starts a BLE connection through the manager that matches the scheme number. userInitiated
     * chooses between a manual connection, with toasts, a permission prompt and a wait dialog, and
     * a silent background one that only records autoReconnectItem.
     */
    private void connectBleDevice(DeviceItem deviceItem, boolean userInitiated) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        String bleAddress = deviceItem.getBleAddress();
        String schemeNo = deviceItem.getBleSchemeNo();
        if (bleAddress == null || bleAddress.isEmpty() || schemeNo == null || schemeNo.isEmpty()) {
            if (userInitiated) {
                Toast.makeText(context, getString(R.string.device_unknown_ble_cache), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (!BlePermissionHelper.hasPermissions(context)) {
            if (userInitiated) {
                // The retry goes through onDeviceClick again, so after the grant the login,
                // pending and USB checks are repeated instead of connecting directly.
                pendingPermissionAction = () -> onDeviceClick(deviceItem);
                blePermissionLauncher.launch(BlePermissionHelper.requiredPermissions());
            }
            return;
        }
        if (userInitiated) {
            if (!beginManualConnection(deviceItem)) {
                return;
            }
        } else {
            autoReconnectItem = deviceItem;
        }

        // Cube01 handles schemes 11, 13, 16, 18 and CB, Dah8972 handles 29, and Bp1532 handles
        // every other value; releaseBleConnection and stopAutoScan route the same way.
        if ("11".equals(schemeNo) || "13".equals(schemeNo) || "16".equals(schemeNo) || "18".equals(schemeNo)
                || "CB".equals(schemeNo)) {
            Cube01BleManager cubeManager = Cube01BleManager.getInstance();
            // A user tap releases an attempt that is still in progress before connecting again;
            // the background path leaves any such attempt running.
            if (userInitiated && cubeManager.isConnecting()) {
                cubeManager.release();
            }
            cubeManager.connect(context, bleAddress);
        } else if ("29".equals(schemeNo)) {
            Dah8972BleManager dahManager = Dah8972BleManager.getInstance();
            if (userInitiated && dahManager.isConnecting()) {
                dahManager.release();
            }
            dahManager.connect(context, bleAddress);
        } else {
            Bp1532BleManager bpManager = Bp1532BleManager.getInstance();
            if (userInitiated && bpManager.isConnecting()) {
                bpManager.release();
            }
            bpManager.connect(context, bleAddress);
        }
    }

    /**
     * Releases the whole manager chosen by scheme, not just this item's address, so whatever link
     * that manager holds is dropped.
     */
    private void releaseBleConnection(DeviceItem deviceItem) {
        String schemeNo = deviceItem.getBleSchemeNo();
        if ("11".equals(schemeNo) || "13".equals(schemeNo) || "16".equals(schemeNo) || "18".equals(schemeNo)
                || "CB".equals(schemeNo)) {
            Cube01BleManager.getInstance().release();
        } else if ("29".equals(schemeNo)) {
            Dah8972BleManager.getInstance().release();
        } else {
            Bp1532BleManager.getInstance().release();
        }
    }

    /**
     * Asks for confirmation, then deletes the cached device by its ID and rebuilds the list only
     * if the delete succeeded.
     */
    private void onDeviceLongClick(DeviceItem deviceItem) {
        if (!isAdded() || getContext() == null || deviceItem == null) {
            return;
        }
        MessageDialog.show(getString(R.string.delete_device_title),
                getString(R.string.delete_device_confirm), getString(R.string.sure), getString(R.string.cancel))
                .setOkButtonClickListener((baseDialog, v) -> {
                    boolean success = DeviceCacheManager.getInstance().deleteDevice(deviceItem.getDeviceId());
                    if (success) {
                        TipDialog.show(getString(R.string.device_deleted), WaitDialog.TYPE.SUCCESS);
                        initData();
                    } else {
                        TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                    }
                    return false;
                })
                .setCancelButtonClickListener((baseDialog, v) -> false);
    }

    /**
     * Returns the first attached supported USB device whose product and vendor IDs match, or null
     * when none does.
     */
    private UsbDevice findAttachedDevice(int pid, int vid) {
        for (UsbDevice d : MBDeviceManager.getInstance().getAttachedSupportedDevices()) {
            if (d.getProductId() == pid && d.getVendorId() == vid) return d;
        }
        return null;
    }

    /**
     * Passes the item's name, ID, pid, vid and image URL as extras under these keys.
     */
    private void openDeviceHome(DeviceItem deviceItem) {
        if (getContext() == null || deviceItem == null) {
            return;
        }
        Intent intent = new Intent(getContext(), DeviceHomeActivity.class);
        intent.putExtra("device_name", deviceItem.getDeviceName());
        intent.putExtra("device_id", deviceItem.getDeviceId());
        intent.putExtra("pid", deviceItem.getPid());
        intent.putExtra("vid", deviceItem.getVid());
        intent.putExtra("product_image_url", deviceItem.getDeviceImageUrl());
        startActivity(intent);
    }

    /**
     * Starts the reconnect loop only when the fragment is resumed, not hidden, the user is logged
     * in and BLE permission is held. Without permission, the permission result re-enters this
     * method through pendingPermissionAction.
     */
    private void startAutoReconnect() {
        Context context = getContext();
        if (autoReconnectRunning || context == null || !isResumed() || isHidden()
                || !UserManager.getInstance().isUserLoggedIn()) {
            return;
        }
        if (!BlePermissionHelper.hasPermissions(context)) {
            // Ask for permissions at most once per view
            if (!autoReconnectPermissionRequested && pendingPermissionAction == null) {
                autoReconnectPermissionRequested = true;
                pendingPermissionAction = this::startAutoReconnect;
                blePermissionLauncher.launch(BlePermissionHelper.requiredPermissions());
            }
            return;
        }
        autoReconnectRunning = true;
        autoReconnectHandler.removeCallbacks(autoReconnectRunnable);
        autoReconnectRunnable.run();
    }

    /**
     * A link that has already connected is kept, but a background attempt still in progress is
     * released. A manual connection in pendingConnectItem is not touched.
     */
    private void stopAutoReconnect() {
        autoReconnectRunning = false;
        autoReconnectHandler.removeCallbacks(autoReconnectRunnable);
        stopAutoScan();
        DeviceItem reconnectItem = autoReconnectItem;
        autoReconnectItem = null;
        if (reconnectItem != null
                && !isConnectedDevice(reconnectItem.getBleAddress(), reconnectItem.getPid(),
                reconnectItem.getVid())) {
            releaseBleConnection(reconnectItem);
        }
    }

    /**
     * State is cleared before stopScan, so callbacks that were already posted fail the
     * autoScanItem identity check in onAutoScanDeviceFound and onAutoScanEnded.
     */
    private void stopAutoScan() {
        DeviceItem scanItem = autoScanItem;
        autoScanItem = null;
        autoScanning = false;
        if (scanItem == null) {
            return;
        }
        String schemeNo = scanItem.getBleSchemeNo();
        if ("11".equals(schemeNo) || "13".equals(schemeNo) || "16".equals(schemeNo) || "18".equals(schemeNo)
                || "CB".equals(schemeNo)) {
            Cube01BleManager.getInstance().stopScan();
        } else if ("29".equals(schemeNo)) {
            Dah8972BleManager.getInstance().stopScan();
        } else {
            Bp1532BleManager.getInstance().stopScan();
        }
    }

    /**
     * Each loop tick does nothing while a scan, a manual connection or a background connection is
     * in progress. Otherwise it picks the same recent device as the header, and starts a scan for
     * it if it has a BLE address and a supported scheme.
     */
    private void tryAutoReconnectRecentBle() {
        if (!autoReconnectRunning || autoScanning || pendingConnectItem != null
                || autoReconnectItem != null || !UserManager.getInstance().isUserLoggedIn()
                || getContext() == null) {
            return;
        }
        SavedDevice device = DeviceCacheManager.getInstance().getLastConnectedDevice();
        if (device == null) {
            List<SavedDevice> devices = DeviceCacheManager.getInstance().getSavedDevices();
            if (!devices.isEmpty()) {
                device = devices.get(0);
            }
        }
        if (device == null || device.getBleAddress() == null || device.getBleAddress().isEmpty()) {
            return;
        }
        String schemeNo = device.getSchemeNo();
        // Fill in a missing scheme number from the stored product info when it matches
        if (schemeNo == null || schemeNo.isEmpty()) {
            ProductInfo cachedProductInfo = CloudAPI.getInstance().getStoredProductInfo();
            if (cachedProductInfo != null
                    && cachedProductInfo.getProductId() == device.getPid()
                    && cachedProductInfo.getVendorId() == device.getVid()) {
                schemeNo = cachedProductInfo.getSchemeNo();
                // The filled-in scheme is also written back to the cache through
                // updateProductInfo, so later ticks and list builds see it.
                device.setSchemeNo(schemeNo);
                DeviceCacheManager.getInstance().updateProductInfo(
                        device.getPid(), device.getVid(), schemeNo, null, null);
            }
        }
        // Only these schemes are reconnected in the background; 25 goes through the Bp1532 branch.
        if (!"25".equals(schemeNo) && !"29".equals(schemeNo) && !"CB".equals(schemeNo)
                && !"11".equals(schemeNo) && !"13".equals(schemeNo) && !"16".equals(schemeNo)
                && !"18".equals(schemeNo)) {
            return;
        }
        // Any USB link, or any BLE manager that is connected or connecting, stops the scan, so a
        // background reconnect never competes with an existing link.
        if (hasActiveConnection()) {
            return;
        }
        startAutoScan(createDeviceItem(device));
    }

    /**
     * Each callback captures target and posts to the main handler, where handlers compare it by
     * reference with autoScanItem, so results from an older scan are ignored. If a scan cannot
     * start, the state is ended at once so the next tick can try again.
     */
    private void startAutoScan(DeviceItem target) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        autoScanItem = target;
        autoScanning = true;

        boolean started;
        String schemeNo = target.getBleSchemeNo();
        if ("11".equals(schemeNo) || "13".equals(schemeNo) || "16".equals(schemeNo)
                || "18".equals(schemeNo) || "CB".equals(schemeNo)) {
            started = Cube01BleManager.getInstance().startScan(context,
                    new Cube01BleManager.ScanCallback() {
                        @Override
                        public void onDeviceFound(String address, String name, int rssi) {
                            autoReconnectHandler.post(() -> onAutoScanDeviceFound(target, address));
                        }

                        @Override
                        public void onScanFinished() {
                            autoReconnectHandler.post(() -> onAutoScanEnded(target));
                        }

                        @Override
                        public void onScanError(int errorCode) {
                            autoReconnectHandler.post(() -> onAutoScanEnded(target));
                        }
                    });
        } else if ("29".equals(schemeNo)) {
            started = Dah8972BleManager.getInstance().startScan(context,
                    new Dah8972BleManager.ScanCallback() {
                        @Override
                        public void onDeviceFound(String address, String name, int rssi) {
                            autoReconnectHandler.post(() -> onAutoScanDeviceFound(target, address));
                        }

                        @Override
                        public void onScanFinished() {
                            autoReconnectHandler.post(() -> onAutoScanEnded(target));
                        }

                        @Override
                        public void onScanError(int errorCode) {
                            autoReconnectHandler.post(() -> onAutoScanEnded(target));
                        }
                    });
        } else {
            started = Bp1532BleManager.getInstance().startScan(context,
                    new Bp1532BleManager.ScanCallback() {
                        @Override
                        public void onDeviceFound(String address, String name, int rssi) {
                            autoReconnectHandler.post(() -> onAutoScanDeviceFound(target, address));
                        }

                        @Override
                        public void onScanFinished() {
                            autoReconnectHandler.post(() -> onAutoScanEnded(target));
                        }

                        @Override
                        public void onScanError(int errorCode) {
                            autoReconnectHandler.post(() -> onAutoScanEnded(target));
                        }
                    });
        }
        if (!started) {
            onAutoScanEnded(target);
        }
    }

    /**
     * Connects only when the found address equals the target's address, ignoring case, and the
     * target is still the current scan. The scan is stopped before connecting, and the background
     * connection's autoReconnectItem then blocks further ticks until a final state arrives.
     */
    private void onAutoScanDeviceFound(DeviceItem target, String address) {
        if (!autoReconnectRunning || autoScanItem != target || address == null
                || !address.equalsIgnoreCase(target.getBleAddress())) {
            return;
        }
        stopAutoScan();
        connectBleDevice(target, false);
    }

    /**
     * A late finish or error from a replaced scan does not clear the state of the newer one.
     */
    private void onAutoScanEnded(DeviceItem target) {
        if (autoScanItem == target) {
            autoScanItem = null;
            autoScanning = false;
        }
    }

    /**
     * True if USB is connected or any of the three BLE managers is connected or connecting.
     */
    private boolean hasActiveConnection() {
        return MBDeviceManager.getInstance().isUsbConnected()
                || Bp1532BleManager.getInstance().isConnected()
                || Bp1532BleManager.getInstance().isConnecting()
                || Dah8972BleManager.getInstance().isConnected()
                || Dah8972BleManager.getInstance().isConnecting()
                || Cube01BleManager.getInstance().isConnected()
                || Cube01BleManager.getInstance().isConnecting();
    }

    /**
     * Refreshes statuses that may have changed while away and restarts the loop that onStop ended.
     */
    @Override
    public void onResume() {
        super.onResume();
        initData();
        startAutoReconnect();
    }

    /**
     * Covers fragments shown and hidden by transactions, where onResume and onStop may not run;
     * hiding stops the loop and showing restarts it.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!isAdded()) {
            return;
        }
        if (hidden) {
            stopAutoReconnect();
        } else {
            initData();
            startAutoReconnect();
        }
    }

    @Override
    public void onStop() {
        stopAutoReconnect();
        super.onStop();
    }

    /**
     * Besides stopping the loop, ends any manual connection and clears the permission state, so a
     * new view can prompt again and no stale action runs on it.
     */
    @Override
    public void onDestroyView() {
        stopAutoReconnect();
        clearManualConnection();
        autoReconnectPermissionRequested = false;
        pendingPermissionAction = null;
        super.onDestroyView();
    }
}
