/*
 * Hosts the app's three bottom tabs (news, device list and the user's own page) as fragments
 * inside one content frame, keeping at most one instance per tab in a map keyed by menu item id
 * and showing the selected one while hiding the rest. Tab selection goes through the navigation
 * listener into loadFragment, which also updates the title bar text, the right-hand scan icon and
 * the floating add-device button. Device presence, read directly and from a shared
 * DeviceStateViewModel, picks the starting tab and switches tabs as devices appear or go away. On
 * data init it fetches system notifications and shows them one dialog at a time, each dismissal
 * opening the next.
 */
package com.cynevan.musicbox.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.PopTip;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.view.ForcedUpdateDialogView;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.AppSystemNotificationListRes;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.ui.device.DeviceListFragment;
import com.cynevan.musicbox.ui.device.DeviceScanActivity;
import com.cynevan.musicbox.ui.device.viewmodel.DeviceStateViewModel;
import com.cynevan.musicbox.ui.home.NewsFragment;
import com.cynevan.musicbox.ui.mine.LoginActivity;
import com.cynevan.musicbox.ui.mine.MineFragment;
import com.cynevan.musicbox.ui.mine.QRCodeScanActivity;
import com.cynevan.musicbox.util.WPLinearGradient;
import com.umeng.socialize.UMShareAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TabBarActivity extends BaseActivity  {

 
    private TitleBar titleBar;
    private BottomNavigationView bottomNavigationView;
    /**
     * One fragment per tab, keyed by the bottom menu item id; filled lazily by createFragment, or
     * from the fragment manager by restoreFragments after recreation.
     */
    private final Map<Integer, Fragment> fragmentMap = new HashMap<>();
    /**
     * Bundle key under which the selected tab id is saved and read back in both onCreate and
     * onRestoreInstanceState.
     */
    private static final String CURRENT_FRAGMENT_KEY = "current_fragment_key";
    private Fragment currentFragment; // 保存当前显示的 Fragment


    /**
     * Only the tab id is saved; the fragments themselves are re-attached by the fragment manager
     * and picked up again in restoreFragments.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_FRAGMENT_KEY, currentFragmentId);  // 保存当前的 fragment ID
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore the fragment ID
        currentFragmentId = savedInstanceState.getInt(CURRENT_FRAGMENT_KEY, R.id.tab_home);
        // Same rule as in onCreate: a connected or attached device overrides whatever tab was
        // saved, so recreation with a device present lands on the device list.
        if (hasAnyDevice()) {
            currentFragmentId = R.id.tab_device;
        }

        // Set the correct item in the BottomNavigationView
        bottomNavigationView.setSelectedItemId(currentFragmentId);

        // Restore the correct fragment
        currentFragment = fragmentMap.get(currentFragmentId); // 根据 ID 恢复对应的 Fragment

        // Update the title bar with the correct title
        updateTitle(currentFragmentId);
    }

    /**
     * Updated by loadFragment and by the restore paths; onRightIconClick and the device observer
     * read it to decide behaviour per tab.
     */
    private int currentFragmentId = R.id.tab_home; // 默认选中[首页] tab

    private View deviceAddFloatingButton; // 添加设备的悬浮按钮
    @Override
    public int getLayoutID() {
        return R.layout.main_tabbar_activity;
    }

    /**
     * Needs R.layout.main_tabbar_activity to contain titlebar, bottom_navigation and
     * device_add_floating_button; the titlebar is checked explicitly, the other two would fail on
     * first use.
     */
    @Override
    public void initView() {
        // 获取 TitleBar 视图
        titleBar = findViewById(R.id.titlebar);

        // 检查 TitleBar 是否正确绑定
        if (titleBar == null) {
            throw new IllegalStateException("TitleBar not found in layout.");
        }

        // Starts with no icons; updateTitle adds the right icon only while the mine tab is shown.
        titleBar.setLeftIcon(null);  // 不显示左侧图标
        titleBar.setRightIcon(null);  // 确保右侧图标未设置
        titleBar.setTitle(getString(R.string.app_name));  // 设置标题

        // Only the right click does anything, and it goes to the same handler as the floating
        // button.
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                // Do nothing
            }

            @Override
            public void onTitleClick(TitleBar titleBar) {

            }

            @Override
            public void onRightClick(TitleBar titleBar) {
                TabBarActivity.this.onRightIconClick();
            }
        });

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setBackgroundColor(Color.TRANSPARENT);// 设置 BottomNavigationView 的背景为透明
        bottomNavigationView.setElevation(0);  // 去掉 BottomNavigationView 的阴影
        bottomNavigationView.setItemIconTintList(null);  // 防止图标被着色

        // 初始化 device_add_btn
        deviceAddFloatingButton = findViewById(R.id.device_add_floating_button);

        // The floating button is visible only on the device tab, so this click always runs the
        // device-tab branch of onRightIconClick.
        deviceAddFloatingButton.setOnClickListener(v -> {
            // 当点击 device_add_btn 时，触发 TitleBar 的右侧图标点击事件
            onRightIconClick();
        });

        // 获取默认文本颜色和渐变色
        int normalColor = ContextCompat.getColor(this, R.color.tabbar_normal_color);
        // Every tab title gets the plain color, then the home title alone gets the gradient; if
        // onCreate later selects another tab, the selection listener below restyles the titles
        // again.
        resetAllTabTextColors(normalColor);  // 设置所有文本为默认颜色

        // 通过 ContextCompat 获取颜色
        int colorStart = ContextCompat.getColor(this, R.color.tabbar_start_color);
        int colorEnd = ContextCompat.getColor(this, R.color.tabbar_end_color);

        // 默认渐变色数组
        int[] gradientColors = new int[]{colorStart, colorEnd};
        applyGradientToTabText(bottomNavigationView.getMenu().findItem(R.id.tab_home), gradientColors); // 默认首页文本渐变





        // 设置 menu 的点击事件监听器
        bottomNavigationView.setOnItemSelectedListener(item -> {
            // Order matters: reset strips the old gradient from every title before the chosen one
            // gets it, then the fragment switch updates the title bar. Returning true lets the
            // view mark the item as selected.
            int itemId = item.getItemId();
            resetAllTabTextColors(normalColor); // 重置所有 tab 文本为默认颜色
            applyGradientToTabText(item, gradientColors); // 设置选中的 tab 文本为渐变色
            loadFragment(itemId); // 加载对应的 Fragment
            return true;
        });

    }


    // 重置所有 tab 文本为默认颜色
    private void resetAllTabTextColors(int normalColor) {
        // Rebuilds each title from its plain text, so any earlier span, including the gradient, is
        // dropped and replaced by one color span over the whole title.
        for (int i = 0; i < bottomNavigationView.getMenu().size(); i++) {
            MenuItem item = bottomNavigationView.getMenu().getItem(i);
            SpannableString spannableString = new SpannableString(item.getTitle().toString());
            spannableString.setSpan(new ForegroundColorSpan(normalColor), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(spannableString);
        }
    }

    // 应用渐变色到 tab 文本
    private void applyGradientToTabText(MenuItem item, int[] gradientColors) {
        // The gradient span covers the whole title and is given the title length, e.g. a
        // four-character label gets WPLinearGradient(colors, 4) over characters 0 to 4.
        SpannableString spannableString = new SpannableString(item.getTitle().toString());
        WPLinearGradient wpGradient = new WPLinearGradient(gradientColors, spannableString.length());
        spannableString.setSpan(wpGradient, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(spannableString);
    }

    // 根据选中的 tab 更新标题
    private void updateTitle(int itemId) {
        // The home tab and any unrecognised id fall back to the app name; device and mine tabs get
        // their own strings.
        String title = getString(R.string.app_name); // 默认标题

        if (itemId == R.id.tab_device) {
            title = getString(R.string.device_list_title); // 设备列表页标题
        } else if (itemId == R.id.tab_mine) {
            title = getString(R.string.tab_mine); // 我的页面标题
        }

        titleBar.setTitle(title);


        // 按钮显示/隐藏逻辑
        deviceAddFloatingButton.setVisibility(itemId == R.id.tab_device ? View.VISIBLE : View.GONE);

        // The scan icon appears only here, so a right title-bar click can only come from the mine
        // tab.
        if (itemId == R.id.tab_mine) {
            titleBar.setRightIcon(R.drawable.ic_scan_qr); // 设置右侧扫码按钮
        } else {
            titleBar.setRightIcon(null);  // 隐藏右侧按钮
        }
    }




    // 右侧图标点击事件
    @Override
    public void onRightIconClick() {
        // Handle the right icon click based on the selected tab
        if (currentFragmentId == R.id.tab_device) {
            // Device tab: logged-in users go to device scanning, others to login first.
            if (UserManager.getInstance().isUserLoggedIn()){
                // Handle device scan action
                startActivity(new Intent(this, DeviceScanActivity.class));
            }else{
                // 未登录则跳转到登录页面
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
        } else{
            // Any other tab, in practice the mine tab where the scan icon shows, opens the QR
            // scanner or, when logged out, the login page.
            if (UserManager.getInstance().isUserLoggedIn()){
                // 跳转到扫码页面
                QRCodeScanActivity.start(this);
            }else{
                // 未登录则跳转到登录页面
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void initData() {
        // The callback handles the notification list; a transport error reported through
        // onCloudError shows nothing to the user.
        CloudAPI.getInstance().getSystemNoticationList(new OnCloudListener<AppSystemNotificationListRes>() {
            @Override
            public void onCloudResponse(AppSystemNotificationListRes response) {
                // Only code 0 counts as success; the rows list may still be null or empty and is
                // checked in showNotificationsManually.
                if (response != null && response.code == 0) {  // 确保接口返回成功
                    List<AppSystemNotificationListRes.NotificationData> rows = response.rows; // 获取 rows 数组
                    showNotificationsManually(rows);  // 将通知列表传递给弹窗处理逻辑
                } else {
                    // A null response reports the fixed text "Unknown error" instead of a server
                    // message.
                    showError(response != null ? response.msg : "Unknown error");
                }
            }

            @Override
            public void onCloudError(int code, String msg) {

            }
        });
    }

    /**
     * Nothing is shown for a null or empty list; otherwise only the first dialog is opened here
     * and the rest follow from its button handlers.
     */
    private void showNotificationsManually(List<AppSystemNotificationListRes.NotificationData> notifications) {
        if (notifications == null || notifications.isEmpty()) {
            return;  // 如果通知为空，不显示任何弹窗
        }

        // 从第一个通知开始显示
        int[] currentIndex = {0};
        // A one-element array serves as a counter the dialog listeners can change, since captured
        // locals must stay effectively final; all dialogs of this batch share it.
        showNotification(notifications.get(currentIndex[0]), currentIndex, notifications);
    }


    // 逐条显示通知，关闭当前通知后显示下一条
    private void showNotification(AppSystemNotificationListRes.NotificationData notification,
                                  int[] currentIndex,
                                  List<AppSystemNotificationListRes.NotificationData> notifications) {

        // 创建 DialogView
        ForcedUpdateDialogView dialogView = new ForcedUpdateDialogView.Builder(this)
                .setTitle(notification.title != null ? notification.title : "提示")
                .setContent(notification.msg)
                .setOnDialogButtonClickListener(new ForcedUpdateDialogView.OnDialogButtonClickListener() {
                    // The left button just advances to the next notification without acting on
                    // this one.
                    @Override
                    public void onCancelClick() {
                        // 左按钮点击事件
                        currentIndex[0]++;
                        // With three notifications the index goes 0, 1, 2 across dialogs; after
                        // the third click it becomes 3, which equals the size, so no further
                        // dialog opens.
                        if (currentIndex[0] < notifications.size()) {
                            showNotification(notifications.get(currentIndex[0]), currentIndex, notifications);
                        }
                    }

                    // The right button acts only when the url is present, non-empty and not the
                    // literal text "null": "openurl" opens the in-app web page, "update" hands the
                    // url to the system. Other types just advance.
                    @Override
                    public void onUpdateClick() {
                        // 右按钮点击事件
                        if ("openurl".equals(notification.type)&&!Objects.equals(notification.url, "null")&& notification.url!=null&& !notification.url.isEmpty()) {
                            // 打开 URL
                            openUrl(notification.url, notification.title);
                        } else if ("update".equals(notification.type)&&!Objects.equals(notification.url, "null")&& notification.url!=null && !notification.url.isEmpty()) {
                            // 执行更新操作
                            handleUpgradeAction(notification);
                        }
                        // 移动到下一个通知
                        currentIndex[0]++;
                        if (currentIndex[0] < notifications.size()) {
                            showNotification(notifications.get(currentIndex[0]), currentIndex, notifications);
                        }
                    }
                })
                .build();

        // 根据不同的通知类型修改按钮文本或位置
        switch (notification.type != null ? notification.type : "") {
            // A null type is switched on as an empty string, because switching on a null String
            // throws; empty or unknown types keep the builder's default buttons.
            case "dailog":
                // 按钮显示在左侧，文本为 "我知道了"
                dialogView.setSingleButton(true);  // 只有一个按钮
                dialogView.setLeftButtonPosition(true);  // 按钮显示在左侧
                dialogView.setLeftButtonText(getString(R.string.app_noti_iknow));  // 设置按钮文本为 "我知道了"
                break;

            // Action "0" gives a dismiss button beside the update button; any other action,
            // including null, leaves only the update button on the right.
            case "update":
                // 根据通知的 `action` 来决定按钮显示方式
                if (Objects.equals(notification.action, "0")) {

                    dialogView.setSingleButton(false);
                    dialogView.setLeftButtonText(getString(R.string.app_noti_iknow)); // 左按钮文本为 "我知道了"
                    dialogView.setRightButtonText(getString(R.string.app_noti_updata)); // 右按钮文本为 "去更新"
                } else {
                    // 强制更新
                    dialogView.setSingleButton(true);  // 只有一个按钮
                    dialogView.setLeftButtonPosition(false);  // 按钮显示在右侧
                    dialogView.setRightButtonText(getString(R.string.app_noti_updata));  // 右按钮文本为 "去更新"
                }
                break;

            case "openurl":
                // 左按钮文本为 "我知道了"，右按钮文本为 "去查看"
                dialogView.setSingleButton(false);
                dialogView.setLeftButtonText(getString(R.string.app_noti_iknow)); // 左按钮文本
                dialogView.setRightButtonText(getString(R.string.app_noti_check)); // 右按钮文本
                break;
        }

        // 显示对话框
        dialogView.show();
    }



    // 处理升级逻辑
    private void handleUpgradeAction(AppSystemNotificationListRes.NotificationData notification) {
        // 解析 `url` 字段，跳转到升级页面
         Intent intent = new Intent(Intent.ACTION_VIEW);
         // An implicit ACTION_VIEW intent, so the system picks which app opens the update url.
         intent.setData(Uri.parse(notification.url));
         startActivity(intent);
    }

    // 处理打开URL逻辑
    private void openUrl(String url, String title) {
        // WPWebViewActivity receives the page under the extras "url" and "title".
        Intent intent = new Intent(this, WPWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    // 处理确认按钮点击事件
    private void handleConfirmAction(AppSystemNotificationListRes.NotificationData notification) {
        // 关闭弹窗
        globalMessageDialog.dismiss();
    }

    // 处理取消按钮点击事件
    private void handleCancelAction(AppSystemNotificationListRes.NotificationData notification) {
        // 关闭弹窗
        globalMessageDialog.dismiss();
    }

    private MessageDialog globalMessageDialog;


    // 显示错误提示
    private void showError(String errorMsg) {
        // Shows a short PopTip with the server message prefixed by "Error: ".
        PopTip.show("Error: " + errorMsg);
    }

    /**
     * After a configuration change handled by the activity itself, stray fragments are removed
     * first, then the current tab is reloaded so exactly one tab fragment is visible.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        cleanUpFragments();  // 清理多余的 Fragment，确保没有多余的实例

        // 更新当前的 Fragment
        loadFragment(currentFragmentId);
    }

    /**
     * Removes any fragment the manager holds that is not one of the map's tab fragments; Fragment
     * equality is identity, so only the exact tracked instances are kept.
     */
    private void cleanUpFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // 遍历所有的 Fragment，移除不需要的实例
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (!fragmentMap.containsValue(fragment)) {
                transaction.remove(fragment);
            }
        }

        // Commits synchronously so the removal is done before loadFragment builds its own
        // transaction, and tolerates running after state has been saved.
        transaction.commitNowAllowingStateLoss();
    }


    /**
     * Needs initView to have run inside the base class before this point, since the device
     * observer and setSelectedItemId below use bottomNavigationView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 观察返回首页事件
        ViewModelProvider vmp = new ViewModelProvider(this);
        // Both ViewModelProvider calls in this method return the same activity-scoped
        // DeviceStateViewModel, so the return-home event and device presence come from one
        // instance.
        DeviceStateViewModel deviceVM = vmp.get(DeviceStateViewModel.class);
        deviceVM.getReturnToHomeEvent().observe(this, event -> {
            onReturnToHomeTab();
        });

        // Fresh start: only the starting tab's fragment is created now; the other tabs are created
        // the first time they are selected.
        if (savedInstanceState == null) {
            // 初次启动时，检查是否有设备并设置 tab
            currentFragmentId = hasAnyDevice() ? R.id.tab_device : R.id.tab_home;

            // 初始化 Fragment 并加载默认 Tab
            fragmentMap.put(currentFragmentId, createFragment(currentFragmentId));
            // Adds the one mapped fragment; loadFragment then finds it already added and only sets
            // visibility, title and currentFragmentId.
            initFragments();
            loadFragment(currentFragmentId);
        } else {
            // 从 savedInstanceState 恢复数据
            currentFragmentId = savedInstanceState.getInt(CURRENT_FRAGMENT_KEY, R.id.tab_home);

            // 再次检查有无设备，强制切换到设备列表页
            if (hasAnyDevice()) {
                currentFragmentId = R.id.tab_device;
            }

            // 恢复 fragments 并显示对应的 Fragment
            restoreFragments();
            // Unlike loadFragment this does not set currentFragmentId, which was already chosen
            // just above.
            showOnlySelectedFragment(currentFragmentId);
        }

        // 统一设置 tab 的显示
        bottomNavigationView.setSelectedItemId(currentFragmentId);


        // 观察设备状态变化
        new ViewModelProvider(this)
                .get(DeviceStateViewModel.class)
                .getDevicePresent()
                .observe(this, present -> {
                    // A null value counts as no device.
                    boolean hasDevice = Boolean.TRUE.equals(present);

                    // Appearance of a device always jumps to the device tab unless it is already
                    // shown.
                    if (hasDevice) {
                        // 有设备时，优先切到设备 Tab
                        if (currentFragmentId != R.id.tab_device) {
                            loadFragment(R.id.tab_device);
                            bottomNavigationView.setSelectedItemId(R.id.tab_device);
                        }
                    } else {
                        // 只有在「之前有设备 + 当前就在 Device Tab」的情况下，
                        // 再切回首页。
                        if (Boolean.TRUE.equals(lastDevicePresent)
                                && currentFragmentId == R.id.tab_device) {
                            // lastDevicePresent starts as null, so an initial false never leaves
                            // the current tab; only a true-to-false change while on the device tab
                            // returns home, e.g. true then false moves device to home, false alone
                            // does nothing.
                            loadFragment(R.id.tab_home);
                            bottomNavigationView.setSelectedItemId(R.id.tab_home);
                        }
                    }
                    // Stored after the decision so the next value is compared with this one.
                    lastDevicePresent = hasDevice;
                });




    }

    /**
     * Null until the first presence value arrives; it distinguishes "device was just removed" from
     * "there was never a device".
     */
    private Boolean lastDevicePresent = null;

    /**
     * 当前设备已连接，或有已接入的支持设备。
     */
    private boolean hasAnyDevice() {
        // 当前设备已连接，就返回 true
        if (MBDeviceManager.getInstance().curDeviceIsConnected()) {
            return true;
        }
        //  有被允许接管的设备
        return !MBDeviceManager.getInstance().getAttachedSupportedDevices().isEmpty();
    }

    /**
     * 收到返回首页事件时，
     * 如果 OTA 页面不存活，则自动跳到首页 Tab。
     */
    private void onReturnToHomeTab() {
        // OTA 激活时不自动跳转
        if (MBDeviceManager.isOtaPageActive()) {
            return;
        }
        // 已在首页则不跳转
        if (currentFragmentId == R.id.tab_home) {
            return;
        }

        // 显示 Toast，然后把首页 Tab 切换出来
        Toast.makeText(this, R.string.usb_disconnect, Toast.LENGTH_SHORT).show();
        // Fragment 事务完成后再切 Tab
        getSupportFragmentManager().executePendingTransactions();
        // executePendingTransactions first flushes any queued fragment work, and the switch is
        // posted to run after the current message, so loadFragment does not interleave with a
        // transaction already in progress.
        new Handler().post(() -> {
            loadFragment(R.id.tab_home);
            bottomNavigationView.setSelectedItemId(R.id.tab_home);
        });
    }

    // ============ Fragment 初始化、恢复及切换 ============

    private void initFragments() {
        // For a fragment added in this same transaction isAdded is still false, so it is not
        // hidden; only already-attached non-current fragments get hidden.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Map.Entry<Integer,Fragment> e : fragmentMap.entrySet()) {
            Fragment f = e.getValue();
            if (f != null && !f.isAdded()) {
                transaction.add(R.id.content_frame, f);
            }
            if (e.getKey() != currentFragmentId && f != null && f.isAdded()) {
                transaction.hide(f);
            }
        }
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Returns null for any id that is not one of the three tabs; callers skip such ids.
     */
    private Fragment createFragment(int id) {
        if (id == R.id.tab_home)   return new NewsFragment();
        if (id == R.id.tab_device) return new DeviceListFragment();
        if (id == R.id.tab_mine)    return new MineFragment();
        return null;
    }

    /**
     * After recreation the manager has re-attached the previous tab fragments; they are mapped
     * back by their class so no second instance of a tab gets created.
     */
    private void restoreFragments() {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof NewsFragment) {
                fragmentMap.put(R.id.tab_home, f);
            } else if (f instanceof DeviceListFragment) {
                fragmentMap.put(R.id.tab_device, f);
            } else if (f instanceof MineFragment) {
                fragmentMap.put(R.id.tab_mine, f);
            }
        }
    }

    /**
     * Creates the tab's fragment if restore did not find one, adds it, and hides every other
     * attached tab fragment in one synchronous commit.
     */
    private void showOnlySelectedFragment(int id) {
        Fragment sel = fragmentMap.get(id);
        if (sel == null) {
            sel = createFragment(id);
            if (sel != null) fragmentMap.put(id, sel);
        }
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        if (sel != null && !sel.isAdded()) {
            tx.add(R.id.content_frame, sel);
        }
        for (Map.Entry<Integer,Fragment> e : fragmentMap.entrySet()) {
            Fragment f = e.getValue();
            if (f != null && f.isAdded()) {
                if (e.getKey() == id) tx.show(f);
                else                   tx.hide(f);
            }
        }
        tx.commitNowAllowingStateLoss();
        // currentFragment is set to the selected instance, or null when the id has no fragment.
        currentFragment = sel;
        updateTitle(id);
    }

    /**
     * Central tab switch: reuses or creates the tab's fragment, shows it, hides the others, then
     * records the tab and refreshes the title bar. An id with no fragment returns without changing
     * anything.
     */
    private void loadFragment(int id) {
        Fragment sel = fragmentMap.get(id);
        if (sel == null) {
            sel = createFragment(id);
            if (sel == null) return;
            fragmentMap.put(id, sel);
        }
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // A fragment added in this transaction is not yet marked added, so the loop below skips
        // it; a newly added fragment is visible by default.
        if (!sel.isAdded()) {
            tx.add(R.id.content_frame, sel);
        }
        for (Map.Entry<Integer,Fragment> e : fragmentMap.entrySet()) {
            Fragment f = e.getValue();
            if (f != null && f.isAdded()) {
                if (e.getKey() == id) tx.show(f);
                else                   tx.hide(f);
            }
        }
        tx.commitNowAllowingStateLoss();
        currentFragment = sel;
        // Set only after the commit, so currentFragmentId always names a tab whose fragment is
        // already on screen.
        currentFragmentId = id;
        updateTitle(id);
    }

    /**
     * Passes every activity result on to the UMShareAPI instance for this activity as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
