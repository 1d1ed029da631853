/*
 * Routes audio-setting commands from the app to one of three device SDK back ends and turns their
 * replies into IMBDataCallback calls. Each command method with a BLE branch first checks the BLE
 * API set through initBleConnection; if it is present, the method uses it and returns. Otherwise
 * the method reads the current scheme number from MBDeviceManager and sends scheme 21 to the
 * CB1300 API and every other scheme to the base CB API. Both of those APIs are built by
 * initDeviceConnection on one shared connection, and when the chosen one is null, noApi reports
 * failure to the read and the write callback. BLE replies are reshaped here into 64-byte frames or
 * into the integer forms the callback methods take.
 */
package com.cynevan.musicbox.manager.device.cb;

import android.util.Log;

import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.melnemex.sdk.cb.base.WpCBBaseDeviceApi;
import com.melnemex.sdk.cb.base.WpCBBaseDeviceCallback;
import com.melnemex.sdk.cb.base.internal.WpCBBaseDataSender;
import com.melnemex.sdk.cb1300.WpCB1300DeviceApi;
import com.melnemex.sdk.cb1300.WpCB1300DeviceCallback;
import com.melnemex.sdk.cb1300.internal.WpCB1300DataSender;
import com.melnemex.sdk.common.WpDeviceConnection;
import com.melnemex.sdk.cube01.WpCube01BleCallback;
import com.melnemex.sdk.cube01.WpCube01BleDeviceApi;
import com.melnemex.sdk.cube01.model.WpCube01EqGroup;

/**
 * A single shared instance holds the current back ends. The init and clear methods change the
 * fields that every command method reads at call time, so a wired command issued before
 * initDeviceConnection, or after clearConnection, ends in noApi rather than a null dereference.
 */
public class WPCBDataSender {
    private static final String TAG = "WPCBDataSender";

    public static final int DAC_BASE = 256;
    public static final int ADC_BASE = 256;

    /**
     * Volatile so the double-checked lock in getInstance never lets another thread see a partly
     * constructed instance.
     */
    private static volatile WPCBDataSender instance;

    /**
     * Serves every scheme number other than 21. It is null until initDeviceConnection runs and
     * null again after clearConnection.
     */
    private WpCBBaseDeviceApi baseApi;
    /**
     * Serves only scheme number 21. It is set and cleared together with baseApi, so the two are
     * either both usable or both null.
     */
    private WpCB1300DeviceApi api21;
    /**
     * Volatile because BLE connect and disconnect may happen on a different thread than the
     * commands. While it is non-null it takes precedence over both wired APIs in every method that
     * has a BLE branch.
     */
    private volatile WpCube01BleDeviceApi bleApi;

    public static WPCBDataSender getInstance() {
        if (instance == null) {
            synchronized (WPCBDataSender.class) {
                // The second check inside the lock stops two threads that both passed the outer
                // check from each creating an instance.
                if (instance == null) {
                    instance = new WPCBDataSender();
                }
            }
        }
        return instance;
    }

    public void initDeviceConnection(MBConnection connection) {
        // Wraps the app's connection type in WpDeviceConnectionAdapter so the SDK constructors in
        // the overload below can take it.
        initDeviceConnection(new WpDeviceConnectionAdapter(connection));
    }

    /**
     * Builds both wired APIs on the same connection whatever the current scheme is, so a later
     * scheme change needs no new init. Calling this again replaces both objects.
     */
    public void initDeviceConnection(WpDeviceConnection connection) {
        this.baseApi = new WpCBBaseDeviceApi(connection);
        this.api21 = new WpCB1300DeviceApi(connection);
    }

    /**
     * Leaves the wired APIs untouched. While this field is non-null, methods with a BLE branch
     * never consult the scheme number.
     */
    public void initBleConnection(WpCube01BleDeviceApi bleApi) {
        this.bleApi = bleApi;
    }

    /**
     * After this, every command falls back to scheme dispatch, which ends in noApi unless
     * initDeviceConnection has run.
     */
    public void clearBleConnection() {
        this.bleApi = null;
    }

    /**
     * Returns true only between a non-null initBleConnection and the next clearBleConnection.
     */
    public boolean isBleActive() {
        return bleApi != null;
    }

    /**
     * Tells both SDK sender singletons to drop their connection before the API references are
     * discarded. bleApi is not touched, so an active BLE session keeps serving commands until
     * clearBleConnection is called.
     */
    public void clearConnection() {
        WpCBBaseDataSender.getInstance().wpClearConnection();
        WpCB1300DataSender.getInstance().wpClearConnection();
        baseApi = null;
        api21 = null;
    }

    // ========== EQ命令 ==========
    public void updateEQData(int filterIdx, int freq, double gain, double q, int filterType, int offset,
                             int selectedIdx, IMBDataCallback cb) {
        // Reads the volatile field once into a local variable. A clearBleConnection on another
        // thread between the null check and the call therefore cannot turn the call into a null
        // dereference; the same pattern opens every BLE-capable method below.
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            // On BLE all filter parameters go to writeEqGroup, and the reply reaches cb as a write
            // result tagged RW_EQ_DATA through bleWriteCallback.
            bleApi.writeEqGroup(filterIdx, freq, gain, q, filterType, offset, selectedIdx,
                    bleWriteCallback(MBCmd.RW_EQ_DATA, cb));
            return;
        }
        // The scheme is read on every call rather than cached. A value of 21 selects the CB1300
        // API and any other value, for example 20 or 0, selects the base API.
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            // A missing wired API goes to noApi, so cb receives a read result and a write result,
            // both carrying -1.
            if (api21 == null) { noApi(sn, cb); return; }
            api21.updateEQData(filterIdx, freq, gain, q, filterType, offset, selectedIdx, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.updateEQData(filterIdx, freq, gain, q, filterType, offset, selectedIdx, new BaseCallbackAdapter(cb));
        }
    }

    /**
     * ADC counterpart of updateEQData with the same parameters. On BLE it uses writeAdcEqGroup and
     * reports RW_ADC_EQ_DATA.
     */
    public void updateAdcEQData(int filterIdx, int freq, double gain, double q, int filterType, int offset,
                                int selectedIdx, IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            bleApi.writeAdcEqGroup(filterIdx, freq, gain, q, filterType, offset, selectedIdx,
                    bleWriteCallback(MBCmd.RW_ADC_EQ_DATA, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.updateAdcEQData(filterIdx, freq, gain, q, filterType, offset, selectedIdx, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.updateAdcEQData(filterIdx, freq, gain, q, filterType, offset, selectedIdx, new BaseCallbackAdapter(cb));
        }
    }

    /**
     * On BLE a single applyEqToRegisters call covers the whole EQ. The wired APIs take the
     * overload without an index.
     */
    public void updateEQ2Register(IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            bleApi.applyEqToRegisters(bleWriteCallback(MBCmd.SAVE_EQ_TO_REGISTER, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.updateEQ2Register(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.updateEQ2Register(new BaseCallbackAdapter(cb));
        }
    }

    /**
     * eqIndex reaches only the wired APIs. The BLE branch sends the same applyEqToRegisters
     * request as the overload without an index.
     */
    public void updateEQ2Register(int eqIndex, IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            bleApi.applyEqToRegisters(bleWriteCallback(MBCmd.SAVE_EQ_TO_REGISTER, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.updateEQ2Register(eqIndex, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.updateEQ2Register(eqIndex, new BaseCallbackAdapter(cb));
        }
    }

    /**
     * BLE does not separate ADC from DAC here. This sends the same applyEqToRegisters request and
     * reports SAVE_EQ_TO_REGISTER, exactly like updateEQ2Register.
     */
    public void updateAdcEQ2Register(IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            bleApi.applyEqToRegisters(bleWriteCallback(MBCmd.SAVE_EQ_TO_REGISTER, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.updateAdcEQ2Register(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.updateAdcEQ2Register(new BaseCallbackAdapter(cb));
        }
    }

    /**
     * Same as the overload above, except that eqIndex is forwarded on the wired path; it is
     * dropped on BLE.
     */
    public void updateAdcEQ2Register(int eqIndex, IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            bleApi.applyEqToRegisters(bleWriteCallback(MBCmd.SAVE_EQ_TO_REGISTER, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.updateAdcEQ2Register(eqIndex, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.updateAdcEQ2Register(eqIndex, new BaseCallbackAdapter(cb));
        }
    }

    /**
     * On BLE every flash-save overload, ADC or DAC, with or without an index, issues the same
     * saveOffsetsAndEqToFlash request and reports SAVE_EQ_TO_FLASH.
     */
    public void saveEQ2Flash(IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            bleApi.saveOffsetsAndEqToFlash(bleWriteCallback(MBCmd.SAVE_EQ_TO_FLASH, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.saveEQ2Flash(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.saveEQ2Flash(new BaseCallbackAdapter(cb));
        }
    }

    /**
     * eqIndex is used only by the wired APIs.
     */
    public void saveEQ2Flash(int eqIndex, IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            bleApi.saveOffsetsAndEqToFlash(bleWriteCallback(MBCmd.SAVE_EQ_TO_FLASH, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.saveEQ2Flash(eqIndex, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.saveEQ2Flash(eqIndex, new BaseCallbackAdapter(cb));
        }
    }

    /**
     * The wired path keeps the ADC save separate from the DAC save, while BLE shares one request
     * for both.
     */
    public void saveAdcEQ2Flash(IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            bleApi.saveOffsetsAndEqToFlash(bleWriteCallback(MBCmd.SAVE_EQ_TO_FLASH, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.saveAdcEQ2Flash(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.saveAdcEQ2Flash(new BaseCallbackAdapter(cb));
        }
    }

    /**
     * eqIndex is passed to the wired ADC save only.
     */
    public void saveAdcEQ2Flash(int eqIndex, IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            bleApi.saveOffsetsAndEqToFlash(bleWriteCallback(MBCmd.SAVE_EQ_TO_FLASH, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.saveAdcEQ2Flash(eqIndex, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.saveAdcEQ2Flash(eqIndex, new BaseCallbackAdapter(cb));
        }
    }

    /**
     * The BLE reset calls eraseFlashConfig with the argument 4 and reports ERASE_FLASH.
     * resetAdcEQ2Default sends the identical request, so on BLE the two resets produce the same
     * traffic.
     */
    public void resetEQ2Default(IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            bleApi.eraseFlashConfig(4, bleWriteCallback(MBCmd.ERASE_FLASH, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.resetEQ2Default(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.resetEQ2Default(new BaseCallbackAdapter(cb));
        }
    }

    /**
     * The wired APIs expose a separate ADC reset, while the BLE branch repeats the erase used by
     * resetEQ2Default.
     */
    public void resetAdcEQ2Default(IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            bleApi.eraseFlashConfig(4, bleWriteCallback(MBCmd.ERASE_FLASH, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.resetAdcEQ2Default(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.resetAdcEQ2Default(new BaseCallbackAdapter(cb));
        }
    }

    // ========== ADC/DAC校准 ==========
    public void updateADCOffset(float dB, IMBDataCallback cb) {
        // dB stays a float and goes unchanged to the BLE API or the wired APIs. The BLE reply is
        // tagged RW_ADC_OFFSET.
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            bleApi.setAdcGainOffset(dB, bleWriteCallback(MBCmd.RW_ADC_OFFSET, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.updateADCOffset(dB, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.updateADCOffset(dB, new BaseCallbackAdapter(cb));
        }
    }

    public void readADCOffset(IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            // BLE returns the offset as a double in dB. It is encoded by wrapBleOffsetFrame into a
            // frame, so cb still gets onMBDataReadResult with bytes.
            bleApi.readAdcGainOffset(new WpCube01BleCallback() {
                @Override
                public void onGainOffsetRead(int cmd, int resultCode, double dbValue) {
                    // On a non-zero result code cb receives an empty array rather than null, so
                    // its listener can read the length without a null check.
                    if (cb != null)
                        cb.onMBDataReadResult(MBCmd.RW_ADC_OFFSET, resultCode,
                                resultCode == 0
                                        ? wrapBleOffsetFrame(MBCmd.RW_ADC_OFFSET, dbValue) : new byte[0]);
                }
            });
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.readADCOffset(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.readADCOffset(new BaseCallbackAdapter(cb));
        }
    }

    /**
     * Unlike the float dB of the ADC offset, the DAC offset is an int, forwarded unchanged on
     * every path.
     */
    public void updateDACOffset(int value, IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            bleApi.setDacGainOffset(value, bleWriteCallback(MBCmd.RW_DAC_OFFSET, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.updateDACOffset(value, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.updateDACOffset(value, new BaseCallbackAdapter(cb));
        }
    }

    public void readDACOffset(IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            // Unlike readADCOffset, the result goes to onReadDACData as the dB value rounded with
            // Math.round. For example 2.5 becomes 3 and -2.5 becomes -2; a failed read reports -1.
            bleApi.readDacGainOffset(new WpCube01BleCallback() {
                @Override
                public void onGainOffsetRead(int cmd, int resultCode, double dbValue) {
                    if (cb != null)
                        cb.onReadDACData(resultCode,
                                resultCode == 0
                                        ? (int) Math.round(dbValue) : -1);
                }
            });
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.readDACOffset(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.readDACOffset(new BaseCallbackAdapter(cb));
        }
    }

    // ========== 版本 ==========
    public void readFwVersionWithRetry(int retryCount, IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            // retryCount goes straight to the BLE API. The returned version bytes are framed with
            // RW_FW_VERSION, and a failure gives an empty array.
            bleApi.readFwVersionWithRetry(retryCount, new WpCube01BleCallback() {
                @Override
                public void onFwVersionRead(int resultCode, byte[] versionData) {
                    if (cb != null) {
                        cb.onMBDataReadResult(MBCmd.RW_FW_VERSION, resultCode,
                                resultCode == 0
                                        ? wrapBleFrame(MBCmd.RW_FW_VERSION, versionData) : new byte[0]);
                    }
                }
            });
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.readFwVersionWithRetry(retryCount, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.readFwVersionWithRetry(retryCount, new BaseCallbackAdapter(cb));
        }
    }

    // ========== EQ读取 ==========
    public void readEQData(int filterIndex, IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            // The BLE branch reads the whole EQ group and ignores filterIndex. rawPayload is
            // framed as it comes, and a success code with a null group still yields an empty
            // array.
            bleApi.readEqGroup(new WpCube01BleCallback() {
                @Override
                public void onEqGroupRead(int resultCode, WpCube01EqGroup eq) {
                    if (cb != null) {
                        cb.onMBDataReadResult(MBCmd.RW_EQ_DATA, resultCode,
                                (resultCode == 0 && eq != null)
                                        ? wrapBleFrame(MBCmd.RW_EQ_DATA, eq.rawPayload) : new byte[0]);
                    }
                }
            });
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.readEQData(filterIndex, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.readEQData(filterIndex, new BaseCallbackAdapter(cb));
        }
    }

    public void readAdcEQData(int filterIndex, IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            // ADC version of readEQData's BLE handling: filterIndex is ignored, and the payload is
            // framed under RW_ADC_EQ_DATA.
            bleApi.readAdcEqGroup(new WpCube01BleCallback() {
                @Override
                public void onEqGroupRead(int resultCode, WpCube01EqGroup eq) {
                    if (cb != null) {
                        cb.onMBDataReadResult(MBCmd.RW_ADC_EQ_DATA, resultCode,
                                (resultCode == 0 && eq != null)
                                        ? wrapBleFrame(MBCmd.RW_ADC_EQ_DATA,
                                eq.rawPayload) : new byte[0]);
                    }
                }
            });
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.readAdcEQData(filterIndex, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.readAdcEQData(filterIndex, new BaseCallbackAdapter(cb));
        }
    }

    // ========== ENC开关 ==========
    public void writeENCStatus(boolean isOn, IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            // On BLE the boolean goes to setEncEnabled and the reply is tagged RW_ENC_MODE.
            bleApi.setEncEnabled(isOn, bleWriteCallback(MBCmd.RW_ENC_MODE, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.writeENCStatus(isOn, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.writeENCStatus(isOn, new BaseCallbackAdapter(cb));
        }
    }

    /**
     * There is no BLE branch. Even with a BLE link active this uses scheme dispatch, and it ends
     * in noApi if initDeviceConnection never ran.
     */
    public void writeMonitorStatus(boolean isOn, IMBDataCallback cb) {
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.writeMonitorStatus(isOn, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.writeMonitorStatus(isOn, new BaseCallbackAdapter(cb));
        }
    }

    /**
     * Like writeMonitorStatus, this read ignores the BLE link and depends on the wired APIs only.
     */
    public void readMonitorStatus(IMBDataCallback cb) {
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.readMonitorStatus(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.readMonitorStatus(new BaseCallbackAdapter(cb));
        }
    }

    public void readENCStatus(IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            // The boolean state becomes 1 for on and 0 for off, so cb receives an int as it does
            // from the wired adapters. The value -1 marks a failed read.
            bleApi.readEncStatus(new WpCube01BleCallback() {
                @Override
                public void onEncStatusRead(int resultCode, boolean enabled) {
                    if (cb != null)
                        cb.onReadENCData(resultCode,
                                resultCode == 0 ? (enabled ? 1 : 0) : -1);
                }
            });
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.readENCStatus(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.readENCStatus(new BaseCallbackAdapter(cb));
        }
    }

    // ========== 工作模式 ==========
    public void writeDACWorkMode(int mode, IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            // The mode value passes unchanged to setWorkMode, and the reply is tagged
            // RW_DAC_WORK_MODE.
            bleApi.setWorkMode(mode, bleWriteCallback(MBCmd.RW_DAC_WORK_MODE, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.writeDACWorkMode(mode, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.writeDACWorkMode(mode, new BaseCallbackAdapter(cb));
        }
    }

    public void readDACWorkMode(IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            bleApi.readWorkMode(new WpCube01BleCallback() {
                @Override
                public void onWorkModeRead(int resultCode, int mode) {
                    if (cb != null)
                        cb.onReadWorkModeData(resultCode,
                                resultCode == 0 ? mode : -1);
                }
            });
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.readDACWorkMode(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.readDACWorkMode(new BaseCallbackAdapter(cb));
        }
    }

    public void writeOutputMode(int mode, IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            // On BLE the output mode is sent unchanged as the DAC gain level, and the reply is
            // tagged RW_DAC_OUTPUT_MODE.
            bleApi.setDacGainLevel(mode, bleWriteCallback(MBCmd.RW_DAC_OUTPUT_MODE, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.writeOutputMode(mode, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.writeOutputMode(mode, new BaseCallbackAdapter(cb));
        }
    }

    public void readOutputMode(IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            bleApi.readDacGainLevel(new WpCube01BleCallback() {
                @Override
                public void onDacGainLevelRead(int resultCode, int level) {
                    if (cb != null)
                        cb.onReadOutputModeData(resultCode,
                                resultCode == 0 ? level : -1);
                }
            });
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.readOutputMode(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.readOutputMode(new BaseCallbackAdapter(cb));
        }
    }

    // ========== 音源/滤波 ==========
    public void writeFilterMode(int mode, IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            // Callers use 1-based filter modes while the BLE filter index is 0-based, so mode 1
            // becomes index 0 and mode 3 becomes index 2. The wired APIs get mode unchanged.
            bleApi.setCs43131Filter(mode - 1, bleWriteCallback(MBCmd.RW_FILTER_MODE, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.writeFilterMode(mode, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.writeFilterMode(mode, new BaseCallbackAdapter(cb));
        }
    }

    public void readFilterMode(IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            bleApi.readCs43131Filter(new WpCube01BleCallback() {
                @Override
                public void onCs43131FilterRead(int resultCode, int index) {
                    if (cb != null)
                        cb.onReadFilterModeData(resultCode,
                                resultCode == 0 ? (index + 1) : -1);
                }
            });
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.readFilterMode(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.readFilterMode(new BaseCallbackAdapter(cb));
        }
    }

    public void writeSoundControlData(int value, IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            // Clamps the magnitude to 0..12. Value 5 gives 5 and value -20 gives 12, so the
            // attenuated slider position is never below -12.
            int absVal = Math.max(0, Math.min(12, Math.abs(value)));
            // Converts the negative slider position to the device's raw balance value with the
            // base SDK helper.
            int atten = getDeviceValueFromSlider(-absVal);
            // Raw value for slider position 0, written to whichever channel is not attenuated.
            int passThrough = getDeviceValueFromSlider(0);
            // A positive value attenuates channel 1, paired with RW_RIGHT_SOUND_MODE, and resets
            // channel 0; a negative value does the reverse. Each branch writes twice, attenuated
            // channel first, so cb gets two onMBDataWriteResult calls with different command
            // codes.
            if (value > 0) {
                bleApi.setChannelBalanceRaw(1, atten, bleWriteCallback(MBCmd.RW_RIGHT_SOUND_MODE, cb));
                bleApi.setChannelBalanceRaw(0, passThrough, bleWriteCallback(MBCmd.RW_LEFT_SOUND_MODE, cb));
            } else if (value < 0) {
                bleApi.setChannelBalanceRaw(0, atten, bleWriteCallback(MBCmd.RW_LEFT_SOUND_MODE, cb));
                bleApi.setChannelBalanceRaw(1, passThrough, bleWriteCallback(MBCmd.RW_RIGHT_SOUND_MODE, cb));
            } else {
                bleApi.setChannelBalanceRaw(0, passThrough, bleWriteCallback(MBCmd.RW_LEFT_SOUND_MODE, cb));
                bleApi.setChannelBalanceRaw(1, passThrough, bleWriteCallback(MBCmd.RW_RIGHT_SOUND_MODE, cb));
            }
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.writeSoundControlData(value, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.writeSoundControlData(value, new BaseCallbackAdapter(cb));
        }
    }

    public void readLeftSoundControlData(IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            // Channel 0 is the one writeSoundControlData pairs with RW_LEFT_SOUND_MODE. The raw
            // value is mapped back to a slider position, and a failed read reports 0 rather than
            // -1.
            bleApi.readChannelBalanceRaw(0, new WpCube01BleCallback() {
                @Override
                public void onChannelBalanceRawRead(int resultCode, int channel, int rawValue) {
                    if (cb != null)
                        cb.onReadLeftSoundTrackModeData(resultCode,
                                resultCode == 0 ? getSliderValueFromDevice(rawValue) : 0);
                }
            });
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.readLeftSoundControlData(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.readLeftSoundControlData(new BaseCallbackAdapter(cb));
        }
    }

    public void readRightSoundControlData(IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            // Channel 1 is paired with RW_RIGHT_SOUND_MODE on write. The conversion matches the
            // left read, with 0 on failure.
            bleApi.readChannelBalanceRaw(1, new WpCube01BleCallback() {
                @Override
                public void onChannelBalanceRawRead(int resultCode, int channel, int rawValue) {
                    if (cb != null)
                        cb.onReadRightSoundTrackModeData(resultCode,
                                resultCode == 0 ? getSliderValueFromDevice(rawValue) : 0);
                }
            });
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.readRightSoundControlData(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.readRightSoundControlData(new BaseCallbackAdapter(cb));
        }
    }

    // ========== 数据清除 ==========
    public void clearDeviceData(IMBDataCallback cb) {
        WpCube01BleDeviceApi bleApi = this.bleApi;
        if (bleApi != null) {
            // On BLE, clearing device data is done by restoreFactory, and the reply is tagged
            // RW_CLEAR_DEVICE_DATA.
            bleApi.restoreFactory(bleWriteCallback(MBCmd.RW_CLEAR_DEVICE_DATA, cb));
            return;
        }
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.clearDeviceData(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.clearDeviceData(new BaseCallbackAdapter(cb));
        }
    }

    // ========== 混响 ==========
    public void writeReverbSettings(boolean switchValue, int levelValue, IMBDataCallback cb) {
        // Reverb has no BLE branch, and switchValue and levelValue reach only the wired APIs.
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.writeReverbSettings(switchValue, levelValue, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.writeReverbSettings(switchValue, levelValue, new BaseCallbackAdapter(cb));
        }
    }

    public void readReverbSettings(IMBDataCallback cb) {
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.readReverbSettings(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.readReverbSettings(new BaseCallbackAdapter(cb));
        }
    }

    // ========== 3D声道 ==========
    public void write3DModeSwitch(boolean isOn, IMBDataCallback cb) {
        // The 3D methods here and below check no BLE link and always dispatch by scheme number.
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.write3DModeSwitch(isOn, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.write3DModeSwitch(isOn, new BaseCallbackAdapter(cb));
        }
    }

    public void read3DModeSwitch(IMBDataCallback cb) {
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.read3DModeSwitch(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.read3DModeSwitch(new BaseCallbackAdapter(cb));
        }
    }

    public void write3DModeType(int type, IMBDataCallback cb) {
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.write3DModeType(type, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.write3DModeType(type, new BaseCallbackAdapter(cb));
        }
    }

    public void read3DModeType(IMBDataCallback cb) {
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.read3DModeType(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.read3DModeType(new BaseCallbackAdapter(cb));
        }
    }

    public void write3DModeGain(int gain, IMBDataCallback cb) {
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.write3DModeGain(gain, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.write3DModeGain(gain, new BaseCallbackAdapter(cb));
        }
    }

    public void read3DModeGain(IMBDataCallback cb) {
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.read3DModeGain(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.read3DModeGain(new BaseCallbackAdapter(cb));
        }
    }

    /**
     * channelID and angle are forwarded unchanged to the wired APIs only.
     */
    public void writeSoundSourcePosition(int channelID, int angle, IMBDataCallback cb) {
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.writeSoundSourcePosition(channelID, angle, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.writeSoundSourcePosition(channelID, angle, new BaseCallbackAdapter(cb));
        }
    }

    public void readSoundSourcePosition(int channelID, IMBDataCallback cb) {
        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.readSoundSourcePosition(channelID, new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.readSoundSourcePosition(channelID, new BaseCallbackAdapter(cb));
        }
    }

    public void restoreDefaultEffectSettings(IMBDataCallback cb) {
        // With BLE active no request is sent to the device. cb is told success with 0
        // synchronously on the calling thread.
        if (bleApi != null) {
            if (cb != null) {
                cb.onRestoreDefaultEffectSettingsResult(0);
            }
            return;
        }

        int sn = MBDeviceManager.getInstance().getCurrentSchemeNo();
        if (sn == 21) {
            if (api21 == null) { noApi(sn, cb); return; }
            api21.restoreDefaultEffectSettings(new CB1300CallbackAdapter(cb));
        } else {
            if (baseApi == null) { noApi(sn, cb); return; }
            baseApi.restoreDefaultEffectSettings(new BaseCallbackAdapter(cb));
        }
    }

    // ========== 静态工具方法 ==========
    public static byte[] computeFilter(int type, double freqHz, double q, double gainDb) {
        // Delegates to the base SDK's static filter computation whatever the active scheme or
        // transport.
        return WpCBBaseDataSender.computeFilter(type, freqHz, q, gainDb);
    }

    /**
     * Used by the BLE balance write path. The mapping always comes from the base SDK sender, even
     * for scheme 21.
     */
    public static int getDeviceValueFromSlider(int val) {
        return WpCBBaseDataSender.getDeviceValueFromSlider(val);
    }

    /**
     * Inverse mapping, used by the BLE balance reads to turn raw values back into slider
     * positions.
     */
    public static int getSliderValueFromDevice(int val) {
        return WpCBBaseDataSender.getSliderValueFromDevice(val);
    }

    /**
     * Adapts a BLE write reply to onMBDataWriteResult using the cmd captured here and ignoring
     * writeCmd from the device, so callers see MBCmd codes. resultCode is passed on unchanged, and
     * a null cb makes the reply a no-op.
     */
    private static WpCube01BleCallback bleWriteCallback(int cmd, IMBDataCallback cb) {
        return new WpCube01BleCallback() {
            @Override
            public void onWriteResult(int writeCmd, int resultCode) {
                if (cb != null) {
                    cb.onMBDataWriteResult(cmd, resultCode);
                }
            }
        };
    }

    /**
     * Builds a 64-byte frame: byte 0 is 'K', byte 1 is 0x80, byte 2 the low 8 bits of cmd, byte 3
     * the payload length plus 2, and the payload starts at byte 4. For example, a 2-byte payload
     * gives byte 3 = 4, bytes 4-5 the payload and bytes 6-63 zero.
     */
    private static byte[] wrapBleFrame(int cmd, byte[] payload) {
        // A null payload is treated as empty, which gives a length byte of 2 and skips the copy.
        byte[] data = payload == null ? new byte[0] : payload;
        byte[] frame = new byte[64];
        frame[0] = (byte) 'K';
        frame[1] = (byte) 0x80;
        frame[2] = (byte) cmd;
        // Taken from the full payload length before the copy cap below and narrowed to a byte, so
        // a 254-byte payload yields 0.
        frame[3] = (byte) (data.length + 2);
        if (data.length > 0) {
            // At most 58 payload bytes are copied, into indices 4 to 61, so the last two bytes of
            // the frame are always left zero.
            System.arraycopy(data, 0, frame, 4, Math.min(data.length, 58));
        }
        return frame;
    }

    private static byte[] wrapBleOffsetFrame(int cmd, double dbValue) {
        // Scales dB by 256 and rounds. For example 2.5 dB gives 640 (0x0280), and -1.5 dB gives
        // -384, whose 16-bit two's-complement form is 0xFE80.
        int raw = (int) Math.round(dbValue * 256.0);
        // Packs the low byte first, so 640 becomes 0x80 then 0x02 and -384 becomes 0x80 then 0xFE;
        // bits above 16 are dropped.
        return wrapBleFrame(cmd, new byte[]{
                (byte) (raw & 0xFF),
                (byte) ((raw >> 8) & 0xFF)
        });
    }

    // ========== 未初始化处理 ==========
    private static void noApi(int sn, IMBDataCallback cb) {
        // Logs the scheme number so a failing command can be traced to the back end that was
        // missing.
        Log.w(TAG, "CB SDK not initialized for scheme " + sn + ", maybe CX31993 device?");
        // noApi has no way to tell a read from a write, so it fires both callbacks. The read
        // callback gets cmd -1, result -1 and null data, so listeners must accept null here even
        // though the BLE paths send empty arrays.
        if (cb != null) {
            cb.onMBDataReadResult(-1, -1, null);
            cb.onMBDataWriteResult(-1, -1);
        }
    }

    // ========== 回调适配器 ==========
    private static class BaseCallbackAdapter implements WpCBBaseDeviceCallback {
        /**
         * The caller's callback, which may be null. Every forwarding method checks it, so a
         * command issued with a null cb is accepted and its reply is dropped.
         */
        private final IMBDataCallback cb;

        /**
         * Holds cb for the lifetime of one wired request; a new adapter is created for each call.
         */
        BaseCallbackAdapter(IMBDataCallback cb) {
            this.cb = cb;
        }

        /**
         * Each override forwards the base SDK reply with identical arguments and adds only the
         * null check. On the wired path no command codes or values are translated here.
         */
        @Override
        public void onMBDataReadResult(int cmd, int resultCode, byte[] data) {
            if (cb != null) cb.onMBDataReadResult(cmd, resultCode, data);
        }

        @Override
        public void onMBDataWriteResult(int cmd, int resultCode) {
            if (cb != null) cb.onMBDataWriteResult(cmd, resultCode);
        }

        /**
         * The ADC and DAC value reads arrive already as ints from the SDK and are forwarded
         * without scaling.
         */
        @Override
        public void onReadADCData(int resultCode, int intValue) {
            if (cb != null) cb.onReadADCData(resultCode, intValue);
        }

        @Override
        public void onReadDACData(int resultCode, int intValue) {
            if (cb != null) cb.onReadDACData(resultCode, intValue);
        }

        @Override
        public void onWriteENCData(int resultCode, int intValue) {
            if (cb != null) cb.onWriteENCData(resultCode, intValue);
        }

        @Override
        public void onReadENCData(int resultCode, int intValue) {
            if (cb != null) cb.onReadENCData(resultCode, intValue);
        }

        @Override
        public void onWriteWorkModeData(int resultCode, int intValue) {
            if (cb != null) cb.onWriteWorkModeData(resultCode, intValue);
        }

        @Override
        public void onReadWorkModeData(int resultCode, int intValue) {
            if (cb != null) cb.onReadWorkModeData(resultCode, intValue);
        }

        @Override
        public void onWriteOutputModeData(int resultCode, int intValue) {
            if (cb != null) cb.onWriteOutputModeData(resultCode, intValue);
        }

        @Override
        public void onReadOutputModeData(int resultCode, int intValue) {
            if (cb != null) cb.onReadOutputModeData(resultCode, intValue);
        }

        @Override
        public void onWriteFilterModeData(int resultCode, int intValue) {
            if (cb != null) cb.onWriteFilterModeData(resultCode, intValue);
        }

        @Override
        public void onReadFilterModeData(int resultCode, int intValue) {
            if (cb != null) cb.onReadFilterModeData(resultCode, intValue);
        }

        @Override
        public void onWriteLeftSoundTrackModeData(int resultCode, int intValue) {
            if (cb != null) cb.onWriteLeftSoundTrackModeData(resultCode, intValue);
        }

        @Override
        public void onReadLeftSoundTrackModeData(int resultCode, int intValue) {
            if (cb != null) cb.onReadLeftSoundTrackModeData(resultCode, intValue);
        }

        @Override
        public void onWriteRightSoundTrackModeData(int resultCode, int intValue) {
            if (cb != null) cb.onWriteRightSoundTrackModeData(resultCode, intValue);
        }

        @Override
        public void onReadRightSoundTrackModeData(int resultCode, int intValue) {
            if (cb != null) cb.onReadRightSoundTrackModeData(resultCode, intValue);
        }

        @Override
        public void onWriteSoundTrackModeData(int resultCode, int intValue) {
            if (cb != null) cb.onWriteSoundTrackModeData(resultCode, intValue);
        }

        /**
         * The combined sound-track read carries three ints, passed through in the same order.
         */
        @Override
        public void onReadSoundTrackModeData(int resultCode, int int1Value, int int2Value, int int3Value) {
            if (cb != null) cb.onReadSoundTrackModeData(resultCode, int1Value, int2Value, int3Value);
        }

        @Override
        public void onReverbSwitchResult(int resultCode, boolean isOn) {
            if (cb != null) cb.onReverbSwitchResult(resultCode, isOn);
        }

        @Override
        public void onReverbLevelResult(int resultCode, int level) {
            if (cb != null) cb.onReverbLevelResult(resultCode, level);
        }

        /**
         * The combined reverb reply carries both the switch state and the level in one call.
         */
        @Override
        public void onReverbSettingsResult(int resultCode, boolean isOn, int level) {
            if (cb != null) cb.onReverbSettingsResult(resultCode, isOn, level);
        }

        @Override
        public void on3DModeSwitchResult(int resultCode, boolean isOn) {
            if (cb != null) cb.on3DModeSwitchResult(resultCode, isOn);
        }

        @Override
        public void on3DModeTypeResult(int resultCode, int type) {
            if (cb != null) cb.on3DModeTypeResult(resultCode, type);
        }

        @Override
        public void on3DModeGainResult(int resultCode, int gain) {
            if (cb != null) cb.on3DModeGainResult(resultCode, gain);
        }

        @Override
        public void onSoundPositionResult(int resultCode, int channelID, int angle) {
            if (cb != null) cb.onSoundPositionResult(resultCode, channelID, angle);
        }

        /**
         * Forwards the wired SDK's result for restoring effect defaults, which the BLE path
         * instead answers directly with 0.
         */
        @Override
        public void onRestoreDefaultEffectSettingsResult(int resultCode) {
            if (cb != null) cb.onRestoreDefaultEffectSettingsResult(resultCode);
        }
    }

    /**
     * Forwards replies exactly like BaseCallbackAdapter but implements the CB1300 SDK callback
     * interface, which is why the scheme-21 branches need their own adapter type.
     */
    private static class CB1300CallbackAdapter implements WpCB1300DeviceCallback {
        /**
         * The caller's callback, possibly null, checked before each forward.
         */
        private final IMBDataCallback cb;

        /**
         * A new instance is created for each scheme-21 request.
         */
        CB1300CallbackAdapter(IMBDataCallback cb) {
            this.cb = cb;
        }

        /**
         * Like the base adapter, this passes cmd, result code and data through untouched, so
         * command codes seen by the caller come from the CB1300 SDK.
         */
        @Override
        public void onMBDataReadResult(int cmd, int resultCode, byte[] data) {
            if (cb != null) cb.onMBDataReadResult(cmd, resultCode, data);
        }

        @Override
        public void onMBDataWriteResult(int cmd, int resultCode) {
            if (cb != null) cb.onMBDataWriteResult(cmd, resultCode);
        }

        @Override
        public void onReadADCData(int resultCode, int intValue) {
            if (cb != null) cb.onReadADCData(resultCode, intValue);
        }

        @Override
        public void onReadDACData(int resultCode, int intValue) {
            if (cb != null) cb.onReadDACData(resultCode, intValue);
        }

        @Override
        public void onWriteENCData(int resultCode, int intValue) {
            if (cb != null) cb.onWriteENCData(resultCode, intValue);
        }

        @Override
        public void onReadENCData(int resultCode, int intValue) {
            if (cb != null) cb.onReadENCData(resultCode, intValue);
        }

        @Override
        public void onWriteWorkModeData(int resultCode, int intValue) {
            if (cb != null) cb.onWriteWorkModeData(resultCode, intValue);
        }

        @Override
        public void onReadWorkModeData(int resultCode, int intValue) {
            if (cb != null) cb.onReadWorkModeData(resultCode, intValue);
        }

        @Override
        public void onWriteOutputModeData(int resultCode, int intValue) {
            if (cb != null) cb.onWriteOutputModeData(resultCode, intValue);
        }

        @Override
        public void onReadOutputModeData(int resultCode, int intValue) {
            if (cb != null) cb.onReadOutputModeData(resultCode, intValue);
        }

        @Override
        public void onWriteFilterModeData(int resultCode, int intValue) {
            if (cb != null) cb.onWriteFilterModeData(resultCode, intValue);
        }

        @Override
        public void onReadFilterModeData(int resultCode, int intValue) {
            if (cb != null) cb.onReadFilterModeData(resultCode, intValue);
        }

        @Override
        public void onWriteLeftSoundTrackModeData(int resultCode, int intValue) {
            if (cb != null) cb.onWriteLeftSoundTrackModeData(resultCode, intValue);
        }

        @Override
        public void onReadLeftSoundTrackModeData(int resultCode, int intValue) {
            if (cb != null) cb.onReadLeftSoundTrackModeData(resultCode, intValue);
        }

        @Override
        public void onWriteRightSoundTrackModeData(int resultCode, int intValue) {
            if (cb != null) cb.onWriteRightSoundTrackModeData(resultCode, intValue);
        }

        @Override
        public void onReadRightSoundTrackModeData(int resultCode, int intValue) {
            if (cb != null) cb.onReadRightSoundTrackModeData(resultCode, intValue);
        }

        @Override
        public void onWriteSoundTrackModeData(int resultCode, int intValue) {
            if (cb != null) cb.onWriteSoundTrackModeData(resultCode, intValue);
        }

        /**
         * The three sound-track values keep their SDK order.
         */
        @Override
        public void onReadSoundTrackModeData(int resultCode, int int1Value, int int2Value, int int3Value) {
            if (cb != null) cb.onReadSoundTrackModeData(resultCode, int1Value, int2Value, int3Value);
        }

        @Override
        public void onReverbSwitchResult(int resultCode, boolean isOn) {
            if (cb != null) cb.onReverbSwitchResult(resultCode, isOn);
        }

        @Override
        public void onReverbLevelResult(int resultCode, int level) {
            if (cb != null) cb.onReverbLevelResult(resultCode, level);
        }

        @Override
        public void onReverbSettingsResult(int resultCode, boolean isOn, int level) {
            if (cb != null) cb.onReverbSettingsResult(resultCode, isOn, level);
        }

        @Override
        public void on3DModeSwitchResult(int resultCode, boolean isOn) {
            if (cb != null) cb.on3DModeSwitchResult(resultCode, isOn);
        }

        @Override
        public void on3DModeTypeResult(int resultCode, int type) {
            if (cb != null) cb.on3DModeTypeResult(resultCode, type);
        }

        @Override
        public void on3DModeGainResult(int resultCode, int gain) {
            if (cb != null) cb.on3DModeGainResult(resultCode, gain);
        }

        @Override
        public void onSoundPositionResult(int resultCode, int channelID, int angle) {
            if (cb != null) cb.onSoundPositionResult(resultCode, channelID, angle);
        }

        /**
         * Last forward; the interface callbacks map one to one onto IMBDataCallback methods of the
         * same name.
         */
        @Override
        public void onRestoreDefaultEffectSettingsResult(int resultCode) {
            if (cb != null) cb.onRestoreDefaultEffectSettingsResult(resultCode);
        }
    }
}
