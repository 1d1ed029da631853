/*
 * Hosts a set of device-control tabs in a bottom navigation bar, one fragment per tab, and
 * switches between them by showing one fragment and hiding the rest instead of replacing them. The
 * scheme number from the launch intent decides which tabs exist, whether the mic tab offers a save
 * action, and which save routine that action calls. fragmentMap ties each tab's menu id to its
 * fragment, and currentFragmentId records the visible tab. Both are built from the intent or saved
 * state in onCreate, and each later switch goes through loadFragment, which also refreshes the
 * title bar and runs per-tab side effects.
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.util.WPLinearGradient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DeviceControlsActivity extends BaseActivity {

    /**
     * Maps each bottom-menu item id to its fragment. Only keys present here are valid tab ids, and
     * each lookup below falls back to the EQ key when a requested id is missing.
     */
    private final Map<Integer, Fragment> fragmentMap = new HashMap<>();

    private Fragment currentFragment;
    private TextView titleView;
    /**
     * Saved under CURRENT_FRAGMENT_ID, so recreating the activity reopens the same tab.
     */
    private int currentFragmentId = R.id.device_default_tab_eq;
    BottomNavigationView bottomNavigationView;
    
    // 方案编号
    private String schemeNo;
    
    // 存储动态生成的菜单项信息
    private List<MenuItemInfo> menuItems = new ArrayList<>();
    
    private static final String CURRENT_FRAGMENT_ID = "CURRENT_FRAGMENT_INDEX";

    // 保存当前 Fragment id
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in both onCreate and onRestoreInstanceState, and each of them resets it to EQ
        // when the id has no fragment in the map.
        outState.putInt(CURRENT_FRAGMENT_ID, currentFragmentId);
    }

    // 恢复当前 Fragment id
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentFragmentId = savedInstanceState.getInt(CURRENT_FRAGMENT_ID, R.id.device_default_tab_eq);
        if (!fragmentMap.containsKey(currentFragmentId)) {
            currentFragmentId = R.id.device_default_tab_eq;
        }
        // onCreate has already restored the tab by this point; reselecting the menu item and title
        // here keeps the bar in step with the visible fragment.
        bottomNavigationView.setSelectedItemId(currentFragmentId);
        currentFragment = fragmentMap.get(currentFragmentId);
        updateTitle(currentFragmentId);
    }

    @Override
    public int getLayoutID() {
        return R.layout.device_set_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // EventBus throws when the same subscriber registers twice, so this guard and the matching
        // one in initData let either run first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        
        // 获取方案编号
        Intent intent = getIntent();
        if (intent != null) {
            // Stays null when the extra is absent. Every scheme test uses
            // "literal".equals(schemeNo), so null matches no scheme: the set tab is shown and no
            // save action appears.
            schemeNo = intent.getStringExtra("schemeNo");
        }
        
        // 初始化动态菜单项
        initDynamicMenuItems();
        
        // The menu and map are built just above because both branches check the requested id
        // against fragmentMap. That call dereferences bottomNavigationView, which only initView
        // assigns.
        if (savedInstanceState == null) {
            int selectedTabId = 0;
            if (intent != null) {
                // 0 is getIntExtra's default, so it means no tab was requested. Example: a scheme
                // "26" launch asking for the set tab id finds no map entry and opens EQ instead.
                selectedTabId = intent.getIntExtra("selectedTab", 0);
            }
            
            // 如果intent中没有指定选中的tab，默认显示EQ设置
            if (selectedTabId == 0) {
                currentFragmentId = R.id.device_default_tab_eq; // 默认显示EQ设置
            } else {
                // An id with no entry in fragmentMap falls back to the EQ tab.
                currentFragmentId = fragmentMap.containsKey(selectedTabId) ? selectedTabId : R.id.device_default_tab_eq;
            }
            
            // initFragments adds every fragment and hides all but the chosen one, then
            // loadFragment shows it and sets the title.
            initFragments();
            loadFragment(currentFragmentId);
        } else {
            // 恢复当前Tab位置
            currentFragmentId = savedInstanceState.getInt(CURRENT_FRAGMENT_ID, R.id.device_default_tab_eq);
            // 确保恢复的id存在于当前的fragmentMap中
            if (!fragmentMap.containsKey(currentFragmentId)) {
                currentFragmentId = R.id.device_default_tab_eq;
            }
            
            // After recreation the FragmentManager already holds re-created fragments. This swaps
            // them into the map in place of the fresh instances initDynamicMenuItems made, so show
            // and hide act on the attached ones.
            restoreFragments();
            // 只显示选中的fragment，隐藏其他的
            showOnlySelectedFragment(currentFragmentId);
        }
        
        // 应用选中项
        bottomNavigationView.setSelectedItemId(currentFragmentId);
    }

    @Override
    public void initView() {
        titleBar.setRightIcon(null);
        titleBar.setTitle(getString(R.string.app_name));
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
            
            @Override
            public void onRightClick(TitleBar titleBar) {
                // 处理标题栏右侧点击事件
                if (currentFragmentId == R.id.device_default_tab_mic) {
                    // Scheme 29 and schemes 26, 28 and 2801 each have their own save routine;
                    // other schemes do nothing. updateTitle shows the save text for exactly these
                    // four schemes.
                    Fragment micFragment = fragmentMap.get(R.id.device_default_tab_mic);
                    if (micFragment instanceof UnifiedMICFragment) {
                        // 如果schemeNo是29，则只保存DAH-8972设置
                        if ("29".equals(schemeNo)) {
                            ((UnifiedMICFragment) micFragment).saveDah8972MicSettings();
                        } else if ("26".equals(schemeNo) || "28".equals(schemeNo) || "2801".equals(schemeNo)) {
                            ((UnifiedMICFragment) micFragment).saveKt1213MicSettings();
                        }
                    }
                }
            }
            
            @Override
            public void onTitleClick(TitleBar titleBar) {
            }
        });

        bottomNavigationView = findViewById(R.id.device_control_tabbar);
        bottomNavigationView.setBackgroundColor(Color.TRANSPARENT);
        bottomNavigationView.setElevation(0);
        // A null tint list lets the selector drawables show their own colors instead of the bar's
        // tint.
        bottomNavigationView.setItemIconTintList(null);
        int normalColor = ContextCompat.getColor(DeviceControlsActivity.this, R.color.tabbar_normal_color);
        resetAllTabTextColors(normalColor);
        
        int[] colors = new int[]{
                ContextCompat.getColor(DeviceControlsActivity.this, R.color.tabbar_start_color),
                ContextCompat.getColor(DeviceControlsActivity.this, R.color.tabbar_end_color)
        };
        
        // 手动为默认选中的项设置渐变色
        MenuItem selectedItem = bottomNavigationView.getMenu().findItem(R.id.device_default_tab_eq); // 默认选中EQ设置
        if (selectedItem != null) {
            applyGradientToTabText(selectedItem, colors);
        }

        // Each selection first repaints every title in the normal color and then paints the chosen
        // title with the gradient, so only one title is highlighted. Returning true marks the item
        // as selected.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            int newItemId = item.getItemId();
            resetAllTabTextColors(normalColor);
            applyGradientToTabText(item, colors);
            loadFragment(newItemId);
            return true;
        });
    }
    
    // 初始化动态菜单项
    private void initDynamicMenuItems() {
        // 清除现有的菜单项
        bottomNavigationView.getMenu().clear();
        
        // 添加基础菜单项
        menuItems.add(new MenuItemInfo(R.id.device_default_tab_instructions, R.drawable.ic_device_tab_instructions_selector, getString(R.string.device_tab_instructions)));
        menuItems.add(new MenuItemInfo(R.id.device_default_tab_eq, R.drawable.ic_device_tab_eq_selector, getString(R.string.device_tab_eq)));
        menuItems.add(new MenuItemInfo(R.id.device_default_tab_mic, R.drawable.ic_device_tab_mic_selector, getString(R.string.device_tab_mic)));
        
        // 根据方案编号条件性地添加设置菜单项
        // 26、28、2801、25、29的方案不显示设置项菜单
        boolean shouldShowSetMenu = !"26".equals(schemeNo) && !"28".equals(schemeNo) && !"2801".equals(schemeNo)
                && !"25".equals(schemeNo) && !"29".equals(schemeNo);
        
        // Example: schemeNo "25" gives false, so there is no set menu item and no
        // DeviceSetFragment; null or "30" gives true.
        if (shouldShowSetMenu) {
            menuItems.add(new MenuItemInfo(R.id.device_default_tab_set, R.drawable.ic_device_tab_set_selector, getString(R.string.device_tab_set)));
        }
        
        // 初始化Fragment映射
        fragmentMap.put(R.id.device_default_tab_instructions, new DeviceUseInstructionsFragment());
        fragmentMap.put(R.id.device_default_tab_eq, new DeviceEQPageFragment());
        fragmentMap.put(R.id.device_default_tab_mic, new UnifiedMICFragment());
        
        // The same flag gates the menu item and the map entry, so every menu item has a fragment
        // and every fragment has an item.
        if (shouldShowSetMenu) {
            fragmentMap.put(R.id.device_default_tab_set, new DeviceSetFragment());
        }
        
        // 将菜单项添加到BottomNavigationView
        for (MenuItemInfo menuItemInfo : menuItems) {
            // All items use group 0 and order 0, so they appear in insertion order: instructions,
            // EQ, mic, then set.
            bottomNavigationView.getMenu().add(0, menuItemInfo.id, 0, menuItemInfo.title).setIcon(menuItemInfo.iconRes);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only reached when the activity handles configuration changes itself. It drops stray
        // fragments, then shows the current tab again.
        cleanUpFragments();
        loadFragment(currentFragmentId);
    }

    private void cleanUpFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // containsValue compares with equals, which for AndroidX fragments is identity, so
            // only instances not held in the map are removed.
            if (!fragmentMap.containsValue(fragment)) {
                transaction.remove(fragment);
            }
        }
        // The synchronous commit means loadFragment, called next, sees the cleaned manager. The
        // allowing-state-loss variant does not throw after state has been saved.
        transaction.commitNowAllowingStateLoss();
    }

    private void initFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Map.Entry<Integer, Fragment> entry : fragmentMap.entrySet()) {
            Fragment fragment = entry.getValue();
            // The isAdded check keeps the same instance from being added twice, which the
            // FragmentManager rejects.
            if (!fragment.isAdded()) {
                transaction.add(R.id.content_frame, fragment);
            }
            // The Integer key unboxes, so ids are compared by value; all tabs but the current one
            // are hidden in the same transaction as their add.
            if (entry.getKey() != currentFragmentId) {
                transaction.hide(fragment);
            }
        }
        // Committing now makes isAdded true before loadFragment checks it, so the chosen tab
        // becomes visible at once.
        transaction.commitNowAllowingStateLoss();
    }

    // 更新标题的统一方法
    private void updateTitle(int fragmentId) {
        // Ids outside the four tabs keep the app name as the title.
        String title = getString(R.string.app_name);
        if (fragmentId == R.id.device_default_tab_eq) {
            title = getString(R.string.device_tab_eq);
        } else if (fragmentId == R.id.device_default_tab_instructions) {
            title = getString(R.string.device_tab_instructions);
        } else if (fragmentId == R.id.device_default_tab_mic) {
            title = getString(R.string.device_tab_mic);
        } else if (fragmentId == R.id.device_default_tab_set) {
            title = getString(R.string.device_tab_set);
        }
        titleBar.setTitle(title);
        
        // 如果当前是麦克风tab，设置右侧保存按钮
        if (fragmentId == R.id.device_default_tab_mic) {
            // 如果是方案26、28、2801或29，则显示保存按钮
            boolean showSaveButton = "26".equals(schemeNo) || "28".equals(schemeNo) || "2801".equals(schemeNo) || "29".equals(schemeNo);

            // True only for schemes 26, 28, 2801 and 29, matching the ones onRightClick can save
            // for.
            if (showSaveButton) {
                titleBar.setRightTitle(getString(R.string.save));
                titleBar.setRightTitleColor(getColor(R.color.white90));
            } else {
                titleBar.setRightTitle(null);
            }
        } else {
            // 如果不是麦克风tab，移除保存按钮
            titleBar.setRightTitle(null);
        }
    }

    private void restoreFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // Matched by class, because the re-created fragments are new objects that the map does
            // not yet hold; a later instance of the same class overwrites an earlier one.
            if (fragment instanceof DeviceUseInstructionsFragment) {
                fragmentMap.put(R.id.device_default_tab_instructions, fragment);
            } else if (fragment instanceof DeviceEQPageFragment) {
                fragmentMap.put(R.id.device_default_tab_eq, fragment);
            } else if (fragment instanceof UnifiedMICFragment) {
                fragmentMap.put(R.id.device_default_tab_mic, fragment);
            } else if (fragment instanceof DeviceSetFragment) {
                fragmentMap.put(R.id.device_default_tab_set, fragment);
            }
        }
    }

    private void resetAllTabTextColors(int color) {
        for (int i = 0; i < bottomNavigationView.getMenu().size(); i++) {
            MenuItem item = bottomNavigationView.getMenu().getItem(i);
            if (item != null) {

                // Rebuilding from the plain string drops any earlier gradient span before the
                // single color covers the whole title.
                SpannableString spannableTitle = new SpannableString(item.getTitle().toString());
                spannableTitle.setSpan(new ForegroundColorSpan(color), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                item.setTitle(spannableTitle);
            }
        }
    }

    private void applyGradientToTabText(MenuItem item, int[] colors) {
        if (item == null) {
            return;
        }
        String title = item.getTitle().toString();
        SpannableString spannableTitle = new SpannableString(title);
        // The span covers the full title and receives the title length along with the two tab bar
        // colors.
        spannableTitle.setSpan(new WPLinearGradient(colors, title.length()), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(spannableTitle);
    }

    @Override
    public void initData() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void loadFragment(int fragmentId) {
        Fragment fragment = fragmentMap.get(fragmentId);
        // An id with no fragment is ignored, leaving the visible tab, title and currentFragmentId
        // unchanged.
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (Map.Entry<Integer, Fragment> entry : fragmentMap.entrySet()) {
                Fragment f = entry.getValue();
                // Only added fragments are shown or hidden, so the fragments must already be added
                // by initFragments or restoreFragments.
                if (f.isAdded()) {
                    if (entry.getKey() == fragmentId) {
                        transaction.show(f);
                    } else {
                        transaction.hide(f);
                    }
                }
            }
            transaction.commitNowAllowingStateLoss();
            currentFragment = fragment;
            // The mic cast below holds because the mic key is only ever filled with
            // UnifiedMICFragment instances, in initDynamicMenuItems and restoreFragments.
            currentFragmentId = fragmentId;
            
            // 更新标题
            updateTitle(fragmentId);
            
            // 当切换到麦克风标签页时，请求麦克风权限
            if (fragmentId == R.id.device_default_tab_mic) {
                ((UnifiedMICFragment) fragment).requestMicPermission();
            }
            
            // 当切换到使用说明标签页时，发送方案编号变更事件
            if (fragmentId == R.id.device_default_tab_instructions) {
                // Posted on each switch to the instructions tab and carries the current schemeNo,
                // which may be null.
                EventBus.getDefault().post(new DeviceEvent.SchemeNoChangedEvent(schemeNo));
            }
        }
    }

    // 只显示指定的fragment，隐藏其他的
    private void showOnlySelectedFragment(int fragmentId) {
        // Does the same show and hide as loadFragment but requests no mic permission, posts no
        // event and leaves currentFragmentId to the caller.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Map.Entry<Integer, Fragment> entry : fragmentMap.entrySet()) {
            Fragment f = entry.getValue();
            if (f.isAdded()) {
                if (entry.getKey() == fragmentId) {
                    transaction.show(f);
                } else {
                    transaction.hide(f);
                }
            }
        }
        transaction.commitNowAllowingStateLoss();
        currentFragment = fragmentMap.get(fragmentId);
        
        // 更新标题
        updateTitle(fragmentId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            // Balances the registration made in onCreate or initData.
            EventBus.getDefault().unregister(this);
        }
    }
    
    /**
     * 设备独立型 Activity 标识
     */
    @Override
    protected boolean isDeviceScoped() {
        return true;
    }

    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
    }
    
    // 菜单项信息类
    private static class MenuItemInfo {
        /**
         * id is the menu item id and the fragmentMap key; iconRes is a selector drawable; title is
         * the visible tab label.
         */
        int id;
        int iconRes;
        String title;
        
        MenuItemInfo(int id, int iconRes, String title) {
            this.id = id;
            this.iconRes = iconRes;
            this.title = title;
        }
    }
}
