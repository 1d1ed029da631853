/*
 * Edits the DSP settings of a connected device on one screen, split into five or six modules
 * (volume, surround, EQ, virtual bass, an optional compressor-based "gun" module, limiter), and
 * sends each change to the device as it is made. The effect to edit arrives as Intent extras plus
 * optional effect JSON. KT1213AuditionHelper turns that into per-module parameter objects and EQ
 * arrays held in fields, and the panels built by KT1213RowFactory edit those fields in place.
 * Every device write runs on one single-thread executor, so writes reach the API in the order they
 * were queued. A Gson snapshot taken after setup decides whether leaving or saving must offer to
 * keep changes. Saving either writes all modules plus a tag and a flash save, or first creates a
 * cloud effect and then writes the tag the cloud returns.
 */
package com.cynevan.musicbox.ui.device.kt1213;

import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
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
import com.kongzue.dialogx.util.TextInfo;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.CloudEffectAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.data.api.bean.effect.BaseEffectRes;
import com.cynevan.musicbox.data.api.bean.effect.CreateShareEffectReq;
import com.cynevan.musicbox.data.api.bean.effect.EffectItem;
import com.cynevan.musicbox.data.api.bean.effect.SaveCustomEffectReq;
import com.cynevan.musicbox.data.api.bean.effect.SaveEffectRes;
import com.cynevan.musicbox.data.api.bean.effect.UpdateCustomEffectReq;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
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
import com.melnemex.sdk.kt1213mt2000.WpKT1213MT2000DeviceApi;
import com.melnemex.sdk.kt1213mt2000.model.WpCompressorParams;
import com.melnemex.sdk.kt1213mt2000.model.WpDynamicBassParams;
import com.melnemex.sdk.kt1213mt2000.model.WpEffectParams;
import com.melnemex.sdk.kt1213mt2000.model.WpEqParams;
import com.melnemex.sdk.kt1213mt2000.model.WpLimiterParams;
import com.melnemex.sdk.kt1213mt2000.model.WpSurroundReverParams;
import com.melnemex.sdk.kt1213mt2000.model.WpVirtualBassParams;
import com.melnemex.sdk.kt1213mt2000.model.WpVolumeParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * KT1213 统一设置页（手机 App，竖屏）。整合 音量 / Surround / EQ / 虚拟低音 / 防爆枪 / 限幅 六个 DSP
 * 模块到一个页面，以分段标签切换。
 */
public class DeviceKT1213EQSettingActivity extends BaseActivity implements GainControlView.OnGainChangeListener, SeekBar.OnSeekBarChangeListener {
    // 模块索引
    private static final int MODULE_VOLUME = 0;
    private static final int MODULE_SURROUND = 1;
    private static final int MODULE_EQ = 2;
    private static final int MODULE_VBASS = 3;
    private static final int MODULE_GUN = 4;
    private static final int MODULE_LIMITER = 5;

    /**
     * Number of EQ bands. The four per-band arrays, the band views and every System.arraycopy in
     * this class use exactly this length, so a Params or dialog array holding fewer than 15 values
     * would make the copy throw.
     */
    private static final int BAND_COUNT = 15;

    // 防爆枪档位预设 + Custom 滑块范围（默认中档半值 15）
    private static final double[] GUN_RATIO_PRESETS = {0.0, 15.0, 30.0};
    /**
     * Bounds of the ratio slider in the gun panel. GUN_RATIO_PRESETS holds the values the three
     * capsules jump to (0, 15, 30). GUN_RATIO_DEFAULT is what a null ratio and the clear action
     * fall back to, and refreshGunLevelCapsules shows that value as the middle capsule.
     */
    private static final double GUN_RATIO_MIN = 0.0;
    private static final double GUN_RATIO_MAX = 30.0;
    private static final double GUN_RATIO_DEFAULT = 15.0;

    /**
     * Range and step shared by every dB slider here (left and right volume, the surround channels)
     * and by the global gain SeekBar. The SeekBar's integer progress counts 0.1 dB steps upward
     * from -60.
     */
    private static final float DAC_MIN = -60.0F;
    private static final float DAC_MAX = 12.0F;
    private static final float DAC_STEP = 0.1F;

    private static final String TAG = "DeviceKT1213EQSetting";

    /**
     * Single worker thread for all device traffic. Each write lambda reads the fields when it
     * runs, not when it is queued. Because there is only one thread, writes never overlap and keep
     * their submission order.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final Gson gson = new Gson();

    // ---------- 入参 ----------
    private int eq_id = 0;
    /**
     * eq_index is the tag written to the device on save, and it is replaced by the tag actually
     * saved. eq_id just above is the cloud id, where 0 or less means none yet. eq_source chooses
     * the share header, the unsaved-changes rule and the save path.
     */
    private int eq_index = 0;
    private int eq_source = 1;
    private String eq_name_cn = "";
    private String eq_name_en = "";
    /**
     * When true, the entry audition is skipped unless forceAudition is set. For sources 1 and 2,
     * it also decides whether leaving counts as unsaved.
     */
    private boolean isAlreadySelected = false;
    /**
     * 强制试听：进入时即使该效果已是设备当前生效效果也执行试听（覆盖 isAlreadySelected）。
     */
    private boolean forceAudition = false;
    /**
     * 入参 effectItem 的原始 JSON，用于「返回不保存放弃修改」时恢复高级参数。
     */
    private String entryEffectJson;

    // ---------- 7 大模块 POJO 状态 ----------
    private WpVolumeParams volumeParams;
    private WpSurroundReverParams surroundParams;
    /**
     * EQ state is kept as parallel per-band arrays indexed 0..14. They are final, so loading or
     * editing copies values into them and the array identities handed to the table views never
     * change.
     */
    private final float[] freqs = new float[BAND_COUNT];
    private final float[] gains = new float[BAND_COUNT];
    private final float[] qs = new float[BAND_COUNT];
    private final int[] filterTypes = new int[BAND_COUNT];
    /**
     * FS is passed both to BiquadDesign and to FrequencyResponse when the curve is drawn, so the
     * designed sections and the evaluated response use the same value.
     */
    private int FS = 96000;
    private WpVirtualBassParams vbParams;
    private WpCompressorParams compressorParams;
    private WpLimiterParams limiterParams;
    private WpDynamicBassParams dynamicBassParams;

    // ---------- 视图引用 ----------
    private TextView tabTitle;
    private TextView tabPrev;
    private TextView tabNext;
    private FrameLayout moduleContainer;
    /**
     * Indexed by module id (0..5), not by tab position. Without the gun module, slot 4 stays null
     * and is never touched, because every loop walks moduleIds.
     */
    private final View[] panels = new View[6];

    /**
     * Tab order of the available module ids. currentModule is a position in this array, so with
     * five entries position 4 holds MODULE_LIMITER, not MODULE_GUN.
     */
    private int[] moduleIds;
    private int currentModule = MODULE_VOLUME;

    // EQ 面板控件
    private FreqControlView freqControlView;
    private QControlView qControlView;
    private GainValueView gainValueView;
    private WPFilterTypeView filterValueView;
    private GainControlView gainControlView;
    private SeekBar globalGainSeekbar;
    private TextView tvGainValue;
    private CustomLineChartView lineChart;

    // 音量面板控件
    private KT1213RowFactory.StepperRow leftVolRow;
    private KT1213RowFactory.StepperRow rightVolRow;

    // 防爆枪面板控件：档位胶囊 + 数字滑块
    private TextView[] gunLevelButtons;
    private KT1213RowFactory.StepperRow gunRatioRow;

    private ShapeButton btnSave;
    /**
     * Set and cleared on the UI thread around performSaveToDevice, so a second tap while the
     * executor is still writing is ignored.
     */
    private boolean isSaving = false;
    /**
     * 「防爆枪」开关行 + 档位胶囊行 / 数字滑块行，用于按模块开关控制整体可用性。
     */
    private View gunSwitchRow;
    private View gunLevelRow;
    private View gunSliderRow;
    /**
     * Views greyed out when surround is disabled. The surround enable row itself is never added,
     * so it stays usable for turning the module back on.
     */
    private final List<View> surroundControlViews = new ArrayList<>();

    /**
     * 模块开关关闭时需要置灰的控件集合，在各面板构建时填充。
     */
    private final List<View> vbControlViews = new ArrayList<>();
    private final List<View> limiterControlViews = new ArrayList<>();
    /**
     * Decided once in initView from isMt2000Device(). It picks the tab list, whether the gun panel
     * is built, and whether compressor parameters are written during audition and save.
     */
    private boolean hasGunModule;

    // 高级参数序列化初始快照（用于 isParamsModified 判定）
    private String initialSnapshot;
    /**
     * Number of 0.1 dB steps between -60 and +12: (12 - (-60)) / 0.1 = 720. Rounding keeps float
     * error from leaving it at 719. It is used as the SeekBar max and as the upper clamp for
     * progress.
     */
    private final int dacCount = Math.round((DAC_MAX - DAC_MIN) / DAC_STEP);
    // 防重复触发分享弹窗
    private boolean shareDialogShowing = false;

    @Override
    public int getLayoutID() {
        return R.layout.device_kt1213_eq_setting_activity;
    }

    @Override
    public void initView() {
        Intent intent = getIntent();
        // Missing extras fall back to 0, 0, 1 and false, so a bare Intent behaves like an
        // unselected source-1 effect with tag 0. The name extras may be null; that case is handled
        // when the title is built.
        eq_id = intent.getIntExtra("eq_id", 0);
        eq_index = intent.getIntExtra("eq_index", 0);
        eq_source = intent.getIntExtra("eq_source", 1);
        eq_name_cn = intent.getStringExtra("eq_name_cn");
        eq_name_en = intent.getStringExtra("eq_name_en");
        isAlreadySelected = intent.getBooleanExtra("is_already_selected", false);
        forceAudition = intent.getBooleanExtra("force_audition", false);
        entryEffectJson = intent.getStringExtra("effect_json");

        // Must be known before defaults are loaded and panels are built, since both the default
        // parameters and the tab list depend on it.
        hasGunModule = isMt2000Device();
        moduleIds = hasGunModule ? new int[]{MODULE_VOLUME, MODULE_SURROUND, MODULE_EQ, MODULE_VBASS, MODULE_GUN, MODULE_LIMITER} : new int[]{MODULE_VOLUME, MODULE_SURROUND, MODULE_EQ, MODULE_VBASS, MODULE_LIMITER};

        // Defaults are loaded first, so the fields are set even when the entry JSON is missing,
        // empty or parses to null. Otherwise restoreFromEffectItem replaces them with the item's
        // values.
        initDefaultParams();
        EffectItem effectItem = null;
        if (entryEffectJson != null && !entryEffectJson.isEmpty()) {
            effectItem = gson.fromJson(entryEffectJson, EffectItem.class);
            if (effectItem != null) restoreFromEffectItem(effectItem);
        }
        setupShareInfoSection(effectItem);

        final boolean isChineseLang = LanguageManager.isChineseLang();
        titleBar = findViewById(R.id.titlebar);
        titleBar.setRightIcon(R.drawable.ic_share);
        // The name in the UI language is preferred and the other name is the fallback. For
        // example, a Chinese UI with eq_name_cn null and eq_name_en set shows the English name; if
        // both are missing, the title is empty.
        String title = isChineseLang ? eq_name_cn : eq_name_en;
        if (title == null || title.isEmpty()) {
            title = isChineseLang ? eq_name_en : eq_name_cn;
        }
        titleBar.setTitle(title == null ? "" : title);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                handleBackTapped();
            }

            @Override
            public void onRightClick(TitleBar titleBar) {
                // isFastClick drops rapid repeat taps before the share dialog, which also has its
                // own shareDialogShowing guard.
                if (ClicksUtil.isFastClick()) {
                    return;
                }
                shareEffectToOnline();
            }
        });

        tabTitle = findViewById(R.id.kt1213_tab_title);
        tabPrev = findViewById(R.id.kt1213_tab_prev);
        tabNext = findViewById(R.id.kt1213_tab_next);
        // Prev and next pass positions, not module ids. switchModule wraps them, so prev from the
        // first tab opens the last one.
        tabPrev.setOnClickListener(v -> switchModule(currentModule - 1));
        tabNext.setOnClickListener(v -> switchModule(currentModule + 1));

        moduleContainer = findViewById(R.id.kt1213_module_container);
        // Panels must exist before switchModule, which toggles their visibility and redraws the
        // chart when the EQ tab is shown.
        buildPanels();

        // MODULE_VOLUME is passed here as a position. This works only because the volume module is
        // first in both tab lists.
        switchModule(MODULE_VOLUME);

        btnSave = findViewById(R.id.save_eq_btn);
        btnSave.setBackgroundResource(R.drawable.rounded_button_background_solid);
        btnSave.setOnClickListener(v -> saveClick());

        // The snapshot is taken after the entry effect is loaded and the panels are built, so only
        // edits made on this page count as modifications.
        refreshSnapshot();
        // Registered before the audition is queued. The audition then pushes every module to the
        // device unless the effect is already active and forceAudition is false.
        EventBus.getDefault().register(this);
        // 该效果已是设备当前生效效果且未要求强制试听时，不重新试听
        if (!isAlreadySelected || forceAudition) auditionAllModules();
    }

    /**
     * Only sources 3 and 4 show this header. The author comes from the "nickName" entry of the
     * item's userInfo map, the time shows only the text before its first space, and an empty or
     * missing description hides that line. With a null item, author and time are blank.
     */
    private void setupShareInfoSection(EffectItem effectItem) {
        View shareInfoView = findViewById(R.id.share_eq_setting_info);
        if (eq_source == 3 || eq_source == 4) {
            shareInfoView.setVisibility(View.VISIBLE);
            TextView authorTv = findViewById(R.id.share_eq_setting_author);
            TextView createTimeTv = findViewById(R.id.share_eq_setting_time);
            TextView descTv = findViewById(R.id.share_eq_setting_description);
            String authorName = effectItem != null && effectItem.getUserInfo() != null && effectItem.getUserInfo().get("nickName") != null ? String.valueOf(effectItem.getUserInfo().get("nickName")) : "";
            authorTv.setText(getString(R.string.author_name) + authorName);
            String createTime = effectItem == null ? null : effectItem.getCreateTime();
            createTimeTv.setText(createTime == null ? "" : createTime.split(" ")[0]);
            String originalDesc = effectItem == null ? null : effectItem.getDescription();
            if (originalDesc == null || originalDesc.isEmpty()) {
                descTv.setVisibility(View.GONE);
            } else {
                descTv.setText(originalDesc);
            }
        } else {
            shareInfoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData() {
    }

    @Override
    protected boolean isDeviceScoped() {
        return true;
    }

    // ==================== 生命周期 / 清理 / 数据恢复 ====================

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued device writes that have not started and interrupts the running
        // one. discardChangesAndPop calls finish from inside its own task after sendAll returns,
        // so its writes are not lost this way.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        ioExecutor.shutdownNow();
    }

    private void initDefaultParams() {
        applyParamsToFields(KT1213AuditionHelper.defaultParams(hasGunModule));
    }

    private void restoreFromEffectItem(EffectItem item) {
        applyParamsToFields(KT1213AuditionHelper.paramsFromEffectItem(item, hasGunModule));
    }

    private void applyParamsToFields(KT1213AuditionHelper.Params p) {
        // Module objects are taken by reference, so later panel edits change the objects that came
        // from Params. The EQ arrays are copied into the existing final arrays instead of being
        // replaced.
        volumeParams = p.volumeParams;
        surroundParams = p.surroundParams;
        vbParams = p.vbParams;
        limiterParams = p.limiterParams;
        compressorParams = p.compressorParams;
        dynamicBassParams = p.dynamicBassParams;
        System.arraycopy(p.freqs, 0, freqs, 0, BAND_COUNT);
        System.arraycopy(p.gains, 0, gains, 0, BAND_COUNT);
        System.arraycopy(p.qs, 0, qs, 0, BAND_COUNT);
        System.arraycopy(p.filterTypes, 0, filterTypes, 0, BAND_COUNT);
    }

    private KT1213AuditionHelper.Params currentParams() {
        // Builds a Params for a background send. Module objects are shared with the fields, while
        // the EQ arrays are copied, so the send sees band values as of this call even if the UI
        // edits them afterwards.
        KT1213AuditionHelper.Params p = new KT1213AuditionHelper.Params();
        p.volumeParams = volumeParams;
        p.surroundParams = surroundParams;
        p.vbParams = vbParams;
        p.limiterParams = limiterParams;
        p.compressorParams = compressorParams;
        p.dynamicBassParams = dynamicBassParams;
        System.arraycopy(freqs, 0, p.freqs, 0, BAND_COUNT);
        System.arraycopy(gains, 0, p.gains, 0, BAND_COUNT);
        System.arraycopy(qs, 0, p.qs, 0, BAND_COUNT);
        System.arraycopy(filterTypes, 0, p.filterTypes, 0, BAND_COUNT);
        return p;
    }

    private boolean isMt2000Device() {
        return KT1213AuditionHelper.isMt2000Device();
    }

    // ==================== 模块导航 ====================

    private void buildPanels() {
        // The EQ module uses its own layout. Every other module gets the generic list layout, and
        // its rows go into that layout's kt1213_panel_container. All panels start hidden in
        // moduleContainer, and switchModule reveals one.
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int id : moduleIds) {
            int layout = (id == MODULE_EQ) ? R.layout.device_kt1213_panel_eq : R.layout.device_kt1213_panel_list;
            panels[id] = inflater.inflate(layout, moduleContainer, false);
            panels[id].setVisibility(View.GONE);
            moduleContainer.addView(panels[id]);
        }
        buildVolumePanel(panels[MODULE_VOLUME].findViewById(R.id.kt1213_panel_container));
        buildSurroundPanel(panels[MODULE_SURROUND].findViewById(R.id.kt1213_panel_container));
        buildEqPanel(panels[MODULE_EQ]);
        buildVirtualBassPanel(panels[MODULE_VBASS].findViewById(R.id.kt1213_panel_container));
        // The gun panel exists only when the gun module is available; every other builder runs
        // unconditionally.
        if (hasGunModule) {
            buildGunPanel(panels[MODULE_GUN].findViewById(R.id.kt1213_panel_container));
        }
        buildLimiterPanel(panels[MODULE_LIMITER].findViewById(R.id.kt1213_panel_container));
    }

    private void switchModule(int index) {
        int count = moduleIds.length;
        // The double modulo maps any index to 0..count-1. With count 5, index -1 gives ((-1 % 5) +
        // 5) % 5 = 4 and index 5 gives 0. prev and next wrap the same way, so the side tabs name
        // exactly the panels a tap would open.
        currentModule = ((index % count) + count) % count;
        int moduleId = moduleIds[currentModule];
        tabTitle.setText(moduleNameRes(moduleId));
        int prev = ((currentModule - 1) % count + count) % count;
        int next = (currentModule + 1) % count;
        tabPrev.setText(getString(moduleNameRes(moduleIds[prev])));
        tabNext.setText(getString(moduleNameRes(moduleIds[next])));
        for (int id : moduleIds) {
            panels[id].setVisibility(id == moduleId ? View.VISIBLE : View.GONE);
        }
        // The curve is recomputed from the band arrays and the current SeekBar position each time
        // the EQ tab is shown.
        if (moduleId == MODULE_EQ) {
            // EQ 面板显示时刷新曲线
            updateChartData();
        }
    }

    private int moduleNameRes(int moduleId) {
        switch (moduleId) {
            case MODULE_SURROUND:
                return R.string.kt1213_module_surround;
            case MODULE_EQ:
                return R.string.kt1213_module_eq;
            case MODULE_VBASS:
                return R.string.kt1213_module_virtual_bass;
            case MODULE_GUN:
                // The gun tab and switch row take one of two labels depending on
                // KT1213AuditionHelper.isScheme2801().
                return gunModuleNameRes();
            case MODULE_LIMITER:
                return R.string.kt1213_module_limiter;
            case MODULE_VOLUME:
            default:
                return R.string.kt1213_module_volume;
        }
    }

    private int gunModuleNameRes() {
        return KT1213AuditionHelper.isScheme2801() ? R.string.kt1213_module_gun_2801 : R.string.kt1213_module_gun;
    }
    // ==================== 各模块面板构建 ====================

    // ---- MODULE_VOLUME：音量 ----

    private void buildVolumePanel(LinearLayout c) {
        // Turning sync on copies the left value into volF and the right side. Turning it off
        // copies volF into both sides. With left -10, right -20 and volF -15, switching on gives
        // all three -10. Both steppers are then set with false and one volume write sends the
        // result.
        KT1213RowFactory.addSegmentRow(this, c, getString(R.string.kt1213_volume_track_sync), getString(R.string.kt1213_volume_track_async), Boolean.TRUE.equals(volumeParams.track), on -> {
            volumeParams.track = on;
            if (on) {
                volumeParams.volF = volumeParams.volFL;
                volumeParams.volFR = volumeParams.volFL;
            } else {
                volumeParams.volFL = volumeParams.volF;
                volumeParams.volFR = volumeParams.volF;
            }
            leftVolRow.setValue(volumeParams.volFL, false);
            rightVolRow.setValue(volumeParams.volFR, false);
            writeVolumeToDevice();
        });

        // In sync mode, moving either side also sets volF and the other side, updating the other
        // stepper with false. In async mode only this side changes and volF is left as it was.
        leftVolRow = KT1213RowFactory.addStepperSliderRow(this, c, getString(R.string.kt1213_volume_left), volumeParams.volFL, DAC_MIN, DAC_MAX, DAC_STEP, "dB", v -> {
            volumeParams.volFL = v;
            if (Boolean.TRUE.equals(volumeParams.track)) {
                volumeParams.volF = v;
                volumeParams.volFR = v;
                rightVolRow.setValue(v, false);
            }
            writeVolumeToDevice();
        });

        rightVolRow = KT1213RowFactory.addStepperSliderRow(this, c, getString(R.string.kt1213_volume_right), volumeParams.volFR, DAC_MIN, DAC_MAX, DAC_STEP, "dB", v -> {
            volumeParams.volFR = v;
            if (Boolean.TRUE.equals(volumeParams.track)) {
                volumeParams.volF = v;
                volumeParams.volFL = v;
                leftVolRow.setValue(v, false);
            }
            writeVolumeToDevice();
        });
    }

    // ---- MODULE_SURROUND：Surround ----

    private void buildSurroundPanel(LinearLayout c) {
        // 模块开关：开启时恢复下方所有控件交互，关闭时置灰
        KT1213RowFactory.addSegmentRow(this, c, getString(R.string.kt1213_common_enable), getString(R.string.kt1213_common_disable), surroundParams.enable != null && surroundParams.enable == 1, on -> {
            surroundParams.enable = on ? 1 : 0;
            setModuleControlsEnabled(on, surroundControlViews);
            writeSurroundToDevice();
        });

        // The list is cleared before it is refilled. Every row added below must be registered
        // through collectStepperSliderViews or added directly, or it will not follow the enable
        // switch.
        surroundControlViews.clear();

        // 混响模式开关（revMode）
        surroundControlViews.add(KT1213RowFactory.addSwitchRow(this, c, getString(R.string.kt1213_surround_revmode), surroundParams.revMode != null && surroundParams.revMode == 1, on -> {
            surroundParams.revMode = on ? 1 : 0;
            writeSurroundToDevice();
        }));

        // Eight per-channel dB rows and six ratio rows follow. Each setter lambda stores into one
        // field of surroundParams, and each write sends the whole object.
        addSurroundVolRow(c, R.string.kt1213_surround_center, surroundParams.centerVol, v -> surroundParams.centerVol = v);
        addSurroundVolRow(c, R.string.kt1213_surround_srd_l, surroundParams.srdLVol, v -> surroundParams.srdLVol = v);
        addSurroundVolRow(c, R.string.kt1213_surround_srd_r, surroundParams.srdRVol, v -> surroundParams.srdRVol = v);
        addSurroundVolRow(c, R.string.kt1213_surround_front_l, surroundParams.frontLVol, v -> surroundParams.frontLVol = v);
        addSurroundVolRow(c, R.string.kt1213_surround_front_r, surroundParams.frontRVol, v -> surroundParams.frontRVol = v);
        addSurroundVolRow(c, R.string.kt1213_surround_back_l, surroundParams.baekLVol, v -> surroundParams.baekLVol = v);
        addSurroundVolRow(c, R.string.kt1213_surround_back_r, surroundParams.baekRVol, v -> surroundParams.baekRVol = v);
        addSurroundVolRow(c, R.string.kt1213_surround_lfe, surroundParams.lfeVol, v -> surroundParams.lfeVol = v);
        // The four 0.1-step rows get range 0..1. The two 0.01-step rows below (damping, decay) get
        // 0.01..1, as chosen in addSurroundRatioRow.
        addSurroundRatioRow(c, R.string.kt1213_surround_virtual_dry, surroundParams.virtualDry, 0.1, v -> surroundParams.virtualDry = v);
        addSurroundRatioRow(c, R.string.kt1213_surround_virtual_wet, surroundParams.virtualWet, 0.1, v -> surroundParams.virtualWet = v);
        addSurroundRatioRow(c, R.string.kt1213_surround_rev_dry, surroundParams.revDry, 0.1, v -> surroundParams.revDry = v);
        addSurroundRatioRow(c, R.string.kt1213_surround_rev_wet, surroundParams.revWet, 0.1, v -> surroundParams.revWet = v);
        addSurroundRatioRow(c, R.string.kt1213_surround_damping, surroundParams.rev2Damping, 0.01, v -> surroundParams.rev2Damping = v);
        addSurroundRatioRow(c, R.string.kt1213_surround_decay, surroundParams.rev2Decay, 0.01, v -> surroundParams.rev2Decay = v);

        // 按模块开关默认状态应用一次：关闭时除开关行外全部置灰
        setModuleControlsEnabled(surroundParams.enable != null && surroundParams.enable == 1, surroundControlViews);
    }

    /**
     * Surround dB 滑块行。
     */
    private void addSurroundVolRow(LinearLayout container, int labelRes, Double value, SurroundValueSetter setter) {
        // A null stored value is shown as 0 dB. The field stays null until the row's callback
        // writes through the setter.
        double v = value == null ? 0.0 : value;
        KT1213RowFactory.StepperRow row = KT1213RowFactory.addStepperSliderRow(this, container, getString(labelRes), v, DAC_MIN, DAC_MAX, DAC_STEP, "dB", newV -> {
            setter.set(newV);
            writeSurroundToDevice();
        });
        collectStepperSliderViews(container, row, surroundControlViews);
    }

    /**
     * Surround 比例滑块行（上限 1.0）。
     */
    private void addSurroundRatioRow(LinearLayout container, int labelRes, Double value, double step, SurroundValueSetter setter) {
        // 0.01 细步长的行下限为 0.01，其余下限为 0
        double min = step < 0.05 ? 0.01 : 0.0;
        // For step 0.01 the minimum is 0.01; for step 0.1 it is 0.0, since 0.1 is not below 0.05.
        // A null value starts at that minimum.
        double v = value == null ? min : value;
        KT1213RowFactory.StepperRow row = KT1213RowFactory.addStepperSliderRow(this, container, getString(labelRes), v, min, 1.0, step, "", newV -> {
            setter.set(newV);
            writeSurroundToDevice();
        });
        collectStepperSliderViews(container, row, surroundControlViews);
    }

    /**
     * 把「stepper 调节栏」的两个可交互视图（自身行 + 它之后紧跟的数字滑块）登记，便于整体置灰。
     */
    private void collectStepperSliderViews(ViewGroup container, KT1213RowFactory.StepperRow row, List<View> out) {
        // Relies on addStepperSliderRow having just appended this row's slider as the container's
        // last child. It must run right after that call, before anything else is added, or the
        // wrong view would be greyed out.
        out.add(row.view);
        out.add(container.getChildAt(container.getChildCount() - 1));
    }

    /**
     * Surround 数值 setter 回调（比例 0-1 或 dB 由调用方约定）。
     */
    private interface SurroundValueSetter {
        void set(double value);
    }

    // ---- MODULE_EQ：EQ（带频率响应曲线） ----

    private void buildEqPanel(View panel) {
        // Binds the table views to the EQ arrays and the gain slider. gainControlView is created
        // in code rather than looked up in the panel layout.
        freqControlView = panel.findViewById(R.id.view_freq_control);
        qControlView = panel.findViewById(R.id.view_q_control);
        gainValueView = panel.findViewById(R.id.view_gain_value);
        filterValueView = panel.findViewById(R.id.view_filter_value);
        gainControlView = new GainControlView(this);
        globalGainSeekbar = panel.findViewById(R.id.sb_global_gain);
        tvGainValue = panel.findViewById(R.id.tv_gain_value);
        lineChart = panel.findViewById(R.id.custom_eq_chart);
        lineChart.setBackgroundResource(R.drawable.round_back_8dp);
        TextView tvMin = panel.findViewById(R.id.tv_gain_min);
        tvMin.setText(formatGain(DAC_MIN, false));
        TextView tvMax = panel.findViewById(R.id.tv_gain_max);
        tvMax.setText(formatGain(DAC_MAX, false));

        globalGainSeekbar.setMax(dacCount);
        filterValueView.initTypes(this, BAND_COUNT, filterTypes);
        // 点击各 EQ 控件均弹出编辑弹窗
        freqControlView.setOnBandCellClickListener(this::showEqEditDialog);
        qControlView.setOnBandCellClickListener(this::showEqEditDialog);
        gainValueView.setOnBandCellClickListener(this::showEqEditDialog);
        filterValueView.setOnBandCellClickListener(this::showEqEditDialog);
        // The gain value view and gain label open the dialog with -1, and the frequency, Q and
        // filter labels open it with 0. Band cell clicks pass their own band index.
        gainValueView.setOnClickListener(v -> showEqEditDialog(-1));
        panel.findViewById(R.id.label_gain).setOnClickListener(v -> showEqEditDialog(-1));
        panel.findViewById(R.id.label_freq).setOnClickListener(v -> showEqEditDialog(0));
        panel.findViewById(R.id.label_q).setOnClickListener(v -> showEqEditDialog(0));
        panel.findViewById(R.id.label_filter).setOnClickListener(v -> showEqEditDialog(0));

        gainControlView.setOnGainChangeListener(this);
        // This listener is set before setProgress below, so the initial progress also runs
        // onProgressChanged. That updates the label and chart without writing to the device.
        globalGainSeekbar.setOnSeekBarChangeListener(this);

        freqControlView.setBandCount(BAND_COUNT);
        gainControlView.setBandCount(BAND_COUNT);
        qControlView.setBandCount(BAND_COUNT);
        gainValueView.setBandCount(BAND_COUNT);

        BandIndexView bandIndexView = panel.findViewById(R.id.view_band_index);
        bandIndexView.setBandCount(BAND_COUNT);

        EQTableUtils.bindTable(panel.findViewById(R.id.eq_hsv), panel.findViewById(R.id.eq_scroll_indicator), panel.findViewById(R.id.eq_scroll_thumb), BAND_COUNT, new EQTableUtils.EQColumnResizable[]{bandIndexView, freqControlView, qControlView, gainValueView, filterValueView});

        freqControlView.setFreqs(freqs);
        gainControlView.setGains(gains);
        qControlView.setQs(qs);
        gainValueView.setGains(gains);
        filterValueView.setTypeValues(filterTypes);

        // dB → 进度（每格 0.1dB）
        int progress = Math.round((volumeParams.volF.floatValue() - DAC_MIN) / DAC_STEP);
        if (progress < 0) progress = 0;
        globalGainSeekbar.setProgress(Math.min(progress, dacCount));
        updateGainValueLabel();

        updateChartData();
    }

    private String formatGain(float gain, boolean withUnit) {
        // A plus sign is added only above zero, and Locale.US fixes the decimal point. 12 gives
        // "+12.0", -60 gives "-60.0", 0 gives "0.0", and withUnit appends "dB".
        String sign = gain > 0 ? "+" : "";
        return sign + String.format(Locale.US, "%.1f", gain) + (withUnit ? "dB" : "");
    }

    private void updateGainValueLabel() {
        if (tvGainValue != null) {
            // Inverse of the progress mapping: progress 500 gives -60 + 500 * 0.1 = -10.0 dB.
            float gain = DAC_MIN + globalGainSeekbar.getProgress() * DAC_STEP;
            tvGainValue.setText(formatGain(gain, true));
        }
    }

    @Override
    public void onGainChanged(float[] gainList) {
        // Called by gainControlView and by the EQ dialog listener. It copies the gains, mirrors
        // them into the value column, queues one EQ write and redraws the curve. gainList must
        // hold at least BAND_COUNT values.
        LogUtil.d("KT1213 onGainChanged: " + Arrays.toString(gainList));
        System.arraycopy(gainList, 0, gains, 0, BAND_COUNT);
        gainValueView.setGains(gainList);
        sendEqToDevice();
        updateChartData();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Moving the global gain only updates the label and curve. The device write and the volume
        // fields wait for onStopTrackingTouch.
        if (seekBar.getId() == R.id.sb_global_gain) {
            updateGainValueLabel();
            updateChartData();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.sb_global_gain) {
            // On release, the progress becomes volF, and in sync mode both sides follow. In async
            // mode only volF changes and the side values stay as they were. The steppers are set
            // without callbacks before one volume write. The null check covers a call before the
            // volume panel exists.
            float newGain = DAC_MIN + seekBar.getProgress() * DAC_STEP;
            volumeParams.volF = (double) newGain;
            if (Boolean.TRUE.equals(volumeParams.track)) {
                volumeParams.volFL = (double) newGain;
                volumeParams.volFR = (double) newGain;
            }
            if (leftVolRow != null) {
                leftVolRow.setValue(volumeParams.volFL, false);
                rightVolRow.setValue(volumeParams.volFR, false);
            }
            writeVolumeToDevice();
        }
    }

    private void updateChartData() {
        // Builds one biquad section per band, evaluates their combined response at 1000 log-spaced
        // points from 20 Hz to 20 kHz, and adds the SeekBar gain to every point. Gain and
        // frequency are rounded before design, so 2.6 dB at 1000.4 Hz is designed as 3 dB at 1000
        // Hz. Q is passed unrounded.
        float globalGain = DAC_MIN + globalGainSeekbar.getProgress() * DAC_STEP;
        float[] freqPoints = generateFrequencyPoints(20, 20000, 1000);
        float[] responseDb = new float[freqPoints.length];

        List<Coeff> sectionsMatrix = new ArrayList<>();
        for (int j = 0; j < BAND_COUNT; j++) {
            BiquadDesign.setCurrentSchemeType("KT1213");
            Coeff c = BiquadDesign.getSectionsMatrixWithGain(Math.round(gains[j]), Math.round(freqs[j]), qs[j], filterTypes[j], false, FS);
            sectionsMatrix.add(c);
        }
        double[] freqResponse = FrequencyResponse.getFreqzn(sectionsMatrix, FS, freqPoints);
        // The loop reads one response value per frequency point, in the same order as freqPoints.
        for (int i = 0; i < freqPoints.length; i++) {
            responseDb[i] = (float) freqResponse[i] + globalGain;
        }

        lineChart.updateWithCombinedCurve(freqPoints, responseDb);
    }

    private float[] generateFrequencyPoints(float minFreq, float maxFreq, int count) {
        // Points are evenly spaced in log10. For 20..20000 Hz with 1000 points, logMin is about
        // 1.301, logMax about 4.301 and the step is 3/999, so each point is about 0.7% above the
        // previous one. count must be at least 2, since the step divides by count - 1.
        float[] freqs = new float[count];
        float logMin = (float) Math.log10(minFreq);
        float logMax = (float) Math.log10(maxFreq);
        float logStep = (logMax - logMin) / (count - 1);
        for (int i = 0; i < count; i++) {
            freqs[i] = (float) Math.pow(10, logMin + i * logStep);
        }
        return freqs;
    }

    // ---- MODULE_VBASS：虚拟低音 ----

    private void buildVirtualBassPanel(LinearLayout c) {
        // Same pattern as surround: the enable row stays outside vbControlViews, and each slider
        // row is registered right after it is added. Null fields are shown as a 120 Hz cutoff
        // (0..600), intensity 60 (0..150) and a 60 Hz high-pass (0..500), all with step 1.
        KT1213RowFactory.addSegmentRow(this, c, getString(R.string.kt1213_common_enable), getString(R.string.kt1213_common_disable), vbParams.enable != null && vbParams.enable == 1, on -> {
            vbParams.enable = on ? 1 : 0;
            setModuleControlsEnabled(on, vbControlViews);
            writeVirtualBassToDevice();
        });

        vbControlViews.clear();

        collectStepperSliderViews(c, KT1213RowFactory.addStepperSliderRow(this, c, getString(R.string.kt1213_vb_cutoff), vbParams.cutoff != null ? vbParams.cutoff : 120.0, 0.0, 600.0, 1.0, "Hz", v -> {
            vbParams.cutoff = v;
            writeVirtualBassToDevice();
        }), vbControlViews);

        collectStepperSliderViews(c, KT1213RowFactory.addStepperSliderRow(this, c, getString(R.string.kt1213_vb_intensity), vbParams.intensity != null ? vbParams.intensity : 60.0, 0.0, 150.0, 1.0, "", v -> {
            vbParams.intensity = v;
            writeVirtualBassToDevice();
        }), vbControlViews);

        // The high-pass switch is a single view, so it goes straight into the list instead of
        // through collectStepperSliderViews.
        vbControlViews.add(KT1213RowFactory.addSwitchRow(this, c, getString(R.string.kt1213_vb_hpf_en), vbParams.hpfEn != null && vbParams.hpfEn == 1, on -> {
            vbParams.hpfEn = on ? 1 : 0;
            writeVirtualBassToDevice();
        }));

        collectStepperSliderViews(c, KT1213RowFactory.addStepperSliderRow(this, c, getString(R.string.kt1213_vb_hpf), vbParams.hpf != null ? vbParams.hpf : 60.0, 0.0, 500.0, 1.0, "Hz", v -> {
            vbParams.hpf = v;
            writeVirtualBassToDevice();
        }), vbControlViews);

        // 按模块开关默认状态应用一次：关闭时除开关行外全部置灰
        setModuleControlsEnabled(vbParams.enable != null && vbParams.enable == 1, vbControlViews);
    }

    // ---- MODULE_LIMITER：限幅 ----

    private void buildLimiterPanel(LinearLayout c) {
        // Uses a switch row rather than a segment row but, like the others, stays out of its
        // control list. The threshold row runs from -40 to -0.5 dB in 0.5 dB steps and shows -0.5
        // when unset.
        KT1213RowFactory.addSwitchRow(this, c, getString(R.string.kt1213_limiter_enable), limiterParams.enable != null && limiterParams.enable == 1, on -> {
            limiterParams.enable = on ? 1 : 0;
            setModuleControlsEnabled(on, limiterControlViews);
            writeLimiterToDevice();
        });

        limiterControlViews.clear();

        collectStepperSliderViews(c, KT1213RowFactory.addStepperSliderRow(this, c, getString(R.string.kt1213_limiter_point), limiterParams.pointDb != null ? limiterParams.pointDb : -0.5, -40.0, -0.5, 0.5, "dB", v -> {
            limiterParams.pointDb = v;
            writeLimiterToDevice();
        }), limiterControlViews);

        // 按模块开关默认状态应用一次：关闭时除开关行外全部置灰
        setModuleControlsEnabled(limiterParams.enable != null && limiterParams.enable == 1, limiterControlViews);
    }

    // ---- MODULE_GUN：防爆枪 ----

    /**
     * 防爆枪面板（仅 MT2000）：开关 + 档位胶囊(低/中/高) + 数字滑块 + 清空按钮。
     */
    private void buildGunPanel(LinearLayout c) {
        // Null enable and ratio are replaced with 0 and 15 in compressorParams itself, before any
        // row reads them, so later checks such as enable == 1 never unbox null.
        if (compressorParams.enable == null) compressorParams.enable = 0;
        if (compressorParams.compRatio == null) compressorParams.compRatio = GUN_RATIO_DEFAULT;

        this.gunSwitchRow = KT1213RowFactory.addSwitchRow(this, c, getString(gunModuleNameRes()), compressorParams.enable == 1, on -> {
            compressorParams.enable = on ? 1 : 0;
            updateGunControlsEnabled(on);
            writeGunToDevice();
        });

        // ----- 档位胶囊：单行紧凑，[标题 | 低 | 中 | 高] -----
        View levelRow = LayoutInflater.from(this).inflate(R.layout.device_bp1532_row_level, c, false);
        ((TextView) levelRow.findViewById(R.id.bp1532_row_label)).setText(getString(R.string.kt1213_gun_strength));
        gunLevelButtons = new TextView[]{levelRow.findViewById(R.id.bp1532_row_level_low), levelRow.findViewById(R.id.bp1532_row_level_mid), levelRow.findViewById(R.id.bp1532_row_level_high)};
        int[] levelResIds = {R.string.bp1532_game_level_low, R.string.bp1532_game_level_mid, R.string.bp1532_game_level_high};
        for (int i = 0; i < gunLevelButtons.length; i++) {
            TextView tv = gunLevelButtons[i];
            tv.setText(levelResIds[i]);
            // A final copy of the loop index for the click lambda. gunRatioRow is read only when a
            // capsule is clicked, by which time it has been built below.
            final int presetIndex = i;
            // 点胶囊 = 把 ratio 设到该档预设(GUN_RATIO_PRESETS[presetIndex])；档位高亮由 refreshGunLevelCapsules
            // 按 ratio 自动判定
            tv.setOnClickListener(v -> gunRatioRow.setValue(GUN_RATIO_PRESETS[presetIndex], true));
        }
        c.addView(levelRow);
        this.gunLevelRow = levelRow;

        // ----- 数字滑块：0~30，步长 1
        gunRatioRow = KT1213RowFactory.addStepperSliderRow(this, c, getString(R.string.kt1213_gun_value), compressorParams.compRatio, GUN_RATIO_MIN, GUN_RATIO_MAX, 1.0, "", newV -> {
            compressorParams.compRatio = newV;
            refreshGunLevelCapsules();
            writeGunToDevice();
        });
        // Same last-child rule as collectStepperSliderViews: right after the add, the last child
        // is this row's slider. It is kept so updateGunControlsEnabled can grey it together with
        // the capsules.
        this.gunSliderRow = c.getChildAt(c.getChildCount() - 1);

        // Capsule highlight and enabled state are set once from the starting values; afterwards
        // the switch and slider callbacks keep them in step.
        refreshGunLevelCapsules();
        updateGunControlsEnabled(compressorParams.enable == 1);
        // 「清空」= 关开关 + 复位默认档(15)
        TextView clearTv = new TextView(this);
        clearTv.setText(getString(R.string.kt1213_gun_clear));
        clearTv.setTextColor(getColor(R.color.white70));
        clearTv.setTextSize(13);
        clearTv.setGravity(Gravity.CENTER);
        int hPad = dp(16), vPad = dp(6);
        clearTv.setPadding(hPad, vPad, hPad, vPad);
        clearTv.setBackgroundResource(R.drawable.bg_kt1213_segment_unselected);
        clearTv.setOnClickListener(v -> clearGunAdjustment());

        // 清空按钮放在开关行内：标题居左，清空按钮居右
        LinearLayout headerRow = (LinearLayout) gunSwitchRow;
        // The zero-width Space with weight 1 takes the spare width of the switch row, pushing the
        // clear button to its right end. The cast above requires addSwitchRow to return a
        // LinearLayout.
        headerRow.addView(new Space(this), new LinearLayout.LayoutParams(0, 1, 1f));
        headerRow.addView(clearTv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void clearGunAdjustment() {
        // 清空调整 = 关开关 + 复位默认档(15)，同步刷新开关、档位与数字显示
        compressorParams.enable = 0;
        compressorParams.compRatio = GUN_RATIO_DEFAULT;
        updateGunSwitch(false);
        updateGunControlsEnabled(false);
        if (gunRatioRow != null) gunRatioRow.setValue(GUN_RATIO_DEFAULT, false);
        refreshGunLevelCapsules();
        writeGunToDevice();
    }

    /**
     * 开关关闭时置灰档位胶囊与数字滑块。
     */
    private void updateGunControlsEnabled(boolean enabled) {
        // A null entry in this list is skipped by setModuleControlsEnabled.
        setModuleControlsEnabled(enabled, Arrays.asList(gunLevelRow, gunRatioRow != null ? gunRatioRow.view : null, gunSliderRow));
    }

    /**
     * 统一置灰入口：开关关闭时控件变浅(alpha)并递归禁用交互，开启时恢复。
     */
    private void setModuleControlsEnabled(boolean enabled, List<View> views) {
        // Disabled controls drop to 40% opacity. The flag is applied to the whole subtree so
        // nested seek bars and buttons stop reacting, while the alpha is set on the top view only.
        float alpha = enabled ? 1.0f : 0.4f;
        for (View v : views) {
            if (v == null) continue;
            setViewEnabledRecursive(v, enabled);
            v.setAlpha(alpha);
        }
    }

    /**
     * 递归按 enabled 切换整棵子树的 enabled（连带按钮 / SeekBar / Switch）。
     */
    private void setViewEnabledRecursive(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                setViewEnabledRecursive(g.getChildAt(i), enabled);
            }
        }
    }

    private void updateGunSwitch(boolean on) {
        // Changes only the switch image and its tag. It does not run the row's toggle callback, so
        // the caller must update compressorParams and write to the device itself, as
        // clearGunAdjustment does.
        if (gunSwitchRow == null) return;
        ImageView sw = gunSwitchRow.findViewById(R.id.kt1213_row_switch_image);
        if (sw != null) {
            sw.setTag(on);
            sw.setImageResource(on ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
        }
    }

    private int dp(int v) {
        // Converts dp to pixels, rounding to nearest. At density 2.75, dp(16) is int(44 + 0.5) =
        // 44 px and dp(6) is int(16.5 + 0.5) = 17 px.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 按 compRatio 突出档位胶囊：<=7 低 / <=22 中 / 其它 高。
     */
    private void refreshGunLevelCapsules() {
        if (gunLevelButtons == null) return;
        // A null ratio counts as 15. For example, 7 lights low, 15 lights middle and 22.5 lights
        // high, so presets 0, 15 and 30 each land on their own capsule.
        double r = compressorParams.compRatio != null ? compressorParams.compRatio : GUN_RATIO_DEFAULT;
        int sel;
        if (r <= 7) sel = 0;
        else if (r <= 22) sel = 1;
        else sel = 2;
        int colorOn = getColor(R.color.white);
        int colorOff = getColor(R.color.white70);
        for (int i = 0; i < gunLevelButtons.length; i++) {
            boolean on = (i == sel);
            gunLevelButtons[i].setBackgroundResource(on ? R.drawable.bg_kt1213_segment_selected : R.drawable.bg_kt1213_segment_unselected);
            gunLevelButtons[i].setTextColor(on ? colorOn : colorOff);
        }
    }

    /**
     * 防爆枪设置 → 写入设备的压缩器参数。
     */
    private WpCompressorParams buildGunParams() {
        return KT1213AuditionHelper.buildGunParams(compressorParams);
    }

    private void writeGunToDevice() {
        // Without the gun module nothing is sent, matching the audition and save paths that skip
        // writeCompressor.
        if (!hasGunModule) return;
        ioExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = getApi();
            if (api != null) api.writeCompressor(buildGunParams(), new KT1213DeviceCallbackAdapter());
        });
    }

    // ==================== EQ 编辑弹窗 ====================

    // 弹窗按表格当前横向滚动比例打开
    private void showEqEditDialog(int initialBandIndex) {
        // The ratio is scroll position over scrollable width, clamped to 0..1. Content 1500 px
        // wide in a 1000 px view scrolled 250 px gives 0.5. If the content is no wider than the
        // view, or either view is missing, the dialog opens at 0.
        HorizontalScrollView hsv = findViewById(R.id.eq_hsv);
        float scrollRatio = 0f;
        if (hsv != null) {
            View child = hsv.getChildAt(0);
            int tableScrollW = child == null ? 0 : child.getWidth() - hsv.getWidth();
            if (tableScrollW > 0) scrollRatio  = Math.min(1f, Math.max(0f, hsv.getScrollX() / (float) tableScrollW));
        }
        // Shared by confirm and live change, so each live edit updates the arrays and views and
        // queues an EQ write right away. Frequency, Q and type are copied first and gains last
        // through onGainChanged, so its single EQ write and redraw see all four arrays updated.
        EQGainEditDialog.OnConfirmAllListener listener = (fList, qList, gList, tList) -> {
            System.arraycopy(fList, 0, freqs, 0, BAND_COUNT);
            System.arraycopy(qList, 0, qs, 0, BAND_COUNT);
            System.arraycopy(tList, 0, filterTypes, 0, BAND_COUNT);
            freqControlView.setFreqs(freqs);
            qControlView.setQs(qs);
            filterValueView.setTypeValues(filterTypes);
            gainControlView.setGains(gList);
            onGainChanged(gList);
        };
        EQGainEditDialog dialog = new EQGainEditDialog(this, BAND_COUNT, freqs, qs, gains, filterTypes, scrollRatio, initialBandIndex, listener);
        dialog.setOnLiveChangeListener(listener::onConfirm);
        dialog.show();
    }

    // ==================== 高级参数序列化 / 修改检测 ====================

    private WpEffectParams collectEffectParams() {
        // Takes the module objects by reference and builds fresh EQ params from the arrays. It is
        // the one source for the snapshot, the modification check and every cloud request.
        WpEffectParams params = new WpEffectParams();
        params.volumeParams = volumeParams;
        params.surroundReverParams = surroundParams;
        params.eqParams = buildEqParams();
        params.virtualBassParams = vbParams;
        params.compressorParams = compressorParams;
        params.dynamicBassParams = dynamicBassParams;
        params.limiterParams = limiterParams;
        return params;
    }

    private WpEqParams buildEqParams() {
        return KT1213AuditionHelper.buildEqParams(freqs, gains, qs, filterTypes);
    }

    private void refreshSnapshot() {
        // Stored as a JSON string rather than as objects, because the module objects are edited in
        // place; the string keeps the old values for isParamsModified to compare.
        initialSnapshot = gson.toJson(collectEffectParams());
    }

    private boolean isParamsModified() {
        // Any difference in the serialized JSON counts. Gson leaves out null fields by default, so
        // moving a row whose field was null and then returning it to the shown default still
        // counts as a change.
        return !Objects.equals(initialSnapshot, gson.toJson(collectEffectParams()));
    }

    /**
     * 参数有修改，或来源为 1 / 2 的效果尚未是当前选中效果时，视为有未保存内容。
     */
    private boolean hasUnsavedChanges() {
        // A source-1 effect opened while another effect is active counts as unsaved even with no
        // edits; a source-3 effect with no edits does not.
        return isParamsModified() || ((eq_source == 1 || eq_source == 2) && !isAlreadySelected);
    }

    /**
     * 返回箭头：有未保存内容 → 「新建自定义」(= showAddCustomDialog) / 「放弃修改」(= discardChangesAndPop) / 「取消」分支
     * (仅关弹窗)；否则直接关闭。
     */
    private void handleBackTapped() {
        if (!hasUnsavedChanges()) {
            finish();
            return;
        }
        // Buttons are stacked vertically, and the discard button is tinted with
        // dialog_destructive. Every listener returns false.
        MessageDialog.show(
                getString(R.string.eq_unsaved_back_title),
                getString(R.string.eq_unsaved_back_message),
                getString(R.string.kt1213_add_custom_title),
                getString(R.string.cancel)
        ).setButtonOrientation(LinearLayout.VERTICAL)
                .setOkButton((dialog, v) -> {
                    showAddCustomDialog();
                    return false;
                })
                .setOtherTextInfo(new TextInfo().setFontColor(getColor(R.color.dialog_destructive)))
                .setOtherButton(getString(R.string.eq_unsaved_back_goback), (dialog, v) -> {
                    discardChangesAndPop();
                    return false;
                })
                .setCancelButton((dialog, v) -> false);
    }

    @Override
    public void onBackPressed() {
        // System back takes the same path as the title-bar arrow, so it also passes through the
        // unsaved prompt.
        handleBackTapped();
    }

    /**
     * 放弃修改并退出：从入参 effectItem JSON 恢复参数，重新发送全部模块后关闭页面。
     */
    private void discardChangesAndPop() {
        // Fields are restored only when entry JSON exists and parses, and views are not refreshed
        // because the page is closing. Sending and finish share one executor task, so finish runs
        // after sendAll returns. If no API is available, the page still closes.
        if (entryEffectJson != null && !entryEffectJson.isEmpty()) {
            EffectItem effectItem = gson.fromJson(entryEffectJson, EffectItem.class);
            if (effectItem != null) {
                restoreFromEffectItem(effectItem);
            }
        }
        ioExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = getApi();
            if (api != null) {
                KT1213AuditionHelper.sendAll(api, currentParams(), hasGunModule, new KT1213DeviceCallbackAdapter());
            }
            runOnUiThread(this::finish);
        });
    }

    // ==================== 设备写入 ====================

    private WpKT1213MT2000DeviceApi getApi() {
        return MBDeviceManager.getInstance().getKT1213MT2000Api();
    }

    private void auditionAllModules() {
        // currentParams runs on the worker thread, so the values sent are those present when the
        // task starts. A null API skips the audition without any message.
        ioExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = getApi();
            if (api == null) return;
            KT1213AuditionHelper.sendAll(api, currentParams(), hasGunModule, new KT1213DeviceCallbackAdapter());
        });
    }

    /**
     * Like the other single-module writers, it queues a task that sends the current object when it
     * runs. With no API, the change stays only in the fields.
     */
    private void writeVolumeToDevice() {
        ioExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = getApi();
            if (api != null) api.writeVolume(volumeParams, new KT1213DeviceCallbackAdapter());
        });
    }

    private void writeSurroundToDevice() {
        ioExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = getApi();
            if (api != null) api.writeSurroundRever(surroundParams, new KT1213DeviceCallbackAdapter());
        });
    }

    private void sendEqToDevice() {
        ioExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = getApi();
            if (api != null) api.sendEqData(buildEqParams(), new KT1213DeviceCallbackAdapter());
        });
    }

    private void writeVirtualBassToDevice() {
        ioExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = getApi();
            if (api != null) api.writeVirtualBass(vbParams, new KT1213DeviceCallbackAdapter());
        });
    }

    private void writeLimiterToDevice() {
        ioExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = getApi();
            if (api != null) api.writeLimiter(limiterParams, new KT1213DeviceCallbackAdapter());
        });
    }

    // ==================== 保存语义 ====================

    private void saveClick() {
        // Checks run in this order: no device shows an error; source 2 without a cloud id (eq_id 0
        // or less) must be created first; unchanged parameters are saved under the current
        // eq_index without asking; only modified parameters reach the location dialog.
        WpKT1213MT2000DeviceApi api = getApi();
        if (api == null) {
            TipDialog.show(getString(R.string.error_device_not_connected), WaitDialog.TYPE.ERROR);
            return;
        }
        if (eq_source == 2 && eq_id <= 0) {
            showAddCustomDialog();
            return;
        }
        if (!isParamsModified()) {
            performSaveToDevice(eq_index);
            return;
        }
        showSaveLocationDialog();
    }

    private void showSaveLocationDialog() {
        // 仅自定义效果可选择「保存到设备」；其余只能新建自定义
        if (eq_source != 2) {
            showAddCustomDialog();
            return;
        }
        String[] items = new String[]{getString(R.string.device_eq_save_choose_device), getString(R.string.kt1213_save_new_custom)};
        // Index 0 saves to the device under the current tag and, when a cloud id exists, also
        // sends the parameters to the cloud update. Index 1 asks for a name. The cloud update is
        // started independently of the device save and does not wait for its result.
        BottomMenu.show(getString(R.string.device_eq_save_choose_title), getString(R.string.deivce_eq_save_choose_content), items).setTitleTextInfo(new TextInfo().setFontColor(getColor(R.color.black))).setMenuTextInfo(new TextInfo().setFontColor(getColor(R.color.black60))).setCancelTextInfo(new TextInfo().setFontColor(getColor(R.color.link_text_color))).setOnMenuItemClickListener((dialog, text, index) -> {
            if (index == 0) {
                performSaveToDevice(eq_index);
                // 已有云端 id 的自定义效果同步到云端
                if (eq_id > 0) {
                    syncCustomEffectToCloud();
                }
            } else if (index == 1) {
                showAddCustomDialog();
            }
            return false;
        }).setCancelButton(getString(R.string.cancel),(OnBottomMenuButtonClickListener<BottomMenu>) (dialog, v) -> false);
    }

    /**
     * 依次写入各模块参数与效果标签，再保存到 flash。
     */
    private void performSaveToDevice(int targetTag) {
        // isSaving is set on the calling UI thread and cleared only in the UI step after the
        // writes, so repeated taps queue nothing extra.
        if (isSaving) return;
        isSaving = true;
        ioExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = getApi();
            if (api == null) {
                runOnUiThread(() -> {
                    isSaving = false;
                    TipDialog.show(getString(R.string.error_device_not_connected), WaitDialog.TYPE.ERROR);
                });
                return;
            }
            // A single-element array lets the anonymous callback record into it. It keeps the last
            // nonzero result code and stays 0 when every reported result is 0.
            int[] lastErr = {0};
            KT1213DeviceCallbackAdapter cb = new KT1213DeviceCallbackAdapter() {
                @Override
                public void onWriteResult(int functionType, int resultCode) {
                    if (resultCode != 0) lastErr[0] = resultCode;
                }
            };
            // Modules are written in a fixed order, then the tag, then a 100 ms pause before
            // saveToFlash. The compressor is skipped without the gun module. saveNewCustomToDevice
            // uses the same sequence with a different tag.
            api.writeVolume(volumeParams, cb);
            api.writeSurroundRever(surroundParams, cb);
            api.sendEqData(buildEqParams(), cb);
            api.writeVirtualBass(vbParams, cb);
            if (hasGunModule) api.writeCompressor(buildGunParams(), cb);
            api.writeLimiter(limiterParams, cb);
            api.writeEqTagId(targetTag, cb);
            try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            api.saveToFlash(cb);

            runOnUiThread(() -> {
                isSaving = false;
                // On success, eq_index moves to the saved tag and is recorded as both current and
                // audition tag in AppManager. The snapshot is retaken so the page no longer counts
                // as modified, and a database update event is posted.
                if (lastErr[0] == 0) {
                    eq_index = targetTag;
                    AppManager.getInstance().setCurrentEQTag(eq_index);
                    AppManager.getInstance().setAuditionEQTag(eq_index);
                    refreshSnapshot();
                    TipDialog.show(getString(R.string.kt1213_saved_to_device), WaitDialog.TYPE.SUCCESS);
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
                } else {
                    TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                }
            });
        });
    }

    private void syncCustomEffectToCloud() {
        // Sends the collected parameters with the cloud id and both names. Only failures are
        // shown, including a null result; success is silent.
        UpdateCustomEffectReq req = new UpdateCustomEffectReq(collectEffectParams(), eq_id, eq_name_cn, eq_name_en);
        CloudEffectAPI.getInstance().updateCustomEffect(req, new OnCloudListener<BaseEffectRes>() {
            @Override
            public void onCloudResponse(BaseEffectRes result) {
                if (result == null || !result.isSuccess()) {
                    runOnUiThreadSafe(() -> TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR));
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                runOnUiThreadSafe(() -> TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR));
            }
        });
    }

    private void showAddCustomDialog() {
        InputDialog dialog = new InputDialog(getString(R.string.kt1213_add_custom_title), getString(R.string.kt1213_add_custom_hint), getString(R.string.ok), getString(R.string.cancel));
        dialog.setCancelable(false);
        dialog.setOkButton((baseDialog, v, inputStr) -> {
            // Blank or whitespace-only input shows an error and returns true. A valid name is
            // trimmed before use, so "  Bass  " is saved as "Bass".
            if (inputStr == null || inputStr.trim().isEmpty()) {
                TipDialog.show(getString(R.string.rename_eq_error), WaitDialog.TYPE.ERROR);
                return true;
            }
            saveAsCustomEffect(inputStr.trim());
            return false;
        });
        dialog.show();
    }

    /**
     * 自定义效果先保存到云端，成功后按返回的标签写入设备。
     */
    private void saveAsCustomEffect(String name) {
        // Without stored product info nothing is sent. Product and vendor ids go through
        // convertDecimalToHex, and the single name fills both name fields of the request.
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo == null) {
            TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
            return;
        }
        String productIdHex = CloudEffectAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getProductId()));
        String vendorIdHex = CloudEffectAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getVendorId()));
        SaveCustomEffectReq req = new SaveCustomEffectReq(collectEffectParams(), name, name, productIdHex, vendorIdHex);
        CloudEffectAPI.getInstance().saveCustomEffect(req, new OnCloudListener<SaveEffectRes>() {
            @Override
            public void onCloudResponse(SaveEffectRes result) {
                // The response is accepted only with a success code, data and a tag. If any is
                // missing, the server message or the generic failure text is shown. A returned id
                // becomes eq_id so later saves can update this cloud entry, and the tag is then
                // written to the device.
                if (result == null || !BaseEffectRes.isSuccessCode(result.getCode()) || result.getData() == null || result.getData().getTag() == null) {
                    String errMsg = result == null || result.getMsg() == null ? getString(R.string.operation_failed) : result.getMsg();
                    runOnUiThreadSafe(() -> TipDialog.show(errMsg, WaitDialog.TYPE.ERROR));
                    return;
                }
                int newTag = result.getData().getTag();
                if (result.getData().getId() != null) eq_id = result.getData().getId();
                saveNewCustomToDevice(newTag);
            }

            @Override
            public void onCloudError(int code, String msg) {
                runOnUiThreadSafe(() -> TipDialog.show(msg == null ? getString(R.string.operation_failed) : msg, WaitDialog.TYPE.ERROR));
            }
        });
    }

    private void saveNewCustomToDevice(int newTag) {
        // Writes every module and the new tag in the same order as performSaveToDevice. On success
        // it records the tag, switches eq_source to 2 and closes the page rather than retaking the
        // snapshot.
        ioExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = getApi();
            if (api == null) {
                runOnUiThread(() -> TipDialog.show(getString(R.string.error_device_not_connected), WaitDialog.TYPE.ERROR));
                return;
            }
            int[] lastErr = {0};
            KT1213DeviceCallbackAdapter cb = new KT1213DeviceCallbackAdapter() {
                @Override
                public void onWriteResult(int functionType, int resultCode) {
                    if (resultCode != 0) lastErr[0] = resultCode;
                }
            };
            api.writeVolume(volumeParams, cb);
            api.writeSurroundRever(surroundParams, cb);
            api.sendEqData(buildEqParams(), cb);
            api.writeVirtualBass(vbParams, cb);
            if (hasGunModule) api.writeCompressor(buildGunParams(), cb);
            api.writeLimiter(limiterParams, cb);
            api.writeEqTagId(newTag, cb);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            api.saveToFlash(cb);
            runOnUiThread(() -> {
                if (lastErr[0] == 0) {
                    eq_index = newTag;
                    eq_source = 2;
                    AppManager.getInstance().setCurrentEQTag(eq_index);
                    AppManager.getInstance().setAuditionEQTag(eq_index);
                    TipDialog.show(getString(R.string.operation_success), WaitDialog.TYPE.SUCCESS);
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
                    finish();
                } else {
                    TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                }
            });
        });
    }

    // ==================== 分享 ====================

    private void shareEffectToOnline() {
        // Blocks a second dialog until onDismiss clears the flag, so every way the dialog closes
        // re-enables sharing.
        if (shareDialogShowing) return;
        shareDialogShowing = true;
        MessageDialog.show(getString(R.string.device_eq_share_online), null, getString(R.string.sure), getString(R.string.cancel)).setDialogLifecycleCallback(new DialogLifecycleCallback<MessageDialog>() {
            @Override
            public void onDismiss(MessageDialog dialog) {
                shareDialogShowing = false;
            }
        }).setCustomView(new OnBindView<MessageDialog>(R.layout.device_eq_share_set) {
            @Override
            public void onBind(MessageDialog dialog, View v) {
                ClearEditText titleEditText = v.findViewById(R.id.device_eq_share_title);
                ClearEditText descriptionEditText = v.findViewById(R.id.device_eq_description);
                final String regex = "^[\\s\\S]*$";
                titleEditText.setInputRegex(regex);
                descriptionEditText.setInputRegex(regex);
                TextView wordCountTextView = v.findViewById(R.id.device_eq_word_count);
                if (wordCountTextView != null) {
                    wordCountTextView.setVisibility(View.GONE);
                }
                dialog.setOkButtonClickListener((baseDialog, view) -> {
                    // Either field alone is enough. Only both empty after trimming is rejected,
                    // and that case returns true while accepted input returns false.
                    String eqShareTitle = Objects.requireNonNull(titleEditText.getText()).toString().trim();
                    String eqShareDescription = Objects.requireNonNull(descriptionEditText.getText()).toString().trim();
                    if (eqShareTitle.isEmpty() && eqShareDescription.isEmpty()) {
                        TipDialog.show(DeviceKT1213EQSettingActivity.this.getString(R.string.device_normal_eq_name_empty), WaitDialog.TYPE.ERROR);
                        return true;
                    }
                    uploadShareEffect(eqShareTitle, eqShareDescription);
                    return false;
                });
                dialog.setCancelButtonClickListener((dialog1, v1) -> false);
            }
        });
    }

    private void uploadShareEffect(String title, String description) {
        // Uses the same product and vendor conversion as saveAsCustomEffect. The result is checked
        // inside runOnUiThreadSafe, and success posts a share update event.
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo == null) {
            TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
            return;
        }
        String productIdHex = CloudEffectAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getProductId()));
        String vendorIdHex = CloudEffectAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getVendorId()));
        CreateShareEffectReq req = new CreateShareEffectReq(description, collectEffectParams(), null, productIdHex, title, vendorIdHex);
        CloudEffectAPI.getInstance().createShareEffect(req, new OnCloudListener<SaveEffectRes>() {
            @Override
            public void onCloudResponse(SaveEffectRes result) {
                runOnUiThreadSafe(() -> {
                    if (result == null || !BaseEffectRes.isSuccessCode(result.getCode())) {
                        TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                        return;
                    }
                    TipDialog.show(getString(R.string.operation_success), WaitDialog.TYPE.SUCCESS);
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_SHARE_EQ_UPDATED));
                });
            }

            @Override
            public void onCloudError(int code, String msg) {
                runOnUiThreadSafe(() -> TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR));
            }
        });
    }

    // ==================== 工具 / 设备事件 ====================

    private void runOnUiThreadSafe(Runnable runnable) {
        // Posts to the UI thread only while the activity is alive, so a cloud callback that
        // arrives after finish is dropped.
        if (!isFinishing() && !isDestroyed()) {
            runOnUiThread(runnable);
        }
    }

    // 收到 11 / 13 设备事件时关闭页面
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        // Events 11 and 13 close the page. The state is checked again inside the task because the
        // page may have begun finishing between posting and running.
        int what = event.what;
        if (what == 11 || what == 13) {
            runOnUiThreadSafe(() -> {
                if (isFinishing() || isDestroyed()) return;
                finish();
            });
        }
    }
}
