/*
 * Static helpers for the ADC EQ of a KT1213 MT2000 device: they build WpEqParams from band lists,
 * write them, save a tag and flash, send a flat 15-band curve, and read the stored tag. Every
 * device call runs on one shared single-thread executor. Calls made in sequence therefore reach
 * the device in that order, and the pause inside saveToFlash holds back later tasks. A missing API
 * object turns each write into a silent no-op and makes readDeviceTag report failure.
 */
package com.cynevan.musicbox.ui.device.kt1213;

import android.os.Handler;
import android.os.Looper;

import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.melnemex.sdk.kt1213mt2000.WpKT1213MT2000DeviceApi;
import com.melnemex.sdk.kt1213mt2000.model.WpEqParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Kt1213AdcEqSupport {

    private static final String TAG = "Kt1213AdcEqSupport";

    /**
     * Length of DEFAULT_FREQS and of the flat curve built by sendDefaultDataToDevice.
     */
    public static final int BAND_COUNT = 15;

    public static final float DEFAULT_Q = 0.707f;

    /**
     * One frequency per band in ascending order, index-aligned with the BAND_COUNT bands.
     */
    public static final int[] DEFAULT_FREQS = {
            25, 40, 63, 100, 160, 250, 400, 630,
            1000, 1600, 2500, 4000, 6300, 10000, 16000
    };

    private Kt1213AdcEqSupport() {}

    /** ProductInfo.schemeNo 判定： "26"/"28" 或 "2801". */
    public static boolean isKt1213Mt2000(String schemeNo) {
        // Same three scheme numbers as KT1213SoundModeSection; a null schemeNo gives false because
        // each literal is the receiver of equals.
        return "26".equals(schemeNo) || "28".equals(schemeNo) || "2801".equals(schemeNo);
    }

    /**
     * Static and never shut down, so it lives for the process and is shared by every caller of
     * this class.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Builds WpEqParams from the shortest of the given lists, with values as Double;
     * filter types default to 0 when none are given.
     */
    public static WpEqParams toEqParams(List<? extends Number> freqs,
                                        List<? extends Number> gains,
                                        List<? extends Number> qs,
                                        List<Integer> filterTypes) {
        // Extra entries in longer lists are dropped. Example: 15 freqs, 10 gains, 15 qs and null
        // filterTypes give n = 10, each band with filter type 0.
        int n = Math.min(Math.min(freqs.size(), gains.size()), qs.size());
        if (filterTypes != null) n = Math.min(n, filterTypes.size());

        WpEqParams params = new WpEqParams();
        params.freqs = new ArrayList<>(n);
        params.gains = new ArrayList<>(n);
        params.qs = new ArrayList<>(n);
        params.filterTypes = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            params.freqs.add(freqs.get(i).doubleValue());
            params.gains.add(gains.get(i).doubleValue());
            params.qs.add(qs.get(i).doubleValue());
            params.filterTypes.add(filterTypes != null ? filterTypes.get(i) : 0);
        }
        return params;
    }

    /** Writes the EQ params to the device asynchronously and logs the result. */
    public static void auditionToDevice(WpEqParams params) {
        IO.execute(() -> {
            WpKT1213MT2000DeviceApi api = MBDeviceManager.getInstance().getKT1213MT2000Api();
            // No API object: the write is skipped with no log and no callback.
            if (api == null) return;
            api.writeAdcEq(params, new KT1213DeviceCallbackAdapter() {
                @Override public void onWriteResult(int cmd, int result) {
                    // Result 0 means success; the outcome is only logged and never reported back
                    // to the caller.
                    if (result == 0) LogUtil.d(TAG + " writeAdcEq ok, cmd=" + cmd);
                    else LogUtil.e(TAG + " writeAdcEq failed, cmd=" + cmd + ", result=" + result);
                }
            });
        });
    }

    /**
     * Writes the tag first, waits 100 ms, then triggers saveToFlash.
     */
    public static void saveToFlash(int tag) {
        IO.execute(() -> {
            WpKT1213MT2000DeviceApi api = MBDeviceManager.getInstance().getKT1213MT2000Api();
            if (api == null) return;
            // One callback serves both calls and its results are not inspected, so saveToFlash is
            // sent whatever the tag write returned.
            KT1213DeviceCallbackAdapter cb = new KT1213DeviceCallbackAdapter();
            api.writeAdcEqTagId(tag, cb);
            // The pause blocks the shared IO thread. If the thread is interrupted, the interrupt
            // flag is restored and the flash save is still sent.
            try { Thread.sleep(100); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            api.saveToFlash(cb);
        });
    }

    /**
     * Sends 15 band flat EQ data to the device.
     */
    public static void sendDefaultDataToDevice() {
        List<Integer> freqs = new ArrayList<>(BAND_COUNT);
        List<Float> gains = new ArrayList<>(BAND_COUNT);
        List<Float> qs = new ArrayList<>(BAND_COUNT);
        List<Integer> types = new ArrayList<>(BAND_COUNT);
        for (int i = 0; i < BAND_COUNT; i++) {
            freqs.add(DEFAULT_FREQS[i]);
            gains.add(0f);
            qs.add(DEFAULT_Q);
            types.add(0);
        }
        // Goes through auditionToDevice, so the flat curve is written but not saved to flash.
        auditionToDevice(toEqParams(freqs, gains, qs, types));
    }

    public interface OnAdcEqTagListener {
        void onResult(boolean success, int tag);
    }

    /** Reads the current ADC EQ tag from the device (one-shot). */
    public static void readDeviceTag(OnAdcEqTagListener listener) {
        IO.execute(() -> {
            WpKT1213MT2000DeviceApi api = MBDeviceManager.getInstance().getKT1213MT2000Api();
            if (api == null) {
                // The listener always runs on the main thread; here it gets success false and tag
                // 0.
                new Handler(Looper.getMainLooper()).post(() -> listener.onResult(false, 0));
                return;
            }
            api.readAdcEqTagId(new KT1213DeviceCallbackAdapter() {
                @Override public void onAdcEqTagIdRead(int result, int tagId) {
                    // result 0 maps to success; tagId is passed on even when the read failed.
                    new Handler(Looper.getMainLooper()).post(() ->
                            listener.onResult(result == 0, tagId));
                }
            });
        });
    }

}
