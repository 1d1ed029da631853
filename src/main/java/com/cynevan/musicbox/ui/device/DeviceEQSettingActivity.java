/*
 * Lets the user edit an EQ for a connected device and draws the combined response curve while
 * writing each change to the device through AppManager. The EQ has frequency, Q, gain and filter
 * type for each of band_count bands, plus a global offset set by a seek bar. Starting values come
 * from intent extras as JSON. The table views hold the live values, and updateEQ copies them back
 * into the freqs, gains and qs fields before any write or save. Each edit callback runs the same
 * sequence: updateEQ(true), updateChartData, then updateSaveButtonText, which compares against the
 * initial parameters kept from the intent. Saving either flashes the current EQ or, once it has
 * been edited, stores it as a cloud custom EQ through a rename dialog and then flashes it; leaving
 * with unsaved edits offers to save, or to restore the entry values on the device. The share
 * button renders the chart to a PNG, uploads it, and posts the EQ with the returned image URL.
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
 * Acts as the listener for its own frequency, Q and gain views and for the global offset seek bar,
 * all wired in initView. It is also subscribed to DeviceEvent on EventBus from the end of initView
 * until onDestroy.
 */
public class DeviceEQSettingActivity extends BaseActivity implements
                                                          FreqControlView.OnFreqControlListener,
                                                          QControlView.OnQControlListener,
                                                          GainControlView.OnGainChangeListener,
                                                          View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Tag passed to every AppManager.updateEQData write; saveEQ replaces it with the tag of the
     * custom EQ just stored, so later writes and the flash use that tag.
     */
    private int eq_index = 0;
    private String eq_name = null;

    private FreqControlView freqControlView;
    private GainControlView gainControlView;
    private QControlView qControlView;
    private GainValueView gainValueView;
    private WPFilterTypeView filterValueView;
    private CustomLineChartView lineChart;
    private SeekBar dacOffsetSeekbar;
    private TextView tvGainValue;
    private ShapeButton btnSave;

    private String userid;
    /**
     * FS value given to both BiquadDesign and FrequencyResponse.getFreqzn; the curve depends on
     * both calls getting the same value.
     */
    private int FS = 96000;
    /**
     * Global offset at 0.1 steps, kept in step with the seek bar by onProgressChanged and
     * updateChartData; it is the value the save and share bodies send and the one isEQDataModified
     * compares.
     */
    private float eqOffset = 0f;

    // adjustable parameters via UI
    private float[] freqs = new float[8];
    /**
     * Per-band gains, refreshed from gainControlView by updateEQ; updateChartData reads the views
     * directly instead of these fields.
     */
    private float[] gains = new float[8];

    private float[] qs = new float[8];

    /**
     * Read only by showRenameDialog, where it must be false for an existing custom EQ to be
     * updated rather than uploaded as a new one.
     */
    private boolean isEQModified = false;

    // 初始 EQ 数据用于判断是否被修改
    private MBEQParam[] initialEQParams;
    /**
     * Offset taken from the intent; it is the baseline for the offset check in isEQDataModified
     * and the value discardChangesAndPop restores.
     */
    private Float initialEQOffset = 0f;

    /**
     * True when the EQ was already in use on entry; initView then does not write it to the device,
     * and leaving without edits needs no prompt.
     */
    private boolean isAlreadySelected = false;
    private List<DeviceEQItem> eqItems = new ArrayList<>();

    private String eq_name_cn = "";
    private String eq_name_en = "";
    private int eq_id = 0;
    private int eq_source = 0;
    /**
     * Band count from the intent (default 8); it sizes filterTypes, sizes freqs, gains and qs when
     * parameters are given, and sets every column view's band count.
     */
    private int band_count = 8;
    /**
     * Filter type per band; entries default to 2, and a stored filter of -1 is also mapped to 2.
     */
    private int[] filterTypes = new int[8];

    /**
     * Used as the fallback when no product info is stored; otherwise initView replaces it with the
     * stored scheme number.
     */
    private int schemeNo = 13;
    /**
     * Seek bar mapping: progress p stands for dacMin + p * dacStep, and dacCount is the top
     * progress, (4 - (-8)) / 0.1 = 120, recomputed in initView.
     */
    private float dacMin = -8f;
    private float dacMax = 4f;
    private float dacStep = 0.1f;
    private int dacCount = 120;

    /**
     * isSharing blocks a second image upload while one is running; shareDialogShowing blocks a
     * second share dialog until the first is dismissed.
     */
    private boolean isSharing = false;
    private boolean shareDialogShowing = false;

    @Override
    public int getLayoutID() {
        return R.layout.device_eq_setting_activity;
    }

    @Override
    protected boolean isDeviceScoped() {
        return true;
    }

    /**
     * Order matters here: intent values are parsed first, the views get band_count before they
     * receive values, the seek bar listener is attached before setProgress, and the device write
     * comes last, after EventBus registration.
     */
    @Override
    public void initView() {
        Intent intent = getIntent();
        isAlreadySelected = intent.getBooleanExtra("is_already_selected", false);
        eq_id = intent.getIntExtra("eq_id", 0);
        eq_index = intent.getIntExtra("eq_index", 0);
        eq_source = intent.getIntExtra("eq_source", 0);
        eq_name = intent.getStringExtra("eq_name");
        eq_name_cn = intent.getStringExtra("eq_name_cn");
        eq_name_en = intent.getStringExtra("eq_name_en");
        eqOffset = intent.getFloatExtra("eq_offset", 0f);
        band_count = intent.getIntExtra("band_count", 8);
        String eqParamsJson = intent.getStringExtra("eq_params");
        // The offset baseline is taken before any seek bar change, so later comparisons are
        // against the intent value.
        initialEQOffset = eqOffset;

        // filterTypes is resized to band_count before parsing, so the loop below and the filter
        // view can index it by band.
        filterTypes = new int[band_count];
        Arrays.fill(filterTypes, 2);

        Gson gsonForEQ = new Gson();
        if (eqParamsJson != null) {
            MBEQParam[] eqParams = gsonForEQ.fromJson(eqParamsJson, MBEQParam[].class);
            // 保存初始 EQ 数据用于后续判断是否被编辑
            initialEQParams = eqParams;
            freqs = new float[band_count];
            gains = new float[band_count];
            qs = new float[band_count];
            // Copies at most band_count entries: a longer array is cut, and a shorter one leaves
            // the remaining bands at 0 with type 2. initialEQParams still keeps the whole parsed
            // array for comparison.
            for (int i = 0; i < band_count && i < eqParams.length; i++) {
                freqs[i] = eqParams[i].freq;
                gains[i] = eqParams[i].gain;
                qs[i] = eqParams[i].q;
                filterTypes[i] = eqParams[i].filter != -1 ? eqParams[i].filter : 2;
            }
        } else {
            Arrays.fill(filterTypes, 2);
        }
        // The eq_items extra becomes a fixed-size list; an absent or empty extra leaves the empty
        // list.
        String eqItemsJson = getIntent().getStringExtra("eq_items");
        if (eqItemsJson != null && !eqItemsJson.isEmpty()) {
            DeviceEQItem[] items = gsonForEQ.fromJson(eqItemsJson, DeviceEQItem[].class);
            eqItems = Arrays.asList(items);
        }

        // 获取当前语言状态
        boolean isChinese = LanguageManager.isChineseLang();
        titleBar = findViewById(R.id.titlebar);
        titleBar.setRightIcon(R.drawable.ic_share);
        // The title is set only when eq_name is present, but it shows the Chinese or English name
        // extra depending on the current language.
        if (eq_name != null) {
            titleBar.setTitle(isChinese ? eq_name_cn : eq_name_en);
        }
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                handleBackTapped();
            }

            @Override
            public void onRightClick(TitleBar titleBar) {
                // The fast-click check and isSharing together stop repeated taps from starting
                // parallel uploads; both upload callbacks clear isSharing and dismiss the wait
                // dialog.
                if (!ClicksUtil.isFastClick() && !isSharing) {
                    isSharing = true;
                    WaitDialog.show(getString(R.string.please_wait));
                    // The chart is captured as currently drawn and shrunk to a square thumbnail
                    // file before upload.
                    Bitmap bitmap = generateChartBitmap(lineChart);
                    File tempFile = saveBitmapToFile(bitmap);
                    CloudEQAPI.getInstance().uploadEQImage(tempFile, new OnCloudListener<UploadPictureRes>() {
                        @Override
                        public void onCloudResponse(UploadPictureRes data) {
                            isSharing = false;
                            WaitDialog.dismiss();

                            // The uploaded image URL is carried into the share dialog and from
                            // there into the share body.
                            shareEQToOnline(data.data.url);
                        }

                        @Override
                        public void onCloudError(int code, String message) {
                            isSharing = false;
                            WaitDialog.dismiss();
                            TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                        }
                    });
                }
            }
        });

        freqControlView = findViewById(R.id.view_freq_control);
        qControlView = findViewById(R.id.view_q_control);
        gainValueView = findViewById(R.id.view_gain_value);
        filterValueView = findViewById(R.id.view_filter_value);
        // Tapping a cell in any table row opens the edit dialog at that band; the gain row and
        // gain label open it with -1, and the other labels open it with 0.
        freqControlView.setOnBandCellClickListener(this::showEqEditDialog);
        qControlView.setOnBandCellClickListener(this::showEqEditDialog);
        gainValueView.setOnBandCellClickListener(this::showEqEditDialog);
        filterValueView.setOnBandCellClickListener(this::showEqEditDialog);
        gainValueView.setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_gain).setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_freq).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_q).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_filter).setOnClickListener(v -> showEqEditDialog(0));
        // A filter type change is stored straight into filterTypes and then runs the same write,
        // redraw and button-text sequence as the other edit callbacks.
        filterValueView.initTypes(this, band_count, filterTypes);
        filterValueView.setOnTypeChangedListener((bandIndex, filterType) -> {
            filterTypes[bandIndex] = filterType;
            updateEQ(true);
            updateChartData();
            updateSaveButtonText();
        });

        // This gain view is built in code rather than found in the layout, but it still holds the
        // gains that updateEQ and updateChartData read.
        gainControlView = new GainControlView(this);
        dacOffsetSeekbar = findViewById(R.id.sb_global_gain);
        lineChart = findViewById(R.id.custom_eq_chart);
        lineChart.setBackgroundResource(R.drawable.round_back_8dp);
        tvGainValue = findViewById(R.id.tv_gain_value);

        // Stored product info takes priority; its scheme number must be a decimal integer string,
        // or parseInt throws NumberFormatException. Without product info, the SchemeNo extra is
        // used, with 13 as the default.
        ProductInfo prod_info = CloudAPI.getInstance().getStoredProductInfo();
        if (prod_info != null) {
            schemeNo = Integer.parseInt(prod_info.getSchemeNo());
        } else {
            schemeNo = getIntent().getIntExtra("SchemeNo", 13);
        }

        dacMin = -8f;
        dacMax = 4f;
        dacStep = 0.1f;
        // Rounding absorbs float error, because (4 - (-8)) / 0.1f need not be exactly 120;
        // Math.round gives 120 steps.
        dacCount = Math.round((dacMax - dacMin) / dacStep);
        dacOffsetSeekbar.setMax(dacCount);

        TextView tvGainMin = findViewById(R.id.tv_gain_min);
        // The range labels use formatGain without the dB suffix, so they read -8.0 and +4.0.
        tvGainMin.setText(formatGain(dacMin, false));
        TextView tvGainMax = findViewById(R.id.tv_gain_max);
        tvGainMax.setText(formatGain(dacMax, false));

        btnSave = findViewById(R.id.save_eq_btn);
        btnSave.setOnClickListener(v -> saveEQClick());
        btnSave.setEnabled(true);
        btnSave.setBackgroundResource(R.drawable.rounded_button_background_solid);

        freqControlView.setOnFreqControlListener(this);
        qControlView.setOnQControlListener(this);
        gainControlView.setOnGainChangeListener(this);
        dacOffsetSeekbar.setOnSeekBarChangeListener(this);

        // 配置频段数量
        freqControlView.setBandCount(band_count);
        gainControlView.setBandCount(band_count);
        qControlView.setBandCount(band_count);
        gainValueView.setBandCount(band_count);

        BandIndexView bandIndexView = findViewById(R.id.view_band_index);
        bandIndexView.setBandCount(band_count);

        // 横向滚动同步 + 自定义滚动条
        EQHorizontalScrollView eqHsv = findViewById(R.id.eq_hsv);
        View indicatorBar      = findViewById(R.id.eq_scroll_indicator);
        View indicatorThumb    = findViewById(R.id.eq_scroll_thumb);
        EQTableUtils.bindTable(eqHsv, indicatorBar, indicatorThumb, band_count,
                new EQTableUtils.EQColumnResizable[]{bandIndexView, freqControlView, qControlView, gainValueView,
                        filterValueView});

        // Values are pushed only after setBandCount, so each view is shaped for band_count bands
        // first.
        freqControlView.setFreqs(freqs);
        gainControlView.setGains(gains);

        qControlView.setQs(qs);
        gainValueView.setGains(gains);

        // Maps the intent offset to progress and clamps it: 0 gives (0 + 8) / 0.1 = 80, while 5
        // would give 130 and is clamped to 120.
        int progressOffset = Math.round((eqOffset - dacMin) / dacStep);
        if (progressOffset < 0) {
            progressOffset = 0;
        }
        if (progressOffset > dacCount) {
            progressOffset = dacCount;
        }

        // setProgress fires onProgressChanged only when the value changes, which also updates
        // eqOffset, the label and the chart; the two explicit calls below cover a progress that is
        // already 0.
        dacOffsetSeekbar.setProgress(progressOffset);
        updateGainValueLabel();
        updateChartData();

        // Registered once the views exist, since onDeviceEvent can finish the activity; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);

        // 未在使用的 EQ 进入页面时写入设备，已在使用的仅更新本地数据
        if (!isAlreadySelected) {
            updateEQ(true);
        } else {
            // Even without a device write, updateEQ(false) copies the view values into freqs,
            // gains and qs, so the fields match the views.
            updateEQ(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rebuilds the curve from the current view values. It makes one biquad Coeff per band from
     * gain, frequency, q and filter type, takes the combined response at 1000 log-spaced points
     * between 20 and 20000, adds the rounded-up offset, and subtracts 5 before drawing.
     */
    private void updateChartData() {
        // The curve uses the offset rounded up to whole dB, as the device gets it, while eqOffset
        // keeps the step value. Progress 83 gives about 0.3, so 1 is drawn and eqOffset stays 0.3.
        int offset = (int) Math.ceil(dacMin + dacOffsetSeekbar.getProgress() * dacStep);
        eqOffset = dacMin + dacOffsetSeekbar.getProgress() * dacStep;
        float[] gains = gainControlView.getGains();
        float[] freqs = freqControlView.getFreqControlData();
        float[] qs = qControlView.getQControlData();

        // 频率响应曲线: 20Hz ~ 20kHz, 1000个点
        float[] frequencies = generateFrequencyPoints(20, 20000, 1000);
        float[] frequencyResponse = new float[frequencies.length];

        List<Coeff> biquadCoeffs = new ArrayList<>();
        // Loops over the length of the frequency array the view returns, so filterTypes must be at
        // least that long.
        for (int i = 0; i < freqs.length; i++) {
            int filter_type = filterTypes[i];
            // The scheme type is set through a static call before each design, so every band is
            // designed under "CB".
            BiquadDesign.setCurrentSchemeType("CB");
            // Gain and frequency are cast to int, so 2.7 is designed as 2 and -2.7 as -2; the
            // curve can differ slightly from the exact edited values.
            Coeff coeff = BiquadDesign.getSectionsMatrixWithGain((int)gains[i], (int)freqs[i], qs[i], filter_type, false, FS);
            biquadCoeffs.add(coeff);
        }

        double[] freqXn = FrequencyResponse.getFreqzn(biquadCoeffs, FS, frequencies);
        for (int i = 0; i < frequencies.length; i++) {
            // For offset 1 and a getFreqzn value of 0 at a point, that point is drawn at 1 + 0 - 5
            // = -4.
            frequencyResponse[i] = offset + (float)freqXn[i] - 5;
            if (Math.abs(offset) < 0.01) {
                offset = 0;
            }
        }

        lineChart.updateWithCombinedCurve(frequencies, frequencyResponse);
    }

    /**
     * With dacStep below 1, the value keeps one decimal in US format; otherwise it is rounded to
     * an integer. A plus sign is added only above zero, so 2.5 gives "+2.5dB", -8 gives "-8.0" and
     * 0 gives "0.0".
     */
    private String formatGain(float gain, boolean addDbSuffix) {
        String sign = gain > 0 ? "+" : "";
        String value;
        if (dacStep < 1f) {
            value = String.format(Locale.US, "%.1f", gain);
        } else {
            value = String.valueOf(Math.round(gain));
        }
        return sign + value + (addDbSuffix ? "dB" : "");
    }

    private void updateGainValueLabel() {
        if (tvGainValue != null) {
            tvGainValue.setText(formatGain(eqOffset, true));
        }
    }

    /**
     * Spaces count points evenly in log10 from start to end, both ends included. For 20 to 20000
     * with 1000 points, the exponent runs from about 1.301 to 4.301 in steps of 3/999, so point 0
     * is 20 and point 999 is 20000. A count of 1 gives an infinite step and a NaN first point.
     */
    private float[] generateFrequencyPoints(float start, float end, int count) {
        float[] frequencies = new float[count];
        float logStart = (float) Math.log10(start);
        float logEnd = (float) Math.log10(end);
        float logStep = (logEnd - logStart) / (count - 1);

        for (int i = 0; i < count; i++) {
            // 对数等间距
            frequencies[i] = (float) Math.pow(10, logStart + i * logStep);
        }
        return frequencies;
    }

    /**
     * freqData is only logged; updateEQ reads the frequencies back from freqControlView itself.
     */
    @Override
    public void onFreqControlUpdate(float[] freqData) {
        LogUtil.d("onFreqControlUpdate: " + Arrays.toString(freqData));
        updateEQ(true);
        updateChartData();
        updateSaveButtonText();
    }

    /**
     * startBand picks the band the dialog opens at: -1 from the gain row and gain label, 0 from
     * the other labels, or the tapped band.
     */
    private void showEqEditDialog(int startBand) {
        // 重建遮罩时，尽量保持横向滚动相对位置，避免键盘弹起后视图跳到最左侧
        HorizontalScrollView hsv = findViewById(R.id.eq_hsv);
        final float scrollRatio;
        if (hsv == null) {
            scrollRatio = 0f;
        } else {
            View contentView = hsv.getChildAt(0);
            int scrollRange = contentView == null ? 0 : Math.max(0, contentView.getWidth() - hsv.getWidth());
            if (scrollRange <= 0) {
                scrollRatio = 0f;
            } else {
                // The scroll position is stored as a fraction of the scrollable width: content
                // 1200 px wide in a 400 px view gives a range of 800, and scrollX 200 gives 0.25.
                // No child or no overflow gives 0.
                scrollRatio = Math.min(1f, Math.max(0f, (float) hsv.getScrollX() / (float) scrollRange));
            }
        }
        // Both confirm and every live change in the dialog apply through this listener. Frequency,
        // Q and type are copied into the fields for band_count entries and pushed to their views,
        // while gains go through onGainChanged, which writes to the device and redraws. f, q and t
        // need at least band_count entries, or arraycopy throws.
        EQGainEditDialog.OnConfirmAllListener listener = (f, q, g, t) -> {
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
                scrollRatio,
                startBand, listener);
        dialog.setOnLiveChangeListener(listener::onConfirm);
        dialog.show();
    }

    /**
     * Also reached from the edit dialog after gainControlView.setGains, so the gain row, the
     * device and the chart all follow the dialog.
     */
    @Override
    public void onGainChanged(float[] gainData) {
        LogUtil.d("onGainChanged: " + Arrays.toString(gainData));
        gainValueView.setGains(gainData);
        updateEQ(true);
        updateChartData();
        updateSaveButtonText();
    }

    /**
     * qData is only logged; updateEQ takes the values from qControlView.
     */
    @Override
    public void onQControlUpdate(float[] qData) {
        LogUtil.d("onQControlUpdate: " + Arrays.toString(qData));
        updateEQ(true);
        updateChartData();
        updateSaveButtonText();
    }

    /**
     * 更新 EQ 数据
     * @param write_to_device 为 true 时向设备下发 EQ 数据和 DAC 偏移并写入寄存器；
     *                        为 false 时仅更新本地变量（用于开启页面等不需要触发设备操作的场景）
     */
    private void updateEQ(boolean write_to_device) {
        // The copies are truncated or zero-padded to band_count, so after this call the fields
        // have exactly band_count entries whatever the views return.
        freqs = java.util.Arrays.copyOf(freqControlView.getFreqControlData(), band_count);
        gains = java.util.Arrays.copyOf(gainControlView.getGains(), band_count);
        qs = java.util.Arrays.copyOf(qControlView.getQControlData(), band_count);
        int tag = eq_index;
        // The device offset is rounded up, as the curve is. Progress 83 gives about 0.3, which is
        // sent as 1, and progress 75 gives -0.5, which is sent as 0. updateDACOnly uses the same
        // formula.
        int offset = (int)Math.ceil(dacMin + dacOffsetSeekbar.getProgress() * dacStep);
        // Writes every band tagged with the current eq_index, then the offset, and only then calls
        // updateEQ2Register, so that call follows all band and offset updates.
        if (write_to_device) {
            for (int i = 0; i < band_count; i++) {
                AppManager.getInstance().updateEQData(i, (int)freqs[i], gains[i], qs[i], filterTypes[i], 0, tag);
            }
            AppManager.getInstance().updateDACOffset(offset);
            AppManager.getInstance().updateEQ2Register();
        }
    }

    /**
     * An edited EQ, including one whose offset alone changed, goes to the custom-EQ flow. An
     * unedited one is flashed directly, except for eq_source 2 with eq_index 0, which shows an
     * error and saves nothing.
     */
    private void saveEQClick() {
        // 检查 EQ 数据是否被修改
        boolean isModified = isEQDataModified();

        if (isModified) {
            saveToCustom();
        } else {
            if (eq_source == 2 && eq_index == 0) {
                TipDialog.show("请先设置EQ后保存", WaitDialog.TYPE.ERROR);
                return;
            }
            saveEQ2Flash();
        }
    }

    /**
     * The menu lists the existing custom EQ names; an add-new entry is appended only when there
     * are at most 19 names.
     */
    private void saveToCustom() {
        String[] eqNames = AppManager.getInstance().getAllCustomEqNames();
        int[] eqIDs = AppManager.getInstance().getAllCustomEqID();
        int[] eqTags = AppManager.getInstance().getAllCustomEQTags();
        if (eqNames.length <= 19) {
            eqNames = Arrays.copyOf(eqNames, eqNames.length + 1);
            eqNames[eqNames.length - 1] = getString(R.string.device_eq_add_custom);
        }
        final String[] finalEqNames = eqNames;
        BottomMenu.show(getString(R.string.save_custom_eq_title),
                getString(R.string.save_custom_eq_hints),
                finalEqNames)
                .setOnMenuItemClickListener((dialog, text, index) -> {
                    // The last entry counts as new only if its text matches the add-new label, so
                    // with 20 or more names the last entry is an existing custom EQ. A new one
                    // opens the rename dialog with id 0 and tag 0, which takes the upload branch;
                    // an existing one passes the id and tag at its menu index.
                    if (index == finalEqNames.length - 1 && getString(R.string.device_eq_add_custom).equals(text.toString())) {
                        showRenameDialog(0, 0, getString(R.string.device_eq_add_custom));
                    } else {
                        showRenameDialog(eqIDs[index], eqTags[index], text.toString());
                    }
                    return false;
                })
                .setCancelButton(getString(R.string.cancel),
                        (OnBottomMenuButtonClickListener<BottomMenu>) (dialog, v) -> {
                    dialog.dismiss();
                    return false;
                });
    }

    /**
     * A tag of 0 marks a new custom EQ: the body is uploaded and the tag returned by the server is
     * used. A non-zero tag, with isEQModified false, updates the custom EQ with id eq_id and keeps
     * that tag. Either success runs saveEQ, which flashes the EQ and closes the page.
     */
    private void showRenameDialog(int eq_id, int tag, String text) {
        new InputDialog(getString(R.string.rename_eq_title), getString(R.string.rename_eq_hints), getString(R.string.ok), getString(R.string.cancel), text)
                .setCancelable(false)
                .setOkButton(new OnInputDialogButtonClickListener<InputDialog>() {
                    @Override
                    public boolean onClick(InputDialog baseDialog, View v, String inputText) {
                        if (inputText != null && !inputText.isEmpty()) {
                            String newTitle = inputText;
                            Map<String, Object> body = new HashMap<>();
                            // A missing connection or missing product info stops before any
                            // request. These branches return true like the empty-name branch,
                            // while starting a request returns false.
                            if (MBDeviceManager.getInstance().getConnectedDevice() == null) {
                                TipDialog.show(getString(R.string.device_content_status), WaitDialog.TYPE.ERROR);
                                return true;
                            }
                            ProductInfo prod_info = CloudAPI.getInstance().getStoredProductInfo();
                            if (prod_info == null) {
                                TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                                return true;
                            }

                            body.put("pid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(prod_info.getProductId())));
                            body.put("vid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(prod_info.getVendorId())));
                            // Frequencies are sent truncated to int, so 1000.7 becomes 1000, while
                            // qs, gains and the offset stay floats; the same title fills both name
                            // fields.
                            int[] integerFreqs = new int[freqs.length];
                            for (int i = 0; i < freqs.length; i++) {
                                integerFreqs[i] = (int)freqs[i];
                            }
                            body.put("freqs", integerFreqs);
                            body.put("qs", qs);
                            body.put("gains", gains);
                            body.put("offset", eqOffset);
                            body.put("filterTypes", filterTypes);
                            body.put("eqNameCn", newTitle);
                            body.put("eqNameEn", newTitle);
                            if (tag != 0 && !isEQModified) {
                                body.put("id", eq_id);
                                CloudEQAPI.getInstance().updataCustomEQ(body, new OnCloudListener<CustomEQDataRes>() {
                                    @Override
                                    public void onCloudResponse(CustomEQDataRes data) {
                                        if (data.getCode() == 0) {
                                            saveEQ(tag, newTitle);
                                            TipDialog.show(data.getMsg(), WaitDialog.TYPE.SUCCESS);
                                        } else {
                                            TipDialog.show(data.getMsg(), WaitDialog.TYPE.ERROR);
                                        }
                                    }

                                    @Override
                                    public void onCloudError(int code, String message) {
                                        if (!isFinishing() && !isDestroyed()) {
                                            TipDialog.show(message, WaitDialog.TYPE.ERROR);
                                        }
                                    }
                                });
                            } else {
                                CloudEQAPI.getInstance().uploadCustomEQ(body, new OnCloudListener<CustomEQDataRes>() {
                                    @Override
                                    public void onCloudResponse(CustomEQDataRes data) {
                                        if (data.getCode() == 0) {
                                            saveEQ(data.getData().getTag(), newTitle);
                                            TipDialog.show(data.getMsg(), WaitDialog.TYPE.SUCCESS);
                                        } else {
                                            TipDialog.show(data.getMsg(), WaitDialog.TYPE.ERROR);
                                        }
                                    }

                                    @Override
                                    public void onCloudError(int code, String message) {
                                        TipDialog.show(message, WaitDialog.TYPE.ERROR);
                                    }
                                });
                            }
                            return false;
                        } else {
                            TipDialog.show(getString(R.string.rename_eq_error), WaitDialog.TYPE.ERROR);
                            return true;
                        }
                    }
                })
                .show();
    }

    /**
     * eq_index must hold the new tag before updateEQ(true), because that call tags every band
     * write with eq_index. The EQ is then made current, flashed and set as the audition tag, and
     * the DATABASE_UPDATED event is posted after finish is requested.
     */
    private void saveEQ(int tag, String title) {
        eq_index = tag;
        updateEQ(true);

        AppManager.getInstance().setCurrentEQTag(tag);
        AppManager.getInstance().saveEQ2Flash();
        AppManager.getInstance().setAuditionEQTag(tag);
        // 使用runOnUiThread确保在主线程中显示TipDialog
        runOnUiThread(() -> {
            TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);
        });
        finish();
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
    }

    /**
     * For eq_source 3 or 4, nothing is flashed here. Confirming opens the rename dialog with tag
     * 0, so the EQ is uploaded as a new custom EQ and then flashed by saveEQ; cancelling does
     * nothing. Other sources flash with eq_index as the tag and stay on the page.
     */
    private void saveEQ2Flash() {
        int tag = eq_index;

        // 来源为 3 或 4 时，先询问是否保存并添加为自定义音效
        if (eq_source == 3 || eq_source == 4) {
            MessageDialog.show("是否保存到设备，并添加为自定义音效？", null, getString(R.string.sure), getString(R.string.cancel))
                    .setOkButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                        @Override
                        public boolean onClick(MessageDialog baseDialog, View v) {
                            showRenameDialog(eq_id, 0, eq_name);
                            return false;
                        }
                    })
                    .setCancelButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                        @Override
                        public boolean onClick(MessageDialog baseDialog, View v) {
                            return false;
                        }
                    });
        } else {
            AppManager.getInstance().setCurrentEQTag(tag);
            AppManager.getInstance().saveEQ2Flash();
            AppManager.getInstance().setAuditionEQTag(tag);
            // 使用runOnUiThread确保在主线程中显示TipDialog
            runOnUiThread(() -> {
                TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);
            });
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
        }
    }

    /**
     * fromUser is not checked, so setProgress calls from code land here too. The offset is not
     * sent while dragging; onStopTrackingTouch sends it once through updateDACOnly. Any other seek
     * bar writes the whole EQ on every change.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.sb_global_gain) {
            // The label shows the exact 0.1 dB step value. updateChartData then draws the offset
            // rounded up to whole dB.
            eqOffset = dacMin + progress * dacStep;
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
        if (seekBar.getId() == R.id.sb_global_gain) {
            updateDACOnly();
        } else {
            updateEQ(true);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void initData() {

    }

    /**
     * For a detach or a failed connection, the finish is posted to the UI thread and skipped if
     * the activity is already finishing or destroyed.
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        switch (event.what) {
            case DeviceEvent.EVENT_DEVICE_CONNECTED:
                LogUtil.d("app EVENT_DEVICE_CONNECTED");
                MBDevice device = (MBDevice) event.data1;
                closeStateTips();
                break;
            case DeviceEvent.EVENT_DEVICE_DETACHED:
            case DeviceEvent.EVENT_DEVICE_CONNECT_FAILED:
                runOnUiThread(() -> {
                    if (!this.isFinishing() && !this.isDestroyed()) {
                        finish();
                    }
                });
                break;
            // Write and read results are routed by the int carried in data1; read results also
            // carry bytes in data2.
            case DeviceEvent.EVENT_DEVICE_WRITE_RESULT:
                int result = event.result;
                doWriteResult((int)event.data1, result);
                break;
            case DeviceEvent.EVENT_DEVICE_READ_RESULT:
                byte[] content = (byte[]) event.data2;
                doReadResult((int)event.data1, event.result, content);
                break;
            // A user change refreshes userid from the logged-in id before initData runs.
            case DeviceEvent.EVENT_USER_CHANGED:
                userid = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
                initData();
                break;
            default:
                break;
        }
    }

    private void doReadResult(int what, int result, byte[] content) {

    }

    /**
     * Only what 1 is handled: result 0 posts the EQ name update event and shows success, and any
     * other result shows failure.
     */
    private void doWriteResult(int what, int result) {
        if (what == 1) {
            if (result == 0) {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_UPDATE_EQNAME));
                TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);
            } else {
                TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
            }
        }
    }

    // DAC 偏移写入设备
    private void updateDACOnly() {
        int offset = (int)Math.ceil(dacMin + dacOffsetSeekbar.getProgress() * dacStep);

        AppManager.getInstance().updateDACOffset(offset);
    }

    /**
     * 判断 EQ 数据是否被修改
     */
    private boolean isEQDataModified() {
        LogUtil.d("开始对比 EQ 数据...");

        // 如果初始数据为 null，认为没有修改
        if (initialEQParams == null) {
            LogUtil.d("initialEQParams 为 null，认为未修改");
            return false;
        }

        // 比较每个频段的频率、增益、Q 值和滤波器类型
        int band_count = Math.min(Math.min(Math.min(initialEQParams.length, this.band_count),
                Math.min(this.freqs.length, Math.min(this.gains.length, this.qs.length))),
                                  this.filterTypes.length);

        boolean eqDataModified = false;
        for (int i = 0; i < band_count; i++) {
            // 使用微小的浮点数误差容差来比较
            float tolerance = 0.001f;
            // Only a difference above 0.001 counts: a gain moved from 3.0 to 3.0005 is unchanged,
            // while 3.0 to 3.01 is changed.
            boolean freqDiff = Math.abs(initialEQParams[i].freq - freqs[i]) > tolerance;
            boolean gainDiff = Math.abs(initialEQParams[i].gain - gains[i]) > tolerance;
            boolean qDiff = Math.abs(initialEQParams[i].q - qs[i]) > tolerance;
            // 比较滤波器类型
            int originalFilter = initialEQParams[i].filter != -1 ? initialEQParams[i].filter : 2;
            boolean filterDiff = originalFilter != filterTypes[i];

            if (freqDiff || gainDiff || qDiff || filterDiff) {
                eqDataModified = true;
            }
        }
        // 比较全局增益偏移（DAC offset）
        if (Math.abs(initialEQOffset - eqOffset) > 0.001f) {
            eqDataModified = true;
        }
        LogUtil.d("EQ 数据对比结束，是否修改: " + eqDataModified);
        return eqDataModified;
    }

    /**
     * 判断当前 EQ 是否有未保存的内容：数据被编辑过，或进入时并非当前已在使用的 EQ。
     */
    private boolean hasUnsavedChanges() {
        return isEQDataModified() || !isAlreadySelected;
    }

    /**
     * 顶栏 / 系统返回：先判断是否有未保存编辑；无则直接返回上一层，否则弹出提示。
     */
    private void handleBackTapped() {
        if (!hasUnsavedChanges()) {
            finish();
            return;
        }
        MessageDialog.show(getString(R.string.eq_unsaved_back_title),
                           getString(R.string.eq_unsaved_back_message),
                           getString(R.string.kt1213_add_custom_title),
                           getString(R.string.cancel))
                .setButtonOrientation(LinearLayout.VERTICAL)
                .setOkButton((dialog, v) -> {
                    saveToCustom();
                    return false;
                })
                .setOtherTextInfo(
                        new TextInfo().setFontColor(getColor(R.color.dialog_destructive)))
                .setOtherButton(getString(R.string.eq_unsaved_back_goback), (dialog, v) -> {
                    discardChangesAndPop();
                    return false;
                })
                .setCancelButton((dialog, v) -> false);
    }

    @Override
    public void onBackPressed() {
        handleBackTapped();
    }

    /**
     * 「返回上一个不保存」：恢复本页编辑区到进入时的数据并写入设备，然后返回。
     */
    private void discardChangesAndPop() {
        if (initialEQParams != null) {
            for (int i = 0; i < band_count && i < initialEQParams.length; i++) {
                freqs[i]      = initialEQParams[i].freq;
                gains[i]      = initialEQParams[i].gain;
                qs[i]         = initialEQParams[i].q;
                filterTypes[i] = initialEQParams[i].filter != -1
                        ? initialEQParams[i].filter : 2;
            }
            freqControlView.setFreqs(freqs);
            gainControlView.setGains(gains);
            qControlView.setQs(qs);
            gainValueView.setGains(gains);
            filterValueView.setTypeValues(filterTypes);
        }
        float originEqOffset = initialEQOffset;
        // Same mapping and clamping as in initView: 0.3 gives progress 83, and anything above 4 is
        // clamped to 120.
        int progressOffset = Math.round((originEqOffset - dacMin) / dacStep);
        if (progressOffset < 0) {
            progressOffset = 0;
        }
        if (progressOffset > dacCount) {
            progressOffset = dacCount;
        }
        // setProgress refreshes eqOffset and the chart through onProgressChanged when the value
        // changes; updateEQ reads the progress itself, so the device gets the restored offset
        // either way.
        dacOffsetSeekbar.setProgress(progressOffset);
        updateEQ(true);
        finish();
    }

    /**
     * shareDialogShowing is set here and cleared only on dismiss, so a second call while the
     * dialog is up returns at once.
     */
    public void shareEQToOnline(String url) {
        if (shareDialogShowing) {
            return;
        }
        shareDialogShowing = true;
        MessageDialog.show(getString(R.string.device_eq_share_online), getString(R.string.device_eq_share_tips),
                getString(R.string.sure), getString(R.string.cancel))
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
                        ClearEditText shareTitle = v.findViewById(R.id.device_eq_share_title);
                        ClearEditText eqDescription = v.findViewById(R.id.device_eq_description);
                        // This pattern matches any text, line breaks included, so neither field
                        // restricts characters.
                        shareTitle.setInputRegex("^[\\s\\S]*$");
                        eqDescription.setInputRegex("^[\\s\\S]*$");
                        TextView wordCount = v.findViewById(R.id.device_eq_word_count);
                        // The description limit is 100 characters for Chinese and 200 otherwise;
                        // only the description gets a counter.
                        int max = LanguageManager.isChineseLang() ? 100 : 200;
                        addTextWatcher(eqDescription, wordCount, max);

                        dialog.setOkButtonClickListener((baseDialog, view) -> {
                            String title = Objects.requireNonNull(shareTitle.getText()).toString().trim();
                            String description = Objects.requireNonNull(eqDescription.getText()).toString().trim();
                            // A title or a description is enough; only both being empty is
                            // refused, and that branch returns true so the dialog stays.
                            if (title.isEmpty() && description.isEmpty()) {
                                TipDialog.show(getString(R.string.device_normal_eq_name_empty), WaitDialog.TYPE.ERROR);
                                return true;
                            }
                            shareEQUpload(url, title, description);
                            return false;
                        });
                        dialog.setCancelButtonClickListener((baseDialog, view) -> false);

                    }
                });
    }

    /**
     * Sends the float frequency array as it is, unlike the custom save, which truncates it to int.
     * A non-zero code or an error shows failure, and success posts EVENT_SHARE_EQ_UPDATED.
     */
    private void shareEQUpload(String url, String title, String description) {
        Map<String, Object> body = new HashMap<>();
        ProductInfo prod_info = CloudAPI.getInstance().getStoredProductInfo();
        if (prod_info == null) {
            TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
            return;
        }
        body.put("pid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(prod_info.getProductId())));
        body.put("vid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(prod_info.getVendorId())));
        body.put("title", title);
        body.put("description", description);
        body.put("img", url);
        body.put("freqs", freqs);
        body.put("qs", qs);
        body.put("filterTypes", filterTypes);
        body.put("gains", gains);
        body.put("offset", eqOffset);
        CloudEQAPI.getInstance().uploadShareEQ(body, new OnCloudListener<CustomEQDataRes>() {
            @Override
            public void onCloudResponse(CustomEQDataRes data) {
                if (data.getCode() != 0) {
                    TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
                    return;
                }
                TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_SHARE_EQ_UPDATED));
            }

            @Override
            public void onCloudError(int code, String message) {
                TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
            }
        });
    }

    /**
     * Scales the capture to a square of dp_100 pixels, so a 1000x400 capture is stretched to fit.
     * It writes a PNG into the cache directory under a millisecond-stamped name; any exception is
     * printed and null is returned.
     */
    private File saveBitmapToFile(Bitmap bitmap) {
        try {
            int thumbnailSize = getResources().getDimensionPixelSize(R.dimen.dp_100);
            Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, thumbnailSize, thumbnailSize, true);
            File file = new File(getCacheDir(), "temp_chart_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
            thumbnail.recycle();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Updates the counter on each change and cuts text over max back to max characters, with the
     * cursor at the end. The setText call fires onTextChanged again with length max, so the
     * counter ends at max/max; lengths count UTF-16 chars.
     */
    private void addTextWatcher(ClearEditText editText, TextView wordCount, int max) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                wordCount.setText(length + "/" + max);
                if (length > max) {
                    editText.setText(s.subSequence(0, max));
                    editText.setSelection(max);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Draws the chart into a bitmap no larger than 1000 px on either side and never scales it up:
     * 2000x800 gives scale 0.5 and a 1000x400 bitmap, while 600x300 would allow 1.67 but is capped
     * at 1. A view with no measured size uses 500x500.
     */
    private Bitmap generateChartBitmap(CustomLineChartView chartView) {
        int width = chartView.getWidth();
        int height = chartView.getHeight();
        if (width <= 0 || height <= 0) {
            width = 500;
            height = 500;
        }
        float scale = Math.min(1000f / width, 1000f / height);
        scale = Math.min(scale, 1f);
        Bitmap bitmap = Bitmap.createBitmap(Math.round(width * scale), Math.round(height * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        chartView.draw(canvas);
        return bitmap;
    }

    /**
     * Shows Save when isEQDataModified reports an edit and save-to-device otherwise, matching the
     * branch saveEQClick will take.
     */
    private void updateSaveButtonText() {
        boolean isModified = isEQDataModified();
        if (isModified) {
            btnSave.setText(R.string.save);
        } else {
            btnSave.setText(R.string.save_to_device);
        }
    }
}
