/*
 * Builds 64-byte command packets for an audio device and sends them over one shared
 * WpDeviceConnection, held by a lazily created shared instance. Each packet starts with 0x4B, then
 * 0x01 for a write or 0x80 for a read request, then a command byte and a length byte, with the
 * payload from byte 4; the two channel-balance writes use 8 bytes instead. Writes go through
 * wpWriteAsyncAdapter, which relays results to a WpCBBaseDeviceCallback. Most reads submit a
 * Runnable to wpReadAsync that blocks on wpWrite, then on wpRead of 64 bytes, and decodes the
 * reply. initWpDeviceConnection must be called first, and restoreDefaultEffectSettings chains
 * twelve writes, each started by the previous one's callback.
 */
package com.melnemex.sdk.cb.base.internal;

import com.melnemex.sdk.cb.base.WpCBBaseDeviceCallback;
import com.melnemex.sdk.common.WpDeviceConnection;
import com.melnemex.sdk.common.WpWriteCallback;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Each method reads wpDeviceConnection when it runs rather than caching it, so a connection
 * swapped in by initWpDeviceConnection takes effect on the next call.
 */
public class WpCBBaseDataSender {

    /**
     * Null means not connected. Async read tasks check it again before each blocking step, because
     * wpClearConnection may null it between the submit and the task running.
     */
    protected WpDeviceConnection wpDeviceConnection;

    /**
     * volatile lets the double-checked locking in getInstance hand out only a fully constructed
     * object.
     */
    private static volatile WpCBBaseDataSender instance;

    /**
     * 256 is 2^8, so offsets travel as fixed point with 8 fractional bits, and 3 becomes 768.
     * ADC_BASE has the same value and is also the multiplier in the mode writes below.
     */
    public final static int DAC_BASE = 1 << 8;
    public final static int ADC_BASE = 1 << 8;

    /**
     * The outer check skips the lock once the instance exists. The second check, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static WpCBBaseDataSender getInstance() {
        if (instance == null) {
            synchronized (WpCBBaseDataSender.class) {
                if (instance == null)
                    instance = new WpCBBaseDataSender();
            }
        }
        return instance;
    }


    /**
     * Nothing is sent here. Every later command uses this connection until it is replaced or
     * cleared.
     */
    public void initWpDeviceConnection(WpDeviceConnection wpDeviceConnection) {
        this.wpDeviceConnection = wpDeviceConnection;
    }

    /**
     * After this, most writes return without calling their callback, while saveEQ2Flash,
     * resetEQ2Default and most reads report a failure status of -1.
     */
    public void wpClearConnection() {
        this.wpDeviceConnection = null;
    }

    /**
     * cmd is handed to wpWriteAsync as its first argument and is not always the packet's command
     * byte; the command-27 ENC write passes 18, for example. When not connected, this returns
     * without calling wpCallback. The anonymous WpWriteCallback forwards type, status and data
     * unchanged and accepts a null wpCallback.
     */
    private void wpWriteAsyncAdapter(int cmd, byte[] value, WpCBBaseDeviceCallback wpCallback) {
        if (wpDeviceConnection == null) return;
        wpDeviceConnection.wpWriteAsync(cmd, value, new WpWriteCallback() {
            @Override
            public void wpOnWriteResult(int type, int status) {
                if (wpCallback != null) {
                    wpCallback.onMBDataWriteResult(type, status);
                }
            }

            @Override
            public void wpOnReadResult(int type, int status, byte[] data) {
                if (wpCallback != null) {
                    wpCallback.onMBDataReadResult(type, status, data);
                }
            }
        });
    }


    /**
     * Layout: the coefficient bytes start at offset 8, then freq at 28-29, q*256 at 30-31,
     * gain*256 at 32-33, filterType at 34, gainOffset at 35 and selectedIdx at 36. With 20
     * coefficient bytes, 8 + 20 = 28, so the coefficients end exactly where freq begins. A longer
     * array is partly overwritten from 28, and one over 56 bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    private void doUpdateEQData(int filterIndex, int freq, double gain, double q, int filterType, int gainOffset, int selectedIdx, byte[] coef, WpCBBaseDeviceCallback wpCallback) {
        int command = 9;
        // len counts the coefficient bytes plus four, so 20 coefficient bytes give 24. Bytes 28 to
        // 36, set below, are not included in it.
        int len = coef.length + 4;
        byte[] value = new byte[64];
        value[0] = 0x4b;
        value[1] = 0x01;
        value[2] = (byte) command;
        value[3] = (byte) len;
        value[4] = 0x00;
        // Only the low 8 bits of filterIndex fit, so 257 would be sent as 1.
        value[5] = (byte) (filterIndex & 0x0000ff);
        value[6] = 0;
        value[7] = 0;

        for (int i = 0; i < coef.length; i++) {
            value[i + 4 + 4] = coef[i];
        }

        // q and gain become fixed point with 8 fractional bits. q = 0.707 gives round(180.99) =
        // 181 and gain = -3.5 gives -896, and intToByte splits each into two bytes, called with
        // index 0 and then index 1.
        int qWithOffset = (int) Math.round(q * 256);
        int gainWithOffset = (int) Math.round(gain * 256);

        value[28] = WpCBBaseHexUtil.intToByte(freq, 0);
        value[28 + 1] = WpCBBaseHexUtil.intToByte(freq, 1);
        value[28 + 2] = WpCBBaseHexUtil.intToByte(qWithOffset, 0);
        value[28 + 2 + 1] = WpCBBaseHexUtil.intToByte(qWithOffset, 1);
        value[28 + 4] = WpCBBaseHexUtil.intToByte(gainWithOffset, 0);
        value[28 + 4 + 1] = WpCBBaseHexUtil.intToByte(gainWithOffset, 1);
        value[28 + 6] = (byte) filterType;
        value[28 + 6 + 1] = (byte) gainOffset;
        value[28 + 6 + 1 + 1] = (byte) selectedIdx;
        printFormatEQData(value);
        // With no connection the packet is built but not sent, and wpCallback is never called.
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(9, value, wpCallback);
        }
    }

    /**
     * Fills the same layout as doUpdateEQData, whose comment gives the byte positions, but with
     * command byte 0x1A and 26 passed to the adapter. Because it is protected, subclasses can call
     * it with coefficient bytes of their own.
     */
    protected void doUpdateAdcEQData(int filterIndex, int freq, double gain, double q, int filterType, int gainOffset, int selectedIdx, byte[] coef, WpCBBaseDeviceCallback wpCallback) {
        int command = 0x1A;
        int len = coef.length + 4;
        byte[] value = new byte[64];
        value[0] = 0x4b;
        value[1] = 0x01;
        value[2] = (byte) command;
        value[3] = (byte) len;

        WpCBBaseLogUtil.d("========== ADC EQ数据下发 ==========");
        WpCBBaseLogUtil.d("指令码: 0x" + String.format("%02X", command) + " (标准0x1A)");
        WpCBBaseLogUtil.d("FilterIdx: " + filterIndex + ", Freq: " + freq + "Hz, Gain: " + gain + "dB, Q: " + q);
        WpCBBaseLogUtil.d("FilterType: " + filterType + ", Offset: " + gainOffset + ", SelectedIdx: " + selectedIdx);
        WpCBBaseLogUtil.d("指令头(前8字节): " + WpCBBaseHexUtil.byteArrayToHexString(Arrays.copyOf(value, 8)));
        WpCBBaseLogUtil.d("完整指令数据(前37字节): " + WpCBBaseHexUtil.byteArrayToHexString(Arrays.copyOf(value, 37)));
        WpCBBaseLogUtil.d("====================================");

        value[4] = 0x00;
        value[5] = (byte) (filterIndex & 0x0000ff);
        value[6] = 0;
        value[7] = 0;

        for (int i = 0; i < coef.length; i++) {
            value[i + 4 + 4] = coef[i];
        }

        // Same scaling as the command-9 path, so gain 6.0 is sent as 1536 and q 1.0 as 256.
        int qWithOffset = (int) Math.round(q * 256);
        int gainWithOffset = (int) Math.round(gain * 256);

        value[28] = WpCBBaseHexUtil.intToByte(freq, 0);
        value[28 + 1] = WpCBBaseHexUtil.intToByte(freq, 1);
        value[28 + 2] = WpCBBaseHexUtil.intToByte(qWithOffset, 0);
        value[28 + 2 + 1] = WpCBBaseHexUtil.intToByte(qWithOffset, 1);
        value[28 + 4] = WpCBBaseHexUtil.intToByte(gainWithOffset, 0);
        value[28 + 4 + 1] = WpCBBaseHexUtil.intToByte(gainWithOffset, 1);
        value[28 + 6] = (byte) filterType;
        value[28 + 6 + 1] = (byte) gainOffset;
        value[28 + 6 + 1 + 1] = (byte) selectedIdx;
        printFormatEQData(value);

        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(26, value, wpCallback);
        }
    }


    // Converts coefficients to Q30 fixed point; the feedback terms are negated.
    private int[] quantizer(double[] a, double[] b) {
        int[] aList = new int[a.length];
        int[] bList = new int[b.length];

        for (int i = 0; i < a.length; i++) aList[i] = (int) Math.round(a[i] * (1 << 30));
        for (int i = 0; i < b.length; i++) bList[i] = (int) Math.round(b[i] * (1 << 30));

        return new int[]{bList[0], bList[1], bList[2], aList[1] * -1, aList[2] * -1};
    }

    private byte[] computeIIRFilter(int filterType, int f, double dbGain, double Q) {
        int nyq = 96000;
        int filterDataSize = 4 * 5;
        int step = 4;
        byte[] filter = new byte[filterDataSize];
        double A = Math.sqrt(Math.pow(10, dbGain / 20));

        double w0 = 2 * Math.PI * f / nyq;
        double alpha = Math.sin(w0) / (2 * Q);

        double b0 = 1 + alpha * A;
        double b1 = -2 * Math.cos(w0);
        double b2 = 1 - alpha * A;
        double a0 = 1 + alpha / A;
        double a1 = -2 * Math.cos(w0);
        double a2 = 1 - alpha / A;


        double[] b = new double[]{b0 / a0, b1 / a0, b2 / a0};
        double[] a = new double[]{1, a1 / a0, a2 / a0};

        int[] filterDataInt = quantizer(a, b);
        for (int i = 0, current = 0; i < filterDataInt.length; i++, current += step) {
            int coef = filterDataInt[i];
            filter[current] = (byte) (coef & 0x0000ff);
            filter[current + 1] = (byte) ((coef >> 8) & 0x0000ff);
            filter[current + 2] = (byte) ((coef >> 16) & 0x0000ff);
            filter[current + 3] = (byte) ((coef >> 24) & 0x0000ff);
        }
        return filter;
    }

    /**
     * Types 1 to 5 select the five WpCBBaseEQFilter methods in the order listed. Any other type, 0
     * included, uses computePeak, the same as type 2. The returned bytes go unchanged into the
     * packet from byte 8.
     */
    public static byte[] computeFilter(int type, double freq, double q, double gain) {
        WpCBBaseLogUtil.d("EQTest type=" + type + " freq=" + freq + " q=" + q + " gain=" + gain);
        byte[] result;
        switch (type) {
            case 1:
                result = WpCBBaseEQFilter.computeLowshelf(freq, q, gain);
                break;
            case 2:
                result = WpCBBaseEQFilter.computePeak(freq, q, gain);
                break;
            case 3:
                result = WpCBBaseEQFilter.computeHighshelf(freq, q, gain);
                break;
            case 4:
                result = WpCBBaseEQFilter.computeLowpass(freq, q, gain);
                break;
            case 5:
                result = WpCBBaseEQFilter.computeHighpass(freq, q, gain);
                break;
            default:
                result = WpCBBaseEQFilter.computePeak(freq, q, gain);
                break;
        }
        WpCBBaseLogUtil.d("EQTest Result: " + Arrays.toString(result));
        return result;
    }

    /**
     * Computes the coefficient bytes for filterType, then packs and sends them with command 9.
     * computeFilter takes q before gain, so the argument order differs between the two calls.
     */
    public void updateEQData(int filterIndex, int freq, double gain, double q, int filterType, int gainOffset, int selectedIdx, WpCBBaseDeviceCallback wpCallback) {
        byte[] coef = computeFilter(filterType, freq, q, gain);
        doUpdateEQData(filterIndex, freq, gain, q, filterType, gainOffset, selectedIdx, coef, wpCallback);
    }

    /**
     * Same steps as updateEQData, except that the bytes are packed and sent through
     * doUpdateAdcEQData as command 0x1A (26).
     */
    public void updateAdcEQData(int filterIndex, int freq, double gain, double q, int filterType, int gainOffset, int selectedIdx, WpCBBaseDeviceCallback wpCallback) {
        byte[] coef = computeFilter(filterType, freq, q, gain);
        doUpdateAdcEQData(filterIndex, freq, gain, q, filterType, gainOffset, selectedIdx, coef, wpCallback);
    }

    /**
     * Uses channel 0.
     */
    public void updateEQ2Register(WpCBBaseDeviceCallback wpCallback) {
        updateEQ2Register(0, wpCallback);
    }

    /**
     * Sends command 10 with len 4: the channel's low byte goes in byte 4, 0 in byte 5, and 0xFF in
     * both bytes 6 and 7, since -1 & 0xFF and (-1 >> 8) & 0xFF are each 255 for the all-ones int.
     * No callback is made when not connected.
     */
    public void updateEQ2Register(int channel, WpCBBaseDeviceCallback wpCallback) {
        int command = 10;
        int len = 4;
        byte[] eq2 = new byte[64];
        eq2[0] = 0x4B;
        eq2[1] = 0x01;
        eq2[2] = (byte) command;
        eq2[3] = (byte) len;
        eq2[4] = (byte) (channel & 0xff);
        eq2[5] = 0;
        eq2[6] = (byte) (-1 & 0xFF);
        eq2[7] = (byte) ((-1 >> 8) & 0xFF);
        if (wpDeviceConnection != null)
            wpWriteAsyncAdapter(10, eq2, wpCallback);
    }

    public void updateAdcEQ2Register(WpCBBaseDeviceCallback wpCallback) {
        updateAdcEQ2Register(0, wpCallback);
    }

    /**
     * Delegates to updateEQ2Register, so for the same channel this and updateEQ2Register send
     * identical packets.
     */
    public void updateAdcEQ2Register(int channel, WpCBBaseDeviceCallback wpCallback) {
        updateEQ2Register(channel, wpCallback);
    }

    public void saveEQ2Flash(WpCBBaseDeviceCallback wpCallback) {
        saveEQ2Flash(0, wpCallback);
    }

    /**
     * Unlike most writes, a missing connection is reported at once as type 1, status -1. Otherwise
     * the packet is command 1, len 1, with the channel's low byte at byte 4.
     */
    public void saveEQ2Flash(int channel, WpCBBaseDeviceCallback wpCallback) {
        if (wpDeviceConnection == null) {
            if (wpCallback != null) {
                wpCallback.onMBDataWriteResult(1, -1);
            }
            return;
        }
        int command = 1;
        int len = 1;
        byte[] pkg = new byte[64];
        pkg[0] = 0x4B;
        pkg[1] = 0x01;
        pkg[2] = (byte) command;
        pkg[3] = (byte) len;
        pkg[4] = (byte) (channel & 0xff);

        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(1, pkg, wpCallback);
        }
    }

    public void saveAdcEQ2Flash(WpCBBaseDeviceCallback wpCallback) {
        saveAdcEQ2Flash(0, wpCallback);
    }

    /**
     * Sends the same command-1 packet as saveEQ2Flash.
     */
    public void saveAdcEQ2Flash(int channel, WpCBBaseDeviceCallback wpCallback) {
        saveEQ2Flash(channel, wpCallback);
    }

    /**
     * Reports type 5, status -1 when not connected. Otherwise it sends command 5 with the single
     * payload byte 4.
     */
    public void resetEQ2Default(WpCBBaseDeviceCallback wpCallback) {
        if (wpDeviceConnection == null) {
            if (wpCallback != null) {
                wpCallback.onMBDataWriteResult(5, -1);
            }
            return;
        }
        int command = 5;
        int len = 1;
        int value = 4;
        byte[] pkg = new byte[64];
        pkg[0] = 0x4B;
        pkg[1] = 0x01;
        pkg[2] = (byte) command;
        pkg[3] = (byte) len;
        pkg[4] = (byte) (value & 0xff);
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(5, pkg, wpCallback);
        }
    }

    /**
     * Sends the same packet as resetEQ2Default, which has no channel argument.
     */
    public void resetAdcEQ2Default(WpCBBaseDeviceCallback wpCallback) {
        resetEQ2Default(wpCallback);
    }

    /**
     * offset * 256 is cast to short, so only offsets in about -128 to +127.996 survive; -2.5
     * becomes -640.
     */
    public void updateADCOffset(float offset, WpCBBaseDeviceCallback wpCallback) {
        int command = 2;
        int len = 2;
        byte[] pkg = new byte[64];
        // The float overload of Math.round returns an int, so offset 1.25 gives 320.
        int realValue = (Math.round(offset * ADC_BASE));
        // The two bytes that shortToByteArray returns for the true flag go to payload bytes 4 and
        // 5, in the order returned.
        byte[] value = WpCBBaseByteUtil.shortToByteArray((short) realValue, true);
        WpCBBaseLogUtil.d("设置ADC值：" + realValue);
        pkg[0] = 0x4B;
        pkg[1] = 0x01;
        pkg[2] = (byte) command;
        pkg[3] = (byte) len;
        pkg[4] = value[0];
        pkg[5] = value[1];
        // No callback is made when not connected.
        if (wpDeviceConnection != null)
            wpWriteAsyncAdapter(2, pkg, wpCallback);
    }

    /**
     * Sends a command-2 read request with len 1 and passes the raw reply on with status 0,
     * undecoded, so callers parse the offset themselves. Status -1 with an empty array covers no
     * connection, a connection cleared before a step, or a failed request write.
     */
    public void readADCOffset(WpCBBaseDeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onMBDataReadResult(2, -1, new byte[]{});
            }
            return;
        }
        wpDeviceConnection.wpReadAsync(new Runnable() {
            @Override
            public void run() {
                int command = 2;
                int len = 1;
                byte[] pkg = new byte[64];
                pkg[0] = 0x4B;
                pkg[1] = (byte) 0x80;
                pkg[2] = (byte) command;
                pkg[3] = (byte) len;
                if (wpDeviceConnection == null) {
                    if (cb != null) {
                        cb.onMBDataReadResult(2, -1, new byte[]{});
                    }
                    return;
                } else {
                    // A false result ends the read here without calling wpRead.
                    boolean sentSuccessfully = wpDeviceConnection.wpWrite(pkg, 1000);
                    if (!sentSuccessfully) {
                        if (cb != null) {
                            cb.onMBDataReadResult(2, -1, new byte[]{});
                        }
                        return;
                    }
                    if (wpDeviceConnection == null) {
                        if (cb != null) {
                            cb.onMBDataReadResult(2, -1, new byte[]{});
                        }
                        return;
                    } else {
                        byte[] data = wpDeviceConnection.wpRead(64, 1000);
                        if (cb != null) {
                            cb.onMBDataReadResult(2, 0, data);
                        }
                    }
                }
            }
        });
    }

    /**
     * Command-14 read with len 6. The reply counts only when it has at least 8 bytes and byte 2 is
     * 0x0E or 0x27; then status 0 carries the data. A null, short or other reply gives status 1
     * with an empty array.
     */
    public void readChipId(WpCBBaseDeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onMBDataReadResult(14, -1, new byte[]{});
            }
            return;
        }

        wpDeviceConnection.wpReadAsync(new Runnable() {
            @Override
            public void run() {
                int command = 14;
                int len = 6;
                byte[] pkg = new byte[64];
                pkg[0] = 0x4B;
                pkg[1] = (byte) 0x80;
                pkg[2] = (byte) command;
                pkg[3] = (byte) len;
                if (wpDeviceConnection == null) {
                    if (cb != null) {
                        cb.onMBDataReadResult(14, -1, new byte[]{});
                    }
                    return;
                } else {
                    boolean sentSuccessfully = wpDeviceConnection.wpWrite(pkg, 1000);
                    if (!sentSuccessfully) {
                        if (cb != null) {
                            cb.onMBDataReadResult(14, -1, new byte[]{});
                        }
                        return;
                    }
                    if (wpDeviceConnection == null) {
                        if (cb != null) {
                            cb.onMBDataReadResult(14, -1, new byte[]{});
                        }
                        return;
                    } else {
                        byte[] data = wpDeviceConnection.wpRead(64, 1000);
                        boolean isChipIdCommand = false;
                        if (data != null && data.length >= 8) {
                            byte returnCmd = data[2];
                            // returnCmd is a signed byte, so the 0x27 test masks it first; 0x0E
                            // matches either way.
                            isChipIdCommand = (returnCmd == 0x0E || (returnCmd & 0xFF) == 0x27);
                        }

                        if (cb != null) {
                            cb.onMBDataReadResult(14, isChipIdCommand ? 0 : 1, isChipIdCommand ? data : new byte[0]);
                        }
                    }
                }
            }
        });
    }

    /**
     * offset is an int, so offset * 256 is already whole and Math.round only converts it back.
     * Offsets from -128 to 127 fit the short, while 128 gives 32768, which the cast turns into
     * -32768.
     */
    public void updateDACOffset(int offset, WpCBBaseDeviceCallback wpCallback) {
        int command = 3;
        int len = 2;
        byte[] pkg = new byte[64];
        int realValue = Math.round(offset * DAC_BASE);
        byte[] value = WpCBBaseByteUtil.shortToByteArray((short) realValue, true);
        pkg[0] = 0x4B;
        pkg[1] = 0x01;
        pkg[2] = (byte) command;
        pkg[3] = (byte) len;
        pkg[4] = value[0];
        pkg[5] = value[1];
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(3, pkg, wpCallback);
        }
    }

    /**
     * Results arrive through onReadDACData as (status, value): (-1, -1) for no connection or a
     * failed request, (1, -1) for a reply that is not exactly 64 bytes, and (0, result) on
     * success.
     */
    public void readDACOffset(WpCBBaseDeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onReadDACData(-1, -1);
            }
            return;
        }

        wpDeviceConnection.wpReadAsync(new Runnable() {
            @Override
            public void run() {
                int command = 3;
                int len = 1;
                byte[] pkg = new byte[64];
                pkg[0] = 0x4B;
                pkg[1] = (byte) 0x80;
                pkg[2] = (byte) command;
                pkg[3] = (byte) len;
                if (wpDeviceConnection == null) {
                    if (cb != null) {
                        cb.onReadDACData(-1, -1);
                    }
                    return;
                } else {
                    boolean sentSuccessfully = wpDeviceConnection.wpWrite(pkg, 1000);
                    if (!sentSuccessfully) {
                        if (cb != null) {
                            cb.onReadDACData(-1, -1);
                        }
                        return;
                    }
                    if (wpDeviceConnection == null) {
                        if (cb != null) {
                            cb.onReadDACData(-1, -1);
                        }
                        return;
                    }
                    byte[] data = wpDeviceConnection.wpRead(64, 1000);
                    if (data.length != 64) {
                        if (cb != null) {
                            cb.onReadDACData(1, -1);
                        }
                        return;
                    }
                    byte low = data[4];
                    byte high = data[5];


                    // Bytes 4 and 5 are decoded with the same true flag used when the offset is
                    // written, then divided by 256 and rounded. A decoded 768 gives 3, 640 (2.5)
                    // gives 3, and -640 gives -2, since Math.round rounds halves up.
                    short shortData = WpCBBaseByteUtil.byteArrayToShort(new byte[]{low, high}, true);
                    int result = Math.round(1f * shortData / DAC_BASE);
                    WpCBBaseLogUtil.d(String.format("GOT DAC offset %x %x -> %d", data[4], data[5], result));
                    if (cb != null) {
                        cb.onReadDACData(0, result);
                    }
                }
            }
        });
    }


    /**
     * Gives status 0 with any non-empty reply, whose bytes are not checked, and status 1 with an
     * empty array once maxRetries attempts have failed. Status -1 means the connection was missing
     * at some step. A maxRetries of 0 or 1 allows a single attempt.
     */
    public void readFwVersionWithRetry(int maxRetries, WpCBBaseDeviceCallback cb) {
        if (wpDeviceConnection == null) {
            WpCBBaseLogUtil.d("设备未连接，无法读取版本号");
            if (cb != null) {
                cb.onMBDataReadResult(12, -1, new byte[]{});
            }
            return;
        }

        wpDeviceConnection.wpReadAsync(new Runnable() {
            // The counter lives on the Runnable itself, so it persists when the same object is
            // resubmitted with wpReadAsync(this).
            int retryCount = 0;

            @Override
            public void run() {
                retryCount++;
                WpCBBaseLogUtil.d("尝试读取固件版本，第 " + retryCount + " 次");

                byte[] pkg = new byte[64];
                pkg[0] = 0x4B;
                pkg[1] = (byte) 0x80;
                pkg[2] = (byte) 12;
                // Length byte 0: the request carries no payload.
                pkg[3] = 0x00;

                if (wpDeviceConnection != null) {
                    boolean sendSuccess = wpDeviceConnection.wpWrite(pkg, 1000);
                    if (sendSuccess) {
                        WpCBBaseLogUtil.d("固件版本读取请求已发送，等待响应...");
                        if (wpDeviceConnection == null) {
                            WpCBBaseLogUtil.e("WpCBBaseDataSender com.melnemex.sdk.common.WpDeviceConnection is null when trying to read");
                            if (cb != null) {
                                cb.onMBDataReadResult(12, -1, new byte[]{});
                            }
                            return;
                        } else {
                            // This read passes 2000 as its timeout argument, twice what the other
                            // reads pass.
                            byte[] data = wpDeviceConnection.wpRead(64, 2000);

                            if (data != null && data.length > 0) {
                                WpCBBaseLogUtil.d("成功读取到固件版本数据: " + WpCBBaseHexUtil.byteArrayToHexString(data));
                                if (cb != null) {
                                    cb.onMBDataReadResult(12, 0, data);
                                }
                            } else {
                                WpCBBaseLogUtil.d("未读取到固件版本数据，第 " + retryCount + " 次");
                                // With maxRetries 3, failing attempts 1 and 2 resubmit the task
                                // and a failing attempt 3 reports status 1. A failed send, handled
                                // in the else branch below, counts the same way.
                                if (retryCount < maxRetries) {
                                    if (wpDeviceConnection != null) {
                                        wpDeviceConnection.wpReadAsync(this);
                                    } else {
                                        WpCBBaseLogUtil.e("WpCBBaseDataSender com.melnemex.sdk.common.WpDeviceConnection is null, cannot retry");
                                        if (cb != null) {
                                            cb.onMBDataReadResult(12, -1, new byte[]{});
                                        }
                                    }
                                } else {
                                    WpCBBaseLogUtil.d("达到最大重试次数，读取固件版本失败");
                                    if (cb != null) {
                                        cb.onMBDataReadResult(12, 1, new byte[]{});
                                    }
                                }
                            }
                        }
                    } else {
                        WpCBBaseLogUtil.d("发送固件版本读取请求失败，第 " + retryCount + " 次");

                        if (retryCount < maxRetries) {
                            if (wpDeviceConnection != null) {
                                wpDeviceConnection.wpReadAsync(this);
                            } else {
                                WpCBBaseLogUtil.e("WpCBBaseDataSender com.melnemex.sdk.common.WpDeviceConnection is null, cannot retry");
                                if (cb != null) {
                                    cb.onMBDataReadResult(12, -1, new byte[]{});
                                }
                            }
                        } else {
                            WpCBBaseLogUtil.d("达到最大重试次数，读取固件版本失败");
                            if (cb != null) {
                                cb.onMBDataReadResult(12, 1, new byte[]{});
                            }
                        }
                    }
                } else {
                    WpCBBaseLogUtil.e("WpCBBaseDataSender com.melnemex.sdk.common.WpDeviceConnection is null when trying to write");
                    if (cb != null) {
                        cb.onMBDataReadResult(12, -1, new byte[]{});
                    }
                }
            }
        });
    }


    /**
     * Command-9 read for the filter index in ch. The 64-byte reply is passed on unparsed with
     * status 0, and each failure gives status -1 with an empty array.
     */
    public void readEQData(int ch, WpCBBaseDeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onMBDataReadResult(9, -1, new byte[]{});
            }
            return;
        }

        wpDeviceConnection.wpReadAsync(new Runnable() {
            @Override
            public void run() {
                final int command = 9;
                final int len = 0;

                byte[] pkg = new byte[64];
                pkg[0] = 0x4B;
                pkg[1] = (byte) 0x80;
                pkg[2] = (byte) command;
                pkg[3] = (byte) len;
                pkg[5] = (byte) (ch & 0xFF); // the filter index, where the write puts it

                if (wpDeviceConnection == null) {
                    if (cb != null) {
                        cb.onMBDataReadResult(9, -1, new byte[]{});
                    }
                    return;
                } else {
                    boolean result = wpDeviceConnection.wpWrite(pkg, 1000);
                    if (result) {
                        if (wpDeviceConnection == null) {
                            if (cb != null) {
                                cb.onMBDataReadResult(9, -1, new byte[]{});
                            }
                            return;
                        } else {
                            byte[] data = wpDeviceConnection.wpRead(64, 1000);

                            if (cb != null) {
                                cb.onMBDataReadResult(9, 0, data);
                            }
                        }
                    } else {
                        if (cb != null) {
                            cb.onMBDataReadResult(9, -1, new byte[]{});
                        }
                    }
                }
            }
        });
    }

    /**
     * Same request and results as readEQData, with command 26.
     */
    public void readAdcEQData(int ch, WpCBBaseDeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onMBDataReadResult(26, -1, new byte[]{});
            }
            return;
        }

        wpDeviceConnection.wpReadAsync(new Runnable() {
            @Override
            public void run() {
                final int command = 26;
                final int len = 0;

                byte[] pkg = new byte[64];
                pkg[0] = 0x4B;
                pkg[1] = (byte) 0x80;
                pkg[2] = (byte) command;
                pkg[3] = (byte) len;
                pkg[5] = (byte) (ch & 0xFF); // the filter index, where the write puts it

                if (wpDeviceConnection == null) {
                    if (cb != null) {
                        cb.onMBDataReadResult(26, -1, new byte[]{});
                    }
                    return;
                } else {
                    boolean result = wpDeviceConnection.wpWrite(pkg, 1000);
                    if (result) {
                        byte[] data = wpDeviceConnection.wpRead(64, 1000);
                        if (cb != null) {
                            cb.onMBDataReadResult(26, 0, data);
                        }
                    } else {
                        if (cb != null) {
                            cb.onMBDataReadResult(26, -1, new byte[]{});
                        }
                    }
                }
            }
        });
    }

    /**
     * The boolean becomes a short of 0 or 1, and element 0 of its byte array is the single payload
     * byte. The command byte is 27, but the adapter gets 18, the same type readENCStatus reports
     * when it fails early.
     */
    public void writeENCStatus(boolean status, WpCBBaseDeviceCallback wpCallback) {
        int command = 27;
        int len = 1;
        byte[] valueByte = WpCBBaseByteUtil.shortToByteArray((short) Math.round(status ? 1 : 0), true);
        byte[] pkg = new byte[64];
        pkg[0] = 0x4B;
        pkg[1] = 0x01;
        pkg[2] = (byte) command;
        pkg[3] = (byte) len;
        pkg[4] = valueByte[0];
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(18, pkg, wpCallback);
        }
    }

    /**
     * Here the command 0x60 is also the cmd passed to the adapter, unlike in the ENC and mode
     * writes.
     */
    public void writeMonitorStatus(boolean status, WpCBBaseDeviceCallback wpCallback) {
        int command = 0x60;
        int len = 1;
        byte[] pkg = new byte[64];
        pkg[0] = 0x4B;
        pkg[1] = 0x01;
        pkg[2] = (byte) command;
        pkg[3] = (byte) len;
        pkg[4] = (byte) (status ? 0x01 : 0x00);
        WpCBBaseLogUtil.d("[Monitor] 发送耳返状态: " + (status ? "开启" : "关闭") + ", 命令码: 0x" + Integer.toHexString(command) + ", 数据: " + pkg[4]);
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(command, pkg, wpCallback);
        }
    }


    /**
     * Success needs a reply of at least 5 bytes. Byte 4 equal to 1 is logged as on and any other
     * value as off, but the callback receives the whole reply rather than the decoded flag. A
     * shorter reply gives status 1 with an empty array.
     */
    public void readMonitorStatus(WpCBBaseDeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onMBDataReadResult(0x60, -1, new byte[]{});
            }
            return;
        }

        wpDeviceConnection.wpReadAsync(new Runnable() {
            @Override
            public void run() {
                int command = 0x60;
                int len = 1;
                byte[] pkg = new byte[64];
                pkg[0] = 0x4B;
                pkg[1] = (byte) 0x80;
                pkg[2] = (byte) command;
                pkg[3] = (byte) len;

                boolean isWriteSuccess = wpDeviceConnection.wpWrite(pkg, 1000);
                if (!isWriteSuccess) {
                    if (cb != null) {
                        cb.onMBDataReadResult(0x60, -1, new byte[]{});
                    }
                    return;
                }

                byte[] data = wpDeviceConnection.wpRead(64, 1000);
                if (data.length >= 5) {
                    int status = (data[4] & 0xFF) == 1 ? 1 : 0;
                    WpCBBaseLogUtil.d("[Monitor] 读取耳返状态: " + (status == 1 ? "开启" : "关闭") + " (原始值: " + (data[4] & 0xFF) + ")");
                    if (cb != null) {
                        cb.onMBDataReadResult(0x60, 0, data);
                    }
                } else {
                    WpCBBaseLogUtil.e("[Monitor] 读取耳返状态失败: 数据长度不足, dataLength=" + data.length);
                    if (cb != null) {
                        cb.onMBDataReadResult(0x60, 1, new byte[]{});
                    }
                }
            }
        });
    }

    /**
     * When not connected, the check before submitting reports type 18 through onMBDataReadResult.
     * Inside the task, results go through onReadENCData instead: (-1, -1) for a lost connection or
     * a failed request, (1, -1) for a reply not exactly 64 bytes, and (0, value) with bytes 4 and
     * 5 decoded as a short.
     */
    public void readENCStatus(WpCBBaseDeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onMBDataReadResult(18, -1, new byte[]{});
            }
            return;
        }

        wpDeviceConnection.wpReadAsync(new Runnable() {
            @Override
            public void run() {
                int command = 27;
                int len = 1;
                byte[] pkg = new byte[64];
                pkg[0] = 0x4B;
                pkg[1] = (byte) 0x80;
                pkg[2] = (byte) command;
                pkg[3] = (byte) len;
                if (wpDeviceConnection == null) {
                    if (cb != null) {
                        cb.onReadENCData(-1, -1);
                    }
                    return;
                } else {
                    boolean isWriteSuccess = wpDeviceConnection.wpWrite(pkg, 1000);
                    if (!isWriteSuccess) {
                        if (cb != null) {
                            cb.onReadENCData(-1, -1);
                        }
                        return;
                    }
                    if (wpDeviceConnection == null) {
                        if (cb != null) {
                            cb.onReadENCData(-1, -1);
                        }
                        return;
                    }
                    byte[] data = wpDeviceConnection.wpRead(64, 1000);
                    if (data.length != 64) {
                        if (cb != null) {
                            cb.onReadENCData(1, -1);
                        }
                        return;
                    }
                    byte low = data[4];
                    byte high = data[5];
                    short shortData = WpCBBaseByteUtil.byteArrayToShort(new byte[]{low, high}, true);
                    WpCBBaseLogUtil.d(String.format("GOT ENC Status %x %x -> %d", data[4], data[5], shortData));
                    if (cb != null) {
                        cb.onReadENCData(0, shortData);
                    }
                }
            }
        });
    }

    /**
     * workMode * 256 is cast to short, and only element 1 of its byte array becomes the single
     * payload byte. The command byte is 29 and the adapter type is 15.
     */
    public void writeDACWorkMode(int workMode, WpCBBaseDeviceCallback wpCallback) {
        int command = 29;
        int len = 1;
        byte[] valueByte = WpCBBaseByteUtil.shortToByteArray((short) Math.round(workMode * ADC_BASE), true);
        byte[] pkg = new byte[64];
        pkg[0] = 0x4B;
        pkg[1] = 0x01;
        pkg[2] = (byte) command;
        pkg[3] = (byte) len;
        pkg[4] = valueByte[1];
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(15, pkg, wpCallback);
        }
    }

    /**
     * Command-29 read. Its results follow readENCStatus but arrive through onReadWorkModeData, and
     * the not-connected report uses type 15.
     */
    public void readDACWorkMode(WpCBBaseDeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onMBDataReadResult(15, -1, new byte[]{});
            }
            return;
        }

        wpDeviceConnection.wpReadAsync(new Runnable() {
            @Override
            public void run() {
                int command = 29;
                int len = 1;
                byte[] pkg = new byte[64];
                pkg[0] = 0x4B;
                pkg[1] = (byte) 0x80;
                pkg[2] = (byte) command;
                pkg[3] = (byte) len;
                if (wpDeviceConnection == null) {
                    if (cb != null) {
                        cb.onReadWorkModeData(-1, -1);

                    }
                    return;
                } else {
                    boolean isWriteSuccess = wpDeviceConnection.wpWrite(pkg, 1000);
                    if (!isWriteSuccess) {
                        if (cb != null) {
                            cb.onReadWorkModeData(-1, -1);

                        }
                        return;
                    }
                    if (wpDeviceConnection == null) {
                        if (cb != null) {
                            cb.onReadWorkModeData(-1, -1);

                        }
                        return;
                    }
                    byte[] data = wpDeviceConnection.wpRead(64, 1000);
                    if (data.length != 64) {
                        if (cb != null) {
                            cb.onReadWorkModeData(1, -1);

                        }
                        return;
                    }
                    byte low = data[4];
                    byte high = data[5];
                    short shortData = WpCBBaseByteUtil.byteArrayToShort(new byte[]{low, high}, true);
                    WpCBBaseLogUtil.d(String.format("GOT Work Mode %x %x -> %d", data[4], data[5], shortData));
                    if (cb != null) {
                        cb.onReadWorkModeData(0, shortData);
                    }
                }
            }
        });
    }

    /**
     * The length byte says 1, yet both elements of the converted short are written, element 1 to
     * byte 4 and element 0 to byte 5. The adapter type is 16.
     */
    public void writeOutputMode(int outputMode, WpCBBaseDeviceCallback wpCallback) {
        int command = 25;
        int len = 1;
        byte[] valueByte = WpCBBaseByteUtil.shortToByteArray((short) Math.round(outputMode * ADC_BASE), true);
        byte[] pkg = new byte[64];
        pkg[0] = 0x4B;
        pkg[1] = 0x01;
        pkg[2] = (byte) command;
        pkg[3] = (byte) len;
        pkg[4] = valueByte[1];
        pkg[5] = valueByte[0];
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(16, pkg, wpCallback);
        }
    }

    /**
     * Command-25 read, decoded from bytes 4 and 5 like the other mode reads and delivered through
     * onReadOutputModeData. The not-connected report uses type 16.
     */
    public void readOutputMode(WpCBBaseDeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onMBDataReadResult(16, -1, new byte[]{});
            }
            return;
        }

        wpDeviceConnection.wpReadAsync(new Runnable() {
            @Override
            public void run() {
                int command = 25;
                int len = 1;
                byte[] pkg = new byte[64];
                pkg[0] = 0x4B;
                pkg[1] = (byte) 0x80;
                pkg[2] = (byte) command;
                pkg[3] = (byte) len;
                if (wpDeviceConnection == null) {
                    if (cb != null) {
                        cb.onReadOutputModeData(-1, -1);

                    }
                    return;
                } else {
                    boolean isWriteSuccess = wpDeviceConnection.wpWrite(pkg, 1000);
                    if (!isWriteSuccess) {
                        if (cb != null) {
                            cb.onReadOutputModeData(-1, -1);

                        }
                        return;
                    }
                    if (wpDeviceConnection == null) {
                        if (cb != null) {
                            cb.onReadOutputModeData(-1, -1);

                        }
                        return;
                    }
                    byte[] data = wpDeviceConnection.wpRead(64, 1000);
                    if (data.length != 64) {
                        if (cb != null) {
                            cb.onReadOutputModeData(1, -1);

                        }
                        return;
                    }
                    byte low = data[4];
                    byte high = data[5];
                    short shortData = WpCBBaseByteUtil.byteArrayToShort(new byte[]{low, high}, true);
                    WpCBBaseLogUtil.d(String.format("GOT ENC Status %x %x -> %d", data[4], data[5], shortData));
                    if (cb != null) {
                        cb.onReadOutputModeData(0, shortData);
                    }
                }
            }
        });
    }

    /**
     * Command 17 with one payload byte, element 1 of (short) (filterMode * 256). The adapter type
     * is 19.
     */
    public void writeFilterMode(int filterMode, WpCBBaseDeviceCallback wpCallback) {
        int command = 17;
        int len = 1;
        byte[] valueByte = WpCBBaseByteUtil.shortToByteArray((short) Math.round(filterMode * ADC_BASE), true);
        byte[] pkg = new byte[64];
        pkg[0] = 0x4B;
        pkg[1] = 0x01;
        pkg[2] = (byte) command;
        pkg[3] = (byte) len;
        pkg[4] = valueByte[1];
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(19, pkg, wpCallback);
        }
    }

    /**
     * Command-17 read with the same result codes as the other mode reads, delivered through
     * onReadFilterModeData. The not-connected report uses type 19.
     */
    public void readFilterMode(WpCBBaseDeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onMBDataReadResult(19, -1, new byte[]{});
            }
            return;
        }

        wpDeviceConnection.wpReadAsync(new Runnable() {
            @Override
            public void run() {
                int command = 17;
                int len = 1;
                byte[] pkg = new byte[64];
                pkg[0] = 0x4B;
                pkg[1] = (byte) 0x80;
                pkg[2] = (byte) command;
                pkg[3] = (byte) len;
                if (wpDeviceConnection == null) {
                    if (cb != null) {
                        cb.onReadFilterModeData(-1, -1);

                    }
                    return;
                } else {
                    boolean isWriteSuccess = wpDeviceConnection.wpWrite(pkg, 1000);
                    if (!isWriteSuccess) {
                        if (cb != null) {
                            cb.onReadFilterModeData(-1, -1);

                        }
                        return;
                    }
                    if (wpDeviceConnection == null) {
                        if (cb != null) {
                            cb.onReadFilterModeData(-1, -1);

                        }
                        return;
                    }
                    byte[] data = wpDeviceConnection.wpRead(64, 1000);
                    if (data.length != 64) {
                        if (cb != null) {
                            cb.onReadFilterModeData(1, -1);

                        }
                        return;
                    }
                    byte low = data[4];
                    byte high = data[5];
                    short shortData = WpCBBaseByteUtil.byteArrayToShort(new byte[]{low, high}, true);
                    WpCBBaseLogUtil.d(String.format("GOT ENC Status %x %x -> %d", data[4], data[5], shortData));
                    if (cb != null) {
                        cb.onReadFilterModeData(0, shortData);
                    }
                }
            }
        });
    }

    // A positive value attenuates the left channel, a negative value the right channel.
    public void writeSoundControlData(int value, WpCBBaseDeviceCallback wpCallback) {
        int leftValue = 0;
        int rightValue;
        // Value 5 gives left -5 and right 0, so the left word is 0xF600 and the right 0x0000.
        // Value -3 gives right -3 (0xFA00) and left 0, and 0 sends 0x0000 to both. Magnitudes over
        // 12 fall outside the table and send 0x0000.
        if (value > 0) {
            leftValue = -Math.abs(value);
            rightValue = 0;
        } else {
            rightValue = value < 0 ? -Math.abs(value) : 0;
        }

        int leftDeviceValue = getDeviceValueFromSlider(leftValue);
        int rightDeviceValue = getDeviceValueFromSlider(rightValue);

        // Both writes share wpCallback, so it hears a result for each, and the second write is
        // started without waiting for the first.
        sendLeftChannelData(leftDeviceValue, wpCallback);
        sendRightChannelData(rightDeviceValue, wpCallback);
    }

    /**
     * Byte 4 is 0 here and 1 in sendRightChannelData. The 16-bit value goes high byte first into
     * bytes 6 and 7, so 0xF600 becomes F6 00. The adapter type is 20 here and 21 for the other
     * channel.
     */
    private void sendLeftChannelData(int deviceValue, WpCBBaseDeviceCallback wpCallback) {
        byte[] data = new byte[8];
        data[0] = 0x4B;
        data[1] = 0x01;
        data[2] = 0x16;
        data[3] = 0x04;
        data[4] = 0x00;
        data[5] = 0x00;
        data[6] = (byte) (deviceValue >> 8);
        data[7] = (byte) (deviceValue & 0xFF);

        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(20, data, wpCallback);
        }
    }

    private void sendRightChannelData(int deviceValue, WpCBBaseDeviceCallback wpCallback) {
        byte[] data = new byte[8];
        data[0] = 0x4B;
        data[1] = 0x01;
        data[2] = 0x16;
        data[3] = 0x04;
        data[4] = 0x01;
        data[5] = 0x00;
        data[6] = (byte) (deviceValue >> 8);
        data[7] = (byte) (deviceValue & 0xFF);

        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(21, data, wpCallback);
        }
    }


    /**
     * Runs on the caller's thread, calling wpWrite and wpRead directly rather than through
     * wpReadAsync, so it blocks for up to both timeouts. Results are (-1, 0) for no connection or
     * a failed request, (1, 0) for a null or non-64-byte reply, and (0, slider) on success.
     */
    public void readLeftSoundControlData(WpCBBaseDeviceCallback cb) {
        byte[] pkg = new byte[64];
        pkg[0] = 0x4B;
        pkg[1] = (byte) 0x80;
        pkg[2] = 0x16;
        pkg[3] = 0x04;
        pkg[4] = 0x00;
        pkg[5] = 0x00;

        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onReadLeftSoundTrackModeData(-1, 0);
            }
            return;
        }
        boolean isWriteSuccess = wpDeviceConnection.wpWrite(pkg, 1000);
        if (!isWriteSuccess) {
            if (cb != null) {
                cb.onReadLeftSoundTrackModeData(-1, 0);
            }
            return;
        }

        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onReadLeftSoundTrackModeData(-1, 0);
            }
            return;
        }

        byte[] data = wpDeviceConnection.wpRead(64, 1000);
        if (data != null && data.length == 64) {
            int highByte = data[6] & 0xFF;
            int lowByte = data[7] & 0xFF;
            // The value is rebuilt high byte first, matching sendLeftChannelData, so F6 00 gives
            // 62976, which maps back to slider -5.
            int deviceValue = (highByte << 8) | lowByte;

            WpCBBaseLogUtil.d("ReadLeftSoundTrack 接收数据：" + bytesToHex(data));

            int sliderPosition = getSliderValueFromDevice(deviceValue);

            if (cb != null) {
                cb.onReadLeftSoundTrackModeData(0, sliderPosition);
            }
        } else {
            if (cb != null) {
                cb.onReadLeftSoundTrackModeData(1, 0);
            }
        }
    }

    /**
     * Same as readLeftSoundControlData, but with channel byte 1 and results through
     * onReadRightSoundTrackModeData.
     */
    public void readRightSoundControlData(WpCBBaseDeviceCallback cb) {
        byte[] pkg = new byte[64];
        pkg[0] = 0x4B;
        pkg[1] = (byte) 0x80;
        pkg[2] = 0x16;
        pkg[3] = 0x04;
        pkg[4] = 0x01;
        pkg[5] = 0x00;

        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onReadRightSoundTrackModeData(-1, 0);
            }
            return;
        }
        boolean isWriteSuccess = wpDeviceConnection.wpWrite(pkg, 1000);
        if (!isWriteSuccess) {
            if (cb != null) {
                cb.onReadRightSoundTrackModeData(-1, 0);
            }
            return;
        }

        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onReadRightSoundTrackModeData(-1, 0);
            }
            return;
        }

        byte[] data = wpDeviceConnection.wpRead(64, 1000);
        if (data != null && data.length == 64) {
            int highByte = data[6] & 0xFF;
            int lowByte = data[7] & 0xFF;
            int deviceValue = (highByte << 8) | lowByte;

            WpCBBaseLogUtil.d("ReadRightSoundTrack 接收数据：" + bytesToHex(data));

            int sliderPosition = getSliderValueFromDevice(deviceValue);

            if (cb != null) {
                cb.onReadRightSoundTrackModeData(0, sliderPosition);
            }
        } else {
            if (cb != null) {
                cb.onReadRightSoundTrackModeData(1, 0);
            }
        }
    }

    /**
     * Each byte becomes two uppercase hex digits and a space, and trim drops the final space, so
     * {0x4B, (byte) 0x80} gives 4B 80. Negative bytes print as their unsigned value.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }


    /**
     * Command 23 with len 1, but no payload byte is set, so byte 4 stays 0. The adapter gets 99.
     */
    public void clearDeviceData(WpCBBaseDeviceCallback wpCallback) {
        int command = 23;
        int len = 1;

        byte[] pkg = new byte[64];
        pkg[0] = 0x4B;
        pkg[1] = 0x01;
        pkg[2] = (byte) command;
        pkg[3] = (byte) len;

        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(99, pkg, wpCallback);
        }
    }

    /**
     * A level outside 0 to 9 returns before anything is built, and wpCallback is never called.
     * Otherwise command 0x26 carries the enable flag in byte 4 and the level in byte 5, with
     * adapter type 38, which equals 0x26.
     */
    public void writeReverbSettings(boolean enabled, int level, WpCBBaseDeviceCallback wpCallback) {
        if (level < 0 || level > 9) {
            return;
        }

        int command = 0x26;
        int len = 2;

        byte[] pkg = new byte[64];

        pkg[0] = 0x4B;
        pkg[1] = 0x01;
        pkg[2] = (byte) command;
        pkg[3] = (byte) len;
        pkg[4] = (byte) (enabled ? 0x01 : 0x00);
        pkg[5] = (byte) level;

        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(38, pkg, wpCallback);
        }
    }

    /**
     * Results come through onReverbSettingsResult: -1 when not connected before submitting, 1 for
     * a failed request or a reply under 6 bytes, and 0 on success. Enabled means byte 4 equals 1,
     * and byte 5 is read unsigned as the level.
     */
    public void readReverbSettings(WpCBBaseDeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onReverbSettingsResult(-1, false, 0);
            }
            return;
        }

        wpDeviceConnection.wpReadAsync(new Runnable() {
            @Override
            public void run() {
                final int command = 0x26;
                final int len = 2;

                byte[] pkg = new byte[64];
                pkg[0] = 0x4B;
                pkg[1] = (byte) 0x80;
                pkg[2] = (byte) command;
                pkg[3] = (byte) len;

                boolean result = wpDeviceConnection.wpWrite(pkg, 1000);
                if (!result) {
                    if (cb != null) {
                        cb.onReverbSettingsResult(1, false, 0);
                    }
                    return;
                }

                byte[] data = wpDeviceConnection.wpRead(64, 1000);
                if (data != null && data.length >= 6) {
                    boolean reverbEnabled = (data[4] == 0x01);
                    int reverbLevel = data[5] & 0xFF;

                    if (cb != null) {
                        cb.onReverbSettingsResult(0, reverbEnabled, reverbLevel);
                    }
                } else {
                    if (cb != null) {
                        cb.onReverbSettingsResult(1, false, 0);
                    }
                }
            }
        });
    }

    /**
     * Command 0x22 (34) with one flag byte. 34 is also the adapter type.
     */
    public void write3DModeSwitch(boolean mode3D, WpCBBaseDeviceCallback wpCallback) {
        int command = 0x22;
        int len = 1;

        byte[] pkg = new byte[64];
        pkg[0] = 0x4B;
        pkg[1] = 0x01;
        pkg[2] = (byte) command;
        pkg[3] = (byte) len;
        pkg[4] = (byte) (mode3D ? 0x01 : 0x00);

        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(34, pkg, wpCallback);
        }
    }

    /**
     * The reply needs at least 5 bytes, and enabled is true only when byte 4 is exactly 1. Status
     * 1 covers both a failed request and a short reply.
     */
    public void read3DModeSwitch(WpCBBaseDeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.on3DModeSwitchResult(-1, false);
            }
            return;
        }

        wpDeviceConnection.wpReadAsync(new Runnable() {
            @Override
            public void run() {
                final int command = 0x22;
                final int len = 1;

                byte[] pkg = new byte[64];
                pkg[0] = 0x4B;
                pkg[1] = (byte) 0x80;
                pkg[2] = (byte) command;
                pkg[3] = (byte) len;

                boolean result = wpDeviceConnection.wpWrite(pkg, 1000);
                if (!result) {
                    if (cb != null) {
                        cb.on3DModeSwitchResult(1, false);
                    }
                    return;
                }

                byte[] data = wpDeviceConnection.wpRead(64, 1000);
                if (data != null && data.length >= 5) {
                    boolean mode3DEnabled = (data[4] == 0x01);

                    if (cb != null) {
                        cb.on3DModeSwitchResult(0, mode3DEnabled);
                    }
                } else {
                    if (cb != null) {
                        cb.on3DModeSwitchResult(1, false);
                    }
                }
            }
        });
    }

    /**
     * modeType must be 0, 1 or 2, or the call returns without a callback. The later bounds check
     * only picks the log name, and at that point it always passes.
     */
    public void write3DModeType(int modeType, WpCBBaseDeviceCallback wpCallback) {
        if (modeType < 0 || modeType > 2) {
            return;
        }

        int command = 0x23;
        int len = 1;

        byte[] pkg = new byte[64];
        pkg[0] = 0x4B;
        pkg[1] = 0x01;
        pkg[2] = (byte) command;
        pkg[3] = (byte) len;
        pkg[4] = (byte) modeType;

        String modeTypeName = "未知";
        String[] modeNames = {"GAME", "MUSIC", "MOVIE"};
        if (modeType >= 0 && modeType < modeNames.length) {
            modeTypeName = modeNames[modeType];
        }
        WpCBBaseLogUtil.d("========== 3D模式类型设置(写) ==========");
        WpCBBaseLogUtil.d("指令码: 0x" + String.format("%02X", command) + " (标准0x23)");
        WpCBBaseLogUtil.d("模式类型: " + modeType + " (" + modeTypeName + ")");
        WpCBBaseLogUtil.d("完整指令数据(前5字节): " + WpCBBaseHexUtil.byteArrayToHexString(Arrays.copyOf(pkg, 5)));
        WpCBBaseLogUtil.d("========================================");

        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(35, pkg, wpCallback);
        }
    }

    /**
     * Byte 4, read unsigned, is returned as it is, so a value above 2 reaches the callback
     * unchanged and only logs the unknown name.
     */
    public void read3DModeType(WpCBBaseDeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.on3DModeTypeResult(-1, 0);
            }
            return;
        }

        wpDeviceConnection.wpReadAsync(new Runnable() {
            @Override
            public void run() {
                final int command = 0x23;
                final int len = 1;

                byte[] pkg = new byte[64];
                pkg[0] = 0x4B;
                pkg[1] = (byte) 0x80;
                pkg[2] = (byte) command;
                pkg[3] = (byte) len;

                WpCBBaseLogUtil.d("========== 3D模式类型读取(读) ==========");
                WpCBBaseLogUtil.d("指令码: 0x" + String.format("%02X", command) + " (标准0x23)");
                WpCBBaseLogUtil.d("完整指令数据(前4字节): " + WpCBBaseHexUtil.byteArrayToHexString(Arrays.copyOf(pkg, 4)));
                WpCBBaseLogUtil.d("========================================");

                boolean result = wpDeviceConnection.wpWrite(pkg, 1000);
                if (!result) {
                    WpCBBaseLogUtil.e("read3DModeType - 写入指令失败");
                    if (cb != null) {
                        cb.on3DModeTypeResult(1, 0);
                    }
                    return;
                }

                byte[] data = wpDeviceConnection.wpRead(64, 1000);
                if (data != null && data.length >= 5) {
                    int modeType = data[4] & 0xFF;

                    String[] modeNames = {"GAME", "MUSIC", "MOVIE"};
                    String modeTypeName = "未知";
                    if (modeType >= 0 && modeType < modeNames.length) {
                        modeTypeName = modeNames[modeType];
                    }
                    WpCBBaseLogUtil.d("read3DModeType - 读取成功，模式类型: " + modeType + " (" + modeTypeName + ")");
                    WpCBBaseLogUtil.d("返回数据(前5字节): " + WpCBBaseHexUtil.byteArrayToHexString(Arrays.copyOf(data, 5)));

                    if (cb != null) {
                        cb.on3DModeTypeResult(0, modeType);
                    }
                } else {
                    WpCBBaseLogUtil.e("read3DModeType - 读取失败，数据为空或长度不足");
                    if (cb != null) {
                        cb.on3DModeTypeResult(1, 0);
                    }
                }
            }
        });
    }

    /**
     * Only -4 to 0 are accepted. The cast stores two's complement, so -2 goes out as 0xFE.
     */
    public void write3DModeGain(int gain, WpCBBaseDeviceCallback wpCallback) {
        if (gain < -4 || gain > 0) {
            return;
        }

        int command = 0x24;
        int len = 1;

        byte[] pkg = new byte[64];
        pkg[0] = 0x4B;
        pkg[1] = 0x01;
        pkg[2] = (byte) command;
        pkg[3] = (byte) len;
        pkg[4] = (byte) gain;

        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(36, pkg, wpCallback);
        }
    }

    public void read3DModeGain(WpCBBaseDeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.on3DModeGainResult(-1, 0);
            }
            return;
        }

        wpDeviceConnection.wpReadAsync(new Runnable() {
            @Override
            public void run() {
                final int command = 0x24;
                final int len = 1;

                byte[] pkg = new byte[64];
                pkg[0] = 0x4B;
                pkg[1] = (byte) 0x80;
                pkg[2] = (byte) command;
                pkg[3] = (byte) len;

                boolean result = wpDeviceConnection.wpWrite(pkg, 1000);
                if (!result) {
                    if (cb != null) {
                        cb.on3DModeGainResult(1, 0);
                    }
                    return;
                }

                byte[] data = wpDeviceConnection.wpRead(64, 1000);
                if (data != null && data.length >= 5) {
                    byte gainByte = data[4];
                    // Assigning the byte to an int sign-extends it, so 0xFE reads back as -2,
                    // reversing the cast in write3DModeGain.
                    int gain = gainByte;

                    if (cb != null) {
                        cb.on3DModeGainResult(0, gain);
                    }
                } else {
                    if (cb != null) {
                        cb.on3DModeGainResult(1, 0);
                    }
                }
            }
        });
    }

    /**
     * channel uses the 1 to 8 numbering and is mapped through mapUIToHardwareChannel, and angle
     * must be 0 to 359. Invalid input returns without calling wpCallback.
     */
    public void writeSoundSourcePosition(int channel, int angle, WpCBBaseDeviceCallback wpCallback) {
        if (channel < 1 || channel > 8 || angle < 0 || angle > 359) {
            return;
        }

        int hardwareChannel = mapUIToHardwareChannel(channel);

        int command = 0x25;
        int len = 3;

        byte[] pkg = new byte[64];
        pkg[0] = 0x4B;
        pkg[1] = 0x01;
        pkg[2] = (byte) command;
        pkg[3] = (byte) len;
        pkg[4] = (byte) hardwareChannel;

        // The angle goes low byte first, so 315 = 0x013B is sent as 3B 01.
        pkg[5] = (byte) (angle & 0xFF);
        pkg[6] = (byte) ((angle >> 8) & 0xFF);

        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(37, pkg, wpCallback);
        }
    }

    /**
     * An invalid channel returns without calling cb, before the connection is checked. The angle
     * is rebuilt from byte 5 (low) and byte 6 (high), mirroring the write, and mapping the
     * hardware index back yields the same channel that was passed in.
     */
    public void readSoundSourcePosition(int channel, WpCBBaseDeviceCallback cb) {
        if (channel < 1 || channel > 8) {
            return;
        }

        final int hardwareChannel = mapUIToHardwareChannel(channel);

        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onSoundPositionResult(-1, channel, 0);
            }
            return;
        }

        wpDeviceConnection.wpReadAsync(new Runnable() {
            @Override
            public void run() {
                final int command = 0x25;
                final int len = 3;

                byte[] pkg = new byte[64];
                pkg[0] = 0x4B;
                pkg[1] = (byte) 0x80;
                pkg[2] = (byte) command;
                pkg[3] = (byte) len;
                pkg[4] = (byte) hardwareChannel;

                boolean result = wpDeviceConnection.wpWrite(pkg, 1000);
                if (!result) {
                    if (cb != null) {
                        cb.onSoundPositionResult(1, channel, 0);
                    }
                    return;
                }

                byte[] data = wpDeviceConnection.wpRead(64, 1000);
                if (data != null && data.length >= 7) {
                    int lowByte = data[5] & 0xFF;
                    int highByte = data[6] & 0xFF;
                    int angle = (highByte << 8) | lowByte;

                    int uiChannel = mapHardwareToUIChannel(hardwareChannel);

                    if (cb != null) {
                        cb.onSoundPositionResult(0, uiChannel, angle);
                    }
                } else {
                    int uiChannel = mapHardwareToUIChannel(hardwareChannel);
                    if (cb != null) {
                        cb.onSoundPositionResult(1, uiChannel, 0);
                    }
                }
            }
        });
    }

    // Writes a position using the device channel index (0-7) directly.
    private void writeSoundSourcePositionDirect(int hardwareChannel, int angle, WpCBBaseDeviceCallback wpCallback) {
        // The range here is 0 to 7, since no mapping is applied.
        if (hardwareChannel < 0 || hardwareChannel > 7 || angle < 0 || angle > 359) {
            return;
        }

        int command = 0x25;
        int len = 3;

        byte[] pkg = new byte[64];
        pkg[0] = 0x4B;
        pkg[1] = 0x01;
        pkg[2] = (byte) command;
        pkg[3] = (byte) len;
        pkg[4] = (byte) hardwareChannel;

        pkg[5] = (byte) (angle & 0xFF);
        pkg[6] = (byte) ((angle >> 8) & 0xFF);

        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(37, pkg, wpCallback);
        }
    }

    // Maps UI channels 1-8 to device channels; UI channel 2 maps to device channel 0.
    private int mapUIToHardwareChannel(int uiChannel) {
        // Any value other than 1 and 3 to 8, including 2, lands on the default, but both public
        // callers check for 1 to 8 first.
        switch (uiChannel) {
            case 1: return 6;
            case 3: return 2;
            case 4: return 1;
            case 5: return 7;
            case 6: return 5;
            case 7: return 4;
            case 8: return 3;
            default: return 0;
        }
    }

    /**
     * Inverse of mapUIToHardwareChannel over hardware 0 to 7: a 1 to 8 channel mapped to hardware
     * and back returns itself, so 5 goes to 7 and back to 5. Any unlisted value, 0 included, gives
     * 2.
     */
    private int mapHardwareToUIChannel(int hardwareChannel) {
        switch (hardwareChannel) {
            case 1: return 4;
            case 2: return 3;
            case 3: return 8;
            case 4: return 7;
            case 5: return 6;
            case 6: return 1;
            case 7: return 5;
            default: return 2;
        }
    }

    /**
     * Queues twelve writes: reverb off at level 0, 3D off, 3D gain -2, 3D type 0, then one
     * position for each hardware channel 0 to 7. Each write gets the queue's shared callback, so
     * its result, whatever the status, starts the next write. wpCallback gets
     * onRestoreDefaultEffectSettingsResult(0) after the last write, or -1 if the connection is
     * gone when a step is due.
     */
    public void restoreDefaultEffectSettings(WpCBBaseDeviceCallback wpCallback) {
        RestoreDefaultSettingsQueue queue = new RestoreDefaultSettingsQueue(wpCallback);

        queue.addOperation(() -> {
            writeReverbSettings(false, 0, queue.getNextCallback());
        });

        queue.addOperation(() -> {
            write3DModeSwitch(false, queue.getNextCallback());
        });

        queue.addOperation(() -> {
            write3DModeGain(-2, queue.getNextCallback());
        });

        queue.addOperation(() -> {
            write3DModeType(0, queue.getNextCallback());
        });

        // These writes use hardware indices directly. In the 1 to 8 numbering they are channels 2,
        // 4, 3, 8, 7, 6, 1 and 5, at angles 315, 45, 0, 0, 225, 135, 270 and 90.
        queue.addOperation(() -> {
            writeSoundSourcePositionDirect(0, 315, queue.getNextCallback());
        });
        queue.addOperation(() -> {
            writeSoundSourcePositionDirect(1, 45, queue.getNextCallback());
        });
        queue.addOperation(() -> {
            writeSoundSourcePositionDirect(2, 0, queue.getNextCallback());
        });
        queue.addOperation(() -> {
            writeSoundSourcePositionDirect(3, 0, queue.getNextCallback());
        });
        queue.addOperation(() -> {
            writeSoundSourcePositionDirect(4, 225, queue.getNextCallback());
        });
        queue.addOperation(() -> {
            writeSoundSourcePositionDirect(5, 135, queue.getNextCallback());
        });
        queue.addOperation(() -> {
            writeSoundSourcePositionDirect(6, 270, queue.getNextCallback());
        });
        queue.addOperation(() -> {
            writeSoundSourcePositionDirect(7, 90, queue.getNextCallback());
        });

        // Nothing is sent until start, so all twelve operations are queued before the first write
        // goes out.
        queue.start();
    }

    /**
     * Negative positions step down from 0xFE00 by 0x200 per unit, so -n gives 0x10000 - 512n,
     * which as a signed 16-bit value is -512n; -12 gives 0xE800. Positive positions use the listed
     * values 4170 to 4273. Anything outside -12 to 12 gives 0, the same as position 0.
     */
    public static int getDeviceValueFromSlider(int sliderValue) {
        switch (sliderValue) {
            case -12: return 0xE800;
            case -11: return 0xEA00;
            case -10: return 0xEC00;
            case -9: return 0xEE00;
            case -8: return 0xF000;
            case -7: return 0xF200;
            case -6: return 0xF400;
            case -5: return 0xF600;
            case -4: return 0xF800;
            case -3: return 0xFA00;
            case -2: return 0xFC00;
            case -1: return 0xFE00;
            case 0: return 0x0000;
            case 1: return 4170;
            case 2: return 4180;
            case 3: return 4189;
            case 4: return 4198;
            case 5: return 4208;
            case 6: return 4217;
            case 7: return 4226;
            case 8: return 4236;
            case 9: return 4245;
            case 10: return 4254;
            case 11: return 4264;
            case 12: return 4273;
            default: return 0x0000;
        }
    }

    /**
     * Reverses getDeviceValueFromSlider. A negative input is masked to 16 bits first, so a
     * sign-extended short still matches: -512 becomes 65024 and gives -1. Any value not in the
     * table, 0 included, returns 0.
     */
    public static int getSliderValueFromDevice(int deviceValue) {
        int compareValue = deviceValue < 0 ? (deviceValue & 0xFFFF) : deviceValue;

        switch (compareValue) {

            case 65024: return -1;
            case 64512: return -2;
            case 64000: return -3;
            case 63488: return -4;
            case 62976: return -5;
            case 62464: return -6;
            case 61952: return -7;
            case 61440: return -8;
            case 60928: return -9;
            case 60416: return -10;
            case 59904: return -11;
            case 59392: return -12;

            case 4170: return 1;
            case 4180: return 2;
            case 4189: return 3;
            case 4198: return 4;
            case 4208: return 5;
            case 4217: return 6;
            case 4226: return 7;
            case 4236: return 8;
            case 4245: return 9;
            case 4254: return 10;
            case 4264: return 11;
            case 4273: return 12;

            default: return 0;
        }
    }

    private void printFormatEQData(byte[] eq2) {
    }

    // Runs the restore operations one after another, each started by the previous one's callback.
    private class RestoreDefaultSettingsQueue {
        /**
         * Operations run in the order they were added.
         */
        private final Queue<Runnable> operationQueue = new LinkedList<>();
        private final WpCBBaseDeviceCallback finalCallback;
        private int operationCount;
        private int totalOperations;
        /**
         * Set by start and cleared when the queue drains or is aborted. It stops a second start
         * from running a step twice and lets the empty-queue branch report success only once.
         */
        private boolean isExecuting = false;

        public RestoreDefaultSettingsQueue(WpCBBaseDeviceCallback finalCallback) {
            this.finalCallback = finalCallback;
            this.operationCount = 0;
            this.totalOperations = 12;
        }

        public void addOperation(Runnable operation) {
            operationQueue.offer(operation);
        }

        /**
         * Returns the same operationCallback every time, so any result delivered to it advances
         * this queue; it should not be handed to unrelated calls.
         */
        public WpCBBaseDeviceCallback getNextCallback() {
            return operationCallback;
        }

        public void start() {
            if (!isExecuting) {
                isExecuting = true;
                executeNext();
            }
        }

        /**
         * Called once from start and then from operationCallback after each result. The connection
         * is checked first, so a lost connection with steps left clears them and reports -1
         * instead of running a write that would return without ever calling back.
         */
        private void executeNext() {
            if (!operationQueue.isEmpty() && wpDeviceConnection == null) {
                operationQueue.clear();
                isExecuting = false;
                if (finalCallback != null) {
                    finalCallback.onRestoreDefaultEffectSettingsResult(-1);
                }
                return;
            }
            if (!operationQueue.isEmpty()) {
                Runnable operation = operationQueue.poll();
                operationCount++;
                if (operation != null) {
                    // The write finishes later through operationCallback, which calls executeNext
                    // again, so this method never loops.
                    operation.run();
                }
            } else {
                // Reached after the last operation reports. The report is 0 even if single writes
                // returned a failure status, because those statuses are never examined.
                if (isExecuting) {
                    isExecuting = false;
                    if (finalCallback != null) {
                        reportSuccess();
                    }
                }
            }
        }

        private void reportSuccess() {
            if (finalCallback != null) {
                finalCallback.onRestoreDefaultEffectSettingsResult(0);
            }
        }

        /**
         * Each method ignores its arguments and only advances the queue. The queued writes reach
         * it through wpWriteAsyncAdapter as onMBDataWriteResult or onMBDataReadResult.
         */
        private final WpCBBaseDeviceCallback operationCallback = new WpCBBaseDeviceCallback() {
            @Override
            public void onMBDataWriteResult(int type, int status) {
                executeNext();
            }

            @Override
            public void onMBDataReadResult(int type, int status, byte[] data) {
                executeNext();
            }

            @Override
            public void onReadADCData(int status, int adc) {
                executeNext();
            }

            @Override
            public void onReadDACData(int status, int dac) {
                executeNext();
            }

            @Override
            public void onWriteENCData(int status, int enc) {
                executeNext();
            }

            @Override
            public void onReadENCData(int status, int enc) {
                executeNext();
            }

            @Override
            public void onWriteWorkModeData(int status, int work_mode) {
                executeNext();
            }

            @Override
            public void onReadWorkModeData(int status, int work_mode) {
                executeNext();
            }

            @Override
            public void onWriteOutputModeData(int status, int output_mode) {
                executeNext();
            }

            @Override
            public void onReadOutputModeData(int status, int output_mode) {
                executeNext();
            }

            @Override
            public void onWriteFilterModeData(int status, int filter_mode) {
                executeNext();
            }

            @Override
            public void onReadFilterModeData(int status, int filter_mode) {
                executeNext();
            }

            @Override
            public void onWriteLeftSoundTrackModeData(int status, int sound_track) {
                executeNext();
            }

            @Override
            public void onReadLeftSoundTrackModeData(int status, int sound_track) {
                executeNext();
            }

            @Override
            public void onWriteRightSoundTrackModeData(int status, int sound_track) {
                executeNext();
            }

            @Override
            public void onReadRightSoundTrackModeData(int status, int sound_track) {
                executeNext();
            }

            @Override
            public void onWriteSoundTrackModeData(int status, int sound_track) {
                executeNext();
            }

            @Override
            public void onReadSoundTrackModeData(int status, int sound_track_mode, int left_sound_mode, int right_sound_mode) {
                executeNext();
            }

            @Override
            public void onReverbSwitchResult(int status, boolean enabled) {
                executeNext();
            }

            @Override
            public void onReverbLevelResult(int status, int level) {
                executeNext();
            }

            @Override
            public void onReverbSettingsResult(int status, boolean enabled, int level) {
                executeNext();
            }

            @Override
            public void on3DModeSwitchResult(int status, boolean enabled) {
                executeNext();
            }

            @Override
            public void on3DModeTypeResult(int status, int type) {
                executeNext();
            }

            @Override
            public void on3DModeGainResult(int status, int gain) {
                executeNext();
            }

            @Override
            public void onSoundPositionResult(int status, int channel, int angle) {
                executeNext();
            }

            @Override
            public void onRestoreDefaultEffectSettingsResult(int status) {
                executeNext();
            }
        };

    }
}
