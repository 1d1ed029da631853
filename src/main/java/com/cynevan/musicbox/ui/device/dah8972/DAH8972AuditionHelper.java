/*
 * Turns a cloud effect item into ten EQ bands plus a DAC offset and pushes them to the device
 * through its SDK API. paramsFromEffectItem starts from flat defaults and overlays each "eq" row
 * in list order, clamping every value. buildDeviceEqBands reshapes the parallel arrays into SDK
 * band objects. sendEq and sendAll issue the custom EQ, then the switch to mode 0, then the tag,
 * passing one callback to every call. audition builds the params on the caller's thread and runs
 * the send on the manager's command executor.
 */
package com.cynevan.musicbox.ui.device.dah8972;

import com.cynevan.musicbox.data.api.bean.effect.EffectItem;
import com.cynevan.musicbox.data.api.bean.effect.EffectParamsRow;
import com.cynevan.musicbox.data.api.bean.effect.EffectParamsV2;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.melnemex.sdk.dah8972.WpDah8972DeviceApi;
import com.melnemex.sdk.dah8972.model.WpDah8972EqBand;

import java.util.ArrayList;
import java.util.List;

/**
 * Device music EQ audition payload.
 *
 * <p>Params are sent as: setCustomAudioEq + switchEqMode(0) + setDacTag.
 */
public final class DAH8972AuditionHelper {

    /**
     * Every Params array and every band list has exactly this many entries.
     */
    public static final int BAND_COUNT = 10;
    /**
     * GAIN_MIN and GAIN_MAX bound only the DAC offset. Band gains are clamped to -10..10 dB in
     * applyEqNode.
     */
    public static final float GAIN_MIN = -8f;
    public static final float GAIN_MAX = 4f;

    /** Default 10-band center frequencies (Hz). */
    public static final int[] DEFAULT_FREQS = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    private DAH8972AuditionHelper() {
    }

    /** 10-band params in SDK units: freq Hz, gain dB, Q, filter type. */
    public static class Params {
        public final float[] freqs = new float[BAND_COUNT];
        public final float[] gains = new float[BAND_COUNT];
        public final float[] qs = new float[BAND_COUNT];
        public final int[] filterTypes = new int[BAND_COUNT];
        /**
         * Sent as the first argument of setCustomAudioEq, narrowed to float.
         */
        public double dacOffset = 0d;
    }

    /**
     * Gives a flat response: default frequencies, 0 dB gain, Q 0.75 and device filter type 1 on
     * every band.
     */
    public static Params defaultParams() {
        Params p = new Params();
        for (int i = 0; i < BAND_COUNT; i++) {
            p.freqs[i] = DEFAULT_FREQS[i];
            p.gains[i] = 0f;
            p.qs[i] = 0.75f;
            p.filterTypes[i] = 1;
        }
        return p;
    }

    /** Cloud filterType -> 8972 type (1 and 2 swap, 3-6 kept, anything else -> 1). */
    public static int cloudFilterTypeToDah8972(int cloudType) {
        // For example, cloud 1 becomes 2, while cloud 2, 0 or 7 all become 1.
        switch (cloudType) {
            case 1:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            default:
                return 1;
        }
    }

    /** 8972 type -> cloud filterType (1 and 2 swap, 3-6 kept, anything else -> 2). */
    public static int dah8972FilterTypeToCloud(int app8972Type) {
        // A round trip is lossy for unknown values: cloud 7 maps to device 1, which maps back to
        // cloud 2.
        switch (app8972Type) {
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            default:
                return 2;
        }
    }

    /**
     * Extract effective 10-band params from a cloud {@link EffectItem}; missing fields fall back to
     * {@link #defaultParams()}.
     */
    public static Params paramsFromEffectItem(EffectItem item) {
        Params p = defaultParams();
        List<EffectParamsRow> rows = item != null ? item.getEffectParamsList() : null;
        if (rows == null) {
            return p;
        }
        // Each "eq" row overwrites only the fields it carries. When several rows set the same
        // band, the last non-null value wins.
        for (EffectParamsRow row : rows) {
            // Putting the constant first in equals tolerates a null effecter type.
            if (row == null || !"eq".equals(row.getEffecterType())) {
                continue;
            }
            EffectParamsV2.Eq eq = row.parseParams(EffectParamsV2.Eq.class);
            if (eq != null) {
                applyEqNode(p, eq);
            }
        }
        return p;
    }

    private static void applyEqNode(Params p, EffectParamsV2.Eq eq) {
        for (int i = 0; i < BAND_COUNT; i++) {
            // A band field changes only when its list exists, is long enough and holds a non-null
            // entry. Shorter lists leave the remaining bands unchanged, and entries past the tenth
            // are ignored.
            if (eq.freqs != null && i < eq.freqs.size() && eq.freqs.get(i) != null) {
                // Clamp examples: a frequency of 25000 becomes 20000 Hz, and a Q of 0 becomes 0.1.
                p.freqs[i] = clampFloat(eq.freqs.get(i).floatValue(), 20f, 20000f);
            }
            if (eq.gains != null && i < eq.gains.size() && eq.gains.get(i) != null) {
                p.gains[i] = clampFloat(eq.gains.get(i).floatValue(), -10f, 10f);
            }
            if (eq.qs != null && i < eq.qs.size() && eq.qs.get(i) != null) {
                p.qs[i] = clampFloat(eq.qs.get(i).floatValue(), 0.1f, 10f);
            }
            if (eq.filterTypes != null && i < eq.filterTypes.size() && eq.filterTypes.get(i) != null) {
                p.filterTypes[i] = cloudFilterTypeToDah8972(eq.filterTypes.get(i).intValue());
            }
        }
        if (eq.offset != null) {
            // Offset examples: 6 becomes 4, and -12 becomes -8.
            p.dacOffset = clampFloat(eq.offset.floatValue(), GAIN_MIN, GAIN_MAX);
        }
    }

    public static List<WpDah8972EqBand> buildDeviceEqBands(Params p) {
        List<WpDah8972EqBand> list = new ArrayList<>(BAND_COUNT);
        for (int i = 0; i < BAND_COUNT; i++) {
            // The constructor takes frequency, Q, gain, then type, which is not the field order of
            // Params.
            list.add(new WpDah8972EqBand(p.freqs[i], p.qs[i], p.gains[i], p.filterTypes[i]));
        }
        return list;
    }

    /** Raw audition: send all EQ params then switch to EQ mode 0. Callbacks may be background thread. */
    public static void sendEq(WpDah8972DeviceApi api, Params p, Dah8972DeviceCallbackAdapter cb) {
        // The EQ values are written before the mode switch selects mode 0, and the same callback
        // object is passed to both calls.
        api.setCustomAudioEq((float) p.dacOffset, buildDeviceEqBands(p), cb);
        api.switchEqMode(0, cb);
    }

    /** Full send: EQ params + mode switch + Tag. */
    public static void sendAll(WpDah8972DeviceApi api, int tag, Params p, Dah8972DeviceCallbackAdapter cb) {
        sendEq(api, p, cb);
        // Clamp examples: a tag of -5 is sent as 0, and 300 is sent as 255.
        api.setDacTag(clampTag(tag), cb);
    }

    /** Clamp Tag value to 0-255. */
    public static int clampTag(int tag) {
        return Math.max(0, Math.min(255, tag));
    }

    /** Switches to EQ mode 0 (waiting 500 ms), then saves the DAC params. */
    public static void saveDacParamsAfterCustomMode(WpDah8972DeviceApi api,
            Dah8972DeviceCallbackAdapter cb) {
        // saveDacParams is issued only after the switch-and-wait call returns.
        api.switchEqModeAndWait(0, 500L);
        api.saveDacParams(cb);
    }

    /** One-shot send from an EffectItem (manager commandExecutor) + Tag. */
    public static void audition(EffectItem item, int tag) {
        // Params are built before queueing. The API is fetched inside the task, so it reflects the
        // connection at the time the task runs.
        Params p = paramsFromEffectItem(item);
        Dah8972BleManager.getInstance().getCommandExecutor().execute(() -> {
            WpDah8972DeviceApi api = Dah8972BleManager.getInstance().getApi();
            // If no API is available when the task runs, nothing is sent and no error is reported.
            if (api == null) {
                return;
            }
            // The tag is clamped here and again in sendAll, so the second pass changes nothing.
            sendAll(api, clampTag(tag), p, new Dah8972DeviceCallbackAdapter());
        });
    }

    private static float clampFloat(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
