/*
 * Builds the EQ section as a four-page ViewPager with a SmartTabLayout strip, choosing the page
 * fragments from the scheme number of the stored product info. Five scheme numbers get four effect
 * pages numbered 1 to 4. Any other value, or no stored product, gets the default, custom, online
 * and share pages.
 */
package com.cynevan.musicbox.ui.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.ui.device.adapter.DeviceEQPagerAdapter;
import com.cynevan.musicbox.ui.device.kt1213.DeviceKT1213EffectFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述:EQ复合Fragment（包含Tabs和ViewPager）
 */
public class DeviceEQPageFragment extends Fragment {
    private SmartTabLayout tabLayout;
    private ViewPager viewPager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_eq_class_fragment, container, false);
        tabLayout = view.findViewById(R.id.eq_class_tabbar);
        viewPager = view.findViewById(R.id.eq_pager);
        setupViewPager();
        return view;
    }

    private void setupViewPager() {
        List<Fragment> fragmentList = new ArrayList<>();
        
        // 根据 schemeNo 判断是否使用 KT1213 音效页
        ProductInfo productInfo =
                CloudAPI.getInstance().getStoredProductInfo();
        // Missing product info leaves schemeNo null, which none of the equals checks below match,
        // so the default page set is used.
        String schemeNo = productInfo != null ? productInfo.getSchemeNo() : null;
        boolean isKT1213 = "26".equals(schemeNo)
                || "28".equals(schemeNo)
                || "2801".equals(schemeNo)
                || "25".equals(schemeNo)
                || "29".equals(schemeNo);

        if (isKT1213) {
            // KT1213 方案：添加 4 个 KT1213EffectFragment（音效1-4）
            fragmentList.add(DeviceKT1213EffectFragment.newInstance(1));
            fragmentList.add(DeviceKT1213EffectFragment.newInstance(2));
            fragmentList.add(DeviceKT1213EffectFragment.newInstance(3));
            fragmentList.add(DeviceKT1213EffectFragment.newInstance(4));
        } else {
            // 默认方案：默认、自定义、在线、分享 4 个 Fragment
            fragmentList.add(new DeviceNormalEQFragment());
            fragmentList.add(new DeviceCustomEQFragment());
            fragmentList.add(new DeviceOnlineEQFragment());
            fragmentList.add(new DeviceShareEQFragment());
        }
        
        // Titles are fixed and matched to pages by position, so both page sets get the same four
        // labels.
        List<String> pageTitles = new ArrayList<>();
        pageTitles.add(getString(R.string.device_eq_class_default));
        pageTitles.add(getString(R.string.device_eq_class_custom));
        pageTitles.add(getString(R.string.device_eq_class_online));
        pageTitles.add(getString(R.string.device_eq_class_share));
        
        // The child fragment manager makes this fragment own the pages, so they are restored and
        // destroyed along with it.
        DeviceEQPagerAdapter adapter = new DeviceEQPagerAdapter(
            getChildFragmentManager(),
            fragmentList,
            pageTitles
        );
        viewPager.setAdapter(adapter);
        if (!fragmentList.isEmpty()) {
            // 预加载全部页面
            viewPager.setOffscreenPageLimit(fragmentList.size());
            tabLayout.setViewPager(viewPager);
        }
    }
}
