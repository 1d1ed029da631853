package com.cynevan.musicbox.manager.device.cx31993;

/**
 * CX31993 HID 命令协议构建。
 * 用于构建/解析 CX31993 设备的 64-byte HID Output/Input Report。
 */
public final class CX31993Protocol {

    // HID VID/PID
    public static final int VENDOR_ID = 0x3302;
    public static final int PRODUCT_ID = 0x9A01;

    // HID Class Request
    public static final int CTRL_REQUEST_TYPE_OUT = 0x21; // Host→Device OUT
    public static final int CTRL_REQUEST_TYPE_IN = 0xA1;  // Device→Host IN
    public static final int CTRL_REQUEST_SET_REPORT = 0x09;
    public static final int CTRL_REQUEST_GET_REPORT = 0x01;

    // Report 常量
    public static final int REPORT_ID = 0x01;
    /**
     * This goes into the high byte of the control transfer wValue through buildControlValue.
     */
    public static final int REPORT_TYPE_OUTPUT = 0x02;
    public static final int REPORT_TYPE_INPUT = 0x01;
    /**
     * Every builder returns a zero-filled array of this length, so bytes after the last field
     * written stay 0.
     */
    public static final int REPORT_LENGTH = 64;

    // HIDC Command 字段（Report bytes 4-5）
    public static final int CMD_SET_DAC_EQ   = 0x0040;
    public static final int CMD_GET_DAC_EQ   = 0x0140;
    public static final int CMD_SET_ADC_EQ   = 0x0041;
    public static final int CMD_GET_ADC_EQ   = 0x0141;
    /**
     * Each response code is the matching GET code with bit 15 set, e.g. 0x0142 | 0x8000 = 0x8142.
     */
    public static final int CMD_SPEAKER_OFFSET_RESPONSE       = 0x8142;
    public static final int CMD_DAC_EQ_RESPONSE               = 0x8140;
    public static final int CMD_SET_SPEAKER_OFFSET            = 0x0042;
    public static final int CMD_GET_SPEAKER_OFFSET            = 0x0142;
    public static final int CMD_ADC_EQ_RESPONSE               = 0x8141;
    public static final int CMD_SET_MICROPHONE_OFFSET         = 0x0044;
    public static final int CMD_GET_MICROPHONE_OFFSET         = 0x0144;
    public static final int CMD_MICROPHONE_OFFSET_RESPONSE    = 0x8144;

    /**
     * Written little-endian at bytes 6-9 of every request, which puts the bytes 00 68 4A 8E on the
     * wire.
     */
    public static final int MODULE_ID_HIDC = 0x8E4A6800;

    // Op
    public static final int OP_SELECT_EQ           = 0x0000;
    /**
     * Op values go out as a 32-bit field at byte 10.
     */
    public static final int OP_SET_PARAMETRIC_EQ   = 0x0001;
    public static final int OP_SET_EQ_COEFFICIENTS = 0x0002;
    public static final int OP_SAVE_TO_FLASH       = 0x0003;

    // SR Index
    public static final int SR_44_1K = 0x0004;
    public static final int SR_48K   = 0x0005;
    public static final int SR_96K   = 0x0006;
    public static final int SR_192K  = 0x0007;
    public static final int SR_384K  = 0x0008;

    // Scheme: 0x1B = 27
    public static final int SCHEME_NO = 0x1B;

    /**
     * Q8.23 scale: real = raw / 2^23, so 1.0 encodes as 8388608 and -0.5 as -4194304.
     */
    private static final double Q8_23_DENOMINATOR = 8388608.0; // 2^23
    /**
     * Q8.8 scale: real = raw / 2^8, so 3.5 encodes as 896 and -3.0 as -768.
     */
    private static final double Q8_8_DENOMINATOR = 256.0;      // 2^8

    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private CX31993Protocol() {
    }

    /**
     * 构建 HIDC SET DAC EQ Output Report (64 bytes)。
     *
     * @param opCode        操作码
     * @param sampleRateIdx 采样率索引
     * @param bandIdx       频段索引
     * @param coefficients  滤波器系数，至少 6 项，每项以 24bit 写入 4 字节槽位
     * @return 64-byte report
     */
    public static byte[] buildSetDacEqReport(int opCode,
                                        int sampleRateIdx,
                                        int bandIdx,
                                        int[] coefficients) {
        // Arrays longer than six are accepted, but only the first six entries are sent.
        if (coefficients == null || coefficients.length < 6) {
            throw new IllegalArgumentException(
                    "coefficients must contain at least 6 elements");
        }
        byte[] buf = new byte[REPORT_LENGTH];
        writeUInt16LE(buf, 0, REPORT_ID);
        // Bytes 2-3 hold the Len field. The value 9 matches the nine 4-byte payload fields: op,
        // sample rate, band and six coefficients.
        writeUInt16LE(buf, 2, CTRL_REQUEST_SET_REPORT);
        writeUInt16LE(buf, 4, CMD_SET_DAC_EQ);
        writeUInt32LE(buf, 6, MODULE_ID_HIDC);
        // The payload starts at byte 10. The coefficients take bytes 22-45, which fits inside the
        // 64-byte report.
        int off = 10;
        writeUInt32LE(buf, off, opCode);
        off += 4;
        writeUInt32LE(buf, off, sampleRateIdx);
        off += 4;
        writeUInt32LE(buf, off, bandIdx);
        off += 4;
        int coefIdx = 0;
        int total = 6; // 固定写 6 项系数
        for (int i = 0; i < total; i++) {
            // Only the low 24 bits are kept and the fourth byte is zeroed, so 997 becomes E5 03 00
            // 00. A negative value loses its sign bits.
            writeUInt24LE(buf, off, coefficients[coefIdx++]);
            off += 4;
        }
        return buf;
    }

    /**
     * 构建默认测试 DAC EQ 报文 (SR=48K, Band=3)。
     */
    public static byte[] buildDefaultTestReport() {
        // All six values are below 2^24, so none of them is cut by the 24-bit write.
        int[] coefs = new int[6];
        coefs[0] = 3;
        coefs[1] = 997;
        coefs[2] = 1992;
        coefs[3] = 997;
        coefs[4] = 8231816;
        coefs[5] = 12736882;
        return buildSetDacEqReport(OP_SET_EQ_COEFFICIENTS, SR_48K, 3, coefs);
    }

    /**
     * 构建 SET ADC EQ 报文，每项系数以 16bit 写入 4 字节槽位。
     */
    public static byte[] buildSetAdcEqReport(int opCode,
                                            int sampleRateIdx,
                                            int bandIdx,
                                            int[] coefficients) {
        if (coefficients == null || coefficients.length < 6) {
            throw new IllegalArgumentException(
                    "coefficients must contain at least 6 elements");
        }
        byte[] buf = new byte[REPORT_LENGTH];
        writeUInt16LE(buf, 0, REPORT_ID);
        writeUInt16LE(buf, 2, CTRL_REQUEST_SET_REPORT);
        writeUInt16LE(buf, 4, CMD_SET_ADC_EQ);
        writeUInt32LE(buf, 6, MODULE_ID_HIDC);
        int off = 10;
        writeUInt32LE(buf, off, opCode);
        off += 4;
        writeUInt32LE(buf, off, sampleRateIdx);
        off += 4;
        writeUInt32LE(buf, off, bandIdx);
        off += 4;
        int coefIdx = 0;
        int total = 6; // 固定写 6 项系数
        for (int i = 0; i < total; i++) {
            // Only the low 16 bits are kept and the upper two bytes of the slot are zeroed.
            writeUInt16LEAtOffset32(buf, off, coefficients[coefIdx++]);
            off += 4;
        }
        return buf;
    }

    /**
     * 构建 SAVE TO FLASH 报文。
     *
     * @param dac true=DAC(0x40), false=ADC(0x41)
     */
    public static byte[] buildSaveEqReport(boolean dac) {
        byte[] buf = new byte[REPORT_LENGTH];
        writeUInt16LE(buf, 0, REPORT_ID);
        // Len is 1 because the op at byte 10 is the only payload field. Sample rate and band stay
        // 0.
        writeUInt16LE(buf, 2, 1);
        // Saving reuses the SET command codes. The op at byte 10 selects the flash save.
        writeUInt16LE(buf, 4, dac ? CMD_SET_DAC_EQ : CMD_SET_ADC_EQ);
        writeUInt32LE(buf, 6, MODULE_ID_HIDC);
        writeUInt32LE(buf, 10, OP_SAVE_TO_FLASH);
        return buf;
    }

    // ===== Speaker Offset =====

    /**
     * 构建 SET SPEAKER OFFSET 报文。
     *
     * <p>格式：CTL:2, Len:2, Cmd:2, Module:4, Offset:4(Q8.23, LE)
     *
     * @param dB Speaker offset 值，单位 dB
     * @return 64-byte report
     */
    public static byte[] buildSetSpeakerOffsetReport(float dB) {
        return buildOffsetReport(CMD_SET_SPEAKER_OFFSET, dB);
    }

    /**
     * 构建 GET SPEAKER OFFSET 请求报文（无额外参数字节）。
     */
    public static byte[] buildGetSpeakerOffsetRequest() {
        return buildOffsetRequest(CMD_GET_SPEAKER_OFFSET);
    }

    // ===== Microphone Offset =====

    /**
     * 构建 SET MICROPHONE OFFSET 报文。
     *
     * <p>格式与 Speaker Offset 相同：CTL:2, Len:2, Cmd:2, Module:4, Offset:4
     *
     * @param dB Microphone offset 值，单位 dB
     * @return 64-byte report
     */
    public static byte[] buildSetMicrophoneOffsetReport(float dB) {
        return buildOffsetReport(CMD_SET_MICROPHONE_OFFSET, dB);
    }

    /**
     * 构建 GET MICROPHONE OFFSET 请求报文（无额外参数字节）。
     */
    public static byte[] buildGetMicrophoneOffsetRequest() {
        return buildOffsetRequest(CMD_GET_MICROPHONE_OFFSET);
    }

    private static byte[] buildOffsetReport(int cmdCode, float dB) {
        byte[] buf = new byte[REPORT_LENGTH];
        writeUInt16LE(buf, 0, REPORT_ID);
        // Len is 1 for the single Q8.23 offset at bytes 10-13.
        writeUInt16LE(buf, 2, 1);
        writeUInt16LE(buf, 4, cmdCode);
        writeUInt32LE(buf, 6, MODULE_ID_HIDC);
        // The value is signed. A negative dB value is written as its two's-complement 32-bit
        // pattern.
        int q823 = q823FromFloat(dB);
        writeUInt32LE(buf, 10, q823);
        return buf;
    }

    private static byte[] buildOffsetRequest(int cmdCode) {
        byte[] buf = new byte[REPORT_LENGTH];
        writeUInt16LE(buf, 0, REPORT_ID);
        writeUInt16LE(buf, 2, 1);
        writeUInt16LE(buf, 4, cmdCode);
        writeUInt32LE(buf, 6, MODULE_ID_HIDC);
        return buf;
    }

    /**
     * 解析 Speaker Offset 或 Microphone Offset IN Report 响应。
     *
     * <p>响应格式：
     * <ul>
     *   <li>bytes 4-5: Cmd_Receive:2 (0x8142=Speaker, 0x8144=Microphone)</li>
     *   <li>bytes 8-11: Offset:4 (Q8.23, LE)</li>
     * </ul>
     *
     * @param report IN Report 数据 (≥12 bytes)
     * @return offset 值 (dB)，若为无效响应则返回 null
     */
    public static Float parseOffsetResponse(byte[] report) {
        // The offset is read from bytes 8-11, so anything shorter cannot hold it.
        if (report == null || report.length < 12) {
            return null;
        }
        // In responses the value starts at byte 8, not at byte 10 as in requests.
        int cmdRx = readUInt16LE(report, 4);
        // Speaker and microphone responses are both accepted. The returned Float does not say
        // which one it came from.
        if (cmdRx != CMD_SPEAKER_OFFSET_RESPONSE && cmdRx != CMD_MICROPHONE_OFFSET_RESPONSE) {
            return null;
        }
        int rawOffset = readUInt32LE(report, 8);
        return q823ToFloat(rawOffset);
    }

    // ===== PEQ (Parametric EQ) =====

    /**
     * 构建 SET DAC PEQ 报文。
     *
     * @param bandIdx    频段索引
     * @param gain       增益 (dB)
     * @param freq       中心频率 (Hz)
     * @param q          Q 值
     * @param filterType 滤波器类型
     * @return 64-byte report
     */
    public static byte[] buildSetDacPeqReport(int bandIdx, float gain, int freq, float q, int filterType) {
        return buildPeqReport(CMD_SET_DAC_EQ, bandIdx, gain, freq, q, filterType);
    }

    /**
     * 构建 SET ADC PEQ 报文。
     */
    public static byte[] buildSetAdcPeqReport(int bandIdx, float gain, int freq, float paramQ, int filterType) {
        return buildPeqReport(CMD_SET_ADC_EQ, bandIdx, gain, freq, paramQ, filterType);
    }

    private static byte[] buildPeqReport(int cmdCode, int bandIdx, float gainDb, int freqHz, float q, int filterType) {
        byte[] buf = new byte[REPORT_LENGTH];
        writeUInt16LE(buf, 0, REPORT_ID);
        // Fields follow at bytes 10, 14, 18, 22, 26 and 30, each 4 bytes wide, and end at byte 34.
        writeUInt16LE(buf, 2, 6); // Len = 6 fields
        writeUInt16LE(buf, 4, cmdCode);
        writeUInt32LE(buf, 6, MODULE_ID_HIDC);
        // Op=0x0001 (SET_PARAMETRIC_EQ)
        writeUInt32LE(buf, 10, OP_SET_PARAMETRIC_EQ);
        // bandIdx
        writeUInt32LE(buf, 14, bandIdx);
        // gainDb → Q8.8
        int q88 = q88FromFloat(gainDb);
        // Negative gain is sign-extended over the 4-byte slot, e.g. -3.0 dB gives 00 FD FF FF.
        writeUInt32LE(buf, 18, q88);
        // freqHz
        writeUInt32LE(buf, 22, freqHz);
        // Q → Q8.8
        int qQ88 = q88FromFloat(q);
        writeUInt32LE(buf, 26, qQ88);
        // filterType
        writeUInt32LE(buf, 30, filterType);
        return buf;
    }

    /**
     * 构建 GET DAC PEQ 请求报文。
     *
     * <p>格式：CTL:2=0x01, Len:2=0x0D, Cmd:2=0x0140, Module:4=0x8E4A6800, BandIndex:4
     *
     * @param bandIdx 频段索引
     * @return 64-byte report
     */
    public static byte[] buildGetDacEqRequest(int bandIdx) {
        return buildGetEqRequest(CMD_GET_DAC_EQ, bandIdx);
    }

    /**
     * 构建 GET ADC PEQ 请求报文。
     */
    public static byte[] buildGetAdcEqRequest(int bandIdx) {
        return buildGetEqRequest(CMD_GET_ADC_EQ, bandIdx);
    }

    private static byte[] buildGetEqRequest(int cmdCode, int bandIdx) {
        byte[] buf = new byte[REPORT_LENGTH];
        writeUInt16LE(buf, 0, REPORT_ID);
        writeUInt16LE(buf, 2, 0x0D);
        writeUInt16LE(buf, 4, cmdCode);
        writeUInt32LE(buf, 6, MODULE_ID_HIDC);
        writeUInt32LE(buf, 10, bandIdx);
        return buf;
    }

    /**
     * 解析 GET DAC/ADC PEQ IN Report 响应。
     *
     * <p>响应格式：
     * Cmd:2(0x8140/0x8141) @4, SR:4 @8, BandIndex:4 @12,
     * Gain:4(Q8.8) @16, Freq:4 @20, Q:4(Q8.8) @24, FilterType:1 @28, eqTag:1 @29
     *
     * @param report IN Report 数据 (>=30 bytes)
     * @return PEQ 参数，若为无效响应则返回 null
     */
    public static PeqInfo parsePeqResponse(byte[] report) {
        // The last byte read is index 29, so at least 30 bytes are required.
        if (report == null || report.length < 30) {
            return null;
        }
        int cmd = readUInt16LE(report, 4);
        if (cmd != CMD_DAC_EQ_RESPONSE && cmd != CMD_ADC_EQ_RESPONSE) {
            return null;
        }
        // This is the raw sample rate index, compared against the SR_* values, not a rate in Hz.
        int sampleRate = readUInt32LE(report, 8);
        int band = readUInt32LE(report, 12);
        // readUInt32LE returns a signed int, so FF FF FD 00 read back decodes to -3.0 dB.
        int gainQ88 = readUInt32LE(report, 16);
        int freq = readUInt32LE(report, 20);
        int qQ88 = readUInt32LE(report, 24);
        // Filter type and tag are single bytes here, unlike the 4-byte slots used in the request.
        int type = (report[28]) & 0xFF;

        int eqScheme = (report[29]) & 0xFF;
        return new PeqInfo(sampleRate, band,
                q88ToFloat(gainQ88), freq, q88ToFloat(qQ88), type, eqScheme);
    }

    /**
     * Immutable result of parsePeqResponse. gain and q are already converted from Q8.8.
     */
    public static class PeqInfo {
        public final int sampleRateIdx;
        public final int bandIdx;
        public final float gain;
        public final int freq;
        public final float q;
        public final int filterType;
        public final int eqTag;

        public PeqInfo(int sampleRateIdx, int bandIdx, float gain, int freq,
                       float q, int filterType, int eqTag) {
            this.sampleRateIdx = sampleRateIdx;
            this.bandIdx = bandIdx;
            this.gain = gain;
            this.freq = freq;
            this.q = q;
            this.filterType = filterType;
            this.eqTag = eqTag;
        }

        @Override
        public String toString() {
            return "PeqInfo{sampleRateIdx=" + sampleRateIdx +
                    ", bandIdx=" + bandIdx +
                    ", gain=" + gain +
                    ", freq=" + freq +
                    ", q=" + q +
                    ", filterType=" + filterType +
                    ", eqTag=" + eqTag + "}";
        }
    }

    // ===== Q8.23 / Q8.8 编码 =====

    public static int q823FromFloat(float value) {
        // Math.round returns a long and the int cast keeps its low 32 bits. Values at or beyond
        // ±256 therefore wrap instead of clamping.
        return (int) Math.round(value * Q8_23_DENOMINATOR);
    }

    public static int q88FromFloat(float value) {
        return (int) Math.round(value * Q8_8_DENOMINATOR);
    }

    public static float q823ToFloat(int raw) {
        // The raw value is taken as signed, so a value with the top bit set decodes as negative.
        return (float) (raw / Q8_23_DENOMINATOR);
    }

    public static float q88ToFloat(int raw) {
        return (float) (raw / Q8_8_DENOMINATOR);
    }

    // ===== 小端序写入 =====

    private static void writeUInt16LE(byte[] buf, int offset, int value) {
        // Bits above the field width are dropped without notice. There is no bounds check, so
        // offset plus width must fit inside buf.
        buf[offset] = (byte) (value & 0xFF);
        buf[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }

    private static void writeUInt32LE(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value & 0xFF);
        buf[offset + 1] = (byte) ((value >> 8) & 0xFF);
        buf[offset + 2] = (byte) ((value >> 16) & 0xFF);
        buf[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }

    private static void writeUInt24LE(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value & 0xFF);
        buf[offset + 1] = (byte) ((value >> 8) & 0xFF);
        buf[offset + 2] = (byte) ((value >> 16) & 0xFF);
        buf[offset + 3] = 0;
    }

    private static void writeUInt16LEAtOffset32(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value & 0xFF);
        buf[offset + 1] = (byte) ((value >> 8) & 0xFF);
        buf[offset + 2] = 0;
        buf[offset + 3] = 0;
    }

    private static int readUInt16LE(byte[] buf, int offset) {
        // The result is always in 0..65535, so comparing it with codes such as 0x8142 cannot fail
        // on sign.
        return (buf[offset] & 0xFF) | ((buf[offset + 1] & 0xFF) << 8);
    }

    private static int readUInt32LE(byte[] buf, int offset) {
        // The top byte is shifted into bit 31, so raw values of 2^31 or more come back negative.
        return (buf[offset] & 0xFF)
                | ((buf[offset + 1] & 0xFF) << 8)
                | ((buf[offset + 2] & 0xFF) << 16)
                | ((buf[offset + 3] & 0xFF) << 24);
    }

    // ===== HID 控制传输 wValue 构建 =====

    /**
     * 构建 HID control transfer 的 wValue。
     *
     * @param reportType REPORT_TYPE_OUTPUT(0x02) 或 REPORT_TYPE_INPUT(0x01)
     * @param reportId   通常为 REPORT_ID (0x01)
     */
    public static int buildControlValue(int reportType, int reportId) {
        // The high byte is the report type and the low byte is the id: Output with id 1 gives
        // 0x0201, Input gives 0x0101.
        return ((reportType << 8) | (reportId & 0xFF));
    }

}
