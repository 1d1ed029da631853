/*
 * Shows a shared KT EQ preset passed in through Intent extras and lets the user edit it. The user
 * can change each band's frequency, Q, gain and filter type, plus a DAC offset, and sees the
 * combined response curve. Each edit flows from a control view into updateEQ, which copies the
 * view values into the freqs, gains and qs fields and, when asked, sends every band and the DAC
 * gain to the device. After that, updateChartData redraws the curve and updateSaveButtonText
 * relabels the save button. Edits are judged against initialEQParams and initialEQOffset captured
 * at launch; that comparison picks between saving as a cloud custom EQ and writing the device
 * state to flash, and drives the unsaved-changes prompt on back. Like and collect results go out
 * on EventBus and come back into the counters, so the activity registers in initView and
 * unregisters in onDestroy.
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
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * KT 设备共享 EQ 预览/编辑页。
 */
public class DeviceShareKTEQSettingActivity extends BaseActivity implements
        FreqControlView.OnFreqControlListener,
        QControlView.OnQControlListener,
        GainControlView.OnGainChangeListener,
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Slot index handed to sendEqBands on every device write; saveEQ overwrites it with the tag of
     * the custom EQ just saved, before it sends and flashes.
     */
    private int eq_index = 0;
    private String eq_name = null;
    /**
     * Sample rate fed both to the biquad design and to the frequency response in updateChartData,
     * so the plotted curve is computed at this rate.
     */
    private int FS = 96000; // 默认采样频率
    /**
     * After initView this mirrors the seekbar, because updateChartData and updateEQ both overwrite
     * it with the rounded seekbar value; it is the value uploaded as "offset".
     */
    private float eqOffset = 0.0f; // EQ 的 offset 值（用户调整的宽带偏移）
    private WPKTDataSender wpktDataSender;
    /**
     * These start 8 long and are replaced by band_count-sized arrays when eq_params is present;
     * updateEQ later replaces them again with copies of the control views' data.
     */
    private float[] freqs = new float[8]; // 频率控制值
    private float[] gains = new float[8]; // 增益控制值
    private float[] qs = new float[8]; // Q 控制值
    /**
     * Unlike the other three arrays, this one is never read back from a view; only the filter type
     * listener, the edit dialog and restoreInitialParams change it.
     */
    private int[] filterTypes = new int[8]; // 滤波器类型（每个频点独立）
    /**
     * Stays null when no eq_params extra was given; then isEQDataModified always reports no change
     * and restoreInitialParams does nothing.
     */
    private MBEQParam[] initialEQParams; // 初始EQ参数（用于退出时恢复）
    private boolean isEQModified = false; // 标记 EQ 是否被修改
    /**
     * Baseline for the offset part of isEQDataModified; it is compared with eqOffset at a 0.001
     * tolerance.
     */
    private Float initialEQOffset=0.0f;
    private FreqControlView freqControlView;
    private QControlView qControlView;
    private GainControlView gainControlView;
    private GainValueView gainValueView;
    private WPFilterTypeView filterValueView;

    // 顶部信息栏字段
    private TextView shareEqSettingAuthor;
    private TextView shareEqSettingTime;
    private TextView shareEqSettingDescription;
    private List<DeviceEQItem> eqItems = new ArrayList<>();

    private String eq_name_cn = ""; // 中文名
    private String eq_name_en = ""; // 英文名
    private String eq_time = "";
    private String eq_author = "";
    private String eq_description = "";
    private int eq_id = 0;
    private int eq_source = 0; // 音效来源
    private int eq_likes = 0; // 点赞数
    private int eq_watching = 0;
    private int eq_collects = 0; // 收藏数
    private int eq_commentsNum = 0; // 评论数
    private int eq_isCollects = 0; // 是否收藏
    private int eq_isLikes = 0; // 是否点赞
    /**
     * Like and collect states as they were at launch; onUpdateEQItemEvent works out the shown
     * counts from these and the launch counts, so repeated toggles never stack.
     */
    private int eq_isLikesAtLaunch = 0;
    private int eq_isCollectsAtLaunch = 0;
    private int band_count = 8; // 段落数
    private int eq_author_id = 0;

    /**
     * Set while the thumbnail upload is in flight and cleared in both of its callbacks, so a
     * second tap on the share icon is ignored until the upload answers.
     */
    private boolean isSharing=false;
    private boolean shareDialogShowing = false; // 防止分享弹窗重复弹出


    private EQOperationItem browseItem, likeItem, commentItem, collectItem,reportItem;

    private CustomLineChartView lineChart;
    private ShapeButton btnSave;


    @Override
    public int getLayoutID() {
        return R.layout.device_share_kt_eq_setting_activity;
    }

    /**
     * The order matters here: extras are read and parsed first, then views are found and sized,
     * then the seekbar is placed and the offset baseline taken. Only after that is the chart
     * drawn, the EventBus registration done, and the EQ pushed to the device unless it was already
     * selected. The click handlers are wired last.
     */
    @Override
    public void initView() {
        wpktDataSender = WPKTDataSender.getInstance();
        Intent intent = getIntent();
        boolean isAlreadySelected = intent.getBooleanExtra("is_already_selected", false);
        eq_id = intent.getIntExtra("eq_id", 0);
        eq_index = intent.getIntExtra("eq_index", 0);
        eq_source = intent.getIntExtra("eq_source", 0);
        eq_name = intent.getStringExtra("eq_name");
        eq_name_cn = intent.getStringExtra("eq_name_cn");
        eq_name_en = intent.getStringExtra("eq_name_en");
        eqOffset = intent.getFloatExtra("eq_offset",0.0f);
        // The params loop below reads params[i] for every i below band_count, so the eq_params
        // JSON must hold at least band_count entries.
        band_count = intent.getIntExtra("band_count", 8); // 接收段落数
        // Used only to choose the DAC gain range further down; the default of 17 falls into the
        // -6..+3 branch.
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
        // Snapshots taken before any toggle, for the count arithmetic in onUpdateEQItemEvent.
        eq_isLikesAtLaunch = eq_isLikes;
        eq_isCollectsAtLaunch = eq_isCollects;
        eq_author_id = intent.getIntExtra("eq_author_id", 0);

        // 传递所有频段的 freq/gain/q 值
        String json = intent.getStringExtra("eq_params");
        // The baseline offset starts as the raw intent value and is replaced by the seekbar's
        // rounded value once the seekbar is set below.
        initialEQOffset = eqOffset;
        filterTypes = new int[band_count]; // 每个频点独立
        if (json != null) {
            MBEQParam[] params = new Gson().fromJson(json, MBEQParam[].class);
            initialEQParams = params; // 保存初始参数用于恢复
            freqs = new float[band_count];
            gains = new float[band_count];
            qs = new float[band_count];
            for (int i = 0; i < band_count; i++) {
                freqs[i] = params[i].freq;
                gains[i] = params[i].gain;
                qs[i] = params[i].q;
                // A filter of -1 is mapped to type 0; isEQDataModified and restoreInitialParams
                // apply the same mapping, so a -1 entry never reads as a change.
                filterTypes[i] = params[i].filter != -1 ? params[i].filter : 0; // 每个频点独立
            }
        } else {
            Arrays.fill(filterTypes, 0);
        }

        String eqItemsJson = getIntent().getStringExtra("eq_items");
        if (eqItemsJson != null && !eqItemsJson.isEmpty()) {
            eqItems = Arrays.asList(new Gson().fromJson(eqItemsJson, DeviceEQItem[].class));
        }

        boolean isChinese = LanguageManager.isChineseLang();

        titleBar = findViewById(R.id.titlebar);
        titleBar.setRightIcon(R.drawable.ic_share);
        // The title is set only when eq_name came in, and then the Chinese or English name extra
        // is chosen by the app language.
        if (eq_name != null) {
            titleBar.setTitle(isChinese ? eq_name_cn : eq_name_en);
        }

        titleBar  .setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) { // 左侧返回逻辑

                handleBackTapped();
            }
            @Override
            public void onRightClick(TitleBar titleBar) { // 右侧分享逻辑
                // Both the fast-click check and isSharing must pass before a new upload starts.
                if (ClicksUtil.isFastClick()) {
                    return;
                }
                if (isSharing) return;
                isSharing = true;
                // 显示加载对话框
                WaitDialog.show(getString(R.string.please_wait));
                // 生成曲线缩略图
                Bitmap bitmap = generateChartBitmap(lineChart);
                File file = saveBitmapToFile(bitmap);
                CloudEQAPI.getInstance().uploadEQImage(file, new OnCloudListener<UploadPictureRes>() {
                    @Override
                    public void onCloudResponse(UploadPictureRes response) {
                        isSharing = false;
                        WaitDialog.dismiss();
                        // The uploaded image URL is carried into the share dialog and later sent
                        // as the "img" field.
                        shareEQToOnline(response.data.url);
                    }

                    @Override
                    public void onCloudError(int error, String msg) {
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
        // 点击信息行可编辑
        freqControlView.setOnBandCellClickListener(this::showEqEditDialog);
        qControlView.setOnBandCellClickListener(this::showEqEditDialog);
        gainValueView.setOnBandCellClickListener(this::showEqEditDialog);
        filterValueView.setOnBandCellClickListener(this::showEqEditDialog);
        gainValueView.setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_gain).setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_freq).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_q).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_filter).setOnClickListener(v -> showEqEditDialog(0));
        filterValueView.initTypes(this, band_count, filterTypes);
        // A type change is stored in filterTypes, sent to the device, redrawn and checked for
        // modification in that order, since the save label depends on the stored array.
        filterValueView.setOnTypeChangedListener((index, type) -> {
            filterTypes[index] = type;
            updateEQ(true);
            updateChartData();
            updateSaveButtonText();
        });
        // Built in code rather than looked up from the layout; it holds the gain array that
        // updateEQ and updateChartData read, while gainValueView only displays gains.
        gainControlView = new GainControlView(this);
        dacOffsetSeekbar = findViewById(R.id.sb_global_gain);
        tvGainValue = findViewById(R.id.tv_gain_value);
        lineChart = findViewById(R.id.custom_eq_chart);
        lineChart.setBackgroundResource(R.drawable.round_back_8dp);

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

        // 根据 SchemeNo 设置 DAC 增益范围与步进
        if (SchemeNo == 19 || SchemeNo == 23 || SchemeNo == 30) {
            dacMin = -12.0f; dacMax = 0.0f;
        } else {
            dacMin = -6.0f; dacMax = 3.0f;
        }
        dacStep = 0.1f;
        // Math.round guards against float division landing just below a whole number. With -6..+3
        // and step 0.1 this gives 90 positions; with -12..0 it gives 120.
        dacCount = Math.round((dacMax - dacMin) / dacStep);
        dacOffsetSeekbar.setMax(dacCount);

        TextView tvGainMin = findViewById(R.id.tv_gain_min);
        TextView tvGainMax = findViewById(R.id.tv_gain_max);
        // Without the unit these read "-6.0" and "+3.0", or "-12.0" and "0.0".
        tvGainMin.setText(formatGain(dacMin, false));
        tvGainMax.setText(formatGain(dacMax, false));
        // 保存数据部分
        btnSave = findViewById(R.id.save_eq_btn);

        btnSave.setOnClickListener(view -> saveEQClick());
        btnSave.setEnabled(true);
        btnSave.setBackgroundResource(R.drawable.rounded_button_background_solid);

        freqControlView.setOnFreqControlListener(this);
        qControlView.setOnQControlListener(this);
        gainControlView.setOnGainChangeListener(this);
        dacOffsetSeekbar.setOnSeekBarChangeListener(this);

        // 填充顶部信息
        shareEqSettingAuthor.setText(getString(R.string.author_name) + eq_author);
        shareEqSettingTime.setText(eq_time);
        shareEqSettingDescription.setText(eq_description);


        // 设置动态段数
        freqControlView.setBandCount(band_count);
        gainControlView.setBandCount(band_count);
        qControlView.setBandCount(band_count);
        gainValueView.setBandCount(band_count);
        // 设置段位索引行
        BandIndexView bandIndexView = findViewById(R.id.view_band_index);
        bandIndexView.setBandCount(band_count);
        // 绑定表格控制器
        EQHorizontalScrollView eqHsv = findViewById(R.id.eq_hsv);
        View eqThumbTrack = findViewById(R.id.eq_scroll_indicator);
        View eqThumb = findViewById(R.id.eq_scroll_thumb);
        // Binds the band columns to one horizontal scroll view and its thumb indicator, so all
        // rows scroll and resize together.
        EQTableUtils.bindTable(eqHsv, eqThumbTrack, eqThumb, band_count,
                new EQTableUtils.EQColumnResizable[]{bandIndexView, freqControlView, qControlView, gainValueView,
                        filterValueView});
        // updateChartData and updateEQ below read their data back from these views, so they only
        // see the intent values once this runnable has run. runOnUiThread runs it at once when
        // already on the UI thread.
        runOnUiThread(() -> {
            freqControlView.setFreqs(freqs);       // 频率
            gainControlView.setGains(gains);       // 增益
            qControlView.setQs(qs);             // Q 值
            gainValueView.setGains(gains);
            filterValueView.setTypeValues(filterTypes);
        });
        // 初始化进度条
        int initProgress = Math.round((eqOffset - dacMin) / dacStep);
        if (initProgress < 0) initProgress = 0;
        if (initProgress > dacCount) initProgress = dacCount;
        // The seekbar listener is already attached, so a change of progress here goes through
        // onProgressChanged and refreshes the label, the chart and the save button.
        dacOffsetSeekbar.setProgress(initProgress);
        // Rebaselining to the stepped value means rounding or clamping alone, such as an intent
        // offset of 4.0 pinned to 3.0, is not counted as an unsaved change.
        initialEQOffset = getDacOffsetFromSeekbar();
        updateGainValueLabel();
        updateChartData();
        EventBus.getDefault().register(this);
        // When the preset is not yet the device's selection its bands are sent now; otherwise only
        // the local arrays are refreshed from the views.
        if (!isAlreadySelected) {
            updateEQ(true); // 弹出界面时刷新设备 EQ
        } else {
            updateEQ(false); // 已选中时不同步设备数据
        }
        browseItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        likeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current like state is sent, and the server toggles it. On success an
                // UpdateEQItemEvent carrying the flipped state (and -1 for collect) is posted,
                // which this activity also receives to update its label, and then the local state
                // is flipped.
                CloudEQAPI.getInstance().addAndCancelShareEQLike(false, eq_id, eq_isLikes, new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes response) {
                        // The server's message is shown either way; only code 0 counts as success
                        // and goes on to the event.
                        TipDialog.show(response.msg, response.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (response.code != 0) return;
                        EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(eq_id, eq_isLikes==1?0:1, -1));
                        eq_isLikes = eq_isLikes == 1 ? 0 : 1;
                    }

                    @Override
                    public void onCloudError(int error, String msg) {
                        TipDialog.show(msg, WaitDialog.TYPE.ERROR);
                    }
                });
            }
        });
        collectItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle flow as the like button, with -1 in the like slot of the event so
                // only the collect label changes.
                CloudEQAPI.getInstance().addAndCancelShareEQCollect(false, eq_id, eq_isCollects, new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes response) {
                        TipDialog.show(response.msg, response.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (response.code != 0) return;
                        EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(eq_id, -1, eq_isCollects==1?0:1));
                        eq_isCollects = eq_isCollects == 1 ? 0 : 1;

                    }

                    @Override
                    public void onCloudError(int error, String msg) {
                        TipDialog.show(msg, WaitDialog.TYPE.ERROR);
                    }
                });
            }
        });
        reportItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserRes userRes = UserManager.getInstance().getUser();
                int user_id = userRes.data.userId;
                // Reporting your own preset is refused with a tip; otherwise the report screen
                // opens with this preset's id and name.
                if (eq_author_id == user_id) {
                    TipDialog.show(getString(R.string.report_self_tips), WaitDialog.TYPE.ERROR);
                } else {
                    Intent intent = new Intent(DeviceShareKTEQSettingActivity.this, ReportEQActivity.class);
                    intent.putExtra("eq_id", eq_id);
                    intent.putExtra("eq_name", eq_name);
                    startActivity(intent);
                }

            }
        });
        commentItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the comment list for this preset, passing isAdc as false.
                Intent intent = new Intent(DeviceShareKTEQSettingActivity.this, EQCommentListActivity.class);
                intent.putExtra("eq_id", eq_id);
                intent.putExtra("isAdc", false);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 注销事件总线
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rebuilds the curve from the current control views and the seekbar, and also syncs eqOffset
     * with the seekbar.
     */
    private void updateChartData(){
        // ===================== EQ曲线图表更新 =====================
        float chartDacOffset = getDacOffsetFromSeekbar();
        eqOffset=chartDacOffset;
        // Reads from the views rather than the fields, so the chart follows the controls even
        // before updateEQ has copied them.
        float[] gains = gainControlView.getGains();
        float[] freqData = freqControlView.getFreqControlData();
        float[] qData = qControlView.getQControlData();

        // 0. 按频率从小到大排序（独立拷贝，不破坏原始数据）
        List<Integer> sortIndex = IntStream.range(0, freqData.length)
                .boxed()
                .sorted((i, j) -> Float.compare(freqData[i], freqData[j]))
                .collect(Collectors.toList());

        // The copies are band_count long while the loop runs over the freq view's length, so that
        // view must not return more than band_count values.
        float[] freqCopy = new float[band_count];
        float[] gainCopy = new float[band_count];
        float[] qCopy = new float[band_count];
        int[] filterTypeCopy = new int[band_count];

        for (int i = 0; i < sortIndex.size(); i++) {
            int srci = sortIndex.get(i);
            freqCopy[i] = freqData[srci];
            gainCopy[i] = gains[srci];
            qCopy[i] = qData[srci];
            filterTypeCopy[i] = filterTypes[srci]; // 每个频点独立
        }

        // 1. 生成对数频率点（20Hz~20kHz）
        float[] frequencies = generateFrequencyPoints(20f, 20000f, 1000);
        // 2. 准备曲线数组
        float[] combinedCurve = new float[frequencies.length];
        // The scheme type is set on BiquadDesign before any section is designed, so every section
        // below uses the KT scheme.
        BiquadDesign.setCurrentSchemeType("KT");
        // 3. 为每个频段生成滤波器系数
        List<Coeff> sections = new ArrayList<>();
        for (int i = 0; i < band_count; i++) {
            // Gain and frequency are cast to int before design, so 2.7 dB plots as 2 dB and 1000.6
            // Hz as 1000 Hz, while Q stays a float; the device still receives the float values.
            sections.add(BiquadDesign.getSectionsMatrixWithGain((int) gainCopy[i], (int) freqCopy[i], qCopy[i],filterTypeCopy[i],  false, FS));
        }
        // 4. 计算频响曲线（FrequencyResponse返回的已是处理后的累积分贝值）
        double[] sysdB = FrequencyResponse.getFreqzn(sections, FS, frequencies);

        // 5. 转换为float数组并叠加 DAC offset
        for (int i = 0; i < frequencies.length; i++) {
            // Each plotted point is the summed response plus the seekbar offset minus 2. For
            // example, a 3.0 dB response with a -1.5 dB offset plots at -0.5.
            combinedCurve[i] = (float) sysdB[i]+chartDacOffset-2;
            if (Math.abs(chartDacOffset) < 0.01f) chartDacOffset = 0.0f;
        }
        // 6. 更新图表
        this.lineChart.updateWithCombinedCurve(frequencies, combinedCurve);

    }

    /**
     * 生成对数频率点（用于曲线绘制）
     * @param startFreq 起始频率（如20Hz）
     * @param endFreq 结束频率（如20000Hz）
     * @param pointCount 点数量（越多曲线越平滑）
     * @return 等比例分布的频率数组
     */
    private float[] generateFrequencyPoints(float startFreq, float endFreq, int pointCount) {
        // Points are evenly spaced in log10 and then raised back to Hz. For 20 to 20000 with 1000
        // points, logStart is about 1.301, logEnd about 4.301 and the step 3/999, so the first
        // point is 20 and the last is 20000 within float rounding.
        float[] freqs = new float[pointCount];
        float logStart = (float) Math.log10(startFreq);
        float logEnd = (float) Math.log10(endFreq);
        // pointCount must be at least 2; with 1 the step divides by zero.
        float logStep = (logEnd - logStart) / (pointCount - 1);
        for (int i = 0; i < pointCount; i++) {
            freqs[i] = (float) Math.pow(10, logStart + i * logStep);
        }
        return freqs;
    }

    /**
     * The passed array is only logged; updateEQ takes the frequencies from the view itself.
     */
    @Override
    public void onFreqControlUpdate(float[] freqData) {
        // 处理频率控制更新
        LogUtil.d("onFreqControlUpdate: " + Arrays.toString(freqData));
        updateEQ(true); // 实时更新 EQ
        updateChartData();
        updateSaveButtonText();
    }

    /**
     * Opens the full edit dialog at the same horizontal position as the table, with the clicked
     * band passed through.
     */
    private void showEqEditDialog(int clickedBand) {
        HorizontalScrollView hsv = findViewById(R.id.eq_hsv);
        float scrollRatio = 0;
        if (hsv != null) {
            View child = hsv.getChildAt(0);
            int maxScroll = (child != null) ? child.getWidth() - hsv.getWidth() : 0;
            if (maxScroll > 0) {
                // The ratio is the scroll position over the scrollable width. For example, content
                // 1600 px in a 1000 px view scrolled to 300 gives 0.5; when the content fits, it
                // stays 0.
                scrollRatio = Math.min(1f, Math.max(0f, (float) hsv.getScrollX() / (float) maxScroll));
            }
        }

        // Each of f, q and ft must hold at least band_count values. Gains are not copied into the
        // field here; they go into gainControlView, and onGainChanged then runs updateEQ, which
        // copies them from that view and sends everything to the device.
        EQGainEditDialog.OnConfirmAllListener confirmListener = (f, q, g, ft) -> {
            System.arraycopy(f, 0, freqs, 0, band_count);
            System.arraycopy(q, 0, qs, 0, band_count);
            System.arraycopy(ft, 0, filterTypes, 0, band_count);
            freqControlView.setFreqs(freqs);
            qControlView.setQs(qs);
            filterValueView.setTypeValues(filterTypes);
            gainControlView.setGains(g);
            onGainChanged(g);
        };

        EQGainEditDialog dialog = new EQGainEditDialog(
                this, band_count, freqs, qs, gains, filterTypes, scrollRatio, clickedBand, confirmListener);
        // Live edits go through the same path as confirm, so every change in the dialog is sent to
        // the device and redrawn at once.
        dialog.setOnLiveChangeListener(new EQGainEditDialog.OnLiveChangeListener() {
            @Override
            public void onLiveChange(float[] freqVals, float[] qVals, float[] gainVals, int[] filterTypeVals) {
                confirmListener.onConfirm(freqVals, qVals, gainVals, filterTypeVals);
            }
        });
        dialog.show();
    }

    /**
     * Only the display row uses gainData; updateEQ reads gains from gainControlView, which callers
     * such as the edit dialog set first.
     */
    @Override
    public void onGainChanged(float[] gainData) {
        // 处理增益变化
        LogUtil.d("onGainChanged: " + Arrays.toString(gainData) );
        gainValueView.setGains(gainData);
        updateEQ(true); // 实时更新 EQ
        updateChartData();
        updateSaveButtonText();
    }

    @Override
    public void onQControlUpdate(float[] qData) {
        // 处理 Q值控制更新
        LogUtil.d("onQControlUpdate: " + Arrays.toString(qData));
        updateEQ(true); // 实时更新 EQ
        updateChartData();
        updateSaveButtonText();
    }

    /**
     * Set in initView from the SchemeNo range; the seekbar progress p maps to dacMin + p *
     * dacStep.
     */
    private int dacCount; // 档位数 = (max-min)/step
    private float dacMax, dacMin, dacStep;

    /**
     * Refreshes the local arrays from the views on every call. When dataChanged is true, it also
     * sends all bands and then the DAC gain.
     */
    private void updateEQ(boolean dataChanged) {
        // 1. 实时更新本地 EQ 参数数组
        freqs = Arrays.copyOf(freqControlView.getFreqControlData(), band_count);
        gains = Arrays.copyOf(gainControlView.getGains(), band_count);
        qs = Arrays.copyOf(qControlView.getQControlData(), band_count);


        float dacOffset = getDacOffsetFromSeekbar();
        eqOffset=dacOffset;

        // 2. 需要同步时才写到设备
        if (dataChanged && wpktDataSender!=null) {
            List<Map<String, Object>> eqBands  =new ArrayList<>();
            for (int i = 0; i < band_count; i++) {
                Map<String, Object> eq = new HashMap<>();
                eq.put("gain", gains[i]);
                eq.put("freq", freqs[i]);
                eq.put("q", qs[i]);
                // Each band map carries its own single filter type under this key.
                eq.put("filterTypes", filterTypes[i]);
                eqBands.add(eq);
            }
            wpktDataSender.sendEqBands(eqBands, eq_index,true);
            // The DAC gain is written after the bands on every synced call, not only when the
            // offset moved.
            wpktDataSender.writeDacGain(dacOffset);
        }
    }

    private String userid;

    /**
     * Chooses the save path by comparing the current values with the launch values.
     */
    private void saveEQClick(){
        // 检查EQ是否被修改
        if (isEQDataModified()) {
            // 如果修改过，则执行保存到自定义流程
            saveToCustom();
        } else {
            // 如果未修改，则执行保存到设备的流程
            if (eq_source == 2 && eq_index == 0) {
                // 全局EQ且未设置具体索引
                TipDialog.show("请先设置EQ后保存", WaitDialog.TYPE.ERROR);
            } else {
                // 其他情况，直接保存到Flash
                saveEQ2Flash();
            }
        }
    }

    /**
     * Shows the stored custom EQ names, with an "add custom" entry appended only when there are
     * fewer than 20 names. For example, 19 names give 20 entries with the last one new, while 20
     * names give no new entry.
     */
    private void saveToCustom() {
        String[] allCustomEqNames = AppManager.getInstance().getAllCustomEqNames();
        int[] allCustomEqID = AppManager.getInstance().getAllCustomEqID();
        int[] allCustomEQTags = AppManager.getInstance().getAllCustomEQTags();
        // 添加"新建自定义"到列表
        if (allCustomEqNames.length <= 19) {
            allCustomEqNames = Arrays.copyOf(allCustomEqNames, allCustomEqNames.length + 1);
            allCustomEqNames[allCustomEqNames.length - 1] = getString(R.string.device_eq_add_custom);
        }
        String[] finalEqs = allCustomEqNames;

        BottomMenu.show(
                        getString(R.string.save_custom_eq_title),
                        getString(R.string.save_custom_eq_hints),
                        allCustomEqNames)
                .setOnMenuItemClickListener((dialog, text, index) -> {
                    // Both position and text must match, so only the appended last entry starts a
                    // new custom EQ.
                    if (index == finalEqs.length - 1 && getString(R.string.device_eq_add_custom).equals(text.toString())) {
                        showRenameDialog(0, 0, getString(R.string.device_eq_add_custom));
                    } else {
                        // 保存数据
                        showRenameDialog(allCustomEqID[index], allCustomEQTags[index], text.toString());
                    }
                    // Returning false lets the menu close after a choice.
                    return false;
                })
                .setCancelButton(getString(R.string.cancel), (OnBottomMenuButtonClickListener<BottomMenu>) (dialog, v) -> {
                    dialog.dismiss();
                    return false;
                });
    }

    /**
     * The eq_id parameter shadows the field of the same name. The dialog is prefilled with the
     * given name and can't be dismissed by tapping outside.
     */
    private void showRenameDialog(int eq_id, int tag, String name) {
        new InputDialog(
                getString(R.string.rename_eq_title),
                getString(R.string.rename_eq_hints),
                getString(R.string.ok),
                getString(R.string.cancel),
                name)
                .setCancelable(false)
                .setOkButton(new OnInputDialogButtonClickListener<InputDialog>() {
                    @Override
                    public boolean onClick(InputDialog baseDialog, View v, String inputStr) {
                        if (inputStr == null || inputStr.isEmpty()) {
                            TipDialog.show(getString(R.string.rename_eq_error), WaitDialog.TYPE.ERROR);
                            // Returning true keeps the input dialog open so the user can try
                            // again; the same holds for the device and product checks below.
                            return true;
                        } else {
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
                            // Product and vendor IDs are sent as hex strings converted from their
                            // decimal form.
                            params.put("pid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getProductId())));
                            params.put("vid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getVendorId())));
                            // The arrays are put into the map as they are at this moment, so the
                            // upload carries the current edited values.
                            params.put("freqs", freqs);
                            params.put("qs", qs);
                            params.put("gains", gains);
                            params.put("filterTypes", filterTypes);

                            params.put("offset", eqOffset);
                            // The one input string is used for both the Chinese and the English
                            // name.
                            params.put("eqNameCn", inputStr); // 中文名
                            params.put("eqNameEn", inputStr); //英文名
                            // Tag 0 (the new-entry choice, or the path from saveEQ2Flash) creates
                            // a new cloud entry. Any other tag updates the existing entry by id.
                            if (tag == 0 || isEQModified) {
                                CloudEQAPI.getInstance().uploadCustomEQ(params, new OnCloudListener<CustomEQDataRes>() {
                                    @Override
                                    public void onCloudResponse(CustomEQDataRes response) {
                                        if (response.getCode() == 0) {
                                            // The tag returned by the server becomes the device
                                            // slot for the save.
                                            saveEQ(response.getData().getTag(), inputStr);
                                            TipDialog.show(response.getMsg(), WaitDialog.TYPE.SUCCESS);
                                        } else {
                                            TipDialog.show(response.getMsg(), WaitDialog.TYPE.ERROR);
                                        }
                                    }

                                    @Override
                                    public void onCloudError(int error, String msg) {
                                        TipDialog.show(msg, WaitDialog.TYPE.ERROR);
                                    }
                                });
                            } else {
                                params.put("id", eq_id);
                                CloudEQAPI.getInstance().updataCustomEQ(params, new OnCloudListener<CustomEQDataRes>() {
                                    @Override
                                    public void onCloudResponse(CustomEQDataRes response) {
                                        if (response.getCode() == 0) {
                                            // The update path keeps the chosen entry's tag; a
                                            // non-zero code here shows no tip.
                                            saveEQ(tag, inputStr);
                                            TipDialog.show(response.getMsg(), WaitDialog.TYPE.SUCCESS);
                                        }
                                    }

                                    @Override
                                    public void onCloudError(int error, String msg) {
                                        TipDialog.show(msg, WaitDialog.TYPE.ERROR);

                                    }
                                });

                            }



                        }
                        return false;
                    }
                })
                .show();
    }

    /**
     * eq_index must be set before updateEQ, so the bands are sent to the new slot before flashing.
     * The current and audition tags are then recorded, the activity finishes and a database update
     * is posted.
     */
    private void saveEQ(int tag, String name) {
        eq_index = tag;
        updateEQ(true); // 先发送EQ到设备
        wpktDataSender.saveToFlash(); // 保存到Flash

        AppManager.getInstance().setCurrentEQTag(eq_index); // 设置当前EQ索引
        runOnUiThread(() -> TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS)); // 主线程UI提示

        finish();
        AppManager.getInstance().setAuditionEQTag(tag);// 需要试听
        // 通知更新并刷新页面
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
    }

    /**
     * Used only when nothing was changed since launch.
     */
    private void saveEQ2Flash() {
        // 设备上已选的，直接保存
        int eq_index = this.eq_index; // 使用当前选中的索引
        // For sources 3 and 4, confirming opens the rename dialog with tag 0, which uploads the
        // preset as a new custom EQ. Other sources flash the current device state straight away
        // and record its index as the current and audition tag.
        if (eq_source == 3 || eq_source == 4) {
            // 弹窗二次确认
            MessageDialog.show("是否保存到设备，并添加为自定义音效？", null,getString(R.string.sure),getString(R.string.cancel))
                    .setOkButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                        @Override
                        public boolean onClick(MessageDialog dialog, View v) {
                            // 确认保存
                            showRenameDialog(eq_id, 0, eq_name); // 保存到自定义
                            return false;
                        }
                    })
                    .setCancelButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                        @Override
                        public boolean onClick(MessageDialog dialog, View v) {
                            return false;
                        }
                    });
        } else {
            wpktDataSender.saveToFlash();
            AppManager.getInstance().setCurrentEQTag(eq_index); // 设置当前EQ索引
            AppManager.getInstance().setAuditionEQTag(eq_index);
            runOnUiThread(() -> TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS));
            // 通知更新并刷新页面
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
        }

    }

    @Override
    protected boolean isDeviceScoped() {
        return true;
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The global gain seekbar only redraws while dragging; its device write waits for
     * onStopTrackingTouch. Programmatic setProgress calls in initView and restoreInitialParams
     * also arrive here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.sb_global_gain) {
            // 1. 更新增益文本
            updateGainValueLabel();
            updateChartData(); // 实时更新 offset 影响曲线
        } else {
            // 每次进度变化都更新gains数组
            updateEQ(true);
            updateChartData(); // 实时更新所有 EQ 参数影响曲线
        }
        // Runs after updateChartData so the comparison sees the refreshed eqOffset.
        updateSaveButtonText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // 开始拖动时调用
        LogUtil.d("onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // 停止拖动时提交最终值
        LogUtil.d("onStopTrackingTouch");
        // The global gain bar writes only the DAC gain once the drag ends, leaving the bands as
        // they are.
        if (seekBar.getId() == R.id.sb_global_gain) {
            updateDACOnly(); // 只更新 DAC offset
        } else {
            updateEQ(true); // 停止拖动时再次写到设备（确保最终状态下发）
        }
    }

    /**
     * With the default thread mode this runs on the posting thread, which is why finish is wrapped
     * in runOnUiThread below.
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        switch (event.what) {
            case DeviceEvent.EVENT_DEVICE_CONNECTED: {
                // 处理设备连接事件
                LogUtil.d("app EVENT_DEVICE_CONNECTED");
                MBDevice model = (MBDevice) event.data1;
                closeStateTips();
            }
            break;
            case DeviceEvent.EVENT_DEVICE_DETACHED:
            case DeviceEvent.EVENT_DEVICE_CONNECT_FAILED: {
                // 连接中断或连接失败时关闭当前页面
                runOnUiThread(() -> {
                    // 防止页面已销毁后重复操作
                    if (!isFinishing() && !isDestroyed()) {
                        finish();
                    }
                });
            }
            break;
            case DeviceEvent.EVENT_DEVICE_WRITE_RESULT:
                // 处理数据写入事件
                int writeCmdType = (int)event.data1;
                int resultCode = event.result;
                doWriteResult(writeCmdType, resultCode);
                break;
            case DeviceEvent.EVENT_DEVICE_READ_RESULT:
                // 处理数据读取事件
                int readCmdType = (int)event.data1;
                int readResultCode = event.result;
                byte[] packet = (byte[]) event.data2;
                doReadResult(readCmdType, readResultCode, packet);
                break;
            case DeviceEvent.EVENT_USER_CHANGED: {
                // 处理用户信息更新事件
                userid = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
                initData();
            }
            break;
        }

    }

    private void doReadResult(final int cmdType, int result, byte[] packet) {
    }

    /**
     * Only command type 1 is handled; a result of 0 posts an EQ name update and shows success,
     * anything else shows failure.
     */
    private void doWriteResult(final int cmdType, final int result) {
        // 处理写入结果

        if (cmdType == 1) {

            if (result == 0) {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_UPDATE_EQNAME));
                TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);

            } else {
                TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);

            }
        }
    }

    /**
     * Reads the stepped seekbar offset and writes it alone, without sending the bands.
     */
    private void updateDACOnly() {
        // 只更新 DAC offset，不改 EQ
        float offset = getDacOffsetFromSeekbar();
        WPKTDataSender.getInstance().writeDacGain(offset);
    }

    /**
     * Compares the current fields with the launch snapshot at a tolerance of 0.001. For example, a
     * gain of 3.0004 against 3.0 is unchanged, but 3.1 is a change. The fields only reflect the
     * views after updateEQ, which every edit listener calls before updateSaveButtonText.
     */
    private boolean isEQDataModified() {
        //过滤类型不一致也需要处理

        LogUtil.d("开始对比 EQ 数据...");
        
        if (initialEQParams == null) {
            LogUtil.d("initialEQParams 为 null，认为未修改");
            return false;
        }
        
        // 比较频率、增益、Q值是否被修改
        int length = Math.min(initialEQParams.length, band_count);
        length = Math.min(length, freqs.length);
        length = Math.min(length, gains.length);
        length = Math.min(length, qs.length);
        length = Math.min(length, filterTypes.length);
        
        boolean hasFreqChange = false;
        boolean hasGainChange = false;
        boolean hasQChange = false;
        boolean hasFilterChange = false;
        
        for (int i = 0; i < length; i++) {
            // 检查频率
            if (Math.abs(initialEQParams[i].freq - freqs[i]) > 0.001f) {
                hasFreqChange = true;
            }
            
            // 检查增益
            if (Math.abs(initialEQParams[i].gain - gains[i]) > 0.001f) {
                hasGainChange = true;
            }
            
            // 检查Q值
            if (Math.abs(initialEQParams[i].q - qs[i]) > 0.001f) {
                hasQChange = true;
            }
            
            // 检查滤波器类型（每个频点独立）
            int originalFilter = initialEQParams[i].filter != -1 ? initialEQParams[i].filter : 0;
            if (originalFilter != filterTypes[i]) {
                hasFilterChange = true;
            }
        }
        
        boolean isModified = hasFreqChange || hasGainChange || hasQChange || hasFilterChange;
        // An offset change alone also counts, such as -1.5 dB at launch against -1.4 dB now.
        if (Math.abs(initialEQOffset - eqOffset) > 0.001f) {
            isModified=true;
        }

        LogUtil.d("EQ 数据对比结束，是否修改: " + isModified);

        return isModified;
    }

    private boolean hasUnsavedChanges() {
        return isEQDataModified();
    }

    /**
     * Finishes at once when nothing changed. Otherwise it offers three choices: save as custom,
     * which finishes only after a successful save; discard and leave; or cancel.
     */
    private void handleBackTapped() {
        if (!hasUnsavedChanges()) {
            finish();
            return;
        }

        MessageDialog.show(
                getString(R.string.eq_unsaved_back_title),
                getString(R.string.eq_unsaved_back_message),
                getString(R.string.kt1213_add_custom_title),
                getString(R.string.cancel)
        )
                .setButtonOrientation(LinearLayout.VERTICAL)
                .setOkButton((dialog, v) -> {
                    // 第一个按钮：保存到自定义
                    saveToCustom();
                    return false;
                })
                .setOtherTextInfo(new TextInfo()
                        .setFontColor(getColor(R.color.dialog_destructive)))
                .setOtherButton(getString(R.string.eq_unsaved_back_goback), (dialog, v) -> {
                    // 第二个按钮：返回并抛弃
                    discardChangesAndPop();
                    return false;
                })
                .setCancelButton((dialog, v) -> {
                    // 第三个按钮：取消（什么都不做）
                    return false;
                });
    }

    /**
     * System back goes through the same unsaved-changes check as the title bar back arrow.
     */
    @Override
    public void onBackPressed() {
        handleBackTapped();
    }


    /**
     * The restored values are sent again so the device drops the edits before the screen closes.
     */
    private void discardChangesAndPop() {
        restoreInitialParams();
        updateEQ(true); // 恢复后将参数再次下发，确保设备与界面一致
        finish();
    }

    /**
     * Writes the launch values into the field arrays, which must be at least band_count long, and
     * pushes them into the views. That way a later updateEQ, which reads the views, sends the
     * restored values.
     */
    private void restoreInitialParams() {
        if (initialEQParams == null) return;
        // 恢复内部参数
        for (int i = 0; i < band_count; i++) {
            freqs[i] = initialEQParams[i].freq;
            gains[i] = initialEQParams[i].gain;
            qs[i] = initialEQParams[i].q;
            filterTypes[i] = initialEQParams[i].filter != -1 ? initialEQParams[i].filter : 0;
        }
        eqOffset = initialEQOffset;
        // 恢复UI
        freqControlView.setFreqs(freqs);
        gainControlView.setGains(gains);
        qControlView.setQs(qs);

        // The same offset-to-step mapping as in initView; the resulting setProgress also redraws
        // the chart and resets eqOffset from the seekbar.
        int p = Math.round((eqOffset - dacMin) / dacStep);
        if (p < 0) p = 0;
        if (p > dacCount) p = dacCount;
        dacOffsetSeekbar.setProgress(p);
        updateGainValueLabel();
    }

    /**
     * shareDialogShowing blocks a second dialog until this one is dismissed. The ok button rejects
     * the input only when both title and description are empty.
     */
    public void shareEQToOnline(String picString) {
        if (shareDialogShowing) return;
        shareDialogShowing = true;
        MessageDialog.show(getString(R.string.device_eq_share_online), getString(R.string.device_eq_share_tips), getString(R.string.sure), getString(R.string.cancel))
                .setMaxWidth(getResources().getDimensionPixelSize(R.dimen.dp_400))
                .setDialogLifecycleCallback(new DialogLifecycleCallback<MessageDialog>() {
                    @Override
                    public void onDismiss(MessageDialog dialog) {
                        shareDialogShowing = false;
                    }
                })
                .setCustomView(new OnBindView<MessageDialog>(R.layout.device_eq_share_set) {
                    @Override
                    public void onBind(MessageDialog messageDialog, View v) {
                        ClearEditText titleEdit = v.findViewById(R.id.device_eq_share_title);
                        ClearEditText decEdit = v.findViewById(R.id.device_eq_description);
                        //无过滤String描述包含特殊表情符号
                        String regex = "^[\\s\\S]*$";
                        titleEdit.setInputRegex(regex);
                        decEdit.setInputRegex(regex);

                        TextView countTextView = v.findViewById(R.id.device_eq_word_count);
                        // The description limit is 100 characters in Chinese and 200 otherwise.
                        int maxLength = LanguageManager.isChineseLang() ? 100 : 200;
                        addTextWatcher(decEdit, countTextView, maxLength);

                        messageDialog.setOkButtonClickListener((baseDialog, view) -> {
                            // requireNonNull throws if an edit field returns null text.
                            String title = Objects.requireNonNull(titleEdit.getText()).toString().trim();
                            String description = Objects.requireNonNull(decEdit.getText()).toString().trim();
                            if (title.isEmpty() && description.isEmpty()) {
                                TipDialog.show(getString(R.string.device_normal_eq_name_empty), WaitDialog.TYPE.ERROR);
                                return true;
                            }
                            shareEQUpload(picString, title, description);
                            return false;
                        });
                        messageDialog.setCancelButtonClickListener((baseDialog, view) -> false);
                    }
                });
    }
    /**
     * Sends the shared preset with its title, description, thumbnail URL and current values; on
     * success it posts EVENT_SHARE_EQ_UPDATED.
     */
    private void shareEQUpload(String picString, String title, String description) {
        Map<String, Object> params = new HashMap<>();
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo == null) {
            TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
            return;
        }

        params.put("pid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getProductId())));
        params.put("vid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getVendorId())));
        params.put("title", title);
        params.put("description", description);
        params.put("img", picString);
        params.put("freqs", freqs);
        params.put("qs", qs);
        params.put("filterTypes", filterTypes);
        params.put("gains", gains);
        params.put("offset", eqOffset);



        CloudEQAPI.getInstance().uploadShareEQ(params, new OnCloudListener<CustomEQDataRes>() {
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
            public void onCloudError(int statusCode, String msg) {
                TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);

            }
        });
    }

    private File saveBitmapToFile(Bitmap bitmap) {
        try {
            int size = getResources().getDimensionPixelSize(R.dimen.dp_100);
            // The thumbnail is scaled to a square of the dp_100 size, whatever the chart's aspect
            // ratio.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true); // 缩放图片

            // The timestamp in the file name keeps each share's thumbnail distinct in the cache
            // directory.
            File file = new File(getCacheDir(), "temp_chart_" + System.currentTimeMillis() + ".png");
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream); // 质量为100
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            resizedBitmap.recycle(); // 回收缩放后的Bitmap
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while scaling or writing yields null instead of a file.
            return null;
        }
    }

    private void addTextWatcher(ClearEditText editText, TextView countTextView, int maxLength) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the length against the limit. When text goes past the limit it
                // is cut to maxLength; the setText call fires this method again at exactly the
                // limit, which stops the cycle. Pasting 205 characters with a limit of 200 ends at
                // "200/200".
                int length = s.length();
                countTextView.setText(length + "/" + maxLength);
                if (length > maxLength) {
                    editText.setText(s.subSequence(0, maxLength));
                    editText.setSelection(maxLength);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Draws the chart into a bitmap no larger than 1000 px on either side. For example, a 1200 by
     * 600 view gives a scale of min(0.833, 1.667) = 0.833 and a 1000 by 500 bitmap; a view not yet
     * measured is drawn as 500 by 500.
     */
    private Bitmap generateChartBitmap(CustomLineChartView chartContainer) {
        // 生成缩放后的Bitmap，而非直接生成超大尺寸
        int originalWidth = chartContainer.getWidth();
        int originalHeight = chartContainer.getHeight();

        // 若获取不到view尺寸，使用固定安全值
        if (originalWidth <= 0 || originalHeight <= 0) {
            originalWidth = 500;
            originalHeight = 500;
        }

        // 强制限制最大尺寸为1000px，避免超大图片
        float scale = Math.min(1000f / originalWidth, 1000f / originalHeight); // 缩放至1000px以内
        // The scale is capped at 1, so a small chart keeps its size and is never enlarged.
        scale = Math.min(scale, 1f); // 确保不放大

        int scaledWidth = Math.round(originalWidth * scale);
        int scaledHeight = Math.round(originalHeight * scale);

        // 生成Bitmap
        Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale); // 按缩放比例绘制
        chartContainer.draw(canvas);

        return bitmap;
    }

    /**
     * The label shows "save" when values differ from launch, since saving then goes to a custom
     * EQ, and "save to device" otherwise.
     */
    private void updateSaveButtonText() {
        if (isEQDataModified()) {
            btnSave.setText(R.string.save);
        } else {
            btnSave.setText(R.string.save_to_device);
        }
    }

    /**
     * Runs on the main thread so the labels can be changed directly. It also receives the events
     * this activity posts from its own like and collect handlers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEQItemEvent(DeviceEvent.UpdateEQItemEvent event) {
        event.getItemId();
        int isLike = event.getIsLike();
        int isCollect = event.getIsCollect();

        // A value of -1 means that field did not change. The counts are derived from the values
        // and the like and collect states given at launch. For example, with eq_likes 5 and not
        // liked at launch, the label shows 6 when liked and 5 when unliked, and never drops below
        // 0.
        if (isLike != -1) {
            if(isLike == 1) {
                likeItem.setText(String.valueOf(eq_likes + (eq_isLikesAtLaunch == 1 ? 0 : 1)));
            } else {
                likeItem.setText(String.valueOf(Math.max(eq_likes - (eq_isLikesAtLaunch == 1 ? 1 : 0), 0)));
            }    
            likeItem.setImageResource(isLike == 1 ? R.drawable.icon_like_selected : R.drawable.icon_like_normal);
        }

        if (isCollect != -1) {
            if(isCollect == 1) {
                collectItem.setText(String.valueOf(eq_collects + (eq_isCollectsAtLaunch == 1 ? 0 : 1)));
            } else {
                collectItem.setText(String.valueOf(Math.max(eq_collects - (eq_isCollectsAtLaunch == 1 ? 1 : 0), 0)));
            }    
            collectItem.setImageResource(isCollect == 1
                    ? R.drawable.icon_collect_selected
                    : R.drawable.icon_collect_normal);
        }
    }

    /**
     * Maps progress back to dB and rounds to one decimal, removing float noise. For example,
     * progress 45 with a minimum of -6 gives -6 + 4.5 = -1.5 rather than -1.4999999.
     */
    private float getDacOffsetFromSeekbar() {
        int p = dacOffsetSeekbar.getProgress();
        float offset = dacMin + p * dacStep;
        return Math.round(offset * 10.0f) / 10.0f;
    }


    /**
     * Locale.US keeps a dot as the decimal mark in every language. Positive values get a "+" and
     * zero gets none, so 3 becomes "+3.0dB" and 0 becomes "0.0dB".
     */
    private String formatGain(float value, boolean showUnit) {
        String sign = value > 0 ? "+" : "";
        String num = dacStep < 1.0f
                ? String.format(Locale.US, "%.1f", value)
                : String.valueOf(Math.round(value));
        return sign + num + (showUnit ? "dB" : "");
    }

    /**
     * Both are assigned in initView.
     */
    private SeekBar dacOffsetSeekbar;
    private TextView tvGainValue;
    /**
     * The null check covers calls made before tvGainValue is found in initView.
     */
    private void updateGainValueLabel() {
        if (tvGainValue != null) {
            tvGainValue.setText(formatGain(getDacOffsetFromSeekbar(), true));
        }
    }
}
