/*
 * Shows and edits a connected device's microphone settings: a vertical seek bar and an editable
 * label set an input gain from -15 to +15 dB, a switch turns ENC on or off, and two level meters
 * show the live input level plus the chosen gain. On creation it registers for EventBus device
 * events, reads the stored ENC state and gain from the device, and makes itself the
 * MBAudioLevelManager listener, whose callbacks feed baseDb. A gain change is sent to the device
 * as soon as a drag ends or the number dialog returns. The Save button writes the offset again and
 * then asks for a flash save. The ENC switch is visible only for scheme numbers "13" and "20" of
 * the stored product info.
 */
package com.cynevan.musicbox.ui.device;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.hjq.bar.TitleBar;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.shape.view.ShapeButton;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.view.ModuleCommonSwitch;
import com.cynevan.musicbox.data.api.ByteUtil;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.cb.MBAudioLevelManager;
import com.cynevan.musicbox.manager.device.cb.MBDataCallbackImpl;
import com.cynevan.musicbox.manager.device.cb.WPCBDataSender;
import com.cynevan.musicbox.ui.device.adapter.MBDataCallbackAdapter;
import com.cynevan.musicbox.view.MicProgressBar;
import com.cynevan.musicbox.view.NumberDialog;
import com.cynevan.musicbox.view.VerticalSeekBar;

import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as its own seek-bar, click and audio-level listener, so all three paths share currentGain,
 * baseDb and isUserAdjusting.
 */
public class DeviceMICFragment extends Fragment implements VerticalSeekBar.OnSeekBarChangeListener, View.OnClickListener, MBAudioLevelManager.MBAudioLevelListener {

    private TitleBar titleBar;
    /**
     * Requested through XXPermissions before level metering starts; it is the same string as the
     * platform's record-audio permission.
     */
    public static final String CUR_PERMISSION = "android.permission.RECORD_AUDIO";
    private ModuleCommonSwitch moduleCommonSwitch;
    private VerticalSeekBar vsbAdcOffset;
    private TextView tvGainValue;
    private MicProgressBar mLeftMicProgressBar;
    private MicProgressBar mRightMicProgressBar;
    private ShapeButton btnSave;
    /**
     * Gain in dB chosen by the user, kept within -15..15 by the seek bar mapping and the dialog
     * range; it is added to baseDb for the meters and sent to the device.
     */
    private float currentGain = 0.0f;
    /**
     * Last level reported by MBAudioLevelManager; it stays 0 until the first callback.
     */
    private int baseDb = 0;

    /**
     * True while a finger is on the seek bar, so live level callbacks do not overwrite the meter
     * preview the drag is drawing.
     */
    private boolean isUserAdjusting = false;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The isRegistered check prevents a second register, which EventBus rejects, when the view
        // is created again while the fragment instance lives on; unregistering happens only in
        // onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);  // 注册事件总线
        }
        Log.d("DeviceMICFragment", "EventBus registered.");
        View view = inflater.inflate(R.layout.device_mic_set_fragment, container, false);
        initView(view);
        // initView must run first, because initData writes to the seek bar, label and switch that
        // initView looks up.
        initData();
        return view;
    }


    private void initView(View view) {
        vsbAdcOffset = view.findViewById(R.id.vsb_adc_offset);
        vsbAdcOffset.setOnSeekBarChangeListener(this);
        btnSave = view.findViewById(R.id.btn_save);
        // Save stays disabled until the user changes the gain or ENC, at which point
        // updateBtnStatus(true) enables it.
        btnSave.setEnabled(false);
        btnSave.setBackgroundResource(R.drawable.rounded_button_background);
        btnSave.setOnClickListener(this);

        //进度条
        mLeftMicProgressBar = view.findViewById(R.id.micpb_left);
        mRightMicProgressBar = view.findViewById(R.id.micpb_right);
        // 初始化 tvGainValue 和降噪开关
        tvGainValue = view.findViewById(R.id.tv_gain_value);
        tvGainValue.setOnClickListener(this);
        moduleCommonSwitch = view.findViewById(R.id.module_common_switch);
        moduleCommonSwitch.setTitle(getString(R.string.device_mic_noise_title));
        // Writes the new ENC state to the device right away; setENCStatus also enables Save.
        moduleCommonSwitch.setOnSwitchChangeListener(isOn -> {
            Log.d("DeviceMICFragment", "Switch is now: " + (isOn ? "On" : "Off"));
            // 调用底层降噪功能写入方法
            if (isOn) {
                setENCStatus(true);
            } else {
                setENCStatus(false);
            }
        });


        // The manager is a singleton set up with this context and this fragment as listener;
        // metering itself only starts through requestMicPermission.
        MBAudioLevelManager
                .getInstance()
                .init(getContext());
        MBAudioLevelManager.getInstance().setMBAudioLevelListener(this);

        //设置seekbar
        initSeekBarAndTextView();
    }

    /**
     * Resets the UI to 0 dB at the bar's midpoint (50 of 100) and leaves Save disabled.
     */
    private void initSeekBarAndTextView() {
        // 初始化SeekBar和TextView的样式和值
        vsbAdcOffset.setProgress(50); // 默认值为中点
        currentGain = 0.0f; // 默认增益值为0 dB
        tvGainValue.setText(String.format("%.1f dB", currentGain));
        // baseDb is still 0 here unless a level has already arrived, so the meters start from the
        // gain alone.
        updateMicProgressBar(baseDb + (int) currentGain);
        updateBtnStatus(false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);  // 在 onDestroy 中注销事件总线
        Log.d("DeviceMICFragment", "EventBus unregistered.");

        // 停止音量监听，释放资源
        MBAudioLevelManager.getInstance().stop();

    }

    private void initData() {
        //获取降噪开关状态
        readENCStatus();
        // Both reads report through callbacks; any result that arrives after the defaults below
        // replaces the switch state, bar position and label.
        readADCOffset();
        vsbAdcOffset.setProgress(50); // 默认值为中点
        currentGain = 0.0f; // 默认增益值为0 dB
        tvGainValue.setText(String.format("%.1f dB", currentGain));
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        // Objects.equals tolerates a null scheme number, which then hides the switch; productInfo
        // itself must not be null.
        if (Objects.equals(productInfo.getSchemeNo(), "13") || Objects.equals(productInfo.getSchemeNo(), "20")) {
            toggleModuleCommonSwitchVisibility(true);
        } else {
            toggleModuleCommonSwitchVisibility(false);
        }

    }


    private void readADCOffset() {

        AppManager.getInstance().readADCOffset(
                new MBDataCallbackImpl() {
                    @Override
                    public void onMBDataReadResult(int what, int result, byte[] data) {
                        // At least six bytes are needed, because the gain is the short that
                        // ByteUtil builds from bytes 4 and 5.
                        if (result == 0 && data.length >= 6) {
                            byte[] micGain = new byte[]{data[4], data[5]};
                            // 原始值以 1/256 dB 为单位
                            int value = Math.round(ByteUtil.byteArrayToShort(micGain, true) * (1f / 256));

                            // 映射到 SeekBar 范围 (0-100)
                            int progress = Math.round((value + 15) / 30.0f * 100);

                            // 更新 UI
                            if (isAdded() && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    vsbAdcOffset.setProgress(progress);
                                    // Shown as a whole number, unlike the one-decimal text used
                                    // elsewhere; gainString2Number reads either form.
                                    tvGainValue.setText(String.format("%d dB", value));
                                    updateBtnStatus(false);
                                });
                            } else {
                                Log.w("DeviceFragment", "Fragment is not attached to Activity. Skipping ADC offset update.");
                            }
                        }
                    }

                    @Override
                    public void onMBDataWriteResult(int cmd, int result) {
                        LogUtil.d("onMBDataWriteResult");
                    }
                }
        );
    }


    private void readENCStatus() {
        WPCBDataSender.getInstance().readENCStatus(new MBDataCallbackAdapter() {
            @Override
            public void onReadENCData(int result, int val) {
                super.onReadENCData(result, val);
                Log.d("DeviceFragment", "Posting EVENT_DEVICE_ENC_STATUS with val: " + val);
                // Add a null check
                if (isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // A device value of 1 means on; any other value turns the switch off.
                        boolean isSwitchOn = val == 1;
                        moduleCommonSwitch.setSwitchState(isSwitchOn);
                    });
                } else {
                    Log.w("DeviceFragment", "Fragment is not attached to Activity. Skipping ENC status update.");
                }
            }
        });
    }

    /**
     * 初始化权限申请
     */
    private void initPermissions() {
        // Asks for RECORD_AUDIO. Metering starts only when every requested permission is granted;
        // otherwise a short tip describes the outcome.
        XXPermissions.with(this)
                .permission(CUR_PERMISSION)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean all) {
                        if (all) {
                            startReadAudioLevel();
                        } else {
                            showStateTips(getString(R.string.need_record_permission));
                        }
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        // never is true when the user chose not to be asked again, so a different
                        // tip is shown.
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
     * Entry point for the meters: starts them at once if the permission is already held, otherwise
     * requests it first.
     */
    public void requestMicPermission() {
        if (XXPermissions.isGranted(getContext(), CUR_PERMISSION)) {
            startReadAudioLevel();
        } else {
            initPermissions();
        }
    }


    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress) {
        // 将 SeekBar 的进度转换为增益值
        int gainProgress = progress - 50;  // 以 50 作为基准点，向上或向下调整
        float gain = gainProgress * 0.3f;
        if(gain<-15)
            gain = -15;
        if(gain>15)
            gain = 15;
        // During a drag only the meters follow the bar; the label and the device are updated on
        // release.
        this.currentGain = gain;

        // The cast drops the fraction, so a gain of 9.9 dB adds 9 to baseDb.
        int totalDb = baseDb + (int) currentGain;
        updateMicProgressBar(totalDb);  // 更新麦克风进度条
        updateBtnStatus(true);
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {
        isUserAdjusting = true;
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar) {
        isUserAdjusting = false;

        // 显示增益抬起值
        tvGainValue.setText(String.format("%.1f dB", currentGain));
        // 更新麦克风进度条
        int totalDb = baseDb + (int) currentGain;
        updateMicProgressBar(totalDb);
        updateBtnStatus(true);
        // Sends the gain as soon as the finger lifts; Save later repeats the write and stores it
        // to flash.
        sendGainToDevice(currentGain);
    }

    /**
     * Parses the label text back into a number; null or blank text gives 0.
     */
    private float gainString2Number(String val) {
        if (val == null || val.trim().isEmpty()) {
            return 0;
        }
        // 去掉 dB 和多余空格
        String cleanValue = val.replace("dB", "").replace(',', '.').trim();
        return Float.parseFloat(cleanValue);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.tv_gain_value) {
            showNumberDialog();
        } else if (viewId == R.id.btn_save) {
            doSaveSetting();
        }
    }

    private void showNumberDialog() {
        // Starts from the label text, so the dialog shows the value last displayed, including one
        // read from the device.
        float gain = gainString2Number(tvGainValue.getText().toString());
        // 创建一个 NumberDialog 实例，并传递 Context
        MyNumberDialog numberDialog = new MyNumberDialog(getContext());

        // 配置 NumberDialog
        numberDialog.setText(String.valueOf(gain)); // 设置当前值
        numberDialog.setType(3);
        numberDialog.setValueRange(15.0f, -15.0f); // 设置值的范围

        // 设置 NumberDialog 的监听器，以便在值发生变化时进行处理
        numberDialog.setOnNumberDialogListener(value -> {
            // Example: -6 dB gives round(9*100/30) = 30. The typed value is kept exactly as
            // currentGain, whereas bar positions only give 0.3 dB steps.
            int progress = Math.round((value + 15) * 100 / 30f);  // 保证计算结果为整数
            vsbAdcOffset.setProgress(progress);
            tvGainValue.setText(String.format("%.1f dB", value));
            this.currentGain = value;
            int totalDb = baseDb + (int) currentGain;
            updateMicProgressBar(totalDb);  // 更新麦克风进度条
            updateBtnStatus(true);
            sendGainToDevice(this.currentGain);
        });

        // 显示对话框
        numberDialog.show();
    }


    /**
     * Disables Save before writing so it cannot be pressed twice, then writes the current gain and
     * requests a flash save; it stays disabled until the next change. requireActivity throws if
     * the fragment is detached.
     */
    private void doSaveSetting() {

        // 禁用保存按钮
        requireActivity().runOnUiThread(() -> btnSave.setEnabled(false));

        saveADCOffsetToDevice();
        AppManager.getInstance().saveEQ2Flash();
    }


    private void saveADCOffsetToDevice() {
        // 需要执行更新到设备的操作
        WPCBDataSender.getInstance().updateADCOffset(currentGain,new MBDataCallbackImpl() {
            @Override
            public void onMBDataWriteResult(int cmd, int result) {
                if (result == 0) {
                    Log.d("DeviceMICFragment", "ADC offset saved successfully");
                } else {
                    Log.w("DeviceMICFragment", "Failed to save ADC offset");
                }
            }
        });

    }


    /**
     * 设备事件
     *
     * @param event
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        // @Subscribe without a thread mode delivers on the posting thread, so each UI change is
        // moved to the main thread.
        switch (event.what) {
            case DeviceEvent.EVENT_DEVICE_DETACHED: {
                // 添加空指针检查
                if (isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            // A device detach closes the whole screen; the state checks avoid
                            // finishing an activity that is already closing.
                            getActivity().finish();
                        }
                    });
                }
                break;
            }

            case DeviceEvent.EVENT_DEVICE_WRITE_RESULT:
                // Only a data1 that is the Integer 1 shows the success tip; any other value or
                // type is ignored.
                if (event.data1 instanceof Integer && ((int) event.data1)==1) {
                    // 检查Activity状态
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()
                            && !getActivity().isDestroyed()) {
                        TipDialog.show(getString(R.string.update_success), WaitDialog.TYPE.SUCCESS);
                    }
                }
                break;

            case DeviceEvent.EVENT_DEVICE_ENC_STATUS: {
                boolean isSwitchOn = false;
                if (event.data1 instanceof Integer && (int) event.data1 == 1) {
                    isSwitchOn = true;
                }
                // 添加null检查
                if (isAdded() && getActivity() != null) {
                    // Copied because a lambda can only capture an effectively final local.
                    final boolean finalIsSwitchOn = isSwitchOn;  // lambda 中使用的不可变副本
                    getActivity().runOnUiThread(() -> {
                        // 检查Activity状态
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()
                                && !getActivity().isDestroyed()) {
                            moduleCommonSwitch.setSwitchState(finalIsSwitchOn);
                        }
                    });
                }
                Log.d("DeviceMICFragment", "ENC Status: " + (isSwitchOn ? "On" : "Off"));
            }
            break;
        }
    }

    @Override
    public void onAudioLevelChanged(int db, boolean isClipping) {
        // Stored even during a drag, so the next seek bar move combines the newest level with the
        // gain; for example, a level of 60 with a gain of 9 gives 69.
        baseDb = db;
        int totalDb = db + (int) currentGain;
        // 仅在用户未操作SeekBar时更新ProgressBar
        if (!isUserAdjusting) {
            updateMicProgressBar(totalDb);
        }

        if (isClipping) {
            Log.w("DeviceMICFragment", "Clipping detected at " + totalDb + " dB");
        }
    }


    @Override
    public void onAudioLevelStarted() {

    }

    @Override
    public void onAudioLevelStoped() {

    }

    /**
     * Maps 0..168 dB linearly onto 0..100 with integer division, so 84 gives 50 and 100 gives 59.
     * Negative input clamps to 0, and 168 or more gives 100.
     */
    private void updateMicProgressBar(int db) {
        // 主区间映射，0-168 db对应0-100的progress
        int progress;
        if (db < 168) {
            progress =  db * 100 / 168;
        } else {
            progress = 100;
        }
        if(progress<0){
            progress = 0;
        }
        if(progress>100){
            progress = 100;
        }

        // 更新进度条
        mLeftMicProgressBar.setProgress(progress);
        mRightMicProgressBar.setProgress(progress);
    }


    /**
     * Can be called from device callbacks off the main thread, so the change is posted to it;
     * nothing happens once the fragment is detached.
     */
    private void updateBtnStatus(boolean isAble) {
        // Ensure UI updates in UI thread
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(() -> btnSave.setEnabled(isAble));
        }
    }

    /**
     * Writes the gain through AppManager without a flash save; doSaveSetting does the persistent
     * write.
     */
    private void sendGainToDevice(float gain) {
        // 发送增益值到设备
        Log.d("DeviceMICFragment", "Sending gain to device: " + gain + " dB");
        AppManager.getInstance().updateADCOffset(gain);
    }


    /**
     * 显示状态
     */
    private void showStateTips(String text) {
        // Adds a black tip label to the fragment's root for 2 seconds; the cast requires the root
        // view to be a ViewGroup.
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setBackgroundColor(Color.BLACK);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(16, 16, 16, 16);

        // 添加到根视图
        ViewGroup rootView = (ViewGroup) getView();
        if (rootView != null) {
            rootView.addView(textView);
            // 移除消息
            textView.postDelayed(() -> rootView.removeView(textView), 2000L);
        } else {
            Log.w("DeviceMICFragment", "Root view is null, unable to show state tips.");
        }
    }

    /**
     * 根据条件隐藏或显示 moduleCommonSwitch
     *
     * @param isVisible 是否显示开关
     */
    private void toggleModuleCommonSwitchVisibility(boolean isVisible) {

        if (moduleCommonSwitch != null) {

            moduleCommonSwitch.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Writes the ENC state and asks for a flash save when the write callback returns, whatever its
     * result; it also enables Save right away.
     */
    private void setENCStatus(boolean isSwitchOn) {
        //设置底层降噪开关
        Log.d("DeviceMICFragment", "Starting microphone monitoring...");
        WPCBDataSender.getInstance().writeENCStatus(isSwitchOn, new MBDataCallbackAdapter() {
            @Override
            public void onWriteENCData(int result, int val) {
                LogUtil.d("ENC Result: " + result + " Data: " + val);
                AppManager.getInstance().saveEQ2Flash();
            }
        });
        updateBtnStatus(true);
    }


    // Custom NumberDialog implementation
    private static class MyNumberDialog extends NumberDialog {
        public MyNumberDialog(Context context) {
            super(context);
        }
    }

}
