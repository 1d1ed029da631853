/*
 * Hosts a device screen with three tabbed fragments (instructions, EQ, microphone), kept in a map
 * keyed by bottom-navigation menu item id. It switches tabs by showing the chosen fragment and
 * hiding the others, never replacing them. The selected id in currentFragmentId is the shared
 * state: it is saved to and read back from the instance-state bundle, sets the title, and decides
 * which fragment is shown after recreation or a configuration change. On each selection all tab
 * titles are reset to a plain color span and the chosen one gets a gradient span. An EventBus
 * subscription closes the screen when the device detaches.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.util.WPLinearGradient;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DeviceKTDefaultActivity extends BaseActivity {

    /**
     * Bundle key holding the selected tab's menu item id, read back both in onCreate and in
     * onRestoreInstanceState.
     */
    private static final String CURRENT_FRAGMENT_KEY = "CURRENT_FRAGMENT_KEY";
    BottomNavigationView bottomNavigationView;
    private TextView titleView;
    /**
     * Menu item id to fragment instance; loadFragment and showOnlySelectedFragment only toggle
     * fragments found here, and cleanUpFragments removes any attached fragment that is not a value
     * here.
     */
    private final Map<Integer, Fragment> fragmentMap = new HashMap<>();
    private Fragment currentFragment;
    /**
     * Menu item id of the visible tab, with EQ as the fallback when no other tab is chosen.
     */
    private int currentFragmentId = R.id.device_default_tab_eq;

    /**
     * Taken from the "isENCOpen" intent extra, which defaults to true when absent; schemeNo stays
     * null when its extra is absent.
     */
    private boolean isENCOpen;
    private String schemeNo;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_FRAGMENT_KEY, currentFragmentId);  // Save current fragment ID
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentFragmentId = savedInstanceState.getInt(CURRENT_FRAGMENT_KEY, R.id.device_default_tab_eq);  // Restore the fragment ID
        bottomNavigationView.setSelectedItemId(currentFragmentId);  // Ensure the bottom navigation is set to the correct tab
        currentFragment = fragmentMap.get(currentFragmentId);  // Load the correct fragment
        updateTitle(currentFragmentId);  // Update title based on the current fragment
    }

    @Override
    public int getLayoutID() {
        return R.layout.device_default_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register only if not already registered
        if (!EventBus.getDefault().isRegistered(this)) {
            // EventBus throws when the same subscriber registers twice, so the isRegistered check
            // guards this call.
            EventBus.getDefault().register(this);
        }

        Intent intent = getIntent();
        if (intent != null) {
            isENCOpen = intent.getBooleanExtra("isENCOpen", true);
            schemeNo = intent.getStringExtra("schemeNo");
        }

        if (savedInstanceState == null) {
            // A missing intent, or a missing or zero "selectedTab" extra, yields 0, which the next
            // line maps to the EQ tab; any other value is used as a menu item id as it is.
            // Example: extra absent gives 0, then R.id.device_default_tab_eq.
            int selectedTab = intent == null ? 0 : intent.getIntExtra("selectedTab", 0);
            if (selectedTab == 0) selectedTab = R.id.device_default_tab_eq;
            currentFragmentId = selectedTab;

            // First launch, initialize all fragments
            initFragments();
            // initFragments has already added every map fragment and hidden all but the chosen
            // one; loadFragment then shows it, sets the title and, for the mic tab, requests
            // microphone permission.
            loadFragment(currentFragmentId);
        } else {
            // Restore state: Only load things that persist in memory
            currentFragmentId = savedInstanceState.getInt(CURRENT_FRAGMENT_KEY, R.id.device_default_tab_eq);
            // The FragmentManager already holds re-created fragments here, so restoreFragments
            // points the map at those attached instances by class rather than leaving unattached
            // ones in it.
            restoreFragments();
            // Unlike loadFragment, this path leaves currentFragmentId as read from the bundle and
            // requests no mic permission.
            showOnlySelectedFragment(currentFragmentId);
        }

        // Make sure the selected tab in bottom nav matches
        bottomNavigationView.setSelectedItemId(currentFragmentId);
    }




    // Initialize the activity components
    @Override
    public void initView() {
        this.titleBar.setRightIcon(null);
        this.titleBar.setTitle(getString(R.string.app_name));
        this.titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onTitleClick(TitleBar titleBar) {

            }

            @Override
            public void onLeftClick(TitleBar titleBar) {
                // The left title-bar button closes the activity.
                DeviceKTDefaultActivity.this.finish();
            }
        });

        bottomNavigationView = findViewById(R.id.device_default_tabbar);
        bottomNavigationView.setBackgroundColor(Color.TRANSPARENT); // No background color
        bottomNavigationView.setElevation(0); // Removes the shadow
        bottomNavigationView.setItemIconTintList(null); // No color filtering on icons

        // Pre-add all fragments into fragmentMap
        fragmentMap.put(R.id.device_default_tab_instructions, new DeviceUseInstructionsFragment());
        fragmentMap.put(R.id.device_default_tab_eq, new DeviceEQPageFragment());
        fragmentMap.put(R.id.device_default_tab_mic, new UnifiedMICFragment());

        // Set default fragment to EQ Fragment
        loadFragment(R.id.device_default_tab_eq);

        final int normalColor = ContextCompat.getColor(this, R.color.tabbar_normal_color); // Normal text color
        resetAllTabTextColors(normalColor); // Set all tabs to normal color

        // Apply gradient to the default EQ tab
        final int[] gradientColors = new int[]{ContextCompat.getColor(this, R.color.tabbar_start_color), ContextCompat.getColor(this, R.color.tabbar_end_color)};  // Gradient start and end colors
        // Only the EQ item gets the gradient at this point.
        applyGradientToTabText(bottomNavigationView.getMenu().findItem(R.id.device_default_tab_eq), gradientColors);  // Gradient for EQ initially

        // Set listener for tab switching
        bottomNavigationView.setOnItemSelectedListener(item -> {
            int selectedItemId = item.getItemId();
            // Resetting first strips the gradient from the previously selected tab, so only one
            // tab shows it.
            resetAllTabTextColors(normalColor); // Reset all tabs to normal color
            applyGradientToTabText(item, gradientColors); // Apply gradient to the selected tab
            loadFragment(selectedItemId); // Load the corresponding fragment
            // Returning true makes BottomNavigationView mark this item as selected.
            return true;
        });
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Remove fragments that are not tracked in fragmentMap
        cleanUpFragments();
        // Reload the fragment based on current selection
        loadFragment(currentFragmentId);
    }


    /**
     * Removes from the FragmentManager every fragment that is not a value of fragmentMap.
     * Fragment.equals is identity, so containsValue matches only these exact instances.
     */
    private void cleanUpFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (!fragmentMap.containsValue(fragment)) {  // Remove unused fragments
                transaction.remove(fragment);
            }
        }
        // commitNow runs synchronously, so the loadFragment call that follows sees the trimmed
        // fragment set; the state-loss variant lets it run even after state has been saved.
        transaction.commitNowAllowingStateLoss();
    }


    private void initFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Map.Entry<Integer, Fragment> entry : fragmentMap.entrySet()) {
            Fragment fragment = entry.getValue();
            // Adding a fragment that is already added throws, so added ones are only hidden or
            // left visible.
            if (!fragment.isAdded()) {
                transaction.add(R.id.content_frame, fragment);
            }
            // The Integer key is unboxed for this comparison, so ids are compared by value, not by
            // reference.
            if (entry.getKey() != currentFragmentId) {
                transaction.hide(fragment);
            }
        }
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Any id other than the three tab ids keeps the app name as the title.
     */
    private void updateTitle(int fragmentId) {
        String title = getString(R.string.app_name);  // Default title

        if (fragmentId == R.id.device_default_tab_eq) {
            title = getString(R.string.device_tab_eq);
        } else if (fragmentId == R.id.device_default_tab_instructions) {
            title = getString(R.string.device_tab_instructions);
        } else if (fragmentId == R.id.device_default_tab_mic) {
            title = getString(R.string.device_tab_mic);
        }

        titleBar.setTitle(title);  // Update the title bar
    }


    /**
     * Only the three known fragment classes are mapped and any other is ignored; if two fragments
     * share a class, the later one in getFragments() order wins.
     */
    private void restoreFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof DeviceUseInstructionsFragment) {
                fragmentMap.put(R.id.device_default_tab_instructions, fragment);
            } else if (fragment instanceof DeviceEQPageFragment) {
                fragmentMap.put(R.id.device_default_tab_eq, fragment);
            } else if (fragment instanceof UnifiedMICFragment) {
                fragmentMap.put(R.id.device_default_tab_mic, fragment);
            }
        }
    }


    /**
     * Each title is rebuilt from its plain text, because toString drops earlier spans, including a
     * gradient, before the single color span is applied.
     */
    private void resetAllTabTextColors(int color) {
        for (int i = 0; i < bottomNavigationView.getMenu().size(); i++) {
            MenuItem item = bottomNavigationView.getMenu().getItem(i);
            SpannableString spanString = new SpannableString(item.getTitle().toString());
            spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(spanString);
        }
    }

    private void applyGradientToTabText(MenuItem item, int[] gradientColors) {
        String title = item.getTitle().toString();
        SpannableString spanString = new SpannableString(title);
        // The gradient span gets the title length and covers the whole title, e.g. 0 to 2 for a
        // two-character title.
        spanString.setSpan(new WPLinearGradient(gradientColors, title.length()), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(spanString); // Apply the gradient to the tab text
    }


    @Override
    public void initData() {
        EventBus.getDefault().register(this);
    }

    /**
     * An id missing from the map makes this a no-op, leaving the current tab, title and state
     * untouched.
     */
    private void loadFragment(int itemId) {
        Fragment fragment = fragmentMap.get(itemId);
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Hide all fragments and only show the selected one
            for (Map.Entry<Integer, Fragment> entry : fragmentMap.entrySet()) {
                Fragment f = entry.getValue();
                // Fragments not yet added are skipped, so a selected fragment that was never added
                // stays invisible.
                if (f.isAdded()) {
                    if (entry.getKey() == itemId) {
                        transaction.show(f);
                    } else {
                        transaction.hide(f);
                    }
                }
            }
            transaction.commitNowAllowingStateLoss();
            // The current fragment and id are updated only after the commit has run.
            currentFragment = fragment;
            currentFragmentId = itemId;
            updateTitle(itemId);

            // The cast holds because both initView and restoreFragments store only a
            // UnifiedMICFragment under the mic id.
            if (itemId == R.id.device_default_tab_mic) {
                ((UnifiedMICFragment) fragment).requestMicPermission();
            }
        }
    }


    /**
     * Performs the same show/hide pass as loadFragment but takes currentFragmentId as already set;
     * currentFragment becomes null when itemId is not in the map.
     */
    private void showOnlySelectedFragment(int itemId) {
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



    /** 响应DeviceEvent，what为11时关闭页面并清除试听EQ标记 */
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        // Other event codes are ignored.
        if(event.what == DeviceEvent.EVENT_DEVICE_DETACHED) {
            finish();
            // finish() only schedules the close, so this still runs and resets the audition EQ tag
            // to 0.
            AppManager.getInstance().setAuditionEQTag(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the registration in onCreate, so a destroyed activity no
        // longer receives events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected boolean isDeviceScoped() {
        return true;
    }
}
