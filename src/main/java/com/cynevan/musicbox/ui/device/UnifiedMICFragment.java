/*
 * Shows and edits microphone settings for a connected audio device, choosing one of four layouts
 * in onCreateView from the scheme number in the stored product info. The DAH8972, BP1532 and
 * KT1213/MT2000 paths each read current values from the device on a background executor and post
 * the results back to the UI thread. All other schemes share initView and initData, which set up a
 * vertical ADC offset bar, a save button, and optional monitor and noise-reduction switches. The
 * fragment is registered on EventBus from onCreate to onDestroy and reacts to detach, reset,
 * connect and noise-reduction events. A shared audio level manager feeds live levels into
 * onAudioLevelChanged, which adds currentGain to drive the level bars. For KT schemes, a gain
 * whose flash save threw is kept in preferences and saved again on connect or on page entry.
 */
package com.cynevan.musicbox.ui.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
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
import com.cynevan.musicbox.base.view.ModuleCommonSwitch;
import com.cynevan.musicbox.base.view.ModuleCommonTextText;
import com.cynevan.musicbox.data.api.ByteUtil;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.manager.device.SFUtil;
import com.cynevan.musicbox.manager.device.bp1532.Bp1532BleManager;
import com.cynevan.musicbox.manager.device.cb.MBAudioLevelManager;
import com.cynevan.musicbox.manager.device.cb.WPCBDataSender;
import com.cynevan.musicbox.manager.device.cx31993.CX31993DataSender;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.cynevan.musicbox.manager.device.kt.WPKTDataSender;
import com.cynevan.musicbox.ui.device.adapter.MBDataCallbackAdapter;
import com.cynevan.musicbox.ui.device.adc.DeviceAdcEQActivity;
import com.cynevan.musicbox.ui.device.bp1532.BP1532DeviceCallbackAdapter;
import com.cynevan.musicbox.ui.device.dah8972.DAH8972MicGainSlider;
import com.cynevan.musicbox.ui.device.dah8972.DAH8972MicToggleRow;
import com.cynevan.musicbox.ui.device.dah8972.Dah8972DeviceCallbackAdapter;
import com.cynevan.musicbox.ui.device.kt1213.KT1213DeviceCallbackAdapter;
import com.cynevan.musicbox.view.FilterTypePickerDialog;
import com.cynevan.musicbox.view.MicProgressBar;
import com.cynevan.musicbox.view.NumberDialog;
import com.cynevan.musicbox.view.VerticalSeekBar;
import com.melnemex.sdk.bp1532.WpBP1532DeviceApi;
import com.melnemex.sdk.dah8972.WpDah8972DeviceApi;
import com.melnemex.sdk.dah8972.model.WpDah8972DeviceInfo;
import com.melnemex.sdk.kt1213mt2000.WpKT1213MT2000DeviceApi;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the listener for the shared vertical ADC bar, the save button, the gain label and the
 * audio level source. The DAH8972, BP1532 and KT1213 layouts attach their own anonymous seek bar
 * listeners instead. BP1532 and KT1213 still register this fragment as the audio level listener.
 */
public class UnifiedMICFragment extends Fragment implements VerticalSeekBar.OnSeekBarChangeListener, View.OnClickListener, MBAudioLevelManager.MBAudioLevelListener{
    /**
     * Checked before the level meter is started and before the monitor is switched on, and checked
     * again in onResume before metering resumes.
     */
    public static final String CUR_PERMISSION = Manifest.permission.RECORD_AUDIO;

    // ===== KT设备ADC增益档位映射 =====
    // 设备只支持0/6/12/18/24/30dB共6档，校准公式：实际绝对音量(dB) = 回读值(dB) + 14
    private static final String PREF_PENDING_KT_ADC_GAIN = "pending_kt_adc_gain";
    /**
     * Preference key for the EQ name shown on the KT1213 EQ row. onAdcEqNameChanged writes it so
     * the name is still there when the page is reopened.
     */
    private static final String PREF_KT1213_ADC_EQ_NAME = "kt1213_adc_eq_name";
    /**
     * Sentinel meaning no pending gain. Integer.MIN_VALUE cannot equal any step in KT_ADC_GAIN_DB.
     */
    private static final int NO_PENDING_GAIN = Integer.MIN_VALUE;
    /**
     * The position in this array is the KT seek bar progress, so the bar runs from 0 to length - 1
     * = 5. For example, progress 3 is 18 dB.
     */
    private static final int[] KT_ADC_GAIN_DB = {0, 6, 12, 18, 24, 30};
    /**
     * Labels paired by index with KT_ADC_VALUES for the picker dialog, so both arrays must keep
     * the same order and length.
     */
    private static final String[] KT_ADC_LABELS = {"0dB", "6dB", "12dB", "18dB", "24dB", "30dB"};
    private static final int[] KT_ADC_VALUES = {0, 6, 12, 18, 24, 30};
    
    private String schemeNo;
    /**
     * Offset in dB held by the page. It is a float because CX31993 takes a float offset. Elsewhere
     * it is clamped to -15..15, except on the KT path where it is one of the KT steps.
     */
    private float currentGain = 0;
    /**
     * Latest level from the audio level manager. It is added to currentGain before being mapped
     * onto the level bars.
     */
    private int baseDb = 0; // 声音的基础 dB 值
    /**
     * While true, onAudioLevelChanged leaves the level bars alone, so a drag is not fought by live
     * updates.
     */
    private boolean isUserAdjusting = false; // 判断用户是否在改变音量 true-用户在改，false-不在改 
    /**
     * These flags are set from the scheme number in onCreateView. The if/else chain there checks
     * DAH8972, then BP1532, then KT1213/MT2000, then the shared layout for KT, CX31993 and other
     * schemes.
     */
    private boolean isKTDevice = false; // 是否是KT设备
    private boolean isCX31993Device = false; // 是否是CX31993设备
    private boolean isBp1532Device = false; // 是否是BP1532设备
    private boolean isDah8972Device = false;
    private boolean isKt1213Mt2000Device = false;
    /**
     * The BP1532 seek bar progress is this value plus 12, so it runs 0..24; for example, -5 dB is
     * progress 7.
     */
    private int bp1532MicGainDb = 0; // -12~+12 dB
    /**
     * The slider progress equals the protocol value, so -5 dB is progress 10, and 10 is sent to
     * the device.
     */
    private int dah8972MicGain = 0; // -15~+15 dB，协议存储为 0~30
    private DAH8972MicGainSlider dah8972GainSeekbar;
    private TextView dah8972CurrentVolumeView;
    /**
     * Runs all KT1213 reads, writes and saves one at a time, in submission order. onDestroy calls
     * shutdownNow on it, after which ExecutorService rejects new tasks.
     */
    private final ExecutorService kt1213IoExecutor = Executors.newSingleThreadExecutor();
    
    // 模块组件引用
    private ModuleCommonSwitch moduleCommonSwitch;
    private ModuleCommonSwitch moduleMonitorSwitch; // 耳返开关
    private ModuleCommonTextText moduleAdcEq; // ADC EQ 选择模块
    
    private VerticalSeekBar vsbAdcOffset;
    private ShapeButton btnSave;
    private MicProgressBar mLeftMicProgressBar;
    private MicProgressBar mRightMicProgressBar;
    private TextView tvGainValue;
    private TextView adcEqValueView;
    private TextView bp1532CurrentVolumeView;
    private SeekBar bp1532GainSeekbar;
    private TextView kt1213CurrentVolumeView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 注册EventBus事件总线
        EventBus.getDefault().register(this);
        Log.d("UnifiedMICFragment", "EventBus registered.");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 根据方案号区分芯片类型，加载不同的页面
        ProductInfo prodInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (prodInfo != null) {
            schemeNo = prodInfo.getSchemeNo();
            // initData builds the same KT scheme list a second time, so both lists must be changed
            // together.
            isKTDevice = schemeNo != null && (Objects.equals(schemeNo, "17")
                    || Objects.equals(schemeNo, "19")
                    || Objects.equals(schemeNo, "999")
                    || Objects.equals(schemeNo, "22")
                    || Objects.equals(schemeNo, "23")
                    || Objects.equals(schemeNo, "30")); // KT芯片方案
            isCX31993Device = schemeNo != null && Objects.equals(schemeNo, "27"); // CX31993 方案
            isBp1532Device = schemeNo != null && Objects.equals(schemeNo, "25");
            isDah8972Device = schemeNo != null && Objects.equals(schemeNo, "29");
            isKt1213Mt2000Device = schemeNo != null && (Objects.equals(schemeNo, "26")
                    || Objects.equals(schemeNo, "28")
                    || Objects.equals(schemeNo, "2801"));
        }

        View rootView;
        // Only one branch runs. DAH8972, BP1532 and KT1213/MT2000 skip initView and initData
        // entirely, so fields such as vsbAdcOffset and btnSave stay null for them.
        if (isDah8972Device) {
            rootView = inflater.inflate(R.layout.device_dah8972_mic_set_fragment, container, false);
            initDah8972View(rootView);
        } else if (isBp1532Device) {
            rootView = inflater.inflate(R.layout.device_bp1532_mic_set_fragment, container, false);
            initBp1532View(rootView);
        } else if (isKt1213Mt2000Device) {
            rootView = inflater.inflate(R.layout.device_kt1213_mic_set_fragment, container, false);
            initKt1213Mt2000View(rootView);
        } else {
            // KT and non-KT shared layouts differ only in the resource. initView looks up the bar
            // under either id.
            if(isKTDevice){
                rootView = inflater.inflate(R.layout.device_kt_mic_set_fragment, container, false);
            } else {
                rootView = inflater.inflate(R.layout.device_mic_set_fragment, container, false);
            }
            // initView must come first because initData calls initSeekBarAndTextView, which uses
            // vsbAdcOffset and tvGainValue.
            initView(rootView);
            initData();
        }
        return rootView;
    }

    private void initDah8972View(View root) {
        dah8972GainSeekbar = root.findViewById(R.id.dah8972_mic_gain_seekbar);
        dah8972CurrentVolumeView = root.findViewById(R.id.dah8972_mic_current_volume);
        // The slider spans 31 positions; progress = gain + 15, so the centre, 15, is 0 dB.
        dah8972GainSeekbar.setMax(30);
        dah8972GainSeekbar.setProgress(dah8972MicGain + 15);
        updateDah8972VolumeLabel();

        TextView dah8972EqSummary = root.findViewById(R.id.dah8972_mic_eq_summary);
        dah8972EqSummary.setText(getString(R.string.dah8972_mic_eq_summary, 8));
        root.findViewById(R.id.dah8972_mic_eq_entry).setOnClickListener(v -> goToAdcEQ());

        DAH8972MicToggleRow monitorSwitch = root.findViewById(R.id.dah8972_monitor_switch);
        // Each toggle sends its new state straight away on the DAH8972 command executor. Nothing
        // is sent if the manager has no API yet.
        monitorSwitch.configure(getString(R.string.dah8972_monitor),
                getString(R.string.dah8972_monitor_description),
                enabled -> Dah8972BleManager.getInstance().getCommandExecutor().execute(() -> {
                    WpDah8972DeviceApi api = Dah8972BleManager.getInstance().getApi();
                    if (api != null) {
                        api.setMonitorEnabled(enabled, new Dah8972DeviceCallbackAdapter());
                    }
                }));

        DAH8972MicToggleRow encSwitch = root.findViewById(R.id.dah8972_enc_switch);
        encSwitch.configure(getString(R.string.dah8972_enc),
                getString(R.string.dah8972_enc_description),
                enabled -> Dah8972BleManager.getInstance().getCommandExecutor().execute(() -> {
                    WpDah8972DeviceApi api = Dah8972BleManager.getInstance().getApi();
                    if (api != null) {
                        api.setEncEnabled(enabled, new Dah8972DeviceCallbackAdapter());
                    }
                }));

        DAH8972MicToggleRow muteSwitch = root.findViewById(R.id.dah8972_mic_mute_switch);
        muteSwitch.configure(getString(R.string.dah8972_mic_mute),
                getString(R.string.dah8972_mic_mute_description),
                enabled -> Dah8972BleManager.getInstance().getCommandExecutor().execute(() -> {
                    WpDah8972DeviceApi api = Dah8972BleManager.getInstance().getApi();
                    if (api != null) {
                        api.setMicMute(enabled, new Dah8972DeviceCallbackAdapter());
                    }
                }));

        dah8972GainSeekbar.setOnSeekBarChangeListener(new DAH8972MicGainSlider.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(View seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from the readback are ignored here; that code
                // refreshes the label itself.
                if (!fromUser) {
                    return;
                }
                dah8972MicGain = progress - 15;
                updateDah8972VolumeLabel();
            }

            @Override
            public void onStartTrackingTouch(View seekBar) {
            }

            @Override
            public void onStopTrackingTouch(View seekBar) {
                // The gain is taken from the slider at release, so the device gets one write per
                // drag. For example, progress 20 becomes gain 5, and 5 + 15 = 20 is sent.
                dah8972MicGain = ((DAH8972MicGainSlider) seekBar).getProgress() - 15;
                Dah8972BleManager.getInstance().getCommandExecutor().execute(() -> {
                    WpDah8972DeviceApi api = Dah8972BleManager.getInstance().getApi();
                    if (api != null) {
                        api.setMicGain(dah8972MicGain + 15, new Dah8972DeviceCallbackAdapter());
                    }
                });
            }
        });

        // Reads the gain, monitor, ENC and mute values in one request. The callback may arrive off
        // the UI thread, so the UI update is posted back and skipped if the fragment is no longer
        // added.
        Dah8972BleManager.getInstance().getCommandExecutor().execute(() -> {
            WpDah8972DeviceApi api = Dah8972BleManager.getInstance().getApi();
            if (api == null) {
                return;
            }
            api.getDeviceInfo(new int[]{WpDah8972DeviceApi.TLV_MIC_GAIN, WpDah8972DeviceApi.TLV_MONITOR, WpDah8972DeviceApi.TLV_ENC, WpDah8972DeviceApi.TLV_MIC_MUTE}, new Dah8972DeviceCallbackAdapter() {
                @Override
                public void onDeviceInfoRead(int state, WpDah8972DeviceInfo deviceInfo) {
                    if (state != 0 || deviceInfo == null) {
                        return;
                    }
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) {
                            return;
                        }
                        if (deviceInfo.micGain != null) {
                            // Converts the device's 0..30 value back to -15..15 and clamps it. For
                            // example, 22 gives 7, and an out-of-range 40 gives 25, clamped to 15.
                            dah8972MicGain = Math.max(-15, Math.min(15, deviceInfo.micGain - 15));
                            dah8972GainSeekbar.setProgress(dah8972MicGain + 15);
                            updateDah8972VolumeLabel();
                        }
                        if (deviceInfo.monitorEnabled != null) {
                            // Each switch is updated only for fields the device returned; a null
                            // field leaves that switch as it was.
                            monitorSwitch.setSwitchState(deviceInfo.monitorEnabled == 1);
                        }
                        if (deviceInfo.enc != null) {
                            encSwitch.setSwitchState(deviceInfo.enc == 1);
                        }
                        if (deviceInfo.micMute != null) {
                            muteSwitch.setSwitchState(deviceInfo.micMute == 1);
                        }
                    });
                }
            });
        });
    }

    /**
     * Shows the raw signed gain without a plus sign, e.g. "-3dB".
     */
    private void updateDah8972VolumeLabel() {
        if (dah8972CurrentVolumeView != null) {
            dah8972CurrentVolumeView.setText(dah8972MicGain + "dB");
        }
    }

    public void saveDah8972MicSettings() {
        // Commits the ADC parameters on the DAH8972 device. It shows a success or failure tip from
        // the write state, where 0 means success.
        Dah8972BleManager.getInstance().getCommandExecutor().execute(() -> {
            WpDah8972DeviceApi api = Dah8972BleManager.getInstance().getApi();
            if (api == null) {
                return;
            }
            api.saveAdcParams(new Dah8972DeviceCallbackAdapter() {
                @Override
                public void onWriteResult(int command, int state) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> TipDialog.show(getString(state == 0
                                    ? R.string.operation_success
                                    : R.string.operation_failed),
                            state == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR));
                }
            });
        });
    }

    private void initBp1532View(View root) {
        // Initialises the level meter and points it at this fragment so live levels reach
        // onAudioLevelChanged.
        MBAudioLevelManager.getInstance().init(root.getContext());
        MBAudioLevelManager.getInstance().setMBAudioLevelListener(this);

        bp1532GainSeekbar = root.findViewById(R.id.bp1532_mic_gain_seekbar);
        bp1532CurrentVolumeView = root.findViewById(R.id.bp1532_mic_current_volume);
        // Shows the field's value (0 dB on first entry) until the device readback arrives.
        bp1532CurrentVolumeView.setText(formatMicVolume(bp1532MicGainDb));
        // A 0..24 range centred at 12 represents -12..+12 dB.
        bp1532GainSeekbar.setMax(24);
        bp1532GainSeekbar.setProgress(12);
        bp1532GainSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags refresh the label here. After the readback moves the bar, the
                // label catches up through onAudioLevelChanged, which reads bp1532MicGainDb.
                if (!fromUser || bp1532CurrentVolumeView == null) {
                    return;
                }
                bp1532CurrentVolumeView.setText(formatMicVolume(progress - 12));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Writes on release only. For example, progress 7 sends -5 dB.
                bp1532MicGainDb = seekBar.getProgress() - 12;
                Bp1532BleManager.getInstance().getCommandExecutor().execute(() -> {
                    WpBP1532DeviceApi api = Bp1532BleManager.getInstance().getApi();
                    if (api != null) {
                        api.setMicGain(bp1532MicGainDb, new BP1532DeviceCallbackAdapter());
                    }
                });
            }
        });

        // Initial gain read. A non-zero state or a missing API leaves the bar at its centre.
        Bp1532BleManager.getInstance().getCommandExecutor().execute(() -> {
            WpBP1532DeviceApi api = Bp1532BleManager.getInstance().getApi();
            if (api == null) {
                return;
            }
            api.getMicGain(new BP1532DeviceCallbackAdapter() {
                @Override
                public void onMicGainRead(int state, int db) {
                    if (state != 0) {
                        return;
                    }
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) {
                            return;
                        }
                        // Clamps the reported value; for example, 15 becomes 12 and progress 24.
                        bp1532MicGainDb = Math.max(-12, Math.min(12, db));
                        bp1532GainSeekbar.setProgress(bp1532MicGainDb + 12);
                    });
                }
            });
        });
    }

    private void initKt1213Mt2000View(@NonNull View root) {
        MBAudioLevelManager.getInstance().init(root.getContext());
        MBAudioLevelManager.getInstance().setMBAudioLevelListener(this);

        mLeftMicProgressBar = root.findViewById(R.id.micpb_left);
        mRightMicProgressBar = root.findViewById(R.id.micpb_right);
        kt1213CurrentVolumeView = root.findViewById(R.id.kt1213_mic_current_volume);
        // currentGain is a field, so on this path it starts at 0 and shows "0.0dB" before the
        // readback.
        kt1213CurrentVolumeView.setText(formatMicVolume(currentGain));
        VerticalSeekBar mainMic = root.findViewById(R.id.kt1213_vsb_main_mic);
        // Progress 0..30 maps to -15..+15 dB, with 15 as the centre.
        mainMic.setMax(30);
        mainMic.setProgress(15);
        mainMic.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar sb, int progress) {
                // This listener gets no fromUser flag, so the label also follows programmatic
                // moves made by the readback.
                if (kt1213CurrentVolumeView != null) {
                    kt1213CurrentVolumeView.setText(formatMicVolume(progress - 15));
                }
            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar sb) {
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar sb) {
                // Stores the released position, e.g. progress 21 becomes 6 dB, then queues the
                // write on the KT1213 executor.
                currentGain = sb.getProgress() - 15;
                writeKt1213AdcGain();
            }
        });
        readKt1213AdcGainFromDevice();

        ImageView encSwitch = root.findViewById(R.id.enc_switch_image);
        // The view's tag holds the switch state, and a missing tag counts as off, so the first tap
        // turns it on. The image changes before the device replies; the write result is only
        // logged.
        encSwitch.setOnClickListener(v -> {
            boolean target = !Boolean.TRUE.equals(encSwitch.getTag());
            encSwitch.setTag(target);
            encSwitch.setImageResource(target ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
            writeKt1213Ains(target);
        });
        readKt1213AinsFromDevice(encSwitch);

        adcEqValueView = root.findViewById(R.id.adc_eq_value);
        // Shows the last stored EQ name, or the default string when none has been stored.
        adcEqValueView.setText(SFUtil.getInstance().getString(PREF_KT1213_ADC_EQ_NAME,
                getString(R.string.kt1213_rec_eq_default)));
        // Both the row and the DAH8972 EQ entry open the same EQ activity.
        root.findViewById(R.id.adc_eq_row).setOnClickListener(
                v -> startActivity(new Intent(getActivity(), DeviceAdcEQActivity.class)));
    }

    private void writeKt1213AdcGain() {
        // currentGain is truncated to int; on this path it only ever holds whole values from the
        // bar or the readback.
        kt1213IoExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = MBDeviceManager.getInstance().getKT1213MT2000Api();
            if (api != null) {
                api.writeAdcGain((int) currentGain, true, new KT1213DeviceCallbackAdapter());
            }
        });
    }

    private void readKt1213AdcGainFromDevice() {
        kt1213IoExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = MBDeviceManager.getInstance().getKT1213MT2000Api();
            if (api == null) {
                return;
            }
            // The callback runs off the UI thread. The view lookup is done inside the posted task
            // so that a destroyed view is detected.
            api.readAdcGain(new KT1213DeviceCallbackAdapter() {
                @Override
                public void onAdcGainRead(int state, int gainDb, int enabled) {
                    Log.d("UnifiedMICFragment", "readAdcGain: result=" + state + ", gainDb=" + gainDb + ", enabled=" + enabled + "（实际绝对音量=回读值+14dB）");
                    if (state != 0 || getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        if (!isAdded() || getView() == null) {
                            return;
                        }
                        // Clamps to the bar's range before placing it; for example, a reading of
                        // 20 becomes 15 and progress 30.
                        currentGain = Math.max(-15, Math.min(15, gainDb));
                        VerticalSeekBar mainMic = getView().findViewById(R.id.kt1213_vsb_main_mic);
                        if (mainMic != null) {
                            mainMic.setProgress((int) currentGain + 15);
                        }
                    });
                }
            });
        });
    }

    private void writeKt1213Ains(boolean on) {
        kt1213IoExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = MBDeviceManager.getInstance().getKT1213MT2000Api();
            if (api != null) {
                // The callback only logs the result; the switch image is not rolled back on
                // failure.
                api.writeAins(on, new KT1213DeviceCallbackAdapter() {
                    @Override
                    public void onWriteResult(int command, int state) {
                        Log.d("UnifiedMICFragment", "writeAins(" + on + ") cmd=0x" + Integer.toHexString(command) + ", result=" + state);
                    }
                });
            }
        });
    }

    private void readKt1213AinsFromDevice(@NonNull ImageView encSwitch) {
        kt1213IoExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = MBDeviceManager.getInstance().getKT1213MT2000Api();
            if (api == null) {
                return;
            }
            api.readAins(new KT1213DeviceCallbackAdapter() {
                @Override
                public void onAinsRead(int state, int ains) {
                    Log.d("UnifiedMICFragment", "readAins: result=" + state + ", enabled=" + ains);
                    // A failed read or a negative value leaves the switch in its current state.
                    if (state != 0 || ains < 0 || getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        if (!isAdded()) {
                            return;
                        }
                        // Only 1 means on; any other value is shown as off.
                        boolean enabled = ains == 1;
                        encSwitch.setTag(enabled);
                        encSwitch.setImageResource(enabled ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
                    });
                }
            });
        });
    }

    public void saveKt1213MicSettings() {
        // Writes the current gain, pauses 100 ms, then saves to flash, all on the KT1213 executor,
        // so other KT1213 commands wait until the sequence is done.
        kt1213IoExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = MBDeviceManager.getInstance().getKT1213MT2000Api();
            if (api == null) {
                return;
            }
            // A one-element array lets the anonymous callback record a failure while the variable
            // stays effectively final. Both calls share the callback, so a failure from either one
            // is kept.
            final int[] lastErr = {0};
            KT1213DeviceCallbackAdapter cb = new KT1213DeviceCallbackAdapter() {
                @Override
                public void onWriteResult(int command, int state) {
                    if (state != 0) {
                        lastErr[0] = state;
                    }
                }
            };

            api.writeAdcGain((int) currentGain, true, cb);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; shutdownNow in onDestroy interrupts this thread,
                // and the save is still attempted afterwards.
                Thread.currentThread().interrupt();
            }
            api.saveToFlash(cb);

            if (getActivity() == null) {
                return;
            }
            // The tip shows the saved message if lastErr is still 0 when this task runs, and the
            // failure message otherwise.
            getActivity().runOnUiThread(() -> {
                if (!isAdded()) {
                    return;
                }
                TipDialog.show(getString(lastErr[0] == 0 ? R.string.kt1213_saved_to_device
                                : R.string.operation_failed),
                        lastErr[0] == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
            });
        });
    }

    private void initView(View rootView) {
        // The KT and generic layouts give the bar different ids, so the second id is tried when
        // the first is missing.
        vsbAdcOffset = rootView.findViewById(R.id.vsb_adc_offset);
        // KT方案设备使用不同的ADC偏移控制组件
        if (vsbAdcOffset == null) {
            vsbAdcOffset = rootView.findViewById(R.id.kt_adc_offset);
        }
        vsbAdcOffset.setOnSeekBarChangeListener(this);
        
        btnSave = rootView.findViewById(R.id.btn_save);
        // Save stays disabled until a gain change or a noise-reduction write enables it through
        // updateBtnStatus(true).
        btnSave.setEnabled(false); // 初始状态保存按钮为不可点击状态
        btnSave.setBackgroundResource(R.drawable.rounded_button_background); // 设置按钮背景
        btnSave.setOnClickListener(this);
        // 设置音量条
        mLeftMicProgressBar = rootView.findViewById(R.id.micpb_left);
        mRightMicProgressBar = rootView.findViewById(R.id.micpb_right);
        
        tvGainValue = rootView.findViewById(R.id.tv_gain_value);
        // Tapping the value opens the KT step picker or the numeric dialog; see onClick.
        tvGainValue.setOnClickListener(this);

        // 添加耳返开关模块
        moduleMonitorSwitch = rootView.findViewById(R.id.module_monitor_switch);
        if (moduleMonitorSwitch != null) {
            // 根据方案类型显示不同的耳返设置
            if (schemeNo != null && (schemeNo.equals("21") || schemeNo.equals("22") || schemeNo.equals("23") || schemeNo.equals("27") || schemeNo.equals("30"))) {
                moduleMonitorSwitch.setTitle("耳返");
                
                // 设置开关状态监听
                moduleMonitorSwitch.setOnSwitchChangeListener(isChecked -> {
                    Log.d("UnifiedMICFragment", "耳返开关状态: " + (isChecked ? "开启" : "关闭"));
                    if (isCX31993Device) {
                        // CX31993 暂不支持耳返，恢复开关状态
                        moduleMonitorSwitch.setSwitchState(false);
                        TipDialog.show("CX31993 暂不支持耳返", WaitDialog.TYPE.WARNING);
                        return;
                    }
                    // Switching on goes through the permission check, which persists the state and
                    // sends it. Switching off persists false and sends straight away.
                    if (isChecked) {
                        // 开启耳返：需要录音权限
                        requestMicPermissionForMonitor();
                    } else {
                        // 关闭耳返：直接关闭
                        // 保存开关状态
                        SFUtil.getInstance().setBoolean("monitor_switch_state", false);
                        // 关闭耳返
                        setMonitorStatus(false);
                    }
                });
                 
                moduleMonitorSwitch.setVisibility(View.VISIBLE);
            } else {
                moduleMonitorSwitch.setVisibility(View.GONE);
            }
        }

        // 添加ADC EQ选择模块
        moduleAdcEq = rootView.findViewById(R.id.module_adc_eq);
        if (moduleAdcEq != null) {
            // 根据方案类型显示不同的ADC EQ设置
            if (schemeNo != null && (schemeNo.equals("21") || schemeNo.equals("22") || schemeNo.equals("23") || schemeNo.equals("27") || schemeNo.equals("30"))) {
                moduleAdcEq.setTitle("EQ");
                moduleAdcEq.setText("");
                moduleAdcEq.setArrowVisible(true);
                
                // 检查是否为CX31993设备,使用不同的跳转方法
                if (isCX31993Device) {
                    moduleAdcEq.setOnRightClickListener(() -> goToCX31993AdcEQ());
                } else {
                    moduleAdcEq.setOnRightClickListener(() -> goToAdcEQ());
                }
                
                moduleAdcEq.setVisibility(View.VISIBLE);
            } else {
                moduleAdcEq.setVisibility(View.GONE);
            }
        }

        moduleCommonSwitch = rootView.findViewById(R.id.module_common_switch);
        if (moduleCommonSwitch != null) {
            moduleCommonSwitch.setTitle(getString(R.string.device_mic_noise_title));
            // KT and CX31993 get no noise-reduction listener. initData then hides this switch for
            // them, and for other schemes it is visible only for 13 and 20.
            if (!isKTDevice && !isCX31993Device) {
                moduleCommonSwitch.setOnSwitchChangeListener(isChecked -> {
                    Log.d("UnifiedMICFragment","Switch is now: " + (isChecked ? "On" : "Off"));
                    if (isChecked) {
                        setENCStatus(true);
                    } else {
                        setENCStatus(false);
                    }
                });
            }
        }
        // Registers this fragment for level updates. Metering itself starts only through the
        // permission paths that call start.
        MBAudioLevelManager.getInstance().init(getContext());
        MBAudioLevelManager.getInstance().setMBAudioLevelListener(this);

        initSeekBarAndTextView();
    }

    private void initSeekBarAndTextView(){
        // Resets the bar, label and level bar to 0 dB. KT uses step index 0 (0 dB); the other
        // schemes use progress 15 (0 dB). It also disables save. It runs from initView and again
        // from initData.
        if(isKTDevice){
            vsbAdcOffset.setMax(KT_ADC_GAIN_DB.length - 1);
            vsbAdcOffset.setProgress(0);
            currentGain = progressToDb(0);
            tvGainValue.setText(String.format("%d dB", (int) currentGain));
        } else {
            vsbAdcOffset.setMax(30);
            vsbAdcOffset.setProgress(15);
            currentGain = 0;
            tvGainValue.setText(String.format("%d dB", (int) currentGain));
        }
        // On first entry, baseDb and currentGain are both 0, so the level bar gets the mapped
        // minimum of 1.
        updateMicProgressBar(baseDb + (int)currentGain); // 初始化麦克风进度条
        updateBtnStatus(false);
    }
    
    /**
     * KT：将档位索引转换为实际dB值
     */
    private int progressToDb(int progress) {
        // An index outside the table falls back to 0 dB instead of throwing.
        if (progress >= 0 && progress < KT_ADC_GAIN_DB.length) {
            return KT_ADC_GAIN_DB[progress];
        }
        return 0;
    }
    
    /**
     * KT：将dB值转换为档位索引
     */
    private int dbToProgress(int db) {
        // Matches exact steps only; for example, 18 gives index 3, while an off-table 10 falls
        // back to index 0.
        for (int i = 0; i < KT_ADC_GAIN_DB.length; i++) {
            if (KT_ADC_GAIN_DB[i] == db) {
                return i;
            }
        }
        return 0; // 默认0dB档位
    }

    @Override
    public void onPause() {
        super.onPause();
        // 离开页面或进入后台时停止录音，onResume 中恢复
        MBAudioLevelManager.getInstance().pauseForBackground();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 从后台返回当前页面时恢复录音
        if (!isHidden() && MBAudioLevelManager.getInstance().isPausedInBackground()) {
            if (XXPermissions.isGranted(getContext(), CUR_PERMISSION)) {
                MBAudioLevelManager.getInstance().resumeFromBackground();
            }
        }
        // KT1213 asks for the permission, or starts metering, on every visible resume.
        if (isKt1213Mt2000Device && !isHidden()) {
            requestMicPermission();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only KT1213 restarts metering when the fragment becomes visible again.
        if (!hidden && isKt1213Mt2000Device) {
            requestMicPermission();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销EventBus事件总线
        EventBus.getDefault().unregister(this);
        // Clears the listener so the shared manager stops calling into this destroyed fragment.
        // shutdownNow interrupts a running KT1213 task and drops queued ones.
        MBAudioLevelManager.getInstance().setMBAudioLevelListener(null);
        kt1213IoExecutor.shutdownNow();
        Log.d("UnifiedMICFragment", "EventBus unregistered.");
    }
    private void checkAndRequestMicPermission() {
        // Starts metering straight away when allowed; otherwise initPermissions starts it once
        // every requested permission is granted.
        if (XXPermissions.isGranted(getContext(), CUR_PERMISSION)) {
            // 如果权限已授予，直接启动录音
            MBAudioLevelManager.getInstance().start();
        } else {
            // 如果权限未授予，请求权限
            initPermissions();
        }
    }

    private void initData() {
        // 重新读取方案号，判断是否为KT芯片方案
        ProductInfo prodInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (prodInfo != null) {
            schemeNo = prodInfo.getSchemeNo();
            isKTDevice = (schemeNo != null && (Objects.equals(schemeNo, "17") 
                    || Objects.equals(schemeNo, "19") || Objects.equals(schemeNo, "999") 
                    || Objects.equals(schemeNo, "22") || Objects.equals(schemeNo, "23") || Objects.equals(schemeNo, "30")));
        }
        // KT reads the stepped gain and hides noise reduction. Only schemes 22, 23 and 30 also
        // read the EQ index.
        if(isKTDevice) {
            readKTADCOffset();
            toggleModuleCommonSwitchVisibility(false); // 隐藏环境降噪开关
            // 方案22/23/30读取ADC EQ索引
            if (Objects.equals(schemeNo, "22") || Objects.equals(schemeNo, "23") || Objects.equals(schemeNo, "30")) {
                readAdcEQIndex();
            }
        } else if (isCX31993Device) {
            readCX31993MicrophoneOffset();
            toggleModuleCommonSwitchVisibility(false); // 隐藏环境降噪开关
        } else {
            // Other schemes read the offset and noise-reduction state. The switch is visible only
            // for schemes 13 and 20, and the EQ index is read only for 21.
            readADCOffset();
            readENCStatus();
            boolean noiseVisible = Objects.equals(schemeNo, "13") || Objects.equals(schemeNo, "20");
            toggleModuleCommonSwitchVisibility(noiseVisible); // 更新降噪开关显示状态
            // 读取ADC EQ索引并设置到AppManager缓存中
            if (Objects.equals(schemeNo, "21")) {
                readAdcEQIndex();
            }
        }
        // The defaults are applied after the reads have been started; the readbacks then overwrite
        // bar, label and currentGain with the device values.
        initSeekBarAndTextView();
        // 进入页面后恢复上次的耳返开关状态
        restoreMonitorSwitchState();
        // KT设备：存在待保存的ADC增益时补保存
        if (isKTDevice) {
            // Replays a gain whose earlier flash save threw.
            applyPendingKtAdcGainIfNeeded();
        }
    }

    private void readAdcEQIndex() {
        // Both branches store the index as both the current and the audition EQ tag, so the EQ
        // activity starts on the device's setting.
        if (isKTDevice) {
            // KT方案使用WPKTDataSender读取ADC EQ索引
            WPKTDataSender.getInstance().readAdcEqIndexAsync(new WPKTDataSender.OnIndexReadListener() {
                @Override
                public void onIndexRead(int index) {
                    Log.d("UnifiedMICFragment", "KT设备读取到ADC EQ索引: " + index);
                    // 同时设置加载中和试听中的索引值
                    AppManager.getInstance().setCurrentAdcEQTag(index);
                    AppManager.getInstance().setAuditionAdcEQTag(index);
                }
                
                @Override
                public void onError(String error) {
                    Log.e("UnifiedMICFragment", "KT设备读取ADC EQ索引失败: " + error);
                }
            });
        } else {
            // 非KT方案（CB方案）
            WPCBDataSender.getInstance().readAdcEQData(0, new MBDataCallbackAdapter() {
                @Override
                public void onMBDataReadResult(int cmdId, int result, byte[] data) {
                    // ADC EQ 索引位于 data[36]
                    if (cmdId == 26 && result == 0 && data != null && data.length > 36) {
                        // Masking with 0xFF reads the byte as unsigned, so a stored -1 becomes
                        // 255.
                        int adcEqIndex = data[36] & 0xFF;
                        Log.d("UnifiedMICFragment", "CB设备读取到ADC EQ索引: " + adcEqIndex + " (data[4]=" + (data[4]&0xFF) + ", data[36]=" + (data[36]&0xFF) + ")");
                        // 设置当前ADC EQ的索引值到AppManager缓存中
                        AppManager.getInstance().setCurrentAdcEQTag(adcEqIndex);
                        // 同时设置试听中的索引值
                        AppManager.getInstance().setAuditionAdcEQTag(adcEqIndex);
                    } else {
                        Log.e("UnifiedMICFragment", "CB设备读取ADC EQ索引失败: cmd=" + cmdId + ", result=" + result);
                    }
                }
            });
        }
    }

    private void readADCOffset() {

        AppManager.getInstance().readADCOffset(new MBDataCallbackAdapter() {
            @Override
            public void onMBDataReadResult(int cmdId, int result, byte[] data) {
                // A failed result or fewer than 6 bytes leaves the defaults in place.
                if (result != 0 || data.length < 6) return; // 检查长度

                int value = ByteUtil.byteArrayToShort(new byte[]{data[4], data[5]}, true);
                // The 16-bit value counts 1/256 dB and is rounded to whole dB. For example, 1280
                // gives 5 dB and progress 20, and -768 gives -3 dB and progress 12.
                int dbValue = Math.round(value * 1.0f / 256);
                int progress = dbValue + 15;
                // Only the bar position is clamped. The label and currentGain take dbValue as
                // read, so 4096 gives 16 dB on the label with the bar at 30.
                progress = Math.max(0, Math.min(progress, 30)); // 限制范围

                int finalProgress = progress;
                // 确保在 Fragment 绑定的 Activity 中运行 UI 更新
                if (isAdded() && getActivity() != null) { // 检查 Fragment 是否已附加
                    getActivity().runOnUiThread(() -> {
                        vsbAdcOffset.setMax(30);
                        vsbAdcOffset.setProgress(finalProgress);
                        tvGainValue.setText(String.format("%d dB", dbValue));
                        currentGain = dbValue;
                        updateBtnStatus(false);
                    });
                } else {
                    Log.w("UnifiedMICFragment", "Fragment is not attached to Activity. Skipping ADC offset update.");
                }
            }
        });
    }

    private void readCX31993MicrophoneOffset() {
        // getMicrophoneOffset is called on a new plain thread. A null offset or a detached
        // fragment leaves the defaults, and exceptions are only logged.
        new Thread(() -> {
            try {
                Float offset = CX31993DataSender.getInstance().getMicrophoneOffset();
                Log.d("UnifiedMICFragment", "CX31993 回读 Microphone Offset: " + offset);
                if (offset != null && isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Rounds and clamps; for example, 4.6 gives 5 and progress 20, and -17.2
                        // gives -15 and progress 0.
                        int dbValue = Math.round(offset);
                        int clamped = Math.max(-15, Math.min(15, dbValue));
                        currentGain = clamped;
                        vsbAdcOffset.setMax(30);
                        vsbAdcOffset.setProgress(clamped + 15);
                        tvGainValue.setText(String.format("%d dB", clamped));
                        updateMicProgressBar(baseDb + clamped);
                        updateBtnStatus(false);
                    });
                }
            } catch (Exception e) {
                Log.e("UnifiedMICFragment", "读取 CX31993 Microphone Offset 失败", e);
            }
        }).start();
    }
    
    /**
     * KT芯片设备读取ADC增益
     */
    private void readKTADCOffset() {
        readKTADCOffsetWithRetry(0);
    }

    private void readKTADCOffsetWithRetry(final int retryCount) {
        // A pending unsaved gain takes priority over the device value. A first reading of 0 is
        // retried once after 300 ms by posting on the bar; a second 0 is accepted.
        WPKTDataSender.getInstance().readAdcGainDb(new WPKTDataSender.OnAdcGainDbReadListener() {
            @Override
            public void onAdcGainDbRead(int db) {
                int pending = SFUtil.getInstance().getInt(PREF_PENDING_KT_ADC_GAIN, NO_PENDING_GAIN);
                if (pending != NO_PENDING_GAIN) {
                    Log.d("UnifiedMICFragment", "回读ADC增益时存在待保存值=" + pending + "，优先显示待保存值");
                    updateUiForKtGain(pending);
                    return;
                }
                // 首次回读为0时延迟重试一次
                if (db == 0 && retryCount < 1 && isAdded()) {
                    Log.d("UnifiedMICFragment", "首次回读 ADC 增益为 0，延迟 300ms 后重试");
                    // The retry goes through the bar's handler, so it runs on the UI thread and
                    // needs the bar's view to exist.
                    vsbAdcOffset.postDelayed(() -> readKTADCOffsetWithRetry(retryCount + 1), 300);
                    return;
                }
                final int adcGainDb = db;
                final int progress = dbToProgress(adcGainDb);
                // Shares the gain through AppManager before the UI update, even when the fragment
                // is not attached.
                AppManager.getInstance().setSharedKtAdcGainDb(adcGainDb);
                Log.d("UnifiedMICFragment", "回读ADC增益db=" + adcGainDb + ", progress=" + progress + ", retry=" + retryCount);
                if (isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        vsbAdcOffset.setMax(KT_ADC_GAIN_DB.length - 1);
                        vsbAdcOffset.setProgress(progress);
                        tvGainValue.setText(String.format("%d dB", adcGainDb));
                        currentGain = adcGainDb;
                        updateBtnStatus(false);
                    });
                }
            }
        });
    }

    private void updateUiForKtGain(int adcGainDb) {
        // Shows a KT gain without any device write; it is used for a pending value from
        // preferences. A value that is not a step falls back to index 0.
        final int progress = dbToProgress(adcGainDb);
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                vsbAdcOffset.setMax(KT_ADC_GAIN_DB.length - 1);
                vsbAdcOffset.setProgress(progress);
                tvGainValue.setText(String.format("%d dB", adcGainDb));
                currentGain = adcGainDb;
                updateBtnStatus(false);
            });
        }
    }

    private void applyPendingKtAdcGainIfNeeded() {
        // Updates the UI and the shared gain first. The pending key is cleared only if
        // saveAdcGainToFlash returns without throwing; a throw keeps it for the next connect or
        // page entry.
        int pending = SFUtil.getInstance().getInt(PREF_PENDING_KT_ADC_GAIN, NO_PENDING_GAIN);
        if (pending == NO_PENDING_GAIN) {
            return;
        }
        Log.d("UnifiedMICFragment", "applyPendingKtAdcGainIfNeeded: pending=" + pending);
        updateUiForKtGain(pending);
        AppManager.getInstance().setSharedKtAdcGainDb(pending);
        try {
            WPKTDataSender.getInstance().saveAdcGainToFlash(pending);
            SFUtil.getInstance().setInt(PREF_PENDING_KT_ADC_GAIN, NO_PENDING_GAIN);
            Log.d("UnifiedMICFragment", "applyPendingKtAdcGainIfNeeded: 补保存成功");
        } catch (Exception e) {
            Log.e("UnifiedMICFragment", "applyPendingKtAdcGainIfNeeded: 补保存失败，保留待保存值", e);
        }
    }

    public static void clearPendingKtAdcGain() {
        // Static so it can be called without a fragment instance; the reset event uses it here.
        SFUtil.getInstance().setInt(PREF_PENDING_KT_ADC_GAIN, NO_PENDING_GAIN);
        Log.d("UnifiedMICFragment", "清除待保存的 KT ADC 增益");
    }

    private void readENCStatus() {
        // 读取环境降噪状态（非KT设备）
        if(!isKTDevice) {
            // Used only for non-KT schemes; a value of 1 turns the switch on, and any other value
            // turns it off.
            WPCBDataSender.getInstance().readENCStatus(new MBDataCallbackAdapter() {
                @Override
                public void onReadENCData(int result, int val) {
                    super.onReadENCData(result, val);
                    Log.d("UnifiedMICFragment","Posting EVENT_DEVICE_ENC_STATUS with val: " + val);
                    
                    // 确保在UI线程中更新UI
                    if (isAdded() && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // 更新ModuleCommonSwitch的状态
                            boolean isChecked = (val == 1);
                            if (moduleCommonSwitch != null) {
                                moduleCommonSwitch.setSwitchState(isChecked);
                            }
                        });
                    } else {
                        Log.w("UnifiedMICFragment", "Fragment is not attached to Activity. Skipping ENC status update.");
                    }
                }
            });
        }
    }

    private void initPermissions() {
        // Starts metering only when every requested permission is granted. A partial grant or a
        // denial shows an overlay tip, with a separate message when the user chose not to be asked
        // again.
        XXPermissions.with(this)
        .permission(CUR_PERMISSION)
        .request(new OnPermissionCallback() {

            @Override
            public void onGranted(@NonNull List<String> permissions, boolean allGranted) {
                if (allGranted) {
                    startReadAudioLevel();
                } else {
                    showStateTips(getString(R.string.need_record_permission));
                }
            }

            @Override
            public void onDenied(@NonNull List<String> permissions, boolean doNotAskAgain) {
                if (doNotAskAgain) {
                    showStateTips(getString(R.string.no_record_permission_forever));
                } else {
                    showStateTips(getString(R.string.got_record_permission_fail));
                }
            }
            
        });
    }

    private void startReadAudioLevel(){
        MBAudioLevelManager.getInstance().start();
    }

    public void requestMicPermission() {
        // Public entry that starts metering if allowed or asks for permission first; onResume and
        // onHiddenChanged use it for KT1213.
        if (XXPermissions.isGranted(getContext(), CUR_PERMISSION)) {
            startReadAudioLevel();
        } else {
            initPermissions();
        }
    }

    private void requestMicPermissionForMonitor() {
        // 检查权限状态
        if (XXPermissions.isGranted(getContext(), CUR_PERMISSION)) {
            // 权限已授予，直接开启耳返
            SFUtil.getInstance().setBoolean("monitor_switch_state", true);
            setMonitorStatus(true);
        } else {
            // 权限未授予，先申请权限
            XXPermissions.with(this)
            .permission(CUR_PERMISSION)
            .request(new OnPermissionCallback() {
                
                @Override
                public void onGranted(@NonNull List<String> permissions, boolean allGranted) {
                    if (allGranted) {
                        // 权限申请成功，开启耳返
                        startReadAudioLevel();
                        SFUtil.getInstance().setBoolean("monitor_switch_state", true);
                        setMonitorStatus(true);
                    } else {
                        // 权限部分授予，关闭开关并显示提示
                        if (moduleMonitorSwitch != null) {
                            moduleMonitorSwitch.setSwitchState(false);
                        }
                        showStateTips(getString(R.string.need_record_permission));
                    }
                }

                @Override
                public void onDenied(@NonNull List<String> permissions, boolean doNotAskAgain) {
                    // 权限被拒绝，关闭开关并显示提示
                    if (moduleMonitorSwitch != null) {
                        moduleMonitorSwitch.setSwitchState(false);
                    }
                    if (doNotAskAgain) {
                        showStateTips(getString(R.string.no_record_permission_forever));
                    } else {
                        showStateTips(getString(R.string.got_record_permission_fail));
                    }
                }
                
            });
        }
    }
    
    //实现的接口
    @Override
    public void onAudioLevelStarted() {
        
    }

    @Override
    public void onAudioLevelStoped() {

    }

    @Override
    public void onProgressChanged(VerticalSeekBar sb, int progress) {
        if(isKTDevice) {
            // KT设备按档位离散调节
            handleKTDeviceProgressChanged(progress);
        } else {
            handleNormalDeviceProgressChanged(progress);
        }
    }
    
    private void handleNormalDeviceProgressChanged(int progress) {
        // For example, progress 22 gives 7 dB. The clamp keeps currentGain in range even if
        // progress falls outside 0..30.
        int val = progress - 15; // 0~30 → ‑15~+15
        currentGain = Math.max(-15, Math.min(15, val));
        updateMicProgressBar(baseDb + (int)currentGain);
        updateBtnStatus(true);
    }
    
    private void handleKTDeviceProgressChanged(int progress) {
        // KT方案: 按实际档位显示+离散滑动模式
        int db = progressToDb(progress);
        int nearestDb = getNearestAdcGain(db);
        int nearestProgress = dbToProgress(nearestDb);
        
        // 记录调整前的增益值
        int previousGainDb = (int)currentGain;
        
        // progress 不是有效档位时，强制回到最近档位
        if (progress != nearestProgress) {
            // 强制设置为最近档位，不更新显示，不保存结果
            vsbAdcOffset.setProgress(nearestProgress);
        } else {
            // 档位正确，更新显示
            currentGain = nearestDb;
            tvGainValue.setText(String.format("%d dB", nearestDb));
            updateMicProgressBar(baseDb + nearestDb);
            
            // 只有当档位真正改变时才更新保存按钮状态
            if (previousGainDb != nearestDb) {
                updateBtnStatus(true);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar sb) {
        // Suppresses level bar updates from onAudioLevelChanged until the drag ends.
        isUserAdjusting = true;
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar sb) {
        isUserAdjusting = false; // 停止调整时重置标志
        if(isKTDevice) {
            handleKTDeviceStopTracking();
        } else {
            handleNormalDeviceStopTracking();
        }
    }
    
    private void handleNormalDeviceStopTracking() {
        // Rounds and clamps, redraws, enables save, and sends the offset live. The save button
        // commits it afterwards.
        int val = Math.max(-15, Math.min(15, Math.round(currentGain)));
        vsbAdcOffset.setProgress(val + 15);
        currentGain = val;
        tvGainValue.setText(String.format("%d dB", val));
        updateMicProgressBar(baseDb + val);
        updateBtnStatus(true); // 保存按钮变为可点击状态
        sendGainToDevice(currentGain);
    }
    
    private void handleKTDeviceStopTracking() {
        // KT方案只允许离散的档位值: 0/6/12/18/24/30dB
        int db = getNearestAdcGain(currentGain);
        int progress = dbToProgress(db);
        vsbAdcOffset.setProgress(progress);
        currentGain = db;
        tvGainValue.setText(String.format("%d dB", db));
        updateMicProgressBar(baseDb + db);
        updateBtnStatus(true);
    }

    @Override
    public void onClick(View v) {
        // Handles the gain label and the save button. These ids exist only in the shared layouts.
        int id = v.getId();
        
        if (id == R.id.tv_gain_value) {
            // GAIN值点击：KT方案显示档位选择器，非KT方案显示数值输入对话框
            if (isKTDevice) {
                showKTGainPickerDialog();
            } else {
                showNumberDialog();
            }
        } else if (id == R.id.btn_save) {
            // 保存按钮通用
            doSaveSetting();
        }
    }

    private void showNumberDialog() {
        // Parses the current label; for example, "-7 dB" gives -7.0, which is prefilled in the
        // dialog.
        float numVal = gainString2Number(tvGainValue.getText().toString());
        MyNumberDialog dlg = new MyNumberDialog(getContext());
        dlg.setText(String.valueOf(numVal));
        dlg.setType(3);
        dlg.setValueRange(15, -15);
        dlg.setOnNumberDialogListener(val -> {
            // The dialog value is rounded and clamped; for example, 9.6 gives 10 and progress 25.
            // It is then sent live, as after a drag.
            int v = Math.max(-15, Math.min(15, Math.round(val)));
            vsbAdcOffset.setProgress(v + 15);
            tvGainValue.setText(String.format("%d dB", v));
            currentGain = v;
            updateMicProgressBar(baseDb + v);
            updateBtnStatus(true); // 保存按钮变为可点击状态

            sendGainToDevice(currentGain);
        });
        dlg.show();
    }
    
    /**
     * KT方案GAIN值点击时弹出档位选择器（0dB, 6dB, 12dB, 18dB, 24dB, 30dB）
     * 校准：实际绝对音量(dB) = 回读值(dB) + 14dB
     */
    private void showKTGainPickerDialog() {
        // 找到当前档位对应的索引
        int currentDb = (int) currentGain;
        // If currentGain is not a step, the picker opens on the first entry, 0 dB.
        int selectedIndex = 0;
        for (int i = 0; i < KT_ADC_VALUES.length; i++) {
            if (KT_ADC_VALUES[i] == currentDb) {
                selectedIndex = i;
                break;
            }
        }
        int initValue = KT_ADC_VALUES[selectedIndex];
        
        FilterTypePickerDialog dlg = new FilterTypePickerDialog(
                getContext(),
                KT_ADC_LABELS,
                KT_ADC_VALUES,
                initValue
        );
        dlg.setTitle("ADC OFFSET");
        
        // The picked value sets the bar index and the label text; like a KT drag, it reaches the
        // device only through Save.
        dlg.setOnTypeSelectListener(db -> {
            // 将实际dB值找到对应标签索引
            int labelIdx = 0;
            for (int i = 0; i < KT_ADC_VALUES.length; i++) {
                if (KT_ADC_VALUES[i] == db) {
                    labelIdx = i;
                    break;
                }
            }
            // 更新UI
            int progressIdx = dbToProgress(db);
            vsbAdcOffset.setProgress(progressIdx);
            tvGainValue.setText(KT_ADC_LABELS[labelIdx]);
            currentGain = db;
            updateMicProgressBar(baseDb + db);
            updateBtnStatus(true);
            
        });
        dlg.show();
    }
    
    /**
     * 从 GAIN 文本解析数值，文本为空时返回 0。
     */
    private float gainString2Number(String val) {
        // Empty or null text gives 0. Other text without a number makes Float.parseFloat throw
        // NumberFormatException.
        if (val == null || val.trim().isEmpty()) {
            return 0f;
        }
        String cleaned = val.replace("dB", "").trim();
        return Float.parseFloat(cleaned);
    }

    private void doSaveSetting() {
        Log.d("UnifiedMICFragment","doSaveSetting: isKTDevice=" + isKTDevice + ", currentGain=" + currentGain);
        // Disables Save so the same value is not saved twice while the write is in flight.
        requireActivity().runOnUiThread(() -> {
            btnSave.setEnabled(false);
        });
        
        if (isKTDevice) {
            // KT方案：先记录待保存值，保存到Flash成功后清除
            int adcGainDb = (int) currentGain;
            AppManager.getInstance().setSharedKtAdcGainDb(adcGainDb);
            Log.d("UnifiedMICFragment", "KT 设备调用 saveAdcGainToFlash(" + adcGainDb + ")");
            SFUtil.getInstance().setInt(PREF_PENDING_KT_ADC_GAIN, adcGainDb);
            try {
                WPKTDataSender.getInstance().saveAdcGainToFlash(adcGainDb);
                SFUtil.getInstance().setInt(PREF_PENDING_KT_ADC_GAIN, NO_PENDING_GAIN);
                Log.d("UnifiedMICFragment", "saveAdcGainToFlash 成功，清除待保存值");
            } catch (Exception e) {
                Log.e("UnifiedMICFragment", "saveAdcGainToFlash 失败，保留待保存值供重连后补保存", e);
            }
        } else if (isCX31993Device) {
            // CX31993设备：保存ADC参数到设备
            saveADCOffsetToDevice();
        } else {
            // 其他设备：发送 OFFSET 并保存 ADC EQ
            saveADCOffsetToDevice();
            // Other schemes write the offset and then commit the ADC EQ to flash.
            AppManager.getInstance().saveAdcEQ2Flash();
        }
    }
    
    /**
     * 发送ADC OFFSET到设备
     */
    private void saveADCOffsetToDevice() {
        // KT writes the step in dB, CX31993 commits its ADC EQ, and the other schemes send the
        // float offset. For the others the result is only logged.
        if(isKTDevice) {
            // KT方案：写入映射档位值
            Log.d("UnifiedMICFragment", "Sending gain to KT device: " + currentGain + " dB");
            AppManager.getInstance().setSharedKtAdcGainDb((int) currentGain);
            WPKTDataSender.getInstance().writeAdcGainDb((int) currentGain);
        } else if (isCX31993Device) {
            // CX31993：保存ADC EQ参数
            Log.d("UnifiedMICFragment", "Saving CX31993 ADC EQ / Microphone Offset, currentGain=" + currentGain);
            CX31993DataSender.getInstance().saveAdcEq();
        } else {
            WPCBDataSender.getInstance().updateADCOffset(currentGain, new MBDataCallbackAdapter() {
                @Override
                public void onMBDataWriteResult(int cmdId, int result) {
                    if (result == 0) {
                        Log.d("UnifiedMICFragment", "ADC offset saved successfully");
                    } else {
                        Log.w("UnifiedMICFragment", "Failed to save ADC offset");
                    }
                }
            });
        }
    }
    
    // 设备事件处理
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        // The posting thread is not fixed here, so UI changes that need the main thread are posted
        // through the activity.
        switch (event.what){
            case DeviceEvent.EVENT_DEVICE_DETACHED:
                // 设备未准备好 - 判断方案类型
                if (isBp1532Device || isKt1213Mt2000Device) {
                    requireActivity().runOnUiThread(() -> {
                        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            getActivity().finish();
                        }
                    });
                } else {
                    // 其他方案：设备未准备好时关闭耳返，并直接跳出页面
                    // 关掉耳返
                    if (moduleMonitorSwitch != null) {
                        moduleMonitorSwitch.setSwitchState(false);
                        // 保存开关状态
                        SFUtil.getInstance().setBoolean("monitor_switch_state", false);
                    }
                    setMonitorStatus(false);
                    // 结束当前页面，返回上一级页面
                    requireActivity().runOnUiThread(() -> {
                        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            getActivity().finish();
                        }
                    });
                }
                break;
            case DeviceEvent.EVENT_DEVICE_RESET_DEFAULT:
                // 连接断开：关掉耳返
                if (moduleMonitorSwitch != null) {
                    moduleMonitorSwitch.setSwitchState(false);
                    // 保存开关状态
                    SFUtil.getInstance().setBoolean("monitor_switch_state", false);
                }
                // 清除待保存的KT ADC增益
                clearPendingKtAdcGain();
                break;

            case DeviceEvent.EVENT_DEVICE_CONNECTED:
                // Replays a pending KT gain as soon as the device reconnects.
                if (isKTDevice) {
                    applyPendingKtAdcGainIfNeeded();
                }
                break;
            case DeviceEvent.EVENT_DEVICE_ENC_STATUS:
                // 环境降噪状态
                boolean isChecked = false;
                // Only an Integer 1 counts as on; a missing or non-Integer payload shows the
                // switch as off.
                if (event.data1 instanceof Integer) {
                    isChecked = (((Integer) event.data1) == 1);
                }

                // 切回主线程更新 UI
                if (isAdded() && getActivity() != null) {
                    boolean finalIsChecked = isChecked;
                    getActivity().runOnUiThread(() -> {
                        // 检查 Fragment 状态，确保 Activity 仍然有效
                        if (!isAdded() || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                            return; // Fragment 或 Activity 已不可用，直接返回
                        }

                        if (moduleCommonSwitch != null) {
                            moduleCommonSwitch.setSwitchState(finalIsChecked);
                        }
                    });
                }
                Log.d("UnifiedMICFragment","Posting EVENT_DEVICE_ENC_STATUS with val: " + (isChecked ? "On" : "Off"));
                break;
            default:
                break;
        }
    }

    /**
     * ADC EQ 名称变化时，更新「EQ」行右侧显示的名称。
     */
    @Subscribe
    public void onAdcEqNameChanged(DeviceEvent.AdcEqNameChangedEvent event) {
        // Only the KT1213 layout has this row. The name is also stored so it is restored when the
        // page is next built.
        if (!isKt1213Mt2000Device || adcEqValueView == null) {
            return;
        }
        adcEqValueView.setText(event.getEqName());
        SFUtil.getInstance().setString(PREF_KT1213_ADC_EQ_NAME, event.getEqName());
    }

    @Override
    public void onAudioLevelChanged(int dbValue, boolean isClipping) {
        // 更新基础分贝值
        baseDb = dbValue;
        // For example, a level of 80 with a gain of 6 gives 86, which maps to 86*100/168 = 51 on
        // the bars.
        int totalDb = baseDb + (int)currentGain;
        if(!isUserAdjusting) {
            // 用户不在调整过程中才更新麦克风进度条
            updateMicProgressBar(totalDb);
        }
        // The KT1213 and BP1532 labels are refreshed on every level update from their fields. This
        // is how the BP1532 label catches up after its readback moves the bar.
        if (isKt1213Mt2000Device && kt1213CurrentVolumeView != null && isAdded()) {
            kt1213CurrentVolumeView.setText(formatMicVolume(currentGain));
        }
        if (isBp1532Device && bp1532CurrentVolumeView != null && isAdded()) {
            bp1532CurrentVolumeView.setText(formatMicVolume(bp1532MicGainDb));
        }
        
        if (isClipping) {
            Log.w("UnifiedMICFragment", "Clipping detected at " + totalDb + " dB");
        }
    }

    private String formatMicVolume(float value) {
        // Adds a plus sign only for positive values; for example, 5 gives "+5.0dB", -3 gives
        // "-3.0dB", and 0 gives "0.0dB". Locale.US keeps the decimal point as a dot.
        if (value > 0.0f) {
            return String.format(Locale.US, "+%.1fdB", value);
        }
        return String.format(Locale.US, "%.1fdB", value);
    }

    /**
     * Maps a level of 0..168 onto 1..100 with integer division, never going below 1. Examples: 84
     * → 84*100/168 = 50; 10 → 5; 1 → 0, raised to 1; -30 → 1; 200 → 100. Each bar is used only
     * when the layout has one.
     */
    private void updateMicProgressBar(int dbValue) {
        // 当前设备输出 dbValue 在 0-168，映射到进度 1-100
        final int maxDb = 168;
        final int progMax = 100;
        int progress;
        if (dbValue >= maxDb) {
            progress = progMax;
        } else {
            progress = Math.max(1, Math.min(dbValue * progMax / maxDb, progMax));
        }
        if (mLeftMicProgressBar != null) {
            mLeftMicProgressBar.setProgress(progress);
        }
        if (mRightMicProgressBar != null) {
            mRightMicProgressBar.setProgress(progress);
        }
    }


    private void updateBtnStatus(final boolean enable) {
        // A detached fragment skips the change; the update is posted because callers include
        // device callbacks.
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(() -> btnSave.setEnabled(enable));
        }
    }

    private void sendGainToDevice(float gain) {
        Log.d("UnifiedMICFragment", "Sending gain to device: " + gain + " dB");
        // KT truncates to an int step, CX31993 gets the float as is, and other schemes round and
        // clamp; for example, 7.6 gives 8 and -20 gives -15.
        if (isKTDevice) {
            AppManager.getInstance().setSharedKtAdcGainDb((int) gain);
            WPKTDataSender.getInstance().writeAdcGainDb((int) gain);
        } else if (isCX31993Device) {
            CX31993DataSender.getInstance().setMicrophoneOffset(gain);
        } else {
            int val = Math.max(-15, Math.min(15, Math.round(gain)));
            AppManager.getInstance().updateADCOffset(val);
        }
    }

    private void showStateTips(String message) {
        // Shows the message as an overlay on the activity's decor view for 2 seconds. It is not
        // removed if the activity is already finishing when the delay runs out.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            Log.w("UnifiedMICFragment", "Activity is null or finishing, unable to show state tips.");
            return;
        }

        // 创建提示视图
        TextView resView = new TextView(activity);
        resView.setText(message);
        resView.setBackgroundColor(Color.BLACK);
        resView.setTextColor(Color.WHITE);
        resView.setPadding(32, 16, 32, 16);
        resView.setGravity(Gravity.CENTER);

        // 设置布局参数，居中显示
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        resView.setLayoutParams(lp);

        // 添加到窗口顶层
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        rootView.addView(resView);

        // 延迟移除提示
        resView.postDelayed(() -> {
            if (!activity.isFinishing()) {
                rootView.removeView(resView);
            }
        }, 2000);
    }

    private void toggleModuleCommonSwitchVisibility(boolean isVisible) {
        if (moduleCommonSwitch != null) {
            moduleCommonSwitch.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adds no behaviour to NumberDialog; it only gives this class its own dialog type.
     */
    private static class MyNumberDialog extends NumberDialog {
        public MyNumberDialog(Context ctx) {
            super(ctx);
        }
    }

    private void goToAdcEQ(){
        Intent intent = new Intent(getActivity(), DeviceAdcEQActivity.class);
        startActivity(intent);
    }

    private void goToCX31993AdcEQ(){
        Intent intent = new Intent(getActivity(), DeviceAdcEQActivity.class);
        startActivity(intent);
    }

    /**
     * 设置耳返功能的开关状态
     * @param isOn 是否开启耳返
     */
    private void setMonitorStatus(boolean isOn) {
        if (schemeNo != null && (schemeNo.equals("21") || schemeNo.equals("22") || schemeNo.equals("23") || schemeNo.equals("30"))) {
            Log.d("UnifiedMICFragment", "设置耳返状态: " + (isOn ? "开启" : "关闭"));
            
            // 根据方案ID选择不同的指令
            if (schemeNo.equals("21")) {
                // 方案21（CB芯片）发送耳返状态
                WPCBDataSender.getInstance().writeMonitorStatus(isOn, new MBDataCallbackAdapter() {
                    @Override
                    public void onMBDataWriteResult(int cmdId, int result) {
                        if (result == 0) {
                            LogUtil.d("UnifiedMICFragment: 耳返状态发送成功: " + (isOn ? "开启" : "关闭"));
                            // 保存开关状态
                            SFUtil.getInstance().setBoolean("monitor_switch_state", isOn);
                        } else {
                            LogUtil.e("UnifiedMICFragment: 耳返状态发送失败: result=" + result);
                            // 发送失败时恢复开关状态
                            if (moduleMonitorSwitch != null) {
                                requireActivity().runOnUiThread(() -> {
                                    moduleMonitorSwitch.setSwitchState(!isOn);
                                });
                            }
                        }
                    }
                });
            } else if (schemeNo.equals("22")) {
                // 方案22（KT芯片）没有耳返指令，仅保存状态到本地
                Log.d("UnifiedMICFragment", "KT芯片方案22耳返功能暂未提供指令代码，仅保存状态到本地");
                SFUtil.getInstance().setBoolean("monitor_switch_state", isOn);
            } else if (schemeNo.equals("23")) {
                // 方案23（KT芯片）使用cmd=59设置耳返状态
                WPKTDataSender.getInstance().writeMonitorStatusWithCmd59(isOn, new MBDataCallbackAdapter() {
                    @Override
                    public void onMBDataWriteResult(int cmdId, int result) {
                        if (result == 0) {
                            LogUtil.d("UnifiedMICFragment: 耳返状态发送成功(方案23-0x59): " + (isOn ? "开启" : "关闭"));
                            // 保存开关状态
                            SFUtil.getInstance().setBoolean("monitor_switch_state", isOn);
                        } else {
                            LogUtil.e("UnifiedMICFragment: 耳返状态发送失败(方案23-0x59): result=" + result);
                            // 发送失败时恢复开关状态
                            if (moduleMonitorSwitch != null) {
                                requireActivity().runOnUiThread(() -> {
                                    moduleMonitorSwitch.setSwitchState(!isOn);
                                });
                            }
                        }
                    }
                });
            } else if (schemeNo.equals("30")) {
                // 方案30（KT芯片）使用标准KT耳返写控制指令
                WPKTDataSender.getInstance().writeMonitorStatus(isOn, new MBDataCallbackAdapter() {
                    @Override
                    public void onMBDataWriteResult(int cmdId, int result) {
                        if (result == 0) {
                            SFUtil.getInstance().setBoolean("monitor_switch_state", isOn);
                        } else {
                            if (moduleMonitorSwitch != null) {
                                requireActivity().runOnUiThread(() -> moduleMonitorSwitch.setSwitchState(!isOn));
                            }
                        }
                    }
                });
            }
        } else {
            Log.d("UnifiedMICFragment", "当前方案(" + schemeNo + ")不支持耳返功能，跳过指令发送");
        }
    }
    
    /**
     * 设置环境降噪开关
     * @param isOn true-开启, false-关闭
     */
    private void setENCStatus(boolean isOn) {
        // Writes the ENC state and, once the write reports back, commits the EQ to flash. It also
        // enables Save, although the ENC change is already written at that point.
        if (isKTDevice) {
            // KT方案不发送降噪指令
            return;
        }
        Log.d("UnifiedMICFragment","Starting microphone monitoring...");

        WPCBDataSender.getInstance().writeENCStatus(isOn, new MBDataCallbackAdapter() {
            @Override
            public void onWriteENCData(int result, int val) {
                LogUtil.d("ENC Result: " + result + " Data: " + val);
                // 写入后保存到Flash
                AppManager.getInstance().saveEQ2Flash();
            }
        });
        updateBtnStatus(true);
    }
    
    /**
     * KT 档位值查表：找到与给定值最接近的有效档位
     * @param db 输入的db值
     * @return 最近的有效dB档位值
     */
    private int getNearestAdcGain(float db) {
        // Ties go to the lower step because only a strictly smaller difference wins; for example,
        // 9 gives 6, 20 gives 18, and 40 gives 30.
        int nearest = KT_ADC_GAIN_DB[0];
        float minDiff = Math.abs(db - nearest);
        
        for (int i = 1; i < KT_ADC_GAIN_DB.length; i++) {
            float diff = Math.abs(db - KT_ADC_GAIN_DB[i]);
            if (diff < minDiff) {
                minDiff = diff;
                nearest = KT_ADC_GAIN_DB[i];
            }
        }
        
        return nearest;
    }
    
    /**
     * 恢复上次的耳返开关状态
     * 在方案21/22/23/30中生效
     */
    private void restoreMonitorSwitchState() {
        // Reads the monitor state from the device and falls back to the stored value on failure.
        // Schemes 21 and 22 treat only 1 as on, while 23 and 30 treat any non-zero byte as on.
        if (moduleMonitorSwitch != null && schemeNo != null && (schemeNo.equals("21") || schemeNo.equals("22") || schemeNo.equals("23") || schemeNo.equals("30"))) {
            if (schemeNo.equals("21")) {
                // 从设备读取当前耳返状态
                WPCBDataSender.getInstance().readMonitorStatus(new MBDataCallbackAdapter() {
                    @Override
                    public void onMBDataReadResult(int cmdId, int result, byte[] data) {
                        if (result == 0 && data != null && data.length >= 5) {
                            // 状态码在data[4]
                            boolean isOn = ((data[4] & 0xFF) == 1);
                            Log.d("UnifiedMICFragment", "从设备读取到耳返状态: " + (isOn ? "开启" : "关闭"));
                            
                            if (moduleMonitorSwitch != null && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    moduleMonitorSwitch.setSwitchState(isOn);
                                    // 同步保存到本地
                                    SFUtil.getInstance().setBoolean("monitor_switch_state", isOn);
                                });
                            }
                        } else {
                            // On a failed read the switch shows the stored state, defaulting to
                            // off, and the stored value is left as it was.
                            Log.e("UnifiedMICFragment", "读取耳返状态失败: cmd=" + cmdId + ", result=" + result);
                            // 读取失败时使用本地保存的状态
                            boolean defaultState = SFUtil.getInstance().getBoolean("monitor_switch_state", false);
                            if (moduleMonitorSwitch != null && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    moduleMonitorSwitch.setSwitchState(defaultState);
                                });
                            }
                        }
                    }
                });
            } else if (schemeNo.equals("22")) {
                // 方案22（KT芯片）：从设备读取耳返状态，失败时使用本地保存的状态
                WPKTDataSender.getInstance().readMonitorStatus(new MBDataCallbackAdapter() {
                    @Override
                    public void onMBDataReadResult(int cmdId, int result, byte[] data) {
                        if (result == 0 && data != null && data.length >= 5) {
                            // KT芯片的响应数据在data[4]
                            boolean isOn = ((data[4] & 0xFF) == 1);
                            Log.d("UnifiedMICFragment", "从设备读取到耳返状态(方案22): " + (isOn ? "开启" : "关闭"));
                            
                            if (moduleMonitorSwitch != null && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    moduleMonitorSwitch.setSwitchState(isOn);
                                    // 同步保存到本地
                                    SFUtil.getInstance().setBoolean("monitor_switch_state", isOn);
                                });
                            }
                        } else {
                            Log.e("UnifiedMICFragment", "读取耳返状态失败(方案22): cmd=" + cmdId + ", result=" + result);
                            // 读取失败时使用本地保存的状态
                            boolean defaultState = SFUtil.getInstance().getBoolean("monitor_switch_state", false);
                            if (moduleMonitorSwitch != null && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    moduleMonitorSwitch.setSwitchState(defaultState);
                                });
                            }
                        }
                    }
                });
            } else if (schemeNo.equals("23")) {
                // 方案23（KT芯片）使用cmd=59读取当前耳返状态
                WPKTDataSender.getInstance().readMonitorStatusWithCmd59(new MBDataCallbackAdapter() {
                    @Override
                    public void onMBDataReadResult(int cmdId, int result, byte[] data) {
                        if (result == 0 && data != null && data.length >= 5) {
                            // KT芯片使用cmd=59时响应数据在data[4]
                            // 0=关, 非0=开
                            boolean isOn = ((data[4] & 0xFF) != 0);
                            Log.d("UnifiedMICFragment", "从设备读取到耳返状态(方案23-0x59): " + (isOn ? "开启" : "关闭"));
                            
                            if (moduleMonitorSwitch != null && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    moduleMonitorSwitch.setSwitchState(isOn);
                                    // 同步保存到本地
                                    SFUtil.getInstance().setBoolean("monitor_switch_state", isOn);
                                });
                            }
                        } else {
                            Log.e("UnifiedMICFragment", "读取耳返状态失败(方案23-0x59): cmd=" + cmdId + ", result=" + result);
                            // 读取失败时使用本地保存的状态
                            boolean defaultState = SFUtil.getInstance().getBoolean("monitor_switch_state", false);
                            if (moduleMonitorSwitch != null && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    moduleMonitorSwitch.setSwitchState(defaultState);
                                });
                            }
                        }
                    }
                });
            } else if (schemeNo.equals("30")) {
                WPKTDataSender.getInstance().readMonitorStatus(new MBDataCallbackAdapter() {
                    @Override
                    public void onMBDataReadResult(int cmdId, int result, byte[] data) {
                        // Scheme 30 merges both outcomes and writes the state back to preferences
                        // either way, so a failed read keeps the stored value unchanged.
                        boolean isOn = false;
                        if (result == 0 && data != null && data.length >= 5) {
                            isOn = ((data[4] & 0xFF) != 0);
                        } else {
                            isOn = SFUtil.getInstance().getBoolean("monitor_switch_state", false);
                        }
                        boolean finalIsOn = isOn;
                        if (moduleMonitorSwitch != null && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                moduleMonitorSwitch.setSwitchState(finalIsOn);
                                SFUtil.getInstance().setBoolean("monitor_switch_state", finalIsOn);
                            });
                        }
                    }
                });
            }
        }
    }
}
