/*
 * Hosts DeviceFragment in device_home_container and shows the device name from the intent in the
 * title bar, falling back to a default string. For Dah8972 devices, detected by an AppManager flag
 * or by scheme number "29", the title bar gets custom views: a centred name with a connection-mode
 * label, and a battery indicator at the end. On each resume it first draws the last battery and
 * mode cached in Dah8972BleManager, then queues a device read on the manager's command executor.
 * The callback stores the new values and redraws on the UI thread. isDah8972 is set in initView
 * and checked in onResume.
 */
package com.cynevan.musicbox.ui.device;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.cynevan.musicbox.ui.device.dah8972.Dah8972DeviceCallbackAdapter;
import com.melnemex.sdk.dah8972.WpDah8972DeviceApi;
import com.melnemex.sdk.dah8972.model.WpDah8972DeviceInfo;

/**
 * 设备界面的入口Activity，作为DeviceFragment的容器
 */
public class DeviceHomeActivity extends BaseActivity {
    /**
     * Intent extra keys; only the device name is read in this class.
     */
    public static final String EXTRA_DEVICE_NAME = "device_name";
    public static final String EXTRA_PRODUCT_IMAGE_URL = "product_image_url";
    public static final String EXTRA_VID = "vid";
    public static final String EXTRA_PID = "pid";
    public static final String EXTRA_DEVICE_ID = "device_id";

    private boolean isDah8972;
    private View batteryStatusView;
    private ImageView batteryIconView;
    private TextView batteryValueView;
    private TextView modeView;
    /**
     * -1 means unknown: a batteryLevel of -1 hides the battery view, and any mode outside 0 to 2
     * hides the mode label.
     */
    private int batteryLevel = -1;
    private int connectionMode = -1;

    @Override
    public int getLayoutID() {
        return R.layout.activity_device_home;
    }

    @Override
    public void initView() {
        titleBar.setRightIcon(null);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                DeviceHomeActivity.this.finish();
            }

            @Override
            public void onTitleClick(TitleBar titleBar) {
            }
        });

        String deviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);
        // A null or empty name falls back to the generic device tab string.
        if (deviceName == null || deviceName.isEmpty()) {
            deviceName = getString(R.string.tab_device);
        }

        isDah8972 = isDah8972Device();
        if (isDah8972) {
            setupDah8972TitleBar(deviceName);
        } else {
            titleBar.setTitle(deviceName);
        }
    }

    @Override
    public void initData() {
        // The tag lookup avoids adding a second DeviceFragment when the FragmentManager has
        // already restored one after recreation.
        if (getSupportFragmentManager().findFragmentByTag("DeviceFragment") == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.device_home_container, new DeviceFragment(), "DeviceFragment");
            transaction.commitNowAllowingStateLoss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isDeviceScoped() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isDah8972) {
            Dah8972BleManager manager = Dah8972BleManager.getInstance();
            // Cached values are shown at once so the title is filled before the asynchronous read
            // returns.
            batteryLevel = manager.getLastBattery();
            connectionMode = manager.getLastConnectionMode();
            renderDah8972Status();
            refreshDah8972Status();
        }
    }

    private boolean isDah8972Device() {
        if (AppManager.getInstance().isDah8972Device()) {
            return true;
        }
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        // Fallback check: a stored product whose scheme number is "29".
        return productInfo != null && "29".equals(productInfo.getSchemeNo());
    }

    private void setupDah8972TitleBar(String deviceName) {
        // An empty built-in title and a hidden right view leave room for the custom views added
        // below.
        titleBar.setTitle("");
        titleBar.getRightView().setVisibility(View.GONE);

        // Inflated with titleBar as parent only for layout params; it is attached explicitly with
        // centred params afterwards.
        View titleContent = LayoutInflater.from(this).inflate(R.layout.device_dah8972_home_title, titleBar, false);
        TextView nameView = titleContent.findViewById(R.id.dah8972_device_name);
        nameView.setText(deviceName);
        modeView = titleContent.findViewById(R.id.dah8972_connection_mode);
        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        titleBar.addView(titleContent, centerParams);

        batteryStatusView = LayoutInflater.from(this).inflate(R.layout.device_battery_status, titleBar, false);
        batteryValueView = batteryStatusView.findViewById(R.id.battery_value);
        batteryIconView = batteryStatusView.findViewById(R.id.battery_icon);
        FrameLayout.LayoutParams batteryParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        // 14 dp converted to pixels through dp().
        batteryParams.setMarginEnd(dp(14));
        titleBar.addView(batteryStatusView, batteryParams);
    }

    private void refreshDah8972Status() {
        Dah8972BleManager manager = Dah8972BleManager.getInstance();
        // The read runs on the manager's command executor; with no API available it returns
        // without changing anything.
        manager.getCommandExecutor().execute(() -> {
            WpDah8972DeviceApi api = manager.getApi();
            if (api == null) return;
            // 读取电量与连接模式
            api.getDeviceInfo(new int[]{WpDah8972DeviceApi.TLV_BATTERY, WpDah8972DeviceApi.TLV_MODE}, new Dah8972DeviceCallbackAdapter() {
                @Override
                public void onDeviceInfoRead(int errorCode, WpDah8972DeviceInfo info) {
                    // Errors, missing info, or a finishing or destroyed activity leave the
                    // previous values in place.
                    if (errorCode != 0 || info == null || isFinishing() || isDestroyed()) return;
                    // Null fields become -1, which hides the matching view.
                    batteryLevel = info.battery != null ? info.battery : -1;
                    connectionMode = info.mode != null ? info.mode : -1;
                    // The callback may not arrive on the UI thread, so rendering is posted to it.
                    runOnUiThread(DeviceHomeActivity.this::renderDah8972Status);
                }
            });
        });
    }

    private void renderDah8972Status() {
        // These views exist only after setupDah8972TitleBar, so screens without that setup stop
        // here.
        if (modeView == null || batteryStatusView == null) return;
        switch (connectionMode) {
            case 0:
                modeView.setText("PC");
                modeView.setVisibility(View.VISIBLE);
                break;
            case 1:
                modeView.setText("BT");
                modeView.setVisibility(View.VISIBLE);
                break;
            case 2:
                modeView.setText("2.4G");
                modeView.setVisibility(View.VISIBLE);
                break;
            default:
                modeView.setVisibility(View.GONE);
                break;
        }

        // The battery is hidden in PC mode (0) and when the level is unknown (-1).
        boolean showBattery = connectionMode != 0 && batteryLevel >= 0;
        batteryStatusView.setVisibility(showBattery ? View.VISIBLE : View.GONE);
        if (showBattery) {
            // Example: 130 clamps to 100 and shows the full icon; 15 shows low; 50 shows half;
            // exactly 20 shows half and exactly 80 shows full.
            int clamped = Math.max(0, Math.min(100, batteryLevel));
            batteryValueView.setText(clamped + "%");
            int icon;
            if (clamped < 20) {
                icon = R.drawable.icon_device_battery_low;
            } else if (clamped < 80) {
                icon = R.drawable.icon_device_battery_half;
            } else {
                icon = R.drawable.icon_device_battery_full;
            }
            batteryIconView.setImageResource(icon);
        }
    }

    private int dp(int value) {
        // Example: 14 dp at density 2.0 gives 28 px; at density 1.5 it gives 21 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
