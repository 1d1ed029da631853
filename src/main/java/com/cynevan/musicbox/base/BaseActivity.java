/*
 * Gives every screen a shared frame: onCreate applies the saved language, inflates the common
 * layout with background image and title bar, then places the subclass layout into its container.
 * Subclasses supply getLayoutID, initView and initData, which run in that order around building
 * the status tip popup, after which the screen subscribes to the return-to-home event. The
 * show*Tips methods record a device state in deviceAuthorizationState that showErrorClickTips
 * later reads to pick a toast. The popup text view exists only after initView returns, so status
 * tips can be shown from initData onward.
 */
package com.cynevan.musicbox.base;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.gyf.immersionbar.ImmersionBar;
import com.hjq.bar.TitleBar;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.ui.device.viewmodel.DeviceStateViewModel;

public abstract class BaseActivity extends AppCompatActivity {
    public TitleBar titleBar;
    private PopupWindow stateTipView;
    /** 0未连接，1可以使用，2没有授权，3没有USB权限 */
    public int deviceAuthorizationState = 0;
    private View anchorView;
    private ImageView backgroundImageView;
    /**
     * Queues the delayed popup display, and closeStateTips clears every pending task on it with
     * removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler();
    private TextView tvStateTipMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 应用保存的语言设置
        LanguageManager.setLanguage(this,
                LanguageManager.getSavedLanguage(this));
        setContentView(R.layout.base_activity);

        backgroundImageView = findViewById(R.id.background_image);
        // 根据useDefaultBackground()决定是否显示背景图片
        if(useDefaultBackground()){
            backgroundImageView.setImageResource(R.drawable.ic_back_image);
        } else {
            backgroundImageView.setVisibility(android.view.View.GONE);
        }
        ImmersionBar.with(this).transparentStatusBar().transparentNavigationBar().statusBarDarkFont(false)
                .init();
        titleBar = findViewById(R.id.titlebar);
        titleBar.setLineVisible(false);

        // attachToRoot true adds the subclass layout directly into R.id.container, so views looked
        // up in initView are found through findViewById on the activity.
        LayoutInflater.from(this).inflate(getLayoutID(),
                findViewById(R.id.container), true);

        initView();
        initStateTipView();
        initData();
        observeDeviceConnectionState();
    }

    private void observeDeviceConnectionState() {
        // ViewModelProvider(this) scopes the view model to this activity, and observing with this
        // ties the subscription to the activity lifecycle.
        DeviceStateViewModel viewModel = new ViewModelProvider(this).get(DeviceStateViewModel.class);
        viewModel.getReturnToHomeEvent().observe(this, event -> {
            onReturnToHome();
        });
    }

    /**
     * Closes the screen only when the subclass opts in through isDeviceScoped and the OTA page is
     * not open, and the finishing/destroyed check keeps finish from being called a second time.
     */
    private void onReturnToHome() {
        if (!isDeviceScoped()) {
            return;
        }
        if (MBDeviceManager.isOtaPageActive()) {
            // OTA升级页面打开时不关闭当前页面
            return;
        }
        if (!isFinishing() && !isDestroyed()) {
            finish();
        }
    }

    /**
     * Defaults to false, so a screen stays open on the return-to-home event unless it overrides
     * this.
     */
    protected boolean isDeviceScoped() {
        return false;
    }

    private void initStateTipView() {
        // Inflated with a null parent, so the popup size comes from the MATCH_PARENT by
        // WRAP_CONTENT values passed below rather than from the layout root.
        View stateTipsView = LayoutInflater.from(getBaseContext()).inflate(R.layout.view_state_tips,
                null, false);
         tvStateTipMsg = stateTipsView.findViewById(R.id.tv_state);
        stateTipView = new PopupWindow(stateTipsView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // With touchable off the popup content does not react to touches.
        stateTipView.setTouchable(false);

    }

    public abstract int getLayoutID();

    public abstract void initView();

    public abstract void initData();

    public void gotoNewUI(Class<?> clazz, boolean isFinish) {
        Intent intent = new Intent(this, clazz);
        BaseActivity.this.startActivity(intent);
        if (isFinish) {
            finish();
        }
    }

    protected boolean useDefaultBackground() {
        return true;
    }

    /**
     * The text is set at once but the popup appears 100 ms later below the title bar, and the
     * finishing check stops it from being shown on a closing screen.
     */
    public void showStateTips(String stateText) {
        tvStateTipMsg.setText(stateText);
        // 延迟100毫秒显示PopupWindow
        handler.postDelayed(() -> {
            if (!isFinishing() && !isDestroyed()) {
                // 以titlebar为锚点
                stateTipView.showAsDropDown(findViewById(R.id.titlebar));
            } else {
                Log.w("BaseActivity", "Attempted to show PopupWindow when activity is finishing or destroyed");
            }
        }, 100);
    }

    public void closeStateTips() {
        tvStateTipMsg.setText("");
        // Drops a show still waiting in its 100 ms delay, so a tip requested just before closing
        // does not appear afterwards.
        handler.removeCallbacksAndMessages(null);
        stateTipView.dismiss();
        // State 1 means the device is usable.
        deviceAuthorizationState=1;
    }

    public void showDeviceNotConnectedTips() {
        showStateTips(getString(R.string.error_device_not_connected));
        deviceAuthorizationState=0;
    }

    public void showDeviceNoPermissionTips() {
        showStateTips(getString(R.string.error_no_usb_permission));
        deviceAuthorizationState=3;
    }

    public void showDeviceNoAuthorizationTips() {
        deviceAuthorizationState=2;
            showStateTips(getString(R.string.error_no_usb_authorized));
    }

    public void showErrorClickTips() {
            // State 1 matches no case, so no toast is shown once the device is usable.
            switch (deviceAuthorizationState) {
                case 0:
                    showTips(getString(R.string.error_device_not_connected));
                    break;
                case 2:
                    showTips(getString(R.string.error_no_usb_authorized));
                    break;
                case 3:
                    showTips(getString(R.string.error_no_usb_permission));
                    break;
            }
    }

    // 显示短提示
    public void showTips(final String tips) {
        // runOnUiThread lets callers on background threads show the toast, and the application
        // context keeps it independent of this screen.
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_SHORT).show());
    }

    protected void onRightIconClick() {
        // 默认空实现
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the device state listener on every resume, only on API level 33 and above.
        if (Build.VERSION.SDK_INT >= 33) {
            MBDeviceManager.getInstance().registerDeviceStateLister();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
