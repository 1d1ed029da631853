/*
 * Lets the user view and change a device's microphone ADC gain in six 6 dB steps from 0 to 30 dB,
 * while two meters show the live mic level plus the chosen gain. When the view is built, the
 * device's current gain is read through WPKTDataSender. The seek bar, the picker dialog and the
 * save button all work on the shared currentGain, which writeAdcGainDb sends back. Levels come
 * from MBAudioLevelManager once requestMicPermission has started it. EventBus device events close
 * the screen on detach or confirm a successful write.
 */
package com.cynevan.musicbox.ui.device;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.shape.view.ShapeButton;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.device.cb.MBAudioLevelManager;
import com.cynevan.musicbox.manager.device.kt.WPKTDataSender;
import com.cynevan.musicbox.view.FilterTypePickerDialog;
import com.cynevan.musicbox.view.MicProgressBar;
import com.cynevan.musicbox.view.NumberDialog;
import com.cynevan.musicbox.view.VerticalSeekBar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DeviceKTMICFragment extends Fragment implements VerticalSeekBar.OnSeekBarChangeListener, View.OnClickListener, MBAudioLevelManager.MBAudioLevelListener {
    private final static String TAG = "DeviceMICFragment";
    private VerticalSeekBar ktAdcOffset;
    private ShapeButton btnSave;
    private MicProgressBar mLeftMicProgressBar, mRightMicProgressBar;
    private TextView tvGainValue;
    /**
     * Selected gain in dB; it is added to baseDb for the meters and truncated to int when written
     * to the device.
     */
    private float currentGain = 0.0f; // 当前增益
    /**
     * Latest raw level from MBAudioLevelManager, kept so that gain changes can redraw the meters
     * before the next level arrives.
     */
    private int baseDb = 0; // 录音原始分贝
    /**
     * Set between the start and end of a drag; onAudioLevelChanged skips meter updates while it is
     * true.
     */
    private boolean isUserAdjusting = false; // 用户是否正在拖动


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 注册事件总线
        EventBus.getDefault().register(this);
        // Paired with the unregister in onDestroy; EventBus throws on registering one instance
        // twice, so this belongs in the once-per-instance onCreate.
        Log.d("DeviceKTMICFragment", "EventBus registered.");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_kt_mic_set_fragment, container, false);
        initView(view);
        initData();
        return view;
    }

    private void initView(View view) {

        ktAdcOffset = view.findViewById(R.id.kt_adc_offset);
        ktAdcOffset.setOnSeekBarChangeListener(this);

        btnSave = view.findViewById(R.id.btn_save);
        btnSave.setEnabled(false);
        btnSave.setBackgroundResource(R.drawable.rounded_button_background);
        btnSave.setOnClickListener(this);

        mLeftMicProgressBar = view.findViewById(R.id.micpb_left);
        mRightMicProgressBar = view.findViewById(R.id.micpb_right);
        tvGainValue = view.findViewById(R.id.tv_gain_value);
        tvGainValue.setOnClickListener(this);

        // The level manager is set up here, but it produces levels only after requestMicPermission
        // calls start().
        MBAudioLevelManager.getInstance().init(getContext());
        MBAudioLevelManager.getInstance().setMBAudioLevelListener(this);

        initSeekBarAndTextView();
    }

    // 双方共用一组索引：index -> dB
    private static final int[] ADC_GAIN_DB = new int[]{
            0, 6, 12, 18, 24, 30
    };
    // 与之对应的协议值
    private static final int[] ADC_VALUES = new int[]{
            5,4,3,2,1,0
    };
    // 显示标签
    private static final String[] ADC_LABELS = new String[]{
           "30dB","24dB",  "18dB", "12dB", "6dB", "0dB"
    };

    private static class MyNumberDialog extends NumberDialog {
        public MyNumberDialog(@NonNull Context context) {
            super(context);
        }
    }
    private void initSeekBarAndTextView() {
        // Six steps give progress 0–5, one per ADC_GAIN_DB entry; step p stands for p*6 dB.
        ktAdcOffset.setMax(ADC_VALUES.length - 1); // 5
        ktAdcOffset.setProgress(0);
        currentGain = 0.0f;
        tvGainValue.setText(String.format("%.1f dB", currentGain));

        // baseDb is still 0 here unless a level has already arrived, so the meters start from the
        // gain alone.
        updateMicProgressBar(baseDb + (int)currentGain);
        updateBtnStatus(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销事件总线
        EventBus.getDefault().unregister(this);
        Log.d(TAG, "EventBus unregistered.");
        MBAudioLevelManager.getInstance().stop();
    }

    private void initData() {
        // 读取当前ADC偏移值
        readADCOffset();
        // These defaults are set at once; the asynchronous read-back overwrites them when the
        // device answers.
        ktAdcOffset.setProgress(0);
        currentGain = 0.0f;
        tvGainValue.setText(String.format("%.1f dB", currentGain));
    }

    private void readADCOffset() {
        WPKTDataSender.getInstance().readAdcGainDb(new WPKTDataSender.OnAdcGainDbReadListener() {
            @Override
            public void onAdcGainDbRead(int db) {
                // A value not found in ADC_GAIN_DB leaves the bar at step 0, while the label and
                // currentGain still take the raw value; e.g. 18 maps to step 3.
                int progress = 0;
                for (int j = 0; j < ADC_GAIN_DB.length; j++) {
                    if (ADC_GAIN_DB[j] == db) {
                        progress = j;
                        break;
                    }
                }
                Log.d("DeviceKTMICFragment", "回读ADC增益db=" + db + ", progress=" + progress);
                final int fProgress = progress;
                // The answer may arrive after the fragment is detached, so the UI update is
                // skipped then; otherwise it is posted to the UI thread.
                if (!isAdded() || getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    ktAdcOffset.setMax(ADC_GAIN_DB.length - 1);
                    ktAdcOffset.setProgress(fProgress);
                    tvGainValue.setText(String.format("%d dB", db));
                    currentGain = db;
                    // A read-back mirrors the device state, so there is nothing to save.
                    updateBtnStatus(false);
                });
            }
        });
    }

    private void initPermissions() {
        XXPermissions.with(this)
                .permission(Manifest.permission.RECORD_AUDIO)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // all is false when only some of the requested permissions were granted,
                        // which shows a tip instead of starting levels.
                        if (all) {
                            startReadAudioLevel();
                        } else {
                            showStateTips(getString(R.string.need_record_permission));
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // never marks a permanent denial, which gets its own message.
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

    public final static String CUR_PERMISSION = Manifest.permission.RECORD_AUDIO;

    /**
     * Public entry point for starting live levels; it asks for RECORD_AUDIO only when the
     * permission is not yet granted.
     */
    public void requestMicPermission() {
        if (XXPermissions.isGranted(getContext(), CUR_PERMISSION)) {
            startReadAudioLevel();
        } else {
            initPermissions();
        }
    }

    @Override
    public void onProgressChanged(VerticalSeekBar verticalSeekBar, int progress) {
        // 1. 把 0~5 映射到最近的 0/6/12/18/24/30
        int targetDb = getNearestAdcGain(progress * 6f);
        // 2. 找到对应的 seekbar 位置并强制落档
        int adjusted = 0;
        // For integer progress 0–5, progress*6 is already a step, e.g. 4 → 24 dB → index 4, so
        // adjusted matches; values beyond the table clamp, e.g. 7 → 42 → 30 dB → index 5.
        for (int i = 0; i < ADC_GAIN_DB.length; i++) {
            if (ADC_GAIN_DB[i] == targetDb) {
                adjusted = i;
                break;
            }
        }

        int previousGainDb = (int) currentGain;
        // Snaps the bar and returns; the UI is updated by the later callback that carries the
        // snapped value.
        if (progress != adjusted) {
            ktAdcOffset.setProgress(adjusted);
            return;               // 等下一帧落档值回调再更新 UI
        }

        // 3. 只有一次真正档位变化时才更新 UI
        currentGain = targetDb;
        tvGainValue.setText(String.format("%d dB", targetDb));   // 直接显示整数

        updateMicProgressBar(baseDb + targetDb);

        // Save is enabled only on a real step change; a callback that repeats the current step
        // leaves the button as it was.
        if (previousGainDb != targetDb)
            updateBtnStatus(true);
    }


    @Override
    public void onStartTrackingTouch(VerticalSeekBar verticalSeekBar) {
        isUserAdjusting = true;
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar verticalSeekBar) {
        isUserAdjusting = false;

        // 舍入到最近的整档
        int nearestDb = getNearestAdcGain(currentGain);
        int adjusted = 0;
        for (int i = 0; i < ADC_GAIN_DB.length; i++) {
            if (ADC_GAIN_DB[i] == nearestDb) {
                adjusted = i;
                break;
            }
        }
        ktAdcOffset.setProgress(adjusted);                 // 强制落档
        currentGain = nearestDb;

        tvGainValue.setText(String.format("%d dB", nearestDb));          // 整数显示

        updateMicProgressBar(baseDb + nearestDb);             // 最终对齐
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_gain_value) {
            showGainPickerDialog();
        } else if (id == R.id.btn_save) {
            doSaveSetting();
        }
    }


    private void showGainPickerDialog() {
        // 1. 用协议值定位当前索引
        int curDb = (int) currentGain;
        int curValueIdx = 0;
        for (int i = 0; i < ADC_VALUES.length; i++) {
            // Dialog row i shows ADC_LABELS[i] and carries ADC_VALUES[i], whose dB is
            // ADC_GAIN_DB[ADC_VALUES[i]]; e.g. 18 dB matches row 2 (value 3), and an unmatched
            // gain falls back to row 0.
            if (ADC_GAIN_DB[ADC_VALUES[i]] == curDb) {
                curValueIdx = i;
                break;
            }
        }
        int curSelectedValue = ADC_VALUES[curValueIdx];

        FilterTypePickerDialog dialog = new FilterTypePickerDialog(
                getContext(),
                ADC_LABELS,
                ADC_VALUES,
                curSelectedValue);
        dialog.setTitle("ADC OFFSET");
        dialog.setOnTypeSelectListener(selectedValue -> {
            // 2. 回调给的是协议值，反查索引
            int idx = 0;
            for (int i = 0; i < ADC_VALUES.length; i++) {
                if (ADC_VALUES[i] == selectedValue) {
                    idx = i;
                    break;
                }
            }
            // 3. 反向 progress              5 - idx
            int progress = ADC_VALUES.length - 1 - idx;
            ktAdcOffset.setProgress(progress);

            // 4. 更新文本（用 labels）
            tvGainValue.setText(ADC_LABELS[idx]);

            // 5. 更新当前增益（dB）
            currentGain = ADC_GAIN_DB[ADC_VALUES[idx]];

            updateMicProgressBar(baseDb + (int) currentGain);
            // The picker both writes the gain to the device at once and enables save, so a later
            // save sends the same value again.
            updateBtnStatus(true);

            // 6. 发协议
            sendGainToDevice(currentGain);
        });
        dialog.show();
    }

    /**
     * Removes every "dB" and the surrounding spaces before parsing; null or blank text gives 0,
     * and other non-numeric text makes Float.parseFloat throw NumberFormatException.
     */
    private float gainString2Number(String gainString) {
        if (gainString == null || gainString.trim().isEmpty()) {
            return 0f;
        }
        // 移除 "dB" 并去除空格
        gainString = gainString.replace("dB", "").trim();
        return Float.parseFloat(gainString);
    }

    private void doSaveSetting() {
        // 保存当前设置到设备
        requireActivity().runOnUiThread(() -> btnSave.setEnabled(false));
        saveADCOffsetToDevice();
    }

    private void saveADCOffsetToDevice() {
        Log.d(TAG, "Sending gain to device: " + currentGain + " dB");
        WPKTDataSender.getInstance().writeAdcGainDb((int) currentGain);
    }

    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        // @Subscribe sets no thread mode, so events arrive on the posting thread; that is why
        // finish() is posted to the UI thread.
        switch (event.what) {
            case DeviceEvent.EVENT_DEVICE_DETACHED:
                // 关闭当前页面
                if (isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Checked again inside the posted task, because the activity may have
                        // begun finishing between posting and running.
                        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            getActivity().finish();
                        }
                    });
                }
                break;
            case DeviceEvent.EVENT_DEVICE_WRITE_RESULT:
                if (event.data1 instanceof Integer) {
                    int cmd = (int) event.data1;
                    // Only a result of 1 shows the success tip; other values are ignored.
                    if (cmd == 1) {
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            TipDialog.show(getString(R.string.update_success), WaitDialog.TYPE.SUCCESS);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAudioLevelStarted() {

    }

    @Override
    public void onAudioLevelChanged(int db, boolean isClipping) {
        // Stored even during a drag, so the meters are current once the drag ends.
        baseDb = db; // 保存原始值
        int actualDb = baseDb + (int) currentGain;

        // 用户拖动时不更新UI
        if (!isUserAdjusting) {
            updateMicProgressBar(actualDb);
        }

        // 状态检测（带增益的削波判断）
        if (isClipping) {
            Log.w(TAG, "Clipping detected at " + actualDb + " dB");
        }
    }

    @Override
    public void onAudioLevelStoped() {

    }

    /**
     * Maps dB linearly onto 0–100 with 168 dB as full scale, e.g. 84 → 84*100/168 = 50; negative
     * input clamps to 0, and both meters get the same value.
     */
    private void updateMicProgressBar(int actualDb) {
        // 168dB对应满进度，达到或超过168dB则进度始终为100
        int progress = 100;
        if (actualDb < 168) {
            progress = actualDb * 100 / 168;
            progress = Math.max(0, Math.min(progress, 100));
        }
        mLeftMicProgressBar.setProgress(progress);
        mRightMicProgressBar.setProgress(progress);
    }

    private void updateBtnStatus(boolean enable) {
        // requireActivity throws IllegalStateException when the fragment is not attached, so
        // callers must run while attached.
        requireActivity().runOnUiThread(() -> btnSave.setEnabled(enable));
    }

    private void sendGainToDevice(float gain) {
        // 发送增益值到设备
        Log.d(TAG, "Sending gain to device: " + gain + " dB");
        WPKTDataSender.getInstance().writeAdcGainDb((int) gain);
    }

    private void showStateTips(String tips) {
        // 在根视图中临时显示提示
        TextView toastView = new TextView(getContext());
        toastView.setText(tips);
        toastView.setBackgroundColor(0xFF000000); // 黑色背景
        toastView.setTextColor(0xFFFFFFFF); // 白色文字
        toastView.setPadding(16, 16, 16, 16); // 设置内边距

        ViewGroup rootView = (ViewGroup) getView(); // 获取根视图
        if (rootView != null) {
            rootView.addView(toastView);
            toastView.postDelayed(() -> rootView.removeView(toastView), 2000); // 2秒后自动消失
        } else {
            Log.w(TAG, "Root view is null, unable to show state tips.");
        }
    }

    /**
     * 返回 0/6/12/18/24/30 中最接近的值（dB）
     */
    private int getNearestAdcGain(float raw) {
        // Linear scan that keeps the first closest step on ties, since only a strictly smaller
        // difference replaces it; e.g. 9 is 3 from both 6 and 12 and returns 6, and any value
        // above 30 returns 30.
        int best = ADC_GAIN_DB[0];
        float bestDiff = Math.abs(raw - best);
        for (int i = 1; i < ADC_GAIN_DB.length; i++) {
            float diff = Math.abs(raw - ADC_GAIN_DB[i]);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = ADC_GAIN_DB[i];
            }
        }
        return best;
    }
}
