/*
 * Edits one ADC equalizer preset: per-band frequency, Q, gain and filter type, plus a global ADC
 * offset in whole dB, with the combined response drawn on a chart and changes pushed to the
 * connected device through AppManager. initView reads the starting bands from intent extras, wires
 * the table columns, the seekbar and the title bar, and seeds the controls before the first
 * updateEQ and chart redraw. Each control listener runs the same chain: updateEQ copies the
 * control values into freqs/gains/qs and may write them to the device, updateChartData redraws,
 * and updateSaveButtonText compares the result with initialEQParams and initialEQOffset. Saving
 * either commits the current tag to flash or, when the bands differ, uploads them to the cloud
 * through a rename dialog and commits the tag it returns. The share button renders the chart to a
 * PNG, uploads it, and then posts the bands with a title and description.
 */
package com.cynevan.musicbox.ui.device.adc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.hjq.shape.view.ShapeButton;
import com.kongzue.dialogx.dialogs.BottomMenu;
import com.kongzue.dialogx.dialogs.InputDialog;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.DialogLifecycleCallback;
import com.kongzue.dialogx.interfaces.OnBindView;
import com.kongzue.dialogx.interfaces.OnBottomMenuButtonClickListener;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialogx.interfaces.OnInputDialogButtonClickListener;
import com.kongzue.dialogx.util.TextInfo;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.api.ByteUtil;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.data.api.bean.UploadPictureRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.MBDevice;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;
import com.cynevan.musicbox.manager.device.cb.WPCBDataSender;
import com.cynevan.musicbox.ui.device.adapter.MBDataCallbackAdapter;
import com.cynevan.musicbox.ui.device.model.CustomEQDataRes;
import com.cynevan.musicbox.ui.device.view.DeviceEQItem;
import com.cynevan.musicbox.util.ClicksUtil;
import com.cynevan.musicbox.util.equtils.BiquadDesign;
import com.cynevan.musicbox.util.equtils.Coeff;
import com.cynevan.musicbox.util.equtils.FrequencyResponse;
import com.cynevan.musicbox.view.BandIndexView;
import com.cynevan.musicbox.view.ClearEditText;
import com.cynevan.musicbox.view.CustomLineChartView;
import com.cynevan.musicbox.view.EQGainEditDialog;
import com.cynevan.musicbox.view.EQTableUtils;
import com.cynevan.musicbox.view.FreqControlView;
import com.cynevan.musicbox.view.GainControlView;
import com.cynevan.musicbox.view.GainValueView;
import com.cynevan.musicbox.view.QControlView;
import com.cynevan.musicbox.view.WPFilterTypeView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DeviceAdcEQSettingActivity extends BaseActivity implements FreqControlView.OnFreqControlListener, QControlView.OnQControlListener, GainControlView.OnGainChangeListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private FreqControlView freqControlView;
    private QControlView qControlView;
    private GainValueView gainValueView;
    private WPFilterTypeView filterValueView;
    private GainControlView gainControlView;
    private SeekBar dacOffsetSeekbar;
    private TextView tvGainValue;
    private CustomLineChartView lineChart;
    private ShapeButton btnSave;
    /**
     * Bands as received in the eq_params extra. They are the baseline for isEQDataModified and
     * restoreInitialParams. When the extra is absent this stays null, so band edits never count as
     * modifications.
     */
    private MBEQParam[] initialEQParams;

    private String userid;
    /**
     * Device EQ slot tag. updateEQ writes every band to this slot and saves commit it to flash;
     * saveEQ replaces it with the tag of the custom EQ that was uploaded or updated.
     */
    private int eq_index = 0;
    private String eq_name = null;
    /**
     * Sample rate in Hz, used both for the biquad design and for evaluating the response on the
     * chart.
     */
    private int FS = 96000;
    /**
     * Global ADC offset in whole dB, kept within [-15, 15]. It tracks the seekbar as progress
     * minus 15 and is recomputed from the progress on every chart redraw.
     */
    private float eqOffset = 0;
    /**
     * Per-band working copies of the control values. initView reallocates them to band_count, and
     * updateEQ replaces them with fresh snapshots taken from the views.
     */
    private float freqs[] = new float[5];
    private float gains[] = new float[5];
    private float qs[] = new float[5];
    private boolean isEQModified = false;
    /**
     * Comes from the is_already_selected extra. When false, initView writes the bands to the
     * device straight away and hasUnsavedChanges reports unsaved state even without edits.
     */
    private boolean isAlreadySelected = false;
    /**
     * Baseline offset for change detection. It starts as the eq_offset extra and is replaced by
     * the value read from the device in readAdcGainFromMic.
     */
    private Float initialEQOffset = 0f;
    private List<DeviceEQItem> eqItems = new ArrayList<>();
    private String eq_name_cn = "";
    private String eq_name_en = "";
    private int eq_id = 0;
    /**
     * Where the preset came from, as passed in the eq_source extra. Source 2 combined with
     * eq_index 0 blocks saving an unmodified preset, and sources 3 and 4 route saveEQ2Flash
     * through a confirmation dialog.
     */
    private int eq_source = 0;
    private int band_count = 5;

    private int[] filterTypes = new int[5]; // 每带滤波器类型
    private int schemeNo = 13;
    /**
     * Defaults only; initView overrides all four to a range of -15..15 dB in 1 dB steps.
     * formatGain reads dacStep to choose between one decimal place and a rounded integer.
     */
    private float dacMin = -8.0f;
    private float dacMax = 4.0f;
    private float dacStep = 0.1f;
    private int dacCount = 120;
    /**
     * Set while the chart image upload runs and cleared in both upload callbacks, so repeated taps
     * on the share icon are ignored until the upload finishes.
     */
    private boolean isSharing = false;
    /**
     * Stops shareEQToOnline from opening a second dialog; it is cleared only by the dialog's
     * onDismiss callback.
     */
    private boolean shareDialogShowing = false;

    @Override
    public int getLayoutID() {
        return R.layout.device_adc_eq_setting_activity;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        // All starting state comes from intent extras. eq_params is a JSON array of MBEQParam, and
        // eq_items is an optional JSON array of DeviceEQItem.
        Intent intent = getIntent();
        isAlreadySelected = intent.getBooleanExtra("is_already_selected", false);
        eq_id = intent.getIntExtra("eq_id",0);
        eq_index = intent.getIntExtra("eq_index", 0);
        eq_source = intent.getIntExtra("eq_source", 0);
        eq_name = intent.getStringExtra("eq_name");
        eq_name_cn = intent.getStringExtra("eq_name_cn");
        eq_name_en = intent.getStringExtra("eq_name_en");
        eqOffset = intent.getFloatExtra("eq_offset", 0);
        band_count = intent.getIntExtra("band_count", 5);
        String eqParamsJson = intent.getStringExtra("eq_params");
        initialEQOffset = eqOffset;
        // Reallocated to band_count with filter type 2 as the default, because the field
        // initialiser assumes exactly five bands.
        filterTypes = new int[band_count];
        Arrays.fill(filterTypes, 2);
        if (eqParamsJson != null) {
            Gson gson = new Gson();
            MBEQParam[] eqParams = gson.fromJson(eqParamsJson, MBEQParam[].class);
            initialEQParams = eqParams;
            freqs = new float[band_count];
            gains = new float[band_count];
            qs = new float[band_count];
            // Copies only the bands both sides have. For example, band_count 5 with three params
            // fills bands 0-2 from JSON and gives bands 3-4 1000 Hz, 0 dB, Q 1 and type 2.
            int copy = Math.min(band_count, eqParams != null ? eqParams.length : 0);
            for (int i = 0; i < copy; i++) {
                freqs[i] = eqParams[i].freq;
                gains[i] = eqParams[i].gain;
                qs[i] = eqParams[i].q;
                // A filter of -1 means no type was given and is mapped to type 2. isEQDataModified
                // and restoreInitialParams apply the same mapping, so the comparison stays
                // consistent.
                filterTypes[i] = eqParams[i].filter != -1 ? eqParams[i].filter : 2;
            }
            for (int i = copy; i < band_count; i++) {
                freqs[i] = 1000f;
                gains[i] = 0;
                qs[i] = 1;
                filterTypes[i] = 2;
            }
        } else {
            freqs = new float[band_count];
            gains = new float[band_count];
            qs = new float[band_count];
            Arrays.fill(freqs, 1000f);
            Arrays.fill(gains, 0);
            Arrays.fill(qs, 1);
            Arrays.fill(filterTypes, 2);
        }
        String eqItemsJson = getIntent().getStringExtra("eq_items");
        if (eqItemsJson != null && !eqItemsJson.isEmpty()) {
            Gson gson = new Gson();
            DeviceEQItem[] items = gson.fromJson(eqItemsJson, DeviceEQItem[].class);
            // Arrays.asList returns a fixed-size list backed by the parsed array, so adding or
            // removing items would throw.
            eqItems = Arrays.asList(items);
        }
        boolean isChineseLang = LanguageManager.isChineseLang();
        titleBar = findViewById(R.id.titlebar);
        titleBar.setRightIcon(R.drawable.ic_share);
        // The title is set only when eq_name was passed, and then shows the Chinese or English
        // name according to the app language.
        if (eq_name != null) {
            titleBar.setTitle(isChineseLang ? eq_name_cn : eq_name_en);
        }
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                handleBackTapped();
            }

            @Override
            public void onRightClick(TitleBar titleBar) {
                // Ignores fast repeat taps and taps during an upload in progress; isSharing is
                // cleared in both callbacks below.
                if (ClicksUtil.isFastClick() || isSharing) return;
                isSharing = true;
                WaitDialog.show(getString(R.string.please_wait));
                // The chart is rendered at no more than 1000 px per side and then saved as a
                // dp_100 square PNG in the cache directory. The temp file is deleted in both the
                // success and the error callback.
                Bitmap fullBitmap = generateChartBitmap(lineChart);
                File tempImageFile = saveBitmapToFile(fullBitmap);
                CloudEQAPI.getInstance().uploadEQImage(tempImageFile, new OnCloudListener<UploadPictureRes>() {
                    @Override
                    public void onCloudResponse(UploadPictureRes uploadPictureRes) {
                        isSharing = false;
                        if (tempImageFile != null) tempImageFile.delete();
                        WaitDialog.dismiss();
                        // The URL of the uploaded image becomes the img field of the shared
                        // preset.
                        shareEQToOnline(uploadPictureRes.data.url);
                    }

                    @Override
                    public void onCloudError(int code, String msg) {
                        isSharing = false;
                        if (tempImageFile != null) tempImageFile.delete();
                        WaitDialog.dismiss();
                        TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                    }
                });
            }
        });
        freqControlView = findViewById(R.id.view_freq_control);
        qControlView = findViewById(R.id.view_q_control);
        gainValueView = findViewById(R.id.view_gain_value);
        filterValueView = findViewById(R.id.view_filter_value);
        // Tapping a band cell in any column opens the editor at that band.
        freqControlView.setOnBandCellClickListener(this::showEqEditDialog);
        qControlView.setOnBandCellClickListener(this::showEqEditDialog);
        gainValueView.setOnBandCellClickListener(this::showEqEditDialog);
        filterValueView.setOnBandCellClickListener(this::showEqEditDialog);
        // The gain area and gain label open the editor with -1, while the frequency, Q and filter
        // labels open it at band 0.
        gainValueView.setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_gain).setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_freq).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_q).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_filter).setOnClickListener(v -> showEqEditDialog(0));
        filterValueView.initTypes(this, band_count, filterTypes);
        // A filter type change runs the same refresh chain as the other controls: device write,
        // chart redraw, then save button text.
        filterValueView.setOnTypeChangedListener((bandIndex, newType) -> {
            filterTypes[bandIndex] = newType;
            updateEQ(true);
            updateChartData();
            updateSaveButtonText();
        });
        // Created in code rather than found in the layout. It holds the gain values and fires
        // onGainChanged, while gainValueView only displays them.
        gainControlView = new GainControlView(this);
        dacOffsetSeekbar = findViewById(R.id.sb_global_gain);
        tvGainValue = findViewById(R.id.tv_gain_value);
        lineChart = findViewById(R.id.custom_eq_chart);
        lineChart.setBackgroundResource(R.drawable.round_back_8dp);
        lineChart.setAdcModeConfig(0, 60, 50, 40, 10, 0);

        // The scheme number comes from the stored product info, parsed from its string form. It
        // falls back to the SchemeNo extra and then to 13.
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo != null) {
            schemeNo = Integer.parseInt(productInfo.getSchemeNo());
        } else {
            schemeNo = getIntent().getIntExtra("SchemeNo", 13);
        }

        // These values fix the mapping progress = dB + 15 used throughout, with seekbar progress
        // 0..30 covering -15..+15 dB.
        dacMin = -15f;
        dacMax = 15f;
        dacStep = 1f;
        dacOffsetSeekbar.setMax(30);
        dacCount = 30;
        ((TextView) findViewById(R.id.tv_gain_min)).setText(formatGain(dacMin, false));
        ((TextView) findViewById(R.id.tv_gain_max)).setText(formatGain(dacMax, false));
        // Asynchronous: when the device replies, its offset replaces both eqOffset and
        // initialEQOffset and the seekbar is moved to match.
        readAdcGainFromMic();
        btnSave = findViewById(R.id.save_eq_btn);
        btnSave.setOnClickListener(v -> saveEQClick());
        btnSave.setEnabled(true);
        btnSave.setBackgroundResource(R.drawable.rounded_button_background_solid);
        freqControlView.setOnFreqControlListener(this);
        qControlView.setOnQControlListener(this);
        gainControlView.setOnGainChangeListener(this);
        dacOffsetSeekbar.setOnSeekBarChangeListener(this);
        // Every column must know band_count before bindTable sizes the table around them.
        freqControlView.setBandCount(band_count);
        gainControlView.setBandCount(band_count);
        qControlView.setBandCount(band_count);
        gainValueView.setBandCount(band_count);
        BandIndexView bandIndexView = findViewById(R.id.view_band_index);
        bandIndexView.setBandCount(band_count);
        // Binds the horizontal scroll view, its indicator and thumb to the five columns so they
        // scroll and resize together for band_count bands.
        EQTableUtils.bindTable(
                findViewById(R.id.eq_hsv),
                findViewById(R.id.eq_scroll_indicator),
                findViewById(R.id.eq_scroll_thumb),
                band_count,
                new EQTableUtils.EQColumnResizable[]{
                        bandIndexView, freqControlView, qControlView, gainValueView, filterValueView
                });
        // The controls must be seeded first, because updateEQ reads its values back from the views
        // rather than from the arrays.
        runOnUiThread(() -> {
            freqControlView.setFreqs(freqs);
            gainControlView.setGains(gains);
            qControlView.setQs(qs);
            gainValueView.setGains(gains);
            // ADC 滑块：按 [-15..15]→[0..30] 对应当前 offset
            int initialOffset = Math.round(eqOffset);
            // Examples: an offset of 3.6 rounds to 4 and gives progress 19, while -20 is clamped
            // to -15 and gives progress 0.
            initialOffset = Math.max(-15, Math.min(15, initialOffset));
            int progress = initialOffset + 15;
            if (progress < 0) progress = 0;
            if (progress > 30) progress = 30;
            dacOffsetSeekbar.setProgress(progress);
            eqOffset = initialOffset;
            updateGainValueLabel();
            // A preset that is not yet selected is written to the device immediately. An already
            // selected one only has its arrays synced from the views.
            if (!isAlreadySelected) {
                updateEQ(true);
            } else {
                updateEQ(false);
            }

            updateChartData();
        });

        // Registers after the views exist because the event handlers touch them; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    protected boolean isDeviceScoped() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rebuilds the chart curve from the live control values. It designs one biquad per band,
     * samples the cascade at 1000 log-spaced points from 20 Hz to 20 kHz, and merges each point
     * with the offset through AdcEQCurveCalculator.
     */
    private void updateChartData() {
        int progress = dacOffsetSeekbar.getProgress();
        // eqOffset is re-derived from the seekbar here, so the seekbar progress is the source of
        // truth for the offset the chart shows.
        eqOffset = progress - 15;
        eqOffset = Math.max(-15, Math.min(15, eqOffset));
        float[] currentGains = gainControlView.getGains();
        float[] currentFreqs = freqControlView.getFreqControlData();
        float[] currentQs = qControlView.getQControlData();

        float startFreq = 20;
        float endFreq = 20000;
        int numPoints = 1000;
        float[] frequencies = generateFrequencyPoints(startFreq, endFreq, numPoints);
        float[] combinedDb = new float[numPoints];

        List<Coeff> coeffSections = new ArrayList<>();
        // The loop runs over the frequency control's length and indexes filterTypes, so both must
        // hold at least that many entries.
        for (int i = 0; i < currentFreqs.length; i++) {
            int t = filterTypes[i];
            BiquadDesign.setCurrentSchemeType("CB");
            // The casts truncate gain and frequency: 2.7 dB becomes 2 and 1000.9 Hz becomes 1000,
            // while Q keeps its fractional part.
            Coeff coeff = BiquadDesign.getSectionsMatrixWithGain((int) currentGains[i], (int) currentFreqs[i], currentQs[i], t, false, FS);
            coeffSections.add(coeff);
        }

        double[] eqResponse = FrequencyResponse.getFreqzn(coeffSections, FS, frequencies);

        for (int i = 0; i < numPoints; i++) {
            combinedDb[i] = AdcEQCurveCalculator.combineAmplitude(eqResponse[i], eqOffset);
        }
        lineChart.updateWithCombinedCurve(frequencies, combinedDb);
    }

    /**
     * Adds "+" only for positive values, so zero prints as "0". With a 1 dB step the value is
     * rounded: 3.4 gives "+3", or "+3dB" with needDb, and -2 gives "-2".
     */
    private String formatGain(float value, boolean needDb) {
        String prefix = value > 0 ? "+" : "";
        String numStr;
        if (dacStep < 1f) {
            numStr = String.format(Locale.US, "%.1f", value);
        } else {
            numStr = String.valueOf(Math.round(value));
        }
        return prefix + numStr + (needDb ? "dB" : "");
    }

    private void updateGainValueLabel() {
        if (tvGainValue != null) {
            tvGainValue.setText(formatGain(eqOffset, true));
        }
    }

    /**
     * Spaces the points evenly in log10. For 20..20000 and 1000 points, the step is 3/999 of a
     * decade and the ends land on 20 and 20000 up to float rounding. count must be at least 2, or
     * the step divides by zero.
     */
    private float[] generateFrequencyPoints(float min, float max, int count) {
        float[] frequencies = new float[count];
        float logMin = (float) Math.log10(min);
        float logMax = (float) Math.log10(max);
        float stepLog = (logMax - logMin) / (count - 1);
        for (int i = 0; i < count; i++) {
            float logFreq = logMin + i * stepLog;
            frequencies[i] = (float) Math.pow(10, logFreq);
        }
        return frequencies;
    }

    @Override
    public void onFreqControlUpdate(float[] newFreqs) {
        LogUtil.d("onFreqControlUpdate: " + Arrays.toString(newFreqs));
        updateEQ(true);
        updateChartData();
        updateSaveButtonText();
    }

    /**
     * 弹出 EQ 编辑弹窗，并带上表格当前的横向滚动比例。
     */
    private void showEqEditDialog(int initialBand) {
        // Computes how far the table is scrolled as scrollX / (table width - view width), clamped
        // to 0..1. For example, a 1200 px table in an 800 px view scrolled by 100 px gives 0.25.
        HorizontalScrollView tableScroll = findViewById(R.id.eq_hsv);
        float frac = 0f;
        if (tableScroll != null) {
            View tableRoot = tableScroll.getChildAt(0);
            int totalWidth = tableRoot != null ? tableRoot.getWidth() : 0;
            int viewWidth = tableScroll.getWidth();
            int maxScroll = totalWidth - viewWidth;
            // A table that fits within the view has no scroll range and reports 0.
            frac = maxScroll > 0 ? Math.min(1f, Math.max(0f, (float) tableScroll.getScrollX() / maxScroll)) : 0f;
        }
        // Copies band_count entries from each dialog array, so the dialog must return at least
        // that many. Gains are not copied here; they reach the gains field through onGainChanged
        // and updateEQ reading gainControlView.
        EQGainEditDialog.OnConfirmAllListener listener = (newFreqs, newQs, newGains, newFilters) -> {
            System.arraycopy(newFreqs, 0, freqs, 0, band_count);
            System.arraycopy(newQs, 0, qs, 0, band_count);
            System.arraycopy(newFilters, 0, filterTypes, 0, band_count);
            freqControlView.setFreqs(freqs);
            qControlView.setQs(qs);
            filterValueView.setTypeValues(filterTypes);
            gainControlView.setGains(newGains);
            onGainChanged(newGains);
        };
        EQGainEditDialog dialog = new EQGainEditDialog(
                this, band_count,
                freqs, qs, gains, filterTypes,
                frac,
                initialBand,
                listener);
        // Live changes use the same listener as confirmation, so every edit in the dialog is
        // written to the device and charted while it is still open.
        dialog.setOnLiveChangeListener(listener::onConfirm);
        dialog.show();
    }

    @Override
    public void onGainChanged(float[] newGains) {
        LogUtil.d("onGainChanged: " + Arrays.toString(newGains));
        // gainControlView already holds the new gains at this point, so only the display column
        // needs updating before updateEQ reads them back.
        gainValueView.setGains(newGains);
        updateEQ(true);
        updateChartData();
        updateSaveButtonText();
    }

    @Override
    public void onQControlUpdate(float[] newQs) {
        LogUtil.d("onQControlUpdate: " + Arrays.toString(newQs));
        updateEQ(true);
        updateChartData();
        updateSaveButtonText();
    }

    /**
     * Snapshots the controls into the fields. copyOf truncates to band_count or pads with zeros.
     * With needSet it writes every band to slot eq_index, then the offset, and issues the register
     * update last.
     */
    private void updateEQ(boolean needSet) {
        freqs = Arrays.copyOf(freqControlView.getFreqControlData(), band_count);
        gains = Arrays.copyOf(gainControlView.getGains(), band_count);
        qs = Arrays.copyOf(qControlView.getQControlData(), band_count);
        // Same progress - 15 mapping as elsewhere, clamped: progress 30 gives +15 dB and progress
        // 0 gives -15 dB.
        int dacOffset = Math.max(-15, Math.min(15, dacOffsetSeekbar.getProgress() - 15));
        if (needSet) {
            for (int i = 0; i < band_count; i++) {
                AppManager.getInstance().updateAdcEQData(i, (int) freqs[i], gains[i], qs[i], filterTypes[i], 0, this.eq_index);
            }
            AppManager.getInstance().updateAdcDACOffset(dacOffset);
            AppManager.getInstance().updateAdcEQ2Register(this.eq_index);
        }
    }

    /**
     * Modified bands always go through saveToCustom and the cloud. Unmodified ones are committed
     * to flash under eq_index as the current and audition tag, except when eq_source is 2 and
     * eq_index is 0, which shows an error tip instead.
     */
    private void saveEQClick() {
        if ( this.eq_source == 2 && !isEQDataModified()) {
            // 数据未修改
            if (this.eq_index == 0) {
                TipDialog.show("请先设置EQ后保存", WaitDialog.TYPE.ERROR);
            } else {
                // 保存到flash
                int tempTag = eq_index;
                AppManager.getInstance().saveAdcEQ2Flash(tempTag);
                AppManager.getInstance().setCurrentAdcEQTag(tempTag);
                AppManager.getInstance().setAuditionAdcEQTag(tempTag);
                runOnUiThread(() -> TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS));
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
            }
        } else {
            if (isEQDataModified()) {
                saveToCustom();
            } else {
                if ( eq_source == 2 && this.eq_index == 0) {
                    TipDialog.show("请先设置EQ后保存", WaitDialog.TYPE.ERROR);
                } else {
                    int tempTag = eq_index;
                    AppManager.getInstance().saveAdcEQ2Flash(tempTag);
                    AppManager.getInstance().setCurrentAdcEQTag(tempTag);
                    AppManager.getInstance().setAuditionAdcEQTag(tempTag);
                    runOnUiThread(() -> TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS));
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
                }
            }
        }
    }

    /**
     * Lists the existing custom EQs and appends an "add custom" entry only while there are at most
     * 19. A full list therefore forces the user to overwrite an existing slot.
     */
    private void saveToCustom() {
        String[] titles = AppManager.getInstance().getAllCustomAdcEqNames();
        int[] ids = AppManager.getInstance().getAllCustomAdcEqID();
        int[] tags = AppManager.getInstance().getAllCustomAdcEQTags();
        if (titles.length <= 19) {
            titles = Arrays.copyOf(titles, titles.length + 1);
            titles[titles.length - 1] = getString(R.string.device_eq_add_custom);
        }
        String[] finalTitles = titles;
        BottomMenu.show(getString(R.string.save_custom_eq_title), getString(R.string.save_custom_eq_hints), titles).setOnMenuItemClickListener((dialog, text, index) -> {
            // Both the last index and the text must match, so a real custom EQ sitting at the last
            // index is not mistaken for the appended entry. The new entry passes id 0 and tag 0,
            // which leads to a fresh upload.
            if (index == finalTitles.length - 1 && getString(R.string.device_eq_add_custom).equals(text.toString())) {
                showRenameDialog(0, 0, getString(R.string.device_eq_add_custom));
            } else {
                // ids and tags are indexed by menu position, so they must run parallel to the
                // titles returned by AppManager.
                showRenameDialog(ids[index], tags[index], text.toString());
            }
            return false;
        }).setCancelButton(getString(R.string.cancel), (OnBottomMenuButtonClickListener<BottomMenu>) (baseDialog, v) -> {
            baseDialog.dismiss();
            return false;
        });
    }

    /**
     * Asks for a name and then uploads the current bands. Returning true from the OK handler keeps
     * the non-cancelable dialog open after an empty name, no connected device, or missing product
     * info.
     */
    private void showRenameDialog(int id, int tag, String currentName) {
        InputDialog renameDialog = new InputDialog(getString(R.string.rename_eq_title), getString(R.string.rename_eq_hints), getString(R.string.ok), getString(R.string.cancel), currentName).setCancelable(false);
        renameDialog.setOkButton(new OnInputDialogButtonClickListener<InputDialog>() {
            @Override
            public boolean onClick(InputDialog baseDialog, View v, String inputStr) {
                if (inputStr == null || inputStr.isEmpty()) {
                    TipDialog.show(getString(R.string.rename_eq_error), WaitDialog.TYPE.ERROR);
                    return true;
                }
                Map<String, Object> params = new HashMap<>();
                MBDevice device = MBDeviceManager.getInstance().getConnectedDevice();
                if (device == null) {
                    TipDialog.show(getString(R.string.device_content_status), WaitDialog.TYPE.ERROR);
                    return true;
                }
                ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
                if (productInfo == null) {
                    TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                    return true;
                }
                // Product and vendor ids are sent in hexadecimal form through convertDecimalToHex.
                String product_id = CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getProductId()));
                String vendor_id = CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getVendorId()));
                params.put("pid", product_id);
                params.put("vid", vendor_id);
                params.put("freqs", freqs);
                params.put("qs", qs);
                params.put("gains", gains);
                params.put("offset", eqOffset);
                params.put("filterTypes", filterTypes);
                // The single name typed in is used for both the Chinese and the English name.
                params.put("eqNameCn", inputStr);
                params.put("eqNameEn", inputStr);
                // Tag 0 (a new slot) creates a new cloud entry and uses the tag the server
                // returns. Otherwise the existing entry is updated by id and keeps its tag.
                if (tag == 0 || isEQModified) {
                    CloudEQAPI.getInstance().uploadAdcCustomEQ(params, new OnCloudListener<CustomEQDataRes>() {
                        @Override
                        public void onCloudResponse(CustomEQDataRes customEQDataRes) {
                            if (customEQDataRes.getCode() == 0) {
                                saveEQ(customEQDataRes.getData().getTag(), inputStr);
                                TipDialog.show(customEQDataRes.getMsg(), WaitDialog.TYPE.SUCCESS);
                            } else {
                                TipDialog.show(customEQDataRes.getMsg(), WaitDialog.TYPE.ERROR);
                            }
                        }

                        @Override
                        public void onCloudError(int code, String msg) {
                            TipDialog.show(msg, WaitDialog.TYPE.ERROR);
                        }
                    });
                } else {
                    params.put("id", id);
                    CloudEQAPI.getInstance().updataAdcCustomEQ(params, new OnCloudListener<CustomEQDataRes>() {
                        @Override
                        public void onCloudResponse(CustomEQDataRes customEQDataRes) {
                            if (customEQDataRes.getCode() == 0) {
                                saveEQ(tag, inputStr);
                                TipDialog.show(customEQDataRes.getMsg(), WaitDialog.TYPE.SUCCESS);
                            } else {
                                TipDialog.show(customEQDataRes.getMsg(), WaitDialog.TYPE.ERROR);
                            }
                        }

                        @Override
                        public void onCloudError(int code, String msg) {
                            // The error tip is shown only while the activity is still alive, since
                            // the reply can arrive after it closes.
                            if (!isFinishing() && !isDestroyed()) {
                                TipDialog.show(msg, WaitDialog.TYPE.ERROR);
                            }
                        }
                    });
                }
                return false;
            }
        }).show();
    }

    /**
     * eq_index is switched to the saved tag before updateEQ so the bands are written into that
     * slot. The slot is then flashed and marked current and audition, and the screen closes before
     * the database event is posted.
     */
    private void saveEQ(int tag, String currentName) {
        eq_index = tag;
        updateEQ(true);
        AppManager.getInstance().saveAdcEQ2Flash(tag);
        AppManager.getInstance().setCurrentAdcEQTag(tag);
        AppManager.getInstance().setAuditionAdcEQTag(tag);
        runOnUiThread(() -> TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS));
        finish();
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
    }

    private void saveEQ2Flash() {
        int tempTag = eq_index;
        // Sources 3 and 4 confirm first and then open the rename dialog with tag 0, so they always
        // create a new custom entry. Other sources commit eq_index to flash directly.
        if (eq_source == 3 || eq_source == 4) {
            MessageDialog.show("是否保存到设备，并添加为自定义音效？", null, getString(R.string.sure), getString(R.string.cancel)).setOkButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                @Override
                public boolean onClick(MessageDialog baseDialog, View v) {
                    showRenameDialog(eq_id, 0, eq_name);
                    return false;
                }
            }).setCancelButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                @Override
                public boolean onClick(MessageDialog baseDialog, View v) {
                    return false;
                }
            });
        } else {
            AppManager.getInstance().saveAdcEQ2Flash(tempTag);
            AppManager.getInstance().setCurrentAdcEQTag(tempTag);
            AppManager.getInstance().setAuditionAdcEQTag(tempTag);
            runOnUiThread(() -> TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS));
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.sb_global_gain) {
            eqOffset = Math.max(-15, Math.min(15, progress - 15));
            updateGainValueLabel();
            updateChartData();
        } else {
            updateEQ(true);
            updateChartData();
        }
        updateSaveButtonText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        LogUtil.d("onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        LogUtil.d("onStopTrackingTouch");
        // Sends the offset once, when the finger lifts, rather than on every progress step.
        if (seekBar.getId() == R.id.sb_global_gain) {
            updateDACOnly();
        } else {
            updateEQ(true);
        }
    }

    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        // Dispatches device events from EventBus. Detach and connect failure close the screen on
        // the UI thread, and only if it is still alive.
        switch (event.what) {
            case DeviceEvent.EVENT_DEVICE_WRITE_RESULT:
                doWriteResult((Integer) event.data1, event.result);
                break;
            case DeviceEvent.EVENT_DEVICE_READ_RESULT:
                doReadResult((Integer) event.data1, event.result, (byte[]) event.data2);
                break;
            case DeviceEvent.EVENT_DEVICE_CONNECTED:
                LogUtil.d("app EVENT_DEVICE_CONNECTED");
                MBDevice device = (MBDevice) event.data1;
                closeStateTips();
                break;
            case DeviceEvent.EVENT_DEVICE_DETACHED:
            case DeviceEvent.EVENT_DEVICE_CONNECT_FAILED:
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        finish();
                    }
                });
                break;
            case DeviceEvent.EVENT_USER_CHANGED:
                // After a user change the id is refreshed from CloudAPI and initData is rerun.
                userid = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
                initData();
                break;
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Only write id 1 is handled. Result 0 counts as success and broadcasts an EQ name update.
     */
    private void doWriteResult(int id, int result) {
        if (id == 1) {
            if (result == 0) {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_UPDATE_EQNAME));
                TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);
            } else {
                TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
            }
        }
    }

    private void doReadResult(int id, int result, byte[] data) {}

    /**
     * Sends the seekbar offset, clamped to [-15, 15], both to AppManager and directly through
     * WPCBDataSender. The direct write's result is only logged.
     */
    private void updateDACOnly() {
        int progress = dacOffsetSeekbar.getProgress();
        int dacOffset = progress - 15;
        int finalDacOffset = Math.max(-15, Math.min(15, dacOffset));
        AppManager.getInstance().updateAdcDACOffset(finalDacOffset);
        WPCBDataSender.getInstance().updateADCOffset(finalDacOffset, new MBDataCallbackAdapter() {
            @Override
            public void onMBDataWriteResult(int id, int result) {
                if (result == 0) {
                    LogUtil.d("ADC增益发送成功: " + finalDacOffset + " dB");
                } else {
                    LogUtil.e("ADC增益发送失败: result=" + result);
                }
            }
        });
    }

    /**
     * Compares the current fields, not the views, with the baseline, so callers run updateEQ
     * first. Only bands present on both sides are checked, using a 0.001 tolerance: a gain of 3.0
     * against 3.0005 is not a change.
     */
    private boolean isEQDataModified() {
        LogUtil.d("开始对比 EQ 数据...");
        if (initialEQParams == null) {
            LogUtil.d("initialEQParams 为 null，认为未修改");
            return false;
        }
        boolean isModified = false;
        int minLength = Math.min(initialEQParams.length, band_count);
        minLength = Math.min(minLength, freqs.length);
        minLength = Math.min(minLength, gains.length);
        minLength = Math.min(minLength, qs.length);
        minLength = Math.min(minLength, filterTypes.length);

        for (int i = 0; i < minLength; i++) {
            boolean freqChanged = Math.abs(initialEQParams[i].freq - freqs[i]) > 0.001f;
            boolean gainChanged = Math.abs(initialEQParams[i].gain - gains[i]) > 0.001f;
            boolean qChanged = Math.abs(initialEQParams[i].q - qs[i]) > 0.001f;
            // Applies the same -1 to type 2 mapping as initView, so an untouched band with an
            // unset filter does not count as changed.
            int origFilter = initialEQParams[i].filter != -1 ? initialEQParams[i].filter : 2;
            boolean filterChanged = origFilter != filterTypes[i];
            if (freqChanged || gainChanged || qChanged || filterChanged) {
                isModified = true;
            }
        }
        // The offset counts as well. Its baseline may be the device reading rather than the
        // eq_offset extra.
        if (Math.abs(initialEQOffset - eqOffset) > 0.001f) {
            isModified = true;
        }
        LogUtil.d("EQ 数据对比结束，是否修改: " + isModified);
        return isModified;
    }

    private boolean hasUnsavedChanges() {
        boolean modified = isEQDataModified();
        // A preset that has not been selected yet counts as unsaved even when nothing was edited,
        // so leaving the screen always prompts.
        return modified || !this.isAlreadySelected;
    }

    /**
     * Offers three choices: save as custom (the screen stays open until the save finishes),
     * discard in the destructive color, or cancel, which does nothing.
     */
    private void handleBackTapped() {
        if (!hasUnsavedChanges()) {
            finish();
            return;
        }
        MessageDialog dialog = MessageDialog.show(getString(R.string.eq_unsaved_back_title), getString(R.string.eq_unsaved_back_message), getString(R.string.kt1213_add_custom_title), getString(R.string.cancel));
        dialog.setButtonOrientation(LinearLayout.VERTICAL);
        dialog.setOkButton((baseDialog, v) -> {
            saveToCustom();
            return false;
        }).setOtherTextInfo(new TextInfo().setFontColor(getColor(R.color.dialog_destructive))).setOtherButton(getString(R.string.eq_unsaved_back_goback), (baseDialog, v) -> {
            discardChangesAndPop();
            return false;
        }).setCancelButton((baseDialog, v) -> false);
    }

    @Override
    public void onBackPressed() {
        handleBackTapped();
    }

    /**
     * Writes the baseline back to the device before closing, so live edits that were already sent
     * are undone.
     */
    private void discardChangesAndPop() {
        restoreInitialParams();
        updateEQ(true);
        finish();
    }

    /**
     * Refills the arrays the same way initView does, padding bands that the baseline lacks with
     * 1000 Hz, 0 dB, Q 1 and type 2. An offset of 7.6 becomes 8 and progress 23.
     */
    private void restoreInitialParams() {
        int paramsCount = initialEQParams != null ? initialEQParams.length : 0;
        int copy = Math.min(band_count, paramsCount);
        for (int i = 0; i < band_count; i++) {
            if (i < copy) {
                freqs[i] = initialEQParams[i].freq;
                gains[i] = initialEQParams[i].gain;
                qs[i] = initialEQParams[i].q;
                filterTypes[i] = initialEQParams[i].filter != -1 ? initialEQParams[i].filter : 2;
            } else {
                freqs[i] = 1000f;
                gains[i] = 0f;
                qs[i] = 1f;
                filterTypes[i] = 2;
            }
        }
        eqOffset = Math.max(-15, Math.min(15, Math.round(initialEQOffset)));
        freqControlView.setFreqs(freqs);
        gainControlView.setGains(gains);
        qControlView.setQs(qs);
        gainValueView.setGains(gains);
        filterValueView.setTypeValues(filterTypes);

        int progress = (int) (eqOffset) + 15;
        // Setting the progress fires onProgressChanged, which updates the label and redraws the
        // chart with the restored values.
        dacOffsetSeekbar.setProgress(progress);
    }

    /**
     * Opens the share form with a title field, a description field and a word counter.
     */
    public void shareEQToOnline(String imageUrl) {
        if (shareDialogShowing) return;
        shareDialogShowing = true;
        MessageDialog shareDialog = MessageDialog.show(getString(R.string.device_eq_share_online), getString(R.string.device_eq_share_tips), getString(R.string.sure), getString(R.string.cancel));
        shareDialog
                .setMaxWidth(getResources().getDimensionPixelSize(R.dimen.dp_400))
                .setDialogLifecycleCallback(new DialogLifecycleCallback<MessageDialog>() {
                    @Override
                    public void onDismiss(MessageDialog dialog) {
                        shareDialogShowing = false;
                    }
                })
                .setCustomView(new OnBindView<MessageDialog>(R.layout.device_eq_share_set) {
                    @Override
                    public void onBind(MessageDialog dialog, View v) {
                        ClearEditText etTitle = v.findViewById(R.id.device_eq_share_title);
                        ClearEditText etDescription = v.findViewById(R.id.device_eq_description);
                        // This pattern matches any text, newlines included, so no characters are
                        // filtered out.
                        String regex = "^[\\s\\S]*$";
                        etTitle.setInputRegex(regex);
                        etDescription.setInputRegex(regex);
                        TextView wordCount = v.findViewById(R.id.device_eq_word_count);
                        // The description is capped at 100 characters for Chinese and 200
                        // otherwise.
                        int maxCount = LanguageManager.isChineseLang() ? 100 : 200;
                        addTextWatcher(etDescription, wordCount, maxCount);

                        dialog.setOkButtonClickListener((baseDialog, view1) -> {
                            String title = Objects.requireNonNull(etTitle.getText()).toString().trim();
                            String description = Objects.requireNonNull(etDescription.getText()).toString().trim();
                            // At least one of title and description must be non-empty; if both are
                            // empty, returning true keeps the dialog open.
                            if(title.isEmpty() && description.isEmpty()){
                                TipDialog.show(getString(R.string.device_normal_eq_name_empty), WaitDialog.TYPE.ERROR);
                                return true;
                            }else{
                                shareEQUpload(imageUrl,title,description);
                            }
                            return false;
                        });
                        dialog.setCancelButtonClickListener((baseDialog, view2) -> false);
                    }
                });
    }

    /**
     * Posts the image URL, title, description and current bands to the share endpoint. The bands
     * are the field values as last synced by updateEQ.
     */
    private void shareEQUpload(String imageUrl,String title,String description) {
        Map<String,Object> params = new HashMap<>();
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo == null) {
            TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
            return;
        }
        String pid = CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getProductId()));
        String vid = CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getVendorId()));

        params.put("pid", pid);
        params.put("vid", vid);
        params.put("title", title);
        params.put("description", description);
        params.put("img", imageUrl);

        params.put("freqs", freqs);
        params.put("qs", qs);
        params.put("filterTypes", filterTypes);
        params.put("gains", gains);
        params.put("offset", eqOffset);

        CloudEQAPI.getInstance().uploadAdcShareEQ(params, new OnCloudListener<CustomEQDataRes>() {
            @Override
            public void onCloudResponse(CustomEQDataRes customEQDataRes) {
                if (customEQDataRes.getCode() == 0) {
                    TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_SHARE_EQ_UPDATED));
                } else {
                    TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
            }
        });
    }

    private File saveBitmapToFile(Bitmap bitmap) {
        try {
            // Scales to a square of dp_100 on each side, so the aspect ratio is not preserved. The
            // quality argument has no effect for lossless PNG.
            int side = getResources().getDimensionPixelSize(R.dimen.dp_100);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, side, side, true);
            // The timestamp in the file name keeps successive shares from overwriting each other
            // in the cache directory.
            File file = new File(getCacheDir(), "temp_chart_" + System.currentTimeMillis() + ".png");
            FileOutputStream fos = new FileOutputStream(file);
            scaled.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            scaled.recycle();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null, and the caller passes that on unchanged.
            return null;
        }
    }

    private void addTextWatcher(ClearEditText editText, TextView wordCountTextView, int maxCount) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts characters. Over the cap, the text is cut to maxCount and the cursor
                // moved to its end. The setText call re-enters this watcher with exactly maxCount
                // characters, which ends the recursion: pasting 120 characters under a cap of 100
                // leaves "100/100".
                int length = s.length();
                wordCountTextView.setText(length + "/" + maxCount);
                if (length > maxCount) {
                    editText.setText(s.subSequence(0, maxCount));
                    editText.setSelection(maxCount);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private Bitmap generateChartBitmap(CustomLineChartView chartView) {
        int width = chartView.getWidth();
        int height = chartView.getHeight();
        // A view that has not been laid out yet reports zero size, so a 500 by 500 canvas is used
        // instead.
        if (width <= 0 || height <= 0) {
            width = 500;
            height = 500;
        }
        int targetSize = 1000;
        float scaleX = (float) targetSize / width;
        float scaleY = (float) targetSize / height;
        // Scales down so both sides fit within 1000 px, and never scales up. For example, 1440 by
        // 720 gives factors 0.694 and 1.389, uses 0.694, and produces 1000 by 500.
        float scale = Math.min(scaleX, scaleY);
        scale = Math.min(scale, 1.0f);
        int scaledWidth = Math.round(width * scale);
        int scaledHeight = Math.round(height * scale);
        Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas is scaled so the full-size view draws into the smaller bitmap.
        canvas.scale(scale, scale);
        chartView.draw(canvas);
        return bitmap;
    }

    private void updateSaveButtonText() {
        boolean modified = isEQDataModified();
        // The label shows which path saveEQClick will take: a plain save through the cloud when
        // modified, and save to device when unchanged.
        if (modified) {
            btnSave.setText(R.string.save);
        } else {
            btnSave.setText(R.string.save_to_device);
        }
    }

    private void readAdcGainFromMic() {
        AppManager.getInstance().readADCOffset(new MBDataCallbackAdapter() {
            @Override
            public void onMBDataReadResult(int id, int result, byte[] data) {
                // The reply must have at least six bytes. Bytes 4 and 5 form a signed 16-bit value
                // in units of 1/256 dB, so a raw value of 768 gives 3.0 dB and progress 18.
                if (result == 0 && data.length >= 6) {
                    byte[] gainBytes = new byte[]{data[4], data[5]};
                    short gainShort = ByteUtil.byteArrayToShort(gainBytes, true);
                    float deviceDb = gainShort * 1f / 256f;
                    // Math.round rounds halves upward: -2.5 dB becomes -2 and progress 13.
                    // Readings outside ±15 dB pin the seekbar to its ends.
                    int seekbarDb = Math.round(deviceDb);
                    int progress = seekbarDb + 15;
                    if (progress < 0) progress = 0;
                    if (progress > 30) progress = 30;
                    int finalProgress = progress;
                    // The device callback may arrive off the main thread, so the view changes are
                    // posted to the UI thread.
                    runOnUiThread(() -> {
                        dacOffsetSeekbar.setMax(30);
                        dacOffsetSeekbar.setProgress(finalProgress);
                        eqOffset = seekbarDb;
                        initialEQOffset = (float) seekbarDb;
                        updateGainValueLabel();
                        updateChartData();
                    });
                }
            }
        });
    }
}
