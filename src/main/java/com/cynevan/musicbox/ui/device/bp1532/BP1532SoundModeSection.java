/*
 * Drives a four-card sound-mode picker: it shows or hides the section from product info,
 * highlights the card that matches the device's mode, and writes a new mode when a card is tapped.
 * The highlight comes from three sources: the manager's cached last mode, a delayed read queued on
 * the manager's command executor, and reports pushed by the device. The device read and the device
 * report each store the mode in the manager cache, in currentModeIndex and in the card
 * backgrounds, on the main thread. Reads and writes both go through the same executor. release()
 * stops late callbacks from touching the views.
 */
package com.cynevan.musicbox.ui.device.bp1532;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.bp1532.Bp1532BleManager;
import com.melnemex.sdk.bp1532.WpBP1532DeviceApi;

import java.util.Objects;

/** BP1532 声音模式区控制器：管理 4 个模式卡。
 *
 * 是否为 BP1532 以 {@link ProductInfo#getSchemeNo() schemeNo=="25"} 为准。
 *
 * 状态读取：
 *  - 本 section 可见时先用缓存高亮，再延迟 getSoundMode → highlightMode。
 *  - 设备端上报 onSoundModeReported → highlightMode。
 *  - 点模式卡 → setSoundMode → 写入成功后 highlightMode。
 *
 * 当前设备未连接时点击回调 OnAuthRequestListener；未设置监听则提示操作失败。 */
public class BP1532SoundModeSection {

    private static final String TAG = "BP1532SoundModeSection";
    // 读取当前模式前的等待时间
    private static final long SYNC_READ_DELAY_MS = 1000L;

    /** 当前设备未连接时请求授权。
     *
     * @param modeIndex 用户点击的模式编号 0~3。 */
    public interface OnAuthRequestListener {
        void onRequestAuth(int modeIndex);
    }

    /** 模式 0 写入成功后跳转自定义界面。 */
    public interface OnNavigateListener {
        void onNavigateToCustomMode();
    }

    private final View sectionRoot;
    /**
     * The array index is the mode number sent to and read from the device. From the view ids, 0 is
     * original, 1 music, 2 game and 3 surround.
     */
    private final View[] modeCards = new View[4];
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OnAuthRequestListener authRequestListener;
    private OnNavigateListener navigateListener;

    /**
     * -1 means no mode is known yet. It is reset to -1 when the section hides, so the next cached
     * value is not skipped as unchanged.
     */
    private int currentModeIndex = -1;
    /**
     * Set before a write is queued and cleared in that write's result callback. While it is true,
     * card taps are ignored.
     */
    private boolean isWriting;
    /**
     * Once true, pending callbacks return before touching views. Nothing resets it, so the object
     * is not reusable after release().
     */
    private boolean released;

    /** 当前已注册 report 回调的 API 引用，用于 release / 设备切换时撤销回调。 */
    private WpBP1532DeviceApi reportCallbackApi;

    /**
     * Each of the four ids must resolve in sectionRoot, because the loop below calls
     * setOnClickListener on every card.
     */
    public BP1532SoundModeSection(View sectionRoot) {
        this.sectionRoot = sectionRoot;
        modeCards[0] = sectionRoot.findViewById(R.id.tv_sound_mode_original);
        modeCards[1] = sectionRoot.findViewById(R.id.tv_sound_mode_music);
        modeCards[2] = sectionRoot.findViewById(R.id.tv_sound_mode_game);
        modeCards[3] = sectionRoot.findViewById(R.id.tv_sound_mode_surround);
        for (int i = 0; i < modeCards.length; i++) {
            // Copying i into a final local gives each lambda its own card index.
            final int index = i;
            modeCards[i].setOnClickListener(v -> onModeCardClicked(index));
        }
    }

    public void setOnAuthRequestListener(OnAuthRequestListener listener) {
        this.authRequestListener = listener;
    }

    public void setOnNavigateListener(OnNavigateListener listener) {
        this.navigateListener = listener;
    }

    /** 以代码方式选择模式，等同点击对应模式卡。 */
    public void selectMode(int modeIndex) {
        onModeCardClicked(modeIndex);
    }

    /** 返回当前设备是否为 BP1532（schemeNo == 25）。 */
    public static boolean isBP1532Device(ProductInfo info) {
        if (info == null) return false;
        // Objects.equals returns false for a null schemeNo instead of throwing.
        return Objects.equals(info.getSchemeNo(), "25");
    }

    /** 设备信息变化时调用：
     *  - schemeNo==25 → 可见 + 注册 report 回调 + 触发一次 getSoundMode 同步。
     *  - 否则 → 隐藏 + 撤销回调。 */
    public void onDeviceInfoChanged(ProductInfo info) {
        if (isBP1532Device(info)) {
            sectionRoot.setVisibility(View.VISIBLE);
            // Registration is skipped when the manager is disconnected or has no API, or when this
            // API instance already has the callback.
            registerReportCallbackIfNeeded();
            syncCurrentMode();
        } else {
            sectionRoot.setVisibility(View.GONE);
            unregisterReportCallback();
            // Clearing the index makes the next visible sync render any valid cached mode again.
            this.currentModeIndex = -1;
        }
    }

    /** 先用缓存渲染，再延迟读取设备当前模式。 */
    public void syncCurrentMode() {
        // Each guard returns silently: there is no sync while released, hidden, disconnected or
        // without an API.
        if (released) return;
        if (sectionRoot.getVisibility() != View.VISIBLE) return;
        Bp1532BleManager manager = Bp1532BleManager.getInstance();
        if (!manager.isConnected()) return;
        WpBP1532DeviceApi api = manager.getApi();
        if (api == null) return;

        // 先用 manager 缓存立即渲染
        int cached = manager.getLastSoundMode();
        // The cache is used only when it is a valid card index that differs from what is shown.
        // For example, cached 2 with currentModeIndex 2 skips a redraw, and a negative cache is
        // ignored.
        if (cached >= 0 && cached < modeCards.length && cached != currentModeIndex) {
            currentModeIndex = cached;
            highlightMode(cached);
        }

        // 排到 commandExecutor 串行执行，避免与其它 API 写并发
        manager.getCommandExecutor().execute(() -> {
            try {
                Thread.sleep(SYNC_READ_DELAY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // Checked again after the sleep, because release() may have run during the wait.
            if (released) return;
            api.getSoundMode(new BP1532DeviceCallbackAdapter() {
                @Override
                public void onSoundModeRead(int result, int modeIndex) {
                    // The SDK callback is posted to mainHandler before it touches views, and
                    // release() drops such posts if they are still queued.
                    mainHandler.post(() -> {
                        if (released) return;
                        // A nonzero result or an index outside 0..3 is only logged. The highlight
                        // and the cache keep their previous values.
                        if (result != 0
                                || modeIndex < 0 || modeIndex >= modeCards.length) {
                            Log.w(TAG, "getSoundMode failed: result=" + result + ", slotId=" + modeIndex);
                            return;
                        }
                        manager.setLastSoundMode(modeIndex);
                        currentModeIndex = modeIndex;
                        highlightMode(modeIndex);
                    });
                }
            });
        });
    }

    /** 卡片点击入口。未连接走授权回调，已连接走写；写成功才高亮。 */
    private void onModeCardClicked(int modeIndex) {
        // Taps made during a pending write are dropped, not queued.
        if (released || isWriting) {
            Log.d(TAG, "onModeCardClicked ignored: released=" + released + ", isWriting=" + isWriting);
            return;
        }
        // The app-level connection is checked first. Only when it reports disconnected is the auth
        // listener called, with the tapped index.
        if (!AppManager.getInstance().curDeviceIsConnected()) {
            if (authRequestListener != null) {
                authRequestListener.onRequestAuth(modeIndex);
            } else {
                TipDialog.show(sectionRoot.getContext().getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
            }
            return;
        }
        Bp1532BleManager manager = Bp1532BleManager.getInstance();
        WpBP1532DeviceApi api = manager.getApi();
        // The app can report connected while this device's manager is disconnected or has no API.
        // That case shows the failure tip without asking for auth.
        if (!manager.isConnected() || api == null) {
            TipDialog.show(sectionRoot.getContext().getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
            return;
        }
        // Set on the main thread before queueing, so a second tap that arrives before the executor
        // runs is already rejected.
        isWriting = true;
        manager.getCommandExecutor().execute(() -> api.setSoundMode(modeIndex, new BP1532DeviceCallbackAdapter() {
            @Override
            public void onWriteResult(int cmdId, int result) {
                mainHandler.post(() -> {
                    // The flag is cleared before the released check, so every result leaves it
                    // false.
                    isWriting = false;
                    if (released) return;
                    if (result != 0) {
                        Log.w(TAG, "setSoundMode failed: modeIndex=" + modeIndex + ", result=" + result);
                        TipDialog.show(sectionRoot.getContext().getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                        return;
                    }
                    // Highlight and cache change only after result 0, so a failed write leaves the
                    // previous selection on screen.
                    currentModeIndex = modeIndex;
                    highlightMode(modeIndex);
                    manager.setLastSoundMode(modeIndex);
                    Log.d(TAG, "setSoundMode success: modeIndex=" + modeIndex);
                    // 切到模式 0 后跳转自定义页
                    if (modeIndex == 0 && navigateListener != null) {
                        navigateListener.onNavigateToCustomMode();
                    }
                });
            }
        }));
    }

    /** 注册 report 回调（对同一 API 实例只注册一次）。回调切到主线程再更新界面。 */
    private void registerReportCallbackIfNeeded() {
        if (released) return;
        Bp1532BleManager manager = Bp1532BleManager.getInstance();
        WpBP1532DeviceApi api = manager.getApi();
        if (!manager.isConnected() || api == null) return;
        // This is an identity comparison. A new API instance gets a fresh callback, and the same
        // instance is not registered twice.
        if (reportCallbackApi == api) return;
        api.setReportCallback(new BP1532DeviceCallbackAdapter() {
            @Override
            public void onSoundModeReported(int modeIndex) {
                // Out-of-range reports are filtered on the calling thread, before anything is
                // posted.
                if (modeIndex < 0 || modeIndex >= modeCards.length) {
                    Log.d(TAG, "onSoundModeReported ignored: slotId=" + modeIndex);
                    return;
                }
                mainHandler.post(() -> {
                    if (released) return;
                    // Reports that arrive while the section is hidden are dropped without updating
                    // the cache.
                    if (sectionRoot.getVisibility() != View.VISIBLE) return;
                    Log.d(TAG, "onSoundModeReported: slotId=" + modeIndex);
                    Bp1532BleManager.getInstance().setLastSoundMode(modeIndex);
                    currentModeIndex = modeIndex;
                    highlightMode(modeIndex);
                });
            }
        });
        reportCallbackApi = api;
    }

    private void unregisterReportCallback() {
        // The field is cleared first, then the callback is detached from the API it was set on,
        // which may no longer be the manager's current API.
        WpBP1532DeviceApi api = reportCallbackApi;
        reportCallbackApi = null;
        if (api != null) api.setReportCallback(null);
    }

    /**
     * Sets the selected background on the card at modeIndex and the default on the others. An
     * index outside 0..3, such as -1, clears every highlight.
     */
    private void highlightMode(int modeIndex) {
        for (int i = 0; i < modeCards.length; i++) {
            int bg = i == modeIndex
                    ? R.drawable.device_sound_mode_selected
                    : R.drawable.round_back_8dp;
            modeCards[i].setBackgroundResource(bg);
        }
    }

    /** 释放：撤销 report 回调并清除待执行消息。 */
    public void release() {
        // The flag is set first so that running callbacks bail out.
        // removeCallbacksAndMessages(null) then drops every queued post on this handler.
        released = true;
        isWriting = false;
        unregisterReportCallback();
        mainHandler.removeCallbacksAndMessages(null);
    }
}
