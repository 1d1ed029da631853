/*
 * Routes the app's CB1100AU device commands through one shared object to a WpCB1100AUDeviceApi
 * built over an MBConnection wrapped in WpDeviceConnectionAdapter. Each command method passes its
 * arguments to the api method of the same name and wraps the caller's IMBDataCallback in a new
 * CallbackAdapter, so results come back through the SDK callback and reach the app interface
 * unchanged. A connection must be set before any command, because every command dereferences api;
 * clearConnection resets both the SDK-side sender and api. Buffer building and type mapping go to
 * WpCB1100AUDataSender directly and need no connection.
 */
package com.cynevan.musicbox.manager.device.cb1100au;

import com.cynevan.musicbox.manager.device.cb.IMBDataCallback;
import com.cynevan.musicbox.manager.device.cb.MBConnection;
import com.cynevan.musicbox.manager.device.cb.WpDeviceConnectionAdapter;
import com.melnemex.sdk.cb1100au.WpCB1100AUDeviceApi;
import com.melnemex.sdk.cb1100au.WpCB1100AUDeviceCallback;
import com.melnemex.sdk.cb1100au.internal.WpCB1100AUDataSender;

public class CB1100AUDataSender {
    /**
     * Volatile, so a thread that reads a non-null instance outside the lock sees a fully
     * constructed object under double-checked locking.
     */
    private static volatile CB1100AUDataSender instance;

    /**
     * Null until initDeviceConnection or setDeviceConnection runs, and null again after
     * clearConnection; every method except buildEqBuffer and the two static mappers dereferences
     * it, so a command issued while it is null throws NullPointerException.
     */
    private WpCB1100AUDeviceApi api;

    /**
     * The unlocked test skips the lock once the instance exists; the second test inside the lock
     * stops two threads that both saw null from each building an object.
     */
    public static CB1100AUDataSender getInstance() {
        if (instance == null) {
            synchronized (CB1100AUDataSender.class) {
                if (instance == null) {
                    instance = new CB1100AUDataSender();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a fresh api over the given connection and replaces the current one; the body matches
     * setDeviceConnection, so either call can start a session.
     */
    public void initDeviceConnection(MBConnection connection) {
        api = new WpCB1100AUDeviceApi(new WpDeviceConnectionAdapter(connection));
    }

    /**
     * Swaps in a new api for the given connection; nothing on the previous api object is closed or
     * cleared here.
     */
    public void setDeviceConnection(MBConnection connection) {
        api = new WpCB1100AUDeviceApi(new WpDeviceConnectionAdapter(connection));
    }

    /**
     * Clears the SDK sender's connection first, then drops api, so later commands throw until a
     * connection is set again.
     */
    public void clearConnection() {
        WpCB1100AUDataSender.getInstance().clearConnection();
        api = null;
    }

    /**
     * eqCount is passed on unchecked; api must already exist, so this call has to follow
     * initDeviceConnection or setDeviceConnection.
     */
    public void initCache(int eqCount) {
        api.initCache(eqCount);
    }

    /**
     * Each command from here on follows one pattern: the arguments go through as given and a new
     * CallbackAdapter wraps callback for this request alone, so one IMBDataCallback can serve
     * several calls.
     */
    public void updateEQData(int eqIndex, int freqHz, double gainDb, double q, int filterType, int offset, int selectedIdx, IMBDataCallback callback) {
        api.updateEQData(eqIndex, freqHz, gainDb, q, filterType, offset, selectedIdx, new CallbackAdapter(callback));
    }

    public void updateAdcEQData(int eqIndex, int freqHz, double gainDb, double q, int filterType, int offset, int selectedIdx, IMBDataCallback callback) {
        api.updateAdcEQData(eqIndex, freqHz, gainDb, q, filterType, offset, selectedIdx, new CallbackAdapter(callback));
    }

    /**
     * Both overloads, with and without eqIndex, reach updateEQ2Register on api; which EQ the form
     * without an index targets is left to the api.
     */
    public void updateEQ2Register(IMBDataCallback callback) {
        api.updateEQ2Register(new CallbackAdapter(callback));
    }

    public void updateEQ2Register(int eqIndex, IMBDataCallback callback) {
        api.updateEQ2Register(eqIndex, new CallbackAdapter(callback));
    }

    public void updateAdcEQ2Register(IMBDataCallback callback) {
        api.updateAdcEQ2Register(new CallbackAdapter(callback));
    }

    public void updateAdcEQ2Register(int eqIndex, IMBDataCallback callback) {
        api.updateAdcEQ2Register(eqIndex, new CallbackAdapter(callback));
    }

    /**
     * Like the register updates, saving has overloads for all EQs and for one eqIndex, plus ADC
     * counterparts; no ordering between update and save is enforced here.
     */
    public void saveEQ2Flash(IMBDataCallback callback) {
        api.saveEQ2Flash(new CallbackAdapter(callback));
    }

    public void saveEQ2Flash(int eqIndex, IMBDataCallback callback) {
        api.saveEQ2Flash(eqIndex, new CallbackAdapter(callback));
    }

    public void saveAdcEQ2Flash(IMBDataCallback callback) {
        api.saveAdcEQ2Flash(new CallbackAdapter(callback));
    }

    public void saveAdcEQ2Flash(int eqIndex, IMBDataCallback callback) {
        api.saveAdcEQ2Flash(eqIndex, new CallbackAdapter(callback));
    }

    /**
     * Reads report through the callback only; this class neither inspects nor stores any returned
     * data.
     */
    public void readEQData(int eqIndex, IMBDataCallback callback) {
        api.readEQData(eqIndex, new CallbackAdapter(callback));
    }

    public void readAdcEQData(int eqIndex, IMBDataCallback callback) {
        api.readAdcEQData(eqIndex, new CallbackAdapter(callback));
    }

    /**
     * resetEQ2Default and resetFactoryEQ are separate api calls; this class does not decide what
     * either one restores.
     */
    public void resetEQ2Default(IMBDataCallback callback) {
        api.resetEQ2Default(new CallbackAdapter(callback));
    }

    public void resetFactoryEQ(IMBDataCallback callback) {
        api.resetFactoryEQ(new CallbackAdapter(callback));
    }

    public void resetAdcEQ2Default(IMBDataCallback callback) {
        api.resetAdcEQ2Default(new CallbackAdapter(callback));
    }

    /**
     * The ADC offset is a float in dB while the DAC offset below is an int; neither is
     * range-checked in this class.
     */
    public void updateADCOffset(float offsetDb, IMBDataCallback callback) {
        api.updateADCOffset(offsetDb, new CallbackAdapter(callback));
    }

    public void readADCOffset(IMBDataCallback callback) {
        api.readADCOffset(new CallbackAdapter(callback));
    }

    public void updateDACOffset(int offset, IMBDataCallback callback) {
        api.updateDACOffset(offset, new CallbackAdapter(callback));
    }

    public void readDACOffset(IMBDataCallback callback) {
        api.readDACOffset(new CallbackAdapter(callback));
    }

    /**
     * maxAttempts goes straight to the api, and this class adds no retry loop of its own.
     */
    public void readFwVersionWithRetry(int maxAttempts, IMBDataCallback callback) {
        api.readFwVersionWithRetry(maxAttempts, new CallbackAdapter(callback));
    }

    public void writeENCStatus(boolean enabled, IMBDataCallback callback) {
        api.writeENCStatus(enabled, new CallbackAdapter(callback));
    }

    public void readENCStatus(IMBDataCallback callback) {
        api.readENCStatus(new CallbackAdapter(callback));
    }

    public void writeMonitorStatus(boolean monitorOn, IMBDataCallback callback) {
        api.writeMonitorStatus(monitorOn, new CallbackAdapter(callback));
    }

    public void readMonitorStatus(IMBDataCallback callback) {
        api.readMonitorStatus(new CallbackAdapter(callback));
    }

    public void writeDACWorkMode(int mode, IMBDataCallback callback) {
        api.writeDACWorkMode(mode, new CallbackAdapter(callback));
    }

    public void readDACWorkMode(IMBDataCallback callback) {
        api.readDACWorkMode(new CallbackAdapter(callback));
    }

    public void writeOutputMode(int mode, IMBDataCallback callback) {
        api.writeOutputMode(mode, new CallbackAdapter(callback));
    }

    public void readOutputMode(IMBDataCallback callback) {
        api.readOutputMode(new CallbackAdapter(callback));
    }

    public void writeFilterMode(int mode, IMBDataCallback callback) {
        api.writeFilterMode(mode, new CallbackAdapter(callback));
    }

    public void readFilterMode(IMBDataCallback callback) {
        api.readFilterMode(new CallbackAdapter(callback));
    }

    /**
     * A single value is written here, but reading back is split into separate left and right
     * requests.
     */
    public void writeSoundControlData(int value, IMBDataCallback callback) {
        api.writeSoundControlData(value, new CallbackAdapter(callback));
    }

    public void readLeftSoundControlData(IMBDataCallback callback) {
        api.readLeftSoundControlData(new CallbackAdapter(callback));
    }

    public void readRightSoundControlData(IMBDataCallback callback) {
        api.readRightSoundControlData(new CallbackAdapter(callback));
    }

    public void clearDeviceData(IMBDataCallback callback) {
        api.clearDeviceData(new CallbackAdapter(callback));
    }

    /**
     * The switch state and the level travel in one request.
     */
    public void writeReverbSettings(boolean enabled, int level, IMBDataCallback callback) {
        api.writeReverbSettings(enabled, level, new CallbackAdapter(callback));
    }

    public void readReverbSettings(IMBDataCallback callback) {
        api.readReverbSettings(new CallbackAdapter(callback));
    }

    public void write3DModeSwitch(boolean enabled, IMBDataCallback callback) {
        api.write3DModeSwitch(enabled, new CallbackAdapter(callback));
    }

    public void read3DModeSwitch(IMBDataCallback callback) {
        api.read3DModeSwitch(new CallbackAdapter(callback));
    }

    public void write3DModeType(int modeType, IMBDataCallback callback) {
        api.write3DModeType(modeType, new CallbackAdapter(callback));
    }

    public void read3DModeType(IMBDataCallback callback) {
        api.read3DModeType(new CallbackAdapter(callback));
    }

    public void write3DModeGain(int gain, IMBDataCallback callback) {
        api.write3DModeGain(gain, new CallbackAdapter(callback));
    }

    public void read3DModeGain(IMBDataCallback callback) {
        api.read3DModeGain(new CallbackAdapter(callback));
    }

    /**
     * channel selects which source is placed, and the same channel must be passed to
     * readSoundSourcePosition to read that position back.
     */
    public void writeSoundSourcePosition(int channel, int angle, IMBDataCallback callback) {
        api.writeSoundSourcePosition(channel, angle, new CallbackAdapter(callback));
    }

    public void readSoundSourcePosition(int channel, IMBDataCallback callback) {
        api.readSoundSourcePosition(channel, new CallbackAdapter(callback));
    }

    public void restoreDefaultEffectSettings(IMBDataCallback callback) {
        api.restoreDefaultEffectSettings(new CallbackAdapter(callback));
    }

    /**
     * Unlike the commands, this goes to WpCB1100AUDataSender's singleton rather than api, so it
     * returns the buffer directly, with no callback, and works without a connection.
     */
    public byte[] buildEqBuffer(int totalGainDb, int[][] coeffs) {
        return WpCB1100AUDataSender.getInstance().buildEqBuffer(totalGainDb, coeffs);
    }

    /**
     * setEq sends the gain and coefficient rows as a device command through api, whereas
     * buildEqBuffer only returns bytes.
     */
    public void setEq(int totalGainDb, int[][] coeffs, IMBDataCallback callback) {
        api.setEq(totalGainDb, coeffs, new CallbackAdapter(callback));
    }

    public void setEqInfo(IMBDataCallback callback) {
        api.setEqInfo(new CallbackAdapter(callback));
    }

    public void saveEqInfo(IMBDataCallback callback) {
        api.saveEqInfo(new CallbackAdapter(callback));
    }

    public void saveEqTagOnly(int eqIndex, boolean save, IMBDataCallback callback) {
        api.saveEqTagOnly(eqIndex, save, new CallbackAdapter(callback));
    }

    public void readEqTagId(IMBDataCallback callback) {
        api.readEqTagId(new CallbackAdapter(callback));
    }

    /**
     * Both mappers are static and delegate to WpCB1100AUDataSender's static methods, so UI and
     * chip type codes convert without an instance or connection.
     */
    public static int mapUiTypeToChipType(int uiType) {
        return WpCB1100AUDataSender.mapUiTypeToChipType(uiType);
    }

    public static int mapChipTypeToUiType(int chipType) {
        return WpCB1100AUDataSender.mapChipTypeToUiType(chipType);
    }

    /**
     * Bridges the SDK's WpCB1100AUDeviceCallback to the app's IMBDataCallback: every override
     * passes its arguments unchanged to the method of the same name, so no flag or result code is
     * translated here.
     */
    private static class CallbackAdapter implements WpCB1100AUDeviceCallback {
        /**
         * Not checked for null; a null callback fails with NullPointerException only when one of
         * the overrides is invoked.
         */
        private final IMBDataCallback appCb;

        CallbackAdapter(IMBDataCallback appCb) {
            this.appCb = appCb;
        }

        @Override
        public void onMBDataReadResult(int dataType, int flag, byte[] originDatas) {
            appCb.onMBDataReadResult(dataType, flag, originDatas);
        }

        @Override
        public void onMBDataWriteResult(int dataType, int flag) {
            appCb.onMBDataWriteResult(dataType, flag);
        }

        @Override
        public void onReadADCData(int flag, int offset) {
            appCb.onReadADCData(flag, offset);
        }

        @Override
        public void onReadDACData(int flag, int offset) {
            appCb.onReadDACData(flag, offset);
        }

        @Override
        public void onWriteENCData(int flag, int offset) {
            appCb.onWriteENCData(flag, offset);
        }

        @Override
        public void onReadENCData(int flag, int offset) {
            appCb.onReadENCData(flag, offset);
        }

        @Override
        public void onWriteWorkModeData(int flag, int offset) {
            appCb.onWriteWorkModeData(flag, offset);
        }

        @Override
        public void onReadWorkModeData(int flag, int offset) {
            appCb.onReadWorkModeData(flag, offset);
        }

        @Override
        public void onWriteOutputModeData(int flag, int offset) {
            appCb.onWriteOutputModeData(flag, offset);
        }

        @Override
        public void onReadOutputModeData(int flag, int offset) {
            appCb.onReadOutputModeData(flag, offset);
        }

        @Override
        public void onWriteFilterModeData(int flag, int offset) {
            appCb.onWriteFilterModeData(flag, offset);
        }

        @Override
        public void onReadFilterModeData(int flag, int offset) {
            appCb.onReadFilterModeData(flag, offset);
        }

        @Override
        public void onWriteLeftSoundTrackModeData(int flag, int offset) {
            appCb.onWriteLeftSoundTrackModeData(flag, offset);
        }

        @Override
        public void onReadLeftSoundTrackModeData(int flag, int offset) {
            appCb.onReadLeftSoundTrackModeData(flag, offset);
        }

        @Override
        public void onWriteRightSoundTrackModeData(int flag, int offset) {
            appCb.onWriteRightSoundTrackModeData(flag, offset);
        }

        @Override
        public void onReadRightSoundTrackModeData(int flag, int offset) {
            appCb.onReadRightSoundTrackModeData(flag, offset);
        }

        @Override
        public void onWriteSoundTrackModeData(int flag, int offset) {
            appCb.onWriteSoundTrackModeData(flag, offset);
        }

        /**
         * The only sound track read that carries three values, forwarded in the order left, right,
         * extra.
         */
        @Override
        public void onReadSoundTrackModeData(int flag, int leftVal, int rightVal, int extraVal) {
            appCb.onReadSoundTrackModeData(flag, leftVal, rightVal, extraVal);
        }

        @Override
        public void onReverbSwitchResult(int result, boolean enabled) {
            appCb.onReverbSwitchResult(result, enabled);
        }

        @Override
        public void onReverbLevelResult(int result, int level) {
            appCb.onReverbLevelResult(result, level);
        }

        /**
         * Carries switch and level together, in addition to the separate switch and level results
         * above.
         */
        @Override
        public void onReverbSettingsResult(int result, boolean enabled, int level) {
            appCb.onReverbSettingsResult(result, enabled, level);
        }

        @Override
        public void on3DModeSwitchResult(int result, boolean enabled) {
            appCb.on3DModeSwitchResult(result, enabled);
        }

        @Override
        public void on3DModeTypeResult(int result, int modeType) {
            appCb.on3DModeTypeResult(result, modeType);
        }

        @Override
        public void on3DModeGainResult(int result, int gain) {
            appCb.on3DModeGainResult(result, gain);
        }

        @Override
        public void onSoundPositionResult(int result, int channel, int angle) {
            appCb.onSoundPositionResult(result, channel, angle);
        }

        /**
         * Reports only a result code, with no settings values.
         */
        @Override
        public void onRestoreDefaultEffectSettingsResult(int result) {
            appCb.onRestoreDefaultEffectSettingsResult(result);
        }
    }
}
