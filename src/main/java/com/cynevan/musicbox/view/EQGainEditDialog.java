/*
 * Shows a modal table editor for per-band EQ values and reports the results through one of two
 * listener types. The constructor clones the caller's arrays. onCreate sizes each row view, loads
 * the clones, and links the rows into one scrolling table through EQTableUtils.bindTable. In
 * full-edit mode every row change runs dispatchLive, which marks the dialog as changed and
 * forwards the rows' current values to the live listener. Cancelling then resends the cloned
 * starting arrays, while confirming sends the final values and dismisses without that rollback.
 */
package com.cynevan.musicbox.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.cynevan.musicbox.R;

/**
 * EQ 表格编辑弹框：包含频段序号、频率、Q 值、增益数值、滤波器类型与增益滑块，点击 ✖ 或 ✔ 关闭，弹框外点击不关闭。
 * <p>
 * 各行视图作为 {@link EQTableUtils.EQColumnResizable} 注册进 {@link EQTableUtils#bindTable}，
 * 共享同一套列宽并随表格水平滚动。
 */
public class EQGainEditDialog extends AlertDialog {

    /** 用于 Dialog 回调：确认时回传当前各频段增益值。 */
    public interface OnConfirmListener {
        void onConfirm(float[] gains);
    }

    /** 用于 Dialog 回调：确认时回传所有频段的频率、Q 值、增益与滤波器类型数据。 */
    public interface OnConfirmAllListener {
        void onConfirm(float[] freqs, float[] qs, float[] gains, int[] filterTypes);
    }

    /** 实时变化回调接口：编辑过程中回传当前的频率、Q 值、增益与滤波器类型；
     * 取消时回传编辑前的原始数据以回滚。
     */
    public interface OnLiveChangeListener {
        void onLiveChange(float[] freqs, float[] qs, float[] gains, int[] filterTypes);
    }

    private final int bandCount;
    private final float[] freqs;
    private final float[] qs;
    private final float[] gains;
    private final int[] filterTypes;
    private final float initialScrollRatio;
    /**
     * Set to -1 by the gain-only constructor; passed unchanged to bindTable.
     */
    private final int initialBandIndex;
    private final OnConfirmListener confirmListener;
    private final OnConfirmAllListener confirmAllListener;
    /**
     * Not final, so it can be set after construction, but it must be set before edits happen for
     * liveChanged and rollback to take effect.
     */
    private OnLiveChangeListener liveChangeListener;
    /** 是否发生过实时变化：若 true 则取消/返回时执行回滚动作。 */
    private boolean liveChanged;
    /** 增益滑块视图。 */
    private GainControlView gainControlView;

    /** 设置实时变化监听。 */
    public void setOnLiveChangeListener(OnLiveChangeListener l) {
        this.liveChangeListener = l;
    }

    /** 仅确认增益的构造：表格单元格不可点击，确认时回传增益数据。 */
    public EQGainEditDialog(Context context, int bandCount, float[] freqs, float[] qs, float[] gains, int[] filterTypes, float initialScrollRatio, OnConfirmListener listener) {
        // Passes -1 as initialBandIndex and no full-edit listener, which makes onCreate disable
        // cell clicks.
        this(context, bandCount, freqs, qs, gains, filterTypes, initialScrollRatio, -1, listener, null);
    }

    /** 全量编辑构造：确认时回传频率、Q 值、增益与滤波器类型数据。 */
    public EQGainEditDialog(Context context, int bandCount, float[] freqs, float[] qs, float[] gains, int[] filterTypes, float initialScrollRatio, int initialBandIndex, OnConfirmAllListener listener) {
        this(context, bandCount, freqs, qs, gains, filterTypes, initialScrollRatio, initialBandIndex, null, listener);
    }

    private EQGainEditDialog(Context context, int bandCount, float[] freqs, float[] qs, float[] gains, int[] filterTypes, float initialScrollRatio, int initialBandIndex, OnConfirmListener confirmListener, OnConfirmAllListener confirmAllListener) {
        super(context);
        this.bandCount = bandCount;
        // Cloned so later changes to the caller's arrays do not reach these fields; a null input
        // becomes a zero-filled array of bandCount length.
        this.freqs = freqs != null ? freqs.clone() : new float[bandCount];
        this.qs = qs != null ? qs.clone() : new float[bandCount];
        this.gains = gains != null ? gains.clone() : new float[bandCount];
        this.filterTypes = filterTypes != null ? filterTypes.clone() : new int[bandCount];
        this.initialScrollRatio = initialScrollRatio;
        this.initialBandIndex = initialBandIndex;
        this.confirmListener = confirmListener;
        this.confirmAllListener = confirmAllListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_eq_gain_edit);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The transparent window background lets the layout draw its own shape; width fills
            // the screen while height follows the content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // 点击弹框外不关闭，必须点击 ✖ 或 ✔ 关闭
        setCanceledOnTouchOutside(false);

        BandIndexView dialogBandIndex = findViewById(R.id.dialog_band_index);
        FreqControlView dialogFreqControl = findViewById(R.id.dialog_freq_control);
        QControlView dialogQControl = findViewById(R.id.dialog_q_control);
        GainValueView dialogGainValue = findViewById(R.id.dialog_gain_value);
        WPFilterTypeView dialogFilterValue = findViewById(R.id.dialog_filter_value);
        gainControlView = findViewById(R.id.dialog_gain_control);

        // 设置各视图列数
        dialogBandIndex.setBandCount(bandCount);
        dialogFreqControl.setBandCount(bandCount);
        dialogQControl.setBandCount(bandCount);
        dialogGainValue.setBandCount(bandCount);
        dialogFilterValue.initTypes(getContext(), bandCount, filterTypes);
        gainControlView.setBandCount(bandCount);

        // 填充数据
        dialogFreqControl.setFreqs(freqs);
        dialogQControl.setQs(qs);
        dialogGainValue.setGains(gains);
        dialogFilterValue.setTypeValues(filterTypes);
        gainControlView.setGains(gains);

        // 实时变化聚合回调：收集 4 个 UI 实时态（频率/Q 值/增益/滤波器类型）→ 调用方实时同步主界面。
        Runnable dispatchLive = () -> {
            // With no live listener nothing is sent and liveChanged stays false, so a later cancel
            // skips the rollback.
            if (liveChangeListener == null) return;
            liveChanged = true;
            liveChangeListener.onLiveChange(
                    dialogFreqControl.getFreqControlData(),
                    dialogQControl.getQControlData(),
                    gainControlView.getGains(),
                    dialogFilterValue.getCurrentTypes());
        };
        // 全量编辑模式：注册各回调；否则禁止单元格点击
        if (confirmAllListener != null) {
            // 增益值改变 → 联动滑块位置
            dialogGainValue.setOnGainValueChangedListener((bandIndex, gain) -> {
                // Writes the typed gain into the slider's current array and sets it back, so the
                // slider follows the number field before the live values are read.
                float[] g = gainControlView.getGains();
                g[bandIndex] = gain;
                gainControlView.setGains(g);
                dispatchLive.run();
            });
            // 频率改变
            dialogFreqControl.setOnFreqControlListener(newFreqs -> dispatchLive.run());
            // Q 值改变
            dialogQControl.setOnQControlListener(newQs -> dispatchLive.run());
            // 滤波器类型改变
            dialogFilterValue.setOnTypeChangedListener((mod, type) -> dispatchLive.run());
        } else {
            dialogFreqControl.setCellsClickable(false);
            dialogQControl.setCellsClickable(false);
            dialogGainValue.setCellsClickable(false);
            dialogFilterValue.setCellsClickable(false);
        }

        // 绑定表格水平滚动、滚动条与各行列宽
        EQHorizontalScrollView dialogEqHsv = findViewById(R.id.dialog_eq_hsv);
        View indicatorTrack = findViewById(R.id.dialog_eq_scroll_indicator);
        View indicatorThumb = findViewById(R.id.dialog_eq_scroll_thumb);
        EQTableUtils.bindTable(dialogEqHsv, indicatorTrack, indicatorThumb, bandCount,
                initialScrollRatio, initialBandIndex,
                new EQTableUtils.EQColumnResizable[]{dialogBandIndex, dialogFreqControl, dialogQControl,
                        dialogGainValue, dialogFilterValue, gainControlView});

        // 滑条拖动中：实时刷新增益数值文字
        gainControlView.setOnGainChangingListener(live -> {
            // While dragging, only the number row is refreshed; the live listener is not called
            // until the slider commits its change below.
            dialogGainValue.setGains(live);
        });
        // 滑条变化提交时：刷新数值并回传实时变化
        gainControlView.setOnGainChangeListener(newGains -> {
            dialogGainValue.setGains(newGains);
            dispatchLive.run();
        });

        // 对话框取消（返回键或 ✖）时，如果发生过实时变化则回滚数据
        setOnCancelListener(dialog -> {
            if (liveChanged && liveChangeListener != null) {
                // 回滚：回传原始数据
                liveChangeListener.onLiveChange(freqs, qs, gains, filterTypes);
            }
        });

        // ✖ 取消：若发生过实时变化则通过 cancel 触发 OnCancelListener 回滚到原始数据
        findViewById(R.id.dialog_btn_cancel).setOnClickListener(v -> {
            // Uses cancel() rather than dismiss() so the cancel listener above runs; the back key
            // takes the same path.
            cancel();
        });
        // ✔ 确认
        findViewById(R.id.dialog_btn_ok).setOnClickListener(v -> {
            if (confirmAllListener != null) {
                // Reads values from the views rather than the cloned fields, so the result
                // includes every edit; dismiss() does not fire the cancel listener, so no rollback
                // follows.
                confirmAllListener.onConfirm(dialogFreqControl.getFreqControlData(), dialogQControl.getQControlData(), gainControlView.getGains(), dialogFilterValue.getCurrentTypes());
            } else if (confirmListener != null) {
                confirmListener.onConfirm(gainControlView.getGains());
            }
            dismiss();
        });
    }
}
