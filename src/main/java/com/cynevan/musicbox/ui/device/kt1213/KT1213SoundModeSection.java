/*
 * Shows four preset sound-mode cards for a KT1213 MT2000 device and keeps the highlighted card in
 * step with the effect index on the device. onDeviceInfoChanged sets visibility and starts
 * syncCurrentMode, which reads the index on the single IO thread and posts the highlight back to
 * the main thread. A card tap or selectMode writes the index the same way. The card is highlighted
 * only after the device reports result 0. currentModeIndex, isWriting and released are only
 * touched on the main thread. release() must be the last call, because it stops the executor that
 * every later read or write needs.
 */
package com.cynevan.musicbox.ui.device.kt1213;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.melnemex.sdk.kt1213mt2000.WpKT1213MT2000DeviceApi;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * KT1213 MT2000 预设音效（声音模式）区块封装。
 *
 * <p>
 * 提供 4 个固定模式卡片（原声/音乐/游戏/环绕音），点击时向设备写入效果索引；
 * 读取时查询设备当前效果索引并高亮对应卡片。
 */
public class KT1213SoundModeSection {

    private static final String TAG = "KT1213SoundModeSection";

    /**
     * 点击卡片时设备未连接，交由外部处理鉴权。
     */
    public interface OnAuthRequestListener {
        /**
         * @param pendingIndex 点击的效果索引（0=原声 ... 3=环绕音）
         */
        void onRequestAuth(int pendingIndex);
    }

    /**
     * 写入索引 0 成功后触发，跳转自定义模式。
     */
    public interface OnNavigateListener {
        void onNavigateToCustomMode();
    }

    // ─── 常量：效果索引 ───
    private static final int MODE_ORIGINAL = 0;
    private static final int MODE_MUSIC = 1;
    private static final int MODE_GAME = 2;
    private static final int MODE_SURROUND = 3;

    // ─── 状态 ─────────────────────────────────────────────────────────
    private final View sectionRoot;
    /** 按 index 存放 4 个卡片视图，便于切换时更新 selected 背景。 */
    private final View[] modeCards = new View[4];

    /**
     * Device results arrive on other threads, so every UI change and every state-field write below
     * is posted here to stay on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so reads and writes reach the device one at a time in the order they were
     * submitted.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    private OnAuthRequestListener authRequestListener;
    private OnNavigateListener navigateListener;

    /** 当前界面高亮的模式索引（-1 = 未读取）。 */
    private int currentModeIndex = -1;
    /** 写入中忽略重复点击。 */
    private boolean isWriting = false;
    /** release() 后置 true，抑制后续 UI 回调。 */
    private boolean released = false;

    /**
     * The root must contain all four card ids, because a missing view is null and the listener
     * loop below would throw. Each card's array slot is its effect index, so card i writes index
     * i.
     */
    public KT1213SoundModeSection(View root) {
        this.sectionRoot = root;
        modeCards[MODE_ORIGINAL] = root.findViewById(R.id.tv_sound_mode_original);
        modeCards[MODE_MUSIC] = root.findViewById(R.id.tv_sound_mode_music);
        modeCards[MODE_GAME] = root.findViewById(R.id.tv_sound_mode_game);
        modeCards[MODE_SURROUND] = root.findViewById(R.id.tv_sound_mode_surround);

        for (int i = 0; i < modeCards.length; i++) {
            final int modeIndex = i;
            modeCards[i].setOnClickListener(v -> onModeCardClicked(modeIndex));
        }
    }

    public void setOnAuthRequestListener(OnAuthRequestListener listener) {
        this.authRequestListener = listener;
    }

    public void setOnNavigateListener(OnNavigateListener listener) {
        this.navigateListener = listener;
    }

    /**
     * 以代码方式切换模式，效果与点击对应卡片相同。
     */
    public void selectMode(int modeIndex) {
        // No range check here: the index is sent to the device as given, and if the write
        // succeeds, an index outside 0..3 leaves every card unhighlighted.
        onModeCardClicked(modeIndex);
    }

    /**
     * KT1213_MT2000 产品识别：schemeNo 为 26/28/2801。
     */
    public static boolean isKT1213MT2000Device(ProductInfo productInfo) {
        // A null product counts as a different device, so onDeviceInfoChanged hides the section.
        if (productInfo == null)
            return false;
        return Objects.equals(productInfo.getSchemeNo(), "26")
                || Objects.equals(productInfo.getSchemeNo(), "28")
                || Objects.equals(productInfo.getSchemeNo(), "2801");
    }

    /** 当前设备信息变化时调用：显示本区块并同步模式，或隐藏并清除当前模式。 */
    public void onDeviceInfoChanged(ProductInfo productInfo) {
        boolean isKT1213 = isKT1213MT2000Device(productInfo);
        if (isKT1213) {
            sectionRoot.setVisibility(View.VISIBLE);
            // Visibility is set first because syncCurrentMode returns early unless the section is
            // VISIBLE.
            syncCurrentMode();
        } else {
            sectionRoot.setVisibility(View.GONE);
            // Only the index is reset; the cards keep their last backgrounds while hidden, and the
            // next successful sync repaints them.
            currentModeIndex = -1;
        }
    }

    /**
     * 向设备读取当前效果索引并置位高亮。仅在本区块显示且设备已连接时执行。
     * 读取结果无效时只记录日志，UI 保持不变。
     */
    public void syncCurrentMode() {
        // Checked before execute, so no task is handed to the executor after release() has shut it
        // down.
        if (released)
            return;
        if (sectionRoot.getVisibility() != View.VISIBLE)
            return;
        if (!AppManager.getInstance().curDeviceIsConnected())
            return;

        ioExecutor.execute(() -> {
            int index = MBDeviceManager.getInstance().readKT1213LastEffectIndex();
            mainHandler.post(() -> {
                // release() may run while the read is in flight; this check, together with the
                // handler purge in release(), keeps a late result away from the views.
                if (released)
                    return;
                // Any value outside 0..3, such as a negative result, counts as a failed read and
                // leaves both the highlight and currentModeIndex as they were.
                if (index >= 0 && index < modeCards.length) {
                    currentModeIndex = index;
                    highlightMode(index);
                } else {
                    Log.w(TAG, "readKT1213LastEffectIndex failed: index=" + index);
                }
            });
        });
    }

    /** 用户点击卡片：连接态直接切换，未连接态交给外部鉴权。 */
    private void onModeCardClicked(int modeIndex) {
        // While one write is pending, further taps are dropped, so only one write is ever in
        // flight.
        if (released || isWriting) {
            Log.d(TAG, "onModeCardClicked ignored: released=" + released + ", isWriting=" + isWriting);
            return;
        }

        // 未连接：交给外部鉴权；无监听时提示失败。
        if (!AppManager.getInstance().curDeviceIsConnected()) {
            if (authRequestListener != null) {
                // The listener receives the tapped index so it can apply that mode after
                // authorising; nothing is written here.
                authRequestListener.onRequestAuth(modeIndex);
            } else {
                TipDialog.show(sectionRoot.getContext().getString(R.string.operation_failed),
                        WaitDialog.TYPE.ERROR);
            }
            return;
        }

        // Set on the main thread before queuing, so a quick second tap already sees it.
        isWriting = true;
        ioExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = MBDeviceManager.getInstance().getKT1213MT2000Api();
            if (api == null) {
                // With no API object the flag is cleared so taps work again; no error dialog is
                // shown in this case.
                mainHandler.post(() -> isWriting = false);
                return;
            }
            api.writeEffectIndex(modeIndex, new KT1213DeviceCallbackAdapter() {
                @Override
                public void onWriteResult(int cmd, int result) {
                    mainHandler.post(() -> {
                        // Cleared before the released check, so any result that arrives releases
                        // the tap lock.
                        isWriting = false;
                        if (released)
                            return;
                        // A non-zero result is a failure; the previous highlight and
                        // currentModeIndex stay unchanged.
                        if (result != 0) {
                            Log.w(TAG, "writeEffectIndex failed: modeIndex=" + modeIndex + ", result=" + result);
                            TipDialog.show(sectionRoot.getContext().getString(R.string.operation_failed),
                                    WaitDialog.TYPE.ERROR);
                            return;
                        }
                        currentModeIndex = modeIndex;
                        highlightMode(modeIndex);
                        Log.d(TAG, "writeEffectIndex success: modeIndex=" + modeIndex);
                        // Navigation follows only a successful write of index 0, and repeats each
                        // time index 0 is written again.
                        if (modeIndex == MODE_ORIGINAL && navigateListener != null) {
                            navigateListener.onNavigateToCustomMode();
                        }
                    });
                }
            });
        });
    }

    /** 切换选中态背景：遍历所有卡片，只有当前索引上色为选中态，其余回到默认圆角背景。 */
    private void highlightMode(int selectedIndex) {
        // Every card is repainted, so repeating the current index is harmless and an index outside
        // the array clears all selections.
        for (int i = 0; i < modeCards.length; i++) {
            View card = modeCards[i];
            int bgRes = (i == selectedIndex)
                    ? R.drawable.device_sound_mode_selected
                    : R.drawable.round_back_8dp;
            card.setBackgroundResource(bgRes);
        }
    }

    /** 重置到默认模式（索引 0）并更新高亮。 */
    public void resetModeToDefault() {
        // Local only: nothing is written to the device.
        currentModeIndex = MODE_ORIGINAL;
        highlightMode(MODE_ORIGINAL);
    }

    /** 停止回调并释放线程池。 */
    public void release() {
        released = true;
        isWriting = false;
        // Drops queued result and highlight runnables that were posted through this handler.
        mainHandler.removeCallbacksAndMessages(null);
        // Interrupts the running device task and discards queued ones; an executor cannot be
        // restarted, so this section is unusable afterwards.
        ioExecutor.shutdownNow();
    }
}
