/*
 * Sends an EQ preview to the connected device without saving it, choosing one of two write paths
 * by scheme number. audition ignores a null or empty parameter array, shows a toast and stops when
 * no device is connected, then uses the smaller of the requested band count and the array length.
 * Schemes matched by isKTScheme get a list of per-band maps sent through WPKTDataSender, followed
 * by a DAC gain write. All other schemes get per-band updateEQData calls, a DAC offset snapped to
 * the 0.1 step grid, and then an EQ2 register update.
 */
package com.cynevan.musicbox.ui.device;

import android.widget.Toast;

import com.cynevan.musicbox.App;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;
import com.cynevan.musicbox.manager.device.kt.WPKTDataSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EQ 试听下发统一入口（直接下发试听，不保存）
 * KT 系列：通过 WPKTDataSender 下发频段；A2/A7：使用 EQ2 寄存器写入
 */
public final class EQAuditionHelper {

    // A2/A7系列DAC常量
    private static final float CB_DAC_MIN = -8f;
    /**
     * With the -8 minimum and 0.1 step, 120 steps end at -8 + 120 * 0.1 = 4, the top of the range.
     */
    private static final float CB_DAC_STEP = 0.1f;
    private static final int CB_DAC_COUNT = 120;

    private EQAuditionHelper() {
    }

    /** 根据设备型号判断是否 KT 系列 */
    public static boolean isKTScheme(String schemeNo) {
        // Same scheme set as EQDefaultDataProvider.isKTDevice, so the two lists need to be changed
        // together.
        return "17".equals(schemeNo) || "19".equals(schemeNo)
            || "22".equals(schemeNo) || "23".equals(schemeNo)
            || "30".equals(schemeNo) || "999".equals(schemeNo);
    }

    /**
     * 统一EQ试听下发
     * - KT 系列：通过 WPKTDataSender 写入频段和 DAC 增益
     * - A2/A7：通过修改寄存器写入EQ和DAC
     *
     * @param schemeNo      设备型号
     * @param segmentCount  频段数量
     * @param eqIndex       EQ 模式编号
     * @param eqParams      EQ 参数数组
     * @param dacOffset     DAC 增益偏移
     */
    public static void audition(String schemeNo, int segmentCount, int eqIndex,
            MBEQParam[] eqParams, float dacOffset) {
        if (eqParams == null || eqParams.length == 0) return;

        boolean isConnected = MBDeviceManager.getInstance().curDeviceIsConnected();
        if (!isConnected) {
            Toast.makeText(App.getContext(), R.string.error_device_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // For example, 10 requested bands with only 8 params sends 8 bands, and the loops never
        // index past the array.
        int count = Math.min(segmentCount, eqParams.length);

        if (isKTScheme(schemeNo)) {
            List<Map<String, Object>> bandList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("gain", eqParams[i].gain);
                map.put("freq", (float) eqParams[i].freq);
                map.put("q", eqParams[i].q);
                // A filter of -1 means unset and falls back to type 2.
                int filterType = eqParams[i].filter != -1 ? eqParams[i].filter : 2;
                map.put("filterTypes", filterType);
                bandList.add(map);
            }
            WPKTDataSender.getInstance().sendEqBands(bandList, eqIndex, true);
            WPKTDataSender.getInstance().writeDacGain(dacOffset);
        } else {
            for (int i = 0; i < count; i++) {
                int mcuType = eqParams[i].filter != -1 ? eqParams[i].filter : 2;
                AppManager.getInstance().updateEQData(i, eqParams[i].freq, eqParams[i].gain,
                        eqParams[i].q, mcuType, 0, eqIndex);
            }
            // A2/A7 DAC 范围 [-8, 4]，偏移先转为档位并限制在 [0, CB_DAC_COUNT]
            int raw = Math.round((dacOffset - CB_DAC_MIN) / CB_DAC_STEP);
            // A value below -8 clamps to step 0, so -9 gives raw -10, which becomes 0; a value
            // above 4 clamps to 120.
            if (raw < 0) raw = 0;
            if (raw > CB_DAC_COUNT) raw = CB_DAC_COUNT;
            // 档位转回增益值后向上取整
            int dac_quant = (int) Math.ceil(CB_DAC_MIN + raw * CB_DAC_STEP);
            AppManager.getInstance().updateDACOffset(dac_quant);
            // Issued last, after every band and the DAC offset have been handed to AppManager.
            AppManager.getInstance().updateEQ2Register();
        }
    }
}
