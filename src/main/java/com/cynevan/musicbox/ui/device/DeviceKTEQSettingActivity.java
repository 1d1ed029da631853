/*
 * Runs the screen for editing a multi-band parametric EQ on the connected device. It reads the
 * band parameters, global offset and context from the launching Intent and normalizes them into
 * per-band arrays. It shows these in frequency, Q, gain and filter-type table views, plus a global
 * gain seekbar. Each edit goes through updateEQ, which copies the view values back into the arrays
 * and can send bands and DAC gain through WPKTDataSender; updateChartData then redraws the
 * response curve and updateSaveButtonText relabels the save button. Saving writes to flash
 * directly, or, when values differ from the entry snapshot, uploads a custom EQ first; sharing
 * uploads a chart image and then the EQ. EventBus is registered in initView and unregistered in
 * onDestroy.
 */
package com.cynevan.musicbox.ui.device;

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
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The table views call back into this activity through the listener interfaces. The per-band
 * arrays below are the copy that is compared, saved and uploaded, while the views hold the values
 * being edited.
 */
public class DeviceKTEQSettingActivity extends BaseActivity implements FreqControlView.OnFreqControlListener, QControlView.OnQControlListener, GainControlView.OnGainChangeListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener  {
    
    /**
     * Slot index given to sendEqBands; saveEQ replaces it with the cloud tag before sending and
     * saving to flash.
     */
    private int eq_index = 0;
    /**
     * When false, initView pushes the EQ to the device on entry, and hasUnsavedChanges treats the
     * screen as unsaved even with no edits.
     */
    private boolean isAlreadySelected;//是否已被选中
    private WPKTDataSender wpktDataSender;
    private String userid;
    
    private FreqControlView freqControlView;
    private GainValueView gainValueView;
    private GainControlView gainControlView;
    private QControlView qControlView;
    private String eq_name = null;

    /**
     * Sample rate in Hz used both to design each biquad and to evaluate the summed frequency
     * response.
     */
    private int FS = 96000; // 采样率
    /**
     * Global DAC offset in dB; updateChartData and updateEQ re-read it from the seekbar, so the
     * seekbar is its source.
     */
    private float eqOffset = 0.0f; // 当前eq的dac偏移
    /**
     * The default length of 5 is replaced in initView by arrays sized to the normalized band
     * count.
     */
    private float[] freqs = new float[5];
    private float[] gains = new float[5];
    private float[] qs = new float[5];
    /**
     * Unlike freqs, gains and qs, this array is never re-read from a view; the filter view and the
     * edit dialog write into it in place.
     */
    private int[] filterTypes = new int[5];

    //是否修改
    private final boolean isEQModified = false;
    // 初始数据：进入时的数据
    private MBEQParam[] initialEQParams;
    private Float initialEQOffset = 0.0f;

    private SeekBar dacOffsetSeekbar;
    private TextView tvGainValue;
    /**
     * Seekbar mapping: offset = dacMin + progress * dacStep, with progress in 0..dacCount.
     */
    private float dacMin;
    private float dacMax;
    private float dacStep;
    private int dacCount;
    private List<DeviceEQItem> eqItems = new ArrayList<>();
    private String eq_name_cn = "";
    private String eq_name_en = "";
    private int eq_id = 0;
    /**
     * Launch source code; values 2, 3 and 4 change what an unmodified save does in saveEQClick and
     * saveEQ2Flash.
     */
    private int eq_source = 0;
    private int band_count = 5;


    private CustomLineChartView lineChart;
    private ShapeButton btnSave;
    private WPFilterTypeView filterValueView;
    @Override
    public int getLayoutID()
    {
        return R.layout.device_kt_eq_setting_activity;
    }


    
    /**
     * The steps run in a fixed order. The params are normalized before the arrays are sized, the
     * arrays are filled before the views receive them, and the seekbar range is set before its
     * progress. EventBus is registered before the first updateEQ.
     */
    @Override
    public void initView() {
        wpktDataSender = WPKTDataSender.getInstance();
        Intent intent = getIntent();
        isAlreadySelected = intent.getBooleanExtra("is_already_selected", false);
        eq_id = intent.getIntExtra("eq_id", 0);
        eq_index = intent.getIntExtra("eq_index",0);
        eq_source = intent.getIntExtra("eq_source",0);
        eq_name = intent.getStringExtra("eq_name");
        eq_name_cn = intent.getStringExtra("eq_name_cn");
        eq_name_en = intent.getStringExtra("eq_name_en");
        eqOffset = intent.getFloatExtra("eq_offset",0.0f);
        band_count = intent.getIntExtra("band_count",5);
        // The scheme number is passed to the normalizer as a string and also selects the DAC range
        // further down; it defaults to 17 when the extra is missing.
        int scheme = intent.getIntExtra("SchemeNo", 17);
        String paramsJson = intent.getStringExtra("eq_params");
        initialEQOffset = eqOffset;
        // A missing "eq_params" extra yields a null array, which is handed to the normalizer
        // unchanged.
        MBEQParam[] eqParams = paramsJson != null ? new Gson().fromJson(paramsJson, MBEQParam[].class) : null;
        initialEQParams = EQParamNormalizer.normalize(eqParams, String.valueOf(scheme), band_count);
        // band_count is reset to the normalized length, so all arrays and views use it even if the
        // "band_count" extra disagreed.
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
        String eq_items_json = getIntent().getStringExtra("eq_items");
        if (eq_items_json != null && !eq_items_json.isEmpty()) {
            eqItems = Arrays.asList(new Gson().fromJson(eq_items_json, DeviceEQItem[].class));
        }
        boolean isCN = LanguageManager.isChineseLang();
        titleBar = findViewById(R.id.titlebar);
        titleBar.setRightIcon(R.drawable.ic_share);
        if (eq_name != null){
            titleBar.setTitle(isCN ? eq_name_cn:eq_name_en);
        }
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onRightClick(TitleBar titleBar) {
                // Fast repeat taps and a share already in progress are ignored; isSharing is
                // cleared in both upload callbacks.
                if(ClicksUtil.isFastClick()|| isSharing) return;
                isSharing = true;
                // 分享到在线EQ
                // 显示"请稍后"弹窗
                WaitDialog.show(getString(R.string.please_wait));
                // The chart is captured at its on-screen size, then scaled to a dp_100 square PNG
                // in the cache directory before upload.
                Bitmap combinedBitmap = generateChartBitmap(lineChart);
                File combinedImageFile = saveBitmapToFile(combinedBitmap);
                CloudEQAPI.getInstance().uploadEQImage(combinedImageFile, new OnCloudListener<UploadPictureRes>() {
                    @Override
                    public void onCloudResponse(UploadPictureRes res) {
                        isSharing = false;
                        WaitDialog.dismiss();
                        // The returned image URL is carried into the share dialog and then into
                        // the share upload.
                        shareEQToOnline(res.data.url);
                    }

                    @Override
                    public void onCloudError(int code, String msg) {
                        isSharing = false;
                        WaitDialog.dismiss();
                        TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                    }
                });
            }

            @Override
            public void onLeftClick(TitleBar titleBar) {
                // 检查是否有数据修改
                handleBackTapped();
            }
        });




        freqControlView = findViewById(R.id.view_freq_control);
        qControlView = findViewById(R.id.view_q_control);
        gainValueView = findViewById(R.id.view_gain_value);
        filterValueView = findViewById(R.id.view_filter_value);
        
        filterValueView.initTypes(this, band_count, filterTypes);
        // The listener writes the new type into filterTypes in place, then sends the EQ, redraws
        // and relabels, in the same order as the other edit callbacks.
        filterValueView.setOnTypeChangedListener((index, type) -> {
            filterTypes[index] = type;
            updateEQ(true);
            updateChartData();
            updateSaveButtonText();
        });

        freqControlView.setOnBandCellClickListener(this::showEqEditDialog);
        qControlView.setOnBandCellClickListener(this::showEqEditDialog);
        gainValueView.setOnBandCellClickListener(this::showEqEditDialog);
        filterValueView.setOnBandCellClickListener(this::showEqEditDialog);
        // Header label clicks open the dialog with a fixed initialTab: -1 for gain and 0 for the
        // frequency, Q and filter rows.
        gainValueView.setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_gain).setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_freq).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_q).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_filter).setOnClickListener(v -> showEqEditDialog(0));



        // Created in code rather than taken from the layout; it still holds the gain state that
        // updateEQ and updateChartData read.
        gainControlView = new GainControlView(this);
        dacOffsetSeekbar = findViewById(R.id.sb_global_gain);
        lineChart = findViewById(R.id.custom_eq_chart);
        lineChart.setBackgroundResource(R.drawable.round_back_8dp);
        tvGainValue = findViewById(R.id.tv_gain_value);

        // 初始化全局增益滑块范围
        if (scheme == 19 || scheme == 23 || scheme == 30) {
            dacMin = -12f; dacMax = 0f;
        } else {
            // 默认范围
            dacMin = -6f; dacMax = 3f;
        }
        ((TextView) findViewById(R.id.tv_gain_min)).setText(formatGain(dacMin, false));
        ((TextView) findViewById(R.id.tv_gain_max)).setText(formatGain(dacMax, false));
        dacStep = 0.1f;
        // For -6..+3 this gives 9 / 0.1 = 90 steps, and for -12..0 it gives 120; Math.round
        // absorbs float error such as 89.99999.
        dacCount = Math.round((dacMax - dacMin) / dacStep);
        dacOffsetSeekbar.setMax(dacCount);

        btnSave = findViewById(R.id.save_eq_btn);
        btnSave.setOnClickListener(v -> saveEQClick());
        btnSave.setEnabled(true);
        btnSave.setBackgroundResource(R.drawable.rounded_button_background_solid);
        
        // 设置监听器
        freqControlView.setOnFreqControlListener(this);
        qControlView.setOnQControlListener(this);
        gainControlView.setOnGainChangeListener(this);
        dacOffsetSeekbar.setOnSeekBarChangeListener(this);

        freqControlView.setBandCount(band_count);
        gainControlView.setBandCount(band_count);
        qControlView.setBandCount(band_count);
        gainValueView.setBandCount(band_count);

        BandIndexView bandIndexView = findViewById(R.id.view_band_index);
        bandIndexView.setBandCount(band_count);

        // 统一表格滚动：绑定 HSV + 指示器 + 所有表格单元格视图
        EQHorizontalScrollView eqHsv = findViewById(R.id.eq_hsv);
        View eqIndicator = findViewById(R.id.eq_scroll_indicator);
        View eqThumb = findViewById(R.id.eq_scroll_thumb);
        // Binds one horizontal scroll view, its indicator and thumb, and every column view, so
        // that all table rows scroll and size together.
        EQTableUtils.bindTable(eqHsv, eqIndicator, eqThumb, band_count,
            new EQTableUtils.EQColumnResizable[] {
                bandIndexView, freqControlView, qControlView, gainValueView, filterValueView
            });
        runOnUiThread(() -> {
            freqControlView.setFreqs(freqs);
            gainControlView.setGains(gains);
            qControlView.setQs(qs);
            gainValueView.setGains(gains);
            filterValueView.setTypeValues(filterTypes);
        });
        // 根据初始偏移设置全局增益滑块进度
        int initialProgress = Math.round((eqOffset - dacMin) / dacStep);
        if(initialProgress < 0){
            initialProgress = 0;
        }
        if(initialProgress > dacCount){
            initialProgress = dacCount;
        }
        // The seekbar listener is already attached, so if this changes the progress it also runs
        // onProgressChanged.
        dacOffsetSeekbar.setProgress(initialProgress);
        updateGainValueLabel();



        
        // 初始化中线
        updateChartData();
        EventBus.getDefault().register(this);
        // A preset not yet selected on the device is sent now; an already selected one only has
        // its arrays synced from the views.
        if(!isAlreadySelected) {
            updateEQ(true);
        }else  {
            updateEQ(false);
        }
    }



    @Override
    protected boolean isDeviceScoped() {
        return true;
    }

    /**
     * Matches the register call in initView, so events stop reaching a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Plots the combined response of all valid bands on 1000 log-spaced points from 20 Hz to 20
     * kHz, read from the views rather than the arrays. The curve is shifted by the seekbar offset
     * minus 2 dB.
     */
    private void updateChartData() {
        // 同步最新的EQ参数到eqOffset
        float dacOffset = getDacOffsetFromSeekbar();
        eqOffset = dacOffset;

        float[] gainsData = gainControlView.getGains(); // 获取增益数据
        float[] freqsData = freqControlView.getFreqControlData(); // 同步更新频率
        float[] qsData = qControlView.getQControlData(); // 同步更新Q值

        // 生成频率点
        float[] freqPoints = generateFrequencyPoints(20f, 20000f, 1000);

        // 初始化 Y 值
        float[] yValues = new float[freqPoints.length];

        // 添加各个频段的传递函数
        List<Coeff> buffer = new ArrayList<>();
        // gainsData, qsData and filterTypes are indexed with the same i, so each must be at least
        // as long as freqsData.
        for (int i = 0; i < freqsData.length; i++) {
            // 检查频率和Q值是否有效，避免Fs=0或sqrt(负数)导致的NaN
            if (freqsData[i] <= 0 || qsData[i] <= 0 ||
                !Float.isFinite(freqsData[i]) || !Float.isFinite(qsData[i]) ||
                !Float.isFinite(gainsData[i])) {
                continue; // 跳过无效的频段参数
            }
            int filterType = filterTypes[i];
            // The scheme type is set to "KT" before every design call.
            BiquadDesign.setCurrentSchemeType("KT");
            // Gain and frequency are cast to int here, so a 2.7 dB gain is designed as 2 dB.
            buffer.add(BiquadDesign.getSectionsMatrixWithGain(
                    (int) gainsData[i], (int) freqsData[i], qsData[i],
                    filterType, false, FS));
        }
        // 若没有有效频段，直接画一条 偏移 - 2dB 的水平线
        if (buffer.isEmpty()) {
            // Example: with no valid bands and an offset of -1.0, the chart shows a flat line at
            // -3.0.
            Arrays.fill(yValues, dacOffset - 2f);
            lineChart.updateWithCombinedCurve(freqPoints, yValues);
            return;
        }

        // 使用多系数滤波器响应计算
        double[] freqResponse = FrequencyResponse.getFreqzn(buffer, FS, freqPoints);

        // 转换结果，减去 2dB，并确保数值有效
        for (int i = 0; i < freqPoints.length; i++) {
            // 检查响应值是否有效，避免NaN
            if (!Double.isFinite(freqResponse[i])) {
                yValues[i] = dacOffset - 2f; // 默认为0dB + 偏移
                continue;
            }
            yValues[i] = (float) freqResponse[i] + dacOffset - 2f; // 统一减2dB偏移
            // 偏移极小时视为 0
            if (Math.abs(dacOffset) < 0.01f) {
                dacOffset = 0f;
            }
        }

        // 更新图表
        lineChart.updateWithCombinedCurve(freqPoints, yValues);
    }

    /**
     * Spaces points evenly in log10. For 20..20000 with 1000 points, logStep = 3 / 999 ≈ 0.003, so
     * point 0 is 20 Hz and point 999 is 20 kHz. With numPoints of 1, the step is not a number and
     * so is the single point.
     */
    private float[] generateFrequencyPoints(float startFreq, float endFreq, int numPoints) {
        float[] freqPoints = new float[numPoints];
        float logStart = (float) Math.log10(startFreq);
        float logEnd = (float) Math.log10(endFreq);
        float logStep = (logEnd - logStart) / (numPoints - 1);
        
        for (int i = 0; i < numPoints; i++) {
            freqPoints[i] = (float) Math.pow(10, logStart + i * logStep);
        }
        return freqPoints;
    }

    @Override
    public void onFreqControlUpdate(float[] freqs) {
        // The argument is only logged; updateEQ re-reads the frequencies from the view itself.
        LogUtil.d("onFreqControlUpdate: " + Arrays.toString(freqs));
        updateEQ(true); // 同步更新所有相关控件
        updateChartData();
        updateSaveButtonText();
    }

    /**
     * Opens the combined edit dialog at the table's current horizontal position.
     */
    private void showEqEditDialog(int initialTab) {
        HorizontalScrollView hsv = findViewById(R.id.eq_hsv);
        float scrollFraction = 0f;
        if (hsv != null) {
            int contentWidth = hsv.getChildAt(0) != null ? hsv.getChildAt(0).getWidth() : 0;
            int maxScroll = contentWidth - hsv.getWidth();
            if (maxScroll > 0) {
                // Example: content 1200 px, viewport 400 px and scrollX 200 give 200 / 800 = 0.25.
                // This is clamped to 0..1 and stays 0 when nothing can scroll.
                scrollFraction = Math.min(1f, Math.max(0f, (float) hsv.getScrollX() / maxScroll));
            }
        }
        // Copies band_count entries of the dialog's frequencies, Qs and types into the existing
        // arrays and pushes them to the views. Gains go through onGainChanged, which sends the EQ,
        // redraws and relabels.
        EQGainEditDialog.OnConfirmAllListener normalListener = (f, q, g, t) -> {
            System.arraycopy(f, 0, freqs, 0, band_count);
            System.arraycopy(q, 0, qs, 0, band_count);
            System.arraycopy(t, 0, filterTypes, 0, band_count);
            freqControlView.setFreqs(freqs);
            qControlView.setQs(qs);
            filterValueView.setTypeValues(filterTypes);
            gainControlView.setGains(g);
            onGainChanged(g);
        };
        EQGainEditDialog dialog = new EQGainEditDialog(
                this, band_count,
                freqs, qs, gains, filterTypes,
                scrollFraction, initialTab,
                normalListener);
        // Live changes reuse the confirm listener, so every edit in the dialog is sent to the
        // device as it happens.
        dialog.setOnLiveChangeListener(normalListener::onConfirm);
        dialog.show();
    }

    @Override
    public void onGainChanged(float[] gains) {
        // 更新GainView的增益值
        LogUtil.d("onGainChanged: " + Arrays.toString(gains));
        // The gain text row mirrors the gain control before the EQ is synced and sent.
        gainValueView.setGains(gains);
        updateEQ(true); // 同步更新所有相关控件
        updateChartData();
        updateSaveButtonText();
    }

    @Override
    public void onQControlUpdate(float[] qValues) {
        // As with frequency, the argument is only logged and the values are re-read from the view.
        LogUtil.d("onQControlUpdate: " + Arrays.toString(qValues));
        updateEQ(true); // 同步更新所有相关控件
        updateChartData();
        updateSaveButtonText();
    }

    /**
     * 更新EQ参数，同步数据并可选择发送到设备
     * @param sendToDevice 是否发送数据到设备
     */
    private void updateEQ(boolean sendToDevice) {
        // 1. 同步最新参数到变量
        freqs = Arrays.copyOf(freqControlView.getFreqControlData(), band_count);
        // Arrays.copyOf pads with zeros or truncates, so these arrays always have band_count
        // entries whatever length a view returns.
        gains = Arrays.copyOf(gainControlView.getGains(), band_count);
        qs = Arrays.copyOf(qControlView.getQControlData(), band_count);
        eqOffset = getDacOffsetFromSeekbar();

        // 2. 根据参数决定是否发送到设备
        if (sendToDevice && wpktDataSender != null) {
            // Each band becomes a map with keys gain, freq, q and filterTypes. The bands are sent
            // to slot eq_index, and then the DAC gain is written.
            List<Map<String, Object>> eqList = new ArrayList<>();
            for (int i = 0; i < band_count; i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("gain", gains[i]);
                map.put("freq", freqs[i]);
                map.put("q", qs[i]);
                map.put("filterTypes", filterTypes[i]);
                eqList.add(map);
            }
            wpktDataSender.sendEqBands(eqList, eq_index, true);
            wpktDataSender.writeDacGain(eqOffset);
        }
    }

    private void saveEQClick() {
        // An edited EQ must be named and stored as a custom EQ; an unedited one is written to
        // flash as it is.
        if (isEQDataModified()) {
            // 数据已修改，进入自定义命名流程
            saveToCustom();
        } else {
            // Source 2 with index 0 cannot be saved unedited, so the user gets an error tip.
            if (eq_source == 2 && eq_index == 0) {
                TipDialog.show("请先设置EQ后保存", WaitDialog.TYPE.ERROR);
                return;
            }
            // 数据未修改，直接保存到设备
            saveEQ2Flash();
        }
    }

    /**
     * Lists the existing custom EQ names for the user to overwrite one or add a new one. The name,
     * id and tag arrays from AppManager must be parallel.
     */
    private void saveToCustom() {
        String[] customEqNames = AppManager.getInstance().getAllCustomEqNames();
        int[] customEQIds = AppManager.getInstance().getAllCustomEqID();
        int[] customEQTags = AppManager.getInstance().getAllCustomEQTags();
        
        // The "add custom" entry is appended only when 19 or fewer names exist. Example: 19 names
        // give 20 items with the add entry last, while 20 names give no add entry.
        if (customEqNames.length <= 19) {
            String[] newArray = Arrays.copyOf(customEqNames, customEqNames.length + 1);
            newArray[newArray.length - 1] = getString(R.string.device_eq_add_custom); // 末尾插入文本
            customEqNames = newArray;
        }

        final String[] customEqName = customEqNames;

        BottomMenu.show(
                getString(R.string.save_custom_eq_title),
                        getString(R.string.save_custom_eq_hints), customEqName)
                .setOnMenuItemClickListener((dialog, text, index) -> {
                    // Checking the text as well as the index keeps a real name in the last slot,
                    // when the list is full, from being treated as the add entry.
                    if( index == customEqName.length-1 && getString(R.string.device_eq_add_custom).equals(text.toString())){
                        // A new EQ gets id 0 and tag 0, which sends showRenameDialog down the
                        // upload branch.
                        showRenameDialog(0, 0, getString(R.string.device_eq_add_custom));
                    } else {
                        // 记录自定义EQ的id和tag，用于在showRenameDialog方法中直接使用
                        int id = customEQIds[index];
                        int tag = customEQTags[index];
                        // 用户选中并确认了目标 id，进入重命名弹窗
                        showRenameDialog(id, tag, text.toString());
                    }
                    return false;
                })
                .setCancelButton(getString(R.string.cancel), (OnBottomMenuButtonClickListener<BottomMenu>) (dialog, v) -> {
                    dialog.dismiss();
                    return false;
                });
    }

    /**
     * A tag of 0 uploads a new custom EQ, and any other tag updates the existing one by id. On
     * success both paths call saveEQ, with the existing tag or the tag returned by the cloud.
     */
    private void showRenameDialog(int eq_id, final int tag, String eqName) {
        // 显示重命名弹窗，设置默认文本为选中的自定义EQ名称
        new InputDialog(getString(R.string.rename_eq_title),getString(R.string.rename_eq_hints),getString(R.string.ok),getString(R.string.cancel), eqName)
                .setCancelable(false)
                .setOkButton(new OnInputDialogButtonClickListener<InputDialog>() {
            @Override
            public boolean onClick(InputDialog customInputDialog, View v, String inputStr) {
                // Empty names, no connected device and missing product info each show an error tip
                // and return true before any request.
                if(inputStr==null || inputStr.isEmpty()){
                    TipDialog.show(getString(R.string.rename_eq_error), WaitDialog.TYPE.ERROR);
                    return true;
                }
                Map<String, Object> param = new HashMap<>();
                if (MBDeviceManager.getInstance().getConnectedDevice() == null){
                    TipDialog.show(getString(R.string.device_content_status),  WaitDialog.TYPE.ERROR);
                    return true;
                }
                ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
                if (productInfo == null) {
                    TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                    return true;
                }
                // Product and vendor ids are sent in hex; the typed name is used for both the
                // Chinese and the English name.
                param.put("pid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getProductId())));
                param.put("vid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getVendorId())));
                param.put("freqs", freqs);
                param.put("qs", qs);
                param.put("gains", gains);
                param.put("filterTypes", filterTypes);
                param.put("offset",eqOffset);
                param.put("eqNameCn",inputStr);
                param.put("eqNameEn",inputStr);
                if(tag != 0){
                    // 更新已有的自定义EQ
                    param.put("id",eq_id);
                    CloudEQAPI.getInstance().updataCustomEQ(param, new OnCloudListener<CustomEQDataRes>() {
                        @Override
                        public void onCloudResponse(CustomEQDataRes result) {
                            if (result.getCode() == 0) {
                                // Only code 0 saves; any other code in a normal response shows
                                // nothing here.
                                saveEQ(tag,inputStr);
                                TipDialog.show(result.getMsg(),   WaitDialog.TYPE.SUCCESS);
                            }
                        }

                        @Override
                        public void onCloudError(int code, String msg) {
                            TipDialog.show(msg,   WaitDialog.TYPE.ERROR);
                        }
                    });
                } else {
                    // 新增自定义EQ
                    CloudEQAPI.getInstance().uploadCustomEQ(param, new OnCloudListener<CustomEQDataRes>() {
                        @Override
                        public void onCloudResponse(CustomEQDataRes result) {
                            if (result.getCode() == 0) {// 保存到自定义音效列表
                                // The tag returned by the cloud becomes the device slot used by
                                // saveEQ.
                                saveEQ(result.getData().getTag(),inputStr);
                                TipDialog.show(result.getMsg(),   WaitDialog.TYPE.SUCCESS);
                            } else {
                                TipDialog.show(result.getMsg(),   WaitDialog.TYPE.ERROR);
                            }
                        }

                        @Override
                        public void onCloudError(int code, String msg) {
                            TipDialog.show(msg,   WaitDialog.TYPE.ERROR);
                        }
                    });
                }
                return false;
            }
        }).show();
    }

    /**
     * eq_index must be set to the tag before updateEQ, so the bands go to that slot before flash
     * is written. The screen then closes and posts a database refresh.
     */
    private void saveEQ(int tag, String newName) {
        // 1. EQ参数与偏移均已在 updateEQ 时写入设备缓存
        eq_index = tag;
        updateEQ(true);

        // 2. 保存到 Flash
        wpktDataSender.saveToFlash();

        // 3. 刷新界面
        AppManager.getInstance().setCurrentEQTag(tag);
        AppManager.getInstance().setAuditionEQTag(tag);
        runOnUiThread(() -> TipDialog.show(R.string.operation_success,   WaitDialog.TYPE.SUCCESS));
        // 4. 刷新设备信息，并返回音效列表页面
        finish();
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
    }

    private void saveEQ2Flash() {
        int index = eq_index;
        // Sources 3 and 4 are not written to flash directly; confirming opens the rename dialog
        // with tag 0, so the EQ is uploaded as a new custom EQ.
        if (eq_source == 3 || eq_source == 4) {
            MessageDialog.show("是否保存到设备，并添加为自定义音效？", null, getString(R.string.sure), getString(R.string.cancel))
                    .setOkButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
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
            // Other sources write flash, mark the current eq_index as both current and audition
            // tag, and stay on this screen.
            wpktDataSender.saveToFlash();
            AppManager.getInstance().setCurrentEQTag(index);
            AppManager.getInstance().setAuditionEQTag(index);
            // 提示操作成功
            runOnUiThread(() -> TipDialog.show(R.string.operation_success,   WaitDialog.TYPE.SUCCESS));
            // 通知刷新
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
        }
    }
 

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Dragging the global gain seekbar only updates the label and the chart; the DAC write
        // waits for onStopTrackingTouch. updateChartData also refreshes eqOffset before the save
        // label compares it.
        if (seekBar.getId() == R.id.sb_global_gain) {
            updateGainValueLabel();
            updateChartData();
        } else {
            // Any other seekbar syncs and sends the whole EQ on every progress change.
            updateEQ(true); // 同步EQ到本地，并发送到设备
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
        // One DAC write per drag, on release, instead of one per progress step.
        if (seekBar.getId() == R.id.sb_global_gain) {
            updateDACOnly();
        } else {
            updateEQ(true); // 同步EQ到本地，并发送到设备
        }
    }

    /**
     * Without a thread mode, EventBus runs this on the posting thread, so finish is moved onto the
     * UI thread.
     */
    @Subscribe
    public void onDeviceEvent(final DeviceEvent event) {
        switch (event.what){
            case DeviceEvent.EVENT_DEVICE_READ_RESULT:
                doReadResult((int)event.data1, event.result, (byte[])event.data2);
                break;
            case DeviceEvent.EVENT_DEVICE_WRITE_RESULT:
                final int writeCmd = (int) event.data1;
                final int writeResult = event.result;
                doWriteResult(writeCmd,writeResult);
                break;
            case DeviceEvent.EVENT_DEVICE_CONNECTED:
                LogUtil.d("app EVENT_DEVICE_CONNECTED");
                MBDevice device = (MBDevice) event.data1;
                closeStateTips();
                break;
            case DeviceEvent.EVENT_USER_CHANGED:
                // The user id is refreshed before initData, which is empty in this class.
                userid = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
                initData();
                break;
            case DeviceEvent.EVENT_DEVICE_DETACHED:
            case DeviceEvent.EVENT_DEVICE_CONNECT_FAILED:
                runOnUiThread(() -> {
                    // Guards against calling finish twice when both detach and failure events
                    // arrive.
                    if (!isFinishing() && !isDestroyed()) {
                        finish();
                    }
                });
                break;
        }
    }

    private void doReadResult(int cmd, int result, byte[] data) {}

    private void doWriteResult(int cmd, int result) {
        // Only command 1 is handled; a result of 0 posts an EQ-name update and shows success, and
        // any other result shows failure.
        if(cmd == 1) {
            if(result == 0) {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_UPDATE_EQNAME));
                TipDialog.show(R.string.operation_success,   WaitDialog.TYPE.SUCCESS);
            } else {
                TipDialog.show(R.string.operation_failed,   WaitDialog.TYPE.ERROR);
            }
        }
    }
    
    /**
     * Writes only the DAC gain from the seekbar, without resending bands or updating eqOffset.
     */
    private void updateDACOnly() {
        float gain = getDacOffsetFromSeekbar();
        WPKTDataSender.getInstance().writeDacGain(gain);
    }

    @Override
    public void initData() {}

    @Override
    public void onClick(View v) {}


    /**
     * 对比initialEQParams和当前EQ数据，判断是否被修改
     * @return true如果数据被修改，false如果未修改
     */
    private boolean isEQDataModified() {
        LogUtil.d("开始对比 EQ 数据...");

        if (initialEQParams == null) {
            LogUtil.d("initialEQParams 为 null，认为未修改");
            return false;
        }

        // Differences up to 0.001 count as unchanged, so 1000.0 vs 1000.0005 Hz is not a
        // modification.
        final float eps = 1e-3f; // 一些数值比较的误差范围
        boolean modified = false;

        // Limiting to the shortest array avoids indexing past any of them; bands beyond that
        // length are not compared.
        int max = Math.min(initialEQParams.length, band_count);
        max = Math.min(max, freqs.length);
        max = Math.min(max, gains.length);
        max = Math.min(max, qs.length);
        max = Math.min(max, filterTypes.length);

        for (int i = 0; i < max; i++) {
            boolean freqChanged = Math.abs(initialEQParams[i].freq - freqs[i]) > eps;
            boolean gainChanged = Math.abs(initialEQParams[i].gain - gains[i]) > eps;
            boolean qChanged = Math.abs(initialEQParams[i].q - qs[i]) > eps;
            // An initial filter of -1 is compared as 0, the same mapping restoreInitialEQParams
            // applies.
            int origFilter = initialEQParams[i].filter != -1 ? initialEQParams[i].filter : 0;
            boolean filterChanged = origFilter != filterTypes[i];

            if (freqChanged || gainChanged || qChanged || filterChanged) {
                modified = true;
            }
        }

        // The compared offset is the field, so it reflects the seekbar only after updateChartData
        // or updateEQ has run.
        if (Math.abs(initialEQOffset - eqOffset) > eps) modified = true;

        LogUtil.d("EQ 数据对比结束，是否修改: " + modified);
        return modified;
    }

    /**
     * 统一判断：当前 EQ 是否有未保存的改动需要提示。
     */
    private boolean hasUnsavedChanges() {
        // A preset that was pushed to the device on entry also counts as unsaved, so leaving
        // prompts even without edits.
        return isEQDataModified() || isAlreadySelected ==false;
    }

    /**
     * 点击返回键或标题栏返回键时调用。
     * 有未保存修改时弹出确认弹窗，无修改时直接退出。
     */
    private void handleBackTapped() {
        // Unchanged screens close at once. Otherwise the dialog offers saving as a custom EQ,
        // discarding and leaving, or staying here.
        if (!hasUnsavedChanges()) {
            finish();
            return;
        }
        MessageDialog.show(getString(R.string.eq_unsaved_back_title), getString(R.string.eq_unsaved_back_message), getString(R.string.kt1213_add_custom_title), getString(R.string.cancel))
           .setButtonOrientation(LinearLayout.VERTICAL)
           .setOkButton((dialog, v) -> {
               saveToCustom();
               return false;
           })
           .setOtherButton(getString(R.string.eq_unsaved_back_goback), (dialog, v) -> {
               discardChangesAndPop();
               return false;
           })
           .setOtherTextInfo(new TextInfo().setFontColor(getColor(R.color.dialog_destructive)))
           .setCancelButton((dialog, v) -> false);
    }

    /** 系统 back 键 */
    @Override
    public void onBackPressed() {
        handleBackTapped();
    }

    /**
     * 丢弃当前修改：恢复所有 EQ 参数到初始值、刷新 UI、下发设备并退出 Activity。
     * 通过 [setOtherButton] 调用。
     */
    private void discardChangesAndPop() {
        // The initial values are sent back to the device before closing, so the device returns to
        // its state at entry.
        restoreInitialEQParams();
        updateEQ(true);
        finish();
    }

    /** 把所有 EQ 参数字段和相关 UI 恢复到进入页面时的初始值。 */
    private void restoreInitialEQParams() {
        // Writes into the existing arrays in place, limited to the shorter of the snapshot and
        // band_count.
        if (initialEQParams != null) {
            int max = Math.min(initialEQParams.length, band_count);
            for (int i = 0; i < max; i++) {
                freqs[i] = initialEQParams[i].freq;
                gains[i] = initialEQParams[i].gain;
                qs[i] = initialEQParams[i].q;
                int origFilter = initialEQParams[i].filter != -1 ? initialEQParams[i].filter : 0;
                filterTypes[i] = origFilter;
            }
        }

        eqOffset = initialEQOffset;

        freqControlView.setFreqs(freqs);
        gainControlView.setGains(gains);
        qControlView.setQs(qs);
        gainValueView.setGains(gains);
        filterValueView.setTypeValues(filterTypes);

        // Same clamp as in initView. A changed progress triggers onProgressChanged, which redraws
        // the chart and relabels the button.
        int initialProgress = Math.round((initialEQOffset - dacMin) / dacStep);
        if (initialProgress < 0) initialProgress = 0;
        if (initialProgress > dacCount) initialProgress = dacCount;
        dacOffsetSeekbar.setProgress(initialProgress);

    }


    /**
     * Stops a second share dialog from stacking; cleared in the dialog's onDismiss.
     */
    private boolean shareDialogShowing = false;
    /**
     * Set while the chart image upload is in progress, so the share button ignores taps.
     */
    private boolean isSharing = false;
    /**
     * 显示设置弹窗
     */
    public void shareEQToOnline(String imageUrl) {
        if (shareDialogShowing) return;
        shareDialogShowing = true;
        // 显示"分享到在线EQ"弹窗
        MessageDialog.show(
                        getString(R.string.device_eq_share_online),
                        getString(R.string.device_eq_share_tips),
                        getString(R.string.sure),
                        getString(R.string.cancel))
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
                        ClearEditText editTitle = v.findViewById(R.id.device_eq_share_title);
                        ClearEditText editDesc = v.findViewById(R.id.device_eq_description);

                        // The pattern accepts any text, including line breaks.
                        editTitle.setInputRegex("^[\\s\\S]*$");
                        editDesc.setInputRegex("^[\\s\\S]*$");

                        TextView wordCount = v.findViewById(R.id.device_eq_word_count);
                        boolean isChinese = LanguageManager.isChineseLang();
                        // The description is capped at 100 characters in the Chinese UI and 200
                        // otherwise.
                        int maxCount = isChinese ? 100 : 200;
                        addTextWatcher(editDesc, wordCount, maxCount);
                        dialog.setOkButtonClickListener((baseDialog, view) -> {
                            String title = Objects.requireNonNull(editTitle.getText()).toString().trim();
                            String desc = Objects.requireNonNull(editDesc.getText()).toString().trim();
                            // At least one of title or description must be non-empty; otherwise an
                            // error shows and true is returned.
                            if (title.isEmpty() && desc.isEmpty()) {
                                TipDialog.show(getString(R.string.device_normal_eq_name_empty), WaitDialog.TYPE.ERROR);
                                return true;
                            }
                            shareEQUpload(imageUrl, title, desc);
                            return false;
                        });
                        dialog.setCancelButtonClickListener((baseDialog, view) -> {
                            return false;
                        });
                    }
                });
    }


    /**
     * Uploads the current arrays and offset with the image URL, title and description. Success
     * posts EVENT_SHARE_EQ_UPDATED; a non-zero code or an error shows failure.
     */
    private void shareEQUpload(String imageUrl, String title, String desc) {
        Map<String, Object> param = new HashMap<>();
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo == null) {
            TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
            return;
        }
        param.put("pid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getProductId())));
        param.put("vid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getVendorId())));
        param.put("title",title);
        param.put("description",desc);
        param.put("img",imageUrl);

        param.put("freqs", freqs);
        param.put("qs", qs);
        param.put("filterTypes", filterTypes);
        param.put("gains", gains);
        param.put("offset", eqOffset);
        CloudEQAPI.getInstance().uploadShareEQ(param, new OnCloudListener<CustomEQDataRes>() {
            @Override
            public void onCloudResponse(CustomEQDataRes result) {
                if (result.getCode() != 0) {
                    TipDialog.show(R.string.operation_failed,   WaitDialog.TYPE.ERROR);
                    return;
                }
                TipDialog.show(R.string.operation_success,   WaitDialog.TYPE.SUCCESS);
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_SHARE_EQ_UPDATED));
            }

            @Override
            public void onCloudError(int code, String msg) {
                TipDialog.show(R.string.operation_failed,   WaitDialog.TYPE.ERROR);
            }
        });
    }

    /**
     * Scales the chart to a dp_100 square and writes it as PNG to a timestamped file in the cache
     * directory. Returns null if any step throws.
     */
    private File saveBitmapToFile(Bitmap bitmap) {
        try {
            // 在保存前先缩放到 dp_100 见方
            int targetWidth = getResources().getDimensionPixelSize(R.dimen.dp_100);
            int targetHeight = getResources().getDimensionPixelSize(R.dimen.dp_100);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);

            // 创建临时文件
            File file = new File(getCacheDir(), "temp_chart_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
            // 释放bitmap
            scaledBitmap.recycle();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void addTextWatcher(ClearEditText editText, TextView wordCountView, int maxCount) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: pasting 120 characters with a max of 100 first shows 120/100. The
                // setText then re-enters here with 100 characters and shows 100/100, with the
                // cursor at the end.
                int currentCount = s.length();
                wordCountView.setText(currentCount + "/" + maxCount);

                // 如果超过最大字数，截取
                if (currentCount > maxCount) {
                    editText.setText(s.subSequence(0, maxCount));
                    editText.setSelection(maxCount);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * 生成分享用的图表截图，尺寸最大不超过 1000
     * @param chartView 要截图的图表视图
     * @return 生成的位图
     */
    private Bitmap generateChartBitmap(CustomLineChartView chartView) {
        // 1. 先获取控件尺寸
        int width = chartView.getWidth();
        // An unmeasured view reports 0, so a 500 x 500 fallback is used.
        int height = chartView.getHeight();

        // 保护：防止宽高为0
        if (width <= 0 || height <= 0) {
            width = 500;
            height = 500;
        }

        // 2. 计算缩放比例：最大不超过 1000
        float scale = Math.min(1000f / width, 1000f / height);
        scale = Math.min(scale, 1f); // 防止放大到超过原尺寸

        int scaledWidth = Math.round(width * scale);
        int scaledHeight = Math.round(height * scale);

        // 3. 创建缩小后的 Bitmap
        Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // 4. 缩放 Canvas，再绘制控件
        canvas.scale(scale, scale);
        chartView.draw(canvas);

        return bitmap;
    }

    private void updateSaveButtonText() {
        // "Save" marks the custom-EQ flow taken for edited values, and "save to device" the direct
        // flash write.
        boolean modified = isEQDataModified();
        if (modified) {
            btnSave.setText(R.string.save);
        } else {
            btnSave.setText(R.string.save_to_device);
        }
    }

    /**
     * 从SeekBar进度值计算增益值（dB）
     */
    private float getDacOffsetFromSeekbar() {
        int progress = dacOffsetSeekbar.getProgress();
        // Example: progress 45 with a minimum of -6 gives -6 + 4.5 = -1.5. Rounding to one decimal
        // removes float drift such as -1.4999999.
        float gain = dacMin + progress * dacStep;
        // 保留1位小数，减少浮点精度误差
        return Math.round(gain * 10) / 10f;
    }


    // 格式化显示增益数值，正数带 "+"，hasDb 为 true 时追加 "dB"
    private String formatGain(float gain, boolean hasDb) {
        // Only positive values get "+", so 0 shows "0.0". Locale.US keeps the decimal point as
        // '.'; with the 0.1 step, 3 becomes "+3.0" and -12 with dB becomes "-12.0dB".
        String prefix = gain > 0 ? "+" : "";
        String valueStr = dacStep < 1 ? String.format(Locale.US, "%.1f", gain) : String.valueOf(Math.round(gain));
        String suffix = hasDb ? "dB" : "";
        return prefix + valueStr + suffix;
    }

    /**
     * 更新增益值标签显示
     */
    private void updateGainValueLabel() {
        // The null check covers calls made before the label view has been found.
        if (tvGainValue != null) {
            // 全局增益显示：数值 + dB
            String text = formatGain(getDacOffsetFromSeekbar(), true);
            tvGainValue.setText(text);
        }
    }

}
