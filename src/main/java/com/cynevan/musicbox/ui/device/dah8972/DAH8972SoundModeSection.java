/*
 * Drives a sound-mode panel with one custom card and three preset cards, and highlights the card
 * that matches the device's current EQ mode. Mode number 0 maps to the custom card and 1 to 3 map
 * to the preset cards in array order, so preset index i is sent and stored as i + 1. Reads and
 * writes to the device are queued on the BLE manager's command executor, and read results are
 * posted through the root view onto the UI thread before the highlight changes. Taps on the custom
 * card and the mic button are only forwarded to the navigation listener, and release() turns off
 * later syncs and selections.
 */
package com.cynevan.musicbox.ui.device.dah8972;

import android.view.View;

import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.melnemex.sdk.dah8972.WpDah8972DeviceApi;
import com.melnemex.sdk.dah8972.model.WpDah8972DeviceInfo;

import java.util.Objects;

public class DAH8972SoundModeSection {

    public interface OnAuthRequestListener {

        /**
         * Receives the tapped preset index (0 to 2), not the device mode number, when a selection
         * is tried while no device is connected.
         */
        void onRequestAuth(int pendingModeIndex);
    }

    /** Callback for navigation to sub-pages (MicParam, CustomMode). */
    public interface OnNavigateListener {
        void onNavigateToParams();

        void onNavigateToCustomMode();
    }

    private static final int MODE_COUNT = 3;

    private final View sectionRoot;

    private final View customCard;

    private final View[] modeCards = new View[MODE_COUNT];

    private OnAuthRequestListener authRequestListener;

    private OnNavigateListener navigateListener;

    /**
     * Device mode number that is highlighted, where -1 means none. It starts at -1, so the
     * constructor's first highlight leaves every card unselected.
     */
    private int currentEqMode = -1;

    private boolean released;

    /**
     * @param sectionRoot section root view
     */
    public DAH8972SoundModeSection(View sectionRoot) {
        this.sectionRoot = sectionRoot;

        customCard = sectionRoot.findViewById(R.id.dah8972_sound_mode_custom);
        modeCards[0] = sectionRoot.findViewById(R.id.dah8972_sound_mode_music);
        modeCards[1] = sectionRoot.findViewById(R.id.dah8972_sound_mode_game);
        modeCards[2] = sectionRoot.findViewById(R.id.dah8972_sound_mode_cinema);

        for (int index = 0; index < modeCards.length; index++) {
            // Copied into an effectively final local because the lambda cannot capture the
            // changing loop variable.
            int modeIndex = index;
            modeCards[index].setOnClickListener(v -> selectMode(modeIndex));
        }
        customCard.setOnClickListener(v -> {
            if (navigateListener != null) {
                navigateListener.onNavigateToCustomMode();
            }
        });

        // Mic parameter button navigates to mic param page
        View micParamBtn = sectionRoot.findViewById(R.id.dah8972_sound_mode_mic);
        micParamBtn.setOnClickListener(v -> {
            if (navigateListener != null) {
                navigateListener.onNavigateToParams();
            }
        });

        highlightCurrentMode();
    }

    /**
     * @param listener listener, may be null
     */
    public void setOnAuthRequestListener(OnAuthRequestListener listener) {
        this.authRequestListener = listener;
    }

    /**
     * @param listener navigation listener, may be null
     */
    public void setOnNavigateListener(OnNavigateListener listener) {
        this.navigateListener = listener;
    }

    /**
     * @param productInfo product info, may be null
     * @return true if the product uses scheme "29"
     */
    public static boolean isDAH8972Device(ProductInfo productInfo) {
        return productInfo != null && Objects.equals(productInfo.getSchemeNo(), "29");
    }

    /**
     * @param currentDeviceInfo current device info
     */
    public void onDeviceInfoChanged(ProductInfo currentDeviceInfo) {
        boolean visible = isDAH8972Device(currentDeviceInfo);
        sectionRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            syncCurrentMode();
        }
    }

    public void syncCurrentMode() {
        // The read is skipped when released or disconnected, and the current highlight stays as it
        // is.
        if (released || !AppManager.getInstance().curDeviceIsConnected()) {
            return;
        }
        Dah8972BleManager manager = Dah8972BleManager.getInstance();
        manager.getCommandExecutor().execute(() -> {
            // The API is fetched when the task runs, so if it is null there, no read is sent and
            // the highlight is not touched.
            WpDah8972DeviceApi api = manager.getApi();
            if (api == null) {
                return;
            }
            api.getDeviceInfo(
                    new int[]{WpDah8972DeviceApi.TLV_EQ_MODE},
                    new Dah8972DeviceCallbackAdapter() {
                        @Override
                        public void onDeviceInfoRead(int errorCode, WpDah8972DeviceInfo info) {
                            // A failed read, missing info or a missing mode leaves the highlight
                            // unchanged; a good result is posted through the root view so the
                            // backgrounds change on the UI thread.
                            if (errorCode == 0 && info != null && info.eqMode != null) {
                                sectionRoot.post(() -> onEqModeChanged(info.eqMode));
                            }
                        }
                    }
            );
        });
    }

    /**
     * @param eqMode eq mode
     */
    public void onEqModeChanged(int eqMode) {
        // Accepts 0 to MODE_COUNT inclusive, which covers the custom card plus three presets. For
        // example, 2 highlights the game card, while 4 or -3 becomes -1 and clears every
        // highlight.
        currentEqMode = eqMode < 0 || eqMode > MODE_COUNT ? -1 : eqMode;
        highlightCurrentMode();
    }

    /**
     * @param modeIndex mode index
     */
    public void selectMode(int modeIndex) {
        if (released || modeIndex < 0 || modeIndex >= modeCards.length) {
            return;
        }
        // When disconnected, nothing is highlighted or sent. The auth listener gets the pending
        // index, or, if there is no listener, an error tip is shown.
        if (!AppManager.getInstance().curDeviceIsConnected()) {
            if (authRequestListener != null) {
                authRequestListener.onRequestAuth(modeIndex);
            } else {
                TipDialog.show(sectionRoot.getContext().getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
            }
            return;
        }

        // The highlight changes before the command is queued, and the write result goes to the
        // empty adapter. So the new highlight stays whatever the write result is, until the next
        // sync reads the device mode.
        onEqModeChanged(modeIndex + 1);
        Dah8972BleManager manager = Dah8972BleManager.getInstance();
        manager.getCommandExecutor().execute(() -> {
            WpDah8972DeviceApi api = manager.getApi();
            if (api != null) {
                api.switchEqMode(modeIndex + 1, new Dah8972DeviceCallbackAdapter());
            }
        });
    }

    /** Marks the section as released; later syncs and mode selections are ignored. */
    public void release() {
        released = true;
    }

    private void highlightCurrentMode() {
        // The custom card is selected only for mode 0, and each preset card only for its array
        // index plus one.
        customCard.setBackgroundResource(currentEqMode == 0 ?
                R.drawable.device_sound_mode_selected :
                R.drawable.round_back_8dp
        );
        for (int index = 0; index < modeCards.length; index++) {
            modeCards[index].setBackgroundResource(currentEqMode == index + 1 ?
                    R.drawable.device_sound_mode_selected :
                    R.drawable.round_back_8dp
            );
        }
    }
}
