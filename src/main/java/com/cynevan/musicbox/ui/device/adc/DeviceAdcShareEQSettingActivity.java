/*
 * Shows one shared ADC equalizer preset. It loads the preset's per-band frequency, gain, Q and
 * filter type, plus an overall dB offset, from the launching intent, and draws their combined
 * response curve. Edits from the band views, the edit dialog and the filter-type column all pass
 * through updateEQ. updateEQ copies the views' values into the freqs, gains and qs fields and can
 * push every band, the offset and a register commit through AppManager; updateChartData and
 * updateSaveButtonText then follow. A comparison against initialEQParams and initialEQOffset
 * decides whether save goes to a named cloud slot or straight to flash, and whether back asks to
 * save or discard. Share renders the chart to an image, uploads it, then uploads the parameters.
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
import com.cynevan.musicbox.base.ReportEQActivity;
import com.cynevan.musicbox.base.view.EQOperationItem;
import com.cynevan.musicbox.data.api.ByteUtil;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.data.api.bean.UploadPictureRes;
import com.cynevan.musicbox.data.api.bean.UserRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.MBDevice;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;
import com.cynevan.musicbox.manager.device.cb.WPCBDataSender;
import com.cynevan.musicbox.ui.device.EQCommentListActivity;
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
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the freq, Q and gain listeners and the SeekBar listener, so edits in those views and
 * drags of the offset bar call back into this activity, which turns them into device commands and
 * chart redraws.
 */
public class DeviceAdcShareEQSettingActivity extends BaseActivity implements FreqControlView.OnFreqControlListener,
        QControlView.OnQControlListener, GainControlView.OnGainChangeListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    private FreqControlView freqControlView;
    private QControlView qControlView;
    private GainControlView gainControlView;
    private GainValueView gainValueView;
    private SeekBar dacOffsetSeekbar; // DAC 增益滑动条
    private CustomLineChartView lineChart;
    private TextView tvGainValue;

    /**
     * Slot index given to updateAdcEQData, updateAdcEQ2Register and saveAdcEQ2Flash. It starts
     * from the intent and saveEQ replaces it with the tag that was actually saved.
     */
    private int eq_index = 0;
    private String eq_name = null;
    /**
     * Sample rate in Hz given to BiquadDesign and FrequencyResponse when the curve is computed. No
     * code here changes it.
     */
    private int FS = 96000;
    /**
     * Overall offset in dB. It starts from the intent, and a device readback can replace it. Any
     * slider change makes it a whole number in the range -15 to +15.
     */
    private float eqOffset = 0.0f;
    /**
     * Placeholder sizes only. initView reallocates all three arrays to band_count, and updateEQ
     * replaces them with fresh copies of the view data.
     */
    private float[] freqs = new float[5];
    private float[] gains = new float[5];
    private float[] qs = new float[5];

    private String userid;

    private boolean isEQModified = false;
    /** 初始 EQ 参数，用于判断退出时是否有修改 */
    private MBEQParam[] initialEQParams;
    /**
     * Baseline offset for change detection and discard. It is first set to the intent value, then
     * overwritten when the device readback succeeds.
     */
    private Float initialEQOffset = 0.0f;
    /**
     * Built with Arrays.asList from the "eq_items" extra, so the list has a fixed size and cannot
     * be added to or removed from.
     */
    private List<DeviceEQItem> eqItems = new ArrayList<>();

    // 分享项
    private EQOperationItem browseItem, likeItem, collectItem, commentItem, reportItem;
    private String eq_name_cn = "", eq_name_en = "";
    private String eq_time = "", eq_author = "", eq_description = "";
    /**
     * Counters and flags that come with the shared preset. The like and collect handlers toggle
     * the 0/1 flags and move the counters by one.
     */
    private int eq_id = 0, eq_source = 0, eq_likes = 0, eq_watching = 0, eq_collects = 0, eq_commentsNum = 0;
    private int eq_isCollects = 0, eq_isLikes = 0;
    private TextView shareEqSettingAuthor, shareEqSettingTime, shareEqSettingDescription;
    /**
     * Band count from the intent, default 5. It sizes every per-band array, and every loop in this
     * class is bounded by it.
     */
    private int band_count = 5;
    private int eq_author_id = 0; //用户 id==自己id则不需要举报

    /**
     * Taken from the stored ProductInfo when one exists, otherwise from the "SchemeNo" extra with
     * 13 as the fallback.
     */
    private int schemeNo = 13;           // 适配方案号
    private ShapeButton btnSave;

    /**
     * Defaults only. initView resets them to -15..+15 dB in 1 dB steps, and formatGain reads
     * dacStep to choose between whole and one-decimal output.
     */
    private float dacMin = -6.0f, dacMax = 3.0f, dacStep = 0.1f;
    private int dacCount = 90;
    /**
     * One filter type code per band. When the stored filter is -1, type 2 is used instead, both
     * when loading and when comparing.
     */
    private int[] filterTypes = new int[5];
    private WPFilterTypeView filterValueView;

    /**
     * Set while the chart image upload is in flight so that repeated share taps are ignored. Both
     * upload callbacks clear it.
     */
    private boolean isSharing = false;
    /**
     * Stops a second share dialog from opening. It is set when the dialog is shown and cleared in
     * its onDismiss callback.
     */
    private boolean shareDialogShowing = false;

    @Override
    public int getLayoutID() {
        return R.layout.device_adc_share_eq_setting_activity;
    }

    /**
     * Reads every extra, builds the band arrays, wires the views and listeners, sets the offset
     * slider, draws the first curve and registers for device events. The order matters: the band
     * counts and first values must be in the views before updateChartData and updateEQ read them
     * back.
     */
    @Override
    public void initView() {
        //获取数据
        Intent intent = getIntent();
        // Decides the device push at the end of initView. When false, every band, the offset and
        // the register commit are sent; when true, the arrays are only synced from the views.
        boolean is_already_selected = intent.getBooleanExtra("is_already_selected", false);
        eq_id = intent.getIntExtra("eq_id", 0);
        eq_index = intent.getIntExtra("eq_index", 0);
        eq_source = intent.getIntExtra("eq_source", 0);
        eq_name = intent.getStringExtra("eq_name");
        eq_name_cn = intent.getStringExtra("eq_name_cn");
        eq_name_en = intent.getStringExtra("eq_name_en");
        eqOffset = intent.getFloatExtra("eq_offset", 0.0f);
        band_count = intent.getIntExtra("band_count", 5);

        eq_time = intent.getStringExtra("eq_time");
        eq_author = intent.getStringExtra("eq_author");
        eq_description = intent.getStringExtra("eq_description");
        eq_likes = intent.getIntExtra("eq_likes", 0);
        eq_collects = intent.getIntExtra("eq_collects", 0);
        eq_commentsNum = intent.getIntExtra("eq_commentsNum", 0);
        eq_watching = intent.getIntExtra("eq_watching", 0);
        eq_isCollects = intent.getIntExtra("eq_isCollects", 0);
        eq_isLikes = intent.getIntExtra("eq_isLikes", 0);
        eq_author_id = intent.getIntExtra("eq_author_id", 0);

        // 接收 EQ 参数列表（ADC-EQ 模式使用 MBEQParam 格式）
        String eqParamsJson = intent.getStringExtra("eq_params");
        // Captured before the asynchronous device readback, which may replace it with the offset
        // the device actually holds.
        initialEQOffset = eqOffset;
        // Allocated before the branch because both the JSON branch and the default branch fill
        // every entry.
        filterTypes = new int[band_count];
        if (eqParamsJson != null) {
            Gson gson = new Gson();
            // The raw Gson array is kept as the baseline for isEQDataModified and
            // discardChangesAndPop. A null result leaves the baseline null, so the page never
            // counts as modified.
            MBEQParam[] eqParamsArray = gson.fromJson(eqParamsJson, MBEQParam[].class);
            // Record initial EQ values to decide modification at exit
            this.initialEQParams = eqParamsArray;
            freqs = new float[band_count];
            gains = new float[band_count];
            qs = new float[band_count];
            // Copies at most band_count entries and pads the rest with defaults. Example:
            // band_count 5 and three stored bands give filled = 3, so bands 3 and 4 become 1000
            // Hz, 0 dB, Q 1, type 2.
            int filled = Math.min(band_count, eqParamsArray == null ? 0 : eqParamsArray.length);
            for (int i = 0; i < filled; i++) {
                freqs[i] = eqParamsArray[i].freq;
                gains[i] = eqParamsArray[i].gain;
                qs[i] = eqParamsArray[i].q;
                filterTypes[i] = eqParamsArray[i].filter != -1 ? eqParamsArray[i].filter : 2;
            }
            for (int i = filled; i < band_count; i++) {
                freqs[i] = 1000.0f; gains[i] = 0.0f; qs[i] = 1.0f;
                filterTypes[i] = 2;
            }
        } else {
            // Without an "eq_params" extra every band gets the defaults and initialEQParams stays
            // null, so the save button keeps the save-to-device path.
            freqs = new float[band_count]; gains = new float[band_count]; qs = new float[band_count];
            Arrays.fill(freqs, 1000.0f); Arrays.fill(gains, 0.0f); Arrays.fill(qs, 1.0f);
            Arrays.fill(filterTypes, 2);
        }

        String eqItemsJson = getIntent().getStringExtra("eq_items");
        if (eqItemsJson != null && !eqItemsJson.isEmpty()) {
            // Only parsed when the extra is present and non-empty; otherwise eqItems stays the
            // empty ArrayList.
            eqItems = Arrays.asList(new Gson().fromJson(eqItemsJson, DeviceEQItem[].class));
        }

        //UI
        boolean isCN = LanguageManager.isChineseLang();
        titleBar = findViewById(R.id.titlebar);
        titleBar.setRightIcon(R.drawable.ic_share);
        // The title is set only when eq_name exists, but its text comes from eq_name_cn or
        // eq_name_en depending on the app language.
        if (eq_name != null) {
            titleBar.setTitle(isCN ? eq_name_cn : eq_name_en);
        }
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                handleBackTapped();
            }

            @Override
            public void onRightClick(TitleBar titleBar) {
                // Both guards must pass, so a fast double tap or a tap during an upload starts no
                // second upload.
                if (ClicksUtil.isFastClick()) return;
                if (isSharing) return;
                isSharing = true;

                WaitDialog.show(getString(R.string.please_wait));

                // The live chart is drawn into a bitmap, and saveBitmapToFile writes a square,
                // scaled PNG of it into the cache directory.
                Bitmap bitmap = generateChartBitmap(lineChart);
                File file = saveBitmapToFile(bitmap);

                CloudEQAPI.getInstance().uploadEQImage(file, new OnCloudListener<UploadPictureRes>() {
                    @Override
                    public void onCloudResponse(UploadPictureRes res) {
                        isSharing = false;
                        WaitDialog.dismiss();
                        // The uploaded image URL is handed to the share dialog, which sends it
                        // with the parameters in shareEQUpload.
                        shareEQToOnline(res.data.url);
                    }

                    @Override
                    public void onCloudError(int errorCode, String errorMsg) {
                        isSharing = false;
                        WaitDialog.dismiss();
                        TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                    }
                });
            }
        });

        shareEqSettingAuthor = findViewById(R.id.share_eq_setting_author);
        shareEqSettingTime = findViewById(R.id.share_eq_setting_time);
        shareEqSettingDescription = findViewById(R.id.share_eq_setting_description);

        freqControlView = findViewById(R.id.view_freq_control);
        qControlView = findViewById(R.id.view_q_control);
        gainValueView = findViewById(R.id.view_gain_value);
        filterValueView = findViewById(R.id.view_filter_value);

        // Tapping a band cell opens the edit dialog at that column. The gain row and gain label
        // pass -1 and the other labels pass 0 as the selected column.
        freqControlView.setOnBandCellClickListener(this::showEqEditDialog);
        qControlView.setOnBandCellClickListener(this::showEqEditDialog);
        gainValueView.setOnBandCellClickListener(this::showEqEditDialog);
        filterValueView.setOnBandCellClickListener(this::showEqEditDialog);
        gainValueView.setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_gain).setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_freq).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_q).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_filter).setOnClickListener(v -> showEqEditDialog(0));
        // The type cells start from the loaded filterTypes. The listener writes each change back
        // into the same array, which updateChartData and updateEQ both read.
        filterValueView.initTypes(this, band_count, filterTypes);
        filterValueView.setOnTypeChangedListener((index, newType) -> {
            filterTypes[index] = newType;
            // updateEQ(false) only refreshes the arrays from the views; a filter type change alone
            // sends nothing to the device.
            updateEQ(false);
            updateChartData();
            updateSaveButtonText();
        });

        // Created in code rather than found in the layout. It still holds the gain values that
        // updateEQ and updateChartData read back.
        gainControlView = new GainControlView(this);
        dacOffsetSeekbar = findViewById(R.id.sb_global_gain);
        lineChart = findViewById(R.id.custom_eq_chart);
        lineChart.setBackgroundResource(R.drawable.round_back_8dp);
        // 设置ADC模式图表参数
        lineChart.setAdcModeConfig(
                0.0f,
                60f,
                50f,
                40f,
                10f,
                0.0f
        );

        // 从 ProductInfo 获取 schemeNo，否则从 Intent 获取
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo != null) {
            // The product's scheme number string is parsed as a decimal int and takes priority
            // over the intent extra.
            schemeNo = Integer.parseInt(productInfo.getSchemeNo());
        } else {
            schemeNo = getIntent().getIntExtra("SchemeNo", 13);
        }

        // ADC 增益范围 -15 ~ +15 dB
        dacMin = -15.0F;
        dacMax = 15.0F;
        dacStep = 1.0F;    // 1 dB
        dacCount = 30;     // (15-(-15))/1 = 30
        // Thirty steps of 1 dB: progress p stands for p - 15 dB, so 0 is -15, 15 is 0 and 30 is
        // +15.
        dacOffsetSeekbar.setMax(30);

        // 动态生成刻度标签
        TextView tvMin = findViewById(R.id.tv_gain_min);
        // With dacStep of 1 these labels read "-15" and "+15", without unit.
        tvMin.setText(formatGain(dacMin, false));
        TextView tvMax = findViewById(R.id.tv_gain_max);
        tvMax.setText(formatGain(dacMax, false));

        // 初始化增益数值显示
        tvGainValue = findViewById(R.id.tv_gain_value);

        // 打开页面时从设备回读ADC增益并显示当前值
        readAdcGainFromMic();

        // 初始化分享项目
        browseItem = findViewById(R.id.eq_browse_operation);
        likeItem = findViewById(R.id.eq_like_operation);
        collectItem = findViewById(R.id.eq_coll_operation);
        commentItem = findViewById(R.id.eq_comment_operation);
        reportItem = findViewById(R.id.eq_report_operation);

        browseItem.setImageResource(R.drawable.icon_browse_normal);
        browseItem.setText(String.valueOf(eq_watching));
        browseItem.setTextColor(getResources().getColor(R.color.white45));

        // Each icon shows its selected state only when the matching flag is exactly 1.
        likeItem.setImageResource(eq_isLikes == 1 ? R.drawable.icon_like_selected : R.drawable.icon_like_normal);
        likeItem.setText(String.valueOf(eq_likes));
        likeItem.setTextColor(getResources().getColor(R.color.white45));

        collectItem.setImageResource(eq_isCollects == 1 ? R.drawable.icon_collect_selected : R.drawable.icon_collect_normal);
        collectItem.setText(String.valueOf(eq_collects));
        collectItem.setTextColor(getResources().getColor(R.color.white45));

        commentItem.setImageResource(R.drawable.icon_comment_normal);
        commentItem.setText(String.valueOf(eq_commentsNum));
        commentItem.setTextColor(getResources().getColor(R.color.white45));

        reportItem.setImageResource(R.drawable.icon_report_normal);
        reportItem.setTextColor(getResources().getColor(R.color.white45));

        btnSave = findViewById(R.id.save_eq_btn);
        btnSave.setOnClickListener(v -> saveEQClick());
        // The button starts enabled; updateSaveButtonText changes only its label, never its
        // enabled state.
        btnSave.setEnabled(true);
        btnSave.setBackgroundResource(R.drawable.rounded_button_background_solid);
        //监听
        freqControlView.setOnFreqControlListener(this);
        qControlView.setOnQControlListener(this);
        gainControlView.setOnGainChangeListener(this);
        // This listener is attached before the setProgress call further down, so that call can
        // already trigger onProgressChanged.
        dacOffsetSeekbar.setOnSeekBarChangeListener(this);

        // 设置分享项目
        shareEqSettingAuthor.setText(getString(R.string.author_name) + eq_author);
        shareEqSettingTime.setText(eq_time);
        shareEqSettingDescription.setText(eq_description);

        //初始化波段数量
        freqControlView.setBandCount(band_count);
        // Every column and the hidden gain view must use the same band count, because the getters
        // feed arrays that are later truncated or padded to band_count.
        gainControlView.setBandCount(band_count);
        qControlView.setBandCount(band_count);
        gainValueView.setBandCount(band_count);

        BandIndexView bandIndexView = findViewById(R.id.view_band_index);
        bandIndexView.setBandCount(band_count);
        EQHorizontalScrollView eqHsv = findViewById(R.id.eq_hsv);
        View indicator = findViewById(R.id.eq_scroll_indicator);
        View thumb = findViewById(R.id.eq_scroll_thumb);
        // Ties the horizontal scroll view, its indicator and thumb to the five table columns so
        // they size and scroll together.
        EQTableUtils.bindTable(eqHsv, indicator, thumb, band_count, new EQTableUtils.EQColumnResizable[]{bandIndexView, freqControlView, qControlView, gainValueView, filterValueView});

        //更新UI
        runOnUiThread(() -> {
            // When initView runs on the main thread, runOnUiThread runs this block at once, so the
            // views already hold the loaded values when the chart and updateEQ read them back.
            freqControlView.setFreqs(freqs);
            gainControlView.setGains(gains);
            qControlView.setQs(qs);
            gainValueView.setGains(gains); // Update gain values display
            filterValueView.setTypeValues(filterTypes);
        });

        // Maps the loaded offset to a slider position. Example: 3.6 rounds to 4, giving progress
        // 19; -20 is clamped to -15, giving progress 0.
        int eqOffsetInt = Math.round(eqOffset);
        eqOffsetInt = Math.max(-15, Math.min(15, eqOffsetInt));
        int progress = eqOffsetInt + 15;
        if (progress < 0) progress = 0;
        if (progress > 30) progress = 30; // 防止越界
        // If this changes the progress, onProgressChanged fires with fromUser false and recomputes
        // eqOffset as a whole dB before the label is set.
        dacOffsetSeekbar.setProgress(progress);
        updateGainValueLabel();

        // Draws the first curve from the view values and the slider position.
        updateChartData();

        // Registration is needed for onDeviceEvent; onDestroy removes it.
        EventBus.getDefault().register(this);

        //发送数据到设备
        if (!is_already_selected) updateEQ(true);
        else updateEQ(false);

        //浏览量(EQ详情)
        browseItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        //点赞
        likeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current flag is sent with the request. Only a response code of 0 flips the
                // local state; the tip shows the server message in either case.
                CloudEQAPI.getInstance().addAndCancelShareEQLike(true, eq_id, eq_isLikes, new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes baseRes) {
                        TipDialog.show(baseRes.msg, baseRes.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (baseRes.code != 0) return;
                        // Example: flag 0 and 12 likes become flag 1 and 13 likes; a second
                        // success brings back 0 and 12.
                        eq_isLikes = eq_isLikes == 1 ? 0 : 1;
                        eq_likes += eq_isLikes == 1 ? 1 : -1;
                        likeItem.setImageResource(eq_isLikes == 1 ? R.drawable.icon_like_selected : R.drawable.icon_like_normal);
                        likeItem.setText(String.valueOf(eq_likes));
                        // The like state has been toggled, 1 to 0 and 0 to 1, and the new state is
                        // sent. -1 is passed for the collect field, which this tap does not change.
                        EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(eq_id, eq_isLikes, -1));
                    }

                    @Override
                    public void onCloudError(int errorCode, String errorMsg) {
                        TipDialog.show(errorMsg, WaitDialog.TYPE.ERROR);
                    }
                });
            }
        });
        //收藏
        collectItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudEQAPI.getInstance().addAndCancelShareEQCollect(true, eq_id, eq_isCollects, new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes baseRes) {
                        TipDialog.show(baseRes.msg, baseRes.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (baseRes.code != 0) return;
                        eq_isCollects = eq_isCollects == 1 ? 0 : 1;
                        eq_collects += eq_isCollects == 1 ? 1 : -1;
                        collectItem.setImageResource(eq_isCollects == 1 ? R.drawable.icon_collect_selected : R.drawable.icon_collect_normal);
                        collectItem.setText(String.valueOf(eq_collects));
                        // The toggled collect state is sent; -1 is passed for the like field.
                        EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(eq_id, -1, eq_isCollects));
                    }

                    @Override
                    public void onCloudError(int errorCode, String errorMsg) {
                        TipDialog.show(errorMsg, WaitDialog.TYPE.ERROR);
                    }
                });
            }
        });
        //举报
        reportItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserRes user = UserManager.getInstance().getUser();
                // Reporting is refused when the preset's author id equals the logged-in user's id.
                if (eq_author_id == user.data.userId) { //自己不能对自己举报
                    TipDialog.show(getString(R.string.report_self_tips), WaitDialog.TYPE.ERROR);
                    return;
                }
                Intent intent = new Intent(DeviceAdcShareEQSettingActivity.this, ReportEQActivity.class);
                intent.putExtra("eq_id", eq_id);
                // The report and comment screens receive the preset id and the "isAdc" flag so
                // they address the ADC preset list.
                intent.putExtra("isAdc", true);
                intent.putExtra("eq_name", eq_name);
                startActivity(intent);
            }
        });
        //评论
        commentItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceAdcShareEQSettingActivity.this, EQCommentListActivity.class);
                intent.putExtra("eq_id", eq_id);
                intent.putExtra("isAdc", true);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in initView so the bus holds no reference to this finished
        // activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 核心功能：更新并显示ADC叠加曲线图
     */
    private void updateChartData() {
        // ADC模式下的独立增益
        // 统一使用 -15~+15 dB 范围,中间值(15)表示0dB
        // seekbar progress (0-30) 转换为 dB offset
        float seekbarProgress = dacOffsetSeekbar.getProgress();
        // Recomputes the offset from the slider rather than trusting the field. Example: progress
        // 20 gives 5 dB and progress 0 gives -15 dB.
        eqOffset = seekbarProgress - 15;
        // 限制在 -15 到 15 dB 范围内
        eqOffset = Math.max(-15, Math.min(15, (int) eqOffset));

        // 1. 获取所有EQ参数（按频率排序）
        float[] gains = gainControlView.getGains();
        // Reads the views rather than the fields, so the curve shows edits even when
        // updateEQ(false) did not send them.
        float[] freqs = freqControlView.getFreqControlData();
        float[] qs    = qControlView.getQControlData();

        // 按频率排序，保持增益、Q值与频率的对应关系
        List<Integer> sortedIndices = IntStream.range(0, freqs.length)
                .boxed()
                .sorted((i, j) -> Float.compare(freqs[i], freqs[j]))
                .collect(Collectors.toList());

        // The bands are reordered by ascending frequency, and each gain, Q and type follows its
        // band. Example: frequencies [1000, 100, 5000] give the index order [1, 0, 2].
        float[] sortedFreqs = new float[band_count];
        float[] sortedGains = new float[band_count];
        float[] sortedQs    = new float[band_count];
        int[]   sortedTypes = new int[band_count];

        // The loop runs over the view array's length while the sorted arrays have band_count
        // slots, so the two counts must match.
        for (int i = 0; i < sortedIndices.size(); i++) {
            int idx = sortedIndices.get(i);
            sortedFreqs[i] = freqs[idx];
            sortedGains[i] = gains[idx];
            sortedQs[i]    = qs[idx];
            sortedTypes[i] = filterTypes[idx];
        }

        // 2. 生成对数分布的频率点 (20Hz to 20kHz)
        int numPoints = 1000;
        // 1000 log-spaced points from 20 Hz to 20 kHz give the same density per octave across the
        // plotted range.
        float[] freqPoints = generateFrequencyPoints(20.0f, 20000.0f, numPoints);

        // 3. 计算各个频率点的合并增益（ADC模式：包含ADC增益叠加）
        float[] combined_gains = new float[freqPoints.length];

        // --- Switch CB scheme and compute biquad sections ---
        BiquadDesign.setCurrentSchemeType("CB");
        // The scheme type is set to "CB" before the sections are designed. Each band becomes one
        // section.
        int maxFilters = band_count;

        double[] freqzn;
        List<Coeff> sections = new ArrayList<>();
        for (int i = 0; i < maxFilters; i++) {
            // Gain and frequency are cast to int here, so a 2.7 dB gain is drawn as 2 dB and a
            // 1000.9 Hz band as 1000 Hz.
            Coeff coef = BiquadDesign.getSectionsMatrixWithGain(
                    (int) sortedGains[i],
                    (int) sortedFreqs[i],
                    sortedQs[i],
                    sortedTypes[i], false, FS);
            sections.add(coef);
        }

        // --- Get frequency response ---
        freqzn = FrequencyResponse.getFreqzn(sections, FS, freqPoints);

        // --- Combine with ADC offset ---
        for (int i = 0; i < freqPoints.length; i++) {
            // Each point's filter response value is merged with the current offset, giving the
            // curve that is plotted.
            combined_gains[i] = AdcEQCurveCalculator.combineAmplitude(freqzn[i], eqOffset);
        }

        // 4. 更新图表
        lineChart.updateWithCombinedCurve(freqPoints, combined_gains);
    }

    /**
     * 生成对数分布的频率点
     * @param startFreq 起始频率 (Hz)
     * @param endFreq 结束频率 (Hz)
     * @param numPoints 点数
     * @return 频率点数组
     */
    private float[] generateFrequencyPoints(float startFreq, float endFreq, int numPoints) {
        // Equal steps in log10 space. For 20 Hz to 20 kHz over 1000 points the step is 3/999,
        // about 0.003, so point 0 is 20 Hz and point 999 is 20000 Hz. numPoints must be at least 2
        // for the step to be finite.
        float[] freqs = new float[numPoints];

        // Calculate logarithmic spacing
        float logStart = (float) Math.log10(startFreq);
        float logEnd   = (float) Math.log10(endFreq);
        float logStep  = (logEnd - logStart) / (numPoints - 1);

        for (int i = 0; i < numPoints; i++) {
            // Logarithmic distribution formula: 10^(logStart + i * logStep)
            freqs[i] = (float) Math.pow(10, logStart + i * logStep);
        }

        return freqs;
    }

    /**
     * 频率参数更新时调用
     */
    @Override
    public void onFreqControlUpdate(float[] freqs) {
        // A frequency drag sends every band at once. Then the chart is redrawn and the save label
        // is updated against the fresh arrays.
        LogUtil.d("onFreqControlUpdate: " + Arrays.toString(freqs));
        updateEQ(true);
        updateChartData();
        updateSaveButtonText();
    }

    /**
     * 打开EQ参数编辑对话框
     */
    private void showEqEditDialog(int selectedColumn) {
        // Passes the table's scroll position to the dialog as a 0..1 fraction. Example: content
        // 1200 px wide in an 800 px view gives maxScroll 400, so scrollX 100 gives 0.25; content
        // that fits gives 0.
        float scrollRatio = 0f;
        HorizontalScrollView hsv = findViewById(R.id.eq_hsv);
        if (hsv != null) {
            View child = hsv.getChildAt(0);
            int maxScroll = child == null ? 0 : child.getWidth() - hsv.getWidth();
            if (maxScroll > 0) {
                scrollRatio = Math.min(1f, Math.max(0f, (float) hsv.getScrollX() / maxScroll));
            }
        }
        // Copies the dialog's frequency, Q and type arrays into the fields and views. Gains go
        // into gainControlView before onGainChanged, because updateEQ reads the gains back from
        // that view.
        EQGainEditDialog.OnConfirmAllListener listener = (freqArray, qArray, gainArray, newTypes) -> {
            System.arraycopy(freqArray, 0, freqs, 0, band_count);
            System.arraycopy(qArray, 0, qs, 0, band_count);
            System.arraycopy(newTypes, 0, filterTypes, 0, band_count);
            freqControlView.setFreqs(freqs);
            qControlView.setQs(qs);
            filterValueView.setTypeValues(filterTypes);
            gainControlView.setGains(gainArray);
            onGainChanged(gainArray);
        };
        EQGainEditDialog eqGainEditDialog = new EQGainEditDialog(this, band_count, freqs, qs, gains, filterTypes, scrollRatio, selectedColumn, listener);
        // Live edits use the same listener as confirm, so every intermediate dialog value is also
        // sent to the device and drawn.
        eqGainEditDialog.setOnLiveChangeListener(listener::onConfirm);
        eqGainEditDialog.show();
    }

    /**
     * 增益参数更新时调用
     */
    @Override
    public void onGainChanged(float[] gains) {
        // The gain display is refreshed first. Then all bands are sent, the chart is redrawn and
        // the save label is recomputed.
        LogUtil.d("onGainChanged: " + Arrays.toString(gains));
        gainValueView.setGains(gains); // 同步更新增益值显示
        updateEQ(true);
        updateChartData();
        updateSaveButtonText();
    }

    /**
     * Q参数更新时调用
     */
    @Override
    public void onQControlUpdate(float[] qs) {
        // Same path as a frequency change: send all bands, redraw, update the save label.
        LogUtil.d("onQControlUpdate: " + Arrays.toString(qs));
        updateEQ(true);
        updateChartData();
        updateSaveButtonText();
    }

    /**
     * 更新EQ参数
     * @param enableAllUnits 是否发送到设备
     *                       - true: 发送所有波段参数和增益（用户交互时）
     *                       - false: 仅更新内存数据（不发送）
     *
     * 核心逻辑：
     * 1. 总是更新内存数据（freqs, gains, qs）
     * 2. enableAllUnits=true 时才发送蓝牙命令
     */
    private void updateEQ(boolean enableAllUnits) {
        // 1. 从 UI 获取当前所有 EQ 参数并更新数组（内存）
        freqs = Arrays.copyOf(freqControlView.getFreqControlData(), band_count);
        // Arrays.copyOf gives exactly band_count entries, cutting off longer view arrays and
        // padding shorter ones with zeros. Each call replaces the field arrays, so earlier
        // references no longer see later edits.
        gains = Arrays.copyOf(gainControlView.getGains(), band_count);
        qs    = Arrays.copyOf(qControlView.getQControlData(), band_count);

        // The offset sent to the device comes from the slider position, not eqOffset. Example:
        // progress 12 gives -3 dB.
        float seekbarProgress = dacOffsetSeekbar.getProgress(); // 0-30
        int currentDacDb = (int) (seekbarProgress - 15);
        currentDacDb = Math.max(-15, Math.min(15, currentDacDb));

        // 2. 如果需要发送蓝牙命令
        if (enableAllUnits) {
            // 2.1 遍历所有波段，发送波段参数
            for (int i = 0; i < band_count; i++) {
                // Every band is passed with its frequency truncated to int and with the current
                // eq_index. The offset goes next, and updateAdcEQ2Register runs last with the same
                // index.
                AppManager.getInstance().updateAdcEQData(
                    i,
                    (int) freqs[i],
                    gains[i],
                    qs[i],
                    filterTypes[i],
                    0,
                    eq_index
                );
            }

            // 2.2 发送增益
            AppManager.getInstance().updateAdcDACOffset(currentDacDb);

            // 2.3 写入寄存器
            AppManager.getInstance().updateAdcEQ2Register(eq_index);
        }
    }


    // 格式化增益显示文本
    private String formatGain(float value, boolean addUnit) {
        // Only positive values get a sign, so zero prints as "0". With a step of 1 or more the
        // value is rounded (-2.6 gives "-3"); smaller steps print one decimal with a '.' separator
        // because of Locale.US.
        String sign = value > 0 ? "+" : "";
        String numStr;
        if (dacStep < 1.0f) {
            numStr = String.format(Locale.US, "%.1f", value);
        } else {
            numStr = String.valueOf(Math.round(value));
        }
        return sign + numStr + (addUnit ? "dB" : "");
    }

    /**
     * Does nothing until tvGainValue has been found, which is why initView calls it only after the
     * lookup.
     */
    private void updateGainValueLabel() {
        if (tvGainValue != null) {
            tvGainValue.setText(formatGain(eqOffset, true));
        }
    }

    /**
     * Modified data goes to the custom slot flow. Unmodified data is written to flash as it is,
     * except when eq_source is 2 and eq_index is 0, where the save is refused.
     */
    private void saveEQClick() {
        if (isEQDataModified()) {
            saveToCustom();
        } else {
            if (eq_source == 2 && eq_index == 0) { //未设置过EQ不能保存
                TipDialog.show("请先设置EQ后保存", WaitDialog.TYPE.ERROR);
                return;
            }
            saveEQ2Flash();
        }
    }

    /**
     * The three AppManager arrays are read as parallel lists, so index i gives the name, id and
     * tag of one custom slot.
     */
    private void saveToCustom() {
        String[] adcEqNames = AppManager.getInstance().getAllCustomAdcEqNames();
        int[] adcEqIDs = AppManager.getInstance().getAllCustomAdcEqID();
        int[] adcEqTags = AppManager.getInstance().getAllCustomAdcEQTags();
        // 不足 20 条时追加“新增自定义”项
        if (adcEqNames.length <= 19) {
            // With 19 names or fewer, an "add custom" entry is appended; with 20 or more the menu
            // lists only existing slots.
            adcEqNames = Arrays.copyOf(adcEqNames, adcEqNames.length + 1);
            adcEqNames[adcEqNames.length - 1] = getString(R.string.device_eq_add_custom);
        }
        String[] finalAdcEqNames = adcEqNames;
        BottomMenu.show(getString(R.string.save_custom_eq_title), getString(R.string.save_custom_eq_hints), adcEqNames)
                .setOnMenuItemClickListener((dialog, menuText, index) -> {
                    // Click "add custom": new entry with tag = 0
                    if (index == finalAdcEqNames.length - 1 && getString(R.string.device_eq_add_custom).equals(menuText.toString())) {
                        // id 0 and tag 0 send showRenameDialog down the upload path, which creates
                        // a new cloud entry.
                        showRenameDialog(0, 0, getString(R.string.device_eq_add_custom));
                    } else {
                        // Default name: the corresponding slot name; tag: its own slot
                        showRenameDialog(adcEqIDs[index], adcEqTags[index], menuText.toString());
                    }
                    return false;
                }).setCancelButton(getString(R.string.cancel), (OnBottomMenuButtonClickListener<BottomMenu>) (dialog, v) -> {
                    dialog.dismiss();
                    return false;
                });
    }

    /**
     * Checks the name, the connection and the stored product info, then builds one parameter map.
     * The cloud response decides which slot saveEQ writes.
     */
    private void showRenameDialog(int id, int slotTag, String defaultName) {
        new InputDialog(getString(R.string.rename_eq_title),
                getString(R.string.rename_eq_hints), getString(R.string.ok),
                getString(R.string.cancel), defaultName)
                .setCancelable(false)
                .setOkButton(new OnInputDialogButtonClickListener<InputDialog>() {
                    @Override
                    public boolean onClick(InputDialog baseDialog, View v, String inputStr) {
                        // The click handler returns true on every failed check and false once a
                        // cloud request has been sent.
                        if (inputStr == null || inputStr.isEmpty()) {
                            TipDialog.show(getString(R.string.rename_eq_error), WaitDialog.TYPE.ERROR);
                            return true;
                        } else {
                            Map<String, Object> map;
                            map = new HashMap<>();
                            MBDevice connectedDevice = MBDeviceManager.getInstance().getConnectedDevice();
                            if (connectedDevice == null) {
                                TipDialog.show(getString(R.string.device_content_status), WaitDialog.TYPE.ERROR);
                                return true;
                            }
                            ProductInfo deviceInfo = CloudAPI.getInstance().getStoredProductInfo();
                            if (deviceInfo == null) {
                                TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
                                return true;
                            }
                            // Product and vendor ids are sent as hex strings converted from their
                            // decimal form.
                            map.put("pid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(deviceInfo.getProductId())));
                            map.put("vid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(deviceInfo.getVendorId())));
                            // The map holds the current field arrays and offset at the moment OK
                            // is pressed.
                            map.put("freqs", freqs);
                            map.put("qs", qs);
                            map.put("gains", gains);
                            map.put("filterTypes", filterTypes);
                            map.put("offset", eqOffset);
                            map.put("eqNameCn", inputStr);
                            map.put("eqNameEn", inputStr);
                            // The existing entry is updated only when a real slot was picked and
                            // isEQModified is false. Every other case uploads a new entry and
                            // takes the slot tag from the response.
                            if (slotTag != 0 && !isEQModified) {
                                // Update: pass the existing id
                                map.put("id", id);
                                CloudEQAPI.getInstance().updataAdcCustomEQ(map, new OnCloudListener<CustomEQDataRes>() {
                                    @Override
                                    public void onCloudResponse(CustomEQDataRes res) {
                                        if (res.getCode() == 0) {
                                            // On a successful update the chosen slot's own tag is
                                            // written to the device.
                                            saveEQ(slotTag, inputStr);
                                            TipDialog.show(res.getMsg(), WaitDialog.TYPE.SUCCESS);
                                        } else {
                                            TipDialog.show(res.getMsg(), WaitDialog.TYPE.ERROR);
                                        }
                                    }

                                    @Override
                                    public void onCloudError(int errorCode, String errorMsg) {
                                        TipDialog.show(errorMsg, WaitDialog.TYPE.ERROR);
                                    }
                                });
                            } else {
                                // New: do not pass id
                                CloudEQAPI.getInstance().uploadAdcCustomEQ(map, new OnCloudListener<CustomEQDataRes>() {
                                    @Override
                                    public void onCloudResponse(CustomEQDataRes res) {
                                        if (res.getCode() == 0) {
                                            // A new entry is written to the slot tag returned by
                                            // the server.
                                            saveEQ(res.getData().getTag(), inputStr);
                                            TipDialog.show(res.getMsg(), WaitDialog.TYPE.SUCCESS);
                                        } else {
                                            TipDialog.show(res.getMsg(), WaitDialog.TYPE.ERROR);
                                        }
                                    }

                                    @Override
                                    public void onCloudError(int errorCode, String errorMsg) {
                                        TipDialog.show(errorMsg, WaitDialog.TYPE.ERROR);
                                    }
                                });
                            }
                            return false;
                        }
                    }
                }).show();
    }

    /**
     * Switches eq_index to the saved slot before updateEQ, so the bands and the register commit
     * target that slot. Then the slot is written to flash and recorded as current.
     */
    private void saveEQ(int saveIdx, String eqName) {
        eq_index = saveIdx;
        updateEQ(true);
        AppManager.getInstance().saveAdcEQ2Flash(saveIdx);
        // 记录当前EQ
        AppManager.getInstance().setCurrentAdcEQTag(saveIdx);
        runOnUiThread(() -> TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS));
        // finish() does not return early, so the audition tag and the database event below still
        // run.
        finish();
        // 记录试听EQ
        AppManager.getInstance().setAuditionAdcEQTag(saveIdx);
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
    }

    private void saveEQ2Flash() {
        int saveIdx = eq_index;
        // For eq_source 3 or 4 the user is asked to confirm. The rename dialog then opens with tag
        // 0, which always takes the upload path.
        if(eq_source == 3 || eq_source == 4){ //分享和本地EQ需先保存为自定义
            MessageDialog.show("是否保存到设备，并添加为自定义音效？",
                            null,
                                            getString(R.string.sure), getString(R.string.cancel))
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
        }else{
            // Other sources write the current slot straight to flash and record it as both current
            // and audition tag.
            AppManager.getInstance().saveAdcEQ2Flash(saveIdx);
            // 记录当前EQ
            AppManager.getInstance().setCurrentAdcEQTag(saveIdx);
            // 记录试听EQ
            AppManager.getInstance().setAuditionAdcEQTag(saveIdx);
            runOnUiThread(() -> TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS));
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
        }
    }

    /**
     * The offset bar updates only the label and the chart while it moves. Any other bar sends all
     * bands on every change. Both refresh the save label.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // 根据不同的SeekBar处理不同的逻辑
        if (seekBar.getId() == R.id.sb_global_gain) {
            // 增益SeekBar - 实时更新标签和图表（不发送数据）
            // 统一使用 -15~+15 dB 范围,中间值(15)表示0dB
            // seekbar progress (0-30) 转换为 dB offset
            eqOffset = progress - 15;
            // 限制在 -15 到 15 dB 范围内
            eqOffset = Math.max(-15, Math.min(15, (int) eqOffset));
            // Example: progress 22 sets eqOffset to 7, so the label reads "+7dB" and the curve
            // shifts with it.
            updateGainValueLabel();
            updateChartData(); // 图表实时更新
        } else {
            // EQ参数SeekBar - 每次改变都立即发送
            updateEQ(true);
            updateChartData(); // 立即更新图表
        }
        updateSaveButtonText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        LogUtil.d("onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The offset is sent only when the finger lifts, so one drag produces one offset command.
        LogUtil.d("onStopTrackingTouch");
        // 根据不同的SeekBar处理不同的逻辑
        if (seekBar.getId() == R.id.sb_global_gain) {
            // 增益SeekBar - 手松开才发送数据
            updateDACOnly();
        } else {
            // EQ参数SeekBar - 手松开发送数据
            updateEQ(true);
        }
    }

    /**
     * 仅发送ADC增益（不发送EQ参数）
     */
    private void updateDACOnly() {
        // seekbar progress (0-30) 转换为 dB offset
        float seekbarProgress = dacOffsetSeekbar.getProgress();
        // Example: progress 8 gives -7 dB. The clamp keeps any progress within -15..+15.
        int finalDacOffset = (int) (seekbarProgress - 15);
        // 限制在 -15 到 15 dB 范围内
        finalDacOffset = Math.max(-15, Math.min(15, finalDacOffset));

        // 更新本地数据
        AppManager.getInstance().updateAdcDACOffset(finalDacOffset);

        // 通过 WPCBDataSender 发送增益
        final int dacOffsetToSend = finalDacOffset;
        // After AppManager is updated, the same value is written through WPCBDataSender; the
        // callback only logs the result.
        WPCBDataSender.getInstance().updateADCOffset(finalDacOffset, new MBDataCallbackAdapter() {
            @Override
            public void onMBDataWriteResult(int cmd, int result) {
                if (result == 0) {
                    LogUtil.d("ADC增益发送成功: " + dacOffsetToSend + " dB");
                } else {
                    LogUtil.e("ADC增益发送失败: result=" + result);
                }
            }
        });
    }

    /**
     * Reads the device's current offset once, as initView starts, and uses it as the shown value
     * and as the baseline.
     */
    private void readAdcGainFromMic() {
        AppManager.getInstance().readADCOffset(new MBDataCallbackAdapter() {
            @Override
            public void onMBDataReadResult(int cmd, int result, byte[] data) {
                // A reply is used only when the read succeeded and has at least six bytes; the
                // gain is in bytes 4 and 5.
                if (result == 0 && data.length >= 6) {
                    byte[] gainbyte = new byte[2];
                    gainbyte[0] = data[4];
                    gainbyte[1] = data[5];
                    short shortdata = ByteUtil.byteArrayToShort(gainbyte, true);
                    // The raw value is divided by 256 and rounded. Example: 768 gives 3 dB, so
                    // progress is 18; -1280 gives -5 dB, so progress is 10.
                    int curAdcOffsetDb = Math.round(shortdata * 1.0f / 256);
                    int uiProgress = curAdcOffsetDb + 15;
                    if (uiProgress < 0) uiProgress = 0; else if (uiProgress > 30) uiProgress = 30;
                    int finalProgress = uiProgress;
                    // The slider, label and chart are changed on the main thread because the
                    // callback's thread is not fixed here.
                    runOnUiThread(() -> {
                        dacOffsetSeekbar.setMax(30);
                        dacOffsetSeekbar.setProgress(finalProgress);
                        eqOffset = curAdcOffsetDb;
                        // The readback becomes the new baseline, so offset changes made before it
                        // arrives no longer count as modifications.
                        initialEQOffset = eqOffset;
                        updateGainValueLabel();
                        updateChartData();
                    });
                }
            }
        });
    }

    private boolean isEQDataModified() {
        LogUtil.d("开始对比 EQ 数据...");

        // Without a baseline the data counts as unmodified, so save takes the flash path and back
        // closes at once.
        MBEQParam[] localInitial = initialEQParams;
        if (localInitial == null) {
            LogUtil.d("initialEQParams 为 null，认为未修改");
            return false;
        }
        boolean modified = false;
        int localBandCount = band_count;
        // The comparison stops at the shortest of the baseline and every current array, so no
        // index can go out of range.
        int limit = Math.min(localBandCount, localInitial.length);
        limit = Math.min(limit, Math.min(freqs.length, Math.min(gains.length, qs.length)));
        limit = Math.min(limit, filterTypes.length);
        for (int i = 0; i < limit; i++) {
            // Differences of 0.001 or less are treated as equal, which absorbs float rounding
            // after a round trip.
            boolean freqChanged = Math.abs(localInitial[i].freq - freqs[i]) > 0.001f;
            boolean gainChanged = Math.abs(localInitial[i].gain - gains[i]) > 0.001f;
            boolean qChanged = Math.abs(localInitial[i].q - qs[i]) > 0.001f;
            // A -1 baseline filter is compared as type 2, matching how initView loaded it.
            int initFt = localInitial[i].filter != -1 ? localInitial[i].filter : 2;
            boolean typeChanged = initFt != filterTypes[i];
            if (freqChanged || gainChanged || qChanged || typeChanged)
                modified = true;
        }
        // An offset change alone is enough to mark the preset modified.
        if (Math.abs(initialEQOffset - eqOffset) > 0.001f) {
            modified = true;
        }

        LogUtil.d("EQ 数据对比结束，是否修改: " + modified);
        return modified;
    }

    /**
     * Closes at once when nothing changed. Otherwise a vertical three-button dialog offers save,
     * discard or staying on the page.
     */
    private void handleBackTapped() {
        if (!isEQDataModified()) {
            finish();
            return;
        }
        // Three-button MessageDialog: save / discard / cancel
        MessageDialog.show(
                getString(R.string.eq_unsaved_back_title),
                getString(R.string.eq_unsaved_back_message),
                getString(R.string.kt1213_add_custom_title),
                getString(R.string.cancel))
                .setButtonOrientation(LinearLayout.VERTICAL)
                .setOkButton((dialog, v) -> {
                    // Save: show the custom EQ menu
                    saveToCustom();
                    // Save opens the custom slot menu; the page closes only later, in saveEQ.
                    return false;
                })
                .setOtherTextInfo(new TextInfo().setFontColor(getColor(R.color.dialog_destructive)))
                // Destructive: Discard changes and exit, restore initial EQ values
                .setOtherButton(getString(R.string.eq_unsaved_back_goback), (dialog, v) -> {
                    // Discard puts the baseline back on the device before the page closes.
                    discardChangesAndPop();
                    return false;
                })
                // Cancel and return to editing page
                .setCancelButton((dialog, v) -> false);
    }

    @Override
    public void onBackPressed() {
        // The system back action takes the same unsaved-changes check as the title bar's back
        // button.
        handleBackTapped();
    }

    // Discard changes: Restore the EQ parameters to the initial state and return
    private void discardChangesAndPop() {
        // Restores the fields in place from the baseline. Bands beyond the stored ones get the
        // same defaults used on load.
        MBEQParam[] localInitial = initialEQParams;
        if (localInitial != null) {
            int localBandCount = band_count;
            int limit = Math.min(localBandCount, localInitial.length);
            for (int i = 0; i < limit; i++) {
                freqs[i] = localInitial[i].freq;
                gains[i] = localInitial[i].gain;
                qs[i] = localInitial[i].q;
                filterTypes[i] = localInitial[i].filter != -1 ? localInitial[i].filter : 2;
            }
            for (int i = limit; i < localBandCount; i++) {
                // Complement the default value just in case
                freqs[i] = 1000.0f; gains[i] = 0.0f; qs[i] = 1.0f;
                filterTypes[i] = 2;
            }
        }
        // Restore the EQ-OFFSET
        eqOffset = initialEQOffset;
        // Also restore the EQ values on the device
        int restoredOffset = Math.max(-15, Math.min(15, Math.round(initialEQOffset)));
        // The restored offset is rounded and clamped. Example: 3.6 becomes 4, -18 becomes -15.
        int localBandCount = band_count;
        // The bands are sent from the fields even when no baseline exists, in which case the
        // latest edited values go out unchanged.
        for (int i = 0; i < localBandCount; i++) {
            AppManager.getInstance().updateAdcEQData(
                    i,
                    (int) freqs[i],
                    gains[i],
                    qs[i],
                    filterTypes[i],
                    0,
                    eq_index
            );
        }
        // Restore offset to initial
        AppManager.getInstance().updateAdcDACOffset(restoredOffset);
        // The register commit follows the band and offset updates, in the same order updateEQ
        // uses, before the page closes.
        AppManager.getInstance().updateAdcEQ2Register(eq_index);
        finish();
    }

    // ==================== 设备事件处理 ====================

    /**
     * 处理设备事件
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        // Reacts to bus events. A detach or failed connection closes the page, a user change
        // reloads, and write and read results are passed on.
        switch (event.what) {
            case DeviceEvent.EVENT_DEVICE_CONNECTED: {//设备连接成功
                LogUtil.d("app EVENT_DEVICE_CONNECTED");
                MBDevice device = (MBDevice) event.data1;
                closeStateTips();
                break;
            }
            case DeviceEvent.EVENT_DEVICE_DETACHED:
            case DeviceEvent.EVENT_DEVICE_CONNECT_FAILED:
                // finish() runs on the main thread and is skipped when the activity is already
                // finishing or destroyed.
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        finish();
                    }
                });
                break;
            case DeviceEvent.EVENT_USER_CHANGED:
                // The new user's id is stored before initData runs.
                userid = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
                initData();
                break;
            case DeviceEvent.EVENT_DEVICE_WRITE_RESULT:
                doWriteResult((int) event.data1, event.result);
                break;
            case DeviceEvent.EVENT_DEVICE_READ_RESULT:
                doReadResult((int) event.data1, event.result, (byte[]) event.data2);
                break;
        }
    }

    /**
     * Only command 1 gets a reaction: on success a name-update event is posted and a success tip
     * shown, otherwise a failure tip.
     */
    private void doWriteResult(int cmd, int result) {
        if (cmd == 1) {
            if (result == 0) {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_UPDATE_EQNAME));
                TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);
            } else {
                TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
            }
        }
    }

    /**
     * 读取结果回调方法
     */
    private void doReadResult(int cmd, int result, byte[] data) {
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected boolean isDeviceScoped() {
        return true;
    }

    /**
     * Opens the share form for the uploaded image. The shareDialogShowing flag stops a second form
     * from stacking on top.
     */
    public void shareEQToOnline(String fileUrl) {
        if (shareDialogShowing) return;
        shareDialogShowing = true;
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
                        ClearEditText device_eq_title = v.findViewById(R.id.device_eq_share_title);
                        ClearEditText device_eq_description = v.findViewById(R.id.device_eq_description);
                        // The pattern matches any text, newlines included, so the fields accept
                        // all input.
                        device_eq_title.setInputRegex("^[\\s\\S]*$");
                        device_eq_description.setInputRegex("^[\\s\\S]*$");
                        TextView device_eq_word_count = v.findViewById(R.id.device_eq_word_count);
                        // The description limit is 100 characters in Chinese and 200 otherwise;
                        // the watcher enforces it.
                        int maxLength = LanguageManager.isChineseLang() ? 100 : 200;
                        addTextWatcher(device_eq_description, device_eq_word_count, maxLength);

                        dialog.setOkButtonClickListener((dialog1, v1) -> {
                            String title = Objects.requireNonNull(device_eq_title.getText()).toString().trim();
                            String description = Objects.requireNonNull(device_eq_description.getText()).toString().trim();
                            // Sharing needs a title or a description; with both empty the dialog
                            // stays open and shows an error.
                            if (title.isEmpty() && description.isEmpty()) {
                                TipDialog.show(getString(R.string.device_normal_eq_name_empty), WaitDialog.TYPE.ERROR);
                                return true;
                            }
                            shareEQUpload(fileUrl, title, description);
                            return false;
                        });

                        dialog.setCancelButtonClickListener((baseDialog, v1) -> false);
                    }
                });
    }

    /**
     * Sends the product ids, the form text, the image URL and the current parameters. The product
     * info check runs first and stops with a failure tip when it is missing.
     */
    private void shareEQUpload(String fileUrl, String title, String description) {
        Map<String, Object> map = new HashMap<>();
        ProductInfo deviceInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (deviceInfo == null) {
            TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
            return;
        }
        map.put("pid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(deviceInfo.getProductId())));
        map.put("vid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(deviceInfo.getVendorId())));
        map.put("title", title);
        map.put("description", description);
        map.put("img", fileUrl);
        // The map holds the current field arrays and the current offset.
        map.put("freqs", freqs);
        map.put("qs", qs);
        map.put("gains", gains);
        map.put("filterTypes", filterTypes);
        map.put("offset", eqOffset);

        CloudEQAPI.getInstance().uploadAdcShareEQ(map, new OnCloudListener<CustomEQDataRes>() {
            @Override
            public void onCloudResponse(CustomEQDataRes res) {
                if (res.getCode() != 0) {
                    TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
                    return;
                }
                TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);
                // Only a response code of 0 posts EVENT_SHARE_EQ_UPDATED; every other outcome
                // shows the failure tip.
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_SHARE_EQ_UPDATED));
            }

            @Override
            public void onCloudError(int errorCode, String errorMsg) {
                TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
            }
        });
    }

    /**
     * Writes the chart as a PNG named with the current time into the app cache directory. Any
     * exception returns null.
     */
    private File saveBitmapToFile(Bitmap bitmap) {
        try {
            int size = getResources().getDimensionPixelSize(R.dimen.dp_100);
            // Scaled to a dp_100 square whatever the chart's aspect ratio; the PNG quality value
            // of 100 keeps the image lossless.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
            File file = new File(getCacheDir(), "temp_chart_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            // Only the scaled copy is recycled; the bitmap that was passed in is left to its
            // caller.
            scaledBitmap.recycle();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps a live "length/max" counter and cuts off any text longer than maxLength.
     */
    private void addTextWatcher(ClearEditText editText, TextView wordCountTextView, int maxLength) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int currentLength = s.length();
                wordCountTextView.setText(currentLength + "/" + maxLength);
                // Example: pasting 230 characters with a limit of 200 keeps the first 200 and puts
                // the cursor at the end. The setText call fires this method again with 200, which
                // only updates the counter to 200/200.
                if (currentLength > maxLength) {
                    editText.setText(s.subSequence(0, maxLength));
                    editText.setSelection(maxLength);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private Bitmap generateChartBitmap(CustomLineChartView chart) {
        int w = chart.getWidth();
        int h = chart.getHeight();
        // Before layout the chart reports zero size, so a 500 by 500 canvas is used instead.
        if (w <= 0 || h <= 0) {
            w = 500;
            h = 500;
        }

        final float MAX = 1000f;
        // Limits the longer side to 1000 px and never enlarges. Example: 2000 by 800 gives scale
        // 0.5 and a 1000 by 400 bitmap; 600 by 400 stays as it is.
        float scale = Math.min(MAX / w, MAX / h);
        scale = Math.min(scale, 1f);

        int targetW = Math.round(w * scale);
        int targetH = Math.round(h * scale);

        Bitmap bitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas is scaled by the same factor, so the chart's full-size drawing fits the
        // smaller bitmap.
        canvas.scale(scale, scale);
        chart.draw(canvas);
        return bitmap;
    }

    /**
     * The label shows which path saveEQClick will take: "save" for modified data, "save to device"
     * otherwise.
     */
    private void updateSaveButtonText() {
        if (isEQDataModified()) {
            btnSave.setText(R.string.save);
        } else {
            btnSave.setText(R.string.save_to_device);
        }
    }
}
