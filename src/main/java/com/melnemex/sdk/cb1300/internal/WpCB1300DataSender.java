/*
 * Builds command frames for an audio device and sends them over one shared WpDeviceConnection. The
 * frames cover EQ filter coefficients with their parameters, input and output offsets, work,
 * output and filter modes, left/right attenuation, reverb, 3D effect settings and sound-source
 * angles. Every frame starts with 0x4b, then 0x01 for a write or 0x80 for a read request, then a
 * command byte and a length byte, with the payload from byte 4; most frames are 64 bytes. Writes
 * go through wpWriteAsyncAdapter, which forwards the connection's results to the caller's
 * callback. Most reads hand a Runnable to wpReadAsync that writes the request, asks for a 64-byte
 * reply and decodes it; the left/right reads do the same on the caller's thread.
 * initWpDeviceConnection must run before anything is sent, and restoreDefaultEffectSettings chains
 * twelve writes, each started from the previous one's callback.
 */
package com.melnemex.sdk.cb1300.internal;

import com.melnemex.sdk.cb1300.WpCB1300DeviceCallback;
import com.melnemex.sdk.common.WpDeviceConnection;
import com.melnemex.sdk.common.WpWriteCallback;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 设备数据发送器
 */
public class WpCB1300DataSender {
    /**
     * The one shared instance, created lazily by getInstance. It is volatile so that
     * double-checked locking publishes a fully constructed object to threads that skip the lock.
     */
    private volatile static WpCB1300DataSender instance;
    /**
     * The link every frame goes through. It is null until initWpDeviceConnection runs and again
     * after wpClearConnection. In that state most write methods skip sending without calling back,
     * while read methods and a few writes report status -1 to the callback.
     */
    protected WpDeviceConnection wpDeviceConnection;

    /**
     * Fixed-point scale with eight fractional bits, used for EQ Q values and the offset and mode
     * writes. For example, 1.5 becomes 384 and -3.25 becomes -832.
     */
    public static final int ADC_BASE = 256;
    /**
     * Same factor as ADC_BASE, used for EQ gain and the DAC-side values; readDACOffset divides by
     * it to undo the scaling.
     */
    public static final int DAC_BASE = 256;

    /**
     * The first null test avoids taking the lock once the instance exists. The second test, inside
     * the lock, stops two threads that both saw null from each building an instance.
     */
    public static WpCB1300DataSender getInstance() {
        if (instance == null) {
            synchronized (WpCB1300DataSender.class) {
                if (instance == null) {
                    instance = new WpCB1300DataSender();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the connection for every later call. This includes runnables already queued through
     * wpReadAsync, because each of them reads the field when it runs, not when it was queued.
     */
    public void initWpDeviceConnection(WpDeviceConnection wpDeviceConnection) {
        this.wpDeviceConnection = wpDeviceConnection;
    }

    /**
     * After this, new calls take their null branches. A runnable that copied the field into a
     * local keeps using the old connection. One that re-reads the field between its write and read
     * stops and reports -1.
     */
    public void wpClearConnection() {
        wpDeviceConnection = null;
    }

    /**
     * Adapts a connection write to the device callback: write results go to onMBDataWriteResult
     * and read results to onMBDataReadResult, each with the code the connection passes back. A
     * null callback simply drops the results. With no connection nothing is sent and the callback
     * is never called.
     */
    private void wpWriteAsyncAdapter(final int cmd, byte[] cmdContent, final WpCB1300DeviceCallback wpCallback) {
        if (wpDeviceConnection == null) {
            return;
        }
        wpDeviceConnection.wpWriteAsync(cmd, cmdContent, new WpWriteCallback() {
            @Override
            public void wpOnWriteResult(int writeCmd, int result) {
                if (wpCallback != null) wpCallback.onMBDataWriteResult(writeCmd, result);
            }

            @Override
            public void wpOnReadResult(int readCmd, int result, byte[] data) {
                if (wpCallback != null) wpCallback.onMBDataReadResult(readCmd, result, data);
            }
        });
    }

    /**
     * Builds the DAC-side EQ frame (command byte 0x09) for one filter slot. Bytes 0-3 are the
     * header, byte 5 is the filter index, and the coefficients start at byte 8. Bytes 28-33 hold
     * frequency, Q and gain as two bytes each, and bytes 34-36 hold type, offset and selected
     * index. Coefficient bytes past 20 would be overwritten at byte 28, and more than 56 throw
     * ArrayIndexOutOfBoundsException.
     */
    private void doUpdateEQData(int filterIndex, int freq, double gain, double q, int filterType, int offset, int selectedIdx, byte[] coef, WpCB1300DeviceCallback wpCallback) {
        byte[] cmdContent = new byte[64];
        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x09;  // updateEQData 使用 0x09
        // The length counts only the coefficients plus the four bytes before them. A 20-byte
        // coefficient array gives 24 (0x18), and the fixed fields after the coefficients are not
        // counted.
        cmdContent[3] = (byte) (coef.length + 4);
        cmdContent[4] = (byte) 0x00;
        // Only the low eight bits of the index survive, so 257 would go out as 1.
        cmdContent[5] = (byte) (filterIndex & 0xFF);
        cmdContent[6] = (byte) 0x00;
        cmdContent[7] = (byte) 0x00;
        for (int j = 0; j < coef.length; j++) {
            cmdContent[8 + j] = coef[j];
        }
        // Q and gain are sent in 8.8 fixed point. Q 0.707 becomes round(180.99) = 181 and gain
        // -3.5 becomes -896. Only two bytes of each are sent below, so values needing more than 16
        // bits lose their upper bits.
        int qFixed = (int) Math.round(q * ADC_BASE);
        int gainFixed = (int) Math.round(gain * DAC_BASE);
        // Frequency, Q and gain each go out as the two bytes that WpCB1300HexUtil.intToByte
        // selects with indices 0 and 1.
        cmdContent[28] = WpCB1300HexUtil.intToByte(freq, 0);
        cmdContent[29] = WpCB1300HexUtil.intToByte(freq, 1);
        cmdContent[30] = WpCB1300HexUtil.intToByte(qFixed, 0);
        cmdContent[31] = WpCB1300HexUtil.intToByte(qFixed, 1);
        cmdContent[32] = WpCB1300HexUtil.intToByte(gainFixed, 0);
        cmdContent[33] = WpCB1300HexUtil.intToByte(gainFixed, 1);
        // The casts keep only the low byte of filterType, offset and selectedIdx.
        cmdContent[34] = (byte) filterType;
        cmdContent[35] = (byte) offset;
        cmdContent[36] = (byte) selectedIdx;
        printFormatEQData(cmdContent);
        if (wpDeviceConnection != null) {
            // 9 is the code handed to wpWriteAsync for this frame. readEQData reports its reads
            // under the same code, so callers can pair writes and reads by it.
            wpWriteAsyncAdapter(9, cmdContent, wpCallback);
        }
    }
    
    /**
     * 更新ADC EQ数据 - 内部方法
     */
    protected void doUpdateAdcEQData(int filterIndex, int freq, double gain, double q, int filterType, int offset, int selectedIdx, byte[] coef, WpCB1300DeviceCallback wpCallback) {
        // Uses the same frame layout as doUpdateEQData, but with command byte 0xda and adapter
        // code 26. It also logs the parameters and the header before filling the rest of the
        // frame.
        byte[] cmdContent = new byte[64];
        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0xda;  // ADC EQ对应命令值为0xda
        cmdContent[3] = (byte) (coef.length + 4);
        
        // 记录实际使用的CMD值和对应的十六进制表示（测试区分）
        WpCB1300LogUtil.d("========== ADC EQ数据下发 ==========");
        WpCB1300LogUtil.d("指令码: 0x" + String.format("%02X", 0xda) + " (CB1300使用0xDA)");
        WpCB1300LogUtil.d("FilterIdx: " + filterIndex + ", Freq: " + freq + "Hz, Gain: " + gain + "dB, Q: " + q);
        WpCB1300LogUtil.d("FilterType: " + filterType + ", Offset: " + offset + ", SelectedIdx: " + selectedIdx);
        
        // These dumps run before bytes 4 onward are written, so they show the four header bytes
        // followed by zeros.
        WpCB1300LogUtil.d("指令头(前8字节): " +
            WpCB1300HexUtil.byteArrayToHexString(Arrays.copyOf(cmdContent, 8)));
        WpCB1300LogUtil.d("完整指令数据(前37字节): " +
            WpCB1300HexUtil.byteArrayToHexString(Arrays.copyOf(cmdContent, 37)));
        WpCB1300LogUtil.d("====================================");
        
        cmdContent[4] = (byte) 0x00;
        cmdContent[5] = (byte) (filterIndex & 0xFF);
        cmdContent[6] = (byte) 0x00;
        cmdContent[7] = (byte) 0x00;
        for (int j = 0; j < coef.length; j++) {
            cmdContent[8 + j] = coef[j];
        }
        int qFixed = (int) Math.round(q * ADC_BASE);
        int gainFixed = (int) Math.round(gain * DAC_BASE);
        cmdContent[28] = WpCB1300HexUtil.intToByte(freq, 0);
        cmdContent[29] = WpCB1300HexUtil.intToByte(freq, 1);
        cmdContent[30] = WpCB1300HexUtil.intToByte(qFixed, 0);
        cmdContent[31] = WpCB1300HexUtil.intToByte(qFixed, 1);
        cmdContent[32] = WpCB1300HexUtil.intToByte(gainFixed, 0);
        cmdContent[33] = WpCB1300HexUtil.intToByte(gainFixed, 1);
        cmdContent[34] = (byte) filterType;
        cmdContent[35] = (byte) offset;
        cmdContent[36] = (byte) selectedIdx;
        printFormatEQData(cmdContent);
        if (wpDeviceConnection != null) {
            // readAdcEQData reports under the same code 26, while the command byte inside the
            // frame is 0xda.
            wpWriteAsyncAdapter(26, cmdContent, wpCallback);  // 使用0xda命令发送ADC EQ数据
        }
    }

    /**
     * 量化系数
     * 
     * @param a a系数数组
     * @param b b系数数组
     * @return 5个量化后的系数（b0, b1, b2, a1*-1, a2*-1）
     */
    private int[] quantizer(double[] a, double[] b) {
        int[] aq = new int[a.length];
        int[] bq = new int[b.length];
        for (int i = 0; i < a.length; i++) {
            // 使用 1 << 30 (1073741824) 进行量化
            aq[i] = (int) Math.round(a[i] * (1 << 30));
        }
        for (int i = 0; i < b.length; i++) {
            bq[i] = (int) Math.round(b[i] * (1 << 30));
        }
        // 返回5个系数：bq[0], bq[1], bq[2], -aq[1], -aq[2]
        return new int[]{bq[0], bq[1], bq[2], aq[1] * -1, aq[2] * -1};
    }

    private byte[] computeIIRFilter(int type, int freq, double gain, double q) {
        byte[] coefBytes = new byte[20];
        double samplerate = 96000.0;
        double A = Math.sqrt(Math.pow(10, gain / 20.0));
        double W0 = 2.0 * Math.PI * freq / samplerate;
        double alpha = Math.sin(W0) / (2.0 * q);
        double b0_pass = 1 + alpha * A;
        double b1_pass = -2.0 * Math.cos(W0);
        double b2_pass = 1 - alpha * A;
        double a0_pass = 1 + alpha / A;
        double a1_pass = -2.0 * Math.cos(W0);
        double a2_pass = 1 - alpha / A;
        double[] b = new double[3];
        double[] a = new double[3];
        b[0] = b0_pass / a0_pass;
        b[1] = b1_pass / a0_pass;
        b[2] = b2_pass / a0_pass;
        a[0] = 1.0;
        a[1] = a1_pass / a0_pass;
        a[2] = a2_pass / a0_pass;
        int[] result = quantizer(a, b);
        int index = 0;
        for (int value : result) {
            coefBytes[index] = (byte) (value & 0xFF);
            coefBytes[index + 1] = (byte) ((value >> 8) & 0xFF);
            coefBytes[index + 2] = (byte) ((value >> 16) & 0xFF);
            coefBytes[index + 3] = (byte) ((value >> 24) & 0xFF);
            index += 4;
        }
        return coefBytes;
    }

    /**
     * Maps the filter type to a coefficient routine in WpCB1300EQFilter: 1 low shelf, 2 peak, 3
     * high shelf, 4 low pass, 5 high pass. Any other value, including 0 or a negative, falls back
     * to peak. It is static and needs no connection. Its parameter order is freq, q, gain, while
     * the update methods take gain before q.
     */
    public static byte[] computeFilter(int type, double freq, double q, double gain) {
        byte[] result;
        WpCB1300LogUtil.d("EQTest type=" + type + " freq=" + freq + " q=" + q + " gain=" + gain);
        switch (type) {
            case 1:
                result = WpCB1300EQFilter.computeLowshelf(freq, q, gain);
                break;
            case 2:
                result = WpCB1300EQFilter.computePeak(freq, q, gain);
                break;
            case 3:
                result = WpCB1300EQFilter.computeHighshelf(freq, q, gain);
                break;
            case 4:
                result = WpCB1300EQFilter.computeLowpass(freq, q, gain);
                break;
            case 5:
                result = WpCB1300EQFilter.computeHighpass(freq, q, gain);
                break;
            default:
                result = WpCB1300EQFilter.computePeak(freq, q, gain);
                break;
        }
        WpCB1300LogUtil.d("EQTest Result: " + Arrays.toString(result));
        return result;
    }

    /**
     * Computes the coefficients first, then sends them together with the raw frequency, gain and Q
     * they came from, so the device receives both. The int frequency widens to double for the
     * coefficient routine.
     */
    public void updateEQData(int filterIndex, int freq, double gain, double q, int filterType, int offset, int selectedIdx, WpCB1300DeviceCallback wpCallback) {
        byte[] coef = computeFilter(filterType, freq, q, gain);
        doUpdateEQData(filterIndex, freq, gain, q, filterType, offset, selectedIdx, coef, wpCallback);
    }
    
    /**
     * 更新ADC EQ数据
     * @param filterIndex 滤波器索引
     * @param freq 频率
     * @param gain 增益
     * @param q Q值
     * @param filterType 滤波器类型
     * @param offset 偏移
     * @param selectedIdx 选中索引
     * @param wpCallback 回调
     */
    public void updateAdcEQData(int filterIndex, int freq, double gain, double q, int filterType, int offset, int selectedIdx, WpCB1300DeviceCallback wpCallback) {
        // Follows the same coefficient path as updateEQData; only the frame's command byte and the
        // adapter code differ.
        byte[] coef = computeFilter(filterType, freq, q, gain);
        doUpdateAdcEQData(filterIndex, freq, gain, q, filterType, offset, selectedIdx, coef, wpCallback);
    }

    /**
     * Applies filter slot 0.
     */
    public void updateEQ2Register(WpCB1300DeviceCallback wpCallback) {
        updateEQ2Register(0, wpCallback);
    }
    
    /**
     * 通知设备应用EQ配置
     * @param filterId 滤波器ID
     * @param wpCallback 回调
     */
    public void updateEQ2Register(int filterId, WpCB1300DeviceCallback wpCallback) {
        // Sends command 0x0a with a four-byte payload: filterId, a zero byte and two 0xFF bytes.
        // Unlike saveEQ2Flash, a missing connection is not reported here; the call returns without
        // any callback.
        byte[] cmdContent = new byte[64];
        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x0a;  // 0x0a is the command code for updateEQ2Register
        cmdContent[3] = (byte) 0x04;
        cmdContent[4] = (byte) (filterId & 0xFF);
        cmdContent[5] = (byte) 0x00;
        cmdContent[6] = (byte) 0xFF;
        cmdContent[7] = (byte) 0xFF;
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(10, cmdContent, wpCallback);
        }
    }
    
    /**
     * 更新ADC EQ2寄存器（滤波器ID 0）
     * @param wpCallback 回调
     */
    public void updateAdcEQ2Register(WpCB1300DeviceCallback wpCallback) {
        // The ADC apply calls reuse the DAC command through updateEQ2Register, so both sides send
        // an identical frame. This overload targets filter 0.
        updateAdcEQ2Register(0, wpCallback);
    }
    
    /**
     * 支持按指定滤波器ID更新ADC EQ2寄存器
     * @param filterId 滤波器ID
     * @param wpCallback 回调
     */
    public void updateAdcEQ2Register(int filterId, WpCB1300DeviceCallback wpCallback) {
        // 使用与DAC EQ相同的命令码0x0a
        updateEQ2Register(filterId, wpCallback);
    }

    /**
     * Saves filter slot 0.
     */
    public void saveEQ2Flash(WpCB1300DeviceCallback wpCallback) {
        saveEQ2Flash(0, wpCallback);
    }
    
    /**
     * 保存EQ配置到Flash
     * @param filterId 滤波器ID
     * @param wpCallback 回调
     */
    public void saveEQ2Flash(int filterId, WpCB1300DeviceCallback wpCallback) {
        // Without a connection the failure is reported at once, on the calling thread, as write
        // code 1 with status -1. That is the same code the real write below uses.
        if (wpDeviceConnection == null) {
            if (wpCallback != null) wpCallback.onMBDataWriteResult(1, -1);

        } else {
            byte[] cmdContent = new byte[64];
            cmdContent[0] = (byte) 0x4b;
            cmdContent[1] = (byte) 0x01;
            // Command 0x01 with a one-byte payload holding the low byte of filterId.
            cmdContent[2] = (byte) 0x01;
            cmdContent[3] = (byte) 0x01;
            cmdContent[4] = (byte) (filterId & 0xff);

            if (wpDeviceConnection != null) {
                wpWriteAsyncAdapter(1, cmdContent, wpCallback);
            }
        }
    }
    
    /**
     * 保存ADC EQ配置到Flash（滤波器ID 0）
     * @param wpCallback 回调
     */
    public void saveAdcEQ2Flash(WpCB1300DeviceCallback wpCallback) {
        // Delegates to the same flash-save command for filter 0; no separate ADC frame exists.
        saveAdcEQ2Flash(0, wpCallback);
    }
    
    /**
     * 保存ADC EQ配置到Flash
     * @param filterId 滤波器ID
     * @param wpCallback 回调
     */
    public void saveAdcEQ2Flash(int filterId, WpCB1300DeviceCallback wpCallback) {
        // 使用与DAC EQ相同的命令码0x01
        saveEQ2Flash(filterId, wpCallback);
    }

    /**
     * Sends command 0x05 with a fixed payload byte of 0x04 and takes no filter argument. A missing
     * connection is reported as code 5 with status -1.
     */
    public void resetEQ2Default(WpCB1300DeviceCallback wpCallback) {
        if (wpDeviceConnection == null) {
            if (wpCallback != null) wpCallback.onMBDataWriteResult(5, -1);
        } else {
            byte[] cmdContent = new byte[64];
            cmdContent[0] = (byte) 0x4b;
            cmdContent[1] = (byte) 0x01;
            cmdContent[2] = (byte) 0x05;
            cmdContent[3] = (byte) 0x01;
            // The payload is fixed at 0x04, so resetAdcEQ2Default, which delegates here, sends
            // exactly the same frame.
            cmdContent[4] = (byte) 0x04;

            if (wpDeviceConnection != null) {
                wpWriteAsyncAdapter(5, cmdContent, wpCallback);
            }
        }
    }
    
    /**
     * 重置ADC EQ配置为默认值
     * @param wpCallback 回调
     */
    public void resetAdcEQ2Default(WpCB1300DeviceCallback wpCallback) {
        // 使用与DAC EQ相同的命令码0x05
        resetEQ2Default(wpCallback);
    }

    /**
     * 向设备发起对于输入音量的调整
     *
     * @param volume
     */
    public void updateADCOffset(float volume, WpCB1300DeviceCallback wpCallback) {
        // Scales the float volume by 256 and rounds it: -6.5 becomes -1664 (0xF980). The short
        // cast keeps only 16 bits, so volumes outside about -128 to just under 128 wrap around.
        // Both bytes from shortToByteArray go to bytes 4 and 5 in the order its flag selects.
        byte[] cmdContent = new byte[64];
        int volume_u16 = Math.round(volume * ADC_BASE);
        byte[] tmp = WpCB1300ByteUtil.shortToByteArray((short) volume_u16, true);
        WpCB1300LogUtil.d("设置ADC值：" + volume_u16);

        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x02;
        cmdContent[3] = (byte) 0x02;
        cmdContent[4] = tmp[0];
        cmdContent[5] = tmp[1];

        // Code 2 is also the code readADCOffset reports under.
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(2, cmdContent, wpCallback);
        }
    }

    /**
     * Reads back the input-offset frame (command 0x02) without decoding it. The work runs in the
     * Runnable given to wpReadAsync. The field is checked again before the write and before the
     * read, because the connection can be cleared in the meantime.
     */
    public void readADCOffset(final WpCB1300DeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) cb.onMBDataReadResult(2, -1, new byte[0]);
        } else {
            wpDeviceConnection.wpReadAsync(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[64];

                    buffer[0] = (byte) 0x4b;
                    // 0x80 marks a read request; write frames carry 0x01 in this byte.
                    buffer[1] = (byte) 0x80;
                    buffer[2] = (byte) 0x02;
                    buffer[3] = (byte) 0x01;
                    if (wpDeviceConnection == null) {
                        if (cb != null) cb.onMBDataReadResult(2, -1, new byte[0]);
                        return;
                    }
                    boolean write = wpDeviceConnection.wpWrite(buffer, 1000);

                    if (!write) {
                        if (cb != null) cb.onMBDataReadResult(2, -1, new byte[0]);
                    } else {
                        if (wpDeviceConnection == null) {
                            if (cb != null) cb.onMBDataReadResult(2, -1, new byte[0]);
                            return;
                        }
                        // The reply is passed on as returned, without a length check. Status 0
                        // only means the request was written; the caller decodes bytes 4 and 5
                        // itself.
                        byte[] data = wpDeviceConnection.wpRead(64, 1000);
                        if (cb != null) cb.onMBDataReadResult(2, 0, data);
                    }
                }
            });
        }
    }

    /**
     * 向设备发起对于输出的调整
     *
     * @param volume
     */
    public void updateDACOffset(int volume, WpCB1300DeviceCallback wpCallback) {

        // Multiplies the integer volume by 256: 3 becomes 768 (0x0300) and -12 becomes -3072.
        // Math.round on the int product returns it unchanged. The value fits in 16 bits for
        // volumes from -128 to 127, and the bytes go out in the same places as updateADCOffset.
        byte[] cmdContent = new byte[64];

        int value = Math.round(volume * DAC_BASE);

        byte[] tmp = WpCB1300ByteUtil.shortToByteArray((short) value, true);

        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x03;
        cmdContent[3] = (byte) 0x02;
        cmdContent[4] = tmp[0];
        cmdContent[5] = tmp[1];
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(3, cmdContent, wpCallback);
        }
    }

    /**
     * Reads the output offset and converts it back to whole units. It reports -1 for no connection
     * or a failed write, 1 for a reply that is not 64 bytes, and 0 with the value on success.
     * Before the task is queued, a missing connection is reported as -1, -1.
     */
    public void readDACOffset(final WpCB1300DeviceCallback cb) {

        if (wpDeviceConnection == null) {
            if (cb != null) cb.onReadDACData(-1, -1);
        } else {
            wpDeviceConnection.wpReadAsync(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[64];

                    buffer[0] = (byte) 0x4b;
                    buffer[1] = (byte) 0x80;
                    buffer[2] = (byte) 0x03;
                    buffer[3] = (byte) 0x01;
                    // 空指针检查，避免设备断开连接后导致的空指针异常
                    if (wpDeviceConnection == null) {
                        if (cb != null) cb.onReadDACData(-1, -1);
                        return;
                    }
                    boolean write = wpDeviceConnection.wpWrite(buffer, 1000);

                    if (!write) {
                        if (cb != null) cb.onReadDACData(-1, -1);
                        return;
                    }

                    // 再次检查空指针，避免在写入过程中设备断开连接
                    if (wpDeviceConnection == null) {
                        if (cb != null) cb.onReadDACData(-1, -1);
                        return;
                    }
                    
                    byte[] rsv = wpDeviceConnection.wpRead(64, 1000);
                    if (rsv.length == 64) {
                        byte a = rsv[4];
                        byte b = rsv[5];

                        // Bytes 4 and 5 are combined with the same byte-order flag the writes use.
                        // A raw 768 gives 768 / 256 = 3. A raw 384 gives 1.5, which Math.round
                        // turns into 2, so fractional parts never reach the callback.
                        short dacValue = WpCB1300ByteUtil.byteArrayToShort(new byte[]{a, b}, true);
                        dacValue = (short) Math.round(1.0f * dacValue / DAC_BASE);
                        // With %x, a byte such as 0xF9 is printed in its unsigned form, f9, not as
                        // a negative number.
                        WpCB1300LogUtil.d(String.format("GOT DAC offset %x %x -> %d", rsv[4], rsv[5], dacValue));
                        if (cb != null) cb.onReadDACData(0, dacValue);
                    } else {
                        if (cb != null) cb.onReadDACData(1, -1);
                    }
                }
            });
        }
    }

    /**
     * 读取固件版本号，支持重试机制
     * @param maxRetries 最大尝试次数
     * @param cb 回调函数
     */
    public void readFwVersionWithRetry(final int maxRetries, final WpCB1300DeviceCallback cb) {
        // 检查设备连接是否有效
        if (wpDeviceConnection == null) {
            // Every outcome of this method is reported under code 12: -1 when the connection is
            // missing, 1 when retries run out, 0 with the reply.
            WpCB1300LogUtil.d("设备未连接，无法读取版本号");
            if (cb != null) cb.onMBDataReadResult(12, -1, new byte[0]);
            return;
        }

        // Each attempt is one task. After a failed write or an empty reply the Runnable re-queues
        // itself with wpReadAsync(this), so its retryCount field carries across attempts. With
        // maxRetries 3, attempts 1 and 2 fail and re-queue, and attempt 3 fails and reports status
        // 1. A maxRetries of 1 or less allows a single attempt.
        wpDeviceConnection.wpReadAsync(new Runnable() {
            int retryCount = 0;

            @Override
            public void run() {
                retryCount++;
                WpCB1300LogUtil.d("尝试读取固件版本，第 " + retryCount + " 次");

                byte[] buffer = new byte[64];
                buffer[0] = (byte) 0x4b;
                buffer[1] = (byte) 0x80;
                buffer[2] = (byte) 0x0c;  // 命令标识符
                // Unlike the other read requests, this one declares a payload length of zero.
                buffer[3] = (byte) 0x00;  // 长度

                // 发送请求之前再次检查设备连接状态
                if (wpDeviceConnection == null) {
                    WpCB1300LogUtil.e("WpCB1300DataSender com.melnemex.sdk.common.WpDeviceConnection is null when trying to write");
                    if (cb != null) cb.onMBDataReadResult(12, -1, new byte[0]);
                    return;
                }

                boolean write = wpDeviceConnection.wpWrite(buffer, 1000);
                
                if (!write) {
                    WpCB1300LogUtil.d("发送固件版本读取请求失败，第 " + retryCount + " 次");
                    if (retryCount < maxRetries) {
                        // 检查设备连接状态再决定是否重试
                        if (wpDeviceConnection != null) {
                            // Re-queuing the same instance, instead of looping, lets each attempt
                            // run as a separate task while the counter keeps growing.
                            wpDeviceConnection.wpReadAsync(this);
                        } else {
                            WpCB1300LogUtil.e("WpCB1300DataSender com.melnemex.sdk.common.WpDeviceConnection is null, cannot retry");
                            if (cb != null) cb.onMBDataReadResult(12, -1, new byte[0]);
                        }
                    } else {
                        WpCB1300LogUtil.d("达到最大重试次数，读取固件版本失败");
                        if (cb != null) cb.onMBDataReadResult(12, 1, new byte[0]); // 返回失败
                    }
                    return;
                }

                WpCB1300LogUtil.d("固件版本读取请求已发送，等待响应...");

                // 再次检查设备连接，以防在发送请求后连接断开
                if (wpDeviceConnection == null) {
                    WpCB1300LogUtil.e("WpCB1300DataSender com.melnemex.sdk.common.WpDeviceConnection is null when trying to read");
                    if (cb != null) cb.onMBDataReadResult(12, -1, new byte[0]);
                    return;
                }
                
                // This read waits with a timeout of 2000, twice the 1000 the other reads pass; the
                // unit is whatever WpDeviceConnection uses.
                byte[] rsv = wpDeviceConnection.wpRead(64, 2000); // 超时时间2秒

                // 检查接收到的数据是否有效
                if (rsv != null && rsv.length > 0) {
                    // Any non-null, non-empty reply counts as success; its content is not checked
                    // before it is handed on.
                    WpCB1300LogUtil.d("成功读取到固件版本数据: " + WpCB1300HexUtil.byteArrayToHexString(rsv));
                    if (cb != null) cb.onMBDataReadResult(12, 0, rsv);
                } else {
                    WpCB1300LogUtil.d("未读取到固件版本数据，第 " + retryCount + " 次");
                    if (retryCount < maxRetries) {
                        // 检查设备连接状态再决定是否重试
                        if (wpDeviceConnection != null) {
                            wpDeviceConnection.wpReadAsync(this); // 重试
                        } else {
                            WpCB1300LogUtil.e("WpCB1300DataSender com.melnemex.sdk.common.WpDeviceConnection is null, cannot retry");
                            if (cb != null) cb.onMBDataReadResult(12, -1, new byte[0]);
                        }
                    } else {
                        WpCB1300LogUtil.d("达到最大重试次数，读取固件版本失败");
                        if (cb != null) cb.onMBDataReadResult(12, 1, new byte[0]); // 返回失败
                    }
                }
            }
        });
    }


    /**
     * Sends the read request for EQ command 0x09, with the filter index at byte 5, the same place
     * doUpdateEQData writes it. Because the Runnable captures i, i must stay effectively final. On
     * success the raw reply comes back under code 9 with status 0.
     */
    public void readEQData(int i, final WpCB1300DeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) cb.onMBDataReadResult(9, -1, new byte[0]);
        } else {
            wpDeviceConnection.wpReadAsync(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[64];

                    buffer[0] = (byte) 0x4b;
                    buffer[1] = (byte) 0x80;
                    buffer[2] = (byte) 0x09;
                    buffer[3] = (byte) 0x00;
                    buffer[5] = (byte) (i & 0xFF); // the filter index, where the write puts it
                    if (wpDeviceConnection == null) {
                        if (cb != null) cb.onMBDataReadResult(9, -1, new byte[0]);
                        return;
                    }
                    boolean write = wpDeviceConnection.wpWrite(buffer, 1000);

                    if (!write) {
                        if (cb != null) cb.onMBDataReadResult(9, -1, new byte[0]);
                    } else {
                        if (wpDeviceConnection == null) {
                            if (cb != null) cb.onMBDataReadResult(9, -1, new byte[0]);
                            return;
                        }

                        if (wpDeviceConnection == null) {
                            if (cb != null) cb.onMBDataReadResult(9, -1, new byte[0]);
                            return;
                        }
                        // The reply is not length-checked here; whatever wpRead returns is passed
                        // as the data.
                        byte[] data = wpDeviceConnection.wpRead(64, 1000);
                        if (cb != null) cb.onMBDataReadResult(9, 0, data);
                    }
                }
            });
        }
    }

    /**
     * The ADC counterpart of readEQData: command 0xda, the index at byte 5, and results under code
     * 26.
     */
    public void readAdcEQData(int i, final WpCB1300DeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) cb.onMBDataReadResult(26, -1, new byte[0]);
        } else {
            wpDeviceConnection.wpReadAsync(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[64];

                    buffer[0] = (byte) 0x4b;
                    buffer[1] = (byte) 0x80;
                    buffer[2] = (byte) 0xda;
                    buffer[3] = (byte) 0x00;
                    buffer[5] = (byte) (i & 0xFF); // the filter index, where the write puts it
                    // Copying the field once means the write and the read use the same connection
                    // even if wpClearConnection runs in between. One null check is then enough.
                    final WpDeviceConnection connection = wpDeviceConnection;
                    if (connection == null) {
                        if (cb != null) cb.onMBDataReadResult(26, -1, new byte[0]);
                        return;
                    }
                    boolean write = connection.wpWrite(buffer, 1000);

                    if (!write) {
                        if (cb != null) cb.onMBDataReadResult(26, -1, new byte[0]);
                    } else {
                        byte[] data = connection.wpRead(64, 1000);
                        if (cb != null) cb.onMBDataReadResult(26, 0, data);
                    }
                }
            });
        }

    }

    /**
     * ENC状态
     *
     * @param mode
     */
    public void writeENCStatus(boolean mode, WpCB1300DeviceCallback wpCallback) {
        // The flag becomes 0 or 1, is converted with shortToByteArray, and only tmp[0] is sent at
        // byte 4. Whether that byte holds the 1 depends on the byte order the true flag selects.
        // The adapter code is 18.
        byte[] cmdContent = new byte[64];

        byte[] tmp = WpCB1300ByteUtil.shortToByteArray((short) Math.round((mode ? 1 : 0)), true);

        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x1b;
        cmdContent[3] = (byte) 0x01;
        cmdContent[4] = tmp[0];
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(18, cmdContent, wpCallback);
        }
    }

    /**
     * 耳返开关控制
     *
     * @param mode 耳返状态 (true=开启, false=关闭)
     * @param wpCallback 回调函数
     */
    public void writeMonitorStatus(boolean mode, WpCB1300DeviceCallback wpCallback) {
        // Sends command 0x60 with 1 for on or 0 for off at byte 4. The adapter code is also 0x60
        // (96), which readMonitorStatus reports under.
        byte[] cmdContent = new byte[64];
        
        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x60;  // 耳返开关命令：0x60
        cmdContent[3] = (byte) 0x01;
        cmdContent[4] = (byte) (mode ? 1 : 0);
        
        WpCB1300LogUtil.d("[Monitor] 发送耳返状态: " + (mode ? "开启" : "关闭") + ", 命令码: 0x60, 数据: " + cmdContent[4]);
        
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(0x60, cmdContent, wpCallback);
        }
    }

    /**
     * 读取耳返开关状态
     *
     * @param cb 回调函数
     */
    public void readMonitorStatus(final WpCB1300DeviceCallback cb) {
        // Reports -1 for a missing connection or a failed write, 1 for a reply shorter than 5
        // bytes, and 0 with the whole raw reply. The on/off decode below is only logged, so
        // callers read byte 4 themselves.
        if (wpDeviceConnection == null) {
            if (cb != null) {
                cb.onMBDataReadResult(0x60, -1, new byte[0]);
            }
        } else {
            wpDeviceConnection.wpReadAsync(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[64];
                    buffer[0] = (byte) 0x4b;
                    buffer[1] = (byte) 0x80;
                    buffer[2] = (byte) 0x60;  // 耳返状态读取命令：0x60
                    buffer[3] = (byte) 0x01;

                    final WpDeviceConnection connection = wpDeviceConnection;
                    if (connection == null) {
                        if (cb != null) {
                            cb.onMBDataReadResult(0x60, -1, new byte[0]);
                        }
                        return;
                    }
                    boolean writeResult = connection.wpWrite(buffer, 1000);
                    if (!writeResult) {
                        if (cb != null) {
                            cb.onMBDataReadResult(0x60, -1, new byte[0]);
                        }
                    } else {
                        byte[] readData = connection.wpRead(64, 1000);
                        if (readData != null && readData.length >= 5) {
                            // Masking reads 0x80 as 128 rather than -128, and only exactly 1
                            // counts as enabled.
                            int status = readData[4] & 0xFF;
                            boolean isEnabled = status == 1;
                            WpCB1300LogUtil.d("[Monitor] 读取耳返状态: " + (isEnabled ? "开启" : "关闭") + " (原始值: " + status + ")");
                            if (cb != null) {
                                cb.onMBDataReadResult(0x60, 0, readData);
                            }
                        } else {
                            WpCB1300LogUtil.e("[Monitor] 读取耳返状态失败: 数据长度不足, dataLength=" + (readData == null ? 0 : readData.length));
                            if (cb != null) {
                                cb.onMBDataReadResult(0x60, 1, new byte[0]);
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Before the task is queued, a missing connection goes to onMBDataReadResult with code 18.
     * Once queued, every outcome goes to onReadENCData: -1 for connection or write failures, 1 for
     * a wrong-length reply, 0 with the decoded value.
     */
    public void readENCStatus(final WpCB1300DeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) cb.onMBDataReadResult(18, -1, new byte[0]);
        } else {
            wpDeviceConnection.wpReadAsync(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[64];

                    buffer[0] = (byte) 0x4b;
                    buffer[1] = (byte) 0x80;
                    buffer[2] = (byte) 0x1b;
                    buffer[3] = (byte) 0x01;
                    // 空指针检查，避免设备断开连接后导致的空指针异常
                    if (wpDeviceConnection == null) {
                        if (cb != null) cb.onReadENCData(-1, -1);
                        return;
                    }
                    boolean write = wpDeviceConnection.wpWrite(buffer, 1000);

                    if (!write) {
                        if (cb != null) cb.onReadENCData(-1, -1);
                        return;
                    }

                    // 再次检查空指针，避免在写入过程中设备断开连接
                    if (wpDeviceConnection == null) {
                        if (cb != null) cb.onReadENCData(-1, -1);
                        return;
                    }
                    
                    byte[] resp = wpDeviceConnection.wpRead(64, 1000);
                    // Any reply length other than 64, shorter or longer, is reported as status 1.
                    if (resp.length != 64) {
                        if (cb != null) cb.onReadENCData(1, -1);
                        return;
                    }

                    byte a = resp[4];
                    byte b = resp[5];
                    short tmpResult;
                    
                    // Bytes 4 and 5 form a signed short using the same byte-order flag as the
                    // writes, and the value is passed on unscaled.
                    tmpResult = WpCB1300ByteUtil.byteArrayToShort(new byte[]{a, b}, true);
                    WpCB1300LogUtil.d(String.format("GOT ENC Status %x %x -> %d", resp[4], resp[5], tmpResult));
                    if (cb != null) cb.onReadENCData(0, tmpResult);
                }
            });
        }
    }

    /**
     * workMode
     *
     * @param workMode
     */
    public void writeDACWorkMode(int workMode, WpCB1300DeviceCallback wpCallback) {
        // Multiplying by 256 puts the mode in the upper byte and zero in the lower one; mode 2
        // becomes 0x0200. Only tmp[1] is sent at byte 4. The command byte is 0x1d and the adapter
        // code is 15.
        byte[] cmdContent = new byte[64];
        int value = Math.round(workMode * DAC_BASE);
        byte[] tmp = WpCB1300ByteUtil.shortToByteArray((short) value, true);

        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x1d;
        cmdContent[3] = (byte) 0x01;
        cmdContent[4] = tmp[1];
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(15, cmdContent, wpCallback);
        }
    }

    /**
     * A missing connection before queuing is reported through onMBDataReadResult with code 15.
     * After that, every outcome goes to onReadWorkModeData with the same -1, 1, 0 pattern as
     * readENCStatus.
     */
    public void readDACWorkMode(final WpCB1300DeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) cb.onMBDataReadResult(15, -1, new byte[0]);
        } else {
            wpDeviceConnection.wpReadAsync(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[64];

                    buffer[0] = (byte) 0x4b;
                    buffer[1] = (byte) 0x80;
                    buffer[2] = (byte) 0x1d;
                    buffer[3] = (byte) 0x01;
                    // 空指针检查，避免设备断开连接后导致的空指针异常
                    if (wpDeviceConnection == null) {
                        if (cb != null) cb.onReadWorkModeData(-1, -1);
                        return;
                    }
                    boolean write = wpDeviceConnection.wpWrite(buffer, 1000);

                    if (!write) {
                        if (cb != null) cb.onReadWorkModeData(-1, -1);
                        return;
                    }

                    // 再次检查空指针，避免在写入过程中设备断开连接
                    if (wpDeviceConnection == null) {
                        if (cb != null) cb.onReadWorkModeData(-1, -1);
                        return;
                    }
                    
                    byte[] resp = wpDeviceConnection.wpRead(64, 1000);
                    if (resp.length != 64) {
                        if (cb != null) cb.onReadWorkModeData(1, -1);
                        return;
                    }
                    
                    byte a = resp[4];
                    byte b = resp[5];

                    // The short is passed as read, without dividing by DAC_BASE, unlike
                    // readDACOffset.
                    short workMode = WpCB1300ByteUtil.byteArrayToShort(new byte[]{a, b}, true);
                    WpCB1300LogUtil.d(String.format("GOT Work Mode %x %x -> %d", resp[4], resp[5], workMode));
                    if (cb != null) cb.onReadWorkModeData(0, workMode);
                }
            });
        }
    }

    /**
     * outputMode
     * @param outputMode
     */
    public void writeOutputMode(int outputMode, WpCB1300DeviceCallback wpCallback) {
        // Uses the same 256 scaling as writeDACWorkMode, but sends both bytes: tmp[1] to byte 4
        // and tmp[0] to byte 5. That is the reverse of the order the offset writes use. The
        // command byte is 0x19 and the adapter code is 16.
        byte[] cmdContent = new byte[64];
        int value = Math.round(outputMode * DAC_BASE);
        byte[] tmp = WpCB1300ByteUtil.shortToByteArray((short) value, true);

        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x19;
        cmdContent[3] = (byte) 0x01;
        cmdContent[4] = tmp[1];
        cmdContent[5] = tmp[0];

        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(16, cmdContent, wpCallback);
        }
    }

    /**
     * Early failure goes to onMBDataReadResult with code 16. Later outcomes go to
     * onReadOutputModeData, with the raw short from bytes 4 and 5 on success.
     */
    public void readOutputMode(final WpCB1300DeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) cb.onMBDataReadResult(16, -1, new byte[0]);
        } else {
            wpDeviceConnection.wpReadAsync(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[64];

                    buffer[0] = (byte) 0x4b;
                    buffer[1] = (byte) 0x80;
                    buffer[2] = (byte) 0x19;
                    buffer[3] = (byte) 0x01;
                    // 空指针检查，避免设备断开连接后导致的空指针异常
                    if (wpDeviceConnection == null) {
                        if (cb != null) cb.onReadOutputModeData(-1, -1);
                        return;
                    }
                    boolean write = wpDeviceConnection.wpWrite(buffer, 1000);
                    if (!write) {
                        if (cb != null) cb.onReadOutputModeData(-1, -1);
                        return;
                    }

                    // 再次检查空指针，避免在写入过程中设备断开连接
                    if (wpDeviceConnection == null) {
                        if (cb != null) cb.onReadOutputModeData(-1, -1);
                        return;
                    }
                    
                    byte[] resp = wpDeviceConnection.wpRead(64, 1000);
                    if (resp.length != 64) {
                        if (cb != null) cb.onReadOutputModeData(1, -1);
                        return;
                    }

                    byte a = resp[4];
                    byte b = resp[5];


                    // As with the work mode, the value is not divided by DAC_BASE before it
                    // reaches the callback.
                    short outputMode = WpCB1300ByteUtil.byteArrayToShort(new byte[]{a, b}, true);
                    WpCB1300LogUtil.d(String.format("GOT ENC Status %x %x -> %d", resp[4], resp[5], outputMode));
                    if (cb != null) cb.onReadOutputModeData(0, outputMode);
                }
            });
        }
    }

    /**
     * filter mode
     *
     * @param filterMode
     */
    public void writeFilterMode(int filterMode, WpCB1300DeviceCallback wpCallback) {

        // Uses the same 256 scaling with only tmp[1] at byte 4. The command byte is 0x11 and the
        // adapter code is 19.
        byte[] cmdContent = new byte[64];

        int value = Math.round(filterMode * DAC_BASE);
        byte[] tmp = WpCB1300ByteUtil.shortToByteArray((short) value, true);
        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x11;
        cmdContent[3] = (byte) 0x01;
        cmdContent[4] = tmp[1];
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(19, cmdContent, wpCallback);
        }
    }

    /**
     * Early failure goes to onMBDataReadResult with code 19. Later outcomes go to
     * onReadFilterModeData with the raw short from bytes 4 and 5.
     */
    public void readFilterMode(final WpCB1300DeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) cb.onMBDataReadResult(19, -1, new byte[0]);
        } else {
            wpDeviceConnection.wpReadAsync(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[64];

                    buffer[0] = (byte) 0x4b;
                    buffer[1] = (byte) 0x80;
                    buffer[2] = (byte) 0x11;
                    buffer[3] = (byte) 0x01;
                    // 空指针检查，避免设备断开连接后导致的空指针异常
                    if (wpDeviceConnection == null) {
                        if (cb != null) cb.onReadFilterModeData(-1, -1);
                        return;
                    }
                    boolean write = wpDeviceConnection.wpWrite(buffer, 1000);

                    if (!write) {
                        if (cb != null) cb.onReadFilterModeData(-1, -1);
                        return;
                    }

                    // 再次检查空指针，避免在写入过程中设备断开连接
                    if (wpDeviceConnection == null) {
                        if (cb != null) cb.onReadFilterModeData(-1, -1);
                        return;
                    }
                    
                    byte[] resp = wpDeviceConnection.wpRead(64, 1000);
                    if (resp.length != 64) {
                        if (cb != null) cb.onReadFilterModeData(1, -1);
                        return;
                    }

                    byte a = resp[4];
                    byte b = resp[5];

                    short filterMode = WpCB1300ByteUtil.byteArrayToShort(new byte[]{a, b}, true);
                    WpCB1300LogUtil.d(String.format("GOT ENC Status %x %x -> %d", resp[4], resp[5], filterMode));
                    if (cb != null) cb.onReadFilterModeData(0, filterMode);
                }
            });
        }
    }

    /**
     * 控制左右声道
     * @param value 控制值 ：
     *              正数时：衰减左声道
     *              负数时：衰减右声道
     *              0：立体声模式
     * @param wpCallback 回调
     */
    public void writeSoundControlData(int value, WpCB1300DeviceCallback wpCallback) {
        // 初始化左右声道值
        int leftValue = 0;
        int rightValue = 0;
        
        // A positive value attenuates the left channel by that many steps and a negative value the
        // right; the other channel is set to 0. For example, 5 gives left slider -5, device value
        // 0xf600, and right 0x0000, while -3 gives left 0x0000 and right 0xfa00. Only the zero and
        // negative table entries are reachable from here. Magnitudes above 12 map to 0, which
        // means no attenuation.
        if (value > 0) {
            // 当传入正数时，左声道使用负值，右声道为0
            // 直接使用负数传递，不使用补码
            leftValue = -Math.abs(value); // 确保是原始负值
            rightValue = 0;
        } else if (value < 0) {
            // 当传入负数时，右声道使用负值，左声道为0
            // 直接使用负数传递，不使用补码
            leftValue = 0;
            rightValue = -Math.abs(value); // 确保是原始负值
        } else {
            // 传入0时，左右声道都为0
            leftValue = 0;
            rightValue = 0;
        }
        
        // 将左右声道值转换为设备使用的值
        int leftDeviceValue = getDeviceValueFromSlider(leftValue);
        int rightDeviceValue = getDeviceValueFromSlider(rightValue);
        
        // 分别向左右声道发送命令
        sendLeftChannelData(leftDeviceValue, wpCallback);
        sendRightChannelData(rightDeviceValue, wpCallback);
    }
    
    /**
     * 向左声道发送数据
     * @param value 控制值
     * @param wpCallback 回调
     */
    private void sendLeftChannelData(int value, WpCB1300DeviceCallback wpCallback) {
        // Builds an 8-byte frame rather than a 64-byte one. The four-byte payload is channel type
        // 0 for left, a zero byte, then the value high byte first, so 0xf600 puts F6 at byte 6 and
        // 00 at byte 7.
        byte[] cmdContent = new byte[8];
        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x16;
        cmdContent[3] = (byte) 0x04;
        
        // Type字段：0x00表示左声道
        cmdContent[4] = (byte) 0x00;
        cmdContent[5] = (byte) 0x00;
        
        // Data字段：16位有符号整数（高字节在前）
        cmdContent[6] = (byte) (value >> 8);     // 高字节
        cmdContent[7] = (byte) (value & 0xFF);  // 低字节
        
        // 通过命令码20（0x14）发送左声道数据
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(20, cmdContent, wpCallback);
        }
    }
    
    /**
     * 向右声道发送数据
     * @param value 控制值
     * @param wpCallback 回调
     */
    private void sendRightChannelData(int value, WpCB1300DeviceCallback wpCallback) {
        // Sends the same frame as the left channel with type byte 1, under adapter code 21.
        byte[] cmdContent = new byte[8];
        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x16;
        cmdContent[3] = (byte) 0x04;
        
        // Type字段：0x01表示右声道
        cmdContent[4] = (byte) 0x01;
        cmdContent[5] = (byte) 0x00;
        
        // Data字段：16位有符号整数（高字节在前）
        cmdContent[6] = (byte) (value >> 8);     // 高字节
        cmdContent[7] = (byte) (value & 0xFF);   // 低字节
        
        // 通过命令码21（0x15）发送右声道数据
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(21, cmdContent, wpCallback);
        }
    }

    /**
     * 读取左声道控制数据
     * @param wpCallback 回调
     */
    public void readLeftSoundControlData(WpCB1300DeviceCallback wpCallback) {
        // Runs on the calling thread and blocks on wpWrite and wpRead instead of queuing a task
        // through wpReadAsync. The request is command 0x16 with type 0 at byte 4 to select the
        // left channel.
        byte[] cmdContent = new byte[64];
        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x80;
        cmdContent[2] = (byte) 0x16;
        cmdContent[3] = (byte) 0x04;
        cmdContent[4] = (byte) 0x00; // 左声道
        cmdContent[5] = (byte) 0x00;

        if (wpDeviceConnection == null) {
            if (wpCallback != null) wpCallback.onReadLeftSoundTrackModeData(-1, 0);
            return;
        }
        boolean write = wpDeviceConnection.wpWrite(cmdContent, 1000);
        if (!write) {
            if (wpCallback != null) wpCallback.onReadLeftSoundTrackModeData(-1, 0);
            return;
        }

        // 从控制器读数据
        if (wpDeviceConnection == null) {
            if (wpCallback != null) wpCallback.onReadLeftSoundTrackModeData(-1, 0);
            return;
        }
        byte[] resp = wpDeviceConnection.wpRead(64, 1000);
        if (resp != null && resp.length == 64) {
            // resp[6] is signed, so the shift sign-extends: reply bytes F6 00 give -2560.
            // getSliderValueFromDevice masks that back to 0xF600 and returns -5, while positive
            // patterns such as 10 4A arrive as 0x104A directly.
            int value = (resp[6] << 8) | (resp[7] & 0xFF);
            // 记录左声道读取的完整数据
            WpCB1300LogUtil.d("ReadLeftSoundTrack 接收数据：" + bytesToHex(resp));
            // 将设备实际值转换为 UI 滑块值
            int uiValue = getSliderValueFromDevice(value);
            if (wpCallback != null) wpCallback.onReadLeftSoundTrackModeData(0, uiValue);
        } else {
            // Status 1 means a missing or not-64-byte reply, and -1 means no connection or a
            // failed write; the value is 0 in both cases.
            if (wpCallback != null) wpCallback.onReadLeftSoundTrackModeData(1, 0);
        }
    }

    /**
     * 读取右声道控制数据
     * @param wpCallback 回调
     */
    public void readRightSoundControlData(WpCB1300DeviceCallback wpCallback) {
        // Mirrors the left read, with type 1 at byte 4, and reports through
        // onReadRightSoundTrackModeData.
        byte[] cmdContent = new byte[64];
        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x80;
        cmdContent[2] = (byte) 0x16;
        cmdContent[3] = (byte) 0x04;
        cmdContent[4] = (byte) 0x01; // 右声道
        cmdContent[5] = (byte) 0x00;

        if (wpDeviceConnection == null) {
            if (wpCallback != null) wpCallback.onReadRightSoundTrackModeData(-1, 0);
            return;
        }
        boolean write = wpDeviceConnection.wpWrite(cmdContent, 1000);
        if (!write) {
            if (wpCallback != null) wpCallback.onReadRightSoundTrackModeData(-1, 0);
            return;
        }

        // 从控制器读数据
        if (wpDeviceConnection == null) {
            if (wpCallback != null) wpCallback.onReadRightSoundTrackModeData(-1, 0);
            return;
        }
        byte[] resp = wpDeviceConnection.wpRead(64, 1000);
        if (resp != null && resp.length == 64) {
            int value = (resp[6] << 8) | (resp[7] & 0xFF);
            // 记录右声道读取的完整数据
            WpCB1300LogUtil.d("ReadRightSoundTrack 接收数据：" + bytesToHex(resp));
            // 将设备实际值转换为 UI 滑块值
            int uiValue = getSliderValueFromDevice(value);
            if (wpCallback != null) wpCallback.onReadRightSoundTrackModeData(0, uiValue);
        } else {
            if (wpCallback != null) wpCallback.onReadRightSoundTrackModeData(1, 0);
        }
    }

    /**
     * Each byte becomes two uppercase hex digits followed by a space, and the trailing space is
     * trimmed. %02X prints a Byte in unsigned form, so -10 appears as F6; an empty array gives an
     * empty string.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /**
     * 从滑块值获取设备值
     * @param sliderValue 滑块值 (-12 到 12)
     * @return 设备值
     */
    public static int getDeviceValueFromSlider(int sliderValue) {
        // A fixed table lookup. Positive steps rise unevenly, 0x09 or 0x0A apart starting at
        // 0x104A, while negative steps fall by exactly 0x0200 per unit from 0. Anything outside
        // -12 to 12 returns 0, the same as slider 0. Negative sliders come back as their 16-bit
        // pattern, such as 0xe800, not as negative ints.
        switch (sliderValue) {
            case 12: return 0x10b1;
            case 11: return 0x10a8;
            case 10: return 0x109e;
            case 9: return 0x1095;
            case 8: return 0x108c;
            case 7: return 0x1082;
            case 6: return 0x1079;
            case 5: return 0x1070;
            case 4: return 0x1066;
            case 3: return 0x105d;
            case 2: return 0x1054;
            case 1: return 0x104a;
            case 0: return 0x0000;
            case -1: return 0xfe00;
            case -2: return 0xfc00;
            case -3: return 0xfa00;
            case -4: return 0xf800;
            case -5: return 0xf600;
            case -6: return 0xf400;
            case -7: return 0xf200;
            case -8: return 0xf000;
            case -9: return 0xee00;
            case -10: return 0xec00;
            case -11: return 0xea00;
            case -12: return 0xe800;
            default: return 0x0000; // 默认值
        }
    }
    
    /**
     * 从设备值获取滑块值
     * @param deviceValue 设备值
     * @return 滑块值 (-12 到 12)
     */
    public static int getSliderValueFromDevice(int deviceValue) {
        // 处理16位设备值，确保负数正确解析
        int normalizedValue = deviceValue;
        // Masking to 16 bits lets a sign-extended read such as -2560 and the plain pattern 0xF600
        // match the same case. Values not in the table map to 0, so a result of 0 cannot tell a
        // centred channel from an unrecognised one.
        if (deviceValue < 0) {
            // 如果是负数，确保只取低16位
            normalizedValue = deviceValue & 0xFFFF;
        }
        
        switch (normalizedValue) {
            case 0x10b1: return 12;
            case 0x10a8: return 11;
            case 0x109e: return 10;
            case 0x1095: return 9;
            case 0x108c: return 8;
            case 0x1082: return 7;
            case 0x1079: return 6;
            case 0x1070: return 5;
            case 0x1066: return 4;
            case 0x105d: return 3;
            case 0x1054: return 2;
            case 0x104a: return 1;
            case 0x0000: return 0;
            case 0xfe00: return -1;
            case 0xfc00: return -2;
            case 0xfa00: return -3;
            case 0xf800: return -4;
            case 0xf600: return -5;
            case 0xf400: return -6;
            case 0xf200: return -7;
            case 0xf000: return -8;
            case 0xee00: return -9;
            case 0xec00: return -10;
            case 0xea00: return -11;
            case 0xe800: return -12;
            default: return 0; // 默认值
        }
    }

    /**
     * 清空当前通道数据，所有数据恢复到原始配置
     * @param wpCallback 回调
     */
    public void clearDeviceData(WpCB1300DeviceCallback wpCallback) {
        // Sends command 0x17 with length 1 and byte 4 left at zero, under adapter code 99. A
        // missing connection produces no callback.
        byte[] cmdContent = new byte[64];

        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x17;
        cmdContent[3] = (byte) 0x01;

        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(99, cmdContent, wpCallback);
        }
    }

    /**
     * 配置混响设置：开关 + 等级
     * @param enabled   开关状态
     * @param level     等级（0-9）
     * @param callback  回调
     */
    public void writeReverbSettings(boolean enabled, int level, WpCB1300DeviceCallback callback) {
        // A level outside 0 to 9 returns without sending anything and without calling back. Byte 4
        // carries the on/off flag and byte 5 the level. The adapter code 38 equals the command
        // byte 0x26.
        if (level < 0 || level > 9) return; // 参数校验

        byte[] cmdContent = new byte[64];
        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x26; // 写命令
        cmdContent[3] = (byte) 0x02; // 长度
        cmdContent[4] = (byte) (enabled ? 1 : 0);
        cmdContent[5] = (byte) level;

        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(38, cmdContent, callback);
        }
    }

    /**
     * 读取混响设置（开关 + 等级）
     * @param cb 回调
     */
    public void readReverbSettings(final WpCB1300DeviceCallback cb) {
        // Reports -1 only for a missing connection and 1 for a failed write or a reply shorter
        // than 6 bytes. On success, on is true only when byte 4 equals 1, and the level is byte 5
        // read unsigned.
        if (wpDeviceConnection == null) {
            if (cb != null) cb.onReverbSettingsResult(-1, false, 0);
            return;
        }

        wpDeviceConnection.wpReadAsync(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[64];
                buffer[0] = (byte) 0x4b;
                buffer[1] = (byte) 0x80;
                buffer[2] = (byte) 0x26; // 读命令
                buffer[3] = (byte) 0x02;

                final WpDeviceConnection connection = wpDeviceConnection;
                if (connection == null) {
                    if (cb != null) cb.onReverbSettingsResult(-1, false, 0);
                    return;
                }
                boolean write = connection.wpWrite(buffer, 1000);
                if (!write) {
                    if (cb != null) cb.onReverbSettingsResult(1, false, 0);
                    return;
                }

                byte[] resp = connection.wpRead(64, 1000);
                if (resp != null && resp.length >= 6) {
                    boolean reverbOn = resp[4] == 1;
                    int reverbLevel = resp[5] & 0xFF;
                    if (cb != null) cb.onReverbSettingsResult(0, reverbOn, reverbLevel);
                } else {
                    if (cb != null) cb.onReverbSettingsResult(1, false, 0);
                }
            }
        });
    }

    /**
     * 3D模式开关控制
     * 
     * @param mode 3D效果开关 (true=开启, false=关闭)
     * @param wpCallback 回调函数
     */
    public void write3DModeSwitch(boolean mode, WpCB1300DeviceCallback wpCallback) {
        // No range check is needed for a boolean. The adapter code 34 equals the command byte
        // 0x22.
        byte[] cmdContent = new byte[64];
        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x22;  // 3D开关命令：0x22
        cmdContent[3] = (byte) 0x01;
        cmdContent[4] = (byte) (mode ? 1 : 0);
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(34, cmdContent, wpCallback);
        }
    }
    
    /**
     * 读取3D模式开关状态
     * 
     * @param cb 回调函数
     */
    public void read3DModeSwitch(final WpCB1300DeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) cb.on3DModeSwitchResult(-1, false);
        } else {
            wpDeviceConnection.wpReadAsync(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[64];
                    buffer[0] = (byte) 0x4b;
                    buffer[1] = (byte) 0x80;
                    buffer[2] = (byte) 0x22;  // 读命令
                    buffer[3] = (byte) 0x01;

                    final WpDeviceConnection connection = wpDeviceConnection;
                    if (connection == null) {
                        if (cb != null) cb.on3DModeSwitchResult(-1, false);
                        return;
                    }
                    boolean write = connection.wpWrite(buffer, 1000);
                    if (!write) {
                        if (cb != null) cb.on3DModeSwitchResult(1, false);
                        return;
                    }

                    byte[] resp = connection.wpRead(64, 1000);
                    if (resp != null && resp.length >= 5) {
                        // Only exactly 1 means on; any other byte value is reported as off.
                        boolean mode = (resp[4] == 1);
                        if (cb != null) cb.on3DModeSwitchResult(0, mode);
                    } else {
                        if (cb != null) cb.on3DModeSwitchResult(1, false);
                    }
                }
            });
        }
    }
    
    /**
     * 设置3D模式类型
     * 
     * @param type 3D模式类型 (0=GAME, 1=MUSIC, 2=MOVIE)
     * @param wpCallback 回调函数
     */
    public void write3DModeType(int type, WpCB1300DeviceCallback wpCallback) {
        // A type outside 0 to 2 returns without sending and without calling back. Because of that
        // check, the name lookup below always finds GAME, MUSIC or MOVIE. The frame carries
        // command byte 0xd3 while the adapter gets code 35.
        if (type < 0 || type > 2) return; // 类型范围：0-2
        
        byte[] cmdContent = new byte[64];
        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0xd3;  // 3D Type命令：0xd3
        cmdContent[3] = (byte) 0x01;  // 数据长度：1字节
        cmdContent[4] = (byte) type;
        
        String typeName = "未知";
        String[] typeNames = {"GAME", "MUSIC", "MOVIE"};
        if (type >= 0 && type < typeNames.length) {
            typeName = typeNames[type];
        }
        WpCB1300LogUtil.d("========== 3D模式类型设置(写) ==========");
        WpCB1300LogUtil.d("指令码: 0x" + String.format("%02X", 0xD3) + " (CB1300使用0xD3)");
        WpCB1300LogUtil.d("模式类型: " + type + " (" + typeName + ")");
        WpCB1300LogUtil.d("完整指令数据(前5字节): " +
            WpCB1300HexUtil.byteArrayToHexString(Arrays.copyOf(cmdContent, 5)));
        WpCB1300LogUtil.d("========================================");
        
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(35, cmdContent, wpCallback);  // 0x23 == 35
        }
    }
    
    /**
     * 读取3D模式类型
     * 
     * @param cb 回调函数
     */
    public void read3DModeType(final WpCB1300DeviceCallback cb) {
        // Reports -1 for a missing connection, 1 for a failed write or a reply shorter than 5
        // bytes, and 0 with byte 4 read unsigned.
        if (wpDeviceConnection == null) {
            if (cb != null) cb.on3DModeTypeResult(-1, 0);
        } else {
            wpDeviceConnection.wpReadAsync(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[64];
                    buffer[0] = (byte) 0x4b;
                    buffer[1] = (byte) 0x80;
                    buffer[2] = (byte) 0xd3;  // 3D Type读命令：0xd3
                    buffer[3] = (byte) 0x01;
                    
                    WpCB1300LogUtil.d("========== 3D模式类型读取(读) ==========");
                    WpCB1300LogUtil.d("指令码: 0x" + String.format("%02X", 0xD3) + " (CB1300使用0xD3)");
                    WpCB1300LogUtil.d("完整指令数据(前4字节): " +
                        WpCB1300HexUtil.byteArrayToHexString(Arrays.copyOf(buffer, 4)));
                    WpCB1300LogUtil.d("========================================");

                    final WpDeviceConnection connection = wpDeviceConnection;
                    if (connection == null) {
                        if (cb != null) cb.on3DModeTypeResult(-1, 0);
                        return;
                    }
                    boolean write = connection.wpWrite(buffer, 1000);
                    if (!write) {
                        WpCB1300LogUtil.e("read3DModeType - 写入指令失败");
                        if (cb != null) cb.on3DModeTypeResult(1, 0);
                        return;
                    }

                    byte[] resp = connection.wpRead(64, 1000);
                    if (resp != null && resp.length >= 5) {
                        // A type outside 0 to 2 is still passed to the callback as read; only its
                        // log label falls back to 未知.
                        int type = resp[4] & 0xFF;
                        String[] typeNames = {"GAME", "MUSIC", "MOVIE"};
                        String typeName = "未知";
                        if (type >= 0 && type < typeNames.length) {
                            typeName = typeNames[type];
                        }
                        
                        WpCB1300LogUtil.d("read3DModeType - 读取成功，模式类型: " + type + " (" + typeName + ")");
                        WpCB1300LogUtil.d("返回数据(前5字节): " +
                            WpCB1300HexUtil.byteArrayToHexString(Arrays.copyOf(resp, 5)));
                        
                        if (cb != null) cb.on3DModeTypeResult(0, type);
                    } else {
                        WpCB1300LogUtil.e("read3DModeType - 读取失败，数据为空或长度不足");
                        if (cb != null) cb.on3DModeTypeResult(1, 0);
                    }
                }
            });
        }
    }
    
    /**
     * 设置3D模式增益
     * 
     * @param gain 3D增益值 (-4到0)
     * @param wpCallback 回调函数
     */
    public void write3DModeGain(int gain, WpCB1300DeviceCallback wpCallback) {
        // A gain outside -4 to 0 returns without sending or calling back. The cast stores the gain
        // as a signed byte, so -2 goes out as 0xFE. The adapter code 36 equals the command byte
        // 0x24.
        if (gain < -4 || gain > 0) return; // 范围：-4到0
        
        byte[] cmdContent = new byte[64];
        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x24;  // 3D增益命令：0x24
        cmdContent[3] = (byte) 0x01;
        cmdContent[4] = (byte) gain;
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(36, cmdContent, wpCallback);
        }
    }
    
    /**
     * 读取3D模式增益
     * 
     * @param cb 回调函数
     */
    public void read3DModeGain(final WpCB1300DeviceCallback cb) {
        if (wpDeviceConnection == null) {
            if (cb != null) cb.on3DModeGainResult(-1, 0);
        } else {
            wpDeviceConnection.wpReadAsync(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[64];
                    buffer[0] = (byte) 0x4b;
                    buffer[1] = (byte) 0x80;
                    buffer[2] = (byte) 0x24;  // 读命令
                    buffer[3] = (byte) 0x01;

                    final WpDeviceConnection connection = wpDeviceConnection;
                    if (connection == null) {
                        if (cb != null) cb.on3DModeGainResult(-1, 0);
                        return;
                    }
                    boolean write = connection.wpWrite(buffer, 1000);
                    if (!write) {
                        if (cb != null) cb.on3DModeGainResult(1, 0);
                        return;
                    }

                    byte[] resp = connection.wpRead(64, 1000);
                    if (resp != null && resp.length >= 5) {
                        // Keeping the byte signed means 0xFE is reported as -2, matching what
                        // write3DModeGain sends.
                        byte gain = resp[4];
                        if (cb != null) cb.on3DModeGainResult(0, gain);
                    } else {
                        if (cb != null) cb.on3DModeGainResult(1, 0);
                    }
                }
            });
        }
    }
    
    /**
     * 将UI通道ID映射到设备通道ID
     * 
     * 映射关系：
     * 设备通道1 -> UI通道4
     * 设备通道2 -> UI通道3
     * 设备通道3 -> UI通道8
     * 设备通道4 -> UI通道7
     * 设备通道5 -> UI通道6
     * 设备通道6 -> UI通道1
     * 设备通道7 -> UI通道5
     * UI通道2的为无效通道(不参与映射)
     * 
     * @param uiChannel UI通道ID (1-8)
     * @return 设备通道ID (0-7)
     */
    private int mapUIToDeviceChannel(int uiChannel) {
        // For example, UI 1 maps to device 6 and UI 4 to device 1. UI 2 and any value not listed
        // fall to device 0. Together with mapDeviceToUIChannel this pairs UI channels 1-8
        // one-to-one with device channels 0-7.
        switch (uiChannel) {
            case 4: return 1;
            case 3: return 2;
            case 8: return 3;
            case 7: return 4;
            case 6: return 5;
            case 1: return 6;
            case 5: return 7;
            // UI通道2的无效通道，返回0
            default: return 0;
        }
    }
    
    /**
     * 将设备通道ID映射到UI通道ID
     * 
     * 映射关系：
     * 设备通道1 -> UI通道4
     * 设备通道2 -> UI通道3
     * 设备通道3 -> UI通道8
     * 设备通道4 -> UI通道7
     * 设备通道5 -> UI通道6
     * 设备通道6 -> UI通道1
     * 设备通道7 -> UI通道5
     * UI通道2的为无效通道(不参与映射)
     * 
     * @param deviceChannel 设备通道ID (0-7)
     * @return UI通道ID (2为无效通道，不参与映射)
     */
    private int mapDeviceToUIChannel(int deviceChannel) {
        // Device 0 and any unlisted value map to UI 2, so a query made for UI 2 reports UI 2 back.
        switch (deviceChannel) {
            case 1: return 4;
            case 2: return 3;
            case 3: return 8;
            case 4: return 7;
            case 5: return 6;
            case 6: return 1;
            case 7: return 5;
            // UI通道2的无效通道，设备通道0映射到UI通道2
            default: return 2;
        }
    }

    /**
     * 设置声音源位置
     *
     * @param uiChannel UI通道ID (1-8)
     * @param angle 角度 (0-359)
     * @param wpCallback 回调函数
     */
    public void writeSoundSourcePosition(int uiChannel, int angle, WpCB1300DeviceCallback wpCallback) {
        // Invalid arguments return silently, with no callback. The payload is three bytes: the
        // mapped device channel, then the angle low byte first, so 315 (0x013B) becomes 3B 01. The
        // adapter code 37 equals the command byte 0x25.
        if (uiChannel < 1 || uiChannel > 8 || angle < 0 || angle > 359) return; // 参数校验
        
        // 使用通道映射
        int deviceChannel = mapUIToDeviceChannel(uiChannel);
        
        byte[] cmdContent = new byte[64];
        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x25;  // 声音位置命令：0x25
        cmdContent[3] = (byte) 0x03;
        cmdContent[4] = (byte) deviceChannel;
        cmdContent[5] = (byte) (angle & 0xFF); // angle低8位
        cmdContent[6] = (byte) ((angle >> 8) & 0xFF); // angle高8位
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(37, cmdContent, wpCallback);
        }
    }
    
    /**
     * 读取声音源位置
     * 
     * @param uiChannel UI通道ID (1-8)
     * @param cb 回调函数
     */
    public void readSoundSourcePosition(int uiChannel, final WpCB1300DeviceCallback cb) {
        // An out-of-range uiChannel returns without sending and without any callback.
        if (uiChannel < 1 || uiChannel > 8) return; // UI通道范围检查
        
        // 使用通道映射
        final int deviceChannel = mapUIToDeviceChannel(uiChannel);
        
        if (wpDeviceConnection == null) {
            if (cb != null) cb.onSoundPositionResult(-1, uiChannel, 0);
        } else {
            wpDeviceConnection.wpReadAsync(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[64];
                    buffer[0] = (byte) 0x4b;
                    buffer[1] = (byte) 0x80;
                    buffer[2] = (byte) 0x25;  // 读命令
                    buffer[3] = (byte) 0x03;
                    buffer[4] = (byte) deviceChannel;  // 使用设备通道ID进行查询

                    final WpDeviceConnection connection = wpDeviceConnection;
                    if (connection == null) {
                        if (cb != null) cb.onSoundPositionResult(-1, uiChannel, 0);
                        return;
                    }
                    boolean write = connection.wpWrite(buffer, 1000);
                    if (!write) {
                        if (cb != null) cb.onSoundPositionResult(1, uiChannel, 0);
                        return;
                    }

                    byte[] resp = connection.wpRead(64, 1000);
                    // The angle is rebuilt low byte first, so reply bytes 3B 01 give 315. The
                    // reported channel comes from mapping deviceChannel back, which always equals
                    // the uiChannel that was asked for.
                    if (resp != null && resp.length >= 7) {
                        // angle位于resp[5]（低8位）和resp[6]（高8位）
                        int angle = (resp[5] & 0xFF) | ((resp[6] & 0xFF) << 8);
                        
                        // 将设备通道ID映射回UI通道ID
                        int resultUiChannel = mapDeviceToUIChannel(deviceChannel);
                        if (cb != null) cb.onSoundPositionResult(0, resultUiChannel, angle);
                    } else {
                        // On a short reply the channel is still reported, so the caller can tell
                        // which query failed.
                        int resultUiChannel = mapDeviceToUIChannel(deviceChannel);
                        if (cb != null) cb.onSoundPositionResult(1, resultUiChannel, 0);
                    }
                }
            });
        }
    }
    
    /**
     * 直接设置声音源位置（内部方法，不进行通道映射）
     * 用于恢复默认设置等需要直接使用设备通道ID的场景
     * 
     * @param deviceChannel 设备通道ID (0-7)
     * @param angle 角度 (0-359)
     * @param wpCallback 回调函数
     */
    private void writeSoundSourcePositionDirect(int deviceChannel, int angle, WpCB1300DeviceCallback wpCallback) {
        // Takes device channel ids 0-7 without mapping and builds the same frame as
        // writeSoundSourcePosition. restoreDefaultEffectSettings is its caller here, setting each
        // device channel directly.
        if (deviceChannel < 0 || deviceChannel > 7 || angle < 0 || angle > 359) return; // 参数校验
        
        byte[] cmdContent = new byte[64];
        cmdContent[0] = (byte) 0x4b;
        cmdContent[1] = (byte) 0x01;
        cmdContent[2] = (byte) 0x25;  // 声音位置命令：0x25
        cmdContent[3] = (byte) 0x03;
        cmdContent[4] = (byte) deviceChannel;  // 直接使用设备通道ID
        cmdContent[5] = (byte) (angle & 0xFF); // angle低8位
        cmdContent[6] = (byte) ((angle >> 8) & 0xFF); // angle高8位
        if (wpDeviceConnection != null) {
            wpWriteAsyncAdapter(37, cmdContent, wpCallback);
        }
    }

    /**
     * 恢复默认以下参数：
     * 1. 混响：关闭，等级0
     * 2. 3D模式：关闭
     * 3. 3D等级：-2
     * 4. 3D类型：GAME
     * 5. 声音源位置：
     *    Ch1: 315，Ch2: 45，Ch3: 0，Ch4: 0
     *    Ch5: 225，Ch6: 135，Ch7: 270，Ch8: 90
     * (不含声道音量)
     * @param callback 回调（顺序执行，结束时返回结果）
     */
    public void restoreDefaultEffectSettings(WpCB1300DeviceCallback callback) {
        // Fails at once with -1 if there is no connection. Otherwise nothing is sent until
        // queue.start.
        if (wpDeviceConnection == null) {
            if (callback != null) callback.onRestoreDefaultEffectSettingsResult(-1);
            return;
        }
        // Each lambda captures the queue and fetches the shared callback when it runs. Steps run
        // strictly one after another, because each step starts only from the previous step's
        // callback.
        final RestoreDefaultSettingsQueue queue = new RestoreDefaultSettingsQueue(callback);
        
        // 1. 混响：关闭，等级0
        queue.addOperation(() -> writeReverbSettings(false, 0, queue.getNextCallback()));
        
        // 2. 3D模式：关闭
        queue.addOperation(() -> write3DModeSwitch(false, queue.getNextCallback()));
        
        // 3. 3D等级：-2
        queue.addOperation(() -> write3DModeGain(-2, queue.getNextCallback()));
        
        // 4. 3D类型：GAME (0)
        queue.addOperation(() -> write3DModeType(0, queue.getNextCallback()));
        
        // 5. 声音源位置：Ch1:315, Ch2:45, Ch3:0, Ch4:0, Ch5:225, Ch6:135, Ch7:270, Ch8:90
        // 使用内部方法直接设置设备通道，绕过UI通道映射
        queue.addOperation(() -> writeSoundSourcePositionDirect(0, 315, queue.getNextCallback())); // Ch1
        // Device channels 0 to 7 are labelled Ch1 to Ch8 in these steps. This is not the UI
        // numbering that mapUIToDeviceChannel uses, under which UI 1 would be device 6.
        queue.addOperation(() -> writeSoundSourcePositionDirect(1, 45, queue.getNextCallback()));  // Ch2
        queue.addOperation(() -> writeSoundSourcePositionDirect(2, 0, queue.getNextCallback()));   // Ch3
        queue.addOperation(() -> writeSoundSourcePositionDirect(3, 0, queue.getNextCallback()));   // Ch4
        queue.addOperation(() -> writeSoundSourcePositionDirect(4, 225, queue.getNextCallback())); // Ch5
        queue.addOperation(() -> writeSoundSourcePositionDirect(5, 135, queue.getNextCallback())); // Ch6
        queue.addOperation(() -> writeSoundSourcePositionDirect(6, 270, queue.getNextCallback())); // Ch7
        queue.addOperation(() -> writeSoundSourcePositionDirect(7, 90, queue.getNextCallback()));  // Ch8
        
        // Runs the first step. The final callback receives 0 after the twelfth step reports back,
        // whatever status each step returned. Every step must end by calling its callback, so a
        // step that returns without one, such as one skipped when the connection is gone, leaves
        // the chain waiting and the final callback never fires.
        queue.start();
    }

    /**
     * 顺序执行器：执行完所有步骤后统一回调
     */
    private class RestoreDefaultSettingsQueue {
        /**
         * A FIFO, so steps run in the order they were added.
         */
        private final Queue<Runnable> operationQueue = new LinkedList<>();
        private final WpCB1300DeviceCallback finalCallback;
        /**
         * One object shared by every step. Every one of its methods just advances the queue, so it
         * works whichever result method a given write reports through.
         */
        private final WpCB1300DeviceCallback operationCallback;
        /**
         * Set by start and cleared when the queue drains. It keeps a second start from
         * re-entering, and keeps late callbacks from reporting completion twice.
         */
        private boolean isExecuting = false;
        private int operationCount = 0;
        private int totalOperations = 12; // 12个设备写入操作
        
        public RestoreDefaultSettingsQueue(WpCB1300DeviceCallback finalCallback) {
            this.finalCallback = finalCallback;
            
            // 创建操作回调，收到任一回调后执行下一步
            this.operationCallback = new WpCB1300DeviceCallback() {
                @Override
                public void onMBDataReadResult(int cmd, int status, byte[] data) {
                    executeNext();
                }
                @Override
                public void onMBDataWriteResult(int cmd, int status) {
                    executeNext();
                }
                @Override
                public void onReadADCData(int result, int data) {
                    executeNext();
                }
                @Override
                public void onReadDACData(int result, int data) {
                    executeNext();
                }
                @Override
                public void onWriteENCData(int result, int encStatus) {
                    executeNext();
                }
                @Override
                public void onReadENCData(int result, int encStatus) {
                    executeNext();
                }
                @Override
                public void onWriteWorkModeData(int result, int workMode) {
                    executeNext();
                }
                @Override
                public void onReadWorkModeData(int result, int workMode) {
                    executeNext();
                }
                @Override
                public void onWriteOutputModeData(int result, int outputMode) {
                    executeNext();
                }
                @Override
                public void onReadOutputModeData(int result, int outputMode) {
                    executeNext();
                }
                @Override
                public void onWriteFilterModeData(int result, int filterMode) {
                    executeNext();
                }
                @Override
                public void onReadFilterModeData(int result, int filterMode) {
                    executeNext();
                }
                @Override
                public void onWriteLeftSoundTrackModeData(int result, int soundTrackMode) {
                    executeNext();
                }
                @Override
                public void onReadLeftSoundTrackModeData(int result, int soundTrackMode) {
                    executeNext();
                }
                @Override
                public void onWriteRightSoundTrackModeData(int result, int soundTrackMode) {
                    executeNext();
                }
                @Override
                public void onReadRightSoundTrackModeData(int result, int soundTrackMode) {
                    executeNext();
                }
                @Override
                public void onWriteSoundTrackModeData(int result, int soundTrackMode) {
                    executeNext();
                }
                @Override
                public void onReadSoundTrackModeData(int result, int balanceValue, int leftChannelControl, int rightChannelControl) {
                    executeNext();
                }
                @Override
                public void onReverbSwitchResult(int result, boolean isOn) {
                    executeNext();
                }
                @Override
                public void onReverbLevelResult(int result, int level) {
                    executeNext();
                }
                @Override
                public void onReverbSettingsResult(int result, boolean isOn, int level) {
                    executeNext();
                }
                @Override
                public void on3DModeSwitchResult(int result, boolean isOn) {
                    executeNext();
                }
                @Override
                public void on3DModeTypeResult(int result, int type) {
                    executeNext();
                }
                @Override
                public void on3DModeGainResult(int result, int gain) {
                    executeNext();
                }
                @Override
                public void onSoundPositionResult(int result, int channel, int angle) {
                    executeNext();
                }

                @Override
                public void onRestoreDefaultEffectSettingsResult(int result) {
                    executeNext();
                }
            };
        }
        
        /**
         * offer on a LinkedList always succeeds. An operation added after start joins the end of
         * the running chain.
         */
        public void addOperation(Runnable operation) {
            operationQueue.offer(operation);
        }
        
        /**
         * Returns the same object on every call.
         */
        public WpCB1300DeviceCallback getNextCallback() {
            return operationCallback;
        }
        
        /**
         * Only the first call starts the chain; later calls while it runs do nothing.
         */
        public void start() {
            if (!isExecuting) {
                isExecuting = true;
                executeNext();
            }
        }
        
        /**
         * Called from start and from every step callback, so the next step runs on whatever thread
         * delivered the previous result. When the queue is empty it clears isExecuting before
         * reporting. A stray extra callback after completion then finds the flag false and does
         * nothing.
         */
        private void executeNext() {
            if (!operationQueue.isEmpty()) {
                Runnable nextOperation = operationQueue.poll();
                operationCount++;
                if (nextOperation != null) {
                    nextOperation.run();
                }
            } else if (isExecuting) {
                isExecuting = false;
                if (finalCallback != null) {
                    // 所有操作执行完成，触发最终回调
                    reportSuccess();
                }
            }
        }
        
        /**
         * Always reports 0; per-step statuses are not collected.
         */
        private void reportSuccess() {
            if (finalCallback != null) {
                // 触发成功回调（result=0表示成功）
                finalCallback.onRestoreDefaultEffectSettingsResult(0);
            }
        }
    }

    private void printFormatEQData(byte[] encodeData) {
    }

}
