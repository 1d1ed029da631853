/*
 * Edits a shared ADC EQ preset passed in through the intent, draws its response curve, writes it
 * to the connected device, and offers like, collect, comment, report, online sharing and saving.
 * initView parses the band parameters into the freqs, gains, qs and filterTypes arrays and pushes
 * them into the table views. Each edit then follows the same path: updateEQ copies the view data
 * back into the arrays and, when asked, sends bands and gain through WPKTDataSender;
 * updateChartData redraws the curve; updateSaveButtonText compares against the initial state. The
 * gain seekbar has steps 0 to 5, which map to 0, 6, 12, 18, 24 and 30 dB, and those values become
 * eqOffset. EventBus registration in initView is paired with unregistration in onDestroy.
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
import com.cynevan.musicbox.manager.device.kt.WPKTDataSender;
import com.cynevan.musicbox.ui.device.EQCommentListActivity;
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
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Registers itself as listener for the frequency, Q and gain controls and for the gain seekbar;
 * the View.OnClickListener method has an empty body, and clicks are wired with lambdas in
 * initView.
 */
public class DeviceAdcShareKTEQSettingActivity extends BaseActivity implements
        FreqControlView.OnFreqControlListener,
        QControlView.OnQControlListener,
        GainControlView.OnGainChangeListener,
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Device EQ slot passed to sendAdcEqBands; saveEQ replaces it with the tag chosen on save, and
     * with eq_source 2, index 0 blocks saving an unmodified preset.
     */
    private int eq_index = 0;
    private String eq_name = null;
    /**
     * Sample rate passed to BiquadDesign and FrequencyResponse, so the curve is computed for 96
     * kHz.
     */
    private int FS = 96000;
    /** EQ 全局偏移，与 DAC 单位一致（dB），供曲线与写入 ADC 增益寄存器 */
    private float eqOffset = 0f;
    /**
     * These 5-element defaults are replaced in initView by arrays of band_count length; updateEQ
     * later swaps freqs, gains and qs for copies of the view data, so other code should not hold
     * on to the old array references.
     */
    private float[] freqs = new float[5], gains = new float[5], qs = new float[5];
    /**
     * Filter type per band; a parsed filter of -1 is stored as 0, both here and in the
     * modification check.
     */
    private int[] filterTypes = new int[5];
    private FreqControlView freqControlView;
    private QControlView qControlView;
    private GainControlView gainControlView;
    private GainValueView gainValueView;
    private WPFilterTypeView filterValueView;
    private CustomLineChartView lineChart;

    private boolean isEQModified = false;

    /**
     * Baseline for the offset comparison in isEQDataModified; it is set in initView and
     * overwritten when the device gain read completes.
     */
    private Float  initialEQOffset = 0f;
    /** 原始 EQ 参数（从 intent 读取的初始状态，用于对比是否有修改） */
    private MBEQParam[] initialEQParams;

    private List<DeviceEQItem> eqItems = new ArrayList<>();

    private String eq_name_cn = "";
    private String eq_name_en = "";
    private String eq_time = "";
    private String eq_author = "";
    private String eq_description = "";

    /**
     * eq_id keys the cloud like, collect, report, comment and update calls; eq_source decides
     * which save flow saveEQClick and saveEQ2Flash take.
     */
    private int eq_id = 0;
    private int eq_source = 0;
    private int eq_likes = 0;
    private int eq_watching = 0;
    private int eq_collects = 0;
    private int eq_commentsNum = 0;
    private int eq_isCollects = 0;
    private int eq_isLikes = 0;
    /**
     * Number of bands that every array and table view is sized to; defaults to 5 when the intent
     * has no band_count.
     */
    private int band_count = 5;
    /**
     * Compared with the logged-in user's id so that a user cannot report their own preset.
     */
    private int eq_author_id = 0;

    /**
     * Set while the chart image upload runs, so repeated share taps are ignored until a callback
     * clears it.
     */
    private boolean isSharing = false;

    private String userid;

    private TextView shareEqSettingAuthor;
    private TextView shareEqSettingTime;
    private TextView shareEqSettingDescription;

    private EQOperationItem browseItem, likeItem, commentItem, collectItem, reportItem;
    private ShapeButton btnSave;

    private WPKTDataSender wpktDataSender;
    /**
     * Stops a second share dialog from opening; the dialog's onDismiss callback clears it.
     */
    private boolean shareDialogShowing = false;

    /* ===== DAC 滚动条相关字段 ===== */
    private SeekBar dacOffsetSeekbar;
    private TextView tvGainValue;
    /**
     * dacMin and dacMax give the end labels; dacStep picks the number format in formatGain.
     */
    private float dacMin, dacMax, dacStep;
    private int dacCount;

    @Override
    public int getLayoutID() {
        return R.layout.device_adc_share_kt_eq_setting_activity;
    }

    @Override
    public void initData() {

    }

    @Override
    protected boolean isDeviceScoped() {
        return true;
    }

    @Override
    public void initView() {
        // Sender singleton used for every band write, gain write, gain read and flash save on this
        // page.
        wpktDataSender = WPKTDataSender.getInstance();

        Intent intent = getIntent();
        boolean is_already_selected = intent.getBooleanExtra("is_already_selected", false);
        eq_id = intent.getIntExtra("eq_id", 0);
        eq_index = intent.getIntExtra("eq_index", 0);
        eq_source = intent.getIntExtra("eq_source", 0);
        eq_name = intent.getStringExtra("eq_name");
        eq_name_cn = intent.getStringExtra("eq_name_cn");
        eq_name_en = intent.getStringExtra("eq_name_en");
        // The intent offset is only a fallback: a gain value stored in AppManager by an earlier
        // write on this page takes precedence.
        eqOffset =intent.getFloatExtra("eq_offset",0);
        Integer sharedKt =AppManager.getInstance().getSharedKtAdcGainDb();
        if(sharedKt!=null){
            eqOffset=sharedKt;
        }
        // The parse below fills or pads each array to this count.
        band_count = intent.getIntExtra("band_count", 5);
        int SchemeNo = intent.getIntExtra("SchemeNo", 17);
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

        // EQ 数据从 intent 读取，缺失的频段补默认值
        String eq_params_json = intent.getStringExtra("eq_params");
        // Captured after the AppManager override, so the baseline is the value shown on entry and
        // not the raw intent extra.
        initialEQOffset = eqOffset;
        // filterTypes is sized here for both branches, so the other three arrays only need sizing
        // inside them.
        filterTypes = new int[band_count];
        if (eq_params_json != null) {
            Gson gson = new Gson();
            // Gson can yield null for an empty or literal-null JSON string, which the count below
            // treats as zero entries.
            initialEQParams = gson.fromJson(eq_params_json, MBEQParam[].class);
            freqs = new float[band_count];
            gains = new float[band_count];
            qs = new float[band_count];
            // Bands without parsed data are padded with defaults. For example, band_count 8 with 5
            // parsed entries copies bands 0 to 4 and gives bands 5 to 7 1000 Hz, 0 dB, Q 1 and
            // type 0.
            int count = Math.min(band_count, initialEQParams != null ? initialEQParams.length : 0);
            for (int i = 0; i < count; i++) {
                MBEQParam param = initialEQParams[i];
                freqs[i] = param.freq;
                gains[i] = param.gain;
                qs[i]    = param.q;
                filterTypes[i] = param.filter != -1 ? param.filter : 0;
            }
            for (int i = count; i < band_count; i++) {
                freqs[i] = 1000;
                gains[i] = 0f;
                qs[i]    = 1f;
                filterTypes[i] = 0;
            }
        } else {
            freqs = new float[band_count];
            gains = new float[band_count];
            qs = new float[band_count];
            Arrays.fill(freqs, 1000);
            Arrays.fill(gains, 0f);
            Arrays.fill(qs, 1f);
            Arrays.fill(filterTypes, 0);
        }

        String eq_items_json = getIntent().getStringExtra("eq_items");
        if (eq_items_json != null && !eq_items_json.isEmpty()) {
            Gson gson = new Gson();
            DeviceEQItem[] eqItemsArray = gson.fromJson(eq_items_json, DeviceEQItem[].class);
            eqItems = Arrays.asList(eqItemsArray);
        }

        boolean isChinese = LanguageManager.isChineseLang();
        titleBar = findViewById(R.id.titlebar);
        titleBar.setRightIcon(R.drawable.ic_share);
        // The title changes only when eq_name is present, but the Chinese or English name is shown
        // depending on the app language.
        if (eq_name != null) {
            titleBar.setTitle(isChinese ? eq_name_cn: eq_name_en);
        }
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                handleBackTapped();
            }

            @Override
            public void onRightClick(TitleBar titleBar) {
                // A fast repeat tap, or any tap while the upload is in progress, returns at once.
                if (ClicksUtil.isFastClick() ||isSharing)return; // 防连点

                isSharing = true;
                WaitDialog.show(getString(R.string.please_wait));
                // The chart is rendered into a bitmap, shrunk to a square PNG in the cache dir,
                // and uploaded; the returned image URL is then passed to the share dialog.
                Bitmap chartBitmap = generateChartBitmap(lineChart);
                File imageFile = saveBitmapToFile(chartBitmap);

                CloudEQAPI.getInstance().uploadEQImage(imageFile, new OnCloudListener<UploadPictureRes>() {
                    @Override
                    public void onCloudResponse(UploadPictureRes response) {
                        // Both callbacks clear isSharing and dismiss the wait dialog, so the share
                        // button is usable again after success or failure.
                        isSharing = false;
                        WaitDialog.dismiss();
                        shareEQToOnline(response.data.url);
                    }

                    @Override
                    public void onCloudError(int code, String error) {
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
        // Tapping a band cell in any row opens the edit dialog at that band's index.
        freqControlView.setOnBandCellClickListener(this::showEqEditDialog);
        qControlView.setOnBandCellClickListener(this::showEqEditDialog);
        gainValueView.setOnBandCellClickListener(this::showEqEditDialog);
        filterValueView.setOnBandCellClickListener(this::showEqEditDialog);

        // Gain 区域空白点击 → 进入增益编辑模式
        gainValueView.setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_gain).setOnClickListener(v -> showEqEditDialog(-1));
        // Freq / Q / Filter 标签点击 → 进入整行编辑模式
        findViewById(R.id.label_freq).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_q).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_filter).setOnClickListener(v -> showEqEditDialog(0));

        // The type row gets the same filterTypes array, and its change callback writes into it by
        // band index.
        filterValueView.initTypes(this, band_count, filterTypes);
        filterValueView.setOnTypeChangedListener((i, typeValue) -> {
            // A type change writes the bands to the device, redraws the curve and refreshes the
            // save label, like the other controls do.
            filterTypes[i] = typeValue;
            updateEQ(true); updateChartData();
            updateSaveButtonText();
        });
        // Created in code rather than looked up in the layout; it holds the gain values that
        // updateEQ and updateChartData read.
        gainControlView = new GainControlView(this);
        dacOffsetSeekbar = findViewById(R.id.sb_global_gain);
        lineChart = findViewById(R.id.custom_eq_chart);
        lineChart.setBackgroundResource(R.drawable.round_back_8dp);
        // 配置 ADC 模式的画布参数
        lineChart.setAdcModeConfig(-10f, 60f, 40f, 30f, 0f, 0f);
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        // The scheme number from stored product info, if any, wins over the intent extra.
        if (productInfo != null) SchemeNo = Integer.parseInt(productInfo.getSchemeNo());
        else SchemeNo = getIntent().getIntExtra("SchemeNo", 19);
        // ---------- DAC 滚动条：每格 6dB，总 30dB，5 格 ----------
        dacOffsetSeekbar.setMax(5);
        // Used only for the end labels; the seekbar values come from the fixed 0 to 30 step table.
        dacMin = 0f;
        dacMax = 30;
        dacStep = 6f;
        dacCount = 5;
        tvGainValue = findViewById(R.id.tv_gain_value);
        ((android.widget.TextView) findViewById(R.id.tv_gain_min)).setText(formatGain(dacMin, false));
        ((android.widget.TextView) findViewById(R.id.tv_gain_max)).setText(formatGain(dacMax, false));
        // 页面进入时从 ADC 模组读取当前增益
        readAdcGainFromMic();

        browseItem = findViewById(R.id.eq_browse_operation);
        likeItem = findViewById(R.id.eq_like_operation);
        commentItem = findViewById(R.id.eq_comment_operation);
        collectItem = findViewById(R.id.eq_coll_operation);
        reportItem = findViewById(R.id.eq_report_operation);

        browseItem.setImageResource(R.drawable.icon_browse_normal);
        browseItem.setText(String.valueOf(eq_watching));
        browseItem.setTextColor(getResources().getColor(R.color.white45));

        likeItem.setImageResource(eq_isLikes == 1 ? R.drawable.icon_like_selected : R.drawable.icon_like_normal);
        likeItem.setText(String.valueOf(eq_likes));
        likeItem.setTextColor(getResources().getColor(R.color.white45));

        commentItem.setImageResource(R.drawable.icon_comment_normal);
        commentItem.setText(String.valueOf(eq_commentsNum));
        commentItem.setTextColor(getResources().getColor(R.color.white45));

        collectItem.setImageResource(eq_isCollects == 1 ? R.drawable.icon_collect_selected : R.drawable.icon_collect_normal);
        collectItem.setText(String.valueOf(eq_collects));
        collectItem.setTextColor(getResources().getColor(R.color.white45));

        reportItem.setImageResource(R.drawable.icon_report_normal);
        reportItem.setTextColor(getResources().getColor(R.color.white45));

        // Clicks run saveEQClick, which picks the custom-save, blocked, or flash path.
        btnSave = findViewById(R.id.save_eq_btn);
        btnSave.setOnClickListener(v -> saveEQClick());
        btnSave.setEnabled(true);
        btnSave.setBackgroundResource(R.drawable.rounded_button_background_solid);

        freqControlView.setOnFreqControlListener(this);
        qControlView.setOnQControlListener(this);
        gainControlView.setOnGainChangeListener(this);
        // The seekbar listener is attached before the setProgress call below, so that call can
        // already reach onProgressChanged.
        dacOffsetSeekbar.setOnSeekBarChangeListener(this);

        shareEqSettingAuthor.setText(getString(R.string.author_name)+eq_author);
        shareEqSettingTime.setText(eq_time);
        shareEqSettingDescription.setText(eq_description);

        // Every table view gets the same band count so their columns line up in the shared
        // horizontal scroll.
        freqControlView.setBandCount(band_count);
        gainControlView.setBandCount(band_count);
        qControlView.setBandCount(band_count);
        gainValueView.setBandCount(band_count);

        BandIndexView bandIndexView = findViewById(R.id.view_band_index);
        bandIndexView.setBandCount(band_count);
        EQTableUtils.bindTable(
                findViewById(R.id.eq_hsv),
                findViewById(R.id.eq_scroll_indicator),
                findViewById(R.id.eq_scroll_thumb),
                band_count,
                new EQTableUtils.EQColumnResizable[]{bandIndexView, freqControlView, qControlView, gainValueView, filterValueView});

        // initView runs on the UI thread, so runOnUiThread runs this block at once; the views
        // therefore hold the parsed values before updateChartData and updateEQ read from them.
        runOnUiThread(() -> {
            freqControlView.setFreqs(freqs);
            gainControlView.setGains(gains);
            qControlView.setQs(qs);
            gainValueView.setGains(gains);
            filterValueView.setTypeValues(filterTypes);
        });

        // The offset is rounded and bucketed to the nearest seekbar step. For example, 10 dB
        // rounds to 10 and falls in the 15 bucket, so step 2, 12 dB; 5 gives step 1, 6 dB; 0 or
        // less gives step 0; above 27 gives step 5.
        int step = 0;
        int roundedEqOffset = Math.round(eqOffset);
        if (roundedEqOffset <= 0)  step = 0;
        else if (roundedEqOffset <= 9)  step = 1;
        else if (roundedEqOffset <= 15) step = 2;
        else if (roundedEqOffset <= 21) step = 3;
        else if (roundedEqOffset <= 27) step = 4;
        else step = 5;
        // If the progress changes, onProgressChanged sets eqOffset to the step's table value, so
        // an offset like 10 becomes 12 here.
        dacOffsetSeekbar.setProgress(step);
        updateGainValueLabel();

        updateChartData();
        EventBus.getDefault().register(this);
        // Pages opened for a preset that is not yet selected write its bands and gain to the
        // device at once; otherwise only the fields are synced from the views.
        if (!is_already_selected) {
            updateEQ(true);
        }else {
            updateEQ(false);
        }
        browseItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        likeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current like state with the request; local state and the count change
                // only after a response with code 0.
                CloudEQAPI.getInstance().addAndCancelShareEQLike(true, eq_id, eq_isLikes, new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes response) {
                        TipDialog.show(response.msg, response.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (response.code != 0) return;
                        // Posts the flipped like state (1 → 0, 0 → 1) with -1 in the collect slot;
                        // eq_isLikes and the count are then flipped and the icon and label refreshed.
                        EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(eq_id, eq_isLikes == 1 ? 0 : 1, -1));
                        eq_isLikes = eq_isLikes == 1 ? 0 : 1;
                        // The count follows the new state: +1 when now liked, -1 when unliked.
                        eq_likes += eq_isLikes == 1 ? 1 : -1;
                        likeItem.setImageResource(eq_isLikes == 1 ? R.drawable.icon_like_selected : R.drawable.icon_like_normal);
                        likeItem.setText(String.valueOf(eq_likes));
                    }

                    @Override
                    public void onCloudError(int code, String error) {
                        TipDialog.show(error, WaitDialog.TYPE.ERROR);
                    }
                });
            }
        });

        collectItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the like button, with the current collect state sent and the
                // local toggle applied only on code 0.
                CloudEQAPI.getInstance().addAndCancelShareEQCollect(true, eq_id, eq_isCollects, new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes response) {
                        TipDialog.show(response.msg, response.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (response.code != 0) return;
                        // Posts the flipped collect state (1 → 0, 0 → 1) with -1 in the like slot;
                        // eq_isCollects and the count are then flipped and the icon and label refreshed.
                        EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(eq_id, -1, eq_isCollects == 1 ? 0 : 1));
                        eq_isCollects = eq_isCollects == 1 ? 0 : 1;
                        eq_collects += eq_isCollects == 1 ? 1 : -1;
                        collectItem.setImageResource(eq_isCollects == 1 ? R.drawable.icon_collect_selected : R.drawable.icon_collect_normal);
                        collectItem.setText(String.valueOf(eq_collects));
                    }

                    @Override
                    public void onCloudError(int code, String error) {
                        TipDialog.show(error, WaitDialog.TYPE.ERROR);
                    }
                });
            }
        });

        reportItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserRes user = UserManager.getInstance().getUser();
                // Reads user.data from the stored user without a login check, so this handler
                // expects a logged-in user.
                if (eq_author_id == user.data.userId) {
                    TipDialog.show(getString(R.string.report_self_tips), WaitDialog.TYPE.ERROR);
                    return;
                }
                Intent intent = new Intent(DeviceAdcShareKTEQSettingActivity.this, ReportEQActivity.class);
                intent.putExtra("eq_id", eq_id);
                // isAdc tells the report page that this preset belongs to the ADC list.
                intent.putExtra("isAdc", true);
                intent.putExtra("eq_name", eq_name);
                startActivity(intent);
            }
        });

        commentItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceAdcShareKTEQSettingActivity.this, EQCommentListActivity.class);
                intent.putExtra("eq_id", eq_id);
                intent.putExtra("isAdc", true);
                startActivity(intent);
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call at the end of initView setup.
        EventBus.getDefault().unregister(this);
    }
    /**
     * Builds the displayed curve from the seekbar step and the current view data. Bands are sorted
     * by frequency, a biquad section is designed for each with the KT scheme at FS, the combined
     * response is evaluated at 1000 log-spaced points from 20 Hz to 20 kHz, each point is merged
     * with eqOffset, and the result is drawn. It also resets eqOffset from the seekbar, so any
     * offset not in the step table is replaced whenever this runs.
     */
    private void updateChartData() {
        int[] dacValueArray = {0, 6, 12, 18, 24, 30};
        int step = dacOffsetSeekbar.getProgress();
        if (step >= 0 && step < dacValueArray.length) {
            eqOffset = dacValueArray[step];
        }

        // Reads from the views, not the fields, so the views must be populated before the first
        // call.
        float[] gains = gainControlView.getGains();
        float[] freqs = freqControlView.getFreqControlData();
        float[] qs = qControlView.getQControlData();

        // Indices ordered by frequency; the stream sort is stable, so equal frequencies keep band
        // order. For example, freqs {1000, 100, 5000} give indices [1, 0, 2].
        List<Integer> sortedIndices = IntStream.range(0, freqs.length)
                .boxed()
                .sorted((i, j) -> Float.compare(freqs[i], freqs[j]))
                .collect(Collectors.toList());

        float[] sortedFreqs = new float[band_count];
        float[] sortedGains = new float[band_count];
        float[] sortedQs = new float[band_count];
        int[] sortedFilterTypes = new int[band_count];

        for (int i = 0; i < sortedIndices.size(); i++) {
            int idx = sortedIndices.get(i);
            sortedFreqs[i] = freqs[idx];
            sortedGains[i] = gains[idx];
            sortedQs[i] = qs[idx];
            sortedFilterTypes[i] = filterTypes[idx];
        }

        // 频率轴固定 20Hz - 20000Hz
        float minFreq = 20f;
        float maxFreq = 20000f;

        float[] frequencies = generateFrequencyPoints(minFreq, maxFreq, 1000);
        float[] dbResults = new float[frequencies.length];

        // The scheme is selected before any section is built, so every section below uses the KT
        // design.
        BiquadDesign.setCurrentSchemeType("KT");

        List<Coeff> sections = new ArrayList<>();
        for (int i = 0; i < band_count; i++) {
            // Gain and frequency are truncated to int before design, so 2.7 dB becomes 2 and
            // 1000.6 Hz becomes 1000; Q stays a float.
            Coeff sec = BiquadDesign.getSectionsMatrixWithGain( (int)sortedGains[i], (int)sortedFreqs[i], sortedQs[i], sortedFilterTypes[i], false, FS);
            sections.add(sec);
        }

        double[] db_freqz = FrequencyResponse.getFreqzn(sections, FS, frequencies);
        for (int i = 0; i < frequencies.length; i++) {
            // Each response point in dB is combined with the global offset by AdcEQCurveCalculator
            // before drawing.
            dbResults[i] = AdcEQCurveCalculator.combineAmplitude(db_freqz[i], eqOffset);
        }

        // 绘制 EQ 与全局增益合成后的曲线
        lineChart.updateWithCombinedCurve(frequencies, dbResults);
    }

    /**
     * Spaces points evenly on a log10 scale. For 20 to 20000 Hz with 1000 points, logMin is about
     * 1.301, the step is 3/999, about 0.003, and the first and last points are about 20 and 20000.
     * It needs at least 2 points, because with 1 the step is 0/0.
     */
    private float[] generateFrequencyPoints(float minFreq, float maxFreq, int numPoints) {
        float[] frequencies = new float[numPoints];
        float logMin = (float) Math.log10(minFreq);
        float logMax = (float) Math.log10(maxFreq);
        float logStep = (logMax - logMin) / (numPoints - 1);
        for (int i = 0; i < numPoints; i++) {
            float logValue = logMin + i * logStep;
            frequencies[i] = (float) Math.pow(10, logValue);
        }
        return frequencies;
    }

    @Override
    public void onFreqControlUpdate(float[] freqControlData) {
        LogUtil.d("onFreqControlUpdate: " + Arrays.toString(freqControlData));
        updateEQ(true);
        updateChartData();
        updateSaveButtonText();
    }

    /**
     * Opens the shared edit dialog; bandIndex is a band position or one of the special values used
     * by the row and label taps.
     */
    private void showEqEditDialog(int bandIndex) {
        HorizontalScrollView hsv = findViewById(R.id.eq_hsv);
        // 当前表格横向滚动位置（0~1），传给编辑弹窗
        float scrollRatio = 0f;
        if (hsv != null) {
            // The scroll ratio is scrollX over the scrollable width. For example, a child 1200 px
            // wide in an 800 px view scrolled to 200 gives 200 / 400 = 0.5; with no scrollable
            // width it stays 0.
            int maxScroll = 0;
            View child = hsv.getChildAt(0);
            if (child != null) {
                maxScroll = child.getWidth() - hsv.getWidth();
            }
            if (maxScroll > 0) {
                scrollRatio = Math.min(1f, Math.max(0f, (float) hsv.getScrollX() / maxScroll));
            }
        }
        // Applies dialog values: freqs, Q and types are copied into the existing arrays and views,
        // then the gains go to gainControlView and onGainChanged, which writes to the device,
        // redraws and refreshes the label.
        EQGainEditDialog.OnConfirmAllListener listener = (newFreqs, newQs, newGains, newTypes) -> {
            System.arraycopy(newFreqs, 0, freqs, 0, band_count);
            System.arraycopy(newQs, 0, qs, 0, band_count);
            System.arraycopy(newTypes, 0, filterTypes, 0, band_count);
            freqControlView.setFreqs(freqs);
            qControlView.setQs(qs);
            filterValueView.setTypeValues(filterTypes);
            gainControlView.setGains(newGains);
            onGainChanged(newGains);
        };
        EQGainEditDialog dialog = new EQGainEditDialog(this, band_count, freqs, qs, gains, filterTypes, scrollRatio, bandIndex, listener);
        // The same listener handles live changes, so every edit inside the open dialog is written
        // to the device and redrawn, not only the final confirm.
        dialog.setOnLiveChangeListener(listener::onConfirm);
        dialog.show();
    }

    @Override
    public void onGainChanged(float[] gains) {
        LogUtil.d("onGainChanged: " + Arrays.toString(gains));
        gainValueView.setGains(gains);
        updateEQ(true);
        updateChartData();
        updateSaveButtonText();
    }

    @Override
    public void onQControlUpdate(float[] qControlData) {
        LogUtil.d("onQControlUpdate: " + Arrays.toString(qControlData));
        updateEQ(true);
        updateChartData();
        updateSaveButtonText();
    }

    /**
     * Syncs the fields from the views and the seekbar; with update true it also sends all bands to
     * slot eq_index, stores the gain in AppManager and writes it to the device. With update false
     * nothing is sent.
     */
    private void updateEQ(boolean update) {
        // copyOf fixes the length at band_count: if a view returns 5 values for 8 bands, bands 5
        // to 7 become 0, and extra values are dropped.
        freqs = Arrays.copyOf(freqControlView.getFreqControlData(),band_count);
        gains = Arrays.copyOf(gainControlView.getGains(),band_count);
        qs = Arrays.copyOf(qControlView.getQControlData(),band_count);
        int[] dacValueArray = {0, 6, 12, 18, 24, 30};
        int step = dacOffsetSeekbar.getProgress();
        float newEqOffset = 0f;
        if (step >= 0 && step < dacValueArray.length) {
            newEqOffset = dacValueArray[step];
        }
        // eqOffset is always a table value after this call, and 0 if the progress is out of range.
        eqOffset = newEqOffset;
        if (update && wpktDataSender != null) {
            // 批量写入 ADC EQ 各频段，并同步写入增益
            List<Map<String, Object>> bandList = new ArrayList<>();
            for (int i = 0; i < band_count; i++) {
                // One map per band with gain, freq, q and filterTypes keys, in band order.
                Map<String, Object> band = new HashMap<>();
                band.put("gain", gains[i]);
                band.put("freq", freqs[i]);
                band.put("q", qs[i]);
                band.put("filterTypes", filterTypes[i]);
                bandList.add(band);
            }
            wpktDataSender.sendAdcEqBands(bandList, eq_index, false);
            // Stored before the device write so the next page opening shows this gain even before
            // its device read returns.
            AppManager.getInstance().setSharedKtAdcGainDb((int) newEqOffset);
            wpktDataSender.writeAdcGainDb((int) newEqOffset);
        }
    }

    /**
     * A modified preset goes to the custom-save menu; an unmodified one is written to flash,
     * except for source 2 at slot 0, which shows an error tip instead.
     */
    private void saveEQClick() {
        if (isEQDataModified()) {
            saveToCustom();
        } else if (eq_source == 2 && eq_index == 0) {
            TipDialog.show("请先设置EQ后保存", WaitDialog.TYPE.ERROR);
        } else {
            saveEQ2Flash();
        }
    }

    /**
     * Offers the existing custom ADC EQ names as save targets, plus an add entry while there are
     * at most 19 names. For example, 3 names give a 4-entry menu whose last entry is the add item;
     * 20 names give no add entry.
     */
    private void saveToCustom() {
        String[] eqNames = AppManager.getInstance().getAllCustomAdcEqNames();
        int[] ids = AppManager.getInstance().getAllCustomAdcEqID();
        int[] tags = AppManager.getInstance().getAllCustomAdcEQTags();
        if (eqNames.length <= 19) {
            eqNames = Arrays.copyOf(eqNames, eqNames.length + 1);
            eqNames[eqNames.length - 1] = getString(R.string.device_eq_add_custom);
        }
        String[] finalEqNames = eqNames;
        BottomMenu.show(getString(R.string.save_custom_eq_title), getString(R.string.save_custom_eq_hints),finalEqNames)
                .setOnMenuItemClickListener((dialog, text, index) -> {
                    // Both the position and the text are checked because, with 20 or more names,
                    // the last entry is a real slot and not the add entry. ids and tags must
                    // be at least as long as the name list.
                    if (index == finalEqNames.length - 1 && getString(R.string.device_eq_add_custom).equals(text.toString())) {
                        showRenameDialog(0, 0, getString(R.string.device_eq_add_custom));
                    } else {
                        // An existing entry passes its id and tag, so showRenameDialog updates
                        // that cloud record instead of creating one.
                        showRenameDialog(ids[index], tags[index], text.toString());
                    }
                    return false;
                }).setCancelButton(getString(R.string.cancel), new OnBottomMenuButtonClickListener<BottomMenu>() {
                    @Override
                    public boolean onClick(BottomMenu dialog, View v) {
                        dialog.dismiss();
                        return false;
                    }
                });
    }

    /**
     * Tag 0 (or isEQModified) uploads a new custom EQ; otherwise the cloud record with this id is
     * updated. On success, saveEQ gets the server tag after an upload and the local tag after an
     * update.
     */
    private void showRenameDialog(int id, int tag, String defaultName) {
        InputDialog inputDialog = new InputDialog(getString(R.string.rename_eq_title), getString(R.string.rename_eq_hints), getString(R.string.ok), getString(R.string.cancel), defaultName);
        inputDialog.setCancelable(false).setOkButton(new OnInputDialogButtonClickListener<InputDialog>() {
            @Override
            public boolean onClick(InputDialog dialog, View v, String inputText) {
                // An empty name shows an error and returns true, unlike the success path, which
                // returns false.
                if (inputText != null && !inputText.isEmpty()) {
                    Map<String, Object> params = new HashMap<>();
                    // Both a connected device and stored product info are required before any
                    // request is built; each missing case shows an error tip and returns true.
                    if (MBDeviceManager.getInstance().getConnectedDevice() == null) {
                        TipDialog.show(getString(R.string.device_content_status),WaitDialog.TYPE.ERROR);
                        {
                            return true;
                        }
                    }
                    ProductInfo storedProductInfo = CloudAPI.getInstance().getStoredProductInfo();
                    if (storedProductInfo == null) {
                        TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
                        return true;
                    }
                    // Product and vendor ids are converted to hex strings before sending.
                    String pid = CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(storedProductInfo.getProductId()));
                    String vid = CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(storedProductInfo.getVendorId()));

                    params.put("pid", pid);
                    params.put("vid", vid);
                    // The current arrays and offset are sent as they stand, so the saved record
                    // matches what the device was last sent.
                    params.put("freqs", freqs);
                    params.put("qs", qs);
                    params.put("gains", gains);
                    params.put("filterTypes", filterTypes);
                    params.put("offset", eqOffset);
                    // The entered name fills both the Chinese and English name fields.
                    params.put("eqNameCn", inputText);
                    params.put("eqNameEn", inputText);

                    if (tag == 0 || isEQModified) {
                        CloudEQAPI.getInstance().uploadAdcCustomEQ(params, new OnCloudListener<CustomEQDataRes>() {
                            @Override
                            public void onCloudResponse(CustomEQDataRes response) {
                                if (response.getCode() == 0) {
                                    saveEQ(response.getData().getTag(), inputText);
                                    TipDialog.show(response.getMsg(), WaitDialog.TYPE.SUCCESS);
                                } else {
                                    TipDialog.show(response.getMsg(), WaitDialog.TYPE.ERROR);
                                }
                            }

                            @Override
                            public void onCloudError(int errorCode, String errorMessage) {
                                TipDialog.show(errorMessage,WaitDialog.TYPE.ERROR);
                            }
                        });
                    } else {
                        // Only the update path sends the record id.
                        params.put("id", id);
                        CloudEQAPI.getInstance().updataAdcCustomEQ(params, new OnCloudListener<CustomEQDataRes>() {
                            @Override
                            public void onCloudResponse(CustomEQDataRes response) {
                                if (response.getCode() == 0) {
                                    saveEQ(tag, inputText);
                                    TipDialog.show(response.getMsg(), WaitDialog.TYPE.SUCCESS);
                                } else {
                                    TipDialog.show(response.getMsg(), WaitDialog.TYPE.ERROR);
                                }
                            }

                            @Override
                            public void onCloudError(int errorCode, String errorMessage) {
                                TipDialog.show(errorMessage,WaitDialog.TYPE.ERROR);
                            }
                        }) ;
                    }
                } else {
                    TipDialog.show(getString(R.string.rename_eq_error),WaitDialog.TYPE.ERROR);
                    return true;
                }
                return false;
            }
        }).show();
    }

    /**
     * Switches eq_index to the tag first, so updateEQ writes the bands to that slot before the
     * flash save, then records the tag as current and audition tag and posts a database update.
     * The lines after finish still run, because finish does not stop this method.
     */
    private void saveEQ(int tag, String inputText) {
        eq_index = tag;
        updateEQ(true);
        wpktDataSender.saveAdcToFlash();
        AppManager.getInstance().setCurrentAdcEQTag(tag);
        runOnUiThread(() -> {
            TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);
        });
        finish();
        AppManager.getInstance().setAuditionAdcEQTag(tag);
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
    }

    /**
     * Sources 3 and 4 ask before saving and, if the user agrees, go through the rename dialog as a
     * new custom EQ; all other sources save the current device state to flash for the current
     * slot.
     */
    private void saveEQ2Flash () {
        int eq_index_temp = eq_index;
        if (eq_source == 3 || eq_source == 4) {
            // 询问是否保存到设备并添加为自定义音效
            MessageDialog messageDialog = MessageDialog.show("是否保存到设备，并添加为自定义音效？",null, getString(R.string.sure), getString(R.string.cancel));
            messageDialog.setOkButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                @Override
                public boolean onClick(MessageDialog dialog, View v) {
                    // Tag 0 makes showRenameDialog upload a new custom EQ rather than update
                    // record eq_id.
                    showRenameDialog(eq_id, 0, eq_name);
                    return false;
                }
            }).setCancelButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                @Override
                public boolean onClick(MessageDialog dialog, View v) {
                    return false;
                }
            });
        } else {
            // 直接写入
            wpktDataSender.saveAdcToFlash();
            AppManager.getInstance().setCurrentAdcEQTag(eq_index_temp);
            AppManager.getInstance().setAuditionAdcEQTag(eq_index_temp);
            runOnUiThread(() -> {
                TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);
            });
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
        }
    }

    @Override
    public void onClick(View v) {
    }

    /* ========== DAC 滚动条 ========== */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.sb_global_gain) {
            int[] dacValueArray = {0, 6, 12, 18, 24, 30};
            if (progress >= 0 && progress < dacValueArray.length) {
                eqOffset = dacValueArray[progress];
            }
            updateGainValueLabel();
            updateChartData();
        } else {
            // EQ 滚动条变化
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

    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        switch (event.what) {
            case DeviceEvent.EVENT_DEVICE_DETACHED:
            case DeviceEvent.EVENT_DEVICE_CONNECT_FAILED:
                runOnUiThread(() -> {
                            if (!isFinishing() && !isDestroyed()) {
                                finish();
                            }
                        }
                );
                break;
            case DeviceEvent.EVENT_DEVICE_WRITE_RESULT:
                // data1 must be an Integer command code here, or the cast throws.
                doWriteResult((Integer) event.data1, event.result);
                break;
            case DeviceEvent.EVENT_DEVICE_READ_RESULT:
                doReadResult((Integer) event.data1, event.result, (byte[]) event.data2);
                break;
            case DeviceEvent.EVENT_DEVICE_CONNECTED:
                LogUtil.d("app EVENT_DEVICE_CONNECTED");
                MBDevice d = (MBDevice) event.data1;
                closeStateTips();
                break;
            case DeviceEvent.EVENT_USER_CHANGED:
                // Refreshes the cached user id after a login change.
                userid = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
                initData();
                break;
            default:
                break;
        }
    }

    /* ===== write/read 结果处理 ===== */
    private void doWriteResult(int cmd, int result) {
        // Only command 1 is handled; on success it posts an EQ name update event and shows a
        // success tip.
        switch (cmd) {
            case 1:
                if (result == 0) {
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_UPDATE_EQNAME));
                    TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);
                } else {
                    TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
                }
                break;
        }
    }

    private void doReadResult(int cmd, int result, byte[] data) {
    }
    /**
     * Writes only the gain for the current step, to AppManager and to the device, without
     * resending the bands; 0 dB if the progress is out of range.
     */
    private void updateDACOnly() {
        int[] dacValueArray = {0, 6, 12, 18, 24, 30};
        int step = dacOffsetSeekbar.getProgress();
        int val = 0;
        if (step >= 0 && step < dacValueArray.length) {
            val = dacValueArray[step];
        }
        AppManager.getInstance().setSharedKtAdcGainDb(val);
        WPKTDataSender.getInstance().writeAdcGainDb(val);
    }

    /**
     * Formats a gain for the labels: positive values get a plus sign, and with dacStep at 1 or
     * more the value is rounded to an integer. For example, 6 with a unit gives "+6dB", 0 without
     * one gives "0", and 1.5 with dacStep below 1 gives "+1.5".
     */
    private String formatGain(float v, boolean appendUnit) {
        String sign = v > 0 ? "+" : "";
        String num = (dacStep < 1) ? String.format(Locale.US, "%.1f", v) : String.valueOf(Math.round(v));
        return sign + num + (appendUnit ? "dB" : "");
    }

    private void updateGainValueLabel() {
        // Skips the update while the label has not been looked up yet.
        if (tvGainValue != null) {
            tvGainValue.setText(formatGain(eqOffset, true));
        }
    }

    /**
     * EQ 数据是否被修改
     *
     * @return true 表示数据已经被修改
     */
    private boolean isEQDataModified() {
        LogUtil.d("开始对比 EQ 数据...");

        // This return comes before the offset check, so without eq_params in the intent an offset
        // change alone is not reported as a change.
        if (initialEQParams == null) {
            LogUtil.d("initialEQParams 为 null，认为未修改");
            return false;
        }

        // 安全获取最小长度，防止越界
        int minLength = Math.min(Math.min(band_count, Math.min(initialEQParams.length,
                Math.min(freqs.length, Math.min(gains.length, qs.length)))), filterTypes.length);

        boolean isModified = false;
        for (int i = 0; i < minLength; i++) {
            // The fields compared here are the ones updateEQ last copied from the views, with a
            // 0.001 tolerance for float noise.
            boolean freqChanged = Math.abs(initialEQParams[i].freq - freqs[i]) > 0.001f;
            boolean gainChanged = Math.abs(initialEQParams[i].gain - gains[i]) > 0.001f;
            boolean qChanged = Math.abs(initialEQParams[i].q - qs[i]) > 0.001f;
            // A parsed filter of -1 counts as type 0, matching how initView stored it.
            int filterInit = initialEQParams[i].filter != -1 ? initialEQParams[i].filter : 0;
            boolean filterChanged = (filterInit != filterTypes[i]);

            if (freqChanged || gainChanged || qChanged || filterChanged) {
                isModified = true;
                break;
            }
        }

        // The offset is checked separately because gain step changes do not touch the band arrays.
        if (Math.abs(initialEQOffset - eqOffset) > 0.001f) {
            isModified = true;
        }

        LogUtil.d("EQ 数据对比结束，是否修改: " + isModified);
        return isModified;
    }
    private boolean hasUnsavedChanges() {
        return isEQDataModified();
    }

    /**
     * Without changes the page closes; otherwise a dialog offers save as custom, discard and go
     * back, or cancel.
     */
    private void handleBackTapped() {
        if (!hasUnsavedChanges()) {
            finish();
            return;
        }

        // 有未保存修改：保存为自定义、放弃修改返回或取消
        MessageDialog dialog = MessageDialog.show(
                getString(R.string.eq_unsaved_back_title),
                getString(R.string.eq_unsaved_back_message),
                getString(R.string.kt1213_add_custom_title),
                getString(R.string.cancel));
        dialog.setButtonOrientation(LinearLayout.VERTICAL);
        dialog.setOkButton((d, v) -> { saveToCustom(); return false; });
        dialog.setOtherTextInfo(new TextInfo().setFontColor(getColor(R.color.dialog_destructive)));
        dialog.setOtherButton(getString(R.string.eq_unsaved_back_goback), (d, v) -> { discardChangesAndPop(); return false; });
        // Returning false from the cancel handler lets the dialog close and keeps the page open.
        dialog.setCancelButton((d, v) -> false);
    }


    @Override
    public void onBackPressed() {
        handleBackTapped();
    }

    /**
     * Restores the parsed bands and the baseline offset, pushes them into the views, writes them
     * to the device with updateEQ(true) and closes. The views must be set first, because updateEQ
     * reads from them.
     */
    private void discardChangesAndPop() {
        if (initialEQParams != null) {
            int minLength = Math.min(band_count, initialEQParams.length);
            for (int i = 0; i < minLength; i++) {
                freqs[i] = initialEQParams[i].freq;
                gains[i] = initialEQParams[i].gain;
                qs[i] = initialEQParams[i].q;
                filterTypes[i] = initialEQParams[i].filter != -1 ? initialEQParams[i].filter : 0;
            }
        }
        eqOffset = initialEQOffset;

        freqControlView.setFreqs(freqs);
        gainControlView.setGains(gains);
        qControlView.setQs(qs);
        gainValueView.setGains(gains);
        filterValueView.setTypeValues(filterTypes);

        // The offset is matched exactly against the step table; an offset with no match, such as
        // 10, leaves step 0, so 0 dB is written.
        int[] dacValueArray = {0, 6, 12, 18, 24, 30};
        int step = 0;
        int rounded = Math.round(eqOffset);
        for (int i = 0; i < dacValueArray.length; i++) {
            if (dacValueArray[i] == rounded) { step = i; break; }
        }
        dacOffsetSeekbar.setProgress(step);

        updateEQ(true);
        finish();
    }

    /**
     * Asks for a title and description for the uploaded chart image; the OK handler needs at least
     * one of them to be non-empty before it calls shareEQUpload.
     */
    public void shareEQToOnline(String url) {
        if (shareDialogShowing) return;
        shareDialogShowing = true;
        MessageDialog messageDialog = MessageDialog
                .show(getString(R.string.device_eq_share_online),
                        getString(R.string.device_eq_share_tips),
                        getString(R.string.sure),
                        getString(R.string.cancel))
                .setMaxWidth(getResources().getDimensionPixelSize(R.dimen.dp_400))
                .setDialogLifecycleCallback(new DialogLifecycleCallback<MessageDialog>() {
                    @Override
                    public void onDismiss(MessageDialog dialog) {
                        shareDialogShowing = false;
                    }
                });

        messageDialog.setCustomView(new OnBindView<MessageDialog>(R.layout.device_eq_share_set) {
            @Override
            public void onBind(MessageDialog dialog, View v) {
                ClearEditText titleEditText = v.findViewById(R.id.device_eq_share_title);
                ClearEditText descriptionEditText = v.findViewById(R.id.device_eq_description);
                // The pattern matches any text, including line breaks, so no characters are
                // filtered.
                titleEditText.setInputRegex("^[\\s\\S]*$");
                descriptionEditText.setInputRegex("^[\\s\\S]*$");

                TextView wordCountTextView = v.findViewById(R.id.device_eq_word_count);
                // The limit is 100 characters in Chinese, 200 otherwise.
                int maxLength = LanguageManager.isChineseLang() ? 100 : 200;
                // Only the description gets a counter and a length cap; the title has none here.
                addTextWatcher(descriptionEditText, wordCountTextView, maxLength);

                dialog.setOkButtonClickListener((dialog1, v1) -> {
                    String title = Objects.requireNonNull(titleEditText.getText()).toString().trim();
                    String description = Objects.requireNonNull(descriptionEditText.getText()).toString().trim();

                    if (!title.isEmpty() || !description.isEmpty()) {
                        shareEQUpload(url, title, description);
                        return false;
                    }

                    TipDialog.show(getString(R.string.device_normal_eq_name_empty),
                            WaitDialog.TYPE.ERROR);
                    // Returning true on empty input differs from the false returned after a
                    // successful start.
                    return true;
                });
                dialog.setCancelButtonClickListener((dialog1, v1) -> false);
            }
        });
    }

    /**
     * Uploads the share record with the image URL and the current band arrays and offset; success
     * posts a share update event. Missing product info aborts before any request is sent.
     */
    private void shareEQUpload(String url, String title, String description) {
        Map<String, Object> body = new HashMap<>();
        ProductInfo storedProductInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (storedProductInfo == null) {
            TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
            return;
        }
        String pid = CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(storedProductInfo.getProductId()));
        String vid = CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(storedProductInfo.getVendorId()));
        body.put("pid", pid);
        body.put("vid", vid);
        body.put("title", title);
        body.put("description", description);
        body.put("img", url);
        body.put("freqs", freqs);
        body.put("qs", qs);
        body.put("filterTypes", filterTypes);
        body.put("gains", gains);
        body.put("offset", eqOffset);

        CloudEQAPI.getInstance().uploadAdcShareEQ(body, new OnCloudListener<CustomEQDataRes>() {
            @Override
            public void onCloudResponse(CustomEQDataRes response) {
                if (response.getCode() != 0) {
                    TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
                    return;
                }
                TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_SHARE_EQ_UPDATED));
            }

            @Override
            public void onCloudError(int errorCode, String errorMessage) {
                TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
            }
        });
    }

    /**
     * Scales the chart to a square of the dp_100 size, writes it as a PNG with a timestamped name
     * into the cache dir, and returns the file. Any exception is logged and null is returned.
     */
    private File saveBitmapToFile(Bitmap bitmap) {
        try {
            int dimen = getResources().getDimensionPixelSize(R.dimen.dp_100); // 统一使用100x100
            Bitmap uniformBitmap = Bitmap.createScaledBitmap(bitmap, dimen, dimen,true);

            File tempFile = new File(getCacheDir(), "temp_chart_" + System.currentTimeMillis() + ".png");
            FileOutputStream fos = new FileOutputStream(tempFile);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            uniformBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush(); fos.close();
            uniformBitmap.recycle(); // 回收
            return tempFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps the counter at length/max and cuts any text past the limit as the user types.
     */
    private void addTextWatcher(ClearEditText editText, TextView wordCountTextView, int maxLength) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text past maxLength is cut and the cursor moved to the end. The setText call
                // re-enters this watcher with length equal to maxLength, which updates the counter
                // and stops. Example: pasting 250 characters with a limit of 200 leaves 200 and
                // shows 200/200.
                int length = s.length();
                wordCountTextView.setText(length + "/" + maxLength);
                if (length > maxLength) {
                    editText.setText(s.subSequence(0, maxLength));
                    editText.setSelection(maxLength);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignore
            }
        });
    }

    /**
     * Renders the chart into a bitmap no larger than 1000 px on its longer side, without
     * enlarging. For example, 1440x600 gives scale min(0.694, 1.667) = 0.694 and a 1000x417
     * bitmap; 800x400 gives min(1.25, 2.5) capped at 1, so it stays 800x400.
     */
    private Bitmap generateChartBitmap(CustomLineChartView chart) {
        int targetSize = 1000; // 目标尺寸

        // 获取原始 view 宽高（确保已经 layout）
        int originalWidth = chart.getWidth();
        int originalHeight = chart.getHeight();
        // A view that has not been laid out yet is drawn as if it were 500x500.
        if (originalWidth <= 0 || originalHeight <= 0) {
            originalWidth = 500;
            originalHeight = 500;
        }

        // 计算缩放比例（按宽度和高度取最小缩放以避免超出目标）
        float scaleX = targetSize / (float) originalWidth;
        float scaleY = targetSize / (float) originalHeight;
        float scale = Math.min(scaleX, scaleY);
        scale = Math.min(scale, 1.0f); // 不超过原图尺寸

        int scaledWidth = Math.round(originalWidth * scale);
        int scaledHeight = Math.round(originalHeight * scale);

        // 创建 Bitmap（根据缩放后的实际尺寸）
        Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // 应用缩放
        canvas.scale(scale, scale);

        // 绘制图表
        chart.draw(canvas);

        return bitmap;
    }

    /**
     * Shows save when changes exist, since saving then goes to the custom menu, and save to device
     * otherwise.
     */
    private void updateSaveButtonText() {
        boolean isModified = isEQDataModified();
        if (isModified) {
            btnSave.setText(R.string.save);
        }else {
            btnSave.setText(R.string.save_to_device);
        }
    }

    private float getDacOffsetFromSeekbar() {
        int[] dacValueArray = {0, 6, 12, 18, 24, 30};
        int step = dacOffsetSeekbar.getProgress();
        if (step >= 0 && step < dacValueArray.length) {
            return dacValueArray[step];
        }
        return 0;
    }

    /**
     * Reads the device gain and moves the seekbar to the matching step on the UI thread.
     * setProgress may set eqOffset to the step value, the read value then replaces it and becomes
     * the new baseline, and updateChartData resets eqOffset from the seekbar. For example, a read
     * of 12 gives step 2 with both values 12, while a read of 10 has no match, so the seekbar
     * stays at step 0, the curve uses 0 and the baseline stays 10.
     */
    private void readAdcGainFromMic() {
        if (wpktDataSender == null) wpktDataSender = WPKTDataSender.getInstance();
        wpktDataSender.readAdcGainDb(new WPKTDataSender.OnAdcGainDbReadListener() {
            @Override
            public void onAdcGainDbRead(int gainDb) {
                int[] dacValueArray = {0, 6, 12, 18, 24, 30};
                int targetStep = 0;
                for (int i = 0; i < dacValueArray.length; i++) {
                    if (dacValueArray[i] == gainDb) { targetStep = i; break; }
                }
                final int step = targetStep;
                final float finalGainDb = gainDb;
                // The listener may run off the UI thread, so the view and field updates are posted
                // to it.
                runOnUiThread(() -> {
                    dacOffsetSeekbar.setProgress(step);
                    eqOffset = finalGainDb;
                    initialEQOffset = finalGainDb;
                    updateGainValueLabel();
                    updateChartData();
                });
            }
        });
    }
}
