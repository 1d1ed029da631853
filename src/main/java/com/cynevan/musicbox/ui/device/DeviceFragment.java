/*
 * Runs the device home screen: a banner, either a feature grid or one scheme-specific sound-mode
 * section, and rows for device info, link status, factory reset and firmware upgrade, all chosen
 * from the connected product's scheme number. Connection state and product info come from
 * DeviceStateViewModel LiveData into onConnectionStateChanged and onProductInfoUpdated, which set
 * deviceInfo and isAuthorizationDevice; the click handlers check these. A tap made while no device
 * is connected is stored, a connect is requested, and the tap is replayed once product info
 * reports a connected device. Firmware version reading goes through the activity-scoped
 * DeviceOTAViewModel under an 8-second timeout, and its READY or UNSUPPORTED state starts the
 * follow-up EQ and ENC reads and any waiting OTA jump. One WaitDialog, tracked by
 * isVersionWaitDialogShown, is shared by the connect, version and replayed-click flows.
 */
package com.cynevan.musicbox.ui.device;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.kenilt.loopingviewpager.scroller.AutoScroller;
import com.kenilt.loopingviewpager.widget.LoopingViewPager;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.flutter.FlutterEngineManager;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.manager.OtaManager;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.DeviceStateRepository;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.manager.device.cb.MBConnection;
import com.cynevan.musicbox.manager.device.cb.WPCBDataSender;
import com.cynevan.musicbox.manager.device.cx31993.CX31993DataSender;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.cynevan.musicbox.manager.device.kt.WPKTDataSender;
import com.cynevan.musicbox.ui.device.adapter.BannerImageItemAdapter;
import com.cynevan.musicbox.ui.device.adapter.MBDataCallbackAdapter;
import com.cynevan.musicbox.ui.device.bp1532.BP1532SoundModeSection;
import com.cynevan.musicbox.ui.device.dah8972.DAH8972SoundModeSection;
import com.cynevan.musicbox.ui.device.kt1213.KT1213DeviceCallbackAdapter;
import com.cynevan.musicbox.ui.device.kt1213.KT1213SoundModeSection;
import com.cynevan.musicbox.ui.device.model.DeviceOTAViewModel;
import com.cynevan.musicbox.ui.device.viewmodel.DeviceStateViewModel;
import com.cynevan.musicbox.ui.mine.LoginActivity;
import com.melnemex.sdk.dah8972.WpDah8972DeviceApi;
import com.melnemex.sdk.dah8972.WpDah8972DeviceCallback;
import com.melnemex.sdk.dah8972.model.WpDah8972DeviceInfo;
import com.melnemex.sdk.kt1213mt2000.WpKT1213MT2000DeviceApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every grid item, the three action rows and the sound-mode mic labels send their taps to the
 * single onClick below, which tells them apart by view id.
 */
public class DeviceFragment extends Fragment implements View.OnClickListener {
    /**
     * Version reported when the KT1213/MT2000 SDK is missing or its read returns nothing, so that
     * path still ends in READY instead of ERROR.
     */
    private static final String KT1213_DEFAULT_FW_VERSION = "v1.0";

    // 版本号读取超时时间（毫秒）
    private static final long VERSION_READ_TIMEOUT_MS = 8000;

    /**
     * Gets a new adapter on each updateBannerImages call; initView attaches the auto-scroller to
     * it once.
     */
    private LoopingViewPager bannerViewPager;
    /**
     * updateBannerImages sets its horizontal padding to dp_14 for scheme "29" and dp_8 otherwise.
     */
    private View deviceHomeContent; // device_home_content（左右及底部 padding）

    /**
     * Shown only while the product's scheme number is "29"; hidden for every other product and
     * when there is none.
     */
    private View dah8972BannerContent; // DAH8972 专属 Banner 内容

    // ===== 网格功能入口 =====
    private View gridFunction;
    /**
     * updateGridVisibility turns each item on or off per scheme and rearrangeGrid then packs the
     * visible ones into two columns; itemText is the AI entry and shows a GIF icon instead of a
     * static one.
     */
    private View itemEq;
    private View itemMic;
    private View itemMulti;
    private View itemGuide;
    private View itemText;
    private View itemMore;

    // ===== KT1213 / MT2000 音效模式区域 =====
    private View kt1213SoundModeSectionRoot;
    /**
     * Given every product-info change, including null, and asked to release in onDestroyView; its
     * auth requests and navigation requests are wired in initView.
     */
    private KT1213SoundModeSection kt1213SoundModeSection;

    // ===== BP1532 音效模式区域（方案25） =====
    private View bp1532SoundModeSectionRoot;
    private BP1532SoundModeSection bp1532SoundModeSection;

    // ===== DAH8972 音效模式区域（方案29） =====
    private View dah8972SoundModeSectionRoot;
    private DAH8972SoundModeSection dah8972SoundModeSection;

    // ===== 底部列表行 =====
    private View rowDeviceInfo;
    private View rowDeviceLink;
    private View rowDeviceReset;
    private View rowDeviceOta;
    /**
     * Found inside rowDeviceLink and written only by setLinkStatus, which returns quietly while
     * either is still null.
     */
    private View dotDeviceLink;
    private TextView tvStatusDeviceLink;

    /**
     * Set to null whenever dismissAiPromoDialog runs, so a non-null value means a dialog was shown
     * and not yet dismissed here.
     */
    private AiPromoDialog mAiPromoDialog;
    private DeviceStateViewModel deviceStateViewModel;

    /**
     * Null means no product is known; the click, reset and version paths return early or show a
     * warning in that case.
     */
    private ProductInfo deviceInfo;
    /**
     * Set true when product info arrives with a connected device, or on CONNECTED while a tapped
     * item waits; the grid, reset and OTA taps show an error tip while it is false.
     */
    private boolean isAuthorizationDevice;
    private boolean isGetVersion;

    /**
     * Mode a sound-mode section wanted before authorization, kept so executePendingSoundModeIfAny
     * can retry it; -1 means nothing is waiting.
     */
    private int pendingSoundModeIndex = -1;

    /** 将网格 item 的 ViewId 映射到要打开的 Tab ID */
    private int mapGridItemToTabId(int viewId) {
        if (viewId == R.id.item_eq) {
            return R.id.device_default_tab_eq;
        } else if (viewId == R.id.item_mic || viewId == R.id.tv_sound_mode_mic) {
            return R.id.device_default_tab_mic;
        } else if (viewId == R.id.item_multi) {
            return R.id.device_default_tab_multi;
        } else if (viewId == R.id.item_guide) {
            return R.id.device_default_tab_instructions;
        } else if (viewId == R.id.item_text || viewId == R.id.item_more) {
            return R.id.device_default_tab_set;
        }
        return 0; // 0 表示非网格 item
    }

    /** 跳转到对应的设备操控页面 */
    private void openDeviceControlPage(int selectedTabId) {
        ProductInfo deviceInfo = this.deviceInfo;

        if (getContext() == null || deviceInfo == null) return;

        // A logged-out user is sent to the login screen and no control page opens.
        if (!UserManager.getInstance().isUserLoggedIn()) {
            startActivity(new Intent(getContext(), LoginActivity.class));
            return;
        }

        String schemeNo = deviceInfo.getSchemeNo();
        Intent intent;

        // Picks the control activity by scheme: "24" opens DeviceDefaultActivity, "30" or "999"
        // opens DeviceKTDefaultActivity, and "25", "29", any other value and a null scheme all
        // open DeviceControlsActivity.
        if (Objects.equals(schemeNo, "11") || Objects.equals(schemeNo, "13") ||
                Objects.equals(schemeNo, "20") || Objects.equals(schemeNo, "21") ||
                Objects.equals(schemeNo, "24") || Objects.equals(schemeNo, "27")) {
            intent = new Intent(getContext(), DeviceDefaultActivity.class);
        } else if (Objects.equals(schemeNo, "17") || Objects.equals(schemeNo, "19") ||
                Objects.equals(schemeNo, "22") || Objects.equals(schemeNo, "23") ||
                Objects.equals(schemeNo, "999") || Objects.equals(schemeNo, "30")) {
            intent = new Intent(getContext(), DeviceKTDefaultActivity.class);
        } else if (Objects.equals(schemeNo, "25")) {
            intent = new Intent(getContext(), DeviceControlsActivity.class);
        } else if (Objects.equals(schemeNo, "29")) {
            intent = new Intent(getContext(), DeviceControlsActivity.class);
        } else {
            intent = new Intent(getContext(), DeviceControlsActivity.class);
        }

        // Both extras go on every route; selectedTab holds a tab id from mapGridItemToTabId or the
        // fixed tab a sound-mode section asks for.
        intent.putExtra("schemeNo", schemeNo);
        intent.putExtra("selectedTab", selectedTabId);
        startActivity(intent);
    }

    /** 设备完全断开时的 UI 重置 */
    private void handleDeviceDisconnected() {
        if (kt1213SoundModeSection != null) kt1213SoundModeSection.onDeviceInfoChanged(null);
        if (bp1532SoundModeSection != null) bp1532SoundModeSection.onDeviceInfoChanged(null);
        if (dah8972SoundModeSection != null) dah8972SoundModeSection.onDeviceInfoChanged(null);

        updateGridVisibility(null);
        updateBannerImages(null);
        updateResetEntryState();
        setLinkStatus(false, getString(R.string.device_link_status_unlink));

        // Cleared after the UI calls above; updateGridVisibility and updateBannerImages take null
        // directly and do not need deviceInfo.
        isAuthorizationDevice = false;
        deviceInfo = null;
        isGetVersion = false;
        isReadingVersion = false;
        pendingJumpToOta = false;
        otherReadsTriggered = false;
        pendingClickViewId = 0;
        isPendingClickLoading = false;
        pendingSoundModeIndex = -1;

        // The timeout is cancelled and the loading dialog closed so neither outlives the
        // connection.
        cancelVersionReadTimeout();
        dismissVersionWaitDialogIfShown();
        // The version state is reset so the next device starts with a fresh read, and the OTA row
        // is refreshed to match.
        deviceOTAViewModel.resetVersionState();
        updateOtaEntryState();
    }

    /** 连接状态为 NO_PERMISSION 时的处理 */
    private void handleDeviceUnauthorized() {
        Log.d("DeviceFragment", "handleDeviceUnauthorized: 关闭 loading，重置状态");
        isAuthorizationDevice = false;
        pendingClickViewId = 0;
        isPendingClickLoading = false;
        pendingSoundModeIndex = -1;

        // With product info known the link row says connected but keeps the gray dot, since
        // connected is passed as false.
        if (deviceInfo != null) {
            setLinkStatus(false, getString(R.string.device_link_status_connected));
        } else {
            setLinkStatus(false, getString(R.string.device_link_status_unlink));
        }

        cancelVersionReadTimeout();
        dismissVersionWaitDialogIfShown();
        deviceOTAViewModel.resetVersionState();
    }

    // ===== OTA 版本状态 =====
    private DeviceOTAViewModel deviceOTAViewModel;
    /**
     * Guards against a second read starting while one is running; each result path, the timeout,
     * the unsupported path and a disconnect set it back to false.
     */
    private boolean isReadingVersion = false;
    /**
     * Set when OTA is tapped before the version is ready; handleVersionStateChanged clears it on
     * READY, UNSUPPORTED or ERROR and opens the OTA page or shows a tip.
     */
    private boolean pendingJumpToOta = false;
    /**
     * Kept so cancelVersionReadTimeout can remove exactly this callback from mainHandler.
     */
    private Runnable versionReadTimeoutRunnable;
    /**
     * Makes the EQ and ENC follow-up reads run once per product-info update; onProductInfoUpdated
     * resets it and triggerOtherReadsIfNeeded sets it.
     */
    private boolean otherReadsTriggered = false;
    /**
     * Tracks only the WaitDialog opened by showVersionWaitDialog; the factory-reset and
     * test-report flows call WaitDialog directly without touching it.
     */
    private boolean isVersionWaitDialogShown = false;
    /**
     * The AI entry's visibility as left by the last grid path of updateGridVisibility;
     * tryShowAiPromoDialog checks it both before and after posting.
     */
    private boolean mAiEntryVisible = false;

    /**
     * Replayed by executePendingClickIfAny once product info reports a connected device.
     */
    private int pendingClickViewId = 0; // 等待执行的点击 viewId（0 表示没有）
    /**
     * While true, version results and replies to CONNECTED keep the loading dialog open so the
     * replayed tap still has it on screen.
     */
    private boolean isPendingClickLoading = false; // 是否有设备就绪后需要继续执行的操作

    /**
     * Brings SDK and thread callbacks back to the main thread, runs deferred tap replays and holds
     * the version-read timeout.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.device_device_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initView must come first: initData starts the LiveData observers, and their callbacks
        // write to the views and to deviceOTAViewModel, both set up in initView.
        initView(view);
        initData();
    }

    /** 初始化视图 */
    private void initView(View view) {
        // ---- Banner ----
        bannerViewPager = view.findViewById(R.id.banner_view_pager);
        dah8972BannerContent = view.findViewById(R.id.dah8972_banner_content);
        deviceHomeContent = view.findViewById(R.id.device_home_content);

        // Attaches the looping pager's auto-scroller with a 3000 value; the returned object is not
        // kept.
        new AutoScroller(bannerViewPager, null, 3000);
        // Shows the placeholder image until product info arrives.
        updateBannerImages(null);

        // ---- 网格功能入口 ----
        gridFunction = view.findViewById(R.id.grid_function);
        itemEq = view.findViewById(R.id.item_eq);
        itemMic = view.findViewById(R.id.item_mic);
        itemMulti = view.findViewById(R.id.item_multi);
        itemGuide = view.findViewById(R.id.item_guide);
        itemText = view.findViewById(R.id.item_text);
        itemMore = view.findViewById(R.id.item_more);

        bindGridItem(itemEq, R.drawable.ic_home_eq, R.string.device_home_menu_eq);
        bindGridItem(itemMic, R.drawable.ic_home_mic, R.string.device_home_menu_mic);
        bindGridItem(itemMulti, R.drawable.ic_home_multi, R.string.device_home_menu_multi);
        bindGridItem(itemGuide, R.drawable.ic_home_guide, R.string.device_home_menu_instructions);

        // 绑定ai语音生图
        bindAiGridItem(itemText, R.string.ai_generate_entrance);

        bindGridItem(itemMore, R.drawable.ic_home_more, R.string.device_home_menu_more);

        itemEq.setOnClickListener(this);
        itemMic.setOnClickListener(this);
        itemMulti.setOnClickListener(this);
        itemGuide.setOnClickListener(this);
        itemText.setOnClickListener(this);
        itemMore.setOnClickListener(this);

        // ---- KT1213 / MT2000 音效模式区域 ----
        kt1213SoundModeSectionRoot = view.findViewById(R.id.kt1213_sound_mode_section);
        kt1213SoundModeSection = new KT1213SoundModeSection(kt1213SoundModeSectionRoot);

        // A sound-mode switch that needs authorization stores its index and asks for a connection;
        // onProductInfoUpdated retries it through executePendingSoundModeIfAny once the device is
        // connected.
        kt1213SoundModeSection.setOnAuthRequestListener((modeIndex) -> {
            pendingSoundModeIndex = modeIndex;
            // requireContext throws if the fragment is detached when the section calls back.
            MBDeviceManager.getInstance().connectDevice(requireContext());
        });

        // 监听网格进入
        kt1213SoundModeSection.setOnNavigateListener(() -> {
            openDeviceControlPage(R.id.device_default_tab_eq);
        });

        // 监听音效麦克风的点击跳转
        View tvSoundModeMic = kt1213SoundModeSectionRoot.findViewById(R.id.tv_sound_mode_mic);
        // The label's id is tv_sound_mode_mic, which onClick counts as needing a device and
        // mapGridItemToTabId sends to the mic tab.
        tvSoundModeMic.setOnClickListener(this);

        // ---- BP1532 音效模式区域（方案25） ----
        bp1532SoundModeSectionRoot = view.findViewById(R.id.bp1532_sound_mode_section);
        bp1532SoundModeSection = new BP1532SoundModeSection(bp1532SoundModeSectionRoot);

        bp1532SoundModeSection.setOnAuthRequestListener((modeIndex) -> {
            pendingSoundModeIndex = modeIndex;
            MBDeviceManager.getInstance().connectDevice(requireContext());
        });

        // 监听网格进入
        bp1532SoundModeSection.setOnNavigateListener(() -> {
            openDeviceControlPage(R.id.device_default_tab_eq);
        });

        // 监听音效麦克风的点击跳转
        View bp1532SoundModeMic = bp1532SoundModeSectionRoot.findViewById(R.id.tv_sound_mode_mic);
        // This label has the same id as the KT1213 one, so both take the same onClick path.
        bp1532SoundModeMic.setOnClickListener(this);

        // ---- DAH8972 音效模式区域（方案29） ----
        dah8972SoundModeSectionRoot = view.findViewById(R.id.dah8972_sound_mode_section);
        dah8972SoundModeSection = new DAH8972SoundModeSection(dah8972SoundModeSectionRoot);

        dah8972SoundModeSection.setOnAuthRequestListener((modeIndex) -> {
            pendingSoundModeIndex = modeIndex;
            MBDeviceManager.getInstance().connectDevice(requireContext());
        });

        // 监听 DAH8972 EQ 总览跳转
        dah8972SoundModeSection.setOnNavigateListener(new DAH8972SoundModeSection.OnNavigateListener() {
            @Override
            public void onNavigateToCustomMode() {
                openDeviceControlPage(R.id.device_default_tab_eq);
            }

            @Override
            public void onNavigateToParams() {
                openDeviceControlPage(R.id.device_default_tab_mic);
            }
        });

        // ---- 底部列表行 ----
        rowDeviceInfo = view.findViewById(R.id.row_device_info);
        rowDeviceLink = view.findViewById(R.id.row_device_link);
        rowDeviceReset = view.findViewById(R.id.row_device_reset);
        rowDeviceOta = view.findViewById(R.id.row_device_ota);

        // Only the info row gets fixed status text and only the link row shows a dot; the link
        // row's status text is filled in later by setLinkStatus.
        bindRowItem(rowDeviceInfo, R.drawable.ic_device_info, R.string.device_info_title, getString(R.string.device_info_view_hint), false);
        bindRowItem(rowDeviceLink, R.drawable.ic_device_link, R.string.device_link, null, true);
        bindRowItem(rowDeviceReset, R.drawable.ic_device_reset, R.string.device_reset_default, null, false);
        bindRowItem(rowDeviceOta, R.drawable.ic_device_ota, R.string.upgrade, null, false);

        dotDeviceLink = rowDeviceLink.findViewById(R.id.view_status_dot);
        tvStatusDeviceLink = rowDeviceLink.findViewById(R.id.tv_row_status);

        rowDeviceInfo.setOnClickListener(this);
        rowDeviceReset.setOnClickListener(this);
        rowDeviceOta.setOnClickListener(this);

        // Scoped to the activity, so the version state outlives this fragment's view and is shared
        // with anything else in the same activity that asks for this ViewModel.
        deviceOTAViewModel = new ViewModelProvider(requireActivity()).get(DeviceOTAViewModel.class);
        // Called before observing so the OTA row is set up even before the first state is
        // delivered.
        updateOtaEntryState();
        // Bound to the view lifecycle, so observation stops when the view is destroyed and starts
        // again with the next view.
        deviceOTAViewModel.getVersionState().observe(getViewLifecycleOwner(), this::handleVersionStateChanged);
    }

    /** 绑定网格单个 item */
    private void bindGridItem(View root, int iconResId, int textResId) {
        // Expects the included grid layout to hold both ids; a missing view would throw here.
        ImageView iconView = root.findViewById(R.id.iv_grid_icon);
        TextView textView = root.findViewById(R.id.tv_grid_title);
        iconView.setImageResource(iconResId);
        textView.setText(textResId);
    }

    /** 绑定 AI 网格单个 item（支持 GIF 图标） */
    private void bindAiGridItem(View root, int textResId) {
        // 设置 ai_text 的内容
        TextView tvGridTitle = root.findViewById(R.id.tv_grid_title);
        tvGridTitle.setText(textResId);

        // 加载并显示 GIF
        ImageView ivGridIcon = root.findViewById(R.id.iv_grid_icon);
        // Glide ties the load to this fragment's lifecycle and decodes the drawable as an animated
        // GIF.
        Glide.with(this)
                .asGif()
                .load(R.drawable.ai_gif)
                .into(ivGridIcon);
    }

    /** 绑定底部列表行 */
    private void bindRowItem(View root, int iconResId, int titleResId, String statusText, boolean showDot) {
        ImageView iconView = root.findViewById(R.id.iv_row_icon);
        TextView titleView = root.findViewById(R.id.tv_row_title);
        TextView statusView = root.findViewById(R.id.tv_row_status);
        View dotView = root.findViewById(R.id.view_status_dot);

        iconView.setImageResource(iconResId);
        titleView.setText(titleResId);

        // Null or empty status hides the status view completely instead of showing a blank line.
        if (statusText != null && !statusText.isEmpty()) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(statusText);
        } else {
            statusView.setVisibility(View.GONE);
        }

        dotView.setVisibility(showDot ? View.VISIBLE : View.GONE);
    }

    /** 初始化数据: 注册事件、初始化 AppManager、打开设备 */
    private void initData() {
        // Clears the global OTA flag each time the view is created, so a value left set earlier
        // cannot block version and follow-up reads.
        OtaManager.isOtaInProgress = false;
        isGetVersion = false;
        // Paired with the unregister in onDestroyView; EventBus throws if the same subscriber is
        // registered twice, so the two must stay matched to the view lifecycle.
        EventBus.getDefault().register(this);
        AppManager.getInstance().init(requireContext(), false);
        AppManager.getInstance().openDevice();

        observeDeviceState();

        // Whether the server answers with code 400 or 403 or the call fails with one of them, the
        // stored user is cleared; any other code leaves it alone.
        CloudAPI.getInstance().signAuthentication(new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes res) {
                if (res.code == 400 || res.code == 403) {
                    // 返回 400/403 时清除当前用户
                    UserManager.getInstance().clearUser();
                }
            }

            @Override
            public void onCloudError(int code, String error) {
                if (code == 400 || code == 403) {
                    UserManager.getInstance().clearUser();
                }
            }
        });
    }

    /** 监听设备信息变化 */
    private void observeDeviceState() {
        // Scoped to this fragment, unlike the OTA ViewModel, which belongs to the activity.
        deviceStateViewModel = new ViewModelProvider(this).get(DeviceStateViewModel.class);

        // Each new value, null included, is wrapped in a ProductInfoUpdatedEvent and sent through
        // the same handler the CONNECTED case uses.
        deviceStateViewModel.getProductInfo().observe(getViewLifecycleOwner(),
                info -> onProductInfoUpdated(new DeviceEvent.ProductInfoUpdatedEvent(info)));
        deviceStateViewModel.getConnectionState().observe(getViewLifecycleOwner(),
                this::onConnectionStateChanged);
    }

    /** 监听连接状态 */
    private void onConnectionStateChanged(DeviceStateRepository.ConnectionState state) {
        // LiveData may deliver null before any state is set; it is ignored.
        if (state == null) return;

        switch (state) {
            case CONNECTING:
                // The loading dialog stays up until a version result, a pending-tap decision or a
                // disconnect closes it.
                showVersionWaitDialog();
                break;

            case CONNECTED:
                Log.d("DeviceFragment", "onConnectionStateChanged CONNECTED");
                // Product info may arrive before the connection is up, and onProductInfoUpdated
                // decides from curDeviceIsConnected, so it is run again here to take the connected
                // branch.
                ProductInfo info = deviceStateViewModel.getProductInfo().getValue();
                if (info != null) {
                    onProductInfoUpdated(new DeviceEvent.ProductInfoUpdatedEvent(info));
                }

                // ODT devices get no version or data reads; the version is marked unsupported so
                // the OTA row and any waiting jump can go ahead.
                if (isOdtDevice()) {
                    Log.d("DeviceFragment", "ODT设备（PID=0x666, VID=0x888）跳过所有设备数据读取操作");
                    deviceOTAViewModel.markVersionUnsupported();
                    updateOtaEntryState();
                } else if (deviceInfo != null && isPendingClickLoading) {
                    isAuthorizationDevice = true;
                    showVersionWaitDialog();
                }
                break;

            case NO_PERMISSION:
                handleDeviceUnauthorized();
                break;

            case DISCONNECTED:
                handleDeviceDisconnected();
                setLinkStatus(false, getString(R.string.device_link_status_unlink));
                // The audition EQ tag goes back to 0 on every disconnect.
                AppManager.getInstance().setAuditionEQTag(0);
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // 设备信息按钮：不需要连接设备即可点击
        if (viewId == R.id.row_device_info) {
            showDeviceInfoDialog();
            return;
        }

        // 判断是否需要设备连接的入口
        boolean needsDevice = viewId == R.id.item_eq || viewId == R.id.item_mic
                || viewId == R.id.item_multi || viewId == R.id.item_guide
                || viewId == R.id.item_text || viewId == R.id.item_more
                || viewId == R.id.tv_sound_mode_mic
                || viewId == R.id.row_device_reset || viewId == R.id.row_device_ota;

        if (!needsDevice) return;

        // 帮助/说明/更多 需要设备连接
        if (!AppManager.getInstance().curDeviceIsConnected()
                && (viewId == R.id.item_guide || viewId == R.id.item_text || viewId == R.id.item_more)) {
            TipDialog.show(getString(R.string.error_device_not_connected), WaitDialog.TYPE.WARNING);
            return;
        }

        // Entries that can start a connection remember the tap instead. Tapping item_eq while
        // disconnected stores item_eq in pendingClickViewId, sets isPendingClickLoading and
        // requests a connect; when product info later reports a connected device, onClick runs
        // again for item_eq.
        if (!AppManager.getInstance().curDeviceIsConnected()) {
            pendingClickViewId = viewId;
            isPendingClickLoading = true;
            MBDeviceManager.getInstance().connectDevice(requireContext());
            return;
        }

        // Login is checked only after the connection check, so a disconnected tap first waits for
        // the device.
        if (!UserManager.getInstance().isUserLoggedIn()) {
            startActivity(new Intent(getContext(), LoginActivity.class));
            return;
        }

        // AI语音生图
        if (viewId == R.id.item_text){
            Context context = getContext();
            if (context != null) {
                Map<String, Object> launchParams = buildAiLaunchArgs();
                FlutterEngineManager.getInstance().openAiPage(context, launchParams);
            }
            return;
        }

        // ---- 网格项 ----
        int tabId = mapGridItemToTabId(viewId);
        if (tabId != 0) {
            Log.d("DeviceFragment", "onClick grid item: viewId=0x" + Integer.toHexString(viewId) + ", tabId=" + tabId);
            if (!isAuthorizationDevice) {
                TipDialog.show(getString(R.string.error_no_usb_authorized), WaitDialog.TYPE.ERROR);
                return;
            }
            openDeviceControlPage(tabId);
            return;
        }

        // ---- 恢复出厂设置 ----
        if (viewId == R.id.row_device_reset) {
            Log.d("DeviceFragment", "onClick device_reset: isAuthorizationDevice=" + isAuthorizationDevice);
            if (!isAuthorizationDevice) {
                TipDialog.show(getString(R.string.error_no_usb_authorized), WaitDialog.TYPE.ERROR);
                return;
            }

            // Only the confirm button starts the reset; cancel just closes the dialog.
            MessageDialog.build()
                    .setTitle(getString(R.string.device_factory_reset_tips))
                    .setMessage(getString(R.string.device_factory_reset))
                    .setOkButton(getString(R.string.device_factory_reset_yes), new OnDialogButtonClickListener<MessageDialog>() {
                        @Override
                        public boolean onClick(MessageDialog baseDialog, View v) {
                            doResetToDefault();
                            return false;
                        }
                    })
                    .setCancelButton(getString(R.string.device_factory_reset_no))
                    .show();
            // Closed right after the confirm dialog is shown so the loading from a replayed tap
            // does not sit on top of it.
            dismissVersionWaitDialogIfShown();
            isPendingClickLoading = false;
            return;
        }

        // ---- OTA 升级 ----
        if (viewId == R.id.row_device_ota) {
            Log.d("DeviceFragment", "onClick OTA: isAuthorizationDevice=" + isAuthorizationDevice);
            if (!isAuthorizationDevice) {
                TipDialog.show(getString(R.string.error_no_usb_authorized), WaitDialog.TYPE.ERROR);
                return;
            }

            // ODT devices open the OTA page without a known version.
            if (isOdtDevice()) {
                Log.d("DeviceFragment", "onClick OTA: ODT设备直接跳转");
                startOtaActivity();
                return;
            }

            DeviceOTAViewModel.VersionState versionState = deviceOTAViewModel.getVersionState().getValue();
            Log.d("DeviceFragment", "onClick OTA: versionState=" + versionState);
            // Any state other than READY, including UNSUPPORTED or ERROR, goes through the pending
            // path below: the jump is queued and a read starts with its loading dialog forced.
            if (versionState == DeviceOTAViewModel.VersionState.READY) {
                Log.d("DeviceFragment", "onClick OTA: 版本已就绪，直接跳转");
                startOtaActivity();
                return;
            }

            Log.d("DeviceFragment", "onClick OTA: 版本未就绪，设置 pendingJumpToOta=true");
            pendingJumpToOta = true;
            showVersionWaitDialog();
            startVersionReadIfNeeded(true);
            return;
        }
    }

    // ===== 网格可见性控制 =====
    private void updateGridVisibility(String schemeNo) {
        // Everything is hidden first so each scheme below only has to turn on its own items.
        setGridItemVisible(itemEq, false);
        setGridItemVisible(itemMic, false);
        setGridItemVisible(itemMulti, false);
        setGridItemVisible(itemGuide, false);
        setGridItemVisible(itemText, false);
        setGridItemVisible(itemMore, false);

        // With no scheme, the grid frame stays visible with every item hidden and all three
        // sections hidden.
        if (schemeNo == null) {
            kt1213SoundModeSectionRoot.setVisibility(View.GONE);
            bp1532SoundModeSectionRoot.setVisibility(View.GONE);
            dah8972SoundModeSectionRoot.setVisibility(View.GONE);
            gridFunction.setVisibility(View.VISIBLE);
            return;
        }

        // KT1213 / MT2000: 显示跳转入口
        if (KT1213SoundModeSection.isKT1213MT2000Device(deviceInfo)) {
            kt1213SoundModeSectionRoot.setVisibility(View.VISIBLE);
            bp1532SoundModeSectionRoot.setVisibility(View.GONE);
            dah8972SoundModeSectionRoot.setVisibility(View.GONE);
            gridFunction.setVisibility(View.GONE);
            return;
        }

        // BP1532 (方案25): 显示跳转入口
        if (BP1532SoundModeSection.isBP1532Device(deviceInfo)) {
            bp1532SoundModeSectionRoot.setVisibility(View.VISIBLE);
            kt1213SoundModeSectionRoot.setVisibility(View.GONE);
            dah8972SoundModeSectionRoot.setVisibility(View.GONE);
            gridFunction.setVisibility(View.GONE);
            return;
        }

        // DAH8972 (方案29): 显示 EQ 总览入口
        if (DAH8972SoundModeSection.isDAH8972Device(deviceInfo)) {
            dah8972SoundModeSectionRoot.setVisibility(View.VISIBLE);
            kt1213SoundModeSectionRoot.setVisibility(View.GONE);
            bp1532SoundModeSectionRoot.setVisibility(View.GONE);
            gridFunction.setVisibility(View.GONE);
            return;
        }

        kt1213SoundModeSectionRoot.setVisibility(View.GONE);
        bp1532SoundModeSectionRoot.setVisibility(View.GONE);
        dah8972SoundModeSectionRoot.setVisibility(View.GONE);
        gridFunction.setVisibility(View.VISIBLE);

        // Per scheme: "24" shows EQ and AI only; "21" shows EQ, AI, mic and multi; "11", "13",
        // "20" and "27" show EQ, AI and mic; the KT group shows EQ, mic and AI; any other scheme
        // shows EQ, mic, more and AI. The guide item is never turned on here.
        if (Objects.equals(schemeNo, "11") || Objects.equals(schemeNo, "13") ||
                Objects.equals(schemeNo, "20") || Objects.equals(schemeNo, "21") ||
                Objects.equals(schemeNo, "24") || Objects.equals(schemeNo, "27")) {
            setGridItemVisible(itemEq, true);
            setGridItemVisible(itemText, true);
            if (!Objects.equals(schemeNo, "24")) {
                setGridItemVisible(itemMic, true);
            }
            if (Objects.equals(schemeNo, "21")) {
                setGridItemVisible(itemMulti, true);
            }
        } else if (Objects.equals(schemeNo, "17") || Objects.equals(schemeNo, "19") ||
                Objects.equals(schemeNo, "22") || Objects.equals(schemeNo, "23") ||
                Objects.equals(schemeNo, "999") || Objects.equals(schemeNo, "30")) {
            setGridItemVisible(itemEq, true);
            setGridItemVisible(itemMic, true);
            setGridItemVisible(itemText, true);
        } else {
            setGridItemVisible(itemEq, true);
            setGridItemVisible(itemMic, true);
            setGridItemVisible(itemMore, true);
            setGridItemVisible(itemText, true);
        }
        // 在所有 item 的 VISIBLE/GONE 设置完成后，重排网格
        rearrangeGrid();

        // Reached only on the grid path; the early returns above leave mAiEntryVisible as it was.
        boolean aiVisible = itemText != null && itemText.getVisibility() == View.VISIBLE;
        mAiEntryVisible = aiVisible;
        if (aiVisible) {
            tryShowAiPromoDialog();
        } else {
            dismissAiPromoDialog();
        }
    }

    /** 重新计算可见 item 的 GridLayout.LayoutParams，使可见项紧凑排列（2 列） */

    private void rearrangeGrid() {
        // The order of this array is the order items take in the grid.
        View[] allItems = { itemEq, itemMic, itemMulti, itemGuide, itemText, itemMore };
        int visibleCount = 0;
        for (View item : allItems) {
            if (item != null && item.getVisibility() == View.VISIBLE) {
                visibleCount++;
            }
        }

        int visibleIndex = 0;
        // Start index of the last row. With 5 visible items it is (4 / 2) * 2 = 4, so only the
        // fifth drops its bottom margin; with 4 it is 2, so the last two do; with 0 it is (-1 / 2)
        // * 2 = 0 after integer truncation, and the loop places nothing.
        int lastRowFirstIndex = ((visibleCount - 1) / 2) * 2; // 最后一行第一个可见项的索引

        for (View item : allItems) {
            if (item == null || item.getVisibility() != View.VISIBLE) {
                continue;
            }
            int row = visibleIndex / 2;
            int col = visibleIndex % 2;

            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 0;
            lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
            // Width 0 with weight 1 in each column splits the row width evenly between the two
            // columns.
            lp.columnSpec = GridLayout.spec(col, 1, 1f);
            lp.rowSpec = GridLayout.spec(row);

            // Inner margins of 8dp on each side give a 16dp gap between columns; every row but the
            // last gets 12dp below it.
            int bottomMarginDp = (visibleIndex >= lastRowFirstIndex) ? 0 : 12;
            int leftMargin = col == 0 ? dpToPx(0) : dpToPx(8);
            int rightMargin = col == 0 ? dpToPx(8) : 0;
            lp.setMargins(leftMargin, 0, rightMargin, dpToPx(bottomMarginDp));

            item.setLayoutParams(lp);
            visibleIndex++;
        }
    }

    /** 将 dp 转换为 px */
    private int dpToPx(int dp) {
        // Rounds instead of truncating: 12dp at density 2.75 is 33.0, giving 33px, and 8dp at 1.5
        // gives 12px.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /** 控制网格单个 item 可见 */
    private void setGridItemVisible(View item, boolean visible) {
        if (item != null) {
            item.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 同步 DAH8972 当前模式
        if (dah8972SoundModeSection != null) {
            dah8972SoundModeSection.syncCurrentMode();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume retries the promo; tryShowAiPromoDialog makes its own checks.
        tryShowAiPromoDialog();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Covers fragments shown or hidden by a transaction, where onResume and onStop may not
        // run.
        if (hidden) {
            dismissAiPromoDialog();
        } else {
            tryShowAiPromoDialog();
        }
    }

    @Override
    public void onStop() {
        // Stopping drops the pending-tap loading and closes dialogs but keeps pendingClickViewId,
        // so a later connected product-info update can still replay the tap.
        super.onStop();
        isPendingClickLoading = false;
        dismissVersionWaitDialogIfShown();
        dismissAiPromoDialog();
    }

    @Override
    public void onDestroyView() {
        // Sound-mode sections are released here, and the EventBus unregister matches the register
        // in initData.
        super.onDestroyView();
        isPendingClickLoading = false;
        cancelVersionReadTimeout();
        dismissVersionWaitDialogIfShown();
        dismissAiPromoDialog();
        if (kt1213SoundModeSection != null) {
            kt1213SoundModeSection.release();
        }
        if (bp1532SoundModeSection != null) {
            bp1532SoundModeSection.release();
        }
        if (dah8972SoundModeSection != null) {
            dah8972SoundModeSection.release();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows the AI promo only while the AI entry is visible, the fragment is added and not hidden,
     * the activity is alive and AiPromoDialog.shouldShow agrees. The checks run again inside the
     * posted runnable because any of them can change before it runs.
     */
    private void tryShowAiPromoDialog() {
        if (mAiPromoDialog != null && mAiPromoDialog.isShowing()) {
            return;
        }
        if (!mAiEntryVisible || itemText == null || itemText.getVisibility() != View.VISIBLE) {
            return;
        }
        if (!isAdded() || isHidden() || getActivity() == null || getActivity().isFinishing()
                || getActivity().isDestroyed()) {
            return;
        }
        if (!AiPromoDialog.shouldShow()) {
            return;
        }
        View root = getView();
        if (root != null) {
            // Nothing happens if the view is already gone; the posted runnable runs after the
            // current main-thread work, such as the grid re-layout.
            root.post(() -> {
                if (!isAdded() || isHidden() || !mAiEntryVisible) {
                    return;
                }
                if (itemText == null || itemText.getVisibility() != View.VISIBLE) {
                    return;
                }
                if (mAiPromoDialog != null && mAiPromoDialog.isShowing()) {
                    return;
                }
                if (!AiPromoDialog.shouldShow()) {
                    return;
                }
                FragmentActivity activity = getActivity();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // The returned dialog is kept so dismissAiPromoDialog and the is-showing checks
                // can reach it.
                mAiPromoDialog = AiPromoDialog.show(activity, this::onAiPromoExperienceClicked);
            });
        }
    }

    /**
     * The promo's action closes the dialog and taps the AI entry, so the normal connection and
     * login checks in onClick still apply.
     */
    private void onAiPromoExperienceClicked() {
        dismissAiPromoDialog();
        if (itemText != null) {
            itemText.performClick();
        }
    }

    private void dismissAiPromoDialog() {
        if (mAiPromoDialog != null) {
            mAiPromoDialog.dismiss();
            mAiPromoDialog = null;
        }
    }

    /**
     * Delivered on the main thread. Two kinds are handled: a DAH8972 EQ mode change with an
     * Integer payload, and a version update with a String payload; any other event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(DeviceEvent event) {

        if (event.what == DeviceEvent.EVENT_DAH8972_EQ_MODE_CHANGED
                && event.data1 instanceof Integer && dah8972SoundModeSection != null) {
            dah8972SoundModeSection.onEqModeChanged((Integer) event.data1);
        } else if (event.what == DeviceEvent.EVENT_DEVICE_VERSION_UPDATED
                && event.data1 instanceof String) {
            String version = (String) event.data1;
            // A blank version is ignored; anything else is trimmed and marked ready, the same as a
            // successful read here.
            if (!version.trim().isEmpty()) {
                isGetVersion = true;
                deviceOTAViewModel.markVersionReady(version.trim());
            }
        }
    }

    /** 设备数据更新回调*/
    public void onProductInfoUpdated(DeviceEvent.ProductInfoUpdatedEvent event) {
        ProductInfo product = event.getProductInfo();
        // Null product clears the sections, grid and banner but leaves the link status and the
        // pending flags as they were.
        if (product == null) {
            deviceInfo = null;
            updateGridVisibility(null);
            updateBannerImages(null);
            if (kt1213SoundModeSection != null) kt1213SoundModeSection.onDeviceInfoChanged(null);
            if (bp1532SoundModeSection != null) bp1532SoundModeSection.onDeviceInfoChanged(null);
            if (dah8972SoundModeSection != null) dah8972SoundModeSection.onDeviceInfoChanged(null);
        } else if (product != null) {
            deviceInfo = product;
            // Reset so the follow-up EQ and ENC reads can run again for this product.
            otherReadsTriggered = false;
            updateGridVisibility(product.getSchemeNo());
            updateBannerImages(product);
            if (kt1213SoundModeSection != null) kt1213SoundModeSection.onDeviceInfoChanged(product);
            if (bp1532SoundModeSection != null) bp1532SoundModeSection.onDeviceInfoChanged(product);
            if (dah8972SoundModeSection != null) dah8972SoundModeSection.onDeviceInfoChanged(product);

            // The connected decision comes from AppManager at this moment, not from the event.
            boolean isConnected = AppManager.getInstance().curDeviceIsConnected();
            Log.d("DeviceFragment", "onProductInfoUpdated: isConnected=" + isConnected
                    + ", schemeNo=" + product.getSchemeNo());

            if (isConnected) {
                isAuthorizationDevice = true;
                setLinkStatus(true, getString(R.string.device_home_connected));
                updateResetEntryState();
                updateOtaEntryState();

                // ODT设备：跳过所有设备数据读取操作
                if (isOdtDevice()) {
                    Log.d("DeviceFragment", "ODT设备（PID=0x666, VID=0x888）跳过所有设备数据读取操作");
                    deviceOTAViewModel.markVersionUnsupported();
                    updateOtaEntryState();
                    isPendingClickLoading = false;
                    dismissVersionWaitDialogIfShown();
                    executePendingClickIfAny();
                    executePendingSoundModeIfAny();
                    return;
                }

                // Key is vendorId:productId:scheme; a vendor id 4660, product id 22136 and scheme
                // "11" give "4660:22136:11".
                deviceOTAViewModel.onDeviceChanged(buildDeviceKey(product));

                // While an OTA runs no reads start, though the pending tap and sound-mode replays
                // below still run.
                if (!OtaManager.isOtaInProgress) {
                    DeviceOTAViewModel.VersionState state = deviceOTAViewModel.getVersionState().getValue();
                    Log.d("DeviceFragment", "onProductInfoUpdated: versionState=" + state);
                    // With the version already known the follow-up reads start now; the loading
                    // stays open only if a tap or OTA jump is waiting.
                    if (state == DeviceOTAViewModel.VersionState.READY) {
                        triggerOtherReadsIfNeeded();
                        if (!isPendingClickLoading && !pendingJumpToOta) {
                            dismissVersionWaitDialogIfShown();
                        }
                    } else {
                        // The loading is forced only when the user is waiting on a tap or OTA
                        // jump; otherwise the read runs without a dialog.
                        boolean shouldForce = isPendingClickLoading || pendingJumpToOta;
                        if (shouldForce) showVersionWaitDialog();
                        startVersionReadIfNeeded(shouldForce);
                    }
                }

                // 执行等待中的卡片点击（先 post 让 loading 渲染）
                if (pendingClickViewId != 0) {
                    Log.d("DeviceFragment", "onProductInfoUpdated: 有等待执行的点击，post 到下一帧执行，确保 loading 先渲染");
                    mainHandler.post(this::executePendingClickIfAny);
                } else {
                    executePendingClickIfAny();
                }
                // The sound-mode retry is not posted; it runs right after the tap replay is
                // handled or queued.
                executePendingSoundModeIfAny();
            } else {
                // Product info without a live connection keeps the device unauthorized and shows
                // the not-connected text.
                isAuthorizationDevice = false;
                setLinkStatus(false, getString(R.string.device_home_not_connected));
                updateResetEntryState();
                updateOtaEntryState();
            }
        } else {
            isAuthorizationDevice = false;
            setLinkStatus(false, getString(R.string.device_home_not_connected));
            Log.w("DeviceFragment", "onProductInfoUpdated: ProductInfo is null");
        }
    }

    /**
     * Updates the link row's dot and text. Connected gives a green dot and white text, otherwise a
     * gray dot and white60 text; both are made visible either way.
     */
    private void setLinkStatus(boolean connected, String text) {
        if (dotDeviceLink == null || tvStatusDeviceLink == null) return;

        dotDeviceLink.setVisibility(View.VISIBLE);
        tvStatusDeviceLink.setVisibility(View.VISIBLE);
        tvStatusDeviceLink.setText(text);

        if (connected) {
            dotDeviceLink.setBackgroundResource(R.drawable.shape_green_dot);
            tvStatusDeviceLink.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
        } else {
            dotDeviceLink.setBackgroundResource(R.drawable.shape_gray_dot);
            tvStatusDeviceLink.setTextColor(ContextCompat.getColor(requireContext(), R.color.white60));
        }
    }

    private void updateBannerImages(ProductInfo productInfo) {
        if (bannerViewPager == null || getContext() == null) return;

        // Decided from the product's scheme directly, not from deviceInfo, so the null case from
        // disconnects works too.
        boolean isDah8972 = productInfo != null
                && Objects.equals(productInfo.getSchemeNo(), "29");

        // DAH8972: 显示专属 Banner 内容，左右 14dp 内边距
        if (dah8972BannerContent != null) {
            dah8972BannerContent.setVisibility(isDah8972 ? View.VISIBLE : View.GONE);
        }
        if (deviceHomeContent != null) {
            // Bottom padding is always dp_24 and top padding 0; only the horizontal padding
            // depends on the scheme.
            int paddingH = getResources().getDimensionPixelSize(
                    isDah8972 ? R.dimen.dp_14 : R.dimen.dp_8);
            int paddingBottom = getResources().getDimensionPixelSize(R.dimen.dp_24);
            deviceHomeContent.setPadding(paddingH, 0, paddingH, paddingBottom);
        }

        List<String> imageUrls = new ArrayList<>();
        // Null and empty URLs are dropped; if none are left, one placeholder drawable URI is used
        // so the pager never gets an empty list.
        if (productInfo != null && productInfo.getImageUrls() != null) {
            for (String url : productInfo.getImageUrls()) {
                if (url != null && !url.isEmpty()) {
                    imageUrls.add(url);
                }
            }
        }

        if (imageUrls.isEmpty()) {
            // An android.resource URI built from the package name and the drawable's numeric id.
            imageUrls.add("android.resource://" + requireContext().getPackageName() + "/" + R.drawable.placeholder_image);
        }

        // A new adapter is made on each call instead of updating the old one.
        BannerImageItemAdapter adapter = new BannerImageItemAdapter(requireContext(), imageUrls);
        bannerViewPager.setAdapter(adapter);
    }

    // ===== ODT 设备检测（VID=0x666, PID=0x888） =====
    private boolean isOdtDevice() {
        // False with no connection or no USB device, which covers BLE-only connections; otherwise
        // true only for vendor 0x0666 with product 0x0888.
        MBConnection connection = MBDeviceManager.getInstance().getDevCon();
        if (connection == null || connection.usbDevice == null) return false;

        int vendorId = connection.usbDevice.getVendorId();
        int productId = connection.usbDevice.getProductId();
        return vendorId == 0x0666 && productId == 0x0888;
    }

    // ===== 恢复出厂设置业务入口 =====
    private void doResetToDefault() {
        // Shows the wait dialog first; each scheme branch below is responsible for dismissing it.
        if (deviceInfo == null) return;
        if (isAdded() && getContext() != null) {
            WaitDialog.show(getString(R.string.please_wait));
        }
        String schemeNo = deviceInfo.getSchemeNo();

        // Scheme "27" has no reset here: the wait dialog closes at once and a warning shows.
        if ("27".equals(schemeNo)) {
            if (isAdded() && getContext() != null) {
                WaitDialog.dismiss();
                TipDialog.show("CX31993 暂不支持恢复出厂", WaitDialog.TYPE.WARNING);
            }
            return;
        }

        if ("29".equals(schemeNo)) {
            // DAH8972 恢复出厂：通过 SDK 回调确认实际写入结果
            Dah8972BleManager mgr = Dah8972BleManager.getInstance();
            // Runs on the DAH8972 manager's executor. result[0] starts at -1 and is read as soon
            // as factoryReset returns, so success is reported only if onWriteResult has already
            // stored 0 by then; a null api also leaves -1 and reports failure.
            mgr.getCommandExecutor().execute(() -> {
                final int[] result = {-1};
                WpDah8972DeviceApi api = mgr.getApi();
                if (api != null) {
                    api.factoryReset(new WpDah8972DeviceCallback() {
                        @Override
                        public void onWriteResult(int writeId, int status) {
                            result[0] = status;
                        }
                        @Override
                        public void onDeviceInfoRead(int status, WpDah8972DeviceInfo info) {}
                    });
                }
                boolean success = (result[0] == 0);
                // Results go back to the main thread and are dropped if the fragment is no longer
                // added.
                mainHandler.post(() -> {
                    if (!isAdded() || getContext() == null) return;
                    WaitDialog.dismiss();
                    if (success) {
                        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_RESET_DEFAULT));
                        TipDialog.show(getString(R.string.reset_default_success), WaitDialog.TYPE.SUCCESS);
                    } else {
                        TipDialog.show(getString(R.string.reset_default_failed), WaitDialog.TYPE.ERROR);
                    }
                });
            });
            return;
        }

        // KT1213 / MT2000（方案26/28/2801）
        if ("26".equals(schemeNo) || "28".equals(schemeNo) || "2801".equals(schemeNo)) {
            resetKT1213ToDefault();
            return;
        }

        // Before resetting, monitoring is switched off: "21" through the CB sender, "22", "23" and
        // "30" through the KT sender. The reset continues in the write callback whatever status
        // comes back.
        if (schemeNo != null && (schemeNo.equals("21") || schemeNo.equals("22") ||
                schemeNo.equals("23") || schemeNo.equals("30"))) {
            if (schemeNo.equals("21")) {
                WPCBDataSender.getInstance().writeMonitorStatus(false, new MBDataCallbackAdapter() {
                    @Override
                    public void onMBDataWriteResult(int writeId, int status) {
                        continueResetToDefault(schemeNo);
                    }
                });
                return;
            } else {
                WPKTDataSender.getInstance().writeMonitorStatus(false, new MBDataCallbackAdapter() {
                    @Override
                    public void onMBDataWriteResult(int writeId, int status) {
                        continueResetToDefault(schemeNo);
                    }
                });
                return;
            }
        }

        // Schemes not handled above go straight to the generic reset.
        continueResetToDefault(schemeNo);
    }

    /** KT1213 / MT2000 恢复出厂：通过 SDK 回调确认实际写入结果 */
    private void resetKT1213ToDefault() {
        // Without the SDK api the failure tip shows at once and no thread starts.
        WpKT1213MT2000DeviceApi api = MBDeviceManager.getInstance().getKT1213MT2000Api();
        if (api == null) {
            if (isAdded() && getContext() != null) {
                WaitDialog.dismiss();
                TipDialog.show(getString(R.string.reset_default_failed), WaitDialog.TYPE.ERROR);
            }
            return;
        }

        // onWriteResult 返回 0 表示擦除成功
        new Thread(() -> {
            final int[] result = {-1};
            api.eraseAllEqFlash(new KT1213DeviceCallbackAdapter() {
                @Override
                public void onWriteResult(int writeId, int status) {
                    result[0] = status;
                }
            });
            boolean success = (result[0] == 0);
            mainHandler.post(() -> {
                if (!isAdded() || getContext() == null) return;
                WaitDialog.dismiss();
                if (success) {
                    // On success every EQ tag goes back to 0 and the KT1213 section returns to its
                    // default mode before the reset event is posted.
                    AppManager.getInstance().deviceEQTag = 0;
                    AppManager.getInstance().setCurrentEQTag(0);
                    AppManager.getInstance().setAuditionEQTag(0);
                    if (kt1213SoundModeSection != null) {
                        kt1213SoundModeSection.resetModeToDefault();
                    }
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_RESET_DEFAULT));
                    TipDialog.show(getString(R.string.reset_default_success), WaitDialog.TYPE.SUCCESS);
                } else {
                    TipDialog.show(getString(R.string.reset_default_failed), WaitDialog.TYPE.ERROR);
                }
            });
        }).start();
    }

    private void continueResetToDefault(String schemeNo) {
        // KT-group schemes clear the pending ADC gain, erase flash and close the wait dialog
        // without a success tip, since no result is checked on this path.
        if (schemeNo.equals("17") || schemeNo.equals("19") || schemeNo.equals("999") ||
                schemeNo.equals("22") || schemeNo.equals("23") || schemeNo.equals("30")) {
            UnifiedMICFragment.clearPendingKtAdcGain();
            WPKTDataSender.getInstance().eraseFlash();
            if (isAdded() && getContext() != null) {
                WaitDialog.dismiss();
            }
            return;
        }

        // Other schemes reset through AppManager; the reset event is posted before the attached
        // check, so other subscribers hear of it even after this fragment is gone.
        AppManager.getInstance().resetEQ2Default(new AppManager.OnResetCompleteListener() {
            @Override
            public void onComplete() {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_RESET_DEFAULT));
                if (isAdded() && getContext() != null) {
                    WaitDialog.dismiss();
                    TipDialog.show(getString(R.string.reset_default_success), WaitDialog.TYPE.SUCCESS);
                }
            }

            @Override
            public void onError() {
                if (isAdded() && getContext() != null) {
                    WaitDialog.dismiss();
                    TipDialog.show(getString(R.string.reset_default_failed), WaitDialog.TYPE.ERROR);
                }
            }
        });
    }

    /**
     * Starts the scheme's version read, and every route ends in markVersionReady, markVersionError
     * or markVersionUnsupported. It reads deviceInfo without a null check;
     * startVersionReadIfNeeded returns earlier when it is null.
     */
    private void readFirmwareVersion() {
        MBConnection connection = MBDeviceManager.getInstance().getDevCon();
        if (connection != null && connection.usbDevice != null) {
            int vendorId = connection.usbDevice.getVendorId();
            int productId = connection.usbDevice.getProductId();
            if (vendorId == 0x0666 && productId == 0x0888) {
                Log.d("DeviceFragment", "ODT设备（PID=0x666, VID=0x888）无法读取固件版本，跳过版本读取");
                return;
            }
        }

        // KT1213/MT2000 read through their own SDK instead of the data senders.
        if (deviceInfo.getSchemeNo().equals("26") || deviceInfo.getSchemeNo().equals("28") || deviceInfo.getSchemeNo().equals("2801")) {
            // KT1213 / MT2000 通过 SDK 读取版本号
            readKT1213FirmwareVersion();
            return;
        }

        // Schemes "24", "25", "27" and "29" have no version read; marking them UNSUPPORTED still
        // lets handleVersionStateChanged start the follow-up reads and any waiting OTA jump.
        if (deviceInfo.getSchemeNo().equals("24") || deviceInfo.getSchemeNo().equals("25") || deviceInfo.getSchemeNo().equals("29") || deviceInfo.getSchemeNo().equals("27")) {
            if ("27".equals(deviceInfo.getSchemeNo())) {
                Log.d("DeviceFragment", "CX31993 设备（方案27）不支持读取固件版本，跳过版本读取");
            } else if ("25".equals(deviceInfo.getSchemeNo())) {
                Log.d("DeviceFragment", "BP1532 设备（方案25，BLE）不支持读取固件版本，跳过版本读取");
            } else if ("29".equals(deviceInfo.getSchemeNo())) {
                Log.d("DeviceFragment", "DAH8972 设备（方案29，BLE）不支持读取固件版本，跳过版本读取");
            } else {
                Log.d("DeviceFragment", "CB1100AU 设备（方案24）不支持读取固件版本，跳过版本读取");
            }
            isReadingVersion = false;
            cancelVersionReadTimeout();
            dismissVersionWaitDialogIfShown();
            isGetVersion = false;
            deviceOTAViewModel.markVersionUnsupported();
        } else if (deviceInfo.getSchemeNo().equals("17") || deviceInfo.getSchemeNo().equals("19") || deviceInfo.getSchemeNo().equals("999") || deviceInfo.getSchemeNo().equals("22") || deviceInfo.getSchemeNo().equals("23") || deviceInfo.getSchemeNo().equals("30")) {
            final String ktSchemeNo = deviceInfo.getSchemeNo();
            // KT-group versions come from the KT sender; both callbacks hop to the main thread
            // before touching state.
            WPKTDataSender.getInstance().readKTDeviceVersion(new WPKTDataSender.OnDeviceVersionReadListener() {
                @Override
                public void onVersionRead(String version) {
                    mainHandler.post(() -> {
                        Log.d("DeviceFragment", "KT版本读取成功 schemeNo=" + ktSchemeNo
                                + ", version=" + version + ", thread=" + Thread.currentThread().getName());
                        isReadingVersion = false;
                        cancelVersionReadTimeout();
                        isGetVersion = true;
                        // An empty version string counts as an error even though isGetVersion was
                        // set to true above.
                        if (version != null && !version.trim().isEmpty()) {
                            deviceOTAViewModel.markVersionReady(version.trim());
                        } else {
                            deviceOTAViewModel.markVersionError();
                        }
                    });
                }

                @Override
                public void onError(String errorMsg) {
                    mainHandler.post(() -> {
                        Log.e("DeviceFragment", "KT版本读取失败 schemeNo=" + ktSchemeNo
                                + ", err=" + errorMsg + ", thread=" + Thread.currentThread().getName());
                        isReadingVersion = false;
                        cancelVersionReadTimeout();
                        isGetVersion = false;
                        deviceOTAViewModel.markVersionError();
                    });
                }
            });
        } else {
            // Other schemes read through AppManager with 3 passed as the retry count; the callback
            // ignores replies whose readId is not 12.
            AppManager.getInstance().readFwVersionWithRetry(3, new MBDataCallbackAdapter() {
                @Override
                public void onMBDataReadResult(int readId, int status, byte[] data) {
                    if (readId != 12) return;

                    // Needs at least 7 bytes; the version is the 3 bytes at offsets 4 to 6. All
                    // three being zero counts as an error, not a version.
                    if (status == 0 && data != null && data.length >= 7) {
                        byte[] versionBytes = new byte[3];
                        System.arraycopy(data, 4, versionBytes, 0, 3);

                        if (versionBytes[0] == 0 && versionBytes[1] == 0 && versionBytes[2] == 0) {
                            isGetVersion = false;
                            isReadingVersion = false;
                            cancelVersionReadTimeout();
                            dismissVersionWaitDialogIfShown();
                            deviceOTAViewModel.markVersionError();
                            return;
                        }

                        isGetVersion = true;
                        isReadingVersion = false;
                        cancelVersionReadTimeout();
                        dismissVersionWaitDialogIfShown();

                        // The three bytes become a String using the platform's default charset, so
                        // they are taken as characters, not numbers.
                        String versionStr = new String(versionBytes);
                        Log.d("DeviceFragment", "CB版本读取成功 schemeNo=" + deviceInfo.getSchemeNo()
                                + ", version=" + versionStr);
                        mainHandler.post(() -> {
                            deviceOTAViewModel.markVersionReady(versionStr.trim());
                        });
                    } else {
                        LogUtil.e("Failed to read firmware version or received invalid data.");
                        isReadingVersion = false;
                        cancelVersionReadTimeout();
                        dismissVersionWaitDialogIfShown();
                        isGetVersion = false;
                        deviceOTAViewModel.markVersionError();
                    }
                }
            });
        }
    }

    /** 通过 KT1213/MT2000 SDK 读取固件版本 */
    private void readKT1213FirmwareVersion() {
        // A null SDK api still ends in READY with the default version, so OTA taps on these
        // schemes are not left waiting.
        WpKT1213MT2000DeviceApi api = MBDeviceManager.getInstance().getKT1213MT2000Api();
        if (api == null) {
            Log.w("DeviceFragment", "KT1213/MT2000 SDK 未初始化，版本号按兜底 v1.0 显示");
            isReadingVersion = false;
            cancelVersionReadTimeout();
            dismissVersionWaitDialogIfShown();
            isGetVersion = true;
            deviceOTAViewModel.markVersionReady(KT1213_DEFAULT_FW_VERSION);
            return;
        }

        final String schemeNo = deviceInfo.getSchemeNo();
        // Runs on a new thread. versionHolder stays null unless the callback sees status 0 and a
        // non-blank version before readFirmwareVersion returns; the main-thread step then uses the
        // default "v1.0" in place of null, so this path always ends READY.
        new Thread(() -> {
            final String[] versionHolder = {null};
            api.readFirmwareVersion(new KT1213DeviceCallbackAdapter() {
                @Override
                public void onFirmwareVersionRead(int status, String version) {
                    if (status == 0 && version != null && !version.trim().isEmpty()) {
                        versionHolder[0] = version.trim();
                    }
                }
            });

            mainHandler.post(() -> {
                Log.d("DeviceFragment", "KT1213/MT2000 版本读取结束 schemeNo="
                        + schemeNo + ", version=" + versionHolder[0]);
                isReadingVersion = false;
                cancelVersionReadTimeout();
                dismissVersionWaitDialogIfShown();
                String finalVersion = versionHolder[0] != null ? versionHolder[0] : KT1213_DEFAULT_FW_VERSION;
                isGetVersion = true;
                deviceOTAViewModel.markVersionReady(finalVersion);
            });
        }).start();
    }

    /**
     * Reads which EQ preset the device is on and stores it as the device, current and audition EQ
     * tags in AppManager. Skipped for ODT devices and schemes "25" and "29".
     */
    private void readDeviceEQData() {
        if (isOdtDevice()) {
            Log.d("DeviceFragment", "ODT设备（PID=0x666, VID=0x888）跳过读取EQ数据");
            return;
        }

        // BLE 设备跳过旧 EQ 数据读取
        if ("25".equals(deviceInfo.getSchemeNo()) || "29".equals(deviceInfo.getSchemeNo())) {
            Log.d("DeviceFragment", "BLE 设备（方案" + deviceInfo.getSchemeNo() + "）跳过旧 EQ 数据读取（由编辑页自理）");
            return;
        }

        // Index 0 is passed to both EQ reads below; deviceEQTag is an array so the callbacks can
        // write to it.
        int index = 0;
        final int[] deviceEQTag = {-1};

        // Scheme "24" reads the tag from byte 0 of readEQData. On failure a non-zero cached
        // audition tag is written back to all three fields; a cached 0 leaves them untouched.
        if (deviceInfo.getSchemeNo().equals("24")) {
            // CB1100AU 设备（方案24）通过 readEQData 获取 EQ tag
            Log.d("DeviceFragment", "CB1100AU 设备（方案24）读取设备EQ Tag");
            AppManager.getInstance().readEQData(index, new MBDataCallbackAdapter() {
                @Override
                public void onMBDataReadResult(int readId, int status, byte[] data) {
                    Log.d("DeviceFragment", "CB1100AU readEQData callback: cmd=" + readId +
                            ", result=" + status + ", data=" + (data != null ? "len=" + data.length : "null"));
                    if (status != 0 || data == null || data.length <= 0) {
                        Log.e("DeviceFragment", "CB1100AU 读取EQ Tag失败，result=" + status);
                        // 回退到本地缓存
                        int tag = AppManager.getInstance().getAuditionEQTag();
                        if (tag != 0) {
                            AppManager.getInstance().deviceEQTag = tag;
                            AppManager.getInstance().setCurrentEQTag(tag);
                            AppManager.getInstance().setAuditionEQTag(tag);
                            Log.d("DeviceFragment", "CB1100AU 读取EQ Tag失败，回退到本地缓存 tag=" + tag);
                        }
                        return;
                    }
                    // 解析EQ Tag：data[0] 为 EQ tag，0xFF 表示无效
                    int tag = data[0] & 0xFF;
                    deviceEQTag[0] = (tag == 0xFF) ? -1 : tag;
                    AppManager.getInstance().deviceEQTag = deviceEQTag[0];
                    AppManager.getInstance().setCurrentEQTag(deviceEQTag[0]);
                    AppManager.getInstance().setAuditionEQTag(deviceEQTag[0]);
                    Log.d("DeviceFragment", "CB1100AU 读取EQ Tag成功: " + deviceEQTag[0] + " (raw=0x" + Integer.toHexString(tag) + ")");
                }
            });
            return;
        }

        if (deviceInfo.getSchemeNo().equals("17") || deviceInfo.getSchemeNo().equals("19") || deviceInfo.getSchemeNo().equals("999") || deviceInfo.getSchemeNo().equals("22") || deviceInfo.getSchemeNo().equals("23") || deviceInfo.getSchemeNo().equals("30")) {
            // KT-group schemes read an index and store it as the tag, then post a database-updated
            // event; on error only a log is written.
            WPKTDataSender.getInstance().readEqIndexAsync(new WPKTDataSender.OnIndexReadListener() {
                @Override
                public void onIndexRead(int index) {
                    Log.d("KT-Index", "当前EQ组index: " + index);
                    AppManager.getInstance().deviceEQTag = index;
                    AppManager.getInstance().setCurrentEQTag(index);
                    AppManager.getInstance().setAuditionEQTag(index);
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
                }

                @Override
                public void onError(String msg) {
                    Log.e("KT-Index", "读取EQ组index失败: " + msg);
                }
            });
            return;
        } else {
            // Remaining schemes take the tag from byte 36 of a readId 9 reply, which needs at
            // least 37 bytes; anything else only logs an error.
            WPCBDataSender.getInstance().readEQData(index, new MBDataCallbackAdapter() {
                @Override
                public void onMBDataReadResult(int readId, int status, byte[] data) {
                    if (readId == 9 && status == 0 && data != null && data.length > 36) {
                        deviceEQTag[0] = data[36] & 0xFF;
                        AppManager.getInstance().deviceEQTag = deviceEQTag[0];
                        AppManager.getInstance().setCurrentEQTag(deviceEQTag[0]);
                        AppManager.getInstance().setAuditionEQTag(deviceEQTag[0]);
                    } else {
                        Log.e("AppManager", "Failed to fetch EQ tag from device.");
                    }
                }
            });
        }
    }

    /**
     * Reads the ENC status and posts it as an EVENT_DEVICE_ENC_STATUS event with the status value
     * as payload; nothing is stored here.
     */
    private void readENCStatus() {
        if (isOdtDevice()) {
            Log.d("DeviceFragment", "ODT设备（PID=0x666, VID=0x888）跳过读取ENC状态");
            return;
        }
        WPCBDataSender.getInstance().readENCStatus(new MBDataCallbackAdapter() {
            @Override
            public void onReadENCData(int status, int data) {
                super.onReadENCData(status, data);
                // 接收到数据后，发送 EventBus 事件
                Log.d("DeviceFragment", "Posting EVENT_DEVICE_ENC_STATUS with val: " + data);
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_ENC_STATUS, data));
            }
        });
    }

    /**
     * lastVersion can be null, as on ODT devices or after an UNSUPPORTED state.
     */
    private void startOtaActivity() {
        Log.d("DeviceFragment", "startOtaActivity: 跳转 OTA 页面，lastVersion=" + deviceOTAViewModel.getDeviceVersion().getValue());
        Intent intent = new Intent(getContext(), OTADeviceActivity.class);
        intent.putExtra("lastVersion", deviceOTAViewModel.getDeviceVersion().getValue());
        startActivity(intent);
    }

    /**
     * Hides the reset row only for scheme "25"; with no product the row stays visible.
     */
    private void updateResetEntryState() {
        if (rowDeviceReset == null) return;

        if (deviceInfo != null && "25".equals(deviceInfo.getSchemeNo())) {
            rowDeviceReset.setVisibility(View.GONE);
        } else {
            rowDeviceReset.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the OTA row for schemes "24", "25", "26", "28", "2801" and "29", and for any BLE
     * connection. Otherwise the row is always enabled and only dimmed to 0.75 alpha while the
     * version is not READY, so a tap can still start the read and queue the jump.
     */
    private void updateOtaEntryState() {
        if (rowDeviceOta == null) return;

        if (deviceInfo != null && ("24".equals(deviceInfo.getSchemeNo()) || "25".equals(deviceInfo.getSchemeNo())
                || "29".equals(deviceInfo.getSchemeNo()) || "26".equals(deviceInfo.getSchemeNo())
                || "28".equals(deviceInfo.getSchemeNo()) || "2801".equals(deviceInfo.getSchemeNo()))) {
            rowDeviceOta.setVisibility(View.GONE);
            return;
        }

        boolean isBleConnected = MBDeviceManager.getInstance().isAnyBleConnected();
        if (isBleConnected) {
            rowDeviceOta.setVisibility(View.GONE);
            return;
        }

        rowDeviceOta.setVisibility(View.VISIBLE);
        DeviceOTAViewModel.VersionState state = deviceOTAViewModel != null
                ? deviceOTAViewModel.getVersionState().getValue() : null;
        boolean ready = state == DeviceOTAViewModel.VersionState.READY;

        // ODT devices never get a version, so they are drawn as ready.
        if (isOdtDevice()) {
            ready = true;
        }

        rowDeviceOta.setEnabled(true);
        rowDeviceOta.setAlpha(ready ? 1.0f : 0.75f);
    }

    // ===== CX31993 测试指令下发 =====

    private void sendCX31993DefaultReport() {
        if (getContext() == null) return;

        WaitDialog.show(getString(R.string.please_wait));

        new Thread(() -> {
            boolean success = CX31993DataSender.getInstance().sendDefaultTestReport();

            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    WaitDialog.dismiss();
                    if (success) {
                        TipDialog.show("CX31993 测试指令下发成功", WaitDialog.TYPE.SUCCESS);
                        Log.d("DeviceFragment", "sendCX31993DefaultReport: 测试指令下发成功");
                    } else {
                        TipDialog.show("CX31993 测试指令下发失败", WaitDialog.TYPE.ERROR);
                        Log.e("DeviceFragment", "sendCX31993DefaultReport: 测试指令下发失败");
                    }
                });
            }
        }).start();
    }

    /** 授权成功后重试挂起的音效模式切换 */
    private void executePendingSoundModeIfAny() {
        // Runs only with a stored index and a connected device; the section is chosen by device
        // type, and the index is cleared only when that section exists, so a missing section
        // leaves it for a later try.
        if (pendingSoundModeIndex < 0) return;
        if (!AppManager.getInstance().curDeviceIsConnected()) return;

        int modeIndex = pendingSoundModeIndex;

        if (DAH8972SoundModeSection.isDAH8972Device(deviceInfo)) {
            if (dah8972SoundModeSection != null) {
                pendingSoundModeIndex = -1;
                Log.d("DeviceFragment", "executePendingSoundModeIfAny: 授权成功，重试切换音效模式(DAH8972) modeIndex=" + modeIndex);
                dah8972SoundModeSection.selectMode(modeIndex);
            }
        } else if (BP1532SoundModeSection.isBP1532Device(deviceInfo)) {
            if (bp1532SoundModeSection != null) {
                pendingSoundModeIndex = -1;
                Log.d("DeviceFragment", "executePendingSoundModeIfAny: 授权成功，重试切换音效模式(BP1532) modeIndex=" + modeIndex);
                bp1532SoundModeSection.selectMode(modeIndex);
            }
        } else {
            if (kt1213SoundModeSection != null) {
                pendingSoundModeIndex = -1;
                Log.d("DeviceFragment", "executePendingSoundModeIfAny: 授权成功，重试切换音效模式 modeIndex=" + modeIndex);
                kt1213SoundModeSection.selectMode(modeIndex);
            }
        }
    }

    /** 在设备状态就绪后执行等待中的卡片点击 */
    private void executePendingClickIfAny() {
        // Cleared before replaying, so if onClick finds the device disconnected again it stores
        // the id afresh instead of this call replaying it twice.
        int cachedViewId = pendingClickViewId;
        if (cachedViewId == 0) return;
        pendingClickViewId = 0;

        Log.d("DeviceFragment", "executePendingClickIfAny: cachedViewId=0x" + Integer.toHexString(cachedViewId));

        View fakeView = null;
        // Rows come from fields and grid items from the current view; any other id, such as the
        // mic label, falls through to findViewById below, which returns the first match in the
        // tree.
        if (cachedViewId == R.id.row_device_link) {
            fakeView = rowDeviceLink;
        } else if (cachedViewId == R.id.row_device_reset) {
            fakeView = rowDeviceReset;
        } else if (cachedViewId == R.id.row_device_ota) {
            fakeView = rowDeviceOta;
        } else if ((cachedViewId == R.id.item_eq || cachedViewId == R.id.item_mic || cachedViewId == R.id.item_multi
                || cachedViewId == R.id.item_guide || cachedViewId == R.id.item_text || cachedViewId == R.id.item_more)
                && getView() != null) {
            fakeView = getView().findViewById(cachedViewId);
        }

        if (fakeView == null && getView() != null) {
            fakeView = getView().findViewById(cachedViewId);
        }

        if (fakeView != null) {
            Log.d("DeviceFragment", "executePendingClickIfAny: 重新执行点击 " + fakeView.getClass().getSimpleName());
            // The replay goes through all of onClick's checks again, including login and
            // authorization.
            onClick(fakeView);
        } else {
            Log.w("DeviceFragment", "executePendingClickIfAny: 找不到目标视图，放弃执行");
        }
    }

    // ===== 版本号状态管理 =====

    private void handleVersionStateChanged(DeviceOTAViewModel.VersionState state) {
        // The OTA row's look is refreshed for every state, null included, since it depends on
        // READY.
        updateOtaEntryState();
        if (state == null) return;
        switch (state) {
            // Nothing to do while loading; the timeout or a result moves it on.
            case LOADING: break;
            case READY:
                Log.d("DeviceFragment", "handleVersionStateChanged READY: pendingJumpToOta=" + pendingJumpToOta);
                cancelVersionReadTimeout();
                isReadingVersion = false;
                // 有待执行的点击或 OTA 跳转时保持 dialog
                if (!isPendingClickLoading && !pendingJumpToOta) dismissVersionWaitDialogIfShown();
                // Runs the follow-up reads; a waiting OTA jump also drops any pending tap, then
                // opens the OTA page.
                triggerOtherReadsIfNeeded();
                if (pendingJumpToOta) {
                    pendingJumpToOta = false;
                    pendingClickViewId = 0;
                    Log.d("DeviceFragment", "handleVersionStateChanged READY: 触发 OTA 跳转");
                    startOtaActivity();
                }
                break;
            case ERROR:
                // 有待执行的点击时保持 dialog
                if (!isPendingClickLoading) dismissVersionWaitDialogIfShown();
                cancelVersionReadTimeout();
                isReadingVersion = false;
                // On error a waiting OTA jump is dropped with a retry tip, and no follow-up reads
                // start.
                if (pendingJumpToOta) {
                    pendingJumpToOta = false;
                    pendingClickViewId = 0;
                    TipDialog.show("读取版本号失败，请重试", WaitDialog.TYPE.ERROR);
                }
                break;
            // Treated like READY, except that the OTA page opens with no version.
            case UNSUPPORTED:
                cancelVersionReadTimeout();
                isReadingVersion = false;
                // 有待执行的点击或 OTA 跳转时保持 dialog
                if (!isPendingClickLoading && !pendingJumpToOta) dismissVersionWaitDialogIfShown();
                triggerOtherReadsIfNeeded();
                if (pendingJumpToOta) {
                    pendingJumpToOta = false;
                    pendingClickViewId = 0;
                    startOtaActivity();
                }
                break;
        }
    }

    /**
     * Starts the EQ-tag and ENC reads once per product update, for non-ODT devices while no OTA
     * runs; the flag is set before reading. ENC is read only for schemes outside the KT group and
     * "24" to "29", such as "21"; the EQ tag is read for all but "25" to "29" and "2801", so "24"
     * reads the EQ tag but not ENC.
     */
    private void triggerOtherReadsIfNeeded() {
        if (otherReadsTriggered || deviceInfo == null || isOdtDevice()) return;
        if (OtaManager.isOtaInProgress) return;
        otherReadsTriggered = true;

        String schemeNo = deviceInfo.getSchemeNo();
        boolean isKtDevice = "17".equals(schemeNo) || "19".equals(schemeNo) || "999".equals(schemeNo) ||
                "22".equals(schemeNo) || "23".equals(schemeNo) || "30".equals(schemeNo);
        boolean isCb1100au = "24".equals(schemeNo);

        boolean isCx31993 = "27".equals(schemeNo);
        boolean isKt1213Mt2000 = "26".equals(schemeNo) || "28".equals(schemeNo) || "2801".equals(schemeNo);
        boolean isBp1532 = "25".equals(schemeNo);
        boolean isDah8972 = "29".equals(schemeNo);

        // KT、CB1100AU、CX31993、KT1213MT2000、BP1532、DAH8972 设备不读取 ENC 状态
        if (!isKtDevice && !isCb1100au && !isCx31993 && !isKt1213Mt2000 && !isBp1532 && !isDah8972) {
            readENCStatus();
        }

        // CX31993、KT1213MT2000、BP1532、DAH8972 设备不读取 EQ tag
        if (!isCx31993 && !isKt1213Mt2000 && !isBp1532 && !isDah8972) {
            readDeviceEQData();
        }
    }

    /**
     * Starts a version read unless the product is missing, the device is ODT, an OTA runs, or the
     * state is READY or LOADING or a read is already under way.
     */
    private void startVersionReadIfNeeded(boolean showLoading) {
        if (deviceInfo == null || isOdtDevice()) return;
        if (OtaManager.isOtaInProgress) return;

        DeviceOTAViewModel.VersionState state = deviceOTAViewModel.getVersionState().getValue();
        boolean alreadyReady = state == DeviceOTAViewModel.VersionState.READY;
        boolean alreadyLoading = state == DeviceOTAViewModel.VersionState.LOADING;
        if (alreadyReady || alreadyLoading || isReadingVersion) return;

        isReadingVersion = true;
        deviceOTAViewModel.markVersionLoading();
        if (showLoading) showVersionWaitDialog();
        // The timeout is scheduled before the read because some routes in readFirmwareVersion
        // finish at once and cancel it; scheduling afterwards would leave a stray timeout.
        scheduleVersionReadTimeout();
        readFirmwareVersion();
    }

    /**
     * Replaces any earlier timeout. After 8000 ms a state still at LOADING turns into ERROR and
     * the loading closes; any other state is left alone.
     */
    private void scheduleVersionReadTimeout() {
        cancelVersionReadTimeout();
        versionReadTimeoutRunnable = () -> {
            if (!isAdded()) return;
            DeviceOTAViewModel.VersionState state = deviceOTAViewModel.getVersionState().getValue();
            if (state == DeviceOTAViewModel.VersionState.LOADING) {
                isReadingVersion = false;
                dismissVersionWaitDialogIfShown();
                deviceOTAViewModel.markVersionError();
            }
        };
        mainHandler.postDelayed(versionReadTimeoutRunnable, VERSION_READ_TIMEOUT_MS);
    }

    private void cancelVersionReadTimeout() {
        if (versionReadTimeoutRunnable != null) {
            mainHandler.removeCallbacks(versionReadTimeoutRunnable);
            versionReadTimeoutRunnable = null;
        }
    }

    /**
     * The flag stops the connecting dialog from being shown again while it is already up; it
     * cannot be shown while the fragment is detached.
     */
    private void showVersionWaitDialog() {
        // 检查是否已经显示，避免重复显示
        if (isVersionWaitDialogShown) {
            Log.d("DeviceFragment", "showVersionWaitDialog: 已在显示，跳过");
            return;
        }

        if (isAdded() && getContext() != null) {
            Log.d("DeviceFragment", "showVersionWaitDialog: 显示正在连接设备 loading");
            WaitDialog.show(getString(R.string.device_connecting));
            isVersionWaitDialogShown = true;
        } else {
            Log.w("DeviceFragment", "showVersionWaitDialog: Fragment 未 attach，无法显示");
        }
    }

    /**
     * Device callbacks may run off the main thread, so the call posts itself to mainHandler. A
     * failing dismiss is ignored, and the flag is cleared either way.
     */
    private void dismissVersionWaitDialogIfShown() {
        if (!isVersionWaitDialogShown) return;

        // 在主线程中关闭 dialog
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::dismissVersionWaitDialogIfShown);
            return;
        }

        try {
            Log.d("DeviceFragment", "dismissVersionWaitDialogIfShown: 关闭 loading");
            WaitDialog.dismiss();
        } catch (Exception e) {
            // 忽略关闭失败
        }
        isVersionWaitDialogShown = false;
    }

    // ===== 设备信息弹窗 =====
    private void showDeviceInfoDialog() {
        // Needs known product info; without it only a not-connected warning shows.
        if (getContext() == null || deviceInfo == null) {
            TipDialog.show(getString(R.string.error_device_not_connected), WaitDialog.TYPE.WARNING);
            return;
        }

        Dialog dialog = new Dialog(requireContext(), R.style.DeviceInfoDialog);
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_device_info, null, false);
        dialog.setContentView(dialogView);

        // The window gets the card background, wraps its content, is centered and has no open or
        // close animation.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_card);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().setWindowAnimations(0);
        }

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Chinese fields are used when the app language is Chinese, English fields otherwise.
        boolean isZhCN = LanguageManager.isChineseLang();
        bindInfoRow(dialogView, R.id.row_model, R.drawable.ic_info_model, R.string.device_model,
                isZhCN ? deviceInfo.getProductModel() : deviceInfo.getProductModelEn());
        bindInfoRow(dialogView, R.id.row_product_name, R.drawable.ic_info_product_name, R.string.product_name,
                isZhCN ? deviceInfo.getProductTitle() : deviceInfo.getProductTitleEn());
        bindInfoRow(dialogView, R.id.row_brand, R.drawable.ic_info_brand, R.string.product_brand,
                isZhCN ? deviceInfo.getProductBrand() : deviceInfo.getProductBrandEn());
        bindInfoRow(dialogView, R.id.row_manufacturer, R.drawable.ic_info_manufacturer, R.string.device_manufacturer,
                isZhCN ? deviceInfo.getManufactureName() : deviceInfo.getManufactureNameEn());

        dialogView.findViewById(R.id.iv_close).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Rows or subviews missing from the layout are skipped, and a null value shows as empty text.
     */
    private void bindInfoRow(View container, int rowId, int iconResId, int labelResId, String value) {
        View row = container.findViewById(rowId);
        if (row == null) return;
        ImageView iconView = row.findViewById(R.id.iv_info_icon);
        TextView labelView = row.findViewById(R.id.tv_info_label);
        TextView valueView = row.findViewById(R.id.tv_info_value);
        if (iconView != null) iconView.setImageResource(iconResId);
        if (labelView != null) labelView.setText(labelResId);
        if (valueView != null) valueView.setText(value != null ? value : "");
    }

    /**
     * Missing USB data gives "unknown" for the ids and a null product gives "unknown" for the
     * scheme, as in "unknown:21".
     */
    private String buildDeviceKey(ProductInfo product) {
        String usbIds = "unknown";
        com.cynevan.musicbox.manager.device.cb.MBConnection connection =
                com.cynevan.musicbox.manager.device.MBDeviceManager.getInstance().getDevCon();
        if (connection != null && connection.usbDevice != null) {
            usbIds = connection.usbDevice.getVendorId() + ":" + connection.usbDevice.getProductId();
        }
        String schemeNo = product != null ? product.getSchemeNo() : "unknown";
        return usbIds + ":" + schemeNo;
    }

    /**
     * 构建打开 AI 页面时传入的启动参数。
     *
     * @return 包含 AI 页面启动参数的 Map
     */
    private Map<String, Object> buildAiLaunchArgs() {
        // Builds the Flutter launch map: user id, token, the two fixed base addresses and, when a
        // product is known, pid and vid in hex plus the scheme. A null token is sent as an empty
        // string, and the log shows only whether it is empty and its length.
        Map<String, Object> aiLaunchArgs = new HashMap<>();

        AppManager appManager = AppManager.getInstance();
        // ===== Flutter 启动参数 =====
        aiLaunchArgs.put("userId", appManager.getUserId());
        String token = appManager.accessToken();
        if (token == null) token = "";
        aiLaunchArgs.put("token", token);
        aiLaunchArgs.put("apiBaseUrl", "https://api.service.example/");
        aiLaunchArgs.put("payBaseUrl", "https://pay.service.example/");

        Log.d("DeviceFragment", "Flutter 启动参数: token=" + (token.isEmpty() ? "空" : "非空,长度=" + token.length())
                + ", apiBaseUrl=https://api.service.example/"
                + ", payBaseUrl=https://pay.service.example/");

        if (null != deviceInfo) {
            String pid = String.valueOf(deviceInfo.getProductId());
            aiLaunchArgs.put("pid", convertDecimalToHex(pid));
            String vid = String.valueOf(deviceInfo.getVendorId());
            aiLaunchArgs.put("vid", convertDecimalToHex(vid));
            aiLaunchArgs.put("schemeNo", deviceInfo.getSchemeNo());
        }

        return aiLaunchArgs;
    }

    /**
     * Formats a decimal string as at least four upper-case hex digits with a 0x prefix: "1234"
     * gives "0x04D2" and "70000" gives "0x11170". A negative value such as "-1" gives
     * "0xFFFFFFFF", and text that does not parse, such as "null", gives "Invalid Input".
     */
    public String convertDecimalToHex(String decimalString) {

        try {
            int decimalInt = Integer.parseInt(decimalString);

            return String.format("0x%04X", decimalInt);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return "Invalid Input";
        }
    }
}
