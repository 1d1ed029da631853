/*
 * Shows a shared EQ preset whose bands, offset and social counters arrive as intent extras, lets
 * the user edit each band's frequency, Q, gain and filter type plus a global DAC offset, and sends
 * edits to the connected device through AppManager. Every edit path runs the same chain: updateEQ
 * copies the control views into the freqs/gains/qs arrays and can send them, updateChartData sorts
 * the bands by frequency and redraws the cascaded biquad response, and updateSaveButtonText
 * compares the arrays with the snapshot taken in initView. Saving either uploads a custom EQ and
 * then writes flash, or writes flash directly. Sharing first uploads a PNG of the chart and then
 * posts a share record. Like and collect toggles post UpdateEQItemEvent on EventBus, and this
 * activity receives that event itself because initView registers it and onDestroy unregisters it.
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
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述：分享EQ页面
 */
public class DeviceShareEQSettingActivity extends BaseActivity implements
        FreqControlView.OnFreqControlListener,
        QControlView.OnQControlListener,
        GainControlView.OnGainChangeListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private TextView shareEqSettingAuthor;

    private TextView shareEqSettingTime;

    private TextView shareEqSettingDescription;

    /**
     * Refreshed from the logged-in user id when an EVENT_USER_CHANGED event arrives.
     */
    private String userid;

    // EQ 数据
    private int eq_index = 0;
    /**
     * Only a non-null value lets initView set the title; it is also handed to the report screen
     * and used as the default text in the rename dialog.
     */
    private String eq_name = null;
    /**
     * Sample rate in Hz, passed to both the biquad design and the frequency-response calculation
     * for the chart.
     */
    private int FS = 96000;
    /**
     * Current DAC offset in dB. It starts from the intent, is rewritten from the SeekBar on every
     * updateChartData, and is the value uploaded as "offset" and compared in isEQDataModified.
     */
    private float eqOffset = 0.0f;
    
    private float dacMin = -8.0f;
    private float dacMax = 4.0f;
    private float dacStep = 0.1f;
    /**
     * initView recomputes this with Math.round so float error in (4 - -8) / 0.1 cannot truncate it
     * to 119. Progress p stands for dacMin + p * dacStep, so 0 is -8.0 dB, 80 is 0.0 dB and 120 is
     * +4.0 dB.
     */
    private int dacCount = 120;  // (max - min) / step

    // 频率数据
    private float[] freqs = new float[8];
    
    // 增益数据
    private float[] gains = new float[8];

    // Q 值数据
    private float[] qs = new float[8];

    // 滤波器类型数据
    private int[] filterTypes = new int[8];  // 每个通道的滤波器类型

    /**
     * showRenameDialog reads this together with the tag to choose between uploading a new custom
     * EQ and updating an existing one.
     */
    private boolean isEQModified = false;  // EQ是否已修改
    
    // 初始状态记录（用于独立跟踪EQ修改状态）
    private MBEQParam[] initialEQParams;  // 初始EQ参数（保存为MBEQParam格式）
    /**
     * This is the raw offset from the intent, compared against eqOffset.
     */
    private Float initialEQOffset = 0.0f;  // 初始EQ偏移量（保存为Float，用于对比）
    
    /**
     * Parsed from the "eq_items" extra with Arrays.asList, so the list has a fixed size and cannot
     * grow or shrink.
     */
    private List<DeviceEQItem> eqItems = new ArrayList<>();
    
    // 新的控件
    private FreqControlView freqControlView;
    private QControlView qControlView;
    private GainValueView gainValueView;
    
    // 滤波器控件
    private WPFilterTypeView filterValueView;

    /**
     * Built with new in initView rather than looked up from the layout. It holds the per-band
     * gains that updateEQ and updateChartData read, while gainValueView displays them.
     */
    private GainControlView gainControlView;
    private TextView tvGainValue;  // 全局增益值显示

    private SeekBar dacOffsetSeekbar;  // DAC Offset SeekBar
    private CustomLineChartView lineChart; // EQ 结构显示图

    /**
     * Its text switches between "save" and "save to device" in updateSaveButtonText, and
     * saveEQClick uses the same modified check to pick its path.
     */
    private ShapeButton btnSave;
    /**
     * Language-specific titles from the intent; initView shows the Chinese or English one
     * according to LanguageManager.
     */
    private String eq_name_cn = "";
    private String eq_name_en = "";

    private String eq_time = "";

    private String eq_author = "";

    private String eq_description = "";
    /**
     * Cloud id of the shared EQ, used for like, collect, report and comments.
     */
    private int eq_id = 0;
    /**
     * Steers saving: 2 with eq_index 0 refuses an unmodified save, and 3 or 4 go through the
     * rename dialog to become a custom EQ.
     */
    private int eq_source = 0;
    private int eq_likes = 0;
    private int eq_watching = 0;
    private int eq_collects = 0;
    private int eq_commentsNum = 0;
    private int eq_isCollects = 0;
    private int eq_isLikes = 0;
    /**
     * Like and collect states as they were at entry. onUpdateEQItemEvent uses them so the counts
     * shown stay relative to the numbers received, not to earlier toggles.
     */
    private int eq_isCollectsAtLaunch = 0;
    private int eq_isLikesAtLaunch = 0;

    /**
     * Number of bands. It sizes the parameter arrays, every column view and the send loop; it
     * defaults to 8 when the extra is missing.
     */
    private int band_count = 8;

    private EQOperationItem reportItem, browseItem, likeItem, collectItem, commentItem;

    /**
     * Compared with the logged-in user's id so the author cannot report their own EQ.
     */
    private int eq_author_id = 0;

    /**
     * Set when the share icon is tapped and cleared by both upload callbacks, so a second tap
     * during the upload is ignored.
     */
    private boolean isSharing = false;
    /**
     * Guards against stacking share dialogs; it is cleared in the dialog's onDismiss, whichever
     * button closed it.
     */
    private boolean shareDialogShowing = false;

    @Override
    public int getLayoutID() {
        return R.layout.device_share_eq_setting_activity;
    }

    /**
     * Reads all EQ and social extras, builds the band arrays and baseline snapshot, wires the
     * views and listeners, draws the first chart, registers with EventBus and finally pushes the
     * EQ to the device unless it was already selected.
     */
    @Override
    public void initView() {
        Intent intent = getIntent();
        // When true, the final updateEQ only refreshes local arrays instead of sending the bands
        // to the device again.
        boolean is_already_selected = intent.getBooleanExtra("is_already_selected", false);
        eq_id = intent.getIntExtra("eq_id", 0);
        eq_index = intent.getIntExtra("eq_index", 0);
        eq_source = intent.getIntExtra("eq_source", 0);
        eq_name = intent.getStringExtra("eq_name");
        eq_name_cn = intent.getStringExtra("eq_name_cn");
        eq_name_en = intent.getStringExtra("eq_name_en");
        // Offset in dB. It also becomes initialEQOffset, the baseline for change detection.
        eqOffset = intent.getFloatExtra("eq_offset", 0.0f);
        band_count = intent.getIntExtra("band_count", 8);
        eq_time = intent.getStringExtra("eq_time");
        eq_author = intent.getStringExtra("eq_author");
        eq_description = intent.getStringExtra("eq_description");
        eq_likes = intent.getIntExtra("eq_likes", 0);
        eq_collects = intent.getIntExtra("eq_collects", 0);
        eq_commentsNum = intent.getIntExtra("eq_commentsNum", 0);
        eq_watching = intent.getIntExtra("eq_watching", 0);
        eq_isCollects = intent.getIntExtra("eq_isCollects", 0);
        eq_isLikes = intent.getIntExtra("eq_isLikes", 0);
        // Snapshots taken before any toggle, so count arithmetic in onUpdateEQItemEvent always
        // starts from the entry state.
        eq_isCollectsAtLaunch = eq_isCollects;
        eq_isLikesAtLaunch = eq_isLikes;
        eq_author_id = intent.getIntExtra("eq_author_id", 0);
        String eq_params_json = intent.getStringExtra("eq_params");
        
        // 保存初始 EQ offset
        initialEQOffset = eqOffset;
        
        // 初始化滤波器类型数组（从传入数据，默认所有通道为峰值）
        filterTypes = new int[band_count];
        // Without eq_params, freqs, gains and qs keep their default 8-element zero arrays and
        // initialEQParams stays null, which makes isEQDataModified report no change.
        if (eq_params_json != null) {
            // The JSON array must hold at least band_count entries, because the loop below indexes
            // it up to band_count - 1.
            MBEQParam[] mbeqParams = new Gson().fromJson(eq_params_json, MBEQParam[].class);
            // The parsed array itself is kept as the baseline; isEQDataModified compares against
            // it and discardChangesAndPop restores from it.
            initialEQParams = mbeqParams;
            freqs = new float[band_count];
            gains = new float[band_count];
            qs = new float[band_count];
            for (int i = 0; i < band_count; i++) {
                // 从 MBEQParam[] 转换为 float[]
                freqs[i] = mbeqParams[i].freq;
                gains[i] = mbeqParams[i].gain;
                qs[i] = mbeqParams[i].q;

                // 填充滤波器类型（默认峰值=2）
                int filter = (mbeqParams[i].filter != -1) ? mbeqParams[i].filter : 2;
                // A filter of -1 is stored as 2. isEQDataModified and discardChangesAndPop apply
                // the same mapping, so an unset filter is never counted as a change.
                filterTypes[i] = filter;
            }
        }else {
            // 所有通道默认为峰值滤波器
            Arrays.fill(filterTypes, 2);
        }
        String eq_items = getIntent().getStringExtra("eq_items");
        if (eq_items != null && !eq_items.isEmpty()){
            // Replaces the empty default list only when the extra holds non-empty JSON.
            eqItems = Arrays.asList(new Gson().fromJson(eq_items, DeviceEQItem[].class));
        }
        boolean isChinese = LanguageManager.isChineseLang();
        titleBar = findViewById(R.id.titlebar);
        titleBar.setRightIcon(R.drawable.ic_share);
        // The title stays unset when eq_name is null, even if the language-specific names are
        // present.
        if (eq_name != null){
            titleBar.setTitle(isChinese ? eq_name_cn : eq_name_en);
        }
        // Left icon runs handleBackTapped, the same path as the system back button; the right icon
        // starts the share flow.
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                handleBackTapped();
            }
            @Override
            public void onRightClick(TitleBar titleBar) {
                // 防止快速点击和重复点击
                if (ClicksUtil.isFastClick() || isSharing) {
                    return;
                }

                // Set before the asynchronous upload starts; both callbacks below reset it,
                // whatever the outcome.
                isSharing = true;  // 标记正在分享
                // The wait dialog stays up through bitmap creation and upload and is dismissed in
                // either callback.
                WaitDialog.show(getString(R.string.please_wait));

                // 生成图表 Bitmap
                Bitmap chartBitmap = generateChartBitmap(lineChart);

                // 保存 Bitmap 到文件
                File imageFile = saveBitmapToFile(chartBitmap);

                // 上传图片
                CloudEQAPI.getInstance().uploadEQImage(imageFile, new OnCloudListener<UploadPictureRes>() {
                    @Override
                    public void onCloudResponse(UploadPictureRes response) {
                        // On success the uploaded image URL is handed to shareEQToOnline, which
                        // opens the title and description dialog.
                        isSharing = false;  // 重置分享标志
                        WaitDialog.dismiss();
                        // 使用获取到的图片 URL
                        String imageUrl = response.data.url;
                        shareEQToOnline(imageUrl);
                    }

                    @Override
                    public void onCloudError(int errorCode, String errorMessage) {
                        isSharing = false;  // 重置分享标志
                        WaitDialog.dismiss();
                        // Any upload error only shows a generic failure tip; the share dialog is
                        // not opened.
                        TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                    }
                });
            }

        });
        // Author, time and description are filled from the intent further down.
        shareEqSettingAuthor  = findViewById(R.id.share_eq_setting_author);
        shareEqSettingTime    = findViewById(R.id.share_eq_setting_time);
        shareEqSettingDescription= findViewById(R.id.share_eq_setting_description);

        // 初始化新的EQ子View
        freqControlView = findViewById(R.id.view_freq_control);
        qControlView = findViewById(R.id.view_q_control);
        gainValueView = findViewById(R.id.view_gain_value);
        filterValueView = findViewById(R.id.view_filter_value);

        // 设置点击事件监听（所有类型都打开弹窗）
        freqControlView.setOnBandCellClickListener(this::showEqEditDialog);
        // Tapping any cell in the frequency, Q, gain or filter column opens the same edit dialog
        // at that band's index.
        qControlView.setOnBandCellClickListener(this::showEqEditDialog);
        gainValueView.setOnBandCellClickListener(this::showEqEditDialog);
        filterValueView.setOnBandCellClickListener(this::showEqEditDialog);

        // GainValueView 点击和表头点击打开弹窗
        gainValueView.setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_gain).setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_freq).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_q).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_filter).setOnClickListener(v -> showEqEditDialog(0));

        // 初始化滤波器类型选择器
        filterValueView.initTypes(this, band_count, filterTypes);
        // A filter change updates filterTypes and redraws, but updateEQ(false) does not send it;
        // the device gets the new type on the next edit that sends.
        filterValueView.setOnTypeChangedListener((position, type) -> {
            filterTypes[position] = type;
            updateEQ(false);
            updateChartData();
            updateSaveButtonText();
        });
        
        // 初始化GainControlView
        gainControlView = new GainControlView(this);

        // SeekBar for the global DAC offset; its progress is the single source for eqOffset.
        dacOffsetSeekbar = findViewById(R.id.sb_global_gain);
        lineChart = findViewById(R.id.custom_eq_chart);
        lineChart.setBackgroundResource(R.drawable.round_back_8dp);
        tvGainValue = findViewById(R.id.tv_gain_value);
        
        // 设置 DAC Offset SeekBar 范围 (-8.0dB ~ +4.0dB, 步进 0.1dB)
        TextView tvGainMin = findViewById(R.id.tv_gain_min);
        TextView tvGainMax = findViewById(R.id.tv_gain_max);
        // With dacStep below 1, formatGain prints one decimal, so the labels read "-8.0" and
        // "+4.0".
        tvGainMin.setText(formatGain(dacMin, false));
        tvGainMax.setText(formatGain(dacMax, false));
        
        // SeekBar 最大值 = (dacMax - dacMin) / dacStep = (4 - (-8)) / 0.1 = 120
        dacCount = Math.round((dacMax - dacMin) / dacStep);
        // Progress now runs from 0 to dacCount, one step per 0.1 dB.
        dacOffsetSeekbar.setMax(dacCount);

        browseItem = findViewById(R.id.eq_browse_operation);
        likeItem = findViewById(R.id.eq_like_operation);
        collectItem = findViewById(R.id.eq_coll_operation);
        commentItem = findViewById(R.id.eq_comment_operation);
        reportItem = findViewById(R.id.eq_report_operation);

        browseItem.setImageResource(R.drawable.icon_browse_normal);
        browseItem.setText(String.valueOf(eq_watching));
        browseItem.setTextColor(getResources().getColor(R.color.white45));

        // Icons reflect the like and collect states at entry; onUpdateEQItemEvent swaps them after
        // a toggle.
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


        // 初始化按钮
        btnSave = findViewById(R.id.save_eq_btn);

        // 绑定保存按钮事件
        btnSave.setOnClickListener(v -> saveEQClick());
        
        // The save button is always enabled; saveEQClick decides what a tap does.
        btnSave.setEnabled(true);
        btnSave.setBackgroundResource(R.drawable.rounded_button_background_solid);
        // 设置频率变化监听器
        freqControlView.setOnFreqControlListener(this);
        // From here on, user edits in these controls call back into this activity.
        qControlView.setOnQControlListener(this);
        gainControlView.setOnGainChangeListener(this);
        dacOffsetSeekbar.setOnSeekBarChangeListener(this);

        // Author, time and description text are shown as received from the intent.
        shareEqSettingAuthor.setText(getString(R.string.author_name) + eq_author);
        shareEqSettingTime.setText(eq_time);
        shareEqSettingDescription.setText(eq_description);

        // 初始化View的波段数
        freqControlView.setBandCount(band_count);
        // Every column must use band_count before bindTable sizes the shared scroll table.
        gainControlView.setBandCount(band_count);   // 设置gain control的波段数
        qControlView.setBandCount(band_count);      // 设置Q control的波段数
        gainValueView.setBandCount(band_count);     // 设置gain value的波段数

        // 绑定序号列
        BandIndexView bandIndexView = findViewById(R.id.view_band_index);
        // The index column takes part in the same table so its rows line up with the parameter
        // columns.
        bandIndexView.setBandCount(band_count);

        // 始终绑定表格列：使所有 EQ 行随 eq_hsv 水平滚动
        EQHorizontalScrollView eqHsv = findViewById(R.id.eq_hsv);
        View scrollIndicator = findViewById(R.id.eq_scroll_indicator);
        View scrollThumb = findViewById(R.id.eq_scroll_thumb);
        // Columns bound together, so all EQ rows scroll horizontally with eq_hsv and share the
        // scroll indicator.
        EQTableUtils.EQColumnResizable[] columns = new EQTableUtils.EQColumnResizable[]{
                bandIndexView,      // 序号列（可调整宽度）
                freqControlView,    // 频率列（可调整宽度）
                qControlView,       // Q值列（可调整宽度）
                gainValueView,      // 增益值列（可调整宽度）
                filterValueView     // 滤波器列（可调整宽度）
        };
        // bindTable receives the scroll view, indicator, thumb, band count and columns, so all
        // rows are laid out for the same number of bands.
        EQTableUtils.bindTable(eqHsv, scrollIndicator, scrollThumb, band_count, columns);

        // 更新UI显示
        runOnUiThread(() -> {
            // The controls are loaded from the arrays parsed above, so updateEQ and
            // updateChartData read the intent values back from the views.
            freqControlView.setFreqs(freqs);
            gainControlView.setGains(gains);
            qControlView.setQs(qs);
            gainValueView.setGains(gains);
            filterValueView.setTypeValues(filterTypes);
        });

        // 初始化DAC Offset SeekBar位置
        int initialProgress = Math.round((eqOffset - dacMin) / dacStep);
        // Clamps the intent offset into the SeekBar range. For example, an offset of -1.5 gives
        // (-1.5 + 8) / 0.1 = 65, and +6.0 gives 140, which is cut to 120.
        initialProgress = Math.max(0, initialProgress);
        initialProgress = Math.min(dacCount, initialProgress);
        // If this changes the progress, the listener set above runs onProgressChanged, which
        // already redraws the chart and updates the button text.
        dacOffsetSeekbar.setProgress(initialProgress);
        // Label text comes from the progress just set, not from eqOffset, so a clamped value shows
        // as the clamp limit.
        updateGainValueLabel();  // 初始化增益值显示
        // 更新图表和当前值
        updateChartData();

        // Registered after the views exist, because event handlers touch the like and collect
        // items; onDestroy unregisters.
        EventBus.getDefault().register(this);
        // Sends the bands, offset and register update only when this EQ was not already the
        // selected one.
        if (!is_already_selected){
            updateEQ(true);
        }else {
            updateEQ(false);
        }

        //EQ 浏览事件
        browseItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        //EQ 点赞事件
        likeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The current like state is passed in, and the handler below flips the local state
                // only after the server reports code 0.
                CloudEQAPI.getInstance().addAndCancelShareEQLike(false, eq_id, eq_isLikes, new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes response) {
                        // Success and failure both show the server's message; only code 0 changes
                        // the state.
                        TipDialog.show(response.msg, response.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (response.code != 0) return;
                        // The new state is the opposite of the current state. -1 leaves the
                        // collect state unchanged.
                        int like = eq_isLikes == 1 ? 0 : 1;
                        eq_isLikes = like;
                        // Posting the event lets onUpdateEQItemEvent in this activity update the
                        // label and icon, and lets other subscribers do the same.
                        EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(eq_id, like, -1));
                    }

                    @Override
                    public void onCloudError(int errorCode, String errorMessage) {
                        TipDialog.show(errorMessage, WaitDialog.TYPE.ERROR);
                    }
                });
            }
        });
        //EQ 收藏事件
        collectItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the like handler: server first, then flip the local state and
                // post an event with -1 for the like part.
                CloudEQAPI.getInstance().addAndCancelShareEQCollect(false, eq_id, eq_isCollects, new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes response) {
                        TipDialog.show(response.msg, response.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (response.code != 0) return;
                        // The new state is the opposite of the current state. -1 leaves the like
                        // state unchanged.
                        int collect = eq_isCollects == 1 ? 0 : 1;
                        eq_isCollects = collect;
                        EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(eq_id, -1, collect));
                    }

                    @Override
                    public void onCloudError(int errorCode, String errorMessage) {
                        TipDialog.show(errorMessage, WaitDialog.TYPE.ERROR);
                    }
                });
            }
        });
        //EQ 举报事件
        reportItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserRes userRes = UserManager.getInstance().getUser();
                // Reporting your own shared EQ is refused before the report screen opens.
                if (eq_author_id == userRes.data.userId) {
                    TipDialog.show(getString(R.string.report_self_tips), WaitDialog.TYPE.ERROR);
                    return;
                }
                // The report screen gets the cloud id and name of this EQ.
                Intent intent = new Intent(DeviceShareEQSettingActivity.this, ReportEQActivity.class);
                intent.putExtra("eq_id", eq_id);
                intent.putExtra("eq_name", eq_name);
                startActivity(intent);
            }
        });

        //EQ 评论事件
        commentItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the comment list for this EQ; the "isAdc" flag is passed as false.
                Intent intent = new Intent(DeviceShareEQSettingActivity.this, EQCommentListActivity.class);
                intent.putExtra("eq_id", eq_id);
                intent.putExtra("isAdc", false);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in initView, so events stop once the activity is gone.
        EventBus.getDefault().unregister(this);
    }

    /// 更新图表数据
    private void updateChartData() {
        // 计算当前实际的DAC偏移量（用于图表）
        float currentOffset = dacMin + dacOffsetSeekbar.getProgress() * dacStep;
        // The chart offset is written back to eqOffset unrounded, which is then uploaded and
        // compared. For example, progress 65 gives -1.5 and progress 63 gives -1.7.
        eqOffset = currentOffset;
        // Gains come from gainControlView, frequencies and Q from their own views, so the chart
        // shows the controls' current state even when the arrays have not been refreshed.
        float[] controlGains = gainControlView.getGains();

        // 获取当前控件上的频率、增益、Q值
        float[] controlFreqs = freqControlView.getFreqControlData();
        // Filter types come from the filterTypes field, since the filter view writes them there
        // directly.
        float[] controlQs = qControlView.getQControlData();

        // 按频率从低到高排序的波段索引
        List<Integer> indices = IntStream.range(0, controlFreqs.length)
                .boxed()
                .sorted((i, j) -> Float.compare(controlFreqs[i], controlFreqs[j]))
                .collect(Collectors.toList());

        // 预分配数组空间
        float[] sortedFreqs = new float[band_count];
        // Sorting affects only the chart; updateEQ sends the bands to the device in their original
        // order.
        float[] sortedGains = new float[band_count];
        float[] sortedQs = new float[band_count];
        int[] sortedFilterTypes = new int[band_count];

        // 按排序后的索引重排各波段参数
        for (int i = 0; i < indices.size(); i++) {
            // Each sorted slot takes all four parameters from the same original band, so a band's
            // settings stay together after reordering.
            int index = indices.get(i);
            sortedFreqs[i] = controlFreqs[index];
            sortedGains[i] = controlGains[index];
            sortedQs[i] = controlQs[index];
            sortedFilterTypes[i] = filterTypes[index];
        }
        // 生成频率点（对数均匀分布）
        float[] chart_frequencies = generateFrequencyPoints(20f, 20000f, 1000);

        // 计算系数矩阵
        float[] chartValues = new float[chart_frequencies.length];
        // Sets the scheme in BiquadDesign before the sections below are designed with it.
        BiquadDesign.setCurrentSchemeType("CB");
        // 初始化 band_count 个 IIR 滤波器，并计算其级联的幅频响应
        List<Coeff> bands = new ArrayList<>();
        // One biquad section per band, in frequency order, combined by getFreqzn into one
        // response.
        for (int i = 0; i < band_count; i++) {
            // Gain and frequency are truncated to int here while Q stays a float; for example 3.7
            // dB at 1000.6 Hz is designed as 3 dB at 1000 Hz.
            Coeff net = BiquadDesign.getSectionsMatrixWithGain((int) sortedGains[i], (int) sortedFreqs[i], sortedQs[i],sortedFilterTypes[i],false,FS);
            // The list order matches the sorted bands.
            bands.add(net);
        }
        // 计算所有滤波器的级联响应（使用 getFreqzn 级联多个滤波器）
        double[] cascadedCurve = FrequencyResponse.getFreqzn(bands, FS, chart_frequencies);
        // 叠加 eqOffset 到增益值
        for (int i = 0; i < chart_frequencies.length; i++) {
            // The cascaded response in dB is shifted by the offset rounded up to whole dB, as the
            // device gets it, and then by a fixed 5.
            chartValues[i] = (float)cascadedCurve[i] + (float) Math.ceil(eqOffset) - 5;
            // Offsets within 0.01 of zero, such as float error from progress times step, are
            // stored as exactly 0.
            if (Math.abs(eqOffset) < 0.01f) {
                eqOffset = 0f;
            }
        }

        // The chart gets the 1000 log-spaced frequencies and the shifted response values.
        lineChart.updateWithCombinedCurve(chart_frequencies, chartValues);
    }

    /**
     * 生成对数均匀分布的频率点
     */
    private float[] generateFrequencyPoints(float startFreq, float endFreq, int numPoints) {
        // numPoints must be at least 2, or logStep divides by zero.
        float[] frequencies = new float[numPoints];
        float logStart = (float) Math.log10(startFreq);
        float logEnd = (float) Math.log10(endFreq);
        // Each step is an equal ratio in frequency. For 20 to 20000 Hz over 1000 points, the step
        // is 3 / 999, about 0.003 decades.
        float logStep = (logEnd - logStart) / (numPoints - 1);

        for (int i = 0; i < numPoints; i++) {
            // Point 0 is 20 Hz and point 999 is 20000 Hz, apart from float rounding; point 333 is
            // about 200 Hz.
            frequencies[i] = (float) Math.pow(10, logStart + i * logStep);
        }
        return frequencies;
    }

    /**
     * 重写FreqControlView的频率更新回调
     * 
     * @param updatedFreqs 更新后的频率数组
     */
    @Override
    public void onFreqControlUpdate(float[] updatedFreqs) {
        // updatedFreqs is only logged; updateEQ reads the frequencies straight from
        // freqControlView.
        LogUtil.d("onFreqControlUpdate: " + Arrays.toString(updatedFreqs));
        
        // 直接更新EQ并刷新图表
        updateEQ(true);
        // The chart and the button text are refreshed after updateEQ has copied and sent the new
        // frequencies.
        updateChartData();
        updateSaveButtonText();
    }

    /**
     * 显示EQ编辑弹窗（所有控件类型）
     * @param activeTabIndex 弹窗初始定位索引（-1=增益）
     */
    private void showEqEditDialog(int activeTabIndex) {
        // 计算当前滚动进度，同步到弹窗
        float scrollProgress = 0f;
        // Scroll progress is passed to the dialog so it can open at the same horizontal position
        // as the table.
        HorizontalScrollView hsv = findViewById(R.id.eq_hsv);
        if (hsv != null) {
            View child = hsv.getChildAt(0);
            // maxScroll is content width minus viewport width. For example, content 1200 px in a
            // 400 px view gives 800, and scrollX 200 gives progress 0.25.
            int maxScroll = child != null ? child.getWidth() - hsv.getWidth() : 0;
            if (maxScroll > 0) {
                // Clamped to 0..1; when nothing can scroll, progress stays 0.
                scrollProgress = Math.min(1f, Math.max(0f, (float) hsv.getScrollX() / maxScroll));
            }
        }
        // Shared by confirm and live change. The dialog's arrays are copied into the fields,
        // pushed to the views, and the gains are routed through onGainChanged so the whole send,
        // chart and button chain runs once.
        EQGainEditDialog.OnConfirmAllListener listener = (newFreqs, newQs, newGains, newFilterTypes) -> {
            // The incoming arrays must hold at least band_count values for these copies.
            System.arraycopy(newFreqs, 0, freqs, 0, band_count);
            System.arraycopy(newQs, 0, qs, 0, band_count);
            System.arraycopy(newFilterTypes, 0, filterTypes, 0, band_count);
            freqControlView.setFreqs(freqs);
            qControlView.setQs(qs);
            filterValueView.setTypeValues(filterTypes);
            // Gains go into gainControlView first because updateEQ, run from onGainChanged, reads
            // them back from that view.
            gainControlView.setGains(newGains);
            onGainChanged(newGains);
        };
        // The dialog receives the field arrays and starts from the current values.
        EQGainEditDialog dialog = new EQGainEditDialog(
                this, band_count, freqs, qs, gains, filterTypes,
                scrollProgress, activeTabIndex, listener
        );
        // Live changes reuse the confirm logic, so each edit inside the dialog reaches the device
        // and the chart right away.
        dialog.setOnLiveChangeListener(listener::onConfirm);
        dialog.show();
    }

    /**
     * 重写GainControlView的回调
     */
    @Override
    public void onGainChanged(float[] gains) {
        LogUtil.d("onGainChanged: " + Arrays.toString(gains));
        // The parameter shadows the gains field; the field itself is refreshed by updateEQ from
        // gainControlView.
        gainValueView.setGains(gains);
        // 直接更新EQ并刷新图表
        updateEQ(true);
        updateChartData();
        updateSaveButtonText();
    }
    /**
     * 重写QControlView的Q值更新回调
     *
     * @param updatedQs 更新后的Q值数组
     */
    @Override
    public void onQControlUpdate(float[] updatedQs) {
        // As with frequencies, updatedQs is only logged and updateEQ reads the Q values from
        // qControlView.
        LogUtil.d("onQControlUpdate: " + Arrays.toString(updatedQs));
        
        // 直接更新EQ并刷新图表
        updateEQ(true);
        // The chart and save text follow once the new Q values have been sent.
        updateChartData();
        updateSaveButtonText();
    }

    /**
     * 更新EQ数据
     * @param sendImmediately 是否发送数据到设备（true=发送，false=只更新本地数据）
     */
    private void updateEQ(boolean sendImmediately) {
        // 保存到数据数组
        freqs = Arrays.copyOf(freqControlView.getFreqControlData(), band_count);
        // Arrays.copyOf trims or zero-pads each view's data to exactly band_count entries.
        gains = Arrays.copyOf(gainControlView.getGains(), band_count);
        qs = Arrays.copyOf(qControlView.getQControlData(), band_count);

        // 计算 DAC offset（基准增益）
        int offset = (int) Math.ceil(dacMin + dacOffsetSeekbar.getProgress() * dacStep);

        // false only refreshes the local arrays; true also writes every band, the offset and the
        // register update.
        if (sendImmediately) {
            // 发送数据 - 刷新新算法的波段信息
            for (int i = 0; i < band_count; i++) {
                // The frequency is truncated to whole Hz for the device, for example 1000.6
                // becomes 1000.
                int currentfrequency = (int)freqs[i];
                float currentgain = gains[i];
                float currentq = qs[i];
                // Bands are written with the current eq_index; saveEQ changes eq_index first so
                // the write targets the new slot.
                AppManager.getInstance().updateEQData(i, currentfrequency, currentgain, currentq, filterTypes[i], 0, eq_index);
            }
            // Order matters: bands, then the whole-dB offset, then the register update. The offset
            // is rounded up, so -1.5 dB sends -1 and +0.3 dB sends 1.
            AppManager.getInstance().updateDACOffset(offset);
            // EQ数据发送完成后ALGO更新寄存器
            AppManager.getInstance().updateEQ2Register();
        }
    }


    /**
     * 保存自定义EQ
     */
    private void saveEQClick() {
        // Modified EQs must go through a custom EQ; unmodified ones can be written straight to
        // flash.
        boolean isChanged = isEQDataModified();
        if (isChanged){
            saveToCustom();
        }else {
            // An unmodified EQ with eq_source 2 and eq_index 0 only gets an error tip; nothing is
            // saved.
            if (eq_source == 2 && eq_index == 0) {
                // eq_source=2 且 eq_index=0：不允许保存
                TipDialog.show("请先设置EQ后保存", TipDialog.TYPE.ERROR);
            } else {
                // 其他情况：保存到 EQ 槽位
                saveEQ2Flash();
            }
        }
    }

    /**
     * 添加自定义EQ，上传云服务器
     */
    private void saveToCustom() {
        // Names, cloud ids and tags are parallel arrays; the same menu index picks from all three.
        String[] infos = AppManager.getInstance().getAllCustomEqNames();
        int[] ids = AppManager.getInstance().getAllCustomEqID();
        int[] tags = AppManager.getInstance().getAllCustomEQTags();
        // An "add custom" row is added only while there are at most 19 names. With 19 names the
        // menu has 20 rows, the last being "add"; with 20 names no add row appears.
        if (infos.length <= 19) {
            infos = Arrays.copyOf(infos, infos.length + 1);
            infos[infos.length-1] = getString(R.string.device_eq_add_custom);
        }
        // Effectively final copy for use inside the click lambda.
        String[] finalInfos = infos;
        BottomMenu.show(getString(R.string.save_custom_eq_title),
                getString(R.string.save_custom_eq_hints),
                infos
        ).setOnMenuItemClickListener((menu, text, index) -> {
            // Only the appended last row with the matching text starts a new EQ (id 0, tag 0); any
            // other row renames or overwrites that existing custom EQ.
            if (index == finalInfos.length-1 && getString(R.string.device_eq_add_custom).equals(text.toString())){
                showRenameDialog(0,0,getString(R.string.device_eq_add_custom));
            }else {
                // ids and tags are indexed with the menu position, which lines up with infos for
                // every row except the appended one.
                showRenameDialog(ids[index],tags[index],text.toString());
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
     * 显示重命名对话框
     *
     * @param id          云端 id
     * @param tag         EQ 标签
     * @param currentName 当前名称
     */
    private void showRenameDialog(int id,int tag, String currentName) {

        // Not cancelable by touching outside; only the buttons close it.
        InputDialog inputDialog = new InputDialog(
                getString(R.string.rename_eq_title),
                getString(R.string.rename_eq_hints),
                getString(R.string.ok),
                getString(R.string.cancel),
                currentName
        ).setCancelable(false);

        inputDialog.setOkButton(new OnInputDialogButtonClickListener<InputDialog>() {
            @Override
            public boolean onClick(InputDialog baseDialog, View v, String inputText) {
                // Empty input keeps the dialog open with an error; non-empty input returns false
                // so the dialog closes while the request runs.
                if (inputText != null && !inputText.isEmpty()) {
                    Map<String, Object> params = new HashMap<>();
                    MBDevice mbDevice = MBDeviceManager.getInstance().getConnectedDevice();

                    // Without a connected device, the dialog stays open and shows the connection
                    // tip.
                    if (mbDevice == null){
                        TipDialog.show(getString(R.string.device_content_status), TipDialog.TYPE.ERROR);
                        return true;
                    }
                    // The stored product info supplies pid and vid; without it the dialog stays
                    // open with a generic failure.
                    ProductInfo currentProduct = CloudAPI.getInstance().getStoredProductInfo();
                    if (currentProduct == null) {
                        TipDialog.show(getString(R.string.operation_failed), TipDialog.TYPE.ERROR);
                        return true;
                    }
                    // Product and vendor ids are turned into their decimal strings and then
                    // converted to hex by CloudEQAPI before upload.
                    params.put("pid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(currentProduct.getProductId())));
                    params.put("vid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(currentProduct.getVendorId())));
                    // The field arrays are put into the map as they are, so the upload carries the
                    // values from the latest updateEQ.
                    params.put("freqs", freqs);
                    params.put("qs", qs);
                    params.put("gains", gains);
                    params.put("filterTypes", filterTypes);
                    params.put("offset", eqOffset);
                    // The same input is used for both the Chinese and English names.
                    params.put("eqNameCn", inputText);
                    params.put("eqNameEn", inputText);
                    // Tag 0 means a new slot, so a new custom EQ is uploaded and the server
                    // returns its tag; otherwise the existing id is updated and its tag is kept.
                    if (tag == 0 || isEQModified) {
                        CloudEQAPI.getInstance().uploadCustomEQ(params, new OnCloudListener<CustomEQDataRes>() {
                            @Override
                            public void onCloudResponse(CustomEQDataRes response) {
                                if (response.getCode() == 0) {
                                    // The tag the server returns becomes the device slot that
                                    // saveEQ writes to.
                                    saveEQ(response.getData().getTag(),inputText);
                                    TipDialog.show(response.getMsg(), TipDialog.TYPE.SUCCESS);
                                }else {
                                    TipDialog.show(response.getMsg(), TipDialog.TYPE.ERROR);
                                }
                            }

                            @Override
                            public void onCloudError(int errorCode, String errorMessage) {
                                TipDialog.show(errorMessage, TipDialog.TYPE.ERROR);
                            }
                        });
                    }else {
                        // Only the update path sends the id of the chosen existing entry.
                        params.put("id", id);
                        CloudEQAPI.getInstance().updataCustomEQ(params, new OnCloudListener<CustomEQDataRes>() {
                            @Override
                            public void onCloudResponse(CustomEQDataRes response) {
                                if (response.getCode() == 0) {
                                    // Updates keep the tag that came from the menu.
                                    saveEQ(tag,inputText);
                                    TipDialog.show(response.getMsg(), TipDialog.TYPE.SUCCESS);
                                }else {
                                    TipDialog.show(response.getMsg(), TipDialog.TYPE.ERROR);
                                }
                            }

                            @Override
                            public void onCloudError(int errorCode, String errorMessage) {
                                TipDialog.show(errorMessage, TipDialog.TYPE.ERROR);
                            }
                        });
                    }

                    return false;
                } else {
                    TipDialog.show(getString(R.string.rename_eq_error), TipDialog.TYPE.ERROR);
                }
                return true;
            }  // 这里返回 boolean 类型
        });

        inputDialog.show();
    }


    /**
     * Writes to slot tag, saves flash, marks the slot as current and audition EQ, then closes.
     * Code after finish() still runs, so the audition tag and the database event are sent after
     * the close is requested.
     */
    private void saveEQ(int tag,String name) {
        // 上传成功后保存到Flash
        this.eq_index = tag;
        
        // eq_index was just set to tag, so updateEQ writes every band into the new slot before
        // flash is saved.
        updateEQ(true);
        AppManager.getInstance().saveEQ2Flash();
        
        // 更新设备当前EQ索引
        AppManager.getInstance().setCurrentEQTag(tag);
        
        runOnUiThread(() -> {
            TipDialog.show(R.string.operation_success, TipDialog.TYPE.SUCCESS);
        });
        // The screen closes on success; TipDialog is called with operation_success just before.
        finish();

        // 设置当前试音EQ的位置
        AppManager.getInstance().setAuditionEQTag(tag);
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
    }

    /**
     * 保存当前EQ参数到Flash
     * 
     * - 根据 eq_source 判断是直接保存还是另存为自定义
     */
    private void saveEQ2Flash() {
        // 使用从 Intent 保存的 EQ 槽位索引
        int savedEqIndex = eq_index;
        
        // 根据 eq_source 判断当前 EQ 的来源，选择对应的保存方式
        // - eq_source=3/4：确认后通过重命名弹窗添加为自定义EQ
        // - 其他：直接保存到 Flash
        if (eq_source == 3 || 
            eq_source == 4) {
            
            // 自定义EQ：确认后通过重命名弹窗保存
            MessageDialog.show(
                    "是否保存到设备，并添加为自定义音效？",
                    null,
                    getString(R.string.sure),
                    getString(R.string.cancel))
                    .setOkButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                        // Tag 0 makes showRenameDialog take the upload branch, so the shared EQ is
                        // added as a new custom EQ and eq_id is not sent as an update id.
                        @Override
                        public boolean onClick(MessageDialog dialog, View v) {
                            // 使用重命名弹窗保存
                            showRenameDialog(eq_id, 0, eq_name);
                            return false;
                        }
                    })
                    .setCancelButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                        @Override
                        public boolean onClick(MessageDialog messageDialog, View v) {
                            return false;  // 取消时不做任何操作
                        }
                    });
        } else {
            // 其他EQ：直接保存到对应槽位
            
            AppManager.getInstance().saveEQ2Flash();
            
            // The slot from the intent becomes both the current and the audition EQ.
            AppManager.getInstance().setCurrentEQTag(savedEqIndex);
            AppManager.getInstance().setAuditionEQTag(savedEqIndex);
            
            runOnUiThread(() -> {
                TipDialog.show(R.string.operation_success, TipDialog.TYPE.SUCCESS);
            });
            // Listeners are told the stored EQ data changed, just as after a custom save.
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // For the offset SeekBar, only the label and chart follow each step; the device gets the
        // offset once, when the finger lifts.
        if (seekBar.getId() == R.id.sb_global_gain) {
            updateGainValueLabel();
            // DAC Offset 变化，仅更新图表和显示
            // 注意：用户松开 SeekBar 时会调用 updateDACOnly()，所以这里不需要发送数据
            updateChartData();
        }else {
            updateEQ(true);  // 先发送数据到设备
            updateChartData();
        }
        // Runs for both branches, since an offset change alone can make the EQ count as modified.
        updateSaveButtonText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        LogUtil.d("onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        LogUtil.d("onStopTrackingTouch");
        // Releasing the offset SeekBar sends only the rounded offset.
        if (seekBar.getId() == R.id.sb_global_gain){
            // 更新增益值
            updateDACOnly();
        }else {
            // Other SeekBars send the full EQ again on release.
            updateEQ(true);
        }
    }

    /**
     * With no threadMode, EventBus calls this on the posting thread, which is why the finish below
     * goes through runOnUiThread.
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        switch (event.what) {
            case DeviceEvent.EVENT_DEVICE_WRITE_RESULT:
                // data1 carries the write type and data2 the read payload; result is an int
                // status.
                int type = (int) event.data1;
                int result = event.result;
                doWriteResult(type, result);
                break;

            case DeviceEvent.EVENT_DEVICE_READ_RESULT:
                int readtype = (int) event.data1;
                int readresult = event.result;
                byte[] data = (byte[]) event.data2;
                doReadResult(readtype, readresult, data);
                break;

            // 断开连接事件
            case DeviceEvent.EVENT_DEVICE_DETACHED:
            case DeviceEvent.EVENT_DEVICE_CONNECT_FAILED:
                // Losing the device closes this device-scoped screen, unless it is already
                // finishing or destroyed.
                runOnUiThread(() -> {
                    // 检查 Activity 是否未 finish 或 destroy
                    if (!isFinishing() && !isDestroyed()) {
                        finish();
                    }
                });
                break;
            // The connected device object is read from data1; after a successful connection the
            // connecting tip is closed.
            case DeviceEvent.EVENT_DEVICE_CONNECTED:
                LogUtil.d("app EVENT_DEVICE_CONNECTED");
                MBDevice connectedDevice = (MBDevice) event.data1;

                // 连接成功后，隐藏正在连接提示
                closeStateTips();
                break;
            case DeviceEvent.EVENT_USER_CHANGED:
                // 刷新登录用户 ID 并重新加载数据
                userid = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
                initData();
                break;
        }
    }

    private void doWriteResult(int type, int result) {
        // Only write results of type 1 are handled: result 0 posts EVENT_MSG_UPDATE_EQNAME and
        // shows success, anything else shows failure.
        if (type == 1){
            if (result == 0){
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_UPDATE_EQNAME));
                TipDialog.show(R.string.operation_success, TipDialog.TYPE.SUCCESS);
            }else {
                TipDialog.show(R.string.operation_failed, TipDialog.TYPE.ERROR);
            }
        }
    }

    private void doReadResult(int type, int result, byte[] data) {
    }

    private void updateDACOnly() {

        // Same whole-dB rounding as updateEQ. For example, progress 65 is -1.5 dB and sends -1.
        int dacOffset = (int) Math.ceil(dacMin + dacOffsetSeekbar.getProgress() * dacStep);

        // Only the offset is sent here; bands are not rewritten.
        AppManager.getInstance().updateDACOffset(dacOffset);
    }

    /**
     * 格式化增益值显示
     * @param gain 增益值
     * @param withUnit 是否显示单位 "dB"
     */
    private String formatGain(float gain, boolean withUnit) {
        // Only positive values get a sign; zero and negatives rely on the number's own sign.
        String sign = gain > 0 ? "+" : "";
        String value;
        // Steps finer than 1 dB show one decimal, so 2.5 becomes "+2.5" and -8 becomes "-8.0";
        // whole-dB steps would round, giving "+3" for 2.5.
        if (dacStep < 1) {
            value = String.format(Locale.US, "%.1f", gain);
        } else {
            value = String.valueOf(Math.round(gain));
        }
        // With the unit, -1.5 becomes "-1.5dB".
        return sign + value + (withUnit ? "dB" : "");
    }

    /**
     * 更新增益值显示标签（带单位 "dB"）
     */
    private void updateGainValueLabel() {
        // Returns quietly if called before the views are bound.
        if (tvGainValue == null || dacOffsetSeekbar == null) return;
        // Shows the same unrounded value the chart uses, not the whole-dB offset sent to the
        // device.
        float currentGain = dacMin + dacOffsetSeekbar.getProgress() * dacStep;
        tvGainValue.setText(formatGain(currentGain, true));  // 显示时带单位 "dB"
    }

    /**
     * 检查EQ数据是否已被修改
     * 
     * 逻辑：对比当前EQ参数与初始EQ参数，如果有变化则返回true
     * 
     * @return true 表示有修改，false 表示无修改
     */
    private boolean isEQDataModified() {
        LogUtil.d("开始对比 EQ 数据...");
        
        // 如果初始参数为 null，则认为没有修改
        if (initialEQParams == null) {
            // No baseline means nothing can be compared, so no change is reported.
            LogUtil.d("initialEQParams 为 null，认为未修改");
            // This also keeps the back button from asking to save, and keeps the save button on
            // "save to device".
            return false;
        }
        
        boolean modified = false;
        // The loop stays within the shortest of the baseline, band count and the four current
        // arrays.
        int compareRange = Math.min(
                Math.min(initialEQParams.length, band_count),
                Math.min(freqs.length, Math.min(gains.length, qs.length))
        );
        compareRange = Math.min(compareRange, filterTypes.length);

        // 逐个对比 EQ 参数
        for (int i = 0; i < compareRange; i++) {
            // A difference above 0.001 counts as a change, so tiny float drift is ignored.
            boolean freqDiff = Math.abs(initialEQParams[i].freq - freqs[i]) > 0.001f;
            boolean gainDiff = Math.abs(initialEQParams[i].gain - gains[i]) > 0.001f;
            boolean qDiff = Math.abs(initialEQParams[i].q - qs[i]) > 0.001f;

            // 对比滤波器类型
            int originalFilterType = (initialEQParams[i].filter != -1) ? initialEQParams[i].filter : 2;
            // Unset filters in the baseline count as type 2, matching how initView filled
            // filterTypes.
            boolean filterDiff = originalFilterType != filterTypes[i];

            // The loop does not stop at the first difference; the result only moves from false to
            // true.
            if (freqDiff || gainDiff || qDiff || filterDiff) {
                modified = true;
            }
        }
        
        // 对比 offset（注意：initialEQOffset 是 Float 類型）
        if (Math.abs(initialEQOffset - eqOffset) > 0.001f) {
            // Offset uses the same tolerance. For example, a baseline of -1.5 matches progress 65,
            // while progress 66 (-1.4) counts as modified.
            modified = true;
        }
        
        LogUtil.d("EQ 数据对比结束，是否修改: " + modified);
        
        return modified;
    }

    /**
     *
     * 处理返回按钮点击
     * 根据 EQ 是否有修改，弹出不同的提示
     */
    private void handleBackTapped() {
        // An unchanged EQ leaves at once; a changed one asks first.
        if (!isEQDataModified()) {
            finish();
        } else {
            // Three choices: the OK button saves through saveToCustom, the red other button
            // discards and leaves, and cancel keeps the user on this screen.
            MessageDialog.show(getString(R.string.eq_unsaved_back_title),
                            getString(R.string.eq_unsaved_back_message),
                            getString(R.string.kt1213_add_custom_title),
                            getString(R.string.cancel))
                    .setButtonOrientation(LinearLayout.VERTICAL)
                    .setOkButton((baseDialog, v) -> {
                        // Saving here does not close the screen by itself; saveEQ finishes it once
                        // the cloud save succeeds.
                        saveToCustom();
                        return false;
                    })
                    .setOtherTextInfo(new TextInfo().setFontColor(getColor(R.color.dialog_destructive)))
                    .setOtherButton(getString(R.string.eq_unsaved_back_goback), (baseDialog, v) -> {
                        // Restores and re-sends the entry EQ before finishing.
                        discardChangesAndPop();
                        return false;
                    })
                    .setCancelButton((baseDialog, v) -> false);
        }
    }

    /**
     * 处理系统返回按钮（手势、物理按键等）
     */
    @Override
    public void onBackPressed() {
        // System back goes through the same unsaved-changes check as the title bar.
        handleBackTapped();
    }

    /**
     * 还原所有 EQ 数值到进入页面时的初始状态并返回
     */
    private void discardChangesAndPop() {
        // 还原 EQ 参数
        for (int i = 0; i < band_count && i < initialEQParams.length; i++) {
            // Reached only after isEQDataModified returned true, which cannot happen while
            // initialEQParams is null, so the baseline exists here.
            freqs[i] = initialEQParams[i].freq;
            gains[i] = initialEQParams[i].gain;
            qs[i] = initialEQParams[i].q;
            // The -1 to 2 filter mapping matches initView, so the restored types equal the ones
            // shown at entry.
            filterTypes[i] = (initialEQParams[i].filter != -1) ? initialEQParams[i].filter : 2;
        }
        // eqOffset is restored before the progress is worked out from it.
        eqOffset = initialEQOffset;

        // 刷新 UI
        freqControlView.setFreqs(freqs);
        // Gains go into gainControlView too, since updateEQ reads them back from there before
        // sending.
        gainControlView.setGains(gains);
        qControlView.setQs(qs);
        gainValueView.setGains(gains);
        filterValueView.setTypeValues(filterTypes);

        // 还原 DAC offset SeekBar
        int progress = Math.round((eqOffset - dacMin) / dacStep);
        // Clamped as in initView. Setting progress fires onProgressChanged, which rewrites
        // eqOffset from the SeekBar.
        progress = Math.max(0, progress);
        progress = Math.min(dacCount, progress);
        // The restored progress also decides the whole-dB offset that updateEQ sends next.
        dacOffsetSeekbar.setProgress(progress);

        // 推送到设备（不触发保存确认弹窗，直接返回）
        updateEQ(true);

        // Finishes without another prompt, after the device has received the restored EQ.
        finish();
    }

    /**
     * 创建并发送分享 EQ 请求
     */
    public void shareEQToOnline(String imageUrl) {
        // A second call while a share dialog is open does nothing.
        if (shareDialogShowing) {
            return;
        }
        shareDialogShowing = true;

        MessageDialog.show(
                        getString(R.string.device_eq_share_online),
                        getString(R.string.device_eq_share_tips),
                        getString(R.string.sure),
                        getString(R.string.cancel)
                )
                .setMaxWidth(getResources().getDimensionPixelSize(R.dimen.dp_400))
                .setDialogLifecycleCallback(new DialogLifecycleCallback<MessageDialog>() {
                    @Override
                    public void onDismiss(MessageDialog dialog) {
                        // Cleared on dismiss, so a later share can open a new dialog.
                        shareDialogShowing = false;
                    }
                })
                .setCustomView(new OnBindView<MessageDialog>(R.layout.device_eq_share_set) {
                    @Override
                    public void onBind(MessageDialog dialog, View v) {
                        ClearEditText etEQName = v.findViewById(R.id.device_eq_share_title);
                        ClearEditText etDescription = v.findViewById(R.id.device_eq_description);
                        // The pattern matches any text, newlines included.
                        etEQName.setInputRegex("^[\\s\\S]*$");
                        etDescription.setInputRegex("^[\\s\\S]*$");
                        TextView tvWordCount = v.findViewById(R.id.device_eq_word_count);
                        // Description limit: 100 characters in Chinese, 200 otherwise.
                        int maxWordCount = LanguageManager.isChineseLang() ? 100 : 200;
                        addTextWatcher(etDescription, tvWordCount, maxWordCount);

                        dialog.setOkButtonClickListener((baseDialog, view) -> {
                            // Both inputs are trimmed; a title of only spaces counts as empty.
                            String eqName = Objects.requireNonNull(etEQName.getText()).toString().trim();
                            String description = Objects.requireNonNull(etDescription.getText()).toString().trim();

                            // Only both empty is refused; a title alone or a description alone is
                            // accepted.
                            if (eqName.isEmpty() && description.isEmpty()) {
                                TipDialog.show(getString(R.string.device_normal_eq_name_empty), WaitDialog.TYPE.ERROR);
                                // Returning true keeps the dialog open after the error; false
                                // below lets it close once the upload starts.
                                return true;
                            }

                            shareEQUpload(imageUrl, eqName, description);
                            return false;
                        });

                        dialog.setCancelButtonClickListener((baseDialog, view) -> false);
                    }
                });
    }

    /**
     * 上传分享数据到云端
     */
    private void shareEQUpload(String imageUrl, String eqName, String description) {
        // The share upload carries the same band and offset fields as a custom EQ, plus the title,
        // description and image URL.
        Map<String, Object> params = new HashMap<>();
        ProductInfo currentProduct = CloudAPI.getInstance().getStoredProductInfo();
        // Missing product info stops the upload with a generic failure tip.
        if (currentProduct == null) {
            TipDialog.show(getString(R.string.operation_failed), TipDialog.TYPE.ERROR);
            return;
        }
        // pid and vid are converted the same way as in showRenameDialog.
        String pidHex = CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(currentProduct.getProductId()));
        String vidHex = CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(currentProduct.getVendorId()));

        params.put("pid", pidHex);
        params.put("vid", vidHex);
        params.put("title", eqName);
        params.put("description", description);
        params.put("img", imageUrl);
        params.put("freqs", freqs);
        params.put("qs", qs);
        params.put("gains", gains);
        params.put("filterTypes", filterTypes);
        // eqOffset is the unrounded value from the SeekBar, not the whole-dB value sent to the
        // device.
        params.put("offset", eqOffset);

        CloudEQAPI.getInstance().uploadShareEQ(params, new OnCloudListener<CustomEQDataRes>() {
            @Override
            public void onCloudResponse(CustomEQDataRes response) {
                // A nonzero code shows a generic failure; the server message is not shown.
                if (response.getCode() != 0) {
                    TipDialog.show(R.string.operation_failed, TipDialog.TYPE.ERROR);
                    return;
                }
                TipDialog.show(R.string.operation_success, TipDialog.TYPE.SUCCESS);
                // Tells listeners a shared EQ was published.
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_SHARE_EQ_UPDATED));
            }

            @Override
            public void onCloudError(int errorCode, String errorMessage) {
                TipDialog.show(R.string.operation_failed, TipDialog.TYPE.ERROR);
            }
        });
    }

    /**
     * Bitmap 转换为 File
     */
    private File saveBitmapToFile(Bitmap bitmap) {
        try {
            // 将图片缩放到 dp_100 见方（节省上传流量）
            int targetSize = getResources().getDimensionPixelSize(R.dimen.dp_100);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetSize, targetSize, true);
            
            // 创建临时文件
            File file = new File(getCacheDir(), "temp_chart_" + System.currentTimeMillis() + ".png");
            // try-with-resources closes the stream even if compress throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect on the output.
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out); // 最高质量
                out.flush();
            }

            // 释放 Bitmap
            scaledBitmap.recycle();

            // The file stays in the cache directory; nothing here deletes it after upload.
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while scaling or writing ends in null instead of a file.
            return null;
        }
    }

    private void addTextWatcher(ClearEditText editText, TextView tvWordCount, int maxWordCount) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the raw length first. Pasting 120 characters with a limit of
                // 100 shows "120/100", then setText cuts it to 100, which runs this again and
                // shows "100/100".
                int length = s.length();
                tvWordCount.setText(length + "/" + maxWordCount);
                if (length > maxWordCount) {
                    editText.setText(s.subSequence(0, maxWordCount));
                    // The cursor is moved to the end of the shortened text.
                    editText.setSelection(maxWordCount);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private Bitmap generateChartBitmap(CustomLineChartView chartView) {
        // 获取图表视图的宽度和高度
        int width = chartView.getWidth();
        // Uses the chart's laid-out size, so the image matches what is on screen.
        int height = chartView.getHeight();
        
        // 如果视图尚未加载，使用默认尺寸
        if (width <= 0 || height <= 0) {
            // Before layout the size is 0, so 500 x 500 is used instead.
            width = 500;
            height = 500;
        }
        
        // 计算缩放比例，确保不超过最大尺寸 1000px
        float scale = Math.min(1000f / width, 1000f / height);
        // Small views are never enlarged; 600 x 400 gets scale 1.667, capped at 1, and stays 600 x
        // 400.
        scale = Math.min(scale, 1.0f); // 不放大，只缩小
        int scaledWidth = Math.round(width * scale);
        int scaledHeight = Math.round(height * scale);
        
        // 创建缩放后的 Bitmap
        Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // 应用缩放变换
        canvas.scale(scale, scale);
        
        // 绘制图表内容到 Bitmap
        chartView.draw(canvas);
        // The caller passes this to saveBitmapToFile, which scales it again to the dp_100 square.
        return bitmap;
    }

    /**
     * 更新保存按钮的文字
     */
    private void updateSaveButtonText() {
        // Runs the full comparison each time, so the text always matches what saveEQClick will do.
        boolean isModified = isEQDataModified();
        if (isModified) {
            // 有修改：显示 "保存"
            btnSave.setText(R.string.save);
        } else {
            // 无修改：显示 "保存到设备"
            btnSave.setText(R.string.save_to_device);
        }
    }

    /**
     * Runs on the main thread because it changes views; it handles the events this activity posts
     * from the like and collect callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEQItemEvent(DeviceEvent.UpdateEQItemEvent event) {
        // 更新 EQ 点赞和收藏状态
        int isLike = event.getIsLike();
        int isCollect = event.getIsCollect();

        // -1 means leave unchanged. Counts are computed from the values and states passed in at
        // entry. For example, with eq_likes 5 and not liked at entry, the label shows 6 when liked
        // and 5 when unliked, and never goes below 0.
        if (isLike != -1) {
            // Counts use the entry values: 1 adds one unless the EQ was already liked at entry.
            if (isLike == 1) {
                likeItem.setText(String.valueOf(eq_likes + (eq_isLikesAtLaunch == 1 ? 0 : 1)));
            }else {
                // If it was liked at entry with 5 likes, unliking shows 4 and liking again shows
                // 5; Math.max keeps a count of 0 from going negative.
                likeItem.setText(String.valueOf(Math.max(eq_likes - (eq_isLikesAtLaunch == 1 ? 1 : 0), 0)));
            }
            // The icon follows the new state on its own, independent of the count arithmetic.
            likeItem.setImageResource(isLike == 1 ? R.drawable.icon_like_selected : R.drawable.icon_like_normal);
        }
        if (isCollect != -1) {
            if (isCollect == 1) {
                // Collect counts follow the same entry-relative rule as likes.
                collectItem.setText(String.valueOf(eq_collects + (eq_isCollectsAtLaunch == 1 ? 0 : 1)));
            }else {
                // For example, 0 collects while collected at entry shows max(-1, 0) = 0 after
                // uncollecting.
                collectItem.setText(String.valueOf(Math.max(eq_collects - (eq_isCollectsAtLaunch == 1 ? 1 : 0), 0)));
            }
            collectItem.setImageResource(isCollect == 1 ? R.drawable.icon_collect_selected : R.drawable.icon_collect_normal);
        }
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
}
