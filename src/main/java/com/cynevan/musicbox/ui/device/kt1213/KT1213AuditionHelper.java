/*
 * Turns an effect preset into a full set of speaker module parameters and pushes them to the
 * device for live preview. Parameters start from built-in defaults, then each recognised row in
 * the preset's params list replaces its module, or for EQ only the bands it supplies. sendAll
 * writes the modules through the device API in a fixed order. audition runs the handle lookup, the
 * build and the send as one task on the caller's executor. Every method is static and shares no
 * mutable state, and each call builds its own Params.
 */
package com.cynevan.musicbox.ui.device.kt1213;

import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.data.api.bean.effect.EffectItem;
import com.cynevan.musicbox.data.api.bean.effect.EffectParamsRow;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.melnemex.sdk.kt1213mt2000.WpKT1213MT2000DeviceApi;
import com.melnemex.sdk.kt1213mt2000.model.WpCompressorParams;
import com.melnemex.sdk.kt1213mt2000.model.WpDynamicBassParams;
import com.melnemex.sdk.kt1213mt2000.model.WpEqParams;
import com.melnemex.sdk.kt1213mt2000.model.WpLimiterParams;
import com.melnemex.sdk.kt1213mt2000.model.WpSurroundReverParams;
import com.melnemex.sdk.kt1213mt2000.model.WpVirtualBassParams;
import com.melnemex.sdk.kt1213mt2000.model.WpVolumeParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

/**
 * KT1213 效果试听：把一条 EffectItem 解析为各模块参数，拼好后整组下发到音箱实时预览。
 * <p>
 * 这里不依赖界面上任何控件——直接从 EffectItem 抽取参数并下发。
 * 下发在调用方提供的线程池中执行，不阻塞 UI。
 */
public final class KT1213AuditionHelper {

    /** 15 段均衡的默认中心频率。 */
    public static final int[] DEFAULT_FREQS = {25, 40, 63, 100, 160, 250, 400, 630, 1000, 1600, 2500, 4000, 6300, 10000, 16000};
    /**
     * Must equal the length of DEFAULT_FREQS, because defaultParams reads DEFAULT_FREQS[i] for
     * every i below this count and every EQ array is sized by it.
     */
    public static final int BAND_COUNT = 15;
    /** 枪压缩挡位默认值。 */
    public static final double GUN_RATIO_DEFAULT = 15.0;

    private KT1213AuditionHelper() {
    }

    /** 当前产品是否为 MT2000 方案（方案号 28 或 2801）。 */
    public static boolean isMt2000Device() {
        // A missing stored product info counts as not MT2000, so the check never throws on an
        // unloaded product.
        ProductInfo info = CloudAPI.getInstance().getStoredProductInfo();
        // The scheme numbers are compared as strings, so "28" and "2801" match but a value such as
        // "028" does not.
        return info != null && (Objects.equals(info.getSchemeNo(), "28") || Objects.equals(info.getSchemeNo(), "2801"));
    }

    /** 当前产品方案号是否为 2801。 */
    public static boolean isScheme2801() {
        ProductInfo info = CloudAPI.getInstance().getStoredProductInfo();
        return info != null && Objects.equals(info.getSchemeNo(), "2801");
    }

    /** 所有模块的完整参数包。 */
    public static class Params {
        /**
         * The four EQ arrays are final and always hold BAND_COUNT entries; EQ data is changed in
         * place per band, while module objects are replaced wholesale by applyEffectItem.
         */
        public WpVolumeParams volumeParams;
        public WpSurroundReverParams surroundParams;
        public final float[] freqs = new float[BAND_COUNT];
        public final float[] gains = new float[BAND_COUNT];
        public final float[] qs = new float[BAND_COUNT];
        public final int[] filterTypes = new int[BAND_COUNT];
        public WpVirtualBassParams vbParams;
        /**
         * Stays null unless defaultParams was asked for the gun module or a preset row supplies
         * one; sendAll only sends it through buildGunParams.
         */
        public WpCompressorParams compressorParams;
        public WpLimiterParams limiterParams;
        /**
         * Set only by a "dynamicBass" row in a preset; defaultParams leaves it null.
         */
        public WpDynamicBassParams dynamicBassParams;
    }

    /** 产品内置默认值；hasGunModule 为 true 时附带枪压缩模块。 */
    public static Params defaultParams(boolean hasGunModule) {
        // A fresh Params and fresh module objects are built on every call, so a caller may mutate
        // the result without affecting later defaults.
        Params p = new Params();

        p.volumeParams = new WpVolumeParams();
        p.volumeParams.track = true;
        p.volumeParams.volF = 0.0;
        p.volumeParams.volFL = 0.0;
        p.volumeParams.volFR = 0.0;

        p.surroundParams = new WpSurroundReverParams();
        p.surroundParams.enable = 1;
        p.surroundParams.revMode = 0;
        p.surroundParams.centerVol = 0.0;
        p.surroundParams.srdLVol = 0.0;
        p.surroundParams.srdRVol = 0.0;
        p.surroundParams.frontLVol = 0.0;
        p.surroundParams.frontRVol = 0.0;
        p.surroundParams.baekLVol = 0.0;
        p.surroundParams.baekRVol = 0.0;
        p.surroundParams.lfeVol = 0.0;
        p.surroundParams.virtualDry = 1.0;
        p.surroundParams.virtualWet = 0.5;
        p.surroundParams.revDry = 1.0;
        p.surroundParams.revWet = 0.5;
        p.surroundParams.rev2Damping = 0.5;
        p.surroundParams.rev2Decay = 0.5;

        p.vbParams = new WpVirtualBassParams();
        p.vbParams.enable = 0;
        p.vbParams.cutoff = 120.0;
        p.vbParams.intensity = 60.0;
        p.vbParams.hpfEn = 0;
        p.vbParams.hpf = 60.0;

        p.limiterParams = new WpLimiterParams();
        p.limiterParams.enable = 0;
        p.limiterParams.pointDb = -0.5;

        // Without the gun module, compressorParams stays null.
        if (hasGunModule) {
            p.compressorParams = new WpCompressorParams();
            p.compressorParams.enable = 0;
            p.compressorParams.compRatio = GUN_RATIO_DEFAULT;
        }

        // Every band starts flat: its default centre frequency, 0 gain, Q 1 and filter type 0.
        for (int i = 0; i < BAND_COUNT; i++) {
            p.freqs[i] = DEFAULT_FREQS[i];
            p.gains[i] = 0f;
            p.qs[i] = 1f;
            p.filterTypes[i] = 0;
        }
        return p;
    }

    /** 由一条 EffectItem 生成参数包：默认值底板上仅用 paramsList 里的模块覆盖。 */
    public static Params paramsFromEffectItem(EffectItem e, boolean hasGunModule) {
        Params p = defaultParams(hasGunModule);
        // A null item yields plain defaults instead of failing in applyEffectItem, which requires
        // a non-null item.
        if (e == null) {
            return p;
        }
        applyEffectItem(p, e);
        return p;
    }

    /** 用一条 EffectItem 的 paramsList 覆盖参数包中对应的模块；其它模块保持原值。 */
    public static void applyEffectItem(Params p, EffectItem e) {
        List<EffectParamsRow> list = e.getEffectParamsList();
        if (list == null) {
            return;
        }
        // Rows are applied in list order, so a later row of the same type overrides an earlier
        // one; null rows and rows without a type are skipped.
        for (EffectParamsRow row : list) {
            if (row == null || row.getEffecterType() == null) {
                continue;
            }
            switch (row.getEffecterType()) {
                case "eq":
                    WpEqParams eq = row.parseParams(WpEqParams.class);
                    // For EQ, volume, surround, virtual bass and limiter, a row that fails to
                    // parse leaves the previous module in place.
                    if (eq != null) {
                        applyEqParams(p, eq);
                    }
                    break;
                case "volume":
                    WpVolumeParams v = row.parseParams(WpVolumeParams.class);
                    if (v != null) {
                        // Missing volume fields are filled in: an absent volF takes volFL, or 0,
                        // and absent side volumes copy volF. For example, a row with only volFL =
                        // -3 ends up with volF = volFR = -3 and track = true.
                        if (v.track == null) v.track = true;
                        if (v.volF == null) v.volF = v.volFL != null ? v.volFL : 0.0;
                        if (v.volFL == null) v.volFL = v.volF;
                        if (v.volFR == null) v.volFR = v.volF;
                        p.volumeParams = v;
                    }
                    break;
                case "surroundRever":
                    WpSurroundReverParams s = row.parseParams(WpSurroundReverParams.class);
                    if (s != null) {
                        p.surroundParams = s;
                    }
                    break;
                case "virtualBass":
                    WpVirtualBassParams vb = row.parseParams(WpVirtualBassParams.class);
                    if (vb != null) {
                        p.vbParams = vb;
                    }
                    break;
                case "compressor":
                    // Assigned even when parsing returns null, which removes any earlier
                    // compressor; buildGunParams then falls back to its defaults.
                    p.compressorParams = row.parseParams(WpCompressorParams.class);
                    break;
                case "limiter":
                    WpLimiterParams lim = row.parseParams(WpLimiterParams.class);
                    if (lim != null) {
                        p.limiterParams = lim;
                    }
                    break;
                case "dynamicBass":
                    p.dynamicBassParams = row.parseParams(WpDynamicBassParams.class);
                    break;
                default:
                    break;
            }
        }
    }

    /** 用解析出的 EQ 模块覆盖参数包里的 15 段频率/增益/Q/滤波器类型。 */
    private static void applyEqParams(Params p, WpEqParams eq) {
        // Each band is overwritten only when the preset list is long enough and holds a non-null
        // entry at that index. Shorter lists leave the remaining bands untouched, and entries
        // beyond BAND_COUNT are ignored. For example, gains [12.5, null] sets band 0 to 10
        // (clamped) and leaves band 1 as it was.
        for (int i = 0; i < BAND_COUNT; i++) {
            if (eq.freqs != null && i < eq.freqs.size() && eq.freqs.get(i) != null) {
                p.freqs[i] = clampFloat(eq.freqs.get(i).floatValue(), 20f, 20000f);
            }
            if (eq.gains != null && i < eq.gains.size() && eq.gains.get(i) != null) {
                p.gains[i] = clampFloat(eq.gains.get(i).floatValue(), -10f, 10f);
            }
            if (eq.qs != null && i < eq.qs.size() && eq.qs.get(i) != null) {
                p.qs[i] = clampFloat(eq.qs.get(i).floatValue(), 0.1f, 10f);
            }
            if (eq.filterTypes != null && i < eq.filterTypes.size() && eq.filterTypes.get(i) != null) {
                // Unlike frequency, gain and Q, filter types are copied without range limiting.
                p.filterTypes[i] = eq.filterTypes.get(i);
            }
        }
    }

    private static float clampFloat(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /** 从参数包里的 EQ 段组装 WpEqParams。 */
    public static WpEqParams buildEqParams(Params p) {
        return buildEqParams(p.freqs, p.gains, p.qs, p.filterTypes);
    }

    /** 从一组 15 段的 EQ 数组组装 WpEqParams。 */
    public static WpEqParams buildEqParams(float[] freqs, float[] gains, float[] qs, int[] filterTypes) {
        WpEqParams eq = new WpEqParams();
        eq.enable = 1;
        eq.eqSegments = BAND_COUNT;
        eq.freqs = new ArrayList<>(BAND_COUNT);
        eq.gains = new ArrayList<>(BAND_COUNT);
        eq.qs = new ArrayList<>(BAND_COUNT);
        eq.filterTypes = new ArrayList<>(BAND_COUNT);
        for (int i = 0; i < BAND_COUNT; i++) {
            eq.freqs.add((double) Math.round(freqs[i]));
            eq.gains.add((double) gains[i]);
            eq.qs.add((double) qs[i]);
            eq.filterTypes.add(filterTypes[i]);
        }
        return eq;
    }

    /** 枪压缩参数包；未从预设里拿到时用默认值。 */
    public static WpCompressorParams buildGunParams(WpCompressorParams src) {
        // Builds a new object that carries over only enable and compRatio, defaulting to off and
        // GUN_RATIO_DEFAULT when the source or a field is null.
        WpCompressorParams comp = new WpCompressorParams();
        comp.enable = src != null && src.enable != null ? src.enable : 0;
        comp.compRatio = src != null && src.compRatio != null ? src.compRatio : GUN_RATIO_DEFAULT;
        return comp;
    }

    /**
     * 把参数包里的各模块整组下发到音箱（试听）。在调用方线程中执行，耗时操作请放后台。
     * 枪压缩仅 hasGunModule 时下发。
     */
    public static void sendAll(WpKT1213MT2000DeviceApi api, Params p, boolean hasGunModule,
                               KT1213DeviceCallbackAdapter callback) {
        // Modules go out in this fixed order, all reporting to the same callback: volume,
        // surround, EQ, virtual bass, the gun compressor when enabled, then limiter.
        api.writeVolume(p.volumeParams, callback);
        api.writeSurroundRever(p.surroundParams, callback);
        api.sendEqData(buildEqParams(p), callback);
        api.writeVirtualBass(p.vbParams, callback);
        if (hasGunModule) {
            api.writeCompressor(buildGunParams(p.compressorParams), callback);
        }
        api.writeLimiter(p.limiterParams, callback);
    }

    /**
     * 试听一条效果预设：取 MT2000 句柄 → 构建参数包 → 整组下发。全程在 executor 中执行，
     * 句柄为空时静默跳过。
     */
    public static void audition(ExecutorService executor, final EffectItem e, final boolean hasGunModule) {
        // The device handle is looked up inside the task, at run time. If none is available,
        // nothing is sent and the caller is not told.
        executor.execute(() -> {
            WpKT1213MT2000DeviceApi api = MBDeviceManager.getInstance().getKT1213MT2000Api();
            if (api == null) {
                return;
            }
            // The empty callback adapter discards every write result.
            sendAll(api, paramsFromEffectItem(e, hasGunModule), hasGunModule, new KT1213DeviceCallbackAdapter());
        });
    }
}
