/*
 * Feeds a ViewPager a fixed list of fragments, each with the tab title at the same index. getCount
 * uses only fragments, so titles must be at least as long.
 */
package com.cynevan.musicbox.ui.device.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of EQ lists with their tab titles. fragments and titles are matched by index.
 */
public class DeviceEQPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;
    private final List<String> titles;

    public DeviceEQPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        // 只有当前页进入 RESUMED 状态
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
        this.titles = titles;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment is stored yet for the position.
        // Later it reuses the fragment already held by the manager.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
