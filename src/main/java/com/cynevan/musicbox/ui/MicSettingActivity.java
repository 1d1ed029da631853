/*
 * Lets the user view and set a microphone ADC offset between -15 and +15 dB while two level bars
 * show the live input level. On start it shows a wait dialog and reads the stored offset from the
 * device. Once RECORD_AUDIO is granted, it also starts MBAudioLevelManager, whose level callbacks
 * feed baseDb. Dragging the vertical seek bar or typing a value in the number dialog sets
 * currentGain, redraws the bars as baseDb plus the truncated gain, and sends the gain to the
 * device. The save button writes the gain again and requests a flash save, and EventBus device
 * events close the screen on detach.
 */
package com.cynevan.musicbox.ui;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cynevan.musicbox.manager.device.LogUtil;
import com.valrivan.sdk.musicbox.MBAudioLevelManager;
import com.valrivan.sdk.musicbox.MBDeviceManager;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.shape.view.ShapeButton;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.api.ByteUtil;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.cb.MBDataCallbackImpl;
import com.cynevan.musicbox.view.MicProgressBar;
import com.cynevan.musicbox.view.NumberDialog;
import com.cynevan.musicbox.view.VerticalSeekBar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MicSettingActivity extends BaseActivity implements VerticalSeekBar.OnSeekBarChangeListener, View.OnClickListener, MBAudioLevelManager.MBAudioLevelListener {

    /**
     * The only runtime permission this screen uses; initData checks it and initPermissions
     * requests it before level reading may start.
     */
    public static final String CUR_PERMISSION = Manifest.permission.RECORD_AUDIO;
    private VerticalSeekBar vsbAdcOffset;
    private MicProgressBar mLeftMicProgressBar;
    private MicProgressBar mRightMicProgressBar;
    private TextView tvGainValue;
    private ShapeButton btnSave;
    
    /**
     * Gain in dB picked by the user, kept within -15..15; an int cast truncates it toward zero
     * before it is added to baseDb for the bars.
     */
    private float currentGain = 0.0f;
    /**
     * Latest level from onAudioLevelChanged; stays 0 until the first report arrives.
     */
    private int baseDb = 0;  // 保存基准音量，用于增量更新
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while true, level reports do not
     * redraw the bars, so the bars follow the slider instead.
     */
    private boolean isUserAdjusting = false;  // 用户是否正在调整滑块

    @Override
    public void initView() {
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });

        vsbAdcOffset = findViewById(R.id.vsb_adc_offset);
        vsbAdcOffset.setOnSeekBarChangeListener(this);

        btnSave = findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);

        mLeftMicProgressBar = findViewById(R.id.micpb_left);
        mRightMicProgressBar = findViewById(R.id.micpb_right);

        tvGainValue = findViewById(R.id.tv_gain_value);
        tvGainValue.setOnClickListener(this);

        // Initialize audio level manager
        MBAudioLevelManager.getInstance().init(this);
        // This activity receives the levels through onAudioLevelChanged once startReadAudioLevel
        // has been called.
        MBAudioLevelManager.getInstance().setMBAudioLevelListener(this);
        // Required for onDeviceEvent to be called; onDestroy unregisters it again.
        EventBus.getDefault().register(this);
        
        // Initialize SeekBar and TextView to display 0 gain
        initSeekBarAndTextView();

    }
    
    /**
     * Initialize SeekBar and TextView with current gain value
     */
    private void initSeekBarAndTextView() {
        // Set SeekBar to middle position (50)
        vsbAdcOffset.setProgress(50);
        
        // currentGain 重置为 0
        currentGain = 0.0f;
        
        // 默认显示 0.0 dB
        tvGainValue.setText(String.format("%.1f dB", currentGain));
        
        // Initialize ProgressBar with display value
        updateMicProgressBar(baseDb + (int) currentGain);
        
        // Disable save button initially
        updateBtnStatus(false);
    }

    @Override
    protected void onDestroy() {
        // Unregisters from EventBus, matching initView, and stops the level reading started by
        // startReadAudioLevel.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        MBAudioLevelManager.getInstance().stop();
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_micsetting;
    }

    /**
     * The wait dialog shown here is dismissed by the readADCOffset callback. The slider is reset
     * to its middle (0 dB) and the label to 0.0 dB; a successful read callback also sets both to
     * the device value.
     */
    @Override
    public void initData() {
        // 1. 立即显示等待框
        WaitDialog.show("");


        // 2. 读取当前ADC偏移
        readADCOffset();

        // 3. 检查录音权限，已授权则开始读取音量，否则请求权限
        if (XXPermissions.isGranted(this, CUR_PERMISSION)) {
            startReadAudioLevel();
        } else {
            initPermissions();
        }
        vsbAdcOffset.setProgress(50);

        currentGain = 0.0f;
        tvGainValue.setText(String.format("%.1f dB", currentGain));
    }

    /**
     * 读取ADC偏移
     */
    private void readADCOffset() {
        AppManager.getInstance().readADCOffset(new MBDataCallbackImpl() {
            @Override
            public void onMBDataReadResult(int cmd, int err, byte[] data) {
                // Needs at least 6 bytes because the offset is the two bytes at index 4 and 5. On
                // an error or short data the UI is left unchanged, but the wait dialog is still
                // dismissed below.
                if (err == 0 && data.length >= 6) {
                    byte[] arr = {data[4], data[5]};
                    int rawGain = ByteUtil.byteArrayToShort(arr, true);
                    // Example: raw 1920 gives 5.0, then gainDb 5, then seek bar round(20/30*100)
                    // = 67. Raw -1920 gives -5, then 33.
                    float gain = 1.0f * rawGain / 384;
                    // 取整后的ADC偏移值（dB）
                    int gainDb = Math.round(gain);
                    // Maps -15..15 dB linearly onto 0..100, the inverse of the (progress - 50) *
                    // 0.3 used in onProgressChanged.
                    int seekBarProgress = Math.round((gainDb + 15)/30f * 100); // 0~100

                    // UI changes are posted to the UI thread. The save button is disabled because
                    // the value shown now matches the device.
                    runOnUiThread(() -> {
                        vsbAdcOffset.setProgress(seekBarProgress);
                        tvGainValue.setText(String.format("%d dB", gainDb));
                        updateBtnStatus(false);
                    });
                }
                WaitDialog.dismiss();
            }

            @Override
            public void onMBDataWriteResult(int cmd, int err) {
              LogUtil.d("onMBDataWriteResult");
            }
        });
    }
    
    /**
     * A partial grant or any denial only shows a tip, and level reading stays off; never = true
     * means the permission was denied permanently.
     */
    private void initPermissions() {
        XXPermissions.with(this)
                .permission(CUR_PERMISSION)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            startReadAudioLevel();
                        } else {
                            showStateTips(getString(R.string.need_record_permission));
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            showStateTips(getString(R.string.no_record_permission_forever));
                        } else {
                            showStateTips(getString(R.string.got_record_permission_fail));
                        }
                    }
                });
    }
    
    private void startReadAudioLevel() {
        MBAudioLevelManager.getInstance().start();
    }
    
    /**
     * Example: progress 67 gives 17 * 0.3 = 5.1 dB, progress 0 gives -15 and progress 100 gives
     * 15, so the clamp only acts if progress leaves 0..100. Nothing is sent to the device until
     * the drag ends.
     */
    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress) {

        // Only update gain value, don't communicate with device yet
        currentGain = (progress - 50) * 0.3f;
        
        // 限制增益在 -15 到 15 之间
        currentGain = Math.max(-15.0f, Math.min(15.0f, currentGain));
        
        // 滑动时 ProgressBar 同步跟随，但不刷新 TextView
        updateMicProgressBar(baseDb + (int) currentGain);
        
        // Enable save button
        updateBtnStatus(true);
    }
    
    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {
        // User started dragging
        isUserAdjusting = true;
    }
    
    /**
     * The gain is sent only on release, so one drag causes one device write; the label shows it
     * with one decimal, e.g. 5.1 dB.
     */
    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar) {
        // User stopped dragging - update TextView and send gain to device
        isUserAdjusting = false;
        
        // 更新 TextView 显示
        tvGainValue.setText(String.format("%.1f dB", currentGain));
        updateMicProgressBar(baseDb + (int) currentGain);   // 用同样逻辑
        updateBtnStatus(true);
        
        // Send gain to device when user releases
        sendGainToDevice(currentGain);
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_save) {
            doSaveSetting();

        } else if (id == R.id.tv_gain_value) {
            // Show number input dialog
            showNumberDialog();
        }
    }
    
    /**
     * Takes the start value from the label text rather than from currentGain, so it matches
     * whatever the label shows, including the whole-number form written by readADCOffset.
     */
    private void showNumberDialog() {
        float curVal = gainString2Number(tvGainValue.getText().toString());
        MyNumberDialog dialog = new MyNumberDialog(MicSettingActivity.this);
        dialog.setText(String.valueOf(curVal));
        dialog.setType(3);
        dialog.setValueRange(15, -15);
        dialog.setOnNumberDialogListener(new NumberDialog.OnNumberDialogListener() {
            @Override
            public void onNumberDialogResult(float value) {
                // Example: 5 gives round(20 * 100 / 30) = round(66.67) = 67. currentGain then
                // takes the typed value itself, so it stays 5.0 and not the 5.1 that progress 67
                // would give.
                int seekVal = Math.round((value + 15)*100/30f);
                // Update seek bar and text with the entered gain
                vsbAdcOffset.setProgress(seekVal);
                tvGainValue.setText(String.format("%.1f dB", value));
                // Update UI state
                currentGain = value;
                updateMicProgressBar(baseDb + (int) currentGain);
                updateBtnStatus(true);
                
                // Send gain to device when user confirms input
                sendGainToDevice(currentGain);
            }
        });
        
        dialog.show();
    }
    
    /**
     * Empty subclass built in place of NumberDialog; it adds no behaviour.
     */
    private static class MyNumberDialog extends NumberDialog {
        public MyNumberDialog(Context context) {
            super(context);
        }
    }

    /**
     * Example: "5.1 dB" gives 5.1. String.format uses the default locale and may write "5,1 dB",
     * which the comma replace turns into 5.1. Null or blank text gives 0, and any other text makes
     * Float.parseFloat throw NumberFormatException.
     */
    private float gainString2Number(String s) {
        if (s == null || s.trim().isEmpty()) {
            return 0.0f;
        }
        // 去掉 "dB" 后缀和首尾空白
        String cleaned = s.replace("dB", "").replace(',', '.').trim();
        return Float.parseFloat(cleaned);
    }
    
    /**
     * Disables the button first, then writes the current gain through MBDeviceManager and asks
     * AppManager for a flash save. The write result is only logged, and the button stays disabled
     * until the gain changes again.
     */
    private void doSaveSetting() {
        // Disable save button
        runOnUiThread(() -> {
            btnSave.setEnabled(false);
            btnSave.setTextColor(Color.parseColor("#333333"));
        });
        
        // Save current gain to device
        saveADCOffsetToDevice();
        
        // Save EQ settings to flash

        AppManager.getInstance().saveEQ2Flash();
    }
    private void saveADCOffsetToDevice() {

            // Uses the SDK's MBDataCallbackImpl, fully qualified, not the app's imported class of
            // the same simple name.
            MBDeviceManager.getInstance().updateADCOffset(currentGain, new com.valrivan.sdk.musicbox.MBDataCallbackImpl() {
                @Override
                public void onMBDataWriteResult(int cmd, int err) {
                    if (err == 0) {
                        Log.d("MicSettingActivity", "ADC offset saved successfully");
                    } else {
                        Log.w("MicSettingActivity", "Failed to save ADC offset");
                    }
                }
            });

    }
    
    /**
     * On detach the screen is closed on the UI thread, with a guard so finish is not called on an
     * activity that is already finishing or destroyed. A write result shows a tip only when data1
     * is the Integer 1; any other event is ignored.
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent e) {
        switch (e.what) {
            case DeviceEvent.EVENT_DEVICE_DETACHED:
                // 关闭当前界面
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        finish();
                    }
                });
                break;
                
            case DeviceEvent.EVENT_DEVICE_WRITE_RESULT:
                // 处理升级结果
                if (e.data1 instanceof Integer && (Integer) e.data1 == 1) {
                    // 升级成功，显示提示
                    showTips(getString(R.string.update_success));
                }
                break;
        }
    }
    
    @Override
    public void onAudioLevelChanged(int db, boolean isClipping) {
        // Simple gain update: baseDb + currentGain
        baseDb = db;
        // Example: db 60 with currentGain -4.8 gives 60 + (-4) = 56, since the cast truncates
        // toward zero. baseDb is updated even during a drag, so the slider's own bar updates use
        // the latest level.
        int displayDb = db + (int) currentGain;

        // Update ProgressBar continuously
        if (!isUserAdjusting) {
            updateMicProgressBar(displayDb);
        }

        
        // Simple clipping warning (could add UI feedback here)
        if (isClipping) {
            android.util.Log.w("MicSettingActivity", "Clipping detected at " + displayDb + " dB");
        }
    }
    
    @Override
    public void onAudioLevelStarted() {
        // Audio level detection started
        // Could show a visual indicator here
    }
    
    @Override
    public void onAudioLevelStoped() {
        // Audio level detection stopped
    }
    
    /**
     * Integer math: db 84 gives 8400 / 168 = 50, db 100 gives 59 after truncation, and a negative
     * db is clamped to 0.
     */
    private void updateMicProgressBar(int db) {
        // Convert dB to progress (0-100)
        // 0 到 168 dB 映射 0-100
        // 168 dB 及以上统一显示 100
        int progress;
        if (db >= 168) {
            progress = 100;
        } else {
            progress = 100 * db / 168;
            progress = Math.max(0, Math.min(progress, 100));
        }
        mLeftMicProgressBar.setProgress(progress);
        mRightMicProgressBar.setProgress(progress);
    }
    
    /**
     * Runs through runOnUiThread so device callbacks can call it; enabled uses white text,
     * disabled uses dark grey.
     */
    private void updateBtnStatus(final boolean enable) {
        runOnUiThread(() ->  {
            btnSave.setEnabled(enable);
            btnSave.setTextColor(Color.parseColor(enable ? "#FFFFFF" : "#333333"));
        });
    }
    
    /**
     * Live update on each slider release or dialog confirm. Unlike saveADCOffsetToDevice it passes
     * no callback and requests no flash save.
     */
    private void sendGainToDevice(float gain) {
        Log.d("MicSettingActivity", "Sending gain to device: " + gain + " dB");
        
        // 使用AppManager的updateADCOffset方法发送增益到设备
        AppManager.getInstance().updateADCOffset(gain);
    }
}
