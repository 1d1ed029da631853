/*
 * Hosts the ADC EQ screen as a ViewPager of four tab fragments (default presets, custom, online,
 * shared) under a title bar whose left button closes the screen. When data is initialised, it
 * reads the device's current ADC EQ tag, using one path for KT1213 MT2000 schemes and another for
 * scheme "29". It stores that tag in AppManager and posts EVENT_DATABASE_UPDATED so that
 * subscribers, such as the preset fragment, reload and re-mark their selection. The activity is
 * registered with EventBus from onCreate to onDestroy and closes itself when a device-detached
 * event arrives.
 */
package com.cynevan.musicbox.ui.device.adc;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.cynevan.musicbox.ui.device.adapter.DeviceEQPagerAdapter;
import com.cynevan.musicbox.ui.device.dah8972.Dah8972DeviceCallbackAdapter;
import com.cynevan.musicbox.ui.device.kt1213.Kt1213AdcEqSupport;
import com.melnemex.sdk.dah8972.WpDah8972DeviceApi;
import com.melnemex.sdk.dah8972.model.WpDah8972DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * ADC EQ 设置主界面（独立 Activity 容器）
 * 4 个 Tab：默认 / 自定义 / 在线 / 分享
 */
public class DeviceAdcEQActivity extends BaseActivity {

    private SmartTabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    public int getLayoutID() {
        return R.layout.device_eq_class_fragment;
    }

    @Override
    public void initView() {
        tabLayout = findViewById(R.id.eq_class_tabbar);
        viewPager = findViewById(R.id.eq_pager);

        // Clears the right icon so the title bar offers only the back action and the title.
        titleBar.setRightIcon(null);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }

            @Override
            public void onTitleClick(TitleBar titleBar) {
            }
        });

        setupViewPager();
    }

    @Override
    public void initData() {
        ProductInfo pi = CloudAPI.getInstance().getStoredProductInfo();
        // When no product info is stored, an empty scheme number is used for the checks below.
        String schemeNo = pi != null ? pi.getSchemeNo() : "";

        if (Kt1213AdcEqSupport.isKt1213Mt2000(schemeNo)) {
            // KT1213 MT2000：读取设备当前EQ预设Tag
            Kt1213AdcEqSupport.readDeviceTag((success, tag) -> {
                // Only a successful read with a positive tag other than 255 is stored as the
                // audition tag. A failed read, 0, a negative value or 255 instead makes the app
                // send its default EQ data to the device.
                if (success && tag > 0 && tag != 255) {
                    AppManager.getInstance().setAuditionAdcEQTag(tag);
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
                } else {
                    // 读取失败或未设置，下发默认数据到设备
                    Kt1213AdcEqSupport.sendDefaultDataToDevice();
                }
            });
        } else if ("29".equals(schemeNo)) {
            // DAH8972 EQ读取
            Dah8972BleManager dahManager = Dah8972BleManager.getInstance();
            // The SDK read runs on the manager's command executor, not the UI thread. If no API
            // object is available, nothing is read and the stored tags stay unchanged.
            dahManager.getCommandExecutor().execute(() -> {
                WpDah8972DeviceApi api = dahManager.getApi();
                if (api != null) {
                    api.getDeviceInfo(new int[]{
                            WpDah8972DeviceApi.TLV_ADC_TAG
                    }, new Dah8972DeviceCallbackAdapter() {
                        @Override
                        public void onDeviceInfoRead(int result, WpDah8972DeviceInfo deviceInfo) {
                            // Only result 0 with a non-null adcTag is applied, and any other
                            // outcome is ignored silently. Unlike the KT1213 path, this path sets
                            // both the audition tag and the current tag.
                            if (result == 0 && deviceInfo != null && deviceInfo.adcTag != null) {
                                AppManager.getInstance().setAuditionAdcEQTag(deviceInfo.adcTag);
                                AppManager.getInstance().setCurrentAdcEQTag(deviceInfo.adcTag);
                                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus rejects a second registration of the same subscriber, so it is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void setupViewPager() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new DeviceAdcNormalEQFragment());
        fragments.add(new DeviceAdcCustomEQFragment());
        fragments.add(new DeviceAdcOnlineEQFragment());
        // The share tab is a nested class of the online fragment. The titles below must stay in
        // the same order as these fragments.
        fragments.add(new DeviceAdcOnlineEQFragment.DeviceAdcShareEQFragment());

        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.device_eq_class_default));
        titles.add(getString(R.string.device_eq_class_custom));
        titles.add(getString(R.string.device_eq_class_online));
        titles.add(getString(R.string.device_eq_class_share));

        DeviceEQPagerAdapter adapter = new DeviceEQPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);

        if (!fragments.isEmpty()) {
            // An off-screen limit equal to the page count keeps all four fragments alive. Each
            // therefore keeps its loaded list and its EventBus subscription while the user swipes
            // between tabs.
            viewPager.setOffscreenPageLimit(fragments.size());
            tabLayout.setViewPager(viewPager);
        }
    }

    @Override
    protected boolean isDeviceScoped() {
        return true;
    }

    /**
     * No thread mode is given, so this runs on the thread that posted the event, and a detach
     * event ends the screen from there.
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        if (event.what == DeviceEvent.EVENT_DEVICE_DETACHED) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
