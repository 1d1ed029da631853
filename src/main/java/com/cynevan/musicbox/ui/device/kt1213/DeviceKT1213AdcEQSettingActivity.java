/*
 * Lets the user edit a 15-band ADC equalizer for the connected device, with the response curve
 * redrawn and the EQ resent on each gain change. Starting band values come from intent extras laid
 * over built-in defaults. The table views and an edit dialog all change the shared freqs, gains,
 * qs and filterTypes arrays, and a gain change or dialog change resends the EQ on a single
 * background executor. Saving either writes directly under an existing tag, or first creates or
 * updates a cloud custom EQ and writes the tag the cloud returns, followed by a flash save.
 * Leaving with changes offers to save, or restores the launch snapshot on the device before
 * finishing. Sharing renders the chart to a small PNG, uploads it, then posts the band arrays with
 * a title and description.
 */
package com.cynevan.musicbox.ui.device.kt1213;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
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
import com.melnemex.sdk.kt1213mt2000.model.WpEqParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the gain listener so the off-layout GainControlView and the edit dialog both route
 * gain updates through onGainChanged, the one path that updates, sends and redraws.
 */
public class DeviceKT1213AdcEQSettingActivity extends BaseActivity
        implements GainControlView.OnGainChangeListener {

    private static final String TAG = "DeviceKT1213AdcEQ";
    /**
     * Sizes every band array and bounds every band loop; DEFAULT_FREQS must hold at least this
     * many entries because initDefaultParams indexes it by band.
     */
    private static final int BAND_COUNT = 15;
    /**
     * Q given to each band before intent data is applied.
     */
    private static final float DEFAULT_Q = 0.707f;
    /**
     * Default centre frequencies in Hz, one per band in ascending order.
     */
    private static final int[] DEFAULT_FREQS = {25, 40, 63, 100, 160, 250, 400, 630, 1000, 1600, 2500, 4000, 6300, 10000, 16000};

    private CustomLineChartView lineChart;
    private FreqControlView freqControlView;
    private QControlView qControlView;
    private GainValueView gainValueView;
    private WPFilterTypeView filterValueView;
    private GainControlView gainControlView;
    private ShapeButton btnSave;

    /**
     * One worker thread, so the live writes, the saves and the restore write reach the SDK in the
     * order they were submitted; it is shut down in onDestroy.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    /**
     * Cloud id from the intent; only passed on by the source 3/4 save path, which goes on to
     * create a new custom EQ.
     */
    private int eq_id = 0;
    /**
     * Device tag written by an unmodified save; updated to the new tag after each successful
     * performSaveToDevice.
     */
    private int eq_index = 0;
    /**
     * Source 2, and sources 3 and 4, take their own branches in saveClick; any other value,
     * including the default 1, saves directly when unmodified.
     */
    private int eq_source = 1;
    private String eq_name_cn = "";
    private String eq_name_en = "";
    private boolean isAlreadySelected = false;
    /**
     * Tracks whether the extra was sent at all, so an absent extra is not treated as "not yet
     * selected" by hasUnsavedChanges.
     */
    private boolean hasSelectedExtra = false;

    /**
     * Working band state: index i is band i in every array; views, chart, SDK parameters and cloud
     * uploads all read these same arrays.
     */
    private final float[] freqs = new float[BAND_COUNT];
    private final float[] gains = new float[BAND_COUNT];
    private final float[] qs = new float[BAND_COUNT];
    private final int[] filterTypes = new int[BAND_COUNT];
    /**
     * Launch-time copy of the bands, used to detect edits and to restore the device when changes
     * are discarded.
     */
    private MBEQParam[] initialEQParams;
    /**
     * Sample rate in Hz used both to design each biquad section and to evaluate the combined
     * response.
     */
    private int FS = 96000;
    /**
     * Blocks a second performSaveToDevice until the first one reports back on the UI thread.
     */
    private boolean isSaving = false;
    private boolean isSharing = false;
    /**
     * Stops a second share dialog from opening while one is shown; cleared when that dialog is
     * dismissed.
     */
    private boolean shareDialogShowing = false;

    @Override
    public int getLayoutID() {
        return R.layout.device_kt1213_adc_eq_setting_activity;
    }

    @Override
    protected boolean isDeviceScoped() {
        return true;
    }

    @Override
    public void initView() {
        // Must run first: the title, the tables and the chart all read fields and band arrays that
        // parseIntent fills in.
        parseIntent();

        boolean isChinese = LanguageManager.isChineseLang();
        // Uses the name for the current language, falls back to the other language, and uses the
        // fixed title when both are null or empty.
        String eqName = isChinese ? eq_name_cn : eq_name_en;
        if (eqName == null || eqName.isEmpty()) {
            eqName = isChinese ? eq_name_en : eq_name_cn;
        }
        titleBar.setTitle(eqName == null || eqName.isEmpty() ? getString(R.string.kt1213_adc_eq_title) : eqName);
        titleBar.setRightIcon(R.drawable.ic_share);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                handleBackTapped();
            }

            @Override
            public void onRightClick(TitleBar titleBar) {
                shareClick();
            }
        });

        // The table is built before the chart; initChart ends by computing the curve from the
        // already filled arrays.
        buildEqTable();
        initChart();

        btnSave = findViewById(R.id.save_eq_btn);
        btnSave.setBackgroundResource(R.drawable.rounded_button_background_solid);
        btnSave.setOnClickListener(v -> saveClick());

        // Registered here and unregistered in onDestroy so onDeviceEvent can close the screen when
        // the device goes away.
        EventBus.getDefault().register(this);

        // When the EQ was not already active, opening the screen pushes it to the device straight
        // away so what is heard matches what is shown.
        if (!isAlreadySelected) {
            sendAdcEqToDevice();
        }
    }

    @Override
    public void initData() {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // shutdownNow interrupts a running task and drops queued ones, so device writes still
        // pending when the screen is destroyed are not sent.
        ioExecutor.shutdownNow();
    }

    // ----------------------------------------------------------------- intent

    private void parseIntent() {
        Intent intent = getIntent();
        // Missing extras fall back to id 0, index 0 and source 1.
        eq_id = intent.getIntExtra("eq_id", 0);
        eq_index = intent.getIntExtra("eq_index", 0);
        eq_source = intent.getIntExtra("eq_source", 1);
        eq_name_cn = intent.getStringExtra("eq_name_cn");
        eq_name_en = intent.getStringExtra("eq_name_en");
        isAlreadySelected = intent.getBooleanExtra("is_already_selected", false);
        hasSelectedExtra = intent.hasExtra("is_already_selected");
        // Caps how many JSON entries are applied; values above BAND_COUNT are clamped in the min
        // below.
        int eqCount = intent.getIntExtra("band_count", BAND_COUNT);
        // Defaults are set first so any band the JSON does not cover keeps its default values.
        initDefaultParams();

        String eqParamsJson = intent.getStringExtra("eq_params");
        if (eqParamsJson != null && !eqParamsJson.isEmpty()) {
            Gson gson = new Gson();
            MBEQParam[] params = gson.fromJson(eqParamsJson, MBEQParam[].class);
            // Applies the smallest of band_count, BAND_COUNT and the JSON length; e.g. band_count
            // 10 with 15 entries gives n = 10, so bands 10 to 14 keep their defaults.
            int n = Math.min(Math.min(eqCount, BAND_COUNT), params != null ? params.length : 0);
            for (int i = 0; i < n; i++) {
                MBEQParam p = params[i];
                // A null entry leaves that band at its defaults.
                if (p == null) continue;
                freqs[i] = p.freq;
                gains[i] = p.gain;
                qs[i] = p.q;
                // A filter of -1 leaves the default type 0 in place, while freq, gain and q are
                // still taken.
                if (p.filter != -1) filterTypes[i] = p.filter;
            }
        }

        // Snapshot is taken after defaults and intent data are merged, so it holds exactly what
        // the screen opened with; frequencies are stored rounded to whole Hz.
        initialEQParams = new MBEQParam[BAND_COUNT];
        for (int i = 0; i < BAND_COUNT; i++) {
            MBEQParam p = new MBEQParam();
            p.freq = Math.round(freqs[i]);
            p.gain = gains[i];
            p.q = qs[i];
            p.filter = filterTypes[i];
            initialEQParams[i] = p;
        }
    }

    /**
     * Resets each band to its default frequency, 0 dB gain, the default Q and filter type 0.
     */
    private void initDefaultParams() {
        for (int i = 0; i < BAND_COUNT; i++) {
            freqs[i] = DEFAULT_FREQS[i];
            gains[i] = 0;
            qs[i] = DEFAULT_Q;
            filterTypes[i] = 0;
        }
    }

    // --------------------------------------------------------------- views

    private void initChart() {
        // Only sets up the view; updateChartData needs lineChart assigned before it draws.
        lineChart = findViewById(R.id.custom_eq_chart);
        lineChart.setBackgroundResource(R.drawable.round_back_8dp);
        updateChartData();
    }

    private void buildEqTable() {
        freqControlView = findViewById(R.id.view_freq_control);
        qControlView = findViewById(R.id.view_q_control);
        gainValueView = findViewById(R.id.view_gain_value);
        filterValueView = findViewById(R.id.view_filter_value);
        // Created in code and never added to the layout; it keeps the gains and reports changes to
        // this activity as its listener.
        gainControlView = new GainControlView(this);  // off-tree helper

        // Gives the filter column the band count and starting types before its values are set
        // below.
        filterValueView.initTypes(this, BAND_COUNT, filterTypes);

        // Each column's cell-click passes its own int to showEqEditDialog, where it becomes the
        // dialog's starting tab.
        freqControlView.setOnBandCellClickListener(this::showEqEditDialog);
        qControlView.setOnBandCellClickListener(this::showEqEditDialog);
        gainValueView.setOnBandCellClickListener(this::showEqEditDialog);
        filterValueView.setOnBandCellClickListener(this::showEqEditDialog);
        // The gain column and label open the dialog with -1, the other labels with 0, as the
        // starting tab.
        gainValueView.setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_gain).setOnClickListener(v -> showEqEditDialog(-1));
        findViewById(R.id.label_freq).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_q).setOnClickListener(v -> showEqEditDialog(0));
        findViewById(R.id.label_filter).setOnClickListener(v -> showEqEditDialog(0));

        gainControlView.setOnGainChangeListener(this);

        freqControlView.setBandCount(BAND_COUNT);
        gainControlView.setBandCount(BAND_COUNT);
        qControlView.setBandCount(BAND_COUNT);
        gainValueView.setBandCount(BAND_COUNT);

        BandIndexView bandIndexView = findViewById(R.id.view_band_index);
        bandIndexView.setBandCount(BAND_COUNT);

        // Ties the horizontal scroll view to its indicator and thumb and sizes the five columns
        // together for BAND_COUNT bands.
        EQTableUtils.bindTable(
                findViewById(R.id.eq_hsv),
                findViewById(R.id.eq_scroll_indicator),
                findViewById(R.id.eq_scroll_thumb),
                BAND_COUNT,
                new EQTableUtils.EQColumnResizable[]{
                        bandIndexView,
                        freqControlView,
                        qControlView,
                        gainValueView,
                        filterValueView});

        // Pushes the merged starting values into each column and into the gain helper.
        freqControlView.setFreqs(freqs);
        gainControlView.setGains(gains);
        qControlView.setQs(qs);
        gainValueView.setGains(gains);
        filterValueView.setTypeValues(filterTypes);
    }

    private void showEqEditDialog(int defaultTabIndex) {
        // Carries the table's horizontal position into the dialog as a 0..1 ratio; e.g. content
        // 1500 px wide in a 1000 px view gives maxScroll 500, and scrollX 250 gives 0.5.
        float scrollRatio = 0f;
        HorizontalScrollView hsv = findViewById(R.id.eq_hsv);
        if (hsv != null) {
            View child = hsv.getChildAt(0);
            int maxScroll = (child != null) ? (child.getWidth() - hsv.getWidth()) : 0;
            // When the content fits the view, maxScroll is zero or less and the ratio stays 0,
            // which also avoids dividing by zero.
            if (maxScroll > 0) {
                scrollRatio = (float) hsv.getScrollX() / maxScroll;
                scrollRatio = Math.min(1f, Math.max(0f, scrollRatio));
            }
        }
        // Copies frequency, Q and type into the fields first and passes gains last through
        // onGainChanged, so the device write and curve it triggers already see the new frequency,
        // Q and type.
        EQGainEditDialog.OnConfirmAllListener applyChanges = (newFreqs, newQs, newGains, newFt) -> {
            System.arraycopy(newFreqs, 0, freqs, 0, BAND_COUNT);
            System.arraycopy(newQs, 0, qs, 0, BAND_COUNT);
            System.arraycopy(newFt, 0, filterTypes, 0, BAND_COUNT);
            freqControlView.setFreqs(freqs);
            qControlView.setQs(qs);
            filterValueView.setTypeValues(filterTypes);
            gainControlView.setGains(newGains);
            onGainChanged(newGains);
        };
        EQGainEditDialog dialog = new EQGainEditDialog(
                this, BAND_COUNT, freqs, qs, gains, filterTypes,
                scrollRatio, defaultTabIndex, applyChanges);
        // Live edits reuse the confirm handler, so each change in the dialog is written to the
        // device and redrawn at once.
        dialog.setOnLiveChangeListener(applyChanges::onConfirm);
        dialog.show();
    }

    @Override
    public void onGainChanged(float[] data) {
        LogUtil.d("KT1213 ADC onGainChanged: " + Arrays.toString(data));
        System.arraycopy(data, 0, gains, 0, BAND_COUNT);
        gainValueView.setGains(data);
        // Queued on the executor, so the write does not block the UI thread before the chart is
        // redrawn.
        sendAdcEqToDevice();
        updateChartData();
    }

    private void updateChartData() {
        // Evaluates the curve at 1000 log-spaced points across 20 Hz to 20 kHz.
        float minFreq = 20f;
        float maxFreq = 20000f;
        int pointsCount = 1000;
        float[] hzArray = generateFrequencyPoints(minFreq, maxFreq, pointsCount);
        float[] dbArray = new float[hzArray.length];

        List<Coeff> allSections = new ArrayList<>();
        for (int i = 0; i < BAND_COUNT; i++) {
            // Sets the design scheme before each section is designed, so this chart is computed
            // with the KT1213 scheme.
            BiquadDesign.setCurrentSchemeType("KT1213");
            // Gain and frequency are rounded to whole numbers for coefficient design, while Q and
            // filter type are used as they are; no extra flag or offset is applied.
            Coeff section = BiquadDesign.getSectionsMatrixWithGain(
                    Math.round(gains[i]), Math.round(freqs[i]), qs[i], filterTypes[i], false, FS);
            allSections.add(section);
        }
        // Evaluates all band sections together at the sample rate and returns one dB value per
        // frequency point.
        double[] finalDb = FrequencyResponse.getFreqzn(allSections, FS, hzArray);
        for (int i = 0; i < hzArray.length; i++) dbArray[i] = (float) finalDb[i];
        lineChart.updateWithCombinedCurve(hzArray, dbArray);
    }

    /**
     * Log spacing; e.g. 20 to 20000 Hz over 1000 points gives log10 from 1.301 to 4.301 in steps
     * of 3/999, so the first point is 20 Hz, the last 20000 Hz, and the midpoints fall near 632
     * Hz; totalPoints must be at least 2.
     */
    private float[] generateFrequencyPoints(float minFreq, float maxFreq, int totalPoints) {
        float[] points = new float[totalPoints];
        float logMin = (float) Math.log10(minFreq);
        float logMax = (float) Math.log10(maxFreq);
        float step = (logMax - logMin) / (totalPoints - 1);
        for (int i = 0; i < totalPoints; i++) {
            float currentLog = logMin + step * i;
            points[i] = (float) Math.pow(10, currentLog);
        }
        return points;
    }

    // ----------------------------------------------------------- SDK plumbing

    private WpKT1213MT2000DeviceApi getApi() {
        return MBDeviceManager.getInstance().getKT1213MT2000Api();
    }

    /**
     * Builds a fresh parameter set from the current arrays each time: enabled, BAND_COUNT
     * segments, frequency rounded to whole Hz, gain and Q widened to double.
     */
    private WpEqParams buildEqParams() {
        WpEqParams p = new WpEqParams();
        p.enable = 1;
        p.eqSegments = BAND_COUNT;
        p.freqs = new ArrayList<>(BAND_COUNT);
        p.gains = new ArrayList<>(BAND_COUNT);
        p.qs = new ArrayList<>(BAND_COUNT);
        p.filterTypes = new ArrayList<>(BAND_COUNT);
        for (int i = 0; i < BAND_COUNT; i++) {
            p.freqs.add((double) Math.round(freqs[i]));
            p.gains.add((double) gains[i]);
            p.qs.add((double) qs[i]);
            p.filterTypes.add(filterTypes[i]);
        }
        return p;
    }

    private void sendAdcEqToDevice() {
        // Does nothing when no API is available; write results go to the default callback adapter.
        ioExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = getApi();
            if (api != null) api.writeAdcEq(buildEqParams(), new KT1213DeviceCallbackAdapter());
        });
    }

    // --------------------------------------------- back / restore-original

    private boolean hasUnsavedChanges() {
        // Counts the screen as unsaved when bands differ from the snapshot, or when the caller
        // said the EQ was not already selected, since opening it wrote it to the device.
        return isEQDataModified() || (hasSelectedExtra && !isAlreadySelected);
    }

    private void handleBackTapped() {
        final boolean hasChanges = hasUnsavedChanges();
        if (!hasChanges) {
            finish();
            return;
        }
        // Three outcomes: the confirm button opens the save menu and keeps the screen, the
        // destructive button discards and leaves, cancel only closes the dialog.
        MessageDialog.show(
                        getString(R.string.eq_unsaved_back_title),
                        getString(R.string.eq_unsaved_back_message),
                        getString(R.string.kt1213_add_custom_title),
                        getString(R.string.cancel))
                .setOkButton((d, v) -> { if (hasChanges) showSaveToCustomMenu(); return false; })
                .setButtonOrientation(LinearLayout.VERTICAL)
                .setOtherTextInfo(new TextInfo().setFontColor(getColor(R.color.dialog_destructive)))
                .setOtherButton(getString(R.string.eq_unsaved_back_goback),
                        (d, v) -> {
                            discardChangesAndPop();
                            return false;
                        })
                .setCancelButton((d, v) -> false);
    }

    @Override
    public void onBackPressed() {
        // Hardware back takes the same unsaved-changes path as the title bar back button.
        handleBackTapped();
    }

    private void discardChangesAndPop() {
        // Restore local state on the main thread
        if (initialEQParams != null) {
            // Copies the snapshot back into the arrays, with frequency as stored in the snapshot,
            // rounded to whole Hz.
            for (int i = 0; i < BAND_COUNT; i++) {
                freqs[i] = initialEQParams[i].freq;
                gains[i] = initialEQParams[i].gain;
                qs[i] = initialEQParams[i].q;
                filterTypes[i] = initialEQParams[i].filter;
            }
        }
        // Restore device on background thread, then finish
        ioExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = getApi();
            if (api != null) api.writeAdcEq(buildEqParams(), new KT1213DeviceCallbackAdapter());
            runOnUiThread(() -> finish());
        });
    }

    // --------------------------------------------------------------- save

    private String currentEqName() {
        // Same language fallback as the title, but returns an empty string instead of null.
        boolean isChinese = LanguageManager.isChineseLang();
        String name = isChinese ? eq_name_cn : eq_name_en;
        if (name == null || name.isEmpty()) name = isChinese ? eq_name_en : eq_name_cn;
        return name == null ? "" : name;
    }

    private void saveClick() {
        // Every save path ends in a device write, so a missing API stops here before any dialog or
        // cloud call.
        WpKT1213MT2000DeviceApi api = getApi();
        if (api == null) {
            TipDialog.show(getString(R.string.error_device_not_connected), WaitDialog.TYPE.ERROR);
            return;
        }
        boolean modified = isEQDataModified();
        // Source 2 unmodified: index 0 means no target tag yet and shows an error; otherwise the
        // same bands are rewritten under eq_index.
        if (eq_source == 2 && !modified) {
            if (eq_index == 0) {
                TipDialog.show(getString(R.string.adc_eq_set_params_first), WaitDialog.TYPE.ERROR);
                return;
            }
            performSaveToDevice(eq_index);
            return;
        }
        // Any edit, whatever the source, goes through choosing or creating a custom cloud EQ
        // first.
        if (modified) {
            showSaveToCustomMenu();
            return;
        }
        // Unmodified sources 3 and 4 ask whether to also keep a custom copy; confirming opens the
        // rename dialog with tag 0, so it creates a new cloud EQ rather than updating one.
        if (eq_source == 3 || eq_source == 4) {
            MessageDialog.show(
                            getString(R.string.adc_eq_save_also_custom),
                            null,
                            getString(R.string.sure),
                            getString(R.string.cancel))
                    .setOkButtonClickListener((dialog, v) -> {
                        showRenameDialog(eq_id, 0, currentEqName());
                        return false;
                    })
                    .setCancelButtonClickListener((d, v) -> false);
            return;
        }
        // Remaining unmodified cases write the current bands and eq_index straight to the device.
        performSaveToDevice(eq_index);
    }

    private boolean isEQDataModified() {
        // With no snapshot nothing counts as modified.
        if (initialEQParams == null) return false;
        for (int i = 0; i < BAND_COUNT; i++) {
            MBEQParam orig = initialEQParams[i];
            // A snapshot filter of -1 is treated as type 0, matching how parseIntent keeps the
            // default for -1.
            int origFilter = orig.filter != -1 ? orig.filter : 0;
            // Float values differing by more than 0.001 count as an edit; e.g. a gain of 3.0
            // against 3.0005 is unchanged.
            if (Math.abs(orig.freq - freqs[i]) > 0.001f
                    || Math.abs(orig.gain - gains[i]) > 0.001f
                    || Math.abs(orig.q - qs[i]) > 0.001f
                    || origFilter != filterTypes[i]) {
                return true;
            }
        }
        return false;
    }

    private void showSaveToCustomMenu() {
        String[] eqNames = AppManager.getInstance().getAllCustomAdcEqNames();
        int[] eqIds = AppManager.getInstance().getAllCustomAdcEqID();
        int[] eqTags = AppManager.getInstance().getAllCustomAdcEQTags();
        final String[] menuItems;
        // With 19 or fewer saved EQs an "add custom" item is appended as the last entry; at 20 or
        // more the list holds only existing EQs.
        if (eqNames.length <= 19) {
            String[] extended = Arrays.copyOf(eqNames, eqNames.length + 1);
            extended[extended.length - 1] = getString(R.string.device_eq_add_custom);
            eqNames = extended;
        }
        menuItems = eqNames;
        BottomMenu.show(
                        getString(R.string.save_custom_eq_title),
                        getString(R.string.save_custom_eq_hints),
                        eqNames)
                .setOnMenuItemClickListener((dialog, text, index) -> {
                    // The last item counts as "add custom" only if its text also matches, so an
                    // existing EQ in the last slot of a full list maps to its own id and tag.
                    if (index == menuItems.length - 1
                            && getString(R.string.device_eq_add_custom).equals(text.toString())) {
                        // New entry: id and tag 0 send the rename dialog to uploadCustomEq,
                        // prefilled with the add-custom label.
                        showRenameDialog(0, 0, text.toString());
                    } else {
                        // Relies on the id and tag arrays being in the same order as the names.
                        showRenameDialog(eqIds[index], eqTags[index], text.toString());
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
     * A nonzero tag updates that existing cloud EQ; tag 0 uploads a new one. Empty input shows an
     * error and returning true keeps the dialog open.
     */
    private void showRenameDialog(int eqId, int tag, String defaultName) {
        new InputDialog(
                        getString(R.string.rename_eq_title),
                        getString(R.string.rename_eq_hints),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        defaultName == null ? "" : defaultName)
                .setCancelable(false)
                .setOkButton((baseDialog, v, inputStr) -> {
                    if (inputStr == null || inputStr.isEmpty()) {
                        TipDialog.show(getString(R.string.rename_eq_error), WaitDialog.TYPE.ERROR);
                        return true;
                    }
                    if (tag != 0) updateCustomEq(eqId, tag, inputStr);
                    else uploadCustomEq(inputStr);
                    return false;
                })
                .show();
    }

    private void updateCustomEq(int eqId, int tag, String eqName) {
        // Needs both a connected device and stored product info; the cloud request is keyed by
        // product and vendor ids in hex.
        MBDevice device = MBDeviceManager.getInstance().getConnectedDevice();
        ProductInfo product = CloudAPI.getInstance().getStoredProductInfo();
        if (device == null) {
            TipDialog.show(getString(R.string.device_content_status), WaitDialog.TYPE.ERROR);
            return;
        }
        if (product == null) {
            com.kongzue.dialogx.dialogs.TipDialog.show(getString(R.string.operation_failed), com.kongzue.dialogx.dialogs.WaitDialog.TYPE.ERROR);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("pid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(product.getProductId())));
        params.put("vid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(product.getVendorId())));
        // The live arrays go into the map as they are, along with a zero offset and the band
        // count; one name is used for both languages.
        params.put("freqs", freqs);
        params.put("qs", qs);
        params.put("gains", gains);
        params.put("filterTypes", filterTypes);
        params.put("offset", 0f);
        params.put("channelNum", BAND_COUNT);
        params.put("eqNameCn", eqName);
        params.put("eqNameEn", eqName);
        params.put("id", eqId);

        CloudEQAPI.getInstance().updataAdcCustomEQ(params, new OnCloudListener<CustomEQDataRes>() {
            @Override
            public void onCloudResponse(CustomEQDataRes response) {
                // On success the screen takes the new name and writes the bands to the device
                // under the same tag; otherwise the server message or a generic error is shown.
                if (response != null && response.getCode() == 0) {
                    eq_name_cn = eqName;
                    eq_name_en = eqName;
                    performSaveToDevice(tag);
                } else {
                    String msg = response != null && response.getMsg() != null
                            ? response.getMsg() : getString(R.string.operation_failed);
                    com.kongzue.dialogx.dialogs.TipDialog.show(msg, com.kongzue.dialogx.dialogs.WaitDialog.TYPE.ERROR);
                }
            }

            @Override
            public void onCloudError(int code, String message) {
                // Errors arriving after the screen has closed are ignored so no dialog is shown
                // for it.
                if (isFinishing() || isDestroyed()) return;
                com.kongzue.dialogx.dialogs.TipDialog.show(message, com.kongzue.dialogx.dialogs.WaitDialog.TYPE.ERROR);
            }
        });
    }

    /**
     * Same checks and payload as updateCustomEq, without an id, so the cloud creates a new entry.
     */
    private void uploadCustomEq(String eqName) {
        MBDevice device = MBDeviceManager.getInstance().getConnectedDevice();
        if (device == null) {
            TipDialog.show(getString(R.string.device_content_status), WaitDialog.TYPE.ERROR);
            return;
        }
        ProductInfo product = CloudAPI.getInstance().getStoredProductInfo();
        if (product == null) {
            TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("pid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(product.getProductId())));
        params.put("vid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(product.getVendorId())));
        params.put("freqs", freqs);
        params.put("qs", qs);
        params.put("gains", gains);
        params.put("filterTypes", filterTypes);
        params.put("offset", 0f);
        params.put("channelNum", BAND_COUNT);
        params.put("eqNameCn", eqName);
        params.put("eqNameEn", eqName);

        CloudEQAPI.getInstance().uploadCustomEQ(true, params, new OnCloudListener<CustomEQDataRes>() {
            @Override
            public void onCloudResponse(CustomEQDataRes response) {
                // The server-assigned tag from the response data becomes the device tag, so
                // success also needs non-null data.
                if (response != null && response.getCode() == 0 && response.getData() != null) {
                    eq_name_cn = eqName;
                    eq_name_en = eqName;
                    performSaveToDevice(response.getData().getTag());
                } else {
                    String msg = response != null && response.getMsg() != null
                            ? response.getMsg() : getString(R.string.operation_failed);
                    TipDialog.show(msg, WaitDialog.TYPE.ERROR);
                }
            }

            @Override
            public void onCloudError(int code, String message) {
                // A null error message falls back to the generic failure text.
                TipDialog.show(message == null
                        ? getString(R.string.operation_failed) : message, WaitDialog.TYPE.ERROR);
            }
        });
    }

    /** Writes the EQ and its tag to the device, then saves to flash. */
    private void performSaveToDevice(int targetTag) {
        // Drops a save while another is in flight; the flag is cleared on the UI thread on every
        // outcome.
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
            // One-element array so the anonymous callback can record failures; any nonzero result
            // from the three calls marks the save failed, the last one seen being kept.
            final int[] lastErr = {0};
            KT1213DeviceCallbackAdapter cb = new KT1213DeviceCallbackAdapter() {
                @Override
                public void onWriteResult(int command, int result) {
                    if (result != 0) lastErr[0] = result;
                }
            };
            // Order matters: EQ parameters, then the tag they belong to, then the flash save.
            api.writeAdcEq(buildEqParams(), cb);
            api.writeAdcEqTagId(targetTag, cb);
            // Waits 100 ms after the tag write before the flash save; an interrupt ends the wait
            // early and restores the thread's interrupt flag.
            try { Thread.sleep(100); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            api.saveToFlash(cb);
            runOnUiThread(() -> {
                isSaving = false;
                // On success eq_index takes the new tag, so a later unmodified save targets it,
                // and the app's current and audition tags are set to match.
                if (lastErr[0] == 0) {
                    eq_index = targetTag;
                    AppManager.getInstance().setCurrentAdcEQTag(targetTag);
                    AppManager.getInstance().setAuditionAdcEQTag(targetTag);
                    updateChartData();
                    TipDialog.show(getString(R.string.kt1213_saved_to_device), WaitDialog.TYPE.SUCCESS);
                    // Tells other screens that the stored EQ data changed.
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
                } else {
                    TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                }
            });
        });
    }

    // --------------------------------------------------------------- share

    private void shareClick() {
        // Ignores rapid repeat taps and taps while an upload is running; isSharing and the wait
        // dialog are cleared in both callbacks.
        if (ClicksUtil.isFastClick() || isSharing) return;
        isSharing = true;
        WaitDialog.show(getString(R.string.please_wait));
        // Draws the chart as it is shown now, so the image matches the current curve.
        Bitmap origin = generateChartBitmap(lineChart);
        File imgFile = saveBitmapToFile(origin);
        CloudEQAPI.getInstance().uploadEQImage(imgFile, new OnCloudListener<UploadPictureRes>() {
            @Override
            public void onCloudResponse(UploadPictureRes result) {
                isSharing = false;
                WaitDialog.dismiss();
                // The uploaded image URL is passed to the share form dialog.
                shareEQToOnline(result.data.url);
            }
            @Override
            public void onCloudError(int code, String message) {
                isSharing = false;
                WaitDialog.dismiss();
                TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
            }
        });
    }

    public void shareEQToOnline(String imageUrl) {
        if (shareDialogShowing) return;
        shareDialogShowing = true;
        MessageDialog.show(getString(R.string.device_eq_share_online), getString(R.string.device_eq_share_tips),
                        getString(R.string.sure), getString(R.string.cancel))
                .setMaxWidth(getResources().getDimensionPixelSize(R.dimen.dp_400))
                .setDialogLifecycleCallback(new DialogLifecycleCallback<MessageDialog>() {
                    @Override
                    public void onDismiss(MessageDialog d) {
                        // Clearing on dismiss, not on a button, covers every way the dialog can
                        // close.
                        shareDialogShowing = false;
                    }
                })
                .setCustomView(new OnBindView<MessageDialog>(R.layout.device_eq_share_set) {
                    @Override
                    public void onBind(MessageDialog dialog, View v) {
                        ClearEditText etTitle = v.findViewById(R.id.device_eq_share_title);
                        ClearEditText etDescription = v.findViewById(R.id.device_eq_description);
                        // The pattern accepts any characters including line breaks, so input is
                        // not filtered.
                        etTitle.setInputRegex("^[\\s\\S]*$");
                        etDescription.setInputRegex("^[\\s\\S]*$");
                        TextView tvWordCount = v.findViewById(R.id.device_eq_word_count);
                        // Description length limit: 100 characters in Chinese, 200 otherwise.
                        int maxLen = LanguageManager.isChineseLang() ? 100 : 200;
                        addTextWatcher(etDescription, tvWordCount, maxLen);
                        dialog.setOkButtonClickListener((d, view) -> {
                            String title = Objects.requireNonNull(etTitle.getText()).toString().trim();
                            String description = Objects.requireNonNull(etDescription.getText()).toString().trim();
                            // At least one of title or description must be non-blank after
                            // trimming; returning true keeps the form open.
                            if (title.isEmpty() && description.isEmpty()) {
                                TipDialog.show(getString(R.string.device_normal_eq_name_empty), WaitDialog.TYPE.ERROR);
                                return true;
                            }
                            shareEQUpload(imageUrl, title, description);
                            return false;
                        });
                        dialog.setCancelButtonClickListener((d, view) -> false);
                    }
                });
    }

    private void shareEQUpload(String imageUrl, String title, String description) {
        ProductInfo product = CloudAPI.getInstance().getStoredProductInfo();
        if (product == null) {
            TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
            return;
        }
        // Sends the band arrays with the title, description and image URL, without band count or
        // name fields.
        Map<String, Object> params = new HashMap<>();
        params.put("pid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(product.getProductId())));
        params.put("vid", CloudEQAPI.getInstance().convertDecimalToHex(String.valueOf(product.getVendorId())));
        params.put("title", title);
        params.put("description", description);
        params.put("img", imageUrl);
        params.put("freqs", freqs);
        params.put("qs", qs);
        params.put("filterTypes", filterTypes);
        params.put("gains", gains);
        params.put("offset", 0.0f);

        CloudEQAPI.getInstance().uploadAdcShareEQ(params, new OnCloudListener<CustomEQDataRes>() {
            @Override
            public void onCloudResponse(CustomEQDataRes result) {
                if (result == null || result.getCode() != 0) {
                    TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
                    return;
                }
                TipDialog.show(R.string.operation_success, WaitDialog.TYPE.SUCCESS);
                // Tells other screens that the shared EQ list changed.
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_SHARE_EQ_UPDATED));
            }

            @Override
            public void onCloudError(int code, String message) {
                TipDialog.show(R.string.operation_failed, WaitDialog.TYPE.ERROR);
            }
        });
    }

    private File saveBitmapToFile(Bitmap bitmap) {
        try {
            // Scales to a square dp_100 size in pixels, whatever the chart's aspect ratio.
            int size = getResources().getDimensionPixelSize(R.dimen.dp_100);
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, size, size, true);
            // The millisecond timestamp gives each upload its own file in the cache directory.
            File tempFile = new File(getCacheDir(), "temp_chart_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(tempFile);
            // PNG is lossless, so the quality value has no effect on the output.
            resized.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            resized.recycle();
            return tempFile;
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null when writing fails.
            return null;
        }
    }

    private void addTextWatcher(ClearEditText editText, TextView tvWordCount, int maxLength) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows length/max as the user types; past the limit the text is cut to maxLength
                // and the cursor moved to the end.
                int currentLength = s.length();
                tvWordCount.setText(currentLength + "/" + maxLength);
                if (currentLength > maxLength) {
                    // setText fires onTextChanged again with exactly maxLength characters, which
                    // refreshes the counter without cutting again.
                    editText.setText(s.subSequence(0, maxLength));
                    editText.setSelection(maxLength);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private Bitmap generateChartBitmap(CustomLineChartView lineChart) {
        int width = lineChart.getWidth();
        int height = lineChart.getHeight();
        // A chart not yet laid out reports zero size, so a 500x500 canvas is used instead.
        if (width <= 0 || height <= 0) { width = 500; height = 500; }
        float maxSize = 1000f;
        // Fits the image within 1000 px without enlarging; e.g. 1200x600 gives scale 0.833 and a
        // 1000x500 bitmap, while 400x300 gives 2.5, capped to 1.
        float scale = Math.min(maxSize / width, maxSize / height);
        scale = Math.min(scale, 1.0f);
        int newWidth = Math.round(width * scale);
        int newHeight = Math.round(height * scale);
        Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas is scaled so the chart draws at its own size into the smaller bitmap.
        canvas.scale(scale, scale);
        lineChart.draw(canvas);
        return bitmap;
    }

    // ---------------------------------------------------------------- events

    @Subscribe
    public void onDeviceEvent(DeviceEvent e) {
        // Closes the screen when the device detaches or fails to connect, unless it is already
        // finishing or destroyed.
        if ((e.what == DeviceEvent.EVENT_DEVICE_DETACHED || e.what == DeviceEvent.EVENT_DEVICE_CONNECT_FAILED) && !isFinishing() && !isDestroyed()) finish();
    }
}
