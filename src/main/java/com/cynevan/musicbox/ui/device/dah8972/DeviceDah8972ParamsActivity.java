/*
 * Lets the user tune a DAH8972 audio device on six pages cycled with previous/next tabs. The pages
 * are a 10-band parametric EQ with a global offset and a live response chart, DAC gain, mic gain,
 * a four-way effect algorithm, ENC and mic-mute switches, and Bluetooth latency mode. Starting
 * values come from intent extras and an optional effect JSON, and device values are then read back
 * and applied on the UI thread. Every device command runs on the shared command executor of
 * Dah8972BleManager and is skipped when no API object is available; EQ gain edits are debounced on
 * the main handler first. Saving writes the tag and persists DAC and ADC parameters on the device,
 * custom effects are also created, updated or shared through the cloud effect API, and device
 * detach or connect-failure events close the screen.
 */
package com.cynevan.musicbox.ui.device.dah8972;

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
import com.kongzue.dialogx.dialogs.InputDialog;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.DialogLifecycleCallback;
import com.kongzue.dialogx.interfaces.OnBindView;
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
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.cynevan.musicbox.ui.device.kt1213.KT1213RowFactory;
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
import com.melnemex.sdk.dah8972.WpDah8972DeviceApi;
import com.melnemex.sdk.dah8972.model.WpDah8972DeviceInfo;
import com.melnemex.sdk.dah8972.model.WpDah8972EqBand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * DAH8972 设备模式 10 段 EQ 调参（上一项/下一项切换模块）
 */
public class DeviceDah8972ParamsActivity extends BaseActivity implements GainControlView.OnGainChangeListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "DeviceDah8972Params";
    /**
     * Delay before an EQ edit is sent. Each new edit within this window cancels the pending send,
     * so only the last edit of a burst reaches the device.
     */
    private static final long SEND_DEBOUNCE_MS = 300;

    /**
     * Range of the global EQ offset in dB, shown on the seekbar and its min/max labels. With a 1
     * dB step this gives 12 seekbar steps: progress 0 means -8 dB and progress 12 means +4 dB.
     */
    private static final float GAIN_MIN = -8f;
    private static final float GAIN_MAX = 4f;
    private static final float GAIN_STEP = 1f;
    /**
     * Fixed band count. It sizes every per-band array, the band count of every table view, and the
     * band lists sent to the device and the cloud, so DEFAULT_FREQS must hold at least this many
     * entries.
     */
    private static final int BAND_COUNT = 10;
    /**
     * Upper bounds of the DAC and mic gain stepper rows, also used to clamp the values read back
     * from the device.
     */
    private static final int DAC_GAIN_MAX = 15;
    private static final int MIC_GAIN_MAX = 30;

    /** Module pages: EQ, DAC gain, mic gain, effect algorithm, switches, latency. */
    private static final int MODULE_EQ = 0;
    /**
     * Page indices double as positions in panels and in the label array of switchModule, so they
     * must stay 0 to MODULE_COUNT-1 in this order.
     */
    private static final int MODULE_DAC_GAIN = 1;
    private static final int MODULE_MIC_GAIN = 2;
    private static final int MODULE_EFFECT = 3;
    private static final int MODULE_SWITCH = 4;
    private static final int MODULE_LATENCY = 5;
    private static final int MODULE_COUNT = 6;

    /** Sample rate used for coefficients and the response curve. */
    private static final int FS = 96000;

    /**
     * Start frequency in Hz of band i when no effect is restored.
     */
    private static final int[] DEFAULT_FREQS = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    /**
     * Main-looper handler that holds the debounced EQ send; onDestroy clears it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    /**
     * Cloud id of the effect. For a custom effect (source 2), a value of 0 or less makes saveClick
     * ask for a name and create a cloud record first.
     */
    private int eqId;
    /**
     * Tag written to the device through setDacTag (clamped by the helper) and recorded as the
     * audition tag. It is replaced by the cloud tag after a new custom effect is saved.
     */
    private int eqIndex;
    /**
     * Source 1 or 2 enables the share icon; source 2 marks custom effects, which saves update in
     * the cloud. Defaults to 1 when the extra is absent.
     */
    private int eqSource;
    private String eqNameCn;
    private String eqNameEn;
    /**
     * When true, the restored effect is not pushed to the device on open.
     */
    private boolean isAlreadySelected;
    /**
     * True when a non-empty effect JSON was passed in; such saves also write the device tag.
     */
    private boolean fromEffectList;

    /**
     * Per-band state indexed by band, shared by the table views, the chart, the device command and
     * the cloud payload. The arrays are final and are only updated in place with System.arraycopy
     * or element writes.
     */
    private final float[] freqs = new float[BAND_COUNT];
    private final float[] gains = new float[BAND_COUNT];
    private final float[] qs = new float[BAND_COUNT];
    private final int[] filterTypes = new int[BAND_COUNT];
    /**
     * Global EQ offset in dB. It is sent with the custom EQ and stored in the cloud payload, and
     * the seekbar maps it onto -8..+4 in 1 dB steps. Stays 0 unless restored or moved.
     */
    private double dacOffset;

    /**
     * Local copies of device settings, filled by the read-back and updated by the controls before
     * their commands are sent.
     */
    private int dacGain;
    private int micGain;
    private int effectAlgorithm;
    private int encEnable;
    /**
     * 1 means on for both ENC and mic mute; only the value 1 shows a switch as on.
     */
    private int micMute;
    /** 0 = music, 1 = game */
    private int latencyMode;

    private GainControlView gainControlView;
    private QControlView qControlView;
    private FreqControlView freqControlView;
    private GainValueView gainValueView;
    private WPFilterTypeView filterValueView;
    private SeekBar globalGainSeekbar;
    private TextView tvGainValue;
    private CustomLineChartView lineChart;

    private KT1213RowFactory.StepperRow dacGainRow;
    private KT1213RowFactory.StepperRow micGainRow;
    private KT1213RowFactory.SegmentRow latencyRow;
    private View encSwitchRow;
    private View micMuteSwitchRow;

    /**
     * Four capsule buttons whose index equals the effect-algorithm value; null until
     * buildEffectPanel runs.
     */
    private TextView[] effectAlgoButtons;

    private TextView tabTitle;
    private TextView tabPrev;
    private TextView tabNext;
    private FrameLayout moduleContainer;
    /**
     * One root view per page, indexed by the MODULE_* constants; switchModule keeps only the
     * current one visible.
     */
    private final View[] panels = new View[MODULE_COUNT];
    /**
     * Always normalized to 0..5 by switchModule.
     */
    private int currentModule = MODULE_EQ;

    private ShapeButton btnSave;
    /**
     * Set before a device save starts and cleared on the UI thread when it ends, so repeated taps
     * cannot start overlapping saves.
     */
    private boolean isSaving;
    /**
     * Last posted debounced send, kept so the next edit can cancel it.
     */
    private Runnable pendingEqSend;

    /**
     * (4 - (-8)) / 1 = 12, used as the seekbar maximum.
     */
    private final int gainCount = Math.round((GAIN_MAX - GAIN_MIN) / GAIN_STEP);

    @Override
    public int getLayoutID() {
        return R.layout.device_dah8972_params_activity;
    }

    @Override
    public void initView() {
        Intent intent = getIntent();
        eqId = intent.getIntExtra("eq_id", 0);
        eqIndex = intent.getIntExtra("eq_index", 0);
        eqSource = intent.getIntExtra("eq_source", 1);
        eqNameCn = intent.getStringExtra("eq_name_cn");
        eqNameEn = intent.getStringExtra("eq_name_en");
        isAlreadySelected = intent.getBooleanExtra("is_already_selected", false);
        String effectJson = intent.getStringExtra("effect_json");
        // Same test as the parse below; an empty string counts as no effect.
        fromEffectList = effectJson != null && !effectJson.isEmpty();

        // Defaults are set first so the bands are valid when no JSON is given or it parses to
        // null.
        initDefaultParams();

        EffectItem effectItem = null;
        if (effectJson != null && !effectJson.isEmpty()) {
            // Restoring overwrites all 10 bands and the offset.
            effectItem = gson.fromJson(effectJson, EffectItem.class);
            if (effectItem != null) {
                restoreFromEffectItem(effectItem);
            }
        }

        // Share icon only for sources 1 and 2; the right-click handler checks the same condition.
        if (eqSource == 1 || eqSource == 2) {
            titleBar.setRightIcon(R.drawable.ic_share);
        }

        // Uses the name in the current UI language, falls back to the other language, then to the
        // default title when both are null or empty.
        String eqName = LanguageManager.isChineseLang() ? eqNameCn : eqNameEn;
        if (eqName == null || eqName.isEmpty()) {
            eqName = LanguageManager.isChineseLang() ? eqNameEn : eqNameCn;
        }
        titleBar.setTitle(eqName != null && !eqName.isEmpty()
                ? eqName
                : getString(R.string.dah8972_params_title));

        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }

            @Override
            public void onTitleClick(TitleBar titleBar) {
            }

            @Override
            public void onRightClick(TitleBar titleBar) {
                if (eqSource == 1 || eqSource == 2) {
                    shareEffectToOnline();
                }
            }
        });

        tabTitle = findViewById(R.id.dah8972_tab_title);
        tabPrev = findViewById(R.id.dah8972_tab_prev);
        tabNext = findViewById(R.id.dah8972_tab_next);
        // These pass out-of-range indices such as -1 or 6; switchModule wraps them.
        tabPrev.setOnClickListener(v -> switchModule(currentModule - 1));
        tabNext.setOnClickListener(v -> switchModule(currentModule + 1));

        moduleContainer = findViewById(R.id.dah8972_module_container);
        // Must run before switchModule, because it fills panels and the chart views that
        // switchModule and updateChartData use.
        buildPanels();
        switchModule(MODULE_EQ);

        btnSave = findViewById(R.id.save_eq_btn);
        btnSave.setBackgroundResource(R.drawable.rounded_button_background_solid);
        btnSave.setOnClickListener(v -> saveClick());

        // Subscription is onDeviceEvent; unregistered in onDestroy.
        EventBus.getDefault().register(this);

        // Asynchronous read-back. Values arrive later and overwrite the defaults shown in the
        // gain, effect, switch and latency controls.
        refreshParamsFromDevice();

        // Opening an effect not yet active on the device auditions it. One executor task pushes
        // the restored EQ and offset, then writes the clamped tag.
        if (effectItem != null && !isAlreadySelected) {
            commandExecutor().execute(() -> {
                WpDah8972DeviceApi api = getApi();
                if (api == null) {
                    return;
                }
                performSendEqToDevice();
                api.setDacTag(DAH8972AuditionHelper.clampTag(eqIndex), new Dah8972DeviceCallbackAdapter());
            });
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
    protected void onDestroy() {
        // Removing the callbacks drops a pending debounced EQ send, so it cannot run after the
        // activity is gone.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void initDefaultParams() {
        // Each band gets its default frequency, 0 dB gain, Q 0.75 and filter type 1; dacOffset is
        // not touched here.
        for (int i = 0; i < BAND_COUNT; i++) {
            freqs[i] = DEFAULT_FREQS[i];
            gains[i] = 0f;
            qs[i] = 0.75f;
            filterTypes[i] = 1;
        }
    }

    private void restoreFromEffectItem(EffectItem item) {
        // Copies exactly BAND_COUNT entries of each array, so the helper's arrays must have at
        // least 10 elements.
        DAH8972AuditionHelper.Params p = DAH8972AuditionHelper.paramsFromEffectItem(item);
        System.arraycopy(p.freqs, 0, freqs, 0, BAND_COUNT);
        System.arraycopy(p.gains, 0, gains, 0, BAND_COUNT);
        System.arraycopy(p.qs, 0, qs, 0, BAND_COUNT);
        System.arraycopy(p.filterTypes, 0, filterTypes, 0, BAND_COUNT);
        dacOffset = p.dacOffset;
    }

    private void buildPanels() {
        // The EQ page inflates the BP1532 layout. The other five pages share the generic params
        // layout, and each gets its own rows inside its dah8972_panel_container. All pages start
        // hidden.
        LayoutInflater inflater = LayoutInflater.from(this);
        // 第一页复用 BP1532 的均衡器面板布局
        panels[MODULE_EQ] = inflater.inflate(R.layout.device_bp1532_panel_eq, moduleContainer, false);
        for (int i = 1; i < MODULE_COUNT; i++) {
            panels[i] = inflater.inflate(R.layout.device_dah8972_panel_params, moduleContainer, false);
        }
        for (View panel : panels) {
            panel.setVisibility(View.GONE);
            moduleContainer.addView(panel);
        }

        buildEqPanel(panels[MODULE_EQ]);
        buildDacGainPanel(paramContainer(MODULE_DAC_GAIN));
        buildMicGainPanel(paramContainer(MODULE_MIC_GAIN));
        buildEffectPanel(paramContainer(MODULE_EFFECT));
        buildSwitchPanel(paramContainer(MODULE_SWITCH));
        buildLatencyPanel(paramContainer(MODULE_LATENCY));
    }

    private LinearLayout paramContainer(int moduleIndex) {
        return panels[moduleIndex].findViewById(R.id.dah8972_panel_container);
    }

    private void switchModule(int index) {
        // Double modulo wraps any int: -1 gives ((-1 % 6) + 6) % 6 = 5 (latency), and 6 gives 0
        // (EQ).
        currentModule = ((index % MODULE_COUNT) + MODULE_COUNT) % MODULE_COUNT;

        // Labels are in MODULE_* order; the switch page joins two labels.
        String[] labels = {
                getString(R.string.dah8972_module_eq),
                getString(R.string.dah8972_dac_gain),
                getString(R.string.dah8972_mic_gain),
                getString(R.string.dah8972_effect_algo),
                getString(R.string.dah8972_enc) + " / " + getString(R.string.dah8972_mic_mute),
                getString(R.string.dah8972_latency_mode),
        };
        tabTitle.setText(labels[currentModule]);
        // Neighbour labels wrap the same way: on page 0, prev shows label 5 and next shows label
        // 1.
        tabPrev.setText(labels[((currentModule - 1) % MODULE_COUNT + MODULE_COUNT) % MODULE_COUNT]);
        tabNext.setText(labels[(currentModule + 1) % MODULE_COUNT]);

        for (int i = 0; i < MODULE_COUNT; i++) {
            panels[i].setVisibility(i == currentModule ? View.VISIBLE : View.GONE);
        }

        // The chart is redrawn when the EQ page becomes visible.
        if (currentModule == MODULE_EQ) {
            updateChartData();
        }
    }

    // ---- EQ panel (mirrors BP1532 layout) ----

    private void buildEqPanel(View view) {
        // Assumes the panel root is a ViewGroup whose first child is also a ViewGroup. The
        // strength view is inserted at index 0 of that child with 10 dp margins on the left, top
        // and right.
        ViewGroup linear = (ViewGroup) ((ViewGroup) view).getChildAt(0);
        int margin = getResources().getDimensionPixelSize(R.dimen.dp_10);
        LinearLayout.LayoutParams strengthLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        strengthLp.setMargins(margin, margin, margin, 0);
        matrixCoreView = new DAH8972MatrixCoreView(this);
        // effectAlgorithm still holds its field default here; applyDeviceInfo later sets the
        // device value on this view.
        matrixCoreView.setStrength(effectAlgorithm);
        // Strength changes from this view keep effectAlgorithm and the capsule buttons in step,
        // then send the value to the device.
        matrixCoreView.setOnStrengthChangedListener(strength -> {
            effectAlgorithm = strength;
            refreshEffectAlgoCapsules();
            commandExecutor().execute(() -> {
                WpDah8972DeviceApi api = getApi();
                if (api != null) {
                    api.setEffectAlgorithm(strength, new Dah8972DeviceCallbackAdapter());
                }
            });
        });
        linear.addView(matrixCoreView, 0, strengthLp);

        freqControlView = view.findViewById(R.id.view_freq_control);
        qControlView = view.findViewById(R.id.view_q_control);
        gainValueView = view.findViewById(R.id.view_gain_value);
        filterValueView = view.findViewById(R.id.view_filter_value);
        // Created in code rather than looked up. It receives gain arrays and reports edits through
        // onGainChanged.
        gainControlView = new GainControlView(this);
        globalGainSeekbar = view.findViewById(R.id.sb_global_gain);
        tvGainValue = view.findViewById(R.id.tv_gain_value);
        lineChart = view.findViewById(R.id.custom_eq_chart);
        lineChart.setBackgroundResource(R.drawable.round_back_8dp);
        ((TextView) view.findViewById(R.id.tv_gain_min)).setText(formatGain(GAIN_MIN, false));
        ((TextView) view.findViewById(R.id.tv_gain_max)).setText(formatGain(GAIN_MAX, false));

        globalGainSeekbar.setMax(gainCount);
        // The filter-type view is initialized with the band count and the current types.
        filterValueView.initTypes(this, BAND_COUNT, filterTypes);

        // Tapping a band cell in any row opens the editor at that band.
        freqControlView.setOnBandCellClickListener(this::showEqEditDialog);
        qControlView.setOnBandCellClickListener(this::showEqEditDialog);
        gainValueView.setOnBandCellClickListener(this::showEqEditDialog);
        filterValueView.setOnBandCellClickListener(this::showEqEditDialog);

        // The gain row and gain label open the editor with band index -1; the freq, Q and filter
        // labels open it at band 0.
        gainValueView.setOnClickListener(v -> showEqEditDialog(-1));
        view.findViewById(R.id.label_gain).setOnClickListener(v -> showEqEditDialog(-1));
        view.findViewById(R.id.label_freq).setOnClickListener(v -> showEqEditDialog(0));
        view.findViewById(R.id.label_q).setOnClickListener(v -> showEqEditDialog(0));
        view.findViewById(R.id.label_filter).setOnClickListener(v -> showEqEditDialog(0));

        gainControlView.setOnGainChangeListener(this);
        globalGainSeekbar.setOnSeekBarChangeListener(this);

        freqControlView.setBandCount(BAND_COUNT);
        gainControlView.setBandCount(BAND_COUNT);
        qControlView.setBandCount(BAND_COUNT);
        gainValueView.setBandCount(BAND_COUNT);

        BandIndexView bandIndexView = view.findViewById(R.id.view_band_index);
        bandIndexView.setBandCount(BAND_COUNT);
        // Hands the table's scroll view, indicator and thumb, plus the five columns, to
        // EQTableUtils for 10 bands.
        EQTableUtils.bindTable(
                view.findViewById(R.id.eq_hsv),
                view.findViewById(R.id.eq_scroll_indicator),
                view.findViewById(R.id.eq_scroll_thumb),
                BAND_COUNT,
                new EQTableUtils.EQColumnResizable[]{bandIndexView, freqControlView, qControlView,
                        gainValueView, filterValueView});

        // Current arrays are pushed into the views after their band counts are set.
        freqControlView.setFreqs(freqs);
        gainControlView.setGains(gains);
        qControlView.setQs(qs);
        gainValueView.setGains(gains);
        filterValueView.setTypeValues(filterTypes);

        // Offset to progress: 0 dB gives round((0 - (-8)) / 1) = 8. The clamp to 0..12 pins a
        // restored offset outside -8..+4 to the nearest end.
        int progress = Math.round((float) (dacOffset - GAIN_MIN) / GAIN_STEP);
        globalGainSeekbar.setProgress(clampInt(progress, 0, gainCount));
        updateGainValueLabel();
        updateChartData();
    }

    // ---- DAH8972-specific param panels ----

    private void buildDacGainPanel(LinearLayout container) {
        LinearLayout card = createParamCard(container);
        // Stepper slider 0..15 with step 1 and no unit. The executor task reads the dacGain field
        // when it runs, so it sends whatever value is current then.
        dacGainRow = KT1213RowFactory.addStepperSliderRow(this, card,
                getString(R.string.dah8972_dac_gain),
                dacGain, 0, DAC_GAIN_MAX, 1, "", value -> {
                    dacGain = (int) value;
                    commandExecutor().execute(() -> {
                        WpDah8972DeviceApi api = getApi();
                        if (api != null) {
                            api.setDacGain(dacGain, new Dah8972DeviceCallbackAdapter());
                        }
                    });
                });
    }

    private void buildMicGainPanel(LinearLayout container) {
        LinearLayout card = createParamCard(container);
        // Same as the DAC row, with range 0..30 and setMicGain.
        micGainRow = KT1213RowFactory.addStepperSliderRow(this, card,
                getString(R.string.dah8972_mic_gain),
                micGain, 0, MIC_GAIN_MAX, 1, "", value -> {
                    micGain = (int) value;
                    commandExecutor().execute(() -> {
                        WpDah8972DeviceApi api = getApi();
                        if (api != null) {
                            api.setMicGain(micGain, new Dah8972DeviceCallbackAdapter());
                        }
                    });
                });
    }

    private void buildEffectPanel(LinearLayout container) {
        LinearLayout card = createParamCard(container);
        View row = LayoutInflater.from(this).inflate(R.layout.device_dah8972_row_effect, card, false);
        TextView label = row.findViewById(R.id.dah8972_row_effect_label);
        label.setText(getString(R.string.dah8972_effect_algo));
        // Button order equals the effect value: 0 off, 1 vb, 2 drc, 3 spatial. labelRes follows
        // the same order.
        effectAlgoButtons = new TextView[]{
                row.findViewById(R.id.dah8972_row_effect_off),
                row.findViewById(R.id.dah8972_row_effect_vb),
                row.findViewById(R.id.dah8972_row_effect_drc),
                row.findViewById(R.id.dah8972_row_effect_spatial),
        };
        int[] labelRes = {
                R.string.dah8972_effect_algo_off,
                R.string.dah8972_effect_algo_vb,
                R.string.dah8972_effect_algo_drc,
                R.string.dah8972_effect_algo_spatial,
        };
        for (int i = 0; i < effectAlgoButtons.length; i++) {
            effectAlgoButtons[i].setText(labelRes[i]);
            final int strengthIndex = i;
            effectAlgoButtons[i].setOnClickListener(v -> {
                // Tapping the already selected button sends nothing.
                if (effectAlgorithm == strengthIndex) {
                    return;
                }
                effectAlgorithm = strengthIndex;
                refreshEffectAlgoCapsules();
                commandExecutor().execute(() -> {
                    WpDah8972DeviceApi api = getApi();
                    if (api != null) {
                        api.setEffectAlgorithm(strengthIndex,
                                new Dah8972DeviceCallbackAdapter());
                    }
                });
            });
        }
        card.addView(row);
        // Initial highlight follows effectAlgorithm.
        refreshEffectAlgoCapsules();
    }

    private void buildSwitchPanel(LinearLayout container) {
        LinearLayout card = createParamCard(container);
        // Each switch stores 1 or 0 locally and sends the boolean to the device.
        encSwitchRow = KT1213RowFactory.addSwitchRow(this, card, getString(R.string.dah8972_enc),
                encEnable == 1, checked -> {
                    encEnable = checked ? 1 : 0;
                    commandExecutor().execute(() -> {
                        WpDah8972DeviceApi api = getApi();
                        if (api != null) {
                            api.setEncEnabled(checked, new Dah8972DeviceCallbackAdapter());
                        }
                    });
                });
        micMuteSwitchRow = KT1213RowFactory.addSwitchRow(this, card, getString(R.string.dah8972_mic_mute),
                micMute == 1, checked -> {
                    micMute = checked ? 1 : 0;
                    commandExecutor().execute(() -> {
                        WpDah8972DeviceApi api = getApi();
                        if (api != null) {
                            api.setMicMute(checked, new Dah8972DeviceCallbackAdapter());
                        }
                    });
                });
    }

    private void buildLatencyPanel(LinearLayout container) {
        LinearLayout card = createParamCard(container);
        // Game label first, music second. Checked stores 1 (game) and unchecked stores 0 (music).
        // The command passes a null callback, so its result is not reported here.
        latencyRow = KT1213RowFactory.addSegmentRow(this, card,
                getString(R.string.dah8972_latency_game),
                getString(R.string.dah8972_latency_music),
                latencyMode == 1, checked -> {
                    latencyMode = checked ? 1 : 0;
                    commandExecutor().execute(() -> {
                        WpDah8972DeviceApi api = getApi();
                        if (api != null) {
                            api.setBluetoothLatencyMode(checked ? 1 : 0, null);
                        }
                    });
                });
    }

    /**
     * Vertical card with 5 dp top and bottom padding. The 10 dp top margin is added only when the
     * container already has a child. For example, density 2.0 gives 10 px padding and a 20 px
     * margin.
     */
    private LinearLayout createParamCard(LinearLayout container) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.round_back_8dp);
        int pad = Math.round(5 * getResources().getDisplayMetrics().density);
        card.setPadding(0, pad, 0, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (container.getChildCount() > 0) {
            lp.topMargin = Math.round(10 * getResources().getDisplayMetrics().density);
        }
        container.addView(card, lp);
        return card;
    }

    // ---- EQ interaction / chart ----

    private void showEqEditDialog(int initialBandIndex) {
        // Scroll fraction example: child 2000 px wide, view 1000 px, scrollX 250 gives 250 / 1000
        // = 0.25, clamped to 0..1. It stays 0 when nothing can scroll or the view is missing.
        HorizontalScrollView hsv = findViewById(R.id.eq_hsv);
        float scrollFraction = 0f;
        if (hsv != null) {
            View child = hsv.getChildAt(0);
            int maxScroll = (child != null ? child.getWidth() : 0) - hsv.getWidth();
            if (maxScroll > 0) {
                scrollFraction = Math.min(1f, Math.max(0f,
                        (float) hsv.getScrollX() / maxScroll));
            }
        }
        // Copies frequencies, Qs and types into the arrays in place, refreshes their views, then
        // routes gains through onGainChanged. That call always sends the full band set, so
        // frequency-, Q- or type-only edits also reach the device.
        EQGainEditDialog.OnConfirmAllListener listener = (freqs, qs, gainList, types) -> {
            System.arraycopy(freqs, 0, this.freqs, 0, BAND_COUNT);
            System.arraycopy(qs, 0, this.qs, 0, BAND_COUNT);
            System.arraycopy(types, 0, this.filterTypes, 0, BAND_COUNT);
            freqControlView.setFreqs(this.freqs);
            qControlView.setQs(this.qs);
            filterValueView.setTypeValues(this.filterTypes);
            gainControlView.setGains(gainList);
            onGainChanged(gainList);
        };
        EQGainEditDialog dialog = new EQGainEditDialog(this, BAND_COUNT,
                freqs, qs, gains, filterTypes, scrollFraction, initialBandIndex, listener);
        // The same listener handles live changes, so each edit in the dialog is applied
        // (debounced) as it happens.
        dialog.setOnLiveChangeListener(listener::onConfirm);
        dialog.show();
    }

    @Override
    public void onGainChanged(float[] newGains) {
        // Called by both gainControlView and the edit dialog; copies exactly 10 values.
        LogUtil.d("DAH8972 onGainChanged: " + Arrays.toString(newGains));
        System.arraycopy(newGains, 0, gains, 0, BAND_COUNT);
        gainValueView.setGains(newGains);
        sendEqToDevice();
        updateChartData();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // While dragging, only the offset, its label and the chart change; nothing is sent until
        // the touch is released.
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
            // On release, the offset is recomputed from the final progress and the full EQ is sent
            // directly on the executor, without the debounce.
            dacOffset = GAIN_MIN + seekBar.getProgress() * GAIN_STEP;
            commandExecutor().execute(this::performSendEqToDevice);
            updateChartData();
        }
    }

    private String formatGain(float value, boolean showUnit) {
        // Rounds to whole dB and prefixes "+" only for positive values: 3.4 gives "+3", -8 gives
        // "-8", 0 gives "0", and with the unit "+3dB".
        String sign = value > 0 ? "+" : "";
        String number = String.valueOf(Math.round(value));
        return sign + number + (showUnit ? "dB" : "");
    }

    private void updateGainValueLabel() {
        if (tvGainValue != null) {
            tvGainValue.setText(formatGain((float) dacOffset, true));
        }
    }

    private void updateChartData() {
        // Base gain comes from the seekbar progress rather than dacOffset; the seekbar callbacks
        // keep the two equal. The curve sums all 10 biquads over 1000 log-spaced points from 20 to
        // 20000 Hz at FS, shifted by the offset.
        float dacBaseGain = GAIN_MIN + globalGainSeekbar.getProgress() * GAIN_STEP;
        float[] freqX = generateFrequencyPoints(20f, 20000f, 1000);
        float[] totalCurve = new float[freqX.length];

        List<Coeff> coeffs = new ArrayList<>();
        for (int i = 0; i < BAND_COUNT; i++) {
            // The scheme type is set before each band is designed. Gain and frequency are rounded
            // for the chart, so a 2.6 dB band is drawn as 3 dB while buildDeviceEqBands sends 2.6.
            BiquadDesign.setCurrentSchemeType("DAH8972"); // 设置当前算法类型
            coeffs.add(BiquadDesign.getSectionsMatrixWithGain(
                    Math.round(gains[i]), Math.round(freqs[i]), qs[i],
                    filterTypes[i], false, FS));
        }
        // One response value per entry of freqX, added point by point to the base gain.
        double[] resp = FrequencyResponse.getFreqzn(coeffs, FS, freqX);
        for (int i = 0; i < freqX.length; i++) {
            totalCurve[i] = (float) resp[i] + dacBaseGain;
        }
        lineChart.updateWithCombinedCurve(freqX, totalCurve);
    }

    private float[] generateFrequencyPoints(float minF, float maxF, int numPoints) {
        // Points are evenly spaced in log10. For 20..20000 Hz with 1000 points the step is 3 /
        // 999, the first point is 20 Hz and the last about 20000 Hz. numPoints must be at least 2,
        // since 1 divides by zero.
        float[] frequencies = new float[numPoints];
        float logMin = (float) Math.log10(minF);
        float logMax = (float) Math.log10(maxF);
        float logStep = (logMax - logMin) / (numPoints - 1);
        for (int i = 0; i < numPoints; i++) {
            frequencies[i] = (float) Math.pow(10, logMin + logStep * i);
        }
        return frequencies;
    }

    // ---- Device communication ----

    private ExecutorService commandExecutor() {
        // Device calls in this class are queued on this executor rather than run on the UI thread.
        return Dah8972BleManager.getInstance().getCommandExecutor();
    }

    private WpDah8972DeviceApi getApi() {
        return Dah8972BleManager.getInstance().getApi();
    }

    private void sendEqToDevice() {
        // Example: edits at 0, 100 and 250 ms leave only the runnable posted at 250 ms, which runs
        // at 550 ms and sends the arrays as they are then.
        if (pendingEqSend != null) {
            mainHandler.removeCallbacks(pendingEqSend);
        }
        pendingEqSend = () -> commandExecutor().execute(this::performSendEqToDevice);
        mainHandler.postDelayed(pendingEqSend, SEND_DEBOUNCE_MS);
    }

    private void performSendEqToDevice() {
        // Runs on the executor and reads the arrays at that moment. It sends the offset and all
        // bands as the custom EQ, then switches the device to EQ mode 0.
        WpDah8972DeviceApi api = getApi();
        if (api == null) {
            return;
        }
        api.setCustomAudioEq((float) dacOffset, buildDeviceEqBands(),
                new Dah8972DeviceCallbackAdapter());
        api.switchEqMode(0, new Dah8972DeviceCallbackAdapter());
    }

    private List<WpDah8972EqBand> buildDeviceEqBands() {
        // Fresh list in band order, built from the current arrays.
        List<WpDah8972EqBand> bands = new ArrayList<>(BAND_COUNT);
        for (int i = 0; i < BAND_COUNT; i++) {
            bands.add(new WpDah8972EqBand(freqs[i], qs[i], gains[i], filterTypes[i]));
        }
        return bands;
    }

    private void refreshParamsFromDevice() {
        // Requests the DAC gain, mic gain, effect algorithm, mic mute, ENC, battery and latency
        // TLVs. A non-zero result or null info is logged and leaves the controls unchanged;
        // success is applied on the UI thread while the activity is alive.
        commandExecutor().execute(() -> {
            WpDah8972DeviceApi api = getApi();
            if (api == null) {
                return;
            }
            api.getDeviceInfo(new int[]{WpDah8972DeviceApi.TLV_DAC_GAIN, WpDah8972DeviceApi.TLV_MIC_GAIN,
                    WpDah8972DeviceApi.TLV_EFFECT_ALGORITHM, WpDah8972DeviceApi.TLV_MIC_MUTE,
                    WpDah8972DeviceApi.TLV_ENC, WpDah8972DeviceApi.TLV_BATTERY,
                    WpDah8972DeviceApi.TLV_BLUETOOTH_LATENCY}, new Dah8972DeviceCallbackAdapter() {
                @Override
                public void onDeviceInfoRead(int result, WpDah8972DeviceInfo info) {
                    if (result != 0 || info == null) {
                        LogUtil.e("DAH8972 参数回读失败 result=" + result);
                        return;
                    }
                    runOnUiThreadSafe(() -> applyDeviceInfo(info));
                }
            });
        });
    }

    private void applyDeviceInfo(WpDah8972DeviceInfo info) {
        // Only non-null fields are applied, so a partial reply leaves the other controls as they
        // are. Gains are clamped to the slider ranges and the effect value to 0..4. A latency
        // value other than 1 becomes 0; ENC and mic mute are stored as given.
        if (info.dacGain != null) {
            dacGain = clampInt(info.dacGain, 0, DAC_GAIN_MAX);
            if (dacGainRow != null) {
                dacGainRow.setValue(dacGain, false);
            }
        }
        if (info.micGain != null) {
            micGain = clampInt(info.micGain, 0, MIC_GAIN_MAX);
            if (micGainRow != null) {
                micGainRow.setValue(micGain, false);
            }
        }
        if (info.effectAlgorithm != null) {
            effectAlgorithm = clampInt(info.effectAlgorithm, 0, 4);
            refreshEffectAlgoCapsules();
            if (matrixCoreView != null) {
                matrixCoreView.setStrength(effectAlgorithm);
            }
        }
        if (info.enc != null) {
            encEnable = info.enc;
            updateSwitchRow(encSwitchRow, encEnable == 1);
        }
        if (info.micMute != null) {
            micMute = info.micMute;
            updateSwitchRow(micMuteSwitchRow, micMute == 1);
        }
        if (info.bluetoothLatencyMode != null) {
            latencyMode = info.bluetoothLatencyMode == 1 ? 1 : 0;
            if (latencyRow != null) {
                latencyRow.setChecked(latencyMode == 1);
            }
        }
    }

    /**
     * Strength view at the top of the EQ page, created in buildEqPanel and null-checked in
     * applyDeviceInfo.
     */
    private DAH8972MatrixCoreView matrixCoreView;

    /** Sync four capsule buttons to effectAlgorithm (0/1/2/3). */
    private void refreshEffectAlgoCapsules() {
        // Null until buildEffectPanel has run.
        if (effectAlgoButtons == null) {
            return;
        }
        int checkedColor = ContextCompat.getColor(this, R.color.white);
        int unCheckedColor = ContextCompat.getColor(this, R.color.white70);
        for (int i = 0; i < effectAlgoButtons.length; i++) {
            boolean isChecked = (i == effectAlgorithm);
            effectAlgoButtons[i].setBackgroundResource(isChecked
                    ? R.drawable.bg_kt1213_segment_selected
                    : R.drawable.bg_kt1213_segment_unselected);
            effectAlgoButtons[i].setTextColor(isChecked ? checkedColor : unCheckedColor);
        }
    }

    private void updateSwitchRow(View rowItem, boolean checked) {
        // Changes only the image and its tag, so a read-back refresh sends no device command.
        if (rowItem == null) {
            return;
        }
        ImageView switchImage = rowItem.findViewById(R.id.kt1213_row_switch_image);
        if (switchImage != null) {
            switchImage.setTag(checked);
            switchImage.setImageResource(checked
                    ? R.drawable.ic_switch_on
                    : R.drawable.ic_switch_off);
        }
    }

    private int clampInt(int v, int lo, int hi) {
        // Examples: clampInt(20, 0, 15) gives 15 and clampInt(-3, 0, 15) gives 0.
        return Math.max(lo, Math.min(hi, v));
    }

    private float clampFloat(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private void runOnUiThreadSafe(Runnable r) {
        // The state is checked only when posting; the runnable may still run after finishing
        // starts, which is why onDeviceEvent checks again.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        runOnUiThread(r);
    }

    // ---- Save / cloud ----

    private void saveClick() {
        // Three paths: no device shows an error, a custom effect without a cloud id asks for a
        // name, and anything else saves straight to the device.
        if (getApi() == null) {
            TipDialog.show(getString(R.string.error_device_not_connected), WaitDialog.TYPE.ERROR);
            return;
        }
        if (eqSource == 2 && eqId <= 0) {
            showAddCustomDialog();
            return;
        }
        performSaveToDevice(false);
    }

    private void performSaveToDevice(boolean saveCustomToCloudAfterSuccess) {
        // The flag is true only from saveAsCustomEffect after the cloud has created the effect. In
        // that case the tag is written and recorded, the cloud update is skipped, and the screen
        // closes on success.
        if (isSaving) {
            return;
        }
        isSaving = true;
        commandExecutor().execute(() -> {
            WpDah8972DeviceApi api = getApi();
            if (api == null) {
                runOnUiThreadSafe(() -> {
                    isSaving = false;
                    TipDialog.show(getString(R.string.error_device_not_connected), WaitDialog.TYPE.ERROR);
                });
                return;
            }
            // One-element array so the anonymous callback can record failures. Any non-zero status
            // is stored, and a later one overwrites an earlier one.
            int[] lastErr = {0};
            Dah8972DeviceCallbackAdapter adapter = new Dah8972DeviceCallbackAdapter() {
                @Override
                public void onWriteResult(int cmdId, int status) {
                    if (status != 0) {
                        lastErr[0] = status;
                    }
                }
            };
            // The tag is written only for effects opened from the list or newly created custom
            // effects.
            if (fromEffectList || saveCustomToCloudAfterSuccess) {
                api.setDacTag(DAH8972AuditionHelper.clampTag(eqIndex), adapter);
            }
            // DAC parameters are saved through the helper, then ADC parameters, both reporting to
            // the same adapter.
            DAH8972AuditionHelper.saveDacParamsAfterCustomMode(api, adapter);
            api.saveAdcParams(adapter);
            // Read right after the calls return, so it reflects only statuses reported to the
            // adapter by then.
            boolean success = lastErr[0] == 0;
            runOnUiThreadSafe(() -> {
                isSaving = false;
                if (success) {
                    if (fromEffectList || saveCustomToCloudAfterSuccess) {
                        AppManager.getInstance().setAuditionEQTag(eqIndex);
                    }
                    // An existing custom effect is mirrored to the cloud after each device save.
                    if (eqSource == 2
                            && eqId > 0 && !saveCustomToCloudAfterSuccess) {
                        syncCustomEffectToCloud();
                    }
                    TipDialog.show(getString(R.string.kt1213_saved_to_device), WaitDialog.TYPE.SUCCESS);
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
                    if (saveCustomToCloudAfterSuccess) {
                        finish();
                    }
                } else {
                    TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                }
            });
        });
    }

    /**
     * Builds the cloud payload. Frequencies are rounded to whole Hz (62.4 becomes 62.0), gains and
     * Qs are widened without rounding, filter types are converted by the helper, and the offset is
     * dacOffset.
     */
    private EffectParamsV2 collectEffectParams() {
        EffectParamsV2.Eq eq = new EffectParamsV2.Eq();
        eq.filterTypes = new ArrayList<>(BAND_COUNT);
        eq.freqs = new ArrayList<>(BAND_COUNT);
        eq.gains = new ArrayList<>(BAND_COUNT);
        eq.qs = new ArrayList<>(BAND_COUNT);
        for (int i = 0; i < BAND_COUNT; i++) {
            eq.filterTypes.add(DAH8972AuditionHelper.dah8972FilterTypeToCloud(filterTypes[i]));
            eq.freqs.add((double) Math.round(freqs[i]));
            eq.gains.add((double) gains[i]);
            eq.qs.add((double) qs[i]);
        }
        eq.offset = dacOffset;
        EffectParamsV2 params = new EffectParamsV2();
        params.eqParams = eq;
        return params;
    }

    private void syncCustomEffectToCloud() {
        // Updates the existing record by eqId and both names. Only failures are shown; success is
        // silent.
        UpdateCustomEffectReqV2 request = new UpdateCustomEffectReqV2(
                collectEffectParams(), eqId, eqNameCn, eqNameEn);
        CloudEffectAPI.getInstance().updateCustomEffect(request, new OnCloudListener<BaseEffectRes>() {
            @Override
            public void onCloudResponse(BaseEffectRes result) {
                if (result == null || !result.isSuccess()) {
                    runOnUiThreadSafe(() -> TipDialog.show(getString(R.string.operation_failed),
                            WaitDialog.TYPE.ERROR));
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                runOnUiThreadSafe(() -> TipDialog.show(getString(R.string.operation_failed),
                        WaitDialog.TYPE.ERROR));
            }
        });
    }

    private void showAddCustomDialog() {
        // Cannot be cancelled. Blank or whitespace-only names show an error and return true;
        // otherwise the trimmed name is passed on and false is returned.
        final String hint = getString(R.string.kt1213_add_custom_hint);
        new InputDialog(getString(R.string.kt1213_add_custom_title),
                hint,
                getString(R.string.ok),
                getString(R.string.cancel))
                .setCancelable(false)
                .setOkButton((baseDialog, v, inputStr) -> {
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
        // Needs stored product info. Product and vendor ids are converted from decimal to hex
        // strings, and the one name is used for both languages.
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo == null) {
            TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
            return;
        }
        String productId = CloudEffectAPI.getInstance().convertDecimalToHex(
                String.valueOf(productInfo.getProductId()));
        String vendorId = CloudEffectAPI.getInstance().convertDecimalToHex(
                String.valueOf(productInfo.getVendorId()));
        SaveCustomEffectReqV2 request = new SaveCustomEffectReqV2(
                collectEffectParams(), name, name, productId, vendorId);
        CloudEffectAPI.getInstance().saveCustomEffect(request, new OnCloudListener<SaveEffectRes>() {
            @Override
            public void onCloudResponse(SaveEffectRes result) {
                // Success needs a success code, data and a non-null tag; the id is optional. The
                // cloud tag then becomes eqIndex, the effect is marked custom, and the device save
                // runs with the flag set.
                if (result != null && BaseEffectRes.isSuccessCode(result.getCode())
                        && result.getData() != null && result.getData().getTag() != null) {
                    if (result.getData().getId() != null) {
                        eqId = result.getData().getId();
                    }
                    eqIndex = result.getData().getTag();
                    eqSource = 2;
                    eqNameCn = name;
                    eqNameEn = name;
                    performSaveToDevice(true);
                } else {
                    // Shows the server message when present, else the generic failure text.
                    String msg = result != null && result.getMsg() != null
                            ? result.getMsg() : getString(R.string.operation_failed);
                    runOnUiThreadSafe(() -> TipDialog.show(msg, WaitDialog.TYPE.ERROR));
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                runOnUiThreadSafe(() -> TipDialog.show(msg != null ? msg : getString(R.string.operation_failed),
                        WaitDialog.TYPE.ERROR));
            }
        });
    }

    /**
     * Stops a second share dialog from opening; cleared in onDismiss.
     */
    private boolean shareDialogShowing;

    private void shareEffectToOnline() {
        if (shareDialogShowing) {
            return;
        }
        shareDialogShowing = true;
        MessageDialog.show(getString(R.string.device_eq_share_online), null,
                        getString(R.string.sure), getString(R.string.cancel))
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
                        // Both patterns match any text, including newlines, so no characters are
                        // filtered.
                        editTitle.setInputRegex("^[\\s\\S]*$");
                        editDesc.setInputRegex("^[\\s\\S]*$");
                        TextView wordCount = v.findViewById(R.id.device_eq_word_count);
                        if (wordCount != null) {
                            wordCount.setVisibility(View.GONE);
                        }
                        dialog.setOkButtonClickListener((d, view) -> {
                            String title = String.valueOf(editTitle.getText()).trim();
                            String desc = String.valueOf(editDesc.getText()).trim();
                            // At least a title or a description is required; an empty title is
                            // allowed when a description is given.
                            if (title.isEmpty() && desc.isEmpty()) {
                                TipDialog.show(getString(R.string.device_normal_eq_name_empty),
                                        WaitDialog.TYPE.ERROR);
                                return true;
                            }
                            uploadShareEffect(title, desc);
                            return false;
                        });
                        dialog.setCancelButtonClickListener((d, view) -> false);
                    }
                });
    }

    private void uploadShareEffect(String name, String description) {
        // Same product and vendor hex conversion as saveAsCustomEffect. The payload carries the
        // description, the current parameters, null, product id, name and vendor id.
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo == null) {
            TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
            return;
        }
        String productId = CloudEffectAPI.getInstance().convertDecimalToHex(
                String.valueOf(productInfo.getProductId()));
        String vendorId = CloudEffectAPI.getInstance().convertDecimalToHex(
                String.valueOf(productInfo.getVendorId()));
        CreateShareEffectReqV2 request = new CreateShareEffectReqV2(
                description, collectEffectParams(), null, productId, name, vendorId);
        CloudEffectAPI.getInstance().createShareEffect(request, new OnCloudListener<SaveEffectRes>() {
            @Override
            public void onCloudResponse(SaveEffectRes result) {
                runOnUiThreadSafe(() -> {
                    if (result != null && BaseEffectRes.isSuccessCode(result.getCode())) {
                        TipDialog.show(getString(R.string.operation_success), WaitDialog.TYPE.SUCCESS);
                        // Other screens learn of the new share through this event.
                        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_SHARE_EQ_UPDATED));
                    } else {
                        TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                    }
                });
            }

            @Override
            public void onCloudError(int code, String msg) {
                runOnUiThreadSafe(() -> TipDialog.show(getString(R.string.operation_failed),
                        WaitDialog.TYPE.ERROR));
            }
        });
    }

    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        // Closes the screen on detach or failed connect, rechecking state inside the runnable
        // because it can change after posting.
        if (event.what == DeviceEvent.EVENT_DEVICE_DETACHED || event.what == DeviceEvent.EVENT_DEVICE_CONNECT_FAILED) {
            runOnUiThreadSafe(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    finish();
                }
            });
        }
    }
}
