/*
 * Hosts the device screen's bottom tab bar and swaps one fragment per tab inside content_frame by
 * showing the chosen fragment and hiding the others. onCreate reads the scheme number from the
 * intent and builds the tab list and the id-to-fragment map together. It then either adds fresh
 * fragments or, after recreation, rebuilds the map from the fragments the FragmentManager
 * restored. Tab selection runs through the listener set in initView, which recolours tab titles
 * and calls loadFragment; that method records the current tab, updates the title and triggers
 * per-tab side effects. A device-detached event closes the screen.
 */
package com.cynevan.musicbox.ui.device;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.util.WPLinearGradient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DeviceDefaultActivity extends BaseActivity {
    BottomNavigationView bottomNavigationView;
    /**
     * Maps each bottom-menu item id to its fragment; only ids present here can be shown, and
     * loadFragment does nothing for an id missing from it.
     */
    private final Map<Integer, Fragment> fragmentMap = new HashMap<>();
    private Fragment currentFragment;
    /**
     * Id of the visible tab, defaulting to EQ; it is saved across recreation and decides which
     * fragment stays shown.
     */
    private int currentFragmentId = R.id.device_default_tab_eq;

    private boolean isENCOpen;
    /**
     * Scheme number from the launching intent; "21" adds the multi tab, "24" drops the mic tab,
     * and it is sent with the event posted when the instructions tab opens.
     */
    private String schemeNo;
    private TextView titleView;

    private static final String CURRENT_FRAGMENT_KEY = "CURRENT_FRAGMENT_KEY";
    /**
     * Stores the selected tab id so onCreate and onRestoreInstanceState can reselect the same tab
     * after recreation.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存底部导航栏的选中状态
        outState.putInt(CURRENT_FRAGMENT_KEY, currentFragmentId);

    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // 恢复底部导航栏的选中状态
        currentFragmentId = savedInstanceState.getInt(CURRENT_FRAGMENT_KEY, R.id.device_default_tab_eq);

        // Selecting the item fires the listener from initView, so the tab text colours and the
        // shown fragment are redone for the restored id.
        bottomNavigationView.setSelectedItemId(currentFragmentId);
        currentFragment = fragmentMap.get(currentFragmentId);
        updateTitle(currentFragmentId);
    }

    @Override
    public int getLayoutID() {
        return R.layout.device_default_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus 注册
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        Intent intent = getIntent();
        if (intent!=null){
            // An absent extra means ENC is treated as open.
            isENCOpen = intent.getBooleanExtra("isENCOpen", true);
            schemeNo = intent.getStringExtra("schemeNo");
        }
        // Needs bottomNavigationView already assigned by initView; it fills the menu and
        // fragmentMap before either branch below uses the map.
        initDynamicMenuItems();
        if (savedInstanceState==null){
            int selectedTab = 0;
            if (intent!=null){
                selectedTab = intent.getIntExtra("selectedTab", 0);
            }
            // A selectedTab extra of 0, or no extra, maps to the EQ tab; any other value is used
            // directly as a menu item id.
            currentFragmentId = selectedTab==0?R.id.device_default_tab_eq:selectedTab;
            initFragments();
            loadFragment(currentFragmentId);
        }else {
            currentFragmentId = savedInstanceState.getInt(CURRENT_FRAGMENT_KEY, R.id.device_default_tab_eq);
            // Replaces the fresh, unattached instances just put into fragmentMap with the ones the
            // FragmentManager recreated, so no duplicate fragments are added.
            restoreFragments();
            showOnlySelectedFragment(currentFragmentId);
        }
        // Selecting the item also runs the listener from initView, which restyles the tab titles
        // and calls loadFragment for the same id.
        bottomNavigationView.setSelectedItemId(currentFragmentId);
    }
     @Override
    public void initView() {
        titleBar.setRightIcon(null);
        titleBar.setTitle(getString(R.string.app_name));
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                DeviceDefaultActivity.this.finish();
            }

            @Override
            public void onTitleClick(TitleBar titleBar) {

            }
        });

         bottomNavigationView = findViewById(R.id.device_default_tabbar);
         bottomNavigationView.setBackgroundColor(Color.TRANSPARENT);
         bottomNavigationView.setElevation(0);
         // A null tint list keeps the icons' own selector drawables instead of tinting them.
         bottomNavigationView.setItemIconTintList(null);

         int normalColor = ContextCompat.getColor(this, R.color.tabbar_normal_color);
         resetAllTabTextColors(normalColor);
         int[] gradientColors = new int[]{
                 ContextCompat.getColor(this, R.color.tabbar_start_color),
                 ContextCompat.getColor(this, R.color.tabbar_end_color)
         };

         // Marks the EQ tab title with the gradient as the default selection before any click.
         MenuItem initialItem = bottomNavigationView.getMenu().findItem(R.id.device_default_tab_eq);
         if (initialItem != null) {
            applyGradientToTabText(initialItem, gradientColors);
         }

         // Each selection first resets all titles to the normal colour, then paints the chosen one
         // with the gradient, then swaps fragments; returning true lets the bar show the item as
         // selected.
         bottomNavigationView.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();

            resetAllTabTextColors(normalColor);
            applyGradientToTabText(item, gradientColors);
            loadFragment(itemId);
             return true;
         });
    }

    private void initDynamicMenuItems() {
        // Clears the layout-defined menu so only the items added below appear.
        bottomNavigationView.getMenu().clear();
        menuItems.add(new MenuItemInfo(R.id.device_default_tab_instructions, R.drawable.ic_device_tab_instructions_selector, getString(R.string.device_tab_instructions)));
        menuItems.add(new MenuItemInfo(R.id.device_default_tab_eq, R.drawable.ic_device_tab_eq_selector, getString(R.string.device_tab_eq)));
        // Example: schemeNo "21" gives instructions, EQ, multi and mic; "24" gives only
        // instructions and EQ; null gives instructions, EQ and mic.
        if (schemeNo != null&&schemeNo.equals("21")) {
            menuItems.add(new MenuItemInfo(R.id.device_default_tab_multi, R.drawable.ic_device_tab_multi_selector, getString(R.string.device_tab_multi)));
        }
        if (schemeNo==null||!schemeNo.equals("24")) {
            menuItems.add(new MenuItemInfo(R.id.device_default_tab_mic, R.drawable.ic_device_tab_mic_selector, getString(R.string.device_tab_mic)));
        }
        // Fragment entries mirror the menu conditions above so each tab has a fragment; these are
        // new instances not yet added to the FragmentManager.
        fragmentMap.put(R.id.device_default_tab_instructions, new DeviceUseInstructionsFragment());
        fragmentMap.put(R.id.device_default_tab_eq, new DeviceEQPageFragment());

        if (schemeNo==null||!schemeNo.equals("24")){
            fragmentMap.put(R.id.device_default_tab_mic, new UnifiedMICFragment());
        }
        if (schemeNo!=null&&schemeNo.equals("21")) {
            fragmentMap.put(R.id.device_default_tab_multi, new MultiEffectFragment());
        }

        // 将菜单项添加到底部导航栏菜单中
        for (MenuItemInfo info : menuItems) {
            // All items share order 0, so the menu keeps the insertion order of menuItems.
            bottomNavigationView.getMenu().add(0, info.id, 0, info.title).setIcon(info.iconRes);
        }
    }
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Reached only for configuration changes the activity handles itself; it drops fragments
        // outside fragmentMap and shows the current tab again.
        super.onConfigurationChanged(newConfig);
        // 清理旧 fragment
        cleanUpFragments();
        loadFragment(currentFragmentId);
    }
    private void cleanUpFragments() {
        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Keeps every fragment referenced by fragmentMap and removes any other fragment the
            // manager holds.
            if (!fragmentMap.containsValue(fragment)) {
                transaction.remove(fragment);
            }
        }
        // Committed synchronously so the manager's list is settled before loadFragment runs.
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Adds each mapped fragment to content_frame once and hides all but the current one, so later
     * switches only toggle visibility and keep each fragment's state.
     */
    private void initFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Map.Entry<Integer, Fragment> entry : fragmentMap.entrySet()) {
            Fragment fragment = entry.getValue();
            if (!fragment.isAdded()) {
                transaction.add(R.id.content_frame, fragment);
            }
            // The Integer key is unboxed, so ids compare by value.
            if (entry.getKey() != currentFragmentId) {
                transaction.hide(fragment);
            }
        }

        // Runs now so isAdded() is already true when loadFragment checks it right after.
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Unknown ids fall back to the app name.
     */
    private void updateTitle(int itemId) {
        String title = getString(R.string.app_name);
        if (itemId == R.id.device_default_tab_eq) {
            title = getString(R.string.device_tab_eq);
        } else if (itemId == R.id.device_default_tab_instructions) {
            title = getString(R.string.device_tab_instructions);
        } else if (itemId == R.id.device_default_tab_mic) {
            title = getString(R.string.device_tab_mic);
        } else if (itemId == R.id.device_default_tab_multi) {
            title = getString(R.string.device_tab_multi);
        }

        titleBar.setTitle(title);
    }

    private boolean isCB1100AUDevice() {
        return schemeNo != null && schemeNo.equals("24");
    }
    private void restoreFragments() {
        // Matches restored fragments by class to their tab id; a tab without a restored fragment
        // keeps the unattached instance, which the show/hide loops skip.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DeviceUseInstructionsFragment) {
                fragmentMap.put(R.id.device_default_tab_instructions, fragment);
            } else if (fragment instanceof DeviceEQPageFragment) {
                fragmentMap.put(R.id.device_default_tab_eq, fragment);
            } else if (fragment instanceof UnifiedMICFragment) {
                fragmentMap.put(R.id.device_default_tab_mic, fragment);
            } else if (fragment instanceof MultiEffectFragment) {
                fragmentMap.put(R.id.device_default_tab_multi, fragment);
            }
        }
    }

    /**
     * 重置底部导航栏所有Tab的文字颜色（恢复未选中状态）
     */
    private void resetAllTabTextColors(int normalColor) {
        final int menuSize = bottomNavigationView.getMenu().size();
        for (int i = 0; i < menuSize; i++) {
            MenuItem item = bottomNavigationView.getMenu().getItem(i);
            // Rebuilding from toString() drops any earlier gradient or colour span, so the new
            // colour span is the only one on the title.
            if (item != null) {
                // 获取原标题
                SpannableString titleSpan = new SpannableString(item.getTitle().toString());
                // 设置未选中文字颜色
                titleSpan.setSpan(new ForegroundColorSpan(normalColor), 0, titleSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // 给Tab设置修改后的文字
                item.setTitle(titleSpan);
            }
        }
    }

    /**
     * 给指定的 MenuItem 设置渐变文字颜色
     * @param item Tab项
     * @param colors 渐变颜色数组
     */
    private void applyGradientToTabText(MenuItem item, int[] colors) {
        // Ignores a null item, such as a failed findItem lookup.
        if (item == null) return;
        // 获取 Tab 原文字标题
        String title = item.getTitle().toString();
        // 创建富文本
        SpannableString titleSpan = new SpannableString(title);
        // 设置渐变 Span
        WPLinearGradient gradientSpan = new WPLinearGradient(colors, title.length());
        // The span covers the whole title and replaces the colour span from resetAllTabTextColors,
        // because a new SpannableString is built from the plain title.
        titleSpan.setSpan(gradientSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 应用到 Tab
        item.setTitle(titleSpan);
    }

    /**
     * Menu entries in display order, filled by initDynamicMenuItems.
     */
    private List<MenuItemInfo> menuItems = new ArrayList<>();
    private static class MenuItemInfo {
        int id;
        int iconRes;
        String title;

        MenuItemInfo(int id, int iconRes, String title) {
            this.id = id;
            this.iconRes = iconRes;
            this.title = title;
        }
    }
    @Override
    public void initData() {
        EventBus.getDefault().register(this);
    }
    /**
     * 加载对应的 Fragment
     */
    private void loadFragment(int itemId) {
        // Nothing happens when itemId has no fragment in the map.
        Fragment fragment = fragmentMap.get(itemId);
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (Map.Entry<Integer, Fragment> entry : fragmentMap.entrySet()) {
                Fragment frag = entry.getValue();
                // Fragments never added to the manager are skipped rather than added here.
                if (frag.isAdded()) {
                    if (entry.getKey() == itemId) {
                        transaction.show(frag);
                    } else {
                        transaction.hide(frag);
                    }
                }
            }
            // Commits immediately, even after state is saved, so the new visibility applies before
            // the follow-up steps.
            transaction.commitNowAllowingStateLoss();

            currentFragment = fragment;
            currentFragmentId = itemId;
            updateTitle(itemId);
            //切换到MIC,申请权限
            if (itemId == R.id.device_default_tab_mic&&fragment instanceof UnifiedMICFragment){
                ((UnifiedMICFragment)fragment).requestMicPermission();
            }
            // Opening the instructions tab posts the scheme number to EventBus subscribers each
            // time.
            if (itemId==R.id.device_default_tab_instructions){
                EventBus.getDefault().post(new DeviceEvent.SchemeNoChangedEvent(schemeNo));
            }
        }
    }

    /**
     * 仅显示选中的 Fragment
     */
    private void showOnlySelectedFragment(int itemId) {
        // Same show/hide pass as loadFragment, but without the permission request, the scheme
        // event or the currentFragmentId update; used after recreation.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Map.Entry<Integer, Fragment> entry : fragmentMap.entrySet()) {
            Fragment fragment = entry.getValue();
            if (fragment.isAdded()) {
                if (entry.getKey() == itemId) {
                    transaction.show(fragment);
                } else {
                    transaction.hide(fragment);
                }
            }
        }
        transaction.commitNowAllowingStateLoss();
        currentFragment = fragmentMap.get(itemId);
        updateTitle(itemId);
    }
    @Subscribe
    public void onDeviceEvent(DeviceEvent event){
        // A detach closes the screen and resets the audition EQ tag to 0.
        if (event.what==DeviceEvent.EVENT_DEVICE_DETACHED){
            finish();
            // 重置试听状态
            AppManager.getInstance().setAuditionEQTag(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the bus stops delivering events to this destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected boolean isDeviceScoped() {
        return true;
    }
}
