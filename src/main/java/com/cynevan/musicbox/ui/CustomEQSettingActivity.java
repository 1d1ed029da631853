/*
 * Lets the user edit an eight-band parametric EQ (frequency, gain and Q per band) plus a DAC
 * offset, preview the combined response curve, send it to the device and store it as a named
 * custom preset. Starting values come from the intent's JSON, then are replaced by the stored
 * EqConfig for the logged-in user and tag. The control views hold the live values, and updateEQ
 * and getAllEqParams copy them into the band arrays. Each control callback sends the bands through
 * AppManager, enables the save button and redraws the chart. Saving writes the database on a
 * worker thread, then sends the EQ, commits it to flash and returns the chosen tag, while EventBus
 * device events close the screen or report write results.
 */
package com.cynevan.musicbox.ui;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.cynevan.musicbox.manager.device.LogUtil;
import com.valrivan.sdk.musicbox.equtils.FrequencyResponse;
import com.google.gson.Gson;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.hjq.shape.view.ShapeButton;
import com.kongzue.dialogx.dialogs.BottomMenu;
import com.kongzue.dialogx.dialogs.InputDialog;
import com.kongzue.dialogx.interfaces.OnInputDialogButtonClickListener;
import com.tencent.mmkv.MMKV;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.EqConfig;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.bean.UserRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.MBDevice;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;
import com.cynevan.musicbox.manager.device.cb.MBEQTag;
import com.cynevan.musicbox.util.equtils.BiquadDesign;
import com.cynevan.musicbox.util.equtils.Coeff;
import com.cynevan.musicbox.view.CustomLineChartView;
import com.cynevan.musicbox.view.FreqControlView;
import com.cynevan.musicbox.view.GainControlView;
import com.cynevan.musicbox.view.GainValueView;
import com.cynevan.musicbox.view.QControlView;
import com.cynevan.musicbox.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CustomEQSettingActivity extends BaseActivity implements FreqControlView.OnFreqControlListener,
        QControlView.OnQControlListener, GainControlView.OnGainChangeListener, View.OnClickListener,
        VerticalSeekBar.OnSeekBarChangeListener {
    /**
     * Tag of the preset being edited; -1 makes initData skip the database lookup, and saveEQ
     * replaces it with the tag chosen in the save dialog.
     */
    private int eq_index = 0;
    private String eq_name = null;
    private FreqControlView freqControlView;
    private QControlView qControlView;
    private GainValueView gainValueView;
    private GainControlView gainControlView;
    private VerticalSeekBar dacOffsetSeekbar;
    private ShapeButton btnSave;
    private CustomLineChartView lineChart;
    /**
     * Sample rate passed to both the biquad design and the frequency-response evaluation, so the
     * preview curve is computed at this rate.
     */
    private int FS = 96000; //default sample rate
    /**
     * Per-band working copies, always eight entries; updateEQ and getAllEqParams overwrite them
     * from the control views.
     */
    private float[] freqs = new float[8];
    private float[] gains = new float[8];
    private float[] qs = new float[8];
    private String userid;

    @Override
    public int getLayoutID() {
        return R.layout.activity_custom_eq_setting;
    }

    @Override
    public void initView() {
        Intent intent = getIntent();
        // When true, opening the screen does not resend the EQ to the device (see the updateEQ
        // call at the end).
        boolean isAlreadySelected = intent.getBooleanExtra("is_already_selected", false);
        if (intent != null) {
            eq_index = intent.getIntExtra("eq_index", 0);
            eq_name = intent.getStringExtra("eq_name");
            String eq_params = intent.getStringExtra("eq_params");
            if (eq_params != null) {
                // Each element fills one band slot by position, so element 0 becomes band 0.
                MBEQParam[] MBEQParams = new Gson().fromJson(eq_params, MBEQParam[].class);
                for (int i = 0; i < MBEQParams.length; i++) {
                    MBEQParam param = MBEQParams[i];
                    freqs[i] = param.freq;
                    gains[i] = param.gain;
                    qs[i] = param.q;
                }
            }
        }
        if (eq_name != null) {
            titleBar.setTitle(eq_name);
        }
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                CustomEQSettingActivity.this.finish();
            }
        });

        freqControlView = findViewById(R.id.view_freq_control);
        freqControlView.setOnFreqControlListener(this);

        qControlView = findViewById(R.id.view_q_control);
        qControlView.setOnQControlListener(this);

        gainValueView = findViewById(R.id.view_gain_value);
        gainControlView = findViewById(R.id.view_gain_control);
        gainControlView.setOnGainChangeListener(this);

        gainValueView.setOnGainValueChangedListener((index, value) -> {
            gains[index] = value;
            gainControlView.setGains(gains);
            updateChartData();
            updateSaveBtnStatus(true);
        });

        btnSave = findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        updateSaveBtnStatus(false);

        dacOffsetSeekbar = findViewById(R.id.vsb_dac_offset);
        dacOffsetSeekbar.setOnSeekBarChangeListener(this);
        lineChart = findViewById(R.id.custom_eq_chart);
        initEQChart(lineChart);
        // Control views are only seeded from the intent when parameters were passed; otherwise
        // they keep their own defaults until initData finds a stored config.
        if (intent.getStringExtra("eq_params") != null) {
            freqControlView.setFreqs(freqs);
            gainControlView.setGains(gains);
            qControlView.setQs(qs);
            gainValueView.setGains(gains);
            updateChartData();
        }


        // Registered here and unregistered in onDestroy, so device events reach this screen only
        // while it exists.
        EventBus.getDefault().register(this);

        // Runs after the intent values are applied, so a stored config for the same user and tag
        // takes precedence over them.
        initData();
        // updateEQ runs in both branches because it also refreshes the band arrays from the views;
        // only the hardware write depends on the flag.
        if (!isAlreadySelected) {
            updateEQ(true);
        } else {
            updateEQ(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Draws a flat 0 dB line from 20 Hz to 20 kHz as the placeholder before any band data exists.
     */
    private void initEQChart(CustomLineChartView lineChart) {
        float[] freqs = {20, 20000}; //freq x
        float[] flatDb = {0, 0}; //gain y
        lineChart.updateWithCombinedCurve(freqs, flatDb);
    }


    @Override
    public void initData() {
        // Nothing loads without a logged-in user, and userid stays null in that case.
        UserRes user = UserManager.getInstance().getUser();
        if (user != null) {
            userid = String.valueOf(user.getUserId());
            if (eq_index != -1) {
                // The lookup runs on the calling thread; from initView that is the UI thread.
                EqConfig eqConfig = AppManager.getInstance().getDb().eqConfigDao().getOneByUserIdAndTag(userid, eq_index);
                if (eqConfig != null) {
                    MBEQParam[] MBEQParams = eqConfig.toMBEQParams();
                    for (int i = 0; i < MBEQParams.length; i++) {
                        MBEQParam param = MBEQParams[i];
                        freqs[i] = param.freq;
                        gains[i] = param.gain;
                        qs[i] = param.q;
                    }
                    // Inverse of the progress-to-offset mapping used elsewhere: an offset of -2
                    // gives (6 / 12) * 100 = 50, and 50 maps back to ceil(6 - 8) = -2.
                    dacOffsetSeekbar.setProgress((int) ((eqConfig.offset + 8.0) / 12.0 * 100.0));
                    freqControlView.setFreqs(freqs);
                    gainControlView.setGains(gains);
                    qControlView.setQs(qs);

                    gainValueView.setGains(gains);

                    updateChartData();

                }
            }
            // Asks the device for its current DAC offset; no result is handled in this class.
            AppManager.getInstance().readDACOffset();
        }
    }

    private void updateChartData() {
        // Maps seekbar progress to a whole-decibel offset by scaling to 0..12, shifting down by 8
        // and rounding up, e.g. progress 33 gives ceil(3.96 - 8) = -4.
        float dac_offset = (float) Math.ceil(dacOffsetSeekbar.getProgress() * 12.0 / 100.0 + -8.0);
        // Values are read from the views rather than the fields, so the preview reflects edits
        // that updateEQ has not copied yet.
        float[] gains = gainControlView.getGains();
        float[] freqs = freqControlView.getFreqControlData();
        float[] qs = qControlView.getQControlData();

        // Builds the band order by ascending frequency, e.g. freqs {1000, 100, 500} give indices
        // [1, 2, 0]; gains and Qs follow the same order so each band stays intact.
        List<Integer> sortedIndices = IntStream.range(0, freqs.length)
                .boxed()
                .sorted((a, b) -> Float.compare(freqs[a], freqs[b]))
                .collect(Collectors.toList());

        float[] sortedfreqs = new float[freqs.length];
        float[] sortedgains = new float[gains.length];
        float[] sortedqs = new float[qs.length];


        for (int i = 0; i < sortedIndices.size(); i++) {
            sortedfreqs[i] = freqs[sortedIndices.get(i)];
            sortedgains[i] = gains[sortedIndices.get(i)];
            sortedqs[i] = qs[sortedIndices.get(i)];
        }

        float[] chartFreqs = generateFrequencyPoints(20, 20000, 1000);
        float[] chartDb = new float[chartFreqs.length];
        List<Coeff> coeffs = new ArrayList<>();
        for (int i = 0; i < sortedfreqs.length; i++) {
            int preType = 0;
            // Gain and frequency are truncated to int before design, so a 2.7 dB gain is previewed
            // as 2 dB; every section uses type 0.
            coeffs.add(BiquadDesign.getSectionsMatrixWithGain((int) sortedgains[i], (int) sortedfreqs[i], sortedqs[i], preType, false, FS));
        }
        // Evaluates the cascade of all band sections at each chart frequency, giving one combined
        // response value per point.
        double[] response = FrequencyResponse.getFreqzn(coeffs, FS, chartFreqs);
        for (int i = 0; i < chartFreqs.length; i++) {
            // The DAC offset shifts the whole curve uniformly, on top of a fixed -5 applied to
            // every point.
            chartDb[i] = (float) response[i] + dac_offset - 5;
        }

        lineChart.updateWithCombinedCurve(chartFreqs, chartDb);

    }

    // 生成对数均匀分布的频率点
    private static float[] generateFrequencyPoints(float startFreq, float endFreq, int numPoints) {
        // Points are evenly spaced in log10, so each decade gets the same number of points: for
        // 20..20000 with 1000 points the log span is 3 and the step 3/999, giving 20 at index 0
        // and 20000 at index 999.
        float[] freqs = new float[numPoints];
        float logStart = (float) Math.log10(startFreq);
        float logEnd = (float) Math.log10(endFreq);
        float step = (logEnd - logStart) / (numPoints - 1);
        for (int i = 0; i < numPoints; i++) {
            freqs[i] = (float) Math.pow(10, logStart + i * step);
        }
        return freqs;
    }

    @Override
    public void onFreqControlUpdate(float[] freqs) {
        LogUtil.d("onFreqControlUpdate: " + Arrays.toString(freqs));
        updateEQ(true);
        updateSaveBtnStatus(true);
        updateChartData();
    }

    @Override
    public void onGainChanged(float[] gains) {
        LogUtil.d("onGainChanged: " + Arrays.toString(gains));
        // Keeps the numeric gain labels in step with the gain sliders; the reverse direction is
        // handled by the listener set in initView.
        gainValueView.setGains(gains);
        updateEQ(true);
        updateSaveBtnStatus(true);
        updateChartData();
    }

    @Override
    public void onQControlUpdate(float[] qs) {
        LogUtil.d("onQControlUpdate: " + Arrays.toString(qs));
        updateEQ(true);
        updateSaveBtnStatus(true);
        updateChartData();
    }

    /**
     * Posts to the UI thread, so it can be called from callbacks on any thread; the text color
     * follows the enabled state.
     */
    private void updateSaveBtnStatus(boolean isEnable) {
        runOnUiThread(() -> {
            btnSave.setEnabled(isEnable);
            btnSave.setTextColor(Color.parseColor(isEnable ? "#FFFFFF" : "#333333"));
        });
    }


    private void updateEQ(boolean updateToHardware) {
        // Arrays.copyOf pads with zeros or trims so the arrays always hold exactly eight bands,
        // whatever length the views return.
        this.freqs = Arrays.copyOf(freqControlView.getFreqControlData(), 8);
        this.gains = Arrays.copyOf(gainControlView.getGains(), 8);
        this.qs = Arrays.copyOf(qControlView.getQControlData(), 8);
        float dac_offset = (float) Math.ceil(dacOffsetSeekbar.getProgress() * 12.0 / 100.0 + -8.0);
        if (updateToHardware) {
            // Every band is sent with filter type 2, the current offset and eq_index; then the
            // offset is sent, and only after all eight bands does updateEQ2Register run.
            for (int i = 0; i < 8; i++) {
                // 滤波器类型按默认类型 2 发送
                AppManager.getInstance().updateEQData(i, (int) freqs[i], gains[i], qs[i], 2, (int) dac_offset, eq_index);
            }
            AppManager.getInstance().updateDACOffset((int) dac_offset);
            AppManager.getInstance().updateEQ2Register();
        }


    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save) {
            showSaveDialog();
        }
    }

    private void showSaveDialog() {
        BottomMenu.show(getString(R.string.save_custom_eq_title), getString(R.string.save_custom_eq_hints),
                        AppManager.getInstance().getAllCustomEqNames()).
                setOnMenuItemClickListener((dialog, text, which) -> {
                    // Menu position picks the preset slot: item 0 saves to Custom_start, item 2 to
                    // Custom_start + 2; the item text prefills the name.
                    showRenameDialog(MBEQTag.Custom_start.toInt() + which, text.toString());
                    return false;
                });
    }

    private void showRenameDialog(int tag, String name) {
        new InputDialog(getString(R.string.rename_eq_title), getString(R.string.rename_eq_hints),
                getString(R.string.ok), getString(R.string.cancel), name)
                .setCancelable(false)
                .setOkButton(new OnInputDialogButtonClickListener<InputDialog>() {
                    @Override
                    public boolean onClick(InputDialog baseDialog, View v, String inputStr) {
                        // A blank or whitespace-only name shows an error tip and is never saved.
                        if (inputStr == null || inputStr.trim().isEmpty()) {
                            showTips(getString(R.string.rename_eq_error));
                            return true;
                        }
                        saveEQ(tag, inputStr);
                        return false;
                    }
                })
                .show();
    }


    private void saveEQ(int tag, String name) {
        EqConfig eqConfig = new EqConfig();
        // The offset and band JSON are read from the views here, before the worker thread starts,
        // so the thread never touches views.
        eqConfig.userid = userid;
        eqConfig.tag = tag;
        eqConfig.name = name;
        eqConfig.offset = (int) Math.ceil(dacOffsetSeekbar.getProgress() * 12.0 / 100.0 + -8.0);
        eqConfig.params = getAllEqParams();
        new Thread(() -> {
            // Update-or-insert keyed on user and tag: an existing row keeps its identity and only
            // gets new name, offset and params.
            EqConfig old_eq_config = AppManager.getInstance().getDb().eqConfigDao().getOneByUserIdAndTag(userid, tag);
            if (old_eq_config != null) {
                old_eq_config.name = eqConfig.name;
                old_eq_config.offset = eqConfig.offset;
                old_eq_config.params = eqConfig.params;
                AppManager.getInstance().getDb().eqConfigDao().update(old_eq_config);
            } else {
                AppManager.getInstance().getDb().eqConfigDao().insertAll(eqConfig);
            }
            // Remembers this tag as the user's selected preset under a per-user key.
            MMKV.defaultMMKV().encode("selected_tag_" + userid, tag);
            eq_index = tag;
            runOnUiThread(() -> {
                // Runs after the database write; eq_index now holds the new tag, so the device
                // receives it with the bands before the flash commit.
                updateEQ(true);
                saveEQ2Flash();
                Intent intent = new Intent();
                intent.putExtra("selected_tag", tag);
                // The caller receives the saved tag under "selected_tag".
                setResult(RESULT_OK, intent);
                finish();
            });
        }).start();

    }

    private void saveEQ2Flash() {
        AppManager.getInstance().saveEQ2Flash();
    }


    private String getAllEqParams() {
        // Reads the views again, so the saved JSON matches what is shown; frequencies are
        // truncated to int while gains and Qs keep their fractions.
        this.freqs = Arrays.copyOf(freqControlView.getFreqControlData(), 8);
        this.gains = Arrays.copyOf(gainControlView.getGains(), 8);
        this.qs = Arrays.copyOf(qControlView.getQControlData(), 8);
        MBEQParam[] params = new MBEQParam[8];
        for (int i = 0; i < 8; i++) {
            MBEQParam param = new MBEQParam();
            param.freq = (int) freqs[i];
            param.gain = gains[i];
            param.q = qs[i];
            params[i] = param;
        }
        return new Gson().toJson(params);
    }

    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress) {
        // Moving the DAC seekbar only redraws and enables save; its value reaches the device when
        // the drag ends, via updateDACOnly.
        if (seekBar.getId() == R.id.vsb_dac_offset) {
            updateSaveBtnStatus(true);
            updateChartData();
        } else {
            updateSaveBtnStatus(true);
            // Any other seekbar resends the full EQ on every progress step.
            updateEQ(true);
            updateChartData();
        }
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {
        LogUtil.d("onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar) {
        LogUtil.d("onStopTrackingTouch");
        // Ending a DAC drag sends just the offset, not the eight bands or the register update.
        if (seekBar.getId() == R.id.vsb_dac_offset) {
            updateDACOnly();
        } else {
            updateEQ(true);
        }
    }

    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        switch (event.what) {
            case DeviceEvent.EVENT_DEVICE_CONNECTED: // device connected
                LogUtil.d("app EVENT_DEVICE_CONNECTED");
                MBDevice deviceInfo = (MBDevice) event.data1;
                closeStateTips();
                break;
            case DeviceEvent.EVENT_DEVICE_DETACHED:
            // Both cases close the screen; the check avoids calling finish on an activity already
            // finishing or destroyed.
            case DeviceEvent.EVENT_DEVICE_CONNECT_FAILED: // device gone: leave this screen
                runOnUiThread(() -> {
                    if (!CustomEQSettingActivity.this.isFinishing() && !CustomEQSettingActivity.this.isDestroyed()) {
                        finish();
                    }
                });
                break;

            case DeviceEvent.EVENT_DEVICE_READ_RESULT: // read result
                int result = event.result;
                int readCmd = (Integer) event.data1;
                byte[] data = (byte[]) event.data2;
                doReadResult(readCmd, result, data);
                break;
            case DeviceEvent.EVENT_DEVICE_WRITE_RESULT: // write result
                result = event.result;
                int writeCmd = (Integer) event.data1;
                doWriteResult(writeCmd, result);
                break;
            // Switching user reloads the stored preset for the new user id and tag.
            case DeviceEvent.EVENT_USER_CHANGED: // user logged in
                userid = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
                initData();
                break;
            default:
                break;
        }

    }

    private void doWriteResult(int writeCmd, int result) {
        switch (writeCmd) {
            // Write command 1 reports the EQ write; on success the save button is disabled and the
            // selected tag is stored again, and other commands are ignored.
            case 1: // EQ parameters written
                if (result == 0) {
                    updateSaveBtnStatus(false);
                    MMKV.defaultMMKV().encode("selected_tag_" + userid, eq_index);
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_UPDATE_EQNAME));
                    showTips(getString(R.string.save_eqsetting_success));
                } else {
                    showTips(getString(R.string.save_eqsetting_failde));
                }
                break;
        }
    }

    /**
     * Uses the same progress-to-offset mapping as updateChartData, so the device gets the offset
     * the chart shows.
     */
    private void updateDACOnly() {
        float dac_offset = (float) Math.ceil(dacOffsetSeekbar.getProgress() * 12.0 / 100.0 + -8.0);
        AppManager.getInstance().updateDACOffset((int) dac_offset);
    }

    private void doReadResult(int readCmd, int result, byte[] data) {

    }

}
