/*
 * Shows shareable EQ pages in swipeable tabs. A DAC page is always added. An ADC page is added
 * only when the stored product info has a scheme number of 17, 19, 21, 22, 23 or 30. Fragments and
 * titles are built as parallel lists, so each title's index must match its fragment's index.
 */
package com.cynevan.musicbox.ui.mine;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.ui.device.adapter.DeviceEQPagerAdapter;
import com.cynevan.musicbox.ui.mine.adc.MineAdcShareEQFragment;

import java.util.ArrayList;
import java.util.List;

public class MineShareEQActivity  extends BaseActivity {
    private SmartTabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    public int getLayoutID() {
        return R.layout.mine_share_eq_activity;
    }

    @Override
    public void initView() {
        tabLayout = findViewById(R.id.eq_class_tabbar);
        viewPager = findViewById(R.id.eq_pager);
        titleBar.setTitle(getString(R.string.mine_share_eq_title));
        titleBar.setRightIcon(null);
        setupViewPager();
    }

    private void setupViewPager() {
        List<Fragment> fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        fragments.add(new MineDacShareEQFragment());
        titles.add(getString(R.string.device_dac));
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        // Stays null when no product info is stored, which leaves only the DAC tab.
        String schemeNo = null;
        if (productInfo != null) {
            schemeNo = productInfo.getSchemeNo();
        }
        if (schemeNo != null && (schemeNo.equals("17") || schemeNo.equals("19") || schemeNo.equals("21") || schemeNo.equals("22") || schemeNo.equals("23") || schemeNo.equals("30"))) {
            fragments.add(new MineAdcShareEQFragment());
            titles.add(getString(R.string.device_adc));
        }
        DeviceEQPagerAdapter adapter = new DeviceEQPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        if (!fragments.isEmpty()) {
            // The limit equals the page count, so every page is kept alive while switching tabs.
            viewPager.setOffscreenPageLimit(fragments.size());
            // The tab bar is bound only after the adapter is set, because it reads its tab titles
            // from the pager.
            tabLayout.setViewPager(viewPager);
        }
    }

    @Override
    public void initData() {

    }
}
