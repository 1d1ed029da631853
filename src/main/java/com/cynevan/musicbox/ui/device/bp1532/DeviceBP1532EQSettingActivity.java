/*
 * Edits a ten-band parametric EQ plus virtual-bass, game-mode and spatial-audio settings for one
 * connected device, previews every change on it live and saves the result to device flash and/or a
 * cloud custom effect. Start-up values come from defaults, then from an optional effect JSON in
 * the intent, and else the three module states are read back from the device. Edits update the
 * shared fields first; the chart and panels redraw from them and debounced sends push them on the
 * device manager's command executor. JSON snapshots of the EQ node and the module nodes, taken at
 * start and after each save or device read, decide what counts as unsaved.
 */
package com.cynevan.musicbox.ui.device.bp1532;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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
import com.cynevan.musicbox.data.api.bean.effect.CreateShareEffectReqV2;
import com.cynevan.musicbox.data.api.bean.effect.EffectItem;
import com.cynevan.musicbox.data.api.bean.effect.EffectParamsV2;
import com.cynevan.musicbox.data.api.bean.effect.SaveCustomEffectReqV2;
import com.cynevan.musicbox.data.api.bean.effect.SaveEffectRes;
import com.cynevan.musicbox.data.api.bean.effect.UpdateCustomEffectReqV2;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.bp1532.Bp1532BleManager;
import com.cynevan.musicbox.ui.device.kt1213.KT1213RowFactory;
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
import com.melnemex.sdk.bp1532.WpBP1532DeviceApi;
import com.melnemex.sdk.bp1532.model.WpBP1532DeviceStatus;
import com.melnemex.sdk.bp1532.model.WpBP1532EqParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * BP1532 设备 EQ 设置页。
 *
 * 与 KT1213 主 tab 形态一致：
 * title + 上一个 tab + 当前 tab 标题 + 下一个 tab + 内容区。
 *
 * 模块沿用 BP1532 原有控件：
 * 0. EQ：BandIndexView / FreqControlView / QControlView / GainValueView / WPFilterTypeView
 *    + GainControlView + 全局增益 seekbar + CustomLineChartView
 * 1. 虚拟低音：开关 + 频率 + 密集度
 * 2. 游戏模式：开关 + 3 档位胶囊
 * 3. 空间 3D：开关 + 密集度
 *
 * 拖动节流：发送走 commandExecutor，UI 数据立即更新。
 */
public class DeviceBP1532EQSettingActivity extends BaseActivity implements GainControlView.OnGainChangeListener, SeekBar.OnSeekBarChangeListener {
  private static final String TAG = "DeviceBP1532EQSetting";
  /**
   * Every per-band array, view band count and array copy in this class uses this length, so all of
   * them must change together.
   */
  private static final int BAND_COUNT = 10;

  private static final int MODULE_EQ = 0;
  private static final int MODULE_VB = 1;
  private static final int MODULE_GAME = 2;
  private static final int MODULE_SPATIAL = 3;
  private static final int MODULE_COUNT = 4;

  /**
   * Range and step of the global gain seekbar: -12 to +12 dB in 0.1 dB steps gives 240 seekbar
   * positions (see gainCount).
   */
  private static final float GAIN_MIN = -12f;
  private static final float GAIN_MAX = 12f;
  private static final float GAIN_STEP = 0.1f;

  /**
   * Virtual-bass frequency bounds in Hz, used both for the stepper slider and for clamping values
   * read back from snapshots or the device.
   */
  private static final double VB_FREQ_MIN = 30d;
  private static final double VB_FREQ_MAX = 300d;
  /**
   * Density bounds in percent, shared by the virtual-bass and spatial density sliders and by every
   * clamp of those values.
   */
  private static final double DENSITY_MIN = 0d;
  private static final double DENSITY_MAX = 100d;

  /**
   * Delay used by the EQ, virtual-bass and spatial sends: each new change cancels the pending send
   * and restarts this wait, so a drag ends in one write 300 ms after the last move.
   */
  private static final long SEND_DEBOUNCE_MS = 300;
  /**
   * Sample rate in Hz passed to the biquad design and the frequency-response evaluation when
   * drawing the curve.
   */
  private static final int FS = 96000;

  private final Gson gson = new Gson();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  // ==================== Intent param ====================
  private int eq_id = 0;
  /**
   * Preset slot on the device; it is passed through clampSlot before any write and replaced by the
   * saved slot after a successful save.
   */
  private int eq_index = 0;
  /**
   * Origin of the effect: 2 is a custom effect (eq_id above 0 marks one already in the cloud), 3
   * and 4 show the share info block, and 1 or 2 with isAlreadySelected false counts as unsaved.
   */
  private int eq_source = 1;
  private String eq_name_cn = "";
  private String eq_name_en = "";
  /**
   * False means the effect was opened without being applied yet, so for sources 1 and 2 leaving
   * the page asks to save even when nothing was edited.
   */
  private boolean isAlreadySelected = true;

  // ==================== EQ ====================
  private final float[] freqs = new float[BAND_COUNT];
  /**
   * Per-band gains in dB; GainControlView, GainValueView, the chart and every send read this
   * array, and onGainChanged is its main writer.
   */
  private final float[] gains = new float[BAND_COUNT];
  private final float[] qs = new float[BAND_COUNT];
  private final int[] filterTypes = new int[BAND_COUNT];
  /**
   * Global gain offset in dB, driven by the seekbar; it is sent with the EQ, stored as the EQ
   * node's offset and added to the drawn curve.
   */
  private double dacOffset = 0d;

  // ==================== 三模块 ====================
  private int vbEnable = 0;
  /**
   * Module values are kept as ints: enable flags are 0 or 1, vbFreq is in Hz within 30 to 300,
   * densities are percent within 0 to 100.
   */
  private int vbFreq = 100;
  private int vbDensity = 35;

  private int gameEnable = 0;
  /** 0=Low 1=Mid 2=High */
  private int gameLevel = 1;

  /**
   * Spatial module state, stored in the cloud under the surround-reverb node.
   */
  private int spatialEnable = 0;
  private int spatialDensity = 50;

  /**
   * True when the intent's effect already held module parameters; if false, initView reads the
   * module state from the device instead.
   */
  private boolean hasCloudModuleParams = false;

  // ==================== Tab 切换 ====================
  private final View[] panels = new View[MODULE_COUNT];
  private TextView tabTitle, tabPrev, tabNext;
  private FrameLayout moduleContainer;
  private int currentModule = MODULE_EQ;

  // ==================== EQ panel views ====================
  private FreqControlView freqControlView;
  private QControlView qControlView;
  private GainValueView gainValueView;
  private WPFilterTypeView filterValueView;
  private GainControlView gainControlView;
  private SeekBar globalGainSeekbar;
  private TextView tvGainValue;
  private CustomLineChartView lineChart;

  // ==================== VB panel refs ====================
  private View vbSwitchRow;
  /**
   * Stepper rows and the slider rows built right after them; both views of a pair are enabled and
   * dimmed together.
   */
  private KT1213RowFactory.StepperRow vbFreqRow;
  private View vbFreqSliderRow;
  private KT1213RowFactory.StepperRow vbDensityRow;
  private View vbDensitySliderRow;

  // ==================== Game panel refs ====================
  private View gameSwitchRow;
  private View gameLevelRow;
  private TextView[] gameLevelButtons;

  // ==================== Spatial panel refs ====================
  private View spatialSwitchRow;
  private KT1213RowFactory.StepperRow spatialDensityRow;
  private View spatialDensitySliderRow;

  // ==================== 底部按钮 ====================
  private ShapeButton btnSave;
  private boolean isSaving = false;
  /**
   * Number of seekbar positions: round((12 - -12) / 0.1) = 240, so progress 0 is -12 dB, 120 is 0
   * dB and 240 is +12 dB.
   */
  private final int gainCount = Math.round((GAIN_MAX - GAIN_MIN) / GAIN_STEP);

  // ==================== 脏状态 ====================
  private String initialEqSnapshot;
  private String initialModuleSnapshot;

  // ==================== 拖动节流 ====================
  private Runnable pendingEqSend;
  private Runnable pendingVbSend;
  private Runnable pendingSpatialSend;

  /** 防止 share dialog 被多次打开 */
  private boolean shareDialogShowing = false;

  @Override
  public int getLayoutID() {
    return R.layout.device_bp1532_eq_setting_activity;
  }

  @Override
  protected boolean isDeviceScoped() {
    return true;
  }

  @Override
  public void initData() {

  }

  @Override
  public void initView() {
    // 提前解析 intent + effect_json，驱动分享区渲染
    Intent intent = getIntent();
    eq_id = intent.getIntExtra("eq_id", 0);
    eq_index = intent.getIntExtra("eq_index", 0);
    eq_source = intent.getIntExtra("eq_source", 1);
    eq_name_cn = intent.getStringExtra("eq_name_cn");
    eq_name_en = intent.getStringExtra("eq_name_en");
    isAlreadySelected = intent.getBooleanExtra("is_already_selected", true);
    String effectJson = intent.getStringExtra("effect_json");
    // Defaults are loaded first so the arrays hold valid values when no effect JSON is passed or
    // it parses to null.
    initDefaultParams();
    EffectItem effectItem = null;
    if (effectJson != null && !effectJson.isEmpty()) {
      effectItem = gson.fromJson(effectJson, EffectItem.class);
      if (effectItem != null) {
        restoreFromEffectItem(effectItem);
      }
    }

    // Runs before the views below because it only needs the parsed effect item and the eq_source
    // value.
    setupShareInfoSection(effectItem);

    boolean isChineseLang = LanguageManager.isChineseLang();
    titleBar = findViewById(R.id.titlebar);
    titleBar.setRightIcon(R.drawable.ic_share);
    // Falls back to the other language's name when the preferred one is null or empty, and finally
    // to an empty title.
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
        if (ClicksUtil.isFastClick()) {
          return;
        }
        shareEffectToOnline();
      }
    });

    tabTitle = findViewById(R.id.bp1532_tab_title);
    tabPrev = findViewById(R.id.bp1532_tab_prev);
    tabNext = findViewById(R.id.bp1532_tab_next);
    // Tab arrows pass out-of-range indexes on purpose; switchModule wraps them so the tabs cycle.
    tabPrev.setOnClickListener(v -> switchModule(currentModule - 1));
    tabNext.setOnClickListener(v -> switchModule(currentModule + 1));

    moduleContainer = findViewById(R.id.bp1532_module_container);
    buildPanels();
    switchModule(MODULE_EQ);

    btnSave = findViewById(R.id.save_eq_btn);
    btnSave.setBackgroundResource(R.drawable.rounded_button_background_solid);
    btnSave.setOnClickListener(v -> saveClick());
    // The baseline is taken from the restored or default values, so entering the page by itself
    // never marks the effect as modified.
    refreshSnapshot();
    EventBus.getDefault().register(this);

    // 进入页面立即预览（EQ / 三模块同步推送）
    sendEqToDevice();
    sendVirtualBass();
    sendSpatialAudio();
    sendGameModeNow();

    // effect_json 未携带模块参数时，从设备拉取模块状态
    if (!hasCloudModuleParams) {
      refreshModulesFromDevice();
    }
  }

  /**
   * Shows author, date and description only for shared effects (source 3 or 4) and hides the block
   * for all other sources.
   */
  private void setupShareInfoSection(EffectItem effectItem) {
    View shareInfoLayout = findViewById(R.id.share_eq_setting_info);
    if (eq_source != 3 && eq_source != 4) {
      shareInfoLayout.setVisibility(View.GONE);
      return;
    }

    shareInfoLayout.setVisibility(View.VISIBLE);
    TextView tvAuthor = findViewById(R.id.share_eq_setting_author);
    TextView tvTime = findViewById(R.id.share_eq_setting_time);
    TextView tvDescription = findViewById(R.id.share_eq_setting_description);

    String authorName = "";
    // The nickname is read from the user info map and turned into text with String.valueOf, so a
    // non-string value still shows.
    if (effectItem != null
        && effectItem.getUserInfo() != null
        && effectItem.getUserInfo().get("nickName") != null) {
      authorName = String.valueOf(effectItem.getUserInfo().get("nickName"));
    }
    tvAuthor.setText(getString(R.string.author_name) + authorName);

    String createTime = effectItem == null ? null : effectItem.getCreateTime();
    // Keeps only the text before the first space of the create time, e.g. a date-time string "day
    // time" shows just "day".
    tvTime.setText(createTime != null ? createTime.split(" ")[0] : "");

    String description = effectItem == null ? null : effectItem.getDescription();
    // An empty or missing description hides its view instead of leaving a blank line.
    if (description != null && !description.isEmpty()) {
      tvDescription.setText(description);
    } else {
      tvDescription.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
    mainHandler.removeCallbacksAndMessages(null);
  }

  /**
   * 用 BP1532AuditionHelper 的默认参数初始化 freq / gain / Q / 滤波器类型数组。
   */
  private void initDefaultParams() {
    // Copies the helper's default band arrays element by element so the final field arrays are
    // never swapped for other instances that the views already hold.
    BP1532AuditionHelper.Params params = BP1532AuditionHelper.defaultParams();
    System.arraycopy(params.freqs, 0, freqs, 0, BAND_COUNT);
    System.arraycopy(params.gains, 0, gains, 0, BAND_COUNT);
    System.arraycopy(params.qs, 0, qs, 0, BAND_COUNT);
    System.arraycopy(params.filterTypes, 0, filterTypes, 0, BAND_COUNT);
  }

  private void restoreFromEffectItem(EffectItem item) {
    // The helper turns the cloud effect into a Params object; applyParamsToFields then overwrites
    // every band and module field, including hasCloudModuleParams.
    applyParamsToFields(BP1532AuditionHelper.paramsFromEffectItem(item));
  }

  /**
   * Copies into the existing arrays rather than reassigning them, because the panels and dialogs
   * keep references to these arrays.
   */
  private void applyParamsToFields(BP1532AuditionHelper.Params params) {
    System.arraycopy(params.freqs, 0, freqs, 0, BAND_COUNT);
    System.arraycopy(params.gains, 0, gains, 0, BAND_COUNT);
    System.arraycopy(params.qs, 0, qs, 0, BAND_COUNT);
    System.arraycopy(params.filterTypes, 0, filterTypes, 0, BAND_COUNT);
    dacOffset = params.dacOffset;
    vbEnable = params.vbEnable;
    vbFreq = params.vbFreq;
    vbDensity = params.vbDensity;
    gameEnable = params.gameEnable;
    gameLevel = params.gameLevel;
    spatialEnable = params.spatialEnable;
    spatialDensity = params.spatialDensity;
    hasCloudModuleParams = params.hasCloudModuleParams;
  }

  private int clampInt(int v, int min, int max) {
    // Clamps v into [min, max], e.g. clampInt(350, 30, 300) returns 300 and clampInt(-1, 0, 2)
    // returns 0.
    return Math.max(min, Math.min(max, v));
  }

  private int clampSlot(int slot) {
    // Every device write and every saved slot goes through this helper, so the slot range rule
    // lives in one place.
    return BP1532AuditionHelper.clampSlot(slot);
  }

  // ==================== 构建 / 切换面板 ====================

  private void buildPanels() {
    // The three module panels share one list layout and are filled by the row factory, while the
    // EQ panel has its own layout with the band table and chart.
    LayoutInflater inflater = LayoutInflater.from(this);
    panels[MODULE_EQ] = inflater.inflate(R.layout.device_bp1532_panel_eq, moduleContainer, false);
    panels[MODULE_VB] = inflater.inflate(R.layout.device_kt1213_panel_list, moduleContainer, false);
    panels[MODULE_GAME] = inflater.inflate(R.layout.device_kt1213_panel_list, moduleContainer, false);
    panels[MODULE_SPATIAL] = inflater.inflate(R.layout.device_kt1213_panel_list, moduleContainer, false);
    // All panels start hidden and are attached to the container; switchModule then makes exactly
    // one visible.
    for (View p : panels) {
      p.setVisibility(View.GONE);
      moduleContainer.addView(p);
    }
    buildEqPanel(panels[MODULE_EQ]);
    buildVirtualBassPanel(panels[MODULE_VB].findViewById(R.id.kt1213_panel_container));
    buildGamePanel(panels[MODULE_GAME].findViewById(R.id.kt1213_panel_container));
    buildSpatialPanel(panels[MODULE_SPATIAL].findViewById(R.id.kt1213_panel_container));
  }

  private void switchModule(int target) {
    // Wraps any index into 0..3 even when negative: target -1 gives ((-1 % 4) + 4) % 4 = 3
    // (spatial) and target 4 gives 0 (EQ).
    int idx = ((target % MODULE_COUNT) + MODULE_COUNT) % MODULE_COUNT;
    currentModule = idx;
    int[] titleRes = {
        R.string.bp1532_module_eq,
        R.string.bp1532_module_virtual_bass,
        R.string.bp1532_module_game,
        R.string.bp1532_module_spatial,
    };
    tabTitle.setText(titleRes[currentModule]);
    // The side tabs show the neighbours in the same ring, e.g. on EQ (0) prev is spatial (3) and
    // next is virtual bass (1).
    int prevIdx = ((currentModule - 1 + MODULE_COUNT) % MODULE_COUNT);
    int nextIdx = (currentModule + 1) % MODULE_COUNT;
    tabPrev.setText(getString(titleRes[prevIdx]));
    tabNext.setText(getString(titleRes[nextIdx]));
    for (int i = 0; i < MODULE_COUNT; i++) {
      panels[i].setVisibility(i == currentModule ? View.VISIBLE : View.GONE);
    }
    // The curve is redrawn whenever the EQ tab becomes visible so it reflects changes made while
    // another tab was shown.
    if (currentModule == MODULE_EQ) {
      updateChartData();
    }
  }

  // ==================== EQ panel ====================

  private void buildEqPanel(View root) {
    freqControlView = root.findViewById(R.id.view_freq_control);
    qControlView = root.findViewById(R.id.view_q_control);
    gainValueView = root.findViewById(R.id.view_gain_value);
    filterValueView = root.findViewById(R.id.view_filter_value);
    gainControlView = new GainControlView(this);
    globalGainSeekbar = root.findViewById(R.id.sb_global_gain);
    tvGainValue = root.findViewById(R.id.tv_gain_value);
    lineChart = root.findViewById(R.id.custom_eq_chart);
    lineChart.setBackgroundResource(R.drawable.round_back_8dp);

    TextView tvGainMin = root.findViewById(R.id.tv_gain_min);
    TextView tvGainMax = root.findViewById(R.id.tv_gain_max);
    tvGainMin.setText(formatGain(GAIN_MIN, false));
    tvGainMax.setText(formatGain(GAIN_MAX, false));

    globalGainSeekbar.setMax(gainCount);
    // Filter type views are set up from the current filterTypes before the listeners below are
    // attached.
    filterValueView.initTypes(this, BAND_COUNT, filterTypes);
    freqControlView.setOnBandCellClickListener(this::showEqEditDialog);
    qControlView.setOnBandCellClickListener(this::showEqEditDialog);
    gainValueView.setOnBandCellClickListener(this::showEqEditDialog);
    filterValueView.setOnBandCellClickListener(this::showEqEditDialog);
    // Tapping the gain values or the gain label opens the edit dialog with index -1, while the
    // freq, Q and filter labels open it on band 0.
    gainValueView.setOnClickListener(v -> showEqEditDialog(-1));
    root.findViewById(R.id.label_gain).setOnClickListener(v -> showEqEditDialog(-1));
    root.findViewById(R.id.label_freq).setOnClickListener(v -> showEqEditDialog(0));
    root.findViewById(R.id.label_q).setOnClickListener(v -> showEqEditDialog(0));
    root.findViewById(R.id.label_filter).setOnClickListener(v -> showEqEditDialog(0));

    gainControlView.setOnGainChangeListener(this);
    globalGainSeekbar.setOnSeekBarChangeListener(this);

    freqControlView.setBandCount(BAND_COUNT);
    gainControlView.setBandCount(BAND_COUNT);
    qControlView.setBandCount(BAND_COUNT);
    gainValueView.setBandCount(BAND_COUNT);
    BandIndexView bandIndexView = root.findViewById(R.id.view_band_index);
    bandIndexView.setBandCount(BAND_COUNT);
    EQHorizontalScrollView eqHsv = root.findViewById(R.id.eq_hsv);
    // Binds the horizontal scroll and its indicator to the five table columns so they scroll and
    // size together.
    EQTableUtils.bindTable(
        eqHsv,
        root.findViewById(R.id.eq_scroll_indicator),
        root.findViewById(R.id.eq_scroll_thumb),
        BAND_COUNT,
        new EQTableUtils.EQColumnResizable[]{bandIndexView, freqControlView, qControlView, gainValueView,
            filterValueView});

    freqControlView.setFreqs(freqs);
    gainControlView.setGains(gains);
    qControlView.setQs(qs);
    gainValueView.setGains(gains);
    filterValueView.setTypeValues(filterTypes);

    // Maps the stored offset to a seekbar position, e.g. dacOffset 3.0 gives round(15 / 0.1) =
    // 150, then clamps to 0..240 so an out-of-range cloud offset cannot overflow the bar.
    int progress = Math.round((float) (dacOffset - GAIN_MIN) / GAIN_STEP);
    globalGainSeekbar.setProgress(clampInt(progress, 0, gainCount));
    updateGainValueLabel();

    updateChartData();
  }

  private String formatGain(float db, boolean withUnit) {
    // Adds a plus sign only for positive values and uses Locale.US for a dot decimal: 3.0 gives
    // "+3.0dB", -12 gives "-12.0" without unit, 0 gives "0.0".
    String sign = db > 0 ? "+" : "";
    String val = String.format(Locale.US, "%.1f", db);
    return sign + val + (withUnit ? "dB" : "");
  }

  private void updateGainValueLabel() {
    // Guarded because this can be called before the EQ panel has looked up the label.
    if (tvGainValue != null) {
      tvGainValue.setText(formatGain((float) dacOffset, true));
    }
  }

  // ==================== 虚拟低音 panel ====================

  private void buildVirtualBassPanel(LinearLayout container) {
    // The switch callback checks the stepper rows for null because the switch is built before
    // those rows exist; after build every reference is set.
    vbSwitchRow = KT1213RowFactory.addSwitchRow(this, container, getString(R.string.bp1532_module_virtual_bass),
        vbEnable == 1, on -> {
          vbEnable = on ? 1 : 0;
          updateModuleControlsEnabled(on, vbFreqRow != null ? vbFreqRow.view : null, vbFreqSliderRow,
              vbDensityRow != null ? vbDensityRow.view : null, vbDensitySliderRow);
          sendVirtualBass();
        });

    vbFreqRow = KT1213RowFactory.addStepperSliderRow(this, container, getString(R.string.freq),
        vbFreq, VB_FREQ_MIN, VB_FREQ_MAX, 1.0, "Hz",
        v -> { vbFreq = (int) v; sendVirtualBass(); });
    // The container's last child after the stepper call is kept as the slider row, so it can be
    // enabled and dimmed together with the stepper.
    vbFreqSliderRow = container.getChildAt(container.getChildCount() - 1);

    vbDensityRow = KT1213RowFactory.addStepperSliderRow(this, container, getString(R.string.bp1532_density),
        vbDensity, DENSITY_MIN, DENSITY_MAX, 1.0, "%",
        v -> { vbDensity = (int) v; sendVirtualBass(); });
    vbDensitySliderRow = container.getChildAt(container.getChildCount() - 1);

    // Applies the initial enabled state so disabled modules start dimmed and untouchable.
    updateModuleControlsEnabled(vbEnable == 1, vbFreqRow.view, vbFreqSliderRow,
        vbDensityRow.view, vbDensitySliderRow);
  }

  // ==================== 游戏模式 panel ====================

  private void buildGamePanel(LinearLayout container) {
    gameSwitchRow = KT1213RowFactory.addSwitchRow(this, container, getString(R.string.bp1532_module_game),
        gameEnable == 1, on -> {
          gameEnable = on ? 1 : 0;
          updateModuleControlsEnabled(on, gameLevelRow);
          sendGameModeNow();
        });

    View levelRow = LayoutInflater.from(this).inflate(R.layout.device_bp1532_row_level, container, false);
    TextView label = levelRow.findViewById(R.id.bp1532_row_label);
    label.setText(getString(R.string.bp1532_game_level));

    // Button order matches gameLevel values: index 0 Low, 1 Mid, 2 High.
    gameLevelButtons = new TextView[]{
        levelRow.findViewById(R.id.bp1532_row_level_low),
        levelRow.findViewById(R.id.bp1532_row_level_mid),
        levelRow.findViewById(R.id.bp1532_row_level_high),
    };
    int[] labelRes = {R.string.bp1532_game_level_low, R.string.bp1532_game_level_mid, R.string.bp1532_game_level_high};
    for (int i = 0; i < gameLevelButtons.length; i++) {
      gameLevelButtons[i].setText(labelRes[i]);
      final int idx = i;
      gameLevelButtons[idx].setOnClickListener(v -> {
        // A tap on the level already selected is ignored, so no repeated game-mode command is
        // sent.
        if (gameLevel == idx) {
          return;
        }
        gameLevel = idx;
        refreshGameLevelCapsules();
        sendGameModeNow();
      });
    }
    container.addView(levelRow);
    gameLevelRow = levelRow;
    refreshGameLevelCapsules();
    updateModuleControlsEnabled(gameEnable == 1, gameLevelRow);
  }

  private void refreshGameLevelCapsules() {
    // The selected capsule gets the selected background and full white text, the others the
    // unselected background and 70% white.
    int active = ContextCompat.getColor(this, R.color.white);
    int inactive = ContextCompat.getColor(this, R.color.white70);
    for (int i = 0; i < gameLevelButtons.length; i++) {
      boolean selected = i == gameLevel;
      gameLevelButtons[i].setBackgroundResource(selected
          ? R.drawable.bg_kt1213_segment_selected
          : R.drawable.bg_kt1213_segment_unselected);
      gameLevelButtons[i].setTextColor(selected ? active : inactive);
    }
  }

  // ==================== 空间 3D panel ====================

  private void buildSpatialPanel(LinearLayout container) {
    spatialSwitchRow = KT1213RowFactory.addSwitchRow(this, container, getString(R.string.bp1532_module_spatial),
        spatialEnable == 1, on -> {
          spatialEnable = on ? 1 : 0;
          updateModuleControlsEnabled(on, spatialDensityRow != null ? spatialDensityRow.view : null,
              spatialDensitySliderRow);
          sendSpatialAudio();
        });
    spatialDensityRow = KT1213RowFactory.addStepperSliderRow(this, container, getString(R.string.bp1532_density),
        spatialDensity, DENSITY_MIN, DENSITY_MAX, 1.0, "%",
        v -> { spatialDensity = (int) v; sendSpatialAudio(); });
    spatialDensitySliderRow = container.getChildAt(container.getChildCount() - 1);
    updateModuleControlsEnabled(spatialEnable == 1, spatialDensityRow.view, spatialDensitySliderRow);
  }

  private void updateModuleControlsEnabled(boolean enabled, View... rows) {
    // Disabled rows are shown at 40% opacity and every child view is disabled too, so sliders and
    // steppers inside ignore touches.
    float alpha = enabled ? 1f : 0.4f;
    for (View row : rows) {
      if (row == null) {
        continue;
      }
      setViewEnabledRecursive(row, enabled);
      row.setAlpha(alpha);
    }
  }

  /**
   * Recurses through the whole view tree because disabling a parent view group does not disable
   * its children.
   */
  private void setViewEnabledRecursive(View view, boolean enabled) {
    view.setEnabled(enabled);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        setViewEnabledRecursive(group.getChildAt(i), enabled);
      }
    }
  }

  // ==================== EQ 编辑弹窗 ====================

  private void showEqEditDialog(int initialIndex) {
    // Converts the table's scroll position to a 0..1 fraction, e.g. content 1200 px wide in a 1000
    // px viewport scrolled 100 px gives 0.5; with no scroll range it stays 0.
    HorizontalScrollView eqHsv = findViewById(R.id.eq_hsv);
    float scrollFraction = 0f;
    if (eqHsv != null) {
      int scrollRange = 0;
      View content = eqHsv.getChildAt(0);
      if (content != null) {
        scrollRange = content.getWidth() - eqHsv.getWidth();
      }
      if (scrollRange > 0) {
        scrollFraction = Math.min(1f, Math.max(0f, (float) eqHsv.getScrollX() / scrollRange));
      }
    }

    // Freqs, Qs and types are copied before onGainChanged runs, because that call starts the
    // debounced send and chart redraw that read all four arrays.
    EQGainEditDialog.OnConfirmAllListener applyListener = (freqsNew, qsNew, gainsNew, filterTypesNew) -> {
      System.arraycopy(freqsNew, 0, this.freqs, 0, BAND_COUNT);
      System.arraycopy(qsNew, 0, this.qs, 0, BAND_COUNT);
      System.arraycopy(filterTypesNew, 0, this.filterTypes, 0, BAND_COUNT);
      freqControlView.setFreqs(this.freqs);
      qControlView.setQs(this.qs);
      filterValueView.setTypeValues(this.filterTypes);
      gainControlView.setGains(gainsNew);
      onGainChanged(gainsNew);
    };
    EQGainEditDialog dialog = new EQGainEditDialog(
        this, BAND_COUNT,
        freqs, qs, gains, filterTypes,
        scrollFraction,
        initialIndex,
        applyListener);
    // The same listener handles live edits and the final confirm, so the device and chart follow
    // the dialog while values change.
    dialog.setOnLiveChangeListener(applyListener::onConfirm);
    dialog.show();
  }

  // ==================== 增益 / 曲线 ====================

  @Override
  public void onGainChanged(float[] data) {
    // Copies the new gains, refreshes the gain table, schedules a debounced EQ send and redraws;
    // it is used by the gain control and by the edit dialog.
    LogUtil.d("BP1532 onGainChanged: " + Arrays.toString(data));
    System.arraycopy(data, 0, this.gains, 0, BAND_COUNT);
    gainValueView.setGains(data);
    sendEqToDevice();
    updateChartData();
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // While dragging, only the offset field, its label and the chart change; the device write
    // waits for onStopTrackingTouch.
    if (seekBar.getId() == R.id.sb_global_gain) {
      dacOffset = GAIN_MIN + progress * GAIN_STEP;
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
      // On release the offset is recomputed from the final position and sent rounded to whole dB:
      // position 125 gives 0.5 dB, sent as 1.
      dacOffset = GAIN_MIN + seekBar.getProgress() * GAIN_STEP;
      commandExecutor().execute(() -> {
        WpBP1532DeviceApi api = getApi();
        if (api == null) {
          return;
        }
        api.setEqGain((int) Math.round(dacOffset), new BP1532DeviceCallbackAdapter());
      });
      updateChartData();
    }
  }

  /**
   * Builds the curve the user sees: one biquad per band from the arrays, their combined response
   * sampled at 1000 log-spaced points, plus the global offset read from the seekbar position.
   */
  private void updateChartData() {
    float offsetDb = GAIN_MIN + globalGainSeekbar.getProgress() * GAIN_STEP;
    float[] freqPoints = generateFrequencyPoints(20, 20000, 1000);
    float[] gainValues = new float[freqPoints.length];

    List<Coeff> poleZeros = new ArrayList<>();
    for (int i = 0; i < BAND_COUNT; i++) {
      BiquadDesign.setCurrentSchemeType("BP1532");
      // Gain and frequency are rounded to whole numbers for the design, so the drawn curve ignores
      // fractions such as 2.4 dB versus 2.0 dB.
      Coeff eqCoeff = BiquadDesign.getSectionsMatrixWithGain(
          Math.round(gains[i]), Math.round(freqs[i]), qs[i], filterTypes[i], false, FS);
      poleZeros.add(eqCoeff);
    }

    double[] eqDrawH = FrequencyResponse.getFreqzn(poleZeros, FS, freqPoints);
    for (int i = 0; i < freqPoints.length; i++) {
      // The offset is added flat to every point, e.g. a band response of 4.5 dB with the seekbar
      // at 150 (+3 dB) is drawn at 7.5 dB.
      gainValues[i] = (float) eqDrawH[i] + offsetDb;
    }
    lineChart.updateWithCombinedCurve(freqPoints, gainValues);
  }

  /**
   * Spaces points evenly in log10: for 20 to 20000 Hz with 1000 points the step is 3/999 decade,
   * the first point is 20 Hz and the last 20000 Hz; count must be at least 2 because the step
   * divides by count - 1.
   */
  private float[] generateFrequencyPoints(float startFreq, float endFreq, int count) {
    float[] freqs = new float[count];
    float logStart = (float) Math.log10(startFreq);
    float logEnd = (float) Math.log10(endFreq);
    float step = (logEnd - logStart) / (count - 1);
    for (int i = 0; i < count; i++) {
      freqs[i] = (float) Math.pow(10, logStart + i * step);
    }
    return freqs;
  }

  // ==================== 命令执行辅助 ====================

  private ExecutorService commandExecutor() {
    // All device writes go through this executor, which keeps commands off the main thread and
    // lets each command finish before the next starts.
    return Bp1532BleManager.getInstance().getCommandExecutor();
  }

  /**
   * May return null when no device is connected; every caller checks this and then skips the
   * command.
   */
  private WpBP1532DeviceApi getApi() {
    return Bp1532BleManager.getInstance().getApi();
  }

  // ==================== 推送到设备 ====================

  private void sendEqToDevice() {
    // Removing the previous runnable before posting the new one is what turns a burst of changes
    // into a single send.
    if (pendingEqSend != null) {
      mainHandler.removeCallbacks(pendingEqSend);
    }
    // The fields are read when the task runs on the executor, not when it is posted, so the latest
    // values are sent.
    pendingEqSend = () -> commandExecutor().execute(this::performSendEqToDevice);
    mainHandler.postDelayed(pendingEqSend, SEND_DEBOUNCE_MS);
  }

  private void performSendEqToDevice() {
    WpBP1532DeviceApi api = getApi();
    if (api == null) {
      return;
    }
    // Sends the band parameters and offset to the slot from eq_index, clamped first.
    BP1532AuditionHelper.sendEq(api, clampSlot(eq_index), buildDeviceEqParams(), dacOffset,
        new BP1532DeviceCallbackAdapter());
  }

  private void sendVirtualBass() {
    if (pendingVbSend != null) {
      mainHandler.removeCallbacks(pendingVbSend);
    }
    pendingVbSend = () -> commandExecutor().execute(() -> {
      WpBP1532DeviceApi api = getApi();
      if (api == null) {
        return;
      }
      BP1532AuditionHelper.sendVirtualBass(api, vbEnable, vbFreq, vbDensity, new BP1532DeviceCallbackAdapter());
    });
    mainHandler.postDelayed(pendingVbSend, SEND_DEBOUNCE_MS);
  }

  private void sendSpatialAudio() {
    if (pendingSpatialSend != null) {
      mainHandler.removeCallbacks(pendingSpatialSend);
    }
    pendingSpatialSend = () -> commandExecutor().execute(() -> {
      WpBP1532DeviceApi api = getApi();
      if (api == null) {
        return;
      }
      BP1532AuditionHelper.sendSpatialAudio(api, spatialEnable, spatialDensity, new BP1532DeviceCallbackAdapter());
    });
    mainHandler.postDelayed(pendingSpatialSend, SEND_DEBOUNCE_MS);
  }

  private void sendGameModeNow() {
    // Game mode has only discrete taps, so it is queued at once without debounce.
    commandExecutor().execute(() -> {
      WpBP1532DeviceApi api = getApi();
      if (api == null) {
        return;
      }
      BP1532AuditionHelper.sendGameMode(api, gameLevel, gameEnable, new BP1532DeviceCallbackAdapter());
    });
  }

  private WpBP1532EqParams buildDeviceEqParams() {
    return BP1532AuditionHelper.buildDeviceEqParams(freqs, gains, qs, filterTypes);
  }

  // ==================== 构造保存参数 ====================

  private EffectParamsV2 collectEffectParams() {
    // Builds the full effect for cloud save, update and share: EQ node with offset plus the three
    // module nodes.
    EffectParamsV2 eff = new EffectParamsV2();
    eff.eqParams = buildEqNode();

    EffectParamsV2.VirtualBass vb = new EffectParamsV2.VirtualBass();
    vb.enable = vbEnable;
    vb.freq = (double) vbFreq;
    vb.density = (double) vbDensity;
    eff.virtualBassParams = vb;

    EffectParamsV2.SurroundRever sr = new EffectParamsV2.SurroundRever();
    sr.enable = spatialEnable;
    sr.value = (double) spatialDensity;
    eff.surroundReverParams = sr;

    EffectParamsV2.Game gm = new EffectParamsV2.Game();
    gm.enable = gameEnable;
    gm.value = gameLevel;
    eff.gameParams = gm;

    return eff;
  }

  private EffectParamsV2.Eq buildEqNode() {
    EffectParamsV2.Eq eq = new EffectParamsV2.Eq();
    // Frequencies are rounded to whole Hz and filter types converted to the cloud encoding, so the
    // snapshot and saved JSON hold that form.
    eq.freqs = new ArrayList<>(BAND_COUNT);
    eq.gains = new ArrayList<>(BAND_COUNT);
    eq.qs = new ArrayList<>(BAND_COUNT);
    eq.filterTypes = new ArrayList<>(BAND_COUNT);
    for (int i = 0; i < BAND_COUNT; i++) {
      eq.freqs.add((double) Math.round(freqs[i]));
      eq.gains.add((double) gains[i]);
      eq.qs.add((double) qs[i]);
      eq.filterTypes.add(BP1532AuditionHelper.bp1532FilterTypeToCloud(filterTypes[i]));
    }
    eq.offset = dacOffset;
    return eq;
  }

  /** 三个音效模块节点（VB / Spatial / Game）—— baseline 对比用；与 EQ 节点分开存。 */
  private EffectParamsV2 buildModuleNodes() {
    EffectParamsV2 mod = new EffectParamsV2();
    EffectParamsV2.VirtualBass vb = new EffectParamsV2.VirtualBass();
    vb.enable = vbEnable;
    vb.freq = (double) vbFreq;
    vb.density = (double) vbDensity;
    mod.virtualBassParams = vb;

    EffectParamsV2.SurroundRever sr = new EffectParamsV2.SurroundRever();
    sr.enable = spatialEnable;
    sr.value = (double) spatialDensity;
    mod.surroundReverParams = sr;

    EffectParamsV2.Game gm = new EffectParamsV2.Game();
    gm.enable = gameEnable;
    gm.value = gameLevel;
    mod.gameParams = gm;

    return mod;
  }

  // ==================== 脏状态判断 ====================

  private void refreshSnapshot() {
    // Sets the baseline used to detect edits and to restore values when the user discards them.
    initialEqSnapshot = gson.toJson(buildEqNode());
    initialModuleSnapshot = gson.toJson(buildModuleNodes());
  }

  private boolean isParamsModified() {
    // Compares JSON text, so any change of field value or order in the built nodes counts as a
    // modification.
    return isEqModified() || !Objects.equals(initialModuleSnapshot, gson.toJson(buildModuleNodes()));
  }

  private boolean isEqModified() {
    return !Objects.equals(initialEqSnapshot, gson.toJson(buildEqNode()));
  }

  private boolean hasUnsavedChanges() {
    // Also true when a source 1 or 2 effect has not been applied yet, even with no edits.
    return isParamsModified()
        || ((eq_source == 1 || eq_source == 2)
            && !isAlreadySelected);
  }

  // ==================== 返回 / 未保存处理 ====================

  private void handleBackTapped() {
    // With nothing to keep the page closes at once; otherwise the dialog offers to save as a new
    // custom effect, to discard and go back, or to stay.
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
      .setOkButton((dialog, v) -> {
        showAddCustomDialog();
        // Returning false lets each dialog button close the dialog after its action.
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
    // Routes the system back key through the same unsaved-changes check as the title bar's back
    // button.
    handleBackTapped();
  }

  private void discardChangesAndPop() {
    // Fields are rolled back first, then one executor task writes EQ and all three modules
    // directly, skipping the debounce, and closes the page after the writes are issued.
    restoreInitialSnapshots();
    commandExecutor().execute(() -> {
      performSendEqToDevice();
      WpBP1532DeviceApi api = getApi();
      if (api != null) {
        BP1532DeviceCallbackAdapter callback = new BP1532DeviceCallbackAdapter();
        BP1532AuditionHelper.sendVirtualBass(api, vbEnable, vbFreq, vbDensity, callback);
        BP1532AuditionHelper.sendSpatialAudio(api, spatialEnable, spatialDensity, callback);
        BP1532AuditionHelper.sendGameMode(api, gameLevel, gameEnable, callback);
      }
      runOnUiThreadSafe(this::finish);
    });
  }

  private void applyEqNode(EffectParamsV2.Eq eq) {
    // Starts from the current values so that whatever the helper does not overwrite from the node
    // keeps its present value; the result is copied back into the field arrays.
    BP1532AuditionHelper.Params params = new BP1532AuditionHelper.Params();
    System.arraycopy(freqs, 0, params.freqs, 0, BAND_COUNT);
    System.arraycopy(gains, 0, params.gains, 0, BAND_COUNT);
    System.arraycopy(qs, 0, params.qs, 0, BAND_COUNT);
    System.arraycopy(filterTypes, 0, params.filterTypes, 0, BAND_COUNT);
    params.dacOffset = dacOffset;
    BP1532AuditionHelper.applyEqNode(params, eq);
    System.arraycopy(params.freqs, 0, this.freqs, 0, BAND_COUNT);
    System.arraycopy(params.gains, 0, this.gains, 0, BAND_COUNT);
    System.arraycopy(params.qs, 0, this.qs, 0, BAND_COUNT);
    System.arraycopy(params.filterTypes, 0, this.filterTypes, 0, BAND_COUNT);
    dacOffset = params.dacOffset;
  }

  /**
   * 把 EQ + 三模块参数回滚到 baseline（{@link #initialEqSnapshot} / {@link #initialModuleSnapshot}）。
   */
  private void restoreInitialSnapshots() {
    // Each module field keeps its current value when the snapshot has null for it, and restored
    // values are clamped to the same ranges as the sliders and levels.
    EffectParamsV2.Eq eq = gson.fromJson(initialEqSnapshot, EffectParamsV2.Eq.class);
    if (eq != null) {
      applyEqNode(eq);
    }
    EffectParamsV2 mods = gson.fromJson(initialModuleSnapshot, EffectParamsV2.class);
    if (mods != null) {
      if (mods.virtualBassParams != null) {
        EffectParamsV2.VirtualBass vb = mods.virtualBassParams;
        vbEnable = vb.enable != null ? vb.enable.intValue() : vbEnable;
        vbFreq = vb.freq != null ? clampInt(vb.freq.intValue(), (int) VB_FREQ_MIN, (int) VB_FREQ_MAX) : vbFreq;
        vbDensity = vb.density != null ? clampInt(vb.density.intValue(), (int) DENSITY_MIN, (int) DENSITY_MAX) : vbDensity;
      }
      if (mods.gameParams != null) {
        EffectParamsV2.Game gm = mods.gameParams;
        gameEnable = gm.enable != null ? gm.enable.intValue() : gameEnable;
        gameLevel = gm.value != null ? clampInt(gm.value.intValue(), 0, 2) : gameLevel;
      }
      if (mods.surroundReverParams != null) {
        EffectParamsV2.SurroundRever sr = mods.surroundReverParams;
        spatialEnable = sr.enable != null ? sr.enable.intValue() : spatialEnable;
        spatialDensity = sr.value != null ? clampInt(sr.value.intValue(), (int) DENSITY_MIN, (int) DENSITY_MAX) : spatialDensity;
      }

    }
  }

  // ==================== 保存 ====================

  private void saveClick() {
    // Checks the connection first so no dialog opens without a device.
    WpBP1532DeviceApi api = getApi();
    if (api == null) {
      TipDialog.show(getString(R.string.error_device_not_connected), WaitDialog.TYPE.ERROR);
      return;
    }

    // A custom effect without a cloud id must be created first, so it goes straight to naming a
    // new custom effect.
    if (eq_source == 2 && eq_id <= 0) {
      showAddCustomDialog();
      return;
    }
    // Without edits, the values are already on the device from the preview sends, so only a flash
    // save of the current slot is needed.
    if (!isParamsModified()) {
      performSaveToDevice(clampSlot(eq_index));
      return;
    }
    showSaveLocationDialog();
  }

  private void showSaveLocationDialog() {
    // Only custom effects (source 2) can be overwritten; any other source is always saved as a new
    // custom effect.
    if (eq_source != 2) {
      showAddCustomDialog();
      return;
    }

    String[] menuItems = {
        getString(R.string.device_eq_save_choose_device),
        getString(R.string.kt1213_save_new_custom),
    };
    BottomMenu.show(
        getString(R.string.device_eq_save_choose_title),
        getString(R.string.deivce_eq_save_choose_content),
        menuItems)
      .setTitleTextInfo(new TextInfo().setFontColor(getColor(R.color.black)))
      .setMenuTextInfo(new TextInfo().setFontColor(getColor(R.color.black60)))
      .setCancelTextInfo(new TextInfo().setFontColor(getColor(R.color.link_text_color)))
      .setOnMenuItemClickListener((dialog, text, which) -> {
        if (which == 0) {
          performSaveToDevice(clampSlot(eq_index));
          // Overwriting on the device also updates the cloud copy when the effect already has a
          // cloud id.
          if (eq_id > 0) {
            syncCustomEffectToCloud();
          }
        } else if (which == 1) {
          showAddCustomDialog();
        }
        return false;
      })
      .setCancelButton(getString(R.string.cancel), (OnBottomMenuButtonClickListener<BottomMenu>) (dialog, v) -> false);
  }

  /**
   * Result of a device flash save, always delivered on the main thread.
   */
  private interface DeviceSaveCallback {
    void onResult(boolean success);
  }

  private void performSaveToDevice(int targetSlot) {
    // Ignores a new save while one is running; the flag is reset in the callback on the main
    // thread.
    if (isSaving) {
      return;
    }
    isSaving = true;
    saveAllToDeviceFlash(success -> {
      isSaving = false;
      if (success) {
        // After success the saved slot becomes current and audition slot, the baseline is retaken,
        // and other screens are told through EventBus that stored data changed.
        eq_index = targetSlot;
        AppManager.getInstance().setCurrentEQTag(targetSlot);
        AppManager.getInstance().setAuditionEQTag(targetSlot);
        refreshSnapshot();
        TipDialog.show(getString(R.string.kt1213_saved_to_device), WaitDialog.TYPE.SUCCESS);
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
      } else {
        TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
      }
    });
  }

  /**
   * Asks the device to save everything it holds to flash and reports on the main thread; saved is
   * true when no non-zero error code was reported before saveAllDataToFlash returns.
   */
  private void saveAllToDeviceFlash(DeviceSaveCallback callback) {
    commandExecutor().execute(() -> {
      WpBP1532DeviceApi api = getApi();
      if (api == null) {
        runOnUiThreadSafe(() -> {
          TipDialog.show(getString(R.string.error_device_not_connected), WaitDialog.TYPE.ERROR);
          callback.onResult(false);
        });
        return;
      }
      // One-element array so the anonymous callback can record the error code on the captured
      // variable.
      int[] lastErr = {0};
      BP1532DeviceCallbackAdapter cb = new BP1532DeviceCallbackAdapter() {
        @Override
        public void onWriteResult(int command, int errorCode) {
          if (errorCode != 0) {
            lastErr[0] = errorCode;
          }
        }
      };
      api.saveAllDataToFlash(cb);
      boolean saved = lastErr[0] == 0;
      runOnUiThreadSafe(() -> callback.onResult(saved));
    });
  }


  /**
   * Blocks the calling thread and restores the interrupt flag if the wait is interrupted.
   */
  private void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void syncCustomEffectToCloud() {
    // Sends the current effect under the existing cloud id and names; success is silent, and a
    // failed result or error shows a tip on the main thread.
    UpdateCustomEffectReqV2 req = new UpdateCustomEffectReqV2
        (collectEffectParams(), eq_id, eq_name_cn, eq_name_en);

    CloudEffectAPI.getInstance().updateCustomEffect(req, new OnCloudListener<BaseEffectRes>() {
      @Override
      public void onCloudResponse(BaseEffectRes result) {
        if (result != null && result.isSuccess()) {
          return;
        }
        runOnUiThreadSafe(() -> TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR));
      }

      @Override
      public void onCloudError(int code, String msg) {
        runOnUiThreadSafe(() -> TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR));
      }
    });
  }

  private void showAddCustomDialog() {
    new InputDialog(
        getString(R.string.kt1213_add_custom_title),
        getString(R.string.kt1213_add_custom_hint),
        getString(R.string.ok),
        getString(R.string.cancel))
      .setCancelable(false)
      .setOkButton((dialog, v, inputStr) -> {
        // A blank name keeps the dialog open (return true) and shows an error; otherwise the
        // trimmed name becomes both the Chinese and English name.
        if (inputStr == null || inputStr.trim().isEmpty()) {
          TipDialog.show(getString(R.string.rename_eq_error), WaitDialog.TYPE.ERROR);
          return true;
        }
        saveAsCustomEffect(inputStr.trim());
        return false;
      })
      .show();
  }

  private void saveAsCustomEffect(String name) {
    ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
    if (productInfo == null) {
      TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
      return;
    }
    // Product and vendor ids from stored product info are converted from decimal to hex strings
    // before being sent.
    String productId = CloudEffectAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getProductId()));
    String vendorId = CloudEffectAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getVendorId()));

    SaveCustomEffectReqV2 req = new SaveCustomEffectReqV2(collectEffectParams(), name, name, productId, vendorId);

    CloudEffectAPI.getInstance().saveCustomEffect(req, new OnCloudListener<SaveEffectRes>() {
      @Override
      public void onCloudResponse(SaveEffectRes result) {
        // Any missing result, failure code, missing data or missing tag ends the flow with the
        // server message or a generic error.
        if (result == null
            || !BaseEffectRes.isSuccessCode(result.getCode())
            || result.getData() == null
            || result.getData().getTag() == null) {
          String message = result != null && result.getMsg() != null
              ? result.getMsg()
              : getString(R.string.operation_failed);
          runOnUiThreadSafe(() -> TipDialog.show(message, WaitDialog.TYPE.ERROR));
          return;
        }

        // The server's tag becomes the device slot for the new effect and its id, when present,
        // becomes eq_id.
        int newTag = result.getData().getTag();
        if (result.getData().getId() != null) {
          eq_id = result.getData().getId();
        }
        saveNewCustomToDevice(newTag);
      }

      @Override
      public void onCloudError(int code, String msg) {
        runOnUiThreadSafe(() -> TipDialog.show(
            msg == null ? getString(R.string.operation_failed) : msg,
            WaitDialog.TYPE.ERROR));
      }
    });
  }

  private void saveNewCustomToDevice(int newTag) {
    // Writes the EQ to the clamped slot, waits 300 ms on the executor thread, saves to flash, and
    // on success marks the effect as custom (source 2), makes the tag current and closes the page.
    int targetSlot = clampSlot(newTag);
    commandExecutor().execute(() -> {
      WpBP1532DeviceApi api = getApi();
      if (api == null) {
        runOnUiThreadSafe(() -> TipDialog.show(getString(R.string.error_device_not_connected), WaitDialog.TYPE.ERROR));
        return;
      }
      // Both the EQ write and the flash save share this callback, so an error from either one
      // fails the save.
      int[] lastErr = {0};
      BP1532DeviceCallbackAdapter cb = new BP1532DeviceCallbackAdapter() {
        @Override
        public void onWriteResult(int command, int errorCode) {
          if (errorCode != 0) {
            lastErr[0] = errorCode;
          }
        }
      };
      BP1532AuditionHelper.sendEq(api, targetSlot, buildDeviceEqParams(), dacOffset, cb);
      sleep(300);
      api.saveAllDataToFlash(cb);
      boolean ok = lastErr[0] == 0;
      runOnUiThreadSafe(() -> {
        if (ok) {
          eq_index = newTag;
          eq_source = 2;
          AppManager.getInstance().setCurrentEQTag(newTag);
          AppManager.getInstance().setAuditionEQTag(newTag);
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
    if (shareDialogShowing) {
      return;
    }
    // Set before the dialog is built so a fast second tap cannot open another one.
    shareDialogShowing = true;

    MessageDialog.show(getString(R.string.device_eq_share_online),
        null,
        getString(R.string.sure),
        getString(R.string.cancel))
        .setDialogLifecycleCallback(new DialogLifecycleCallback<MessageDialog>() {
          @Override
          public void onDismiss(MessageDialog dialog) {
            shareDialogShowing = false;
          }
        })
        .setCustomView(new OnBindView<MessageDialog>(R.layout.device_eq_share_set) {
          @Override
          public void onBind(MessageDialog dialog, View v) {
            ClearEditText etEqName = v.findViewById(R.id.device_eq_share_title);
            ClearEditText etEqDesc = v.findViewById(R.id.device_eq_description);
            // The pattern accepts any text, including line breaks.
            etEqName.setInputRegex("^[\\s\\S]*$");
            etEqDesc.setInputRegex("^[\\s\\S]*$");
            TextView wordCount = v.findViewById(R.id.device_eq_word_count);
            if (wordCount != null) {
              wordCount.setVisibility(View.GONE);
            }
            dialog.setOkButtonClickListener((d, view) -> {
              String name = Objects.requireNonNull(etEqName.getText()).toString().trim();
              String desc = Objects.requireNonNull(etEqDesc.getText()).toString().trim();
              // Only both fields empty is rejected; either a name or a description alone is enough
              // to share.
              if (name.isEmpty() && desc.isEmpty()) {
                TipDialog.show(getString(R.string.device_normal_eq_name_empty), WaitDialog.TYPE.ERROR);
                return true;
              }
              uploadShareEffect(name, desc);
              return false;
            });

            dialog.setCancelButtonClickListener((d, view) -> false);
          }
        });
  }

  private void uploadShareEffect(String name, String description) {
    ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
    if (productInfo == null) {
      TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
      return;
    }
    String productId = CloudEffectAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getProductId()));
    String vendorId = CloudEffectAPI.getInstance().convertDecimalToHex(String.valueOf(productInfo.getVendorId()));

    // The share request carries the current full effect, the product and vendor ids in hex, and
    // null for the argument in third position.
    CreateShareEffectReqV2 req = new CreateShareEffectReqV2
        (description, collectEffectParams(), null, productId, name, vendorId);

    CloudEffectAPI.getInstance().createShareEffect(req, new OnCloudListener<SaveEffectRes>() {
      @Override
      public void onCloudResponse(SaveEffectRes result) {
        runOnUiThreadSafe(() -> {
          if (result != null && BaseEffectRes.isSuccessCode(result.getCode())) {
            TipDialog.show(getString(R.string.operation_success), WaitDialog.TYPE.SUCCESS);
            // On success other screens are told via EventBus that shared effects changed.
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_SHARE_EQ_UPDATED));
          } else {
            TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
          }
        });
      }

      @Override
      public void onCloudError(int code, String msg) {
        runOnUiThreadSafe(() -> TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR));
      }
    });
  }

  // ==================== 设备模块参数拉取 ====================

  private void refreshModulesFromDevice() {
    // Reads the device status on the executor and applies it on the main thread; a read error or
    // null status leaves the current values unchanged.
    commandExecutor().execute(() -> {
      WpBP1532DeviceApi api = getApi();
      if (api == null) {
        return;
      }
      api.getDeviceStatus(new BP1532DeviceCallbackAdapter() {
        @Override
        public void onDeviceStatusRead(int errorCode, WpBP1532DeviceStatus status) {
          if (errorCode != 0 || status == null) {
            return;
          }
          runOnUiThreadSafe(() -> applyDeviceStatus(status));
        }
      });
    });
  }

  /**
   * 把设备状态灌入 UI 字段并刷新三个模块面板（只刷新视觉，不发命令回写设备）。
   */
  private void applyDeviceStatus(WpBP1532DeviceStatus status) {
    // Values from the device are clamped to the slider ranges before use, e.g. a frequency of 20
    // becomes 30.
    vbEnable = status.virtualBassEnabled ? 1 : 0;
    vbFreq = clampInt(status.virtualBassFrequency, (int) VB_FREQ_MIN, (int) VB_FREQ_MAX);
    vbDensity = clampInt(status.virtualBassDensity, (int) DENSITY_MIN, (int) DENSITY_MAX);

    gameEnable = status.gameModeEnabled ? 1 : 0;
    // The device level is one higher than the button index: level 1 gives Low (0), 2 Mid and 3
    // High, and anything else is clamped into 0..2.
    gameLevel = clampInt(status.gameModeLevel - 1, 0, 2);

    spatialEnable = status.spatialAudioEnabled ? 1 : 0;
    spatialDensity = clampInt(status.spatialAudioDensity, (int) DENSITY_MIN, (int) DENSITY_MAX);

    refreshModulePanels();
    // Retakes the baseline so values read from the device are not treated as unsaved edits.
    refreshSnapshot();
  }

  /**
   * Only updates visuals: switch images, slider values set with false, capsules and enabled state,
   * without sending anything to the device.
   */
  private void refreshModulePanels() {
    updateSwitchRow(vbSwitchRow, vbEnable == 1);
    if (vbFreqRow != null) {
      vbFreqRow.setValue(vbFreq, false);
    }
    if (vbDensityRow != null) {
      vbDensityRow.setValue(vbDensity, false);
    }
    updateModuleControlsEnabled(vbEnable == 1, vbFreqRow != null ? vbFreqRow.view : null, vbFreqSliderRow,
        vbDensityRow != null ? vbDensityRow.view : null, vbDensitySliderRow);

    updateSwitchRow(gameSwitchRow, gameEnable == 1);
    if (gameLevelButtons != null) {
      refreshGameLevelCapsules();
    }
    updateModuleControlsEnabled(gameEnable == 1, gameLevelRow);

    updateSwitchRow(spatialSwitchRow, spatialEnable == 1);
    if (spatialDensityRow != null) {
      spatialDensityRow.setValue(spatialDensity, false);
    }
    updateModuleControlsEnabled(spatialEnable == 1, spatialDensityRow != null ? spatialDensityRow.view : null,
        spatialDensitySliderRow);
  }

  private void updateSwitchRow(View row, boolean on) {
    if (row == null) return;
    ImageView toggle = row.findViewById(R.id.kt1213_row_switch_image);
    if (toggle == null) return;
    // The tag stores the on state beside the image so the row's own toggle logic can read it.
    toggle.setTag(on);
    toggle.setImageResource(on ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
  }

  // ==================== 设备事件 ====================

  private void runOnUiThreadSafe(Runnable r) {
    // Drops the runnable when the page is closing, so cloud or device results that arrive late do
    // nothing; the check happens at call time.
    if (isFinishing() || isDestroyed()) {
      return;
    }
    runOnUiThread(r);
  }

  /** 收到设备事件 11 / 13 时关闭页面。 */
  @Subscribe
  public void onDeviceEvent(DeviceEvent event) {
    // The page closes when the device is detached or its connection fails; finish is posted to the
    // main thread because the event may arrive on another thread.
    if (event.what == DeviceEvent.EVENT_DEVICE_DETACHED
        || event.what == DeviceEvent.EVENT_DEVICE_CONNECT_FAILED) {
      runOnUiThreadSafe(() -> {
        if (!isFinishing() && !isDestroyed()) {
          finish();
        }
      });
    }
  }
}
