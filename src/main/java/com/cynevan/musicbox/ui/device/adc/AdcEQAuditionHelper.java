/*
 * Sends ADC EQ band settings from the UI to the current device, picking a transport by scheme
 * number. Scheme 29 goes through the DAH8972 BLE API, KT1213 MT2000 schemes through
 * Kt1213AdcEqSupport, other KT schemes through WPKTDataSender, and all remaining schemes through
 * AppManager register updates. Only the first min(bandCount, params.length) bands are used.
 * auditionAndSave applies the bands and then writes flash on the same path as audition. For scheme
 * 29 the writes run asynchronously, so true means the commands were queued, not confirmed.
 */
package com.cynevan.musicbox.ui.device.adc;

import android.widget.Toast;

import com.cynevan.musicbox.App;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.cynevan.musicbox.manager.device.kt.WPKTDataSender;
import com.cynevan.musicbox.ui.device.EQAuditionHelper;
import com.cynevan.musicbox.ui.device.dah8972.Dah8972DeviceCallbackAdapter;
import com.cynevan.musicbox.ui.device.kt1213.Kt1213AdcEqSupport;
import com.melnemex.sdk.dah8972.WpDah8972DeviceApi;
import com.melnemex.sdk.dah8972.model.WpDah8972EqBand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** ADC EQ 试听：按当前 UI 参数直接下发到设备；auditionAndSave 额外写入设备 Flash */
public final class AdcEQAuditionHelper {

    /**
     * Never instantiated; every member is static.
     */
    private AdcEQAuditionHelper() {}

    /** @return true 已下发；参数为空、设备未连接或 DAH8972 无可用 API 时返回 false */
    public static boolean audition(final String schemeNo,
                                   final int bandCount,
                                   final int adcSlot,
                                   final MBEQParam[] params,
                                   final float adcGainDb) {
        // Checked before the connection test, so empty input returns false without showing the
        // toast.
        if (params == null || params.length == 0) return false;

        if (!AppManager.getInstance().curDeviceIsConnected()) {
            Toast.makeText(App.getContext(), R.string.error_device_not_connected, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Example: bandCount 10 with 8 params sends 8 bands. A bandCount of 0 or below returns
        // false here.
        final int count = Math.min(bandCount, params.length);
        if (count <= 0) return false;

        // Tested before the KT checks, so scheme 29 always uses the DAH8972 path.
        if ("29".equals(schemeNo)) {
            return auditionDah8972(count, adcSlot, params, adcGainDb, false);
        }

        if (Kt1213AdcEqSupport.isKt1213Mt2000(schemeNo)) {
            // Four parallel lists where index i holds band i's frequency, gain, Q and filter.
            List<Integer> freqs = new ArrayList<>(count);
            List<Float> gains = new ArrayList<>(count);
            List<Float> qs = new ArrayList<>(count);
            List<Integer> filters = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                freqs.add(params[i].freq);
                gains.add(params[i].gain);
                qs.add(params[i].q);
                filters.add(params[i].filter);
            }
            Kt1213AdcEqSupport.auditionToDevice(Kt1213AdcEqSupport.toEqParams(freqs, gains, qs, filters));
        } else if (EQAuditionHelper.isKTScheme(schemeNo)) {
            List<Map<String, Object>> eqParams = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Map<String, Object> param = new HashMap<>();
                param.put("gain", params[i].gain);
                // The frequency is widened to float for the KT map. The filter type goes under the
                // key filterTypes.
                param.put("freq", (float) params[i].freq);
                param.put("q", params[i].q);
                param.put("filterTypes", params[i].filter);
                eqParams.add(param);
            }
            WPKTDataSender.getInstance().sendAdcEqBands(eqParams, adcSlot, false);
            // On this path the gain written comes from the shared cache, not from adcGainDb, and
            // nothing is written when the cache is empty.
            Integer cachedAdcGainDb = AppManager.getInstance().getSharedKtAdcGainDb();
            if (cachedAdcGainDb != null) {
                WPKTDataSender.getInstance().writeAdcGainDb(cachedAdcGainDb);
            }
        } else {
            for (int i = 0; i < count; i++) {
                MBEQParam p = params[i];
                // Writes band i into slot adcSlot one band at a time, passing 0 as the sixth
                // argument.
                AppManager.getInstance().updateAdcEQData(i, p.freq, p.gain, p.q, p.filter, 0, adcSlot);
            }
            // Math.round rounds half up: -3.6 dB becomes -4, and 2.5 becomes 3.
            AppManager.getInstance().updateAdcDACOffset(Math.round(adcGainDb));
            // Called only after all bands and the offset have been updated.
            AppManager.getInstance().updateAdcEQ2Register(adcSlot);
        }
        return true;
    }

    /**
     * 保存试听参数到设备：先下发 audition，再写 Flash。
     */
    public static boolean auditionAndSave(final String schemeNo,
                                          final int bandCount,
                                          final int adcSlot,
                                          final MBEQParam[] params,
                                          final float adcGainDb) {
        if (params == null || params.length == 0) return false;
        int count = Math.min(bandCount, params.length);
        // Scheme 29 is handled here with saving enabled and does not go through audition's
        // connection check. With count 0 it falls through to audition, which then returns false.
        if ("29".equals(schemeNo) && count > 0) {
            return auditionDah8972(count, adcSlot, params, adcGainDb, true);
        }
        // Flash is written only when the audition call succeeded.
        if (!audition(schemeNo, bandCount, adcSlot, params, adcGainDb)) {
            return false;
        }
        if (Kt1213AdcEqSupport.isKt1213Mt2000(schemeNo)) {
            Kt1213AdcEqSupport.saveToFlash(adcSlot);
        } else if (EQAuditionHelper.isKTScheme(schemeNo)) {
            WPKTDataSender.getInstance().saveAdcToFlash();
        } else {
            AppManager.getInstance().saveAdcEQ2Flash(adcSlot);
        }
        return true;
    }

    private static boolean auditionDah8972(int bandCount, int adcSlot, MBEQParam[] params, float adcGainDb,
                                            boolean saveToFlash) {
        Dah8972BleManager manager = Dah8972BleManager.getInstance();
        WpDah8972DeviceApi api = manager.getApi();
        // Without an API nothing is queued and the caller gets false.
        if (api == null) {
            return false;
        }
        // Caps the band count at the device maximum. Extra bands are silently dropped.
        int eqCount = Math.min(bandCount, WpDah8972DeviceApi.MIC_EQ_MAX_BANDS);
        List<WpDah8972EqBand> bands = new ArrayList<>(eqCount);
        for (int i = 0; i < eqCount; i++) {
            MBEQParam p = params[i];
            // This constructor takes Q before gain, unlike the other paths.
            bands.add(new WpDah8972EqBand(p.freq, p.q, p.gain, p.filter));
        }
        // Clamps the slot to one byte: -1 becomes 0, and 300 becomes 255.
        int tag = Math.max(0, Math.min(255, adcSlot));
        // 依次写入 Mic EQ、ADC 标签，需要时再保存参数
        manager.getCommandExecutor().execute(() -> api.setCustomMicEq(adcGainDb, bands,
                new Dah8972DeviceCallbackAdapter() {
                    @Override
                    public void onWriteResult(int cmd, int resultCode) {
                        // A nonzero result stops the chain, so neither the tag nor the save is
                        // written, and the caller is not told.
                        if (resultCode != 0) {
                            return;
                        }
                        api.setAdcTag(tag, new Dah8972DeviceCallbackAdapter(){
                            @Override
                            public void onWriteResult(int cmd, int resultCode) {
                                // Saving needs both a successful tag write and saveToFlash. The
                                // save result is ignored by the empty callback.
                                if (resultCode == 0 && saveToFlash) {
                                    api.saveAdcParams(new Dah8972DeviceCallbackAdapter());
                                }
                            }
                        });
                    }
                }));
        // Returned as soon as the command is queued, before any write result arrives.
        return true;
    }
}
