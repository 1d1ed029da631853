/*
 * Hosts an editor screen for the multi-band ADC equalizer of a connected microphone device: it
 * reads the bands, offset and scheme from the launching Intent, shows them in the frequency, Q,
 * gain and filter columns and draws the combined response curve. Each edit refreshes the shared
 * freqs, gains, qs and filterTypes arrays from the views through updateEQ and sends them to the
 * device. When schemeNo is 29 the data goes through AdcEQAuditionHelper; otherwise it goes through
 * WPKTDataSender. Saving either flashes the current device state or uploads a named custom preset
 * to the cloud before flashing. The chart can also be rendered to an image and shared online. The
 * initial parameters and offset are kept as the baseline for detecting unsaved edits and for
 * discarding them on back.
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
import com.cynevan.musicbox.manager.device.kt.WPKTDataSender;
import com.cynevan.musicbox.ui.device.EQParamNormalizer;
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
import com.cynevan.musicbox.view.EQHorizontalScrollView;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Listens to the frequency, Q and gain controls and to the global-gain seekbar. The change
 * handlers all share one order: call updateEQ, then updateChartData, then updateSaveButtonText, so
 * the fields hold the latest values before the modified check runs.
 */
public class DeviceAdcKTEQSettingActivity extends BaseActivity implements FreqControlView.OnFreqControlListener, QControlView.OnQControlListener, GainControlView.OnGainChangeListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
   /**
    * Preset slot passed to the device senders; saveEQ replaces it with the cloud tag of the saved
    * preset.
    */
   private int eq_index = 0;
   private String eq_name = null;
   /**
    * Passed as the last argument to both the biquad design call and the frequency-response call in
    * updateChartData.
    */
   private int FS = 96000;
   private FreqControlView freqControlView;
   private GainControlView gainControlView;
   private QControlView qControlView;
   private GainValueView gainValueView;
   private WPFilterTypeView filterValueView;
   private SeekBar dacOffsetSeekbar;
   /**
    * Current global gain in dB. It is always re-derived from the seekbar position by
    * getDacOffsetFromSeekbar, except when readAdcGainFromMic stores the raw value read from the
    * device.
    */
   private float eqOffset = 0.0f;


   private final boolean isEQModified = false;
   /**
    * Working per-band arrays, resized to band_count in initView; updateEQ overwrites them with
    * copies of the view data.
    */
   private float[] freqs = new float[5];
   private float[] gains = new float[5];
   private float[] qs = new float[5];

   private CustomLineChartView lineChart;
   /**
    * Seekbar range for the current scheme: -8..+4 in 1 dB steps when schemeNo is 29, otherwise six
    * positions from 0 to 30 in 6 dB steps.
    */
   private int dacCount;
   private float dacMin, dacMax, dacStep;



    // 保存初始 EQ 参数用于比较
    private MBEQParam[] initialEQParams;
    /**
     * Baseline offset for isEQDataModified and discardChangesAndPop; readAdcGainFromMic replaces
     * it with the value read back from the device.
     */
    private Float initialEQOffset = 0.0f;
    private int eq_source = 0;
    /**
     * Requested band count from the Intent; after normalization it becomes the length of
     * initialEQParams.
     */
    private int band_count = 5;  //默认5SEG
    private List<DeviceEQItem> eqItems = new ArrayList<>();

    private String eq_name_cn = "";
    private String eq_name_en = "";
    private int eq_id = 0;


    private WPKTDataSender wpktDataSender;
    /**
     * Filter type per band, kept only in this array (not read back from a view) and changed by the
     * filter column and the edit dialog.
     */
    private int[] filterTypes = new int[5];

    /**
     * When false the preset was not active on entry, so initView auditions it on the device and
     * leaving counts as having unsaved changes.
     */
    private boolean isAlreadySelected; // 是否已选中

    private ShapeButton btnSave;
    private TextView tvGainValue;
    /**
     * Selects the data path everywhere in this screen: 29 uses AdcEQAuditionHelper and the -8..+4
     * range, any other value uses WPKTDataSender and the 0..30 range.
     */
    private int schemeNo = 17;
    private String userid;

    @Override
    public int getLayoutID() {
        return R.layout.device_adc_kt_eq_setting_activity;
    }

    @Override
    public void initView() {
        // Grabs the sender singleton first, because readAdcGainFromMic and the final updateEQ call
        // in this method both use it.
        wpktDataSender = WPKTDataSender.getInstance();

        Intent intent = getIntent();
        // 获取是否已选中的标识
        isAlreadySelected = intent.getBooleanExtra("is_already_selected", false);
        eq_id = intent.getIntExtra("eq_id",0);

        eq_index = intent.getIntExtra("eq_index", 0);
        eq_source = intent.getIntExtra("eq_source", 0);
        eq_name = intent.getStringExtra("eq_name");
        eq_name_cn = intent.getStringExtra("eq_name_cn");
        eq_name_en = intent.getStringExtra("eq_name_en");

        eqOffset = intent.getFloatExtra("eq_offset", 0f);
        schemeNo = intent.getIntExtra("SchemeNo", 17);

        // For schemes other than 29, a gain stored by an earlier updateEQ or updateDACOnly call
        // overrides the Intent offset; this runs before initialEQOffset is captured, so the stored
        // value becomes the baseline.
        Integer sharedGainDb = AppManager.getInstance().getSharedKtAdcGainDb();
        if (schemeNo != 29 && sharedGainDb != null) {
            eqOffset = sharedGainDb;
        }

        band_count = intent.getIntExtra("band_count", 5);
        String eqParamsJson = intent.getStringExtra("eq_params");
        initialEQOffset = eqOffset;
        // Missing JSON gives null, which is handed to the normalizer together with the scheme and
        // requested band count.
        MBEQParam[] rawParams = eqParamsJson != null ? new Gson().fromJson(eqParamsJson, MBEQParam[].class) : null;
        initialEQParams = EQParamNormalizer.normalize(rawParams, String.valueOf(schemeNo), band_count);
        // The normalizer decides the final band count, so every per-band array below is sized from
        // its result rather than from the Intent.
        band_count = initialEQParams.length;

        freqs = new float[band_count];
        gains = new float[band_count];
        qs = new float[band_count];
        filterTypes = new int[band_count];

        for (int i = 0; i < band_count; i++) {
            freqs[i] = initialEQParams[i].freq;
            gains[i] = initialEQParams[i].gain;
            qs[i] = initialEQParams[i].q;
            filterTypes[i] = initialEQParams[i].filter;
        }

        String eqItemsJson = getIntent().getStringExtra("eq_items");
        if (eqItemsJson != null && !eqItemsJson.isEmpty()) {
            // Arrays.asList gives a fixed-size list backed by the parsed array.
            DeviceEQItem[] items = new Gson().fromJson(eqItemsJson, DeviceEQItem[].class);
            eqItems = Arrays.asList(items);
        }

        boolean isChinese = LanguageManager.isChineseLang();

        titleBar = findViewById(R.id.titlebar);
        titleBar.setRightIcon(R.drawable.ic_share);
        // 设置标题
        if (eq_name != null) {
            // A non-null eq_name only gates the title; the text shown is the Chinese or English
            // name for the current language.
            titleBar.setTitle(isChinese ? eq_name_cn : eq_name_en);
        }

        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                handleBackTapped();
            }

            @Override
            public void onRightClick(TitleBar titleBar) {
                // The isSharing flag blocks a second upload while one is in flight; both cloud
                // callbacks clear it.
                if (ClicksUtil.isFastClick() || isSharing) {
                    return;
                }
                isSharing = true;
                WaitDialog.show(getString(R.string.please_wait));
                // Renders the current chart, scales it down and writes it to the cache directory,
                // then uploads the file; on success the returned URL opens the share dialog.
                Bitmap bitmap = generateChartBitmap(lineChart);
                File imageFile = saveBitmapToFile(bitmap);
                CloudEQAPI.getInstance().uploadEQImage(imageFile, new OnCloudListener<UploadPictureRes>() {
                    @Override
                    public void onCloudResponse(UploadPictureRes response) {
                        isSharing = false;
                        WaitDialog.dismiss();
                        shareEQToOnline(response.data.url);
                    }

                    @Override
                    public void onCloudError(int errorCode, String errorMessage) {
                        isSharing = false;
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
        filterValueView.initTypes(this, band_count, filterTypes);
        // Filter changes only update filterTypes, because updateEQ reads types from this array and
        // does not read them back from a view.
        filterValueView.setOnTypeChangedListener((bandIndex, typeValue) -> {
            filterTypes[bandIndex] = typeValue;
            updateEQ(true);
            updateChartData();
            updateSaveButtonText();
        });

        freqControlView.setOnBandCellClickListener(this::showEqEditDialog);
        qControlView.setOnBandCellClickListener(this::showEqEditDialog);
        gainValueView.setOnBandCellClickListener(this::showEqEditDialog);
        filterValueView.setOnBandCellClickListener(this::showEqEditDialog);
        // The gain row and gain label open the dialog with -1, while the other labels pass band 0.
        gainValueView.setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_gain).setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_freq).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_q).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_filter).setOnClickListener(v -> showEqEditDialog(0));

        // Built in code rather than looked up in the layout; it still holds the per-band gains
        // that updateEQ and updateChartData read back.
        gainControlView = new GainControlView(this);
        dacOffsetSeekbar = findViewById(R.id.sb_global_gain);
        lineChart = findViewById(R.id.custom_eq_chart);

        lineChart.setBackgroundResource(R.drawable.round_back_8dp);
        lineChart.setAdcModeConfig(-10f, 60f, 40f, 30f, 0f, 0f);

        // The seekbar ranges here must match getDacOffsetFromSeekbar: progress 0..12 maps to
        // -8..+4 dB, and progress 0..5 maps to 0, 6, ..., 30 dB.
        if (schemeNo == 29) {
            dacOffsetSeekbar.setMax(12);
            dacMin = -8f;
            dacMax = 4f;
            dacStep = 1f;
            dacCount = 12;
        } else {
            dacOffsetSeekbar.setMax(5);
            dacMin = 0f;
            dacMax = 30f;
            dacStep = 6f;
            dacCount = 5;
        }

        TextView tvGainMin = findViewById(R.id.tv_gain_min);
        TextView tvGainMax = findViewById(R.id.tv_gain_max);
        tvGainMin.setText(formatGain(dacMin, false));
        tvGainMax.setText(formatGain(dacMax, false));
        tvGainValue = findViewById(R.id.tv_gain_value);
        btnSave = findViewById(R.id.save_eq_btn);
        // Label and action depend on isEQDataModified: with edits the button saves a custom
        // preset, without edits it writes to the device flash.
        btnSave.setOnClickListener(v -> saveEQClick());

        btnSave.setEnabled(true);
        btnSave.setBackgroundResource(R.drawable.rounded_button_background_solid);

        freqControlView.setOnFreqControlListener(this);
        qControlView.setOnQControlListener(this);
        gainControlView.setOnGainChangeListener(this);
        // The seekbar listener is attached before setProgress below, so moving the initial
        // position fires onProgressChanged, which re-reads eqOffset from the seekbar.
        dacOffsetSeekbar.setOnSeekBarChangeListener(this);

        // 根据 band_count 动态调整所有 AdcEQView 的波段数量
        freqControlView.setBandCount(band_count);
        // Each column must get the same band count as the per-band arrays, because updateEQ copies
        // exactly band_count values from the views.
        gainControlView.setBandCount(band_count);
        qControlView.setBandCount(band_count);
        gainValueView.setBandCount(band_count);
        BandIndexView bandIndexView = findViewById(R.id.view_band_index);
        bandIndexView.setBandCount(band_count);

        // 统一管理各列视图横向滚动
        EQHorizontalScrollView eqHsv = findViewById(R.id.eq_hsv);
        EQTableUtils.EQColumnResizable[] columns = {
                bandIndexView,
                freqControlView,
                qControlView,
                gainValueView,
                filterValueView
        };
        // Ties the horizontal scroll of all five columns to one scroll view and its indicator.
        EQTableUtils.bindTable(eqHsv, findViewById(R.id.eq_scroll_indicator),
                findViewById(R.id.eq_scroll_thumb), band_count, columns);
        // 初始化 EQ 视图
        runOnUiThread(() -> {
            // Views are filled before the final updateEQ call, since updateEQ reads freqs, gains
            // and qs back from these views.
            freqControlView.setFreqs(freqs);
            gainControlView.setGains(gains);
            qControlView.setQs(qs);
            gainValueView.setGains(gains);
            filterValueView.setTypeValues(filterTypes);
        });

        int offsetProgress;
        if (schemeNo == 29) {
            // For scheme 29 the offset is shifted by 8 and clamped to 0..12, so -8 dB gives 0, +2
            // dB gives 10 and +9 dB is clamped to 12.
            offsetProgress = Math.round(eqOffset + 8f);
            offsetProgress = Math.max(0, Math.min(12, offsetProgress));
        } else {
            // Picks the nearest 6 dB step; with strict less-than the lower step wins a tie. For
            // example, 14 dB gives diffs 14, 8, 2, ... and so index 2 (12 dB), while 3 dB ties
            // between 0 and 6 and takes index 0.
            int[] offsets = {0, 6, 12, 18, 24, 30};
            float minDiff = Float.MAX_VALUE;
            offsetProgress = 0;
            for (int i = 0; i < offsets.length; i++) {
                float diff = Math.abs(eqOffset - offsets[i]);
                if (diff < minDiff) {
                    minDiff = diff;
                    offsetProgress = i;
                }
            }
        }
        dacOffsetSeekbar.setProgress(offsetProgress);

        updateGainValueLabel();
        updateChartData();

        if (schemeNo != 29) {
            // Only the non-29 path asks the device for its current gain; the reply updates the
            // slider and the baseline asynchronously.
            readAdcGainFromMic();
        }

        // 注册 EventBus
        EventBus.getDefault().register(this);

        // 根据是否已选中设置事件处理
        if (!isAlreadySelected) {
            // A preset that was not active on entry is pushed to the device right away so it can
            // be heard. An already active one only refreshes the fields from the views.
            updateEQ(true); // 发送初始 EQ 数据到 MIC
        } else {
          updateEQ(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the EventBus, pairing with the register call in initView.
        EventBus.getDefault().unregister(this);
    }

    // ============================================
    // 图表更新（实时预览）
    // ============================================

    private void updateChartData() {
        // Reads every value from the views and the seekbar, not from the fields, so the curve
        // matches the controls even before updateEQ has refreshed the arrays.
        eqOffset = getDacOffsetFromSeekbar();
        float[] gainsSeekbar = gainControlView.getGains();
        float[] freqs = freqControlView.getFreqControlData();
        float[] qs = qControlView.getQControlData();
        // 1000 log-spaced points from 20 Hz to 20 kHz give the x axis of the chart.
        float[] freqPoints = generateFrequencyPoints(20f, 20000f, 1000);
        float[] combinedAmplitude = new float[freqPoints.length];

        // 生成 EQ 效果的响应曲线
        List<Coeff> allSos = new ArrayList<>();
        // One section per band; gain and frequency are truncated to int before design, so a gain
        // of 2.7 dB is drawn as 2 dB.
        for (int i = 0; i < freqs.length; i++) {
            int type = filterTypes[i];
            // The scheme type is set before each design call so every section is built for the
            // same scheme.
            BiquadDesign.setCurrentSchemeType("KT");
            Coeff sosMatrix = BiquadDesign.getSectionsMatrixWithGain(
                    (int) gainsSeekbar[i], (int) freqs[i], qs[i], type, false, FS);
            allSos.add(sosMatrix);
        }

        // 计算 EQ 效果的频率响应
        double[] eqMagnitudes = FrequencyResponse.getFreqzn(allSos, FS, freqPoints);
        for (int i = 0; i < freqPoints.length; i++) {
            // Each point's magnitude from all bands is merged with the global offset into the
            // single plotted value.
            combinedAmplitude[i] = AdcEQCurveCalculator.combineAmplitude(eqMagnitudes[i], eqOffset);
        }

        lineChart.updateWithCombinedCurve(freqPoints, combinedAmplitude);
    }

    private float[] generateFrequencyPoints(float startFreq, float endFreq, int numPoints) {
        // Spaces points evenly in log10. For 20..20000 with 1000 points, logStart is about 1.301,
        // logEnd about 4.301 and the step is 3/999, so point 0 is 20 Hz and point 999 is 20000 Hz.
        float[] freqPoints = new float[numPoints];
        float logStart = (float) Math.log10(startFreq);
        float logEnd = (float) Math.log10(endFreq);
        // Divides by numPoints - 1, so at least two points are needed for a finite step.
        float step = (logEnd - logStart) / (numPoints - 1);
        for (int i = 0; i < numPoints; i++) {
            freqPoints[i] = (float) Math.pow(10, logStart + i * step);
        }
        return freqPoints;
    }

    // ============================================
    // EQ 控制回调
    // ============================================

    @Override
    public void onFreqControlUpdate(float[] data) {
        LogUtil.d("onFreqControlUpdate: " + Arrays.toString(data));
        // A frequency change is sent to the device, redrawn and re-checked for the save label, in
        // that order.
        updateEQ(true);
        updateChartData();
        updateSaveButtonText();
    }

    private void showEqEditDialog(int bandIndex) {
        // Computes how far the band table is scrolled as a 0..1 fraction to hand to the dialog.
        // For example, inner width 1200, viewport 400 and scrollX 400 give maxScroll 800 and a
        // ratio of 0.5.
        HorizontalScrollView hsv = findViewById(R.id.eq_hsv);
        float scrollRatio = 0f;
        if (hsv != null) {
            int maxScroll = 0;
            View inner = hsv.getChildAt(0);
            if (inner != null) {
                maxScroll = inner.getWidth() - hsv.getWidth();
            }
            // A table that fits the screen has maxScroll of zero or less, and the ratio stays 0
            // instead of dividing by it.
            if (maxScroll > 0) {
                scrollRatio = Math.min(1f, Math.max(0f, (float) hsv.getScrollX() / maxScroll));
            }
        }

        EQGainEditDialog.OnConfirmAllListener onConfirm =
                (newFreqs, newQs, newGains, newFilterTypes) -> {
                    // Copies into the existing arrays instead of replacing them, so the dialog's
                    // arrays must have at least band_count entries.
                    System.arraycopy(newFreqs, 0, freqs, 0, band_count);
                    System.arraycopy(newQs, 0, qs, 0, band_count);
                    System.arraycopy(newFilterTypes, 0, filterTypes, 0, band_count);
                    freqControlView.setFreqs(freqs);
                    qControlView.setQs(qs);
                    filterValueView.setTypeValues(filterTypes);
                    // Gains are not copied directly: they go into the gain view, and onGainChanged
                    // then lets updateEQ read them back, send them and redraw.
                    gainControlView.setGains(newGains);
                    onGainChanged(newGains);
                };

        EQGainEditDialog dialog = new EQGainEditDialog(
                this, band_count,
                freqs, qs, gains, filterTypes,
                scrollRatio,
                bandIndex,
                onConfirm);
        // Live edits run the same handler as confirm, so each change in the dialog is already sent
        // to the device before it is confirmed.
        dialog.setOnLiveChangeListener(onConfirm::onConfirm);
        dialog.show();
    }

    @Override
    public void onGainChanged(float[] data) {
        LogUtil.d("onGainChanged: " + Arrays.toString(data));
        // 同步更新增益管理数值视图
        gainValueView.setGains(data);
        updateEQ(true);
        updateChartData();
        updateSaveButtonText();
    }

    @Override
    public void onQControlUpdate(float[] data) {
        LogUtil.d("onQControlUpdate: " + Arrays.toString(data));
        updateEQ(true);
        updateChartData();
        updateSaveButtonText();
    }

    private void updateEQ(boolean isOpt) {
        // Arrays.copyOf trims longer view data to band_count and pads shorter data with zeros, so
        // the fields always have exactly band_count entries.
        freqs = Arrays.copyOf(freqControlView.getFreqControlData(), band_count);
        gains = Arrays.copyOf(gainControlView.getGains(), band_count);
        qs = Arrays.copyOf(qControlView.getQControlData(), band_count);
        eqOffset = getDacOffsetFromSeekbar();
        // With isOpt false the method only refreshes the fields; saveDah8972CurrentEq and the
        // already-selected start rely on that.
        if (isOpt) {
            if (schemeNo == 29) {
                MBEQParam[] mbeqParams = new MBEQParam[band_count];
                for (int i = 0; i < band_count; i++) {
                    mbeqParams[i] = new MBEQParam();
                    // This path rounds frequency to a whole number (1234.6 gives 1235) and passes
                    // the offset along with the bands, so it never reaches the separate gain write
                    // below.
                    mbeqParams[i].freq = Math.round(freqs[i]);
                    mbeqParams[i].gain = gains[i];
                    mbeqParams[i].q = qs[i];
                    mbeqParams[i].filter = filterTypes[i];
                }
                AdcEQAuditionHelper.audition("29", band_count,
                        eq_index, mbeqParams, eqOffset);
                return;
            }
            if (wpktDataSender == null) {
                return;
            }
            // Each band becomes a map with the keys gain, freq, q and filterTypes for the sender.
            List<Map<String, Object>> paramsList = new ArrayList<>();
            for (int j = 0; j < band_count; j++) {
                Map<String, Object> param = new HashMap<>();
                param.put("gain", gains[j]);
                param.put("freq", freqs[j]);
                param.put("q", qs[j]);
                param.put("filterTypes", filterTypes[j]);
                paramsList.add(param);
            }

            wpktDataSender.sendAdcEqBands(paramsList, eq_index, false);
            // The offset is truncated to int and stored as the shared gain that initView reads on
            // the next open, then written to the device.
            AppManager.getInstance().setSharedKtAdcGainDb((int) eqOffset);
            wpktDataSender.writeAdcGainDb((int) eqOffset);
        }
    }

    // ============================================
    // 保存 EQ
    // ============================================

    private void saveEQClick() {
        // Edited parameters go to a cloud custom preset; unchanged ones are written to the device
        // flash as they are.
        if (isEQDataModified()) {
            saveToCustom();
        } else {
            // 未修改，保存到设备
            if(eq_source == 2 && eq_index == 0){
                TipDialog.show("请先设置EQ后保存", WaitDialog.TYPE.ERROR);
                return;
            }
            saveEQ2Flash();
        }
    }

    private void saveToCustom() {
        String[] customAdcEQ = AppManager.getInstance().getAllCustomAdcEqNames();
        int[] customAdcEqID = AppManager.getInstance().getAllCustomAdcEqID();
        int[] customAdcEQTags = AppManager.getInstance().getAllCustomAdcEQTags();

        // At most 19 existing names get an extra add-new entry appended, so the menu shows at most
        // 20 items; a full list has no add entry.
        if (customAdcEQ.length <= 19) {
            customAdcEQ = Arrays.copyOf(customAdcEQ, customAdcEQ.length + 1);
            customAdcEQ[customAdcEQ.length - 1] = getString(R.string.device_eq_add_custom);
        }
        final String[] finalCustomAdcEQ = customAdcEQ;
        BottomMenu.show(getString(R.string.save_custom_eq_title),
                        getString(R.string.save_custom_eq_hints), finalCustomAdcEQ)
                .setOnMenuItemClickListener((baseDialog, text, which) -> {
                    // Both index and text are checked so that, when no add entry was appended, the
                    // last real preset is not taken for a new one unless its name equals the add
                    // label.
                    if (which == finalCustomAdcEQ.length - 1 &&
                            getString(R.string.device_eq_add_custom).equals(text.toString())) {
                        showRenameDialog(0, 0, getString(R.string.device_eq_add_custom));
                    } else {
                        // Relies on the name, id and tag arrays from AppManager sharing order and
                        // length, since the menu index selects from all three.
                        showRenameDialog(customAdcEqID[which], customAdcEQTags[which], text.toString());
                    }
                    return false;
                })
                .setCancelButton(getString(R.string.cancel),
                        (OnBottomMenuButtonClickListener<BottomMenu>) (menu, v) -> {
                            menu.dismiss();
                            return false;
                        });
    }

    /**
     * A non-zero tag updates the existing cloud record with this id; zero uploads a new
     * one.
     */
    private void showRenameDialog(int id, int tag, String defaultName) {
        // The input starts with the given name. An empty input, no connected device on a non-29
        // scheme, or no stored product info keeps the dialog open with an error.
        InputDialog dialog = new InputDialog(
                getString(R.string.rename_eq_title),
                getString(R.string.rename_eq_hints),
                getString(R.string.ok),
                getString(R.string.cancel),
                defaultName
        );
        dialog.setCancelable(false);
        dialog.setOkButton(new OnInputDialogButtonClickListener<InputDialog>() {
            @Override
            public boolean onClick(InputDialog baseDialog, View v, String inputStr) {
                if (inputStr == null || inputStr.isEmpty()) {
                    TipDialog.show(getString(R.string.rename_eq_error), WaitDialog.TYPE.ERROR);
                    return true;
                } else {
                    Map<String, Object> map = new HashMap<>();
                    MBDevice device = MBDeviceManager.getInstance().getConnectedDevice();
                    if (schemeNo != 29 && device == null) {
                        TipDialog.show(getString(R.string.device_content_status), WaitDialog.TYPE.ERROR);
                        return true;
                    }
                    ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
                    if (productInfo == null) {
                        TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                        return true;
                    }
                    // Product and vendor ids go to the cloud in the hex form returned by
                    // convertDecimalToHex.
                    map.put("pid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getProductId())));
                    map.put("vid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getVendorId())));
                    // The arrays are put in the map by reference, so the upload sends whatever the
                    // fields hold when the request is built.
                    map.put("freqs", freqs);
                    map.put("qs", qs);
                    map.put("gains", gains);
                    map.put("filterTypes", filterTypes);
                    map.put("offset", eqOffset);
                    // The same typed name is used for both the Chinese and English fields.
                    map.put("eqNameCn", inputStr);
                    map.put("eqNameEn", inputStr);
                    if (tag != 0) {
                        map.put("id", id);
                        CloudEQAPI.getInstance().updataAdcCustomEQ(map, new OnCloudListener<CustomEQDataRes>() {
                            @Override
                            public void onCloudResponse(CustomEQDataRes response) {
                                if (response.getCode() == 0) {
                                    // An update keeps the existing tag, so saveEQ targets the same
                                    // slot; an upload uses the tag returned by the server.
                                    saveEQ(tag, inputStr);
                                    TipDialog.show(response.getMsg(), WaitDialog.TYPE.SUCCESS);
                                } else {
                                    TipDialog.show(response.getMsg(), WaitDialog.TYPE.ERROR);
                                }
                            }

                            @Override
                            public void onCloudError(int errorCode, String errorMessage) {
                                TipDialog.show(errorMessage, WaitDialog.TYPE.ERROR);
                            }
                        });
                    } else {
                        CloudEQAPI.getInstance().uploadAdcCustomEQ(map, new OnCloudListener<CustomEQDataRes>() {
                            @Override
                            public void onCloudResponse(CustomEQDataRes response) {
                                if (response.getCode() == 0) {
                                    saveEQ(response.getData().getTag(), inputStr);
                                    TipDialog.show(response.getMsg(), WaitDialog.TYPE.SUCCESS);
                                } else {
                                    TipDialog.show(response.getMsg(), WaitDialog.TYPE.ERROR);
                                }
                            }

                            @Override
                            public void onCloudError(int errorCode, String errorMessage) {
                                TipDialog.show(errorMessage, WaitDialog.TYPE.ERROR);
                            }
                        });
                    }

                    // Returning false lets the input dialog close while the cloud request is still
                    // running; the result is shown later by a tip.
                    return false;
                }
            }
        });
        dialog.show();
    }


    private void saveDah8972CurrentEq() {
        // Refreshes the fields from the views without sending, then hands the full band set and
        // offset to auditionAndSave in one call.
        updateEQ(false);
        MBEQParam[] mbeqParams = new MBEQParam[band_count];
        for (int i = 0; i < band_count; i++) {
            mbeqParams[i] = new MBEQParam();
            // Frequencies are rounded to whole numbers for this path, the same as in updateEQ.
            mbeqParams[i].freq = Math.round(freqs[i]);
            mbeqParams[i].gain = gains[i];
            mbeqParams[i].q = qs[i];
            mbeqParams[i].filter = filterTypes[i];
        }
        AdcEQAuditionHelper.auditionAndSave("29", band_count,
                eq_index, mbeqParams, eqOffset);
    }

    private void saveEQ(int tag, String name) {
        // The preset slot becomes the cloud tag before writing, so the device, the current tag and
        // the audition tag all refer to the same preset.
        eq_index = tag;
        if (schemeNo == 29) {
            saveDah8972CurrentEq();
        } else {
            // For non-29 schemes the bands are re-sent to the new slot before saveToFlash, because
            // the earlier sends targeted the old eq_index.
            updateEQ(true);
            wpktDataSender.saveToFlash();
        }
        AppManager.getInstance().setCurrentAdcEQTag(eq_index);
        AppManager.getInstance().setAuditionAdcEQTag(eq_index);
        // Posted to the UI thread because this runs from a cloud callback.
        runOnUiThread(() -> TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS));
        // Finishes the screen before broadcasting the database change, so other screens reload the
        // preset list.
        finish();
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
    }

    private void saveEQ2Flash() {
        // The index is captured before any dialog can run, so the tags stored below refer to the
        // slot that is flashed.
        int flashEqIndex = this.eq_index;
        // Sources 3 and 4 are first added as a new custom preset (tag 0) instead of being
        // flashed directly.
        boolean needAddCustom = (eq_source == 3 || eq_source == 4);

        if (needAddCustom) {
            MessageDialog.show("是否保存到设备，并添加为自定义音效？", null, getString(R.string.sure), getString(R.string.cancel))
                    .setOkButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                        @Override
                        public boolean onClick(MessageDialog baseDialog, View v) {
                            // Passes tag 0 to showRenameDialog, so the preset is uploaded as a new
                            // custom entry rather than updating record eq_id.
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
            if (schemeNo == 29) {
                saveDah8972CurrentEq();
            } else {
                // Non-29 schemes flash without re-sending bands; every edit and the initial
                // audition have already sent them through updateEQ.
                wpktDataSender.saveToFlash();
            }
            AppManager.getInstance().setCurrentAdcEQTag(flashEqIndex);
            AppManager.getInstance().setAuditionAdcEQTag(flashEqIndex);
            runOnUiThread(() -> TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS));
            // Unlike saveEQ, this path leaves the screen open after broadcasting the update.
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
        }
    }

    // ============================================
    // 双场景返回按钮处理
    // ============================================

    private boolean hasUnsavedChanges() {
        // A preset that was not active on entry counts as unsaved even without edits, because
        // initView already auditioned it on the device.
        return isEQDataModified() || !isAlreadySelected;
    }

    private void handleBackTapped() {
        // With nothing to keep the screen closes directly; otherwise the dialog offers save as
        // custom, go back without saving (shown in the destructive color) or stay.
        if (!hasUnsavedChanges()) {
            finish();
            return;
        }
        MessageDialog.show(
                        getString(R.string.eq_unsaved_back_title),
                        getString(R.string.eq_unsaved_back_message),
                        getString(R.string.kt1213_add_custom_title),
                        getString(R.string.cancel))
                .setButtonOrientation(LinearLayout.VERTICAL)
                .setOkButton((baseDialog, v) -> {
                    saveToCustom();
                    return false;
                })
                .setOtherTextInfo(new TextInfo().setFontColor(getColor(R.color.dialog_destructive)))
                .setOtherButton(getString(R.string.eq_unsaved_back_goback), (baseDialog, v) -> {
                    discardChangesAndPop();
                    return false;
                })
                .setCancelButton((baseDialog, v) -> false);
    }

    @Override
    public void onBackPressed() {
        handleBackTapped();
    }

    /**
     * 丢弃当前修改，恢复初始 EQ 数据并返回
     */
    private void discardChangesAndPop() {
        // 恢复到初始 EQ 参数
        if (initialEQParams != null) {
            // Only as many bands are restored as both the baseline and band_count allow. A filter
            // of -1 becomes type 0, the same mapping isEQDataModified uses.
            int restoreBandCount = Math.min(initialEQParams.length, band_count);
            for (int i = 0; i < restoreBandCount; i++) {
                freqs[i] = initialEQParams[i].freq;
                gains[i] = initialEQParams[i].gain;
                qs[i] = initialEQParams[i].q;
                filterTypes[i] = initialEQParams[i].filter != -1 ? initialEQParams[i].filter : 0;
            }

            // 更新 EQ 视图
            freqControlView.setFreqs(freqs);
            gainControlView.setGains(gains);
            qControlView.setQs(qs);
        }

        // 恢复增益滑块位置
        int bestOffset = 0;
        // Uses the same offset-to-progress mapping as initView, applied to initialEQOffset; for
        // example, a baseline of 20 dB picks index 3 (18 dB).
        if (schemeNo == 29) {
            bestOffset = Math.max(0, Math.min(12, Math.round(initialEQOffset + 8f)));
        } else {
            int[] offsets = {0, 6, 12, 18, 24, 30};
            float minDiff = Float.MAX_VALUE;
            for (int i = 0; i < offsets.length; i++) {
                float diff = Math.abs(initialEQOffset - offsets[i]);
                if (diff < minDiff) {
                    minDiff = diff;
                    bestOffset = i;
                }
            }
        }
        // The seekbar and views are restored first because updateEQ(true) reads them back, so the
        // device gets the original parameters before the screen closes.
        dacOffsetSeekbar.setProgress(bestOffset);

        // 恢复到初始数据后，发送给 MIC 应用
        updateEQ(true);

        finish();
    }


    // ============================================
    // SeekBar 监听
    // ============================================

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // While the global-gain seekbar moves, only eqOffset, the label and the curve change; the
        // device write waits for onStopTrackingTouch.
        int id =  seekBar.getId();
        if (id == R.id.sb_global_gain) {
            eqOffset = getDacOffsetFromSeekbar();
            updateGainValueLabel();
            updateChartData();
        } else {
            // Any other seekbar using this listener sends to the device on each step.
            updateEQ(true);
            updateChartData();
        }
        // Runs for both branches so the save label follows each slider step.
        updateSaveButtonText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        LogUtil.d("onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // On release, scheme 29 re-sends all bands with the new offset, while other schemes write
        // only the gain value.
        LogUtil.d("onStopTrackingTouch");
        int id =  seekBar.getId();
        if (id == R.id.sb_global_gain) {
            eqOffset = getDacOffsetFromSeekbar();
            updateGainValueLabel();
            if (schemeNo == 29) {
                updateEQ(true);
            } else {
                updateDACOnly();
            }
        } else {
            updateEQ(true);
        }
    }

    /**
     * EventBus delivers device events here after the register call in initView.
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        switch (event.what) {
            case DeviceEvent.EVENT_DEVICE_CONNECTED:
                LogUtil.d("app EVENT_DEVICE_CONNECTED");
                MBDevice device = (MBDevice) event.data1;
                // The connected device is cast from the event but not used; only the state tips
                // are closed.
                closeStateTips();
                break;
            case DeviceEvent.EVENT_DEVICE_DETACHED:
            case DeviceEvent.EVENT_DEVICE_CONNECT_FAILED:
                // Device loss or a failed connection closes the screen on the UI thread, skipping
                // it if the activity is already finishing or destroyed.
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) finish();
                });
                break;
            case DeviceEvent.EVENT_USER_CHANGED:
                userid = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
                initData();
                break;

            case DeviceEvent.EVENT_DEVICE_WRITE_RESULT:
                // The event's first data field carries the command code and its result field the
                // status.
                doWriteResult((int) event.data1, event.result);
                break;
            case DeviceEvent.EVENT_DEVICE_READ_RESULT:
                doReadResult((int) event.data1, event.result, (byte[]) event.data2);
                break;
        }
    }

    private void doWriteResult(int cmd, int result) {
        // Only command 1 is handled: status 0 tells other screens to update the EQ name and shows
        // success, and any other status shows failure.
        if (cmd == 1) {
            if (result == 0) {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_UPDATE_EQNAME));
                TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);
            } else {
                TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
            }
        }
    }

    private void doReadResult(int cmd, int result, byte[] response) {
    }

    @Override
    public void initData() {
    }

    @Override
    protected boolean isDeviceScoped() {
        return true;
    }

    @Override
    public void onClick(View v) {

    }

    private void updateDACOnly() {
        // Truncates the offset to int, stores it as the shared gain and writes it to the device,
        // leaving the bands untouched.
        float offset = getDacOffsetFromSeekbar();
        AppManager.getInstance().setSharedKtAdcGainDb((int) offset);
        WPKTDataSender.getInstance().writeAdcGainDb((int) offset);
    }

    private boolean isEQDataModified() {
        LogUtil.d("开始对比 EQ 数据...");

        // With no baseline, nothing is reported as modified.
        if (initialEQParams == null) {
            LogUtil.d("initialEQParams 为 null，认为未修改");
            return false;
        }

        // Compares only as many bands as every array holds, so arrays of different lengths cannot
        // cause an out-of-range read.
        int compareCount = Math.min(initialEQParams.length, band_count);
        compareCount = Math.min(compareCount, freqs.length);
        compareCount = Math.min(compareCount, Math.min(gains.length, qs.length));
        compareCount = Math.min(compareCount, filterTypes.length);

        boolean isModified = false;
        for (int i = 0; i < compareCount; i++) {
            // A 0.001 tolerance absorbs float noise: a gain of 3.0 against 3.0005 is not a change,
            // but 3.0 against 3.01 is.
            boolean freqChanged = Math.abs(initialEQParams[i].freq - freqs[i]) > 0.001f;
            boolean gainChanged = Math.abs(initialEQParams[i].gain - gains[i]) > 0.001f;
            boolean qChanged = Math.abs(initialEQParams[i].q - qs[i]) > 0.001f;
            // A stored filter of -1 is treated as type 0, so a normalized default does not count
            // as an edit.
            int initFilter = initialEQParams[i].filter != -1 ? initialEQParams[i].filter : 0;
            boolean filterChanged = initFilter != filterTypes[i];
            if (freqChanged || gainChanged || qChanged || filterChanged) {
                isModified = true;
            }
        }

        // The global offset is compared too, so moving only the gain slider turns the button into
        // a save-as-custom action.
        if (Math.abs(initialEQOffset - eqOffset) > 0.001f) {
            isModified = true;
        }

        LogUtil.d("EQ 数据对比结束，是否修改: " + isModified);
        return isModified;
    }

    // ============================================
    // 在线分享
    // ============================================

    public void shareEQToOnline(String imageUrl) {
        // This flag stops a second share dialog from opening; the dismiss callback clears it.
        if (shareDialogShowing) return;
        shareDialogShowing = true;

        MessageDialog dialog = MessageDialog.show(
                getString(R.string.device_eq_share_online),
                getString(R.string.device_eq_share_tips),
                getString(R.string.sure),
                getString(R.string.cancel)
        ).setMaxWidth(getResources().getDimensionPixelSize(R.dimen.dp_400));

        dialog.setDialogLifecycleCallback(new DialogLifecycleCallback<MessageDialog>() {
            @Override
            public void onDismiss(MessageDialog dialog) {
                shareDialogShowing = false;
            }
        });
        dialog.setCustomView(new OnBindView<MessageDialog>(R.layout.device_eq_share_set) {
            @Override
            public void onBind(MessageDialog dialog, View v) {
                ClearEditText titleEditText = v.findViewById(R.id.device_eq_share_title);
                ClearEditText commentEditText = v.findViewById(R.id.device_eq_description);
                // The pattern matches any text, so the input filter lets every character through.
                titleEditText.setInputRegex("^[\\s\\S]*$");
                commentEditText.setInputRegex("^[\\s\\S]*$");

                TextView wordCountText = v.findViewById(R.id.device_eq_word_count);
                // The description limit is 100 characters for Chinese and 200 otherwise.
                int maxLength = LanguageManager.isChineseLang() ? 100 : 200;

                addTextWatcher(commentEditText, wordCountText, maxLength);

                dialog.setOkButtonClickListener((baseDialog, tv) -> {
                    String title = titleEditText.getText().toString().trim();
                    String comment = commentEditText.getText().toString().trim();

                    // Either a title or a description is enough; only both empty is rejected, and
                    // returning true keeps the dialog open.
                    if (title.isEmpty() && comment.isEmpty()) {
                        TipDialog.show(getString(R.string.device_normal_eq_name_empty),
                                WaitDialog.TYPE.ERROR);
                        return true;
                    } else {
                        shareEQUpload(imageUrl, title, comment);
                        return false;
                    }
                });

                dialog.setCancelButtonClickListener((baseDialog, tv) -> false);
            }
        });
    }

    private void shareEQUpload(String imageUrl, String title, String description) {
        // Sends the same band arrays and offset as a custom save, plus the title, description and
        // uploaded image URL.
        Map<String, Object> map = new HashMap<>();
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo == null) {
            TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
            return;
        }
        map.put("pid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getProductId())));
        map.put("vid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getVendorId())));
        map.put("title", title);
        map.put("description", description);
        map.put("img", imageUrl);
        map.put("freqs", freqs);
        map.put("qs", qs);
        map.put("filterTypes", filterTypes);
        map.put("gains", gains);
        map.put("offset", eqOffset);
        CloudEQAPI.getInstance().uploadAdcShareEQ(map, new OnCloudListener<CustomEQDataRes>() {
            @Override
            public void onCloudResponse(CustomEQDataRes response) {
                if (response.getCode() != 0) {
                    TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
                    return;
                }
                TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);
                // On success, other screens are told the shared list changed.
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_SHARE_EQ_UPDATED));
            }

            @Override
            public void onCloudError(int errorCode, String errorMessage) {
                TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
            }
        });
    }

    /**
     * Guards for the share flow: isSharing spans the image upload, and shareDialogShowing spans
     * the share dialog.
     */
    private boolean isSharing = false;
    private boolean shareDialogShowing = false;

    private File saveBitmapToFile(Bitmap bitmap) {
        try {
            int targetSize = getResources().getDimensionPixelSize(R.dimen.dp_100);
            // Scales to a square of the dp_100 size, so a non-square chart image gets stretched.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetSize, targetSize, true);

            // The timestamp in the file name gives each share its own cache file.
            File file = new File(getCacheDir(), "temp_chart_" + System.currentTimeMillis() + ".png");
            FileOutputStream fos = new FileOutputStream(file);
            // The quality argument has no effect on PNG, which is lossless.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            scaledBitmap.recycle();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            // Any write failure returns null after printing the stack trace.
            return null;
        }
    }

    private void addTextWatcher(ClearEditText editText, TextView wordCountText, int maxLength) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int currentLength = s.length();
                // The counter shows the raw length first, such as 101/100. The setText below fires
                // this method again with exactly maxLength, which ends the cut.
                wordCountText.setText(currentLength + "/" + maxLength);
                if (currentLength > maxLength) {
                    // Cuts the text to maxLength and puts the cursor at the end.
                    editText.setText(s.subSequence(0, maxLength));
                    editText.setSelection(maxLength);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private Bitmap generateChartBitmap(CustomLineChartView customLineChart) {
        int sourceWidth = customLineChart.getWidth();
        int sourceHeight = customLineChart.getHeight();

        // A chart that has not been laid out yet is drawn as if it were 500x500.
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            sourceWidth = 500;
            sourceHeight = 500;
        }

        // Fits the image within 1000x1000 without enlarging it. For example, 1200x600 gives ratios
        // 0.833 and 1.667, so 0.833 and a 1000x500 bitmap; 400x300 gives ratios above 1, capped to
        // 1, so 400x300.
        float widthRatio = 1000f / sourceWidth;
        float heightRatio = 1000f / sourceHeight;
        float scaleRatio = Math.min(widthRatio, heightRatio);
        scaleRatio = Math.min(scaleRatio, 1f);
        int scaledWidth = Math.round(sourceWidth * scaleRatio);
        int scaledHeight = Math.round(sourceHeight * scaleRatio);

        Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas is scaled so the view's normal drawing fills the smaller bitmap.
        canvas.scale(scaleRatio, scaleRatio);
        customLineChart.draw(canvas);
        return bitmap;
    }

    private void updateSaveButtonText() {
        // Relies on the fields being current, so callers run it after updateEQ or updateChartData.
        boolean eqModified = isEQDataModified();
        if (eqModified) {
            btnSave.setText(R.string.save);
        } else {
            btnSave.setText(R.string.save_to_device);
        }
    }

    private float getDacOffsetFromSeekbar() {
        int progress = dacOffsetSeekbar.getProgress();
        if (schemeNo == 29) {
            // Scheme 29 maps progress straight to dB: 0 gives -8, 8 gives 0 and 12 gives +4.
            return progress - 8;
        } else {
            // Other schemes map progress 0..5 to 0, 6, 12, 18, 24 and 30 dB; any progress outside
            // the table gives 0.
            int[] offsets = {0, 6, 12, 18, 24, 30};
            if (progress >= 0 && progress < offsets.length) {
                return offsets[progress];
            }
            return 0;
        }
    }

    private String formatGain(float gainDB, boolean showDB) {
        // Only positive values get a plus sign, so 0 prints as 0 and -8 prints as -8.
        String sign = gainDB > 0 ? "+" : "";
        String text;
        // Both configured steps are at least 1, so values print rounded, such as 4 as +4dB; a step
        // below 1 would switch to one decimal.
        if (dacStep < 1.0f) {
            text = String.format(Locale.US, "%.1f", gainDB);
        } else {
            text = String.valueOf(Math.round(gainDB));
        }
        return sign + text + (showDB ? "dB" : "");
    }

    private void updateGainValueLabel() {
        // Guarded because the seekbar listener can fire before this view is looked up in initView.
        if (tvGainValue != null) {
            tvGainValue.setText(formatGain(eqOffset, true));
        }
    }

    private void readAdcGainFromMic() {
        wpktDataSender.readAdcGainDb(new WPKTDataSender.OnAdcGainDbReadListener() {
            @Override
            public void onAdcGainDbRead(int gainDb) {
                // Only an exact match against the six steps moves the slider; any other reading,
                // such as 10, leaves it at index 0 while eqOffset still takes the raw value.
                final int[] offsets = {0, 6, 12, 18, 24, 30};
                // 未匹配到档位时使用第一档
                int bestIndex = 0;
                for (int i = 0; i < offsets.length; i++) {
                    if (offsets[i] == gainDb) {
                        bestIndex = i;
                        break;
                    }
                }
                final int progress = bestIndex;
                final float newOffset = gainDb;
                runOnUiThread(() -> {
                    // The progress is set before eqOffset is assigned, because setProgress can
                    // fire onProgressChanged, which would overwrite eqOffset with the seekbar
                    // value.
                    dacOffsetSeekbar.setProgress(progress);
                    eqOffset = newOffset;
                    // The value read from the device becomes the new baseline, so the device's own
                    // gain does not count as an unsaved edit.
                    initialEQOffset = newOffset;
                    updateChartData();
                    updateSaveButtonText();
                });
            }
        });
    }
}
