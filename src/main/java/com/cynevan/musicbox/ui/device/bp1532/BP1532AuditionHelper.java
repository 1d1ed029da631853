/*
 * Turns a sound-effect store item into a flat Params object and pushes it to a BP1532 device over
 * BLE for preview. paramsFromEffectItem starts from flat defaults, and applyEffectItem overwrites
 * them from the item's typed rows, clamping each value and converting filter type codes. sendAll
 * then builds the ten-band EQ and issues the gain, EQ, virtual bass, spatial audio and game mode
 * commands in that order, all on one callback. audition chains these steps and runs the sends on
 * the BLE manager's command executor, skipping them when no device API is available.
 */
package com.cynevan.musicbox.ui.device.bp1532;

import com.cynevan.musicbox.data.api.bean.effect.EffectItem;
import com.cynevan.musicbox.data.api.bean.effect.EffectParamsRow;
import com.cynevan.musicbox.data.api.bean.effect.EffectParamsV2;
import com.cynevan.musicbox.manager.device.bp1532.Bp1532BleManager;
import com.melnemex.sdk.bp1532.WpBP1532DeviceApi;
import com.melnemex.sdk.bp1532.model.WpBP1532EqBand;
import com.melnemex.sdk.bp1532.model.WpBP1532EqParams;

import java.util.List;

/**
 * 将音效商店 {@link EffectItem}（{@link EffectParamsV2}）映射到 BP1532 的 EQ + 模块效果接口，供试听时在设备端预览。
 *
 * <ul>
 *   <li>EQ：云端 {@code eq} 节点 → 设备 10 段 EQ（{@code setEqConfig}），dB 偏移 → {@code setEqGain}</li>
 *   <li>虚拟低音：{@code virtualBass} → {@code setVirtualBass}</li>
 *   <li>空间音效：{@code surroundRever} → {@code setSpatialAudio}</li>
 *   <li>游戏模式：{@code game.value} → 等级 0~2，{@code game.enable} → 游戏模式开关</li>
 * </ul>
 * <p>
 * 滤波器类型映射（云端 → BP1532）：1→1，3→2，4→3，5→4，其余→0。
 * 反向映射（BP1532 → 云端）：1→1，2→3，3→4，4→5，其余→2。
 * </p>
 *
 * @see EffectParamsV2
 * @see Bp1532BleManager
 */
public final class BP1532AuditionHelper {

    /**
     * The constructor is private because only static members are used.
     */
    private BP1532AuditionHelper() {}

    /**
     * buildDeviceEqParams reads params.bands[0] through [9], and every Params array is sized to
     * this count. The device model therefore needs at least this many bands.
     */
    public static final int BAND_COUNT = 10;
    /** DAC 偏移 dB 范围。 */
    public static final float GAIN_MIN = -12f;
    /**
     * This range clamps only dacOffset in applyEqNode. Per-band gains are clamped to the narrower
     * range of -10 to 10 dB.
     */
    public static final float GAIN_MAX = 12f;
    /** 虚拟低音频率范围（Hz）。 */
    public static final double VB_FREQ_MIN = 30.0;
    /**
     * These bounds match the literal 30 and 300 used when clamping vbFreq in applyEffectItem.
     */
    public static final double VB_FREQ_MAX = 300.0;

    /**
     * 10 段默认中心频率（Hz）。
     */
    public static final int[] DEFAULT_FREQS = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    /**
     * 将 BP1532 滤波类型映射到云端滤波类型。
     */
    public static int bp1532FilterTypeToCloud(int bp1532FilterType) {
        // Round-trip example: cloud 3 becomes device 2 and back to cloud 3. Cloud 2 and unknown
        // cloud codes all become device 0, which maps back to cloud 2. So cloud 2 survives a round
        // trip, but other unknown codes come back as 2.
        switch (bp1532FilterType) {
            case 1:
                return 1;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            default:
                return 2;
        }
    }

    /**
     * 将云端滤波类型映射到 BP1532 滤波类型。
     */
    public static int cloudFilterTypeToBp1532(int cloudFilterType) {
        // Any cloud code other than 1, 3, 4 or 5 becomes 0, the same type that defaultParams uses.
        switch (cloudFilterType) {
            case 1:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * 从 BP1532 通用参数构建 WpBP1532EqParams（10 段 EQ 写入配置）。
     */
    public static WpBP1532EqParams buildDeviceEqParams(float[] freqs, float[] gains, float[] qs, int[] filterTypes) {
        // This fills the bands the new params object already holds instead of creating new ones.
        // Every band is enabled and its frequency is rounded to whole Hz, e.g. 62.5f becomes 63.
        // Each input array needs at least BAND_COUNT entries.
        WpBP1532EqParams params = new WpBP1532EqParams();
        for (int i = 0; i < BAND_COUNT; i++) {
            WpBP1532EqBand band = params.bands[i];
            band.enabled = true;
            band.filterType = filterTypes[i];
            band.frequency = Math.round(freqs[i]);
            band.setQ(qs[i]);
            band.setGainDb(gains[i]);
        }
        return params;
    }

    /**
     * 通过 BLE 下发 EQ 配置（同步 DAC 偏移 + 写入 10 段 EQ 到设备存储）。
     */
    public static void sendEq(WpBP1532DeviceApi api, int slot, WpBP1532EqParams eqParams, double dacOffset, BP1532DeviceCallbackAdapter cb) {
        // The overall gain is rounded to whole dB before the EQ is written, e.g. -2.5 becomes -2.
        // The slot is clamped again here, so direct callers also stay within 0 to 255. Both
        // commands report to the same callback.
        api.setEqGain((int) Math.round(dacOffset), cb);
        api.setEqConfig(clampSlot(slot), eqParams, cb);
    }

    /**
     * 通过 BLE 下发虚拟低音参数。
     */
    public static void sendVirtualBass(WpBP1532DeviceApi api, int enable, int freq, int density, BP1532DeviceCallbackAdapter cb) {
        // Only the value 1 turns the effect on; any other integer turns it off. Frequency and
        // density are passed unchanged.
        api.setVirtualBass(enable == 1, freq, density, cb);
    }

    /**
     * 通过 BLE 下发空间音效参数。
     */
    public static void sendSpatialAudio(WpBP1532DeviceApi api, int enable, int density, BP1532DeviceCallbackAdapter cb) {
        api.setSpatialAudio(enable == 1, density, cb);
    }

    /**
     * 通过 BLE 下发游戏模式。
     */
    public static void sendGameMode(WpBP1532DeviceApi api, int gameLevel, int gameEnable, BP1532DeviceCallbackAdapter cb) {
        // The level is shifted by one, so the stored range 0 to 2 is sent as 1 to 3. The default
        // level 1 goes out as 2.
        api.setGameMode(gameLevel + 1, gameEnable == 1, cb);
    }

    /**
     * 一次性下发全部参数（EQ + 全部模块效果）。
     *
     * @param api   设备 API 实例
     * @param slot  EQ 存储槽位（0-255）
     * @param p     完整参数
     * @param cb    设备回调
     */
    public static void sendAll(WpBP1532DeviceApi api, int slot, Params p, BP1532DeviceCallbackAdapter cb) {
        // The device EQ is built first, then gain, EQ config, virtual bass, spatial audio and game
        // mode are issued in sequence on the calling thread.
        WpBP1532EqParams eqParams = buildDeviceEqParams(p.freqs, p.gains, p.qs, p.filterTypes);
        sendEq(api, slot, eqParams, p.dacOffset, cb);
        sendVirtualBass(api, p.vbEnable, p.vbFreq, p.vbDensity, cb);
        sendSpatialAudio(api, p.spatialEnable, p.spatialDensity, cb);
        sendGameMode(api, p.gameLevel, p.gameEnable, cb);
    }

    /**
     * 封装 BP1532 通用 EQ + 模块效果参数。
     */
    public static class Params {
        /**
         * The per-band arrays are final and allocated once, so the apply methods write into them
         * in place and never replace them.
         */
        public final float[] freqs = new float[BAND_COUNT];
        public final float[] gains = new float[BAND_COUNT];
        public final float[] qs = new float[BAND_COUNT];
        public final int[] filterTypes = new int[BAND_COUNT];
        /** DAC 整体偏移（dB），对应云端 {@code offset}。 */
        public double dacOffset = 0;
        /** 虚拟低音开关：0关/1开。 */
        public int vbEnable = 0;
        /** 虚拟低音频率 30~300 Hz。 */
        public int vbFreq = 100;
        /** 虚拟低音渲染力度 0~100。 */
        public int vbDensity = 35;
        /** 游戏模式开关：0关/1开。 */
        public int gameEnable = 0;
        /** 游戏等级 0~2。 */
        public int gameLevel = 1;
        /** 空间音效开关：0关/1开。 */
        public int spatialEnable = 0;
        /** 空间音效渲染力度 0~100。 */
        public int spatialDensity = 50;

        /** 是否已从云端收到过模块效果参数（vb/game/spatial）。 */
        public boolean hasCloudModuleParams = false;
    }

    /**
     * 返回平直默认参数：0dB / Q=0.707 / 滤波类型 0。
     */
    public static Params defaultParams() {
        // Frequencies are copied from DEFAULT_FREQS as floats. Module fields keep the initial
        // values declared in Params.
        Params p = new Params();
        for (int i = 0; i < BAND_COUNT; i++) {
            p.freqs[i] = DEFAULT_FREQS[i];
            p.gains[i] = 0f;
            p.qs[i] = 0.707f;
            p.filterTypes[i] = 0;
        }
        return p;
    }

    /**
     * 从商店项提取试听参数（EQ + 模块效果 + 云端 offset）。
     */
    public static Params paramsFromEffectItem(EffectItem item) {
        // A null item yields the flat defaults. Otherwise, defaults are replaced only where the
        // item supplies values.
        Params p = defaultParams();
        if (item == null) {
            return p;
        }
        applyEffectItem(p, item);
        return p;
    }

    /**
     * 将商店项参数写入已有 Params（覆盖），同时标记 {@link Params#hasCloudModuleParams}。
     */
    public static void applyEffectItem(Params p, EffectItem item) {
        // A null list leaves p untouched. Rows are handled in list order, so a later row of the
        // same type overwrites an earlier one. Only virtualBass, game and surroundRever rows set
        // hasCloudModuleParams; an eq row alone leaves it false.
        List<EffectParamsRow> list = item.getEffectParamsList();
        if (list == null) {
            return;
        }
        for (EffectParamsRow row : list) {
            if (row == null || row.getEffecterType() == null) continue;
            switch (row.getEffecterType()) {
                case "eq": {
                    EffectParamsV2.Eq eq = row.parseParams(EffectParamsV2.Eq.class);
                    if (eq != null) {
                        applyEqNode(p, eq);
                    }
                    break;
                }
                case "virtualBass": {
                    EffectParamsV2.VirtualBass vb = row.parseParams(EffectParamsV2.VirtualBass.class);
                    if (vb != null) {
                        // Missing fields fall back to the Params defaults 0, 100 and 35 before
                        // clamping, e.g. a freq of 500 becomes 300. enable is copied as is,
                        // without clamping.
                        p.vbEnable = vb.enable != null ? vb.enable.intValue() : 0;
                        p.vbFreq = clampInt(vb.freq != null ? vb.freq.intValue() : 100, 30, 300);
                        p.vbDensity = clampInt(vb.density != null ? vb.density.intValue() : 35, 0, 100);
                        p.hasCloudModuleParams = true;
                    }
                    break;
                }
                case "game": {
                    EffectParamsV2.Game g = row.parseParams(EffectParamsV2.Game.class);
                    if (g != null) {
                        p.gameEnable = g.enable != null ? g.enable.intValue() : 0;
                        // A value of 5 is clamped to 2, and a missing value gives level 1.
                        p.gameLevel = g.value != null ? clampInt(g.value.intValue(), 0, 2) : 1;
                        p.hasCloudModuleParams = true;
                    }
                    break;
                }
                case "surroundRever": {
                    EffectParamsV2.SurroundRever sr = row.parseParams(EffectParamsV2.SurroundRever.class);
                    if (sr != null) {
                        p.spatialEnable = sr.enable != null ? sr.enable.intValue() : 0;
                        // The surroundRever value becomes the spatial density, clamped to 0 to
                        // 100, e.g. 120 becomes 100.
                        p.spatialDensity = clampInt(sr.value != null ? sr.value.intValue() : 50, 0, 100);
                        p.hasCloudModuleParams = true;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * 将云端 EQ 节点数据写入 Params。
     */
    public static void applyEqNode(Params p, EffectParamsV2.Eq eq) {
        // A band index is written only when the cloud list has a non-null entry there. For
        // example, six gains change bands 0 to 5 and leave bands 6 to 9 at their earlier values.
        // Frequencies are clamped to 20 to 20000 Hz, gains to plus or minus 10 dB (15 becomes 10),
        // and Q to 0.3 to 10.
        for (int i = 0; i < BAND_COUNT; i++) {
            if (eq.freqs != null && i < eq.freqs.size() && eq.freqs.get(i) != null) {
                p.freqs[i] = clampFloat(eq.freqs.get(i).floatValue(), 20f, 20000f);
            }
            if (eq.gains != null && i < eq.gains.size() && eq.gains.get(i) != null) {
                p.gains[i] = clampFloat(eq.gains.get(i).floatValue(), -10f, 10f);
            }
            if (eq.qs != null && i < eq.qs.size() && eq.qs.get(i) != null) {
                p.qs[i] = clampFloat(eq.qs.get(i).floatValue(), 0.3f, 10f);
            }
            if (eq.filterTypes != null && i < eq.filterTypes.size() && eq.filterTypes.get(i) != null) {
                p.filterTypes[i] = cloudFilterTypeToBp1532(eq.filterTypes.get(i).intValue());
            }
        }
        // A null offset keeps the existing dacOffset. Otherwise, the offset is clamped to plus or
        // minus 12 dB, e.g. -20 becomes -12.
        if (eq.offset != null) {
            p.dacOffset = clampFloat(eq.offset.floatValue(), GAIN_MIN, GAIN_MAX);
        }
    }

    private static float clampFloat(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static int clampInt(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Keeps the slot within 0 to 255, e.g. 300 becomes 255 and -1 becomes 0.
     */
    public static int clampSlot(int slot) {
        return clampInt(slot, 0, 255);
    }

    /**
     * 通过 BLE 将完整效果（EQ + 虚拟低音 + 空间音效 + 游戏模式）下发到设备便于试听。
     */
    public static void audition(EffectItem item, int slot) {
        // Params and the slot are prepared on the caller's thread, and the task captures them.
        // Only the BLE sends run on the executor.
        Params params = paramsFromEffectItem(item);
        int slotFinal = clampSlot(slot);
        Bp1532BleManager.getInstance().getCommandExecutor().execute(() -> {
            // The API is fetched when the task runs, so if none is available at that moment
            // nothing is sent and nothing is reported.
            WpBP1532DeviceApi api = Bp1532BleManager.getInstance().getApi();
            if (api == null) {
                return;
            }
            // A fresh no-op callback is used, so the results of these writes are not observed.
            sendAll(api, slotFinal, params, new BP1532DeviceCallbackAdapter());
        });
    }
}
