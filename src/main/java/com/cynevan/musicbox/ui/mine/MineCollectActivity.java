/*
 * Shows the user's collected EQ presets in a tab pager. A DAC tab is always present, and an ADC
 * tab is added only when the stored product info carries one of six listed scheme numbers.
 * initView calls setupViewPager, which builds the tabs and fragments once and hands them to a
 * shared pager adapter.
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
import com.cynevan.musicbox.ui.mine.adc.MineCollectAdcFragment;

import java.util.ArrayList;
import java.util.List;

public class MineCollectActivity extends BaseActivity {
    private SmartTabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    public void initData() {

    }

    @Override
    public int getLayoutID() {
        return R.layout.mine_share_eq_activity;
    }

    @Override
    public void initView() {
        tabLayout = findViewById(R.id.eq_class_tabbar);
        viewPager = findViewById(R.id.eq_pager);

        titleBar.setTitle(getString(R.string.mine_my_collect));
        titleBar.setRightIcon(null);

        setupViewPager();
    }

    private void setupViewPager() {
        List<Fragment> fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();

        fragments.add(new MineCollectDacFragment());
        titles.add(getString(R.string.device_dac));

        // check support adc
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        // Missing product info yields a null scheme number, which leaves only the DAC tab.
        String schemeNo = productInfo != null ? productInfo.getSchemeNo() : null;
        if (schemeNo !=  null && (
                schemeNo.equals("17") ||
                schemeNo.equals("19") ||
                schemeNo.equals("21") ||
                schemeNo.equals("22") ||
                schemeNo.equals("23") ||
                schemeNo.equals("30"))) {
            fragments.add(new MineCollectAdcFragment());
            titles.add(getString(R.string.device_adc));
        }

        // fragments and titles are parallel lists, so the title at each index labels the fragment
        // at that index.
        DeviceEQPagerAdapter adapter = new DeviceEQPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        if (!fragments.isEmpty()) {
            // A limit equal to the tab count keeps every tab's fragment alive while swiping. With
            // DAC plus ADC the limit is 2.
            viewPager.setOffscreenPageLimit(fragments.size());
            tabLayout.setViewPager(viewPager);
        }
    }
}
