/*
 * Turns one EQ band (gain in dB, centre frequency, Q and a device type code) into a normalised
 * biquad Coeff. The type code is first translated to a TYPE_ constant by the mapper chosen by the
 * static currentSchemeType. That field is shared by every caller, so setCurrentSchemeType must run
 * before getSectionsMatrixWithGain when the scheme is not "KT". The internal method then applies
 * the formula for that type and divides every term by a0.
 */
package com.cynevan.musicbox.util.equtils;

/*
 *  分别适配KT CB 1213 1532 8972 方案的滤波器类型映射
 * */
public class BiquadDesign {

    public final static int TYPE_PEAK = 0;
    public final static int TYPE_LOWSHELF = 1;
    public final static int TYPE_HIGHSHELF = 2;
    public final static int TYPE_LOWPASS = 3;
    public final static int TYPE_HIGHPASS = 4;
    public final static int TYPE_BANDPASS = 5;
    public final static int TYPE_NOTCH = 6;
    public final static int TYPE_ALLPASS = 7;


    /**
     * The scheme name is compared without regard to case, and a name not listed in mapToBiquadType
     * leaves type codes unmapped.
     */
    private static String currentSchemeType = "KT"; // 默认方案
    public static void setCurrentSchemeType(String schemeType) {
        currentSchemeType = schemeType;
    }
// 映射方法（根据方案类型）
private static int mapToBiquadType(int uiType) {
    if ("KT".equalsIgnoreCase(currentSchemeType)) {
        return mapKtTypeToBiquad(uiType);
    }
    if ("CB".equalsIgnoreCase(currentSchemeType)) {
        return mapCbTypeToBiquad(uiType);
    }
    if ("KT1213".equalsIgnoreCase(currentSchemeType)) {
        return mapKt1213TypeToBiquad(uiType);
    }
    if ("BP1532".equalsIgnoreCase(currentSchemeType)) {
        return mapBp1532TypeToBiquad(uiType);
    }
    if ("DAH8972".equalsIgnoreCase(currentSchemeType)) {
        return mapDah8972TypeToBiquad(uiType);
    }
    // Unmapped codes are used as TYPE_ constants directly, so any value outside 0..7 reaches the
    // default identity section.
    return uiType; // 不映射

}
    // 暴露给外部的调用方法
    public static Coeff getSectionsMatrixWithGain(
            int gain, int fc, float Q, int type, boolean fullBand,
            int sampleRateNew
    ) {
        int biquadType = mapToBiquadType(type); // 映射类型
        return getSectionsMatrixWithGainInternal(
                gain, fc, Q, biquadType, fullBand, sampleRateNew
        );
    }
/**
 * A is 10^(gain/40), so a gain of 6 gives A ≈ 1.413, and the peak reaches A² ≈ 2 (about 6 dB) at
 * fc. w0 is radians per sample; fc = 1000 at a sample rate of 48000 gives about 0.1309. A Q of 0
 * makes alpha infinite.
 */
private static Coeff getSectionsMatrixWithGainInternal(
        int gain, int fc, float Q, int type, boolean fullBand,
        int sampleRateNew
) {
    double A = Math.pow(10, gain / 40.0);
    double sqrtA = Math.sqrt(A);
    double w0 = 2.0 * fc / sampleRateNew * Math.PI;
    double cosw0 = Math.cos(w0);
    double sinw0 = Math.sin(w0);
    double alpha = sinw0 / (2.0 * Q);

    double b0 = 0.0;
    double b1 = 0.0;
    double b2 = 0.0;
    double a0 = 0.0;
    double a1 = 0.0;
    double a2 = 0.0;

    // fullBand 时类型加10，落入 default 直通
    switch (type + (fullBand ? 1 : 0) * 10) {
        // With a gain of 0, A is 1 and the numerator equals the denominator, so the section is
        // flat; the same holds for both shelves.
        case TYPE_PEAK:
            b0 = 1 + alpha * A;
            b1 = -2 * cosw0;
            b2 = 1 - alpha * A;
            a0 = 1 + alpha / A;
            a1 = -2 * cosw0;
            a2 = 1 - alpha / A;
            break;

        case TYPE_LOWSHELF:
            b0 = A * ((A + 1) - (A - 1) * cosw0 + 2 * sqrtA * alpha);
            b1 = 2 * A * ((A - 1) - (A + 1) * cosw0);
            b2 = A * ((A + 1) - (A - 1) * cosw0 - 2 * sqrtA * alpha);
            a0 = (A + 1) + (A - 1) * cosw0 + 2 * sqrtA * alpha;
            a1 = -2 * ((A - 1) + (A + 1) * cosw0);
            a2 = (A + 1) + (A - 1) * cosw0 - 2 * sqrtA * alpha;
            break;

        case TYPE_HIGHSHELF:
            b0 = A * ((A + 1) + (A - 1) * cosw0 + 2 * sqrtA * alpha);
            b1 = -2 * A * ((A - 1) + (A + 1) * cosw0);
            b2 = A * ((A + 1) + (A - 1) * cosw0 - 2 * sqrtA * alpha);
            a0 = (A + 1) - (A - 1) * cosw0 + 2 * sqrtA * alpha;
            a1 = 2 * ((A - 1) - (A + 1) * cosw0);
            a2 = (A + 1) - (A - 1) * cosw0 - 2 * sqrtA * alpha;
            break;

        // Lowpass, highpass, bandpass, notch and allpass do not use the gain; only fc, Q and the
        // sample rate shape them.
        case TYPE_LOWPASS:
            b0 = (1 - cosw0) / 2;
            b1 = 1 - cosw0;
            b2 = (1 - cosw0) / 2;
            a0 = 1 + alpha;
            a1 = -2 * cosw0;
            a2 = 1 - alpha;
            break;

        case TYPE_HIGHPASS:
            b0 = (1 + cosw0) / 2;
            b1 = -(1 + cosw0);
            b2 = (1 + cosw0) / 2;
            a0 = 1 + alpha;
            a1 = -2 * cosw0;
            a2 = 1 - alpha;
            break;

        case TYPE_BANDPASS:
            b0 = alpha;
            b1 = 0;
            b2 = -alpha;
            a0 = 1 + alpha;
            a1 = -2 * cosw0;
            a2 = 1 - alpha;
            break;

        case TYPE_NOTCH:
            b0 = 1;
            b1 = -2 * cosw0;
            b2 = 1;
            a0 = 1 + alpha;
            a1 = -2 * cosw0;
            a2 = 1 - alpha;
            break;

        case TYPE_ALLPASS:
            b0 = 1 - alpha;
            b1 = -2 * cosw0;
            b2 = 1 + alpha;
            a0 = 1 + alpha;
            a1 = -2 * cosw0;
            a2 = 1 - alpha;
            break;

        // These coefficients give H(z) = 1, so the output equals the input.
        default:
            b0 = 1;
            b1 = 0;
            b2 = 0;
            a0 = 1;
            a1 = 0;
            a2 = 0;
    }

    // After dividing by a0 the denominator's leading term is 1; a1 and a2 keep the signs of the
    // formulas, matching the denominator a0 + a1·z⁻¹ + a2·z⁻² that FrequencyResponse evaluates.
    Coeff sectionMatrix = new Coeff();
    sectionMatrix.setB0(b0 / a0);
    sectionMatrix.setB1(b1 / a0);
    sectionMatrix.setB2(b2 / a0);
    sectionMatrix.setA0(1.0);
    sectionMatrix.setA1(a1 / a0);
    sectionMatrix.setA2(a2 / a0);

    return sectionMatrix;
}


    /**
     * In every mapper, a code not listed (including 0) becomes TYPE_PEAK.
     */
    private static int mapKtTypeToBiquad(int ktType) {
        switch (ktType) {
            case 1: return TYPE_LOWPASS;
            case 2: return TYPE_HIGHPASS;
            case 3: return TYPE_LOWSHELF;
            case 4: return TYPE_HIGHSHELF;
            default: return TYPE_PEAK;
        }
    }

    private static int mapCbTypeToBiquad(int cbType) {
        switch (cbType) {
            case 1: return TYPE_LOWSHELF;
            case 3: return TYPE_HIGHSHELF; // CB 的3 对应 HIGHSHELF
            case 4: return TYPE_LOWPASS;   // CB 的4 对应 LOWPASS
            case 5: return TYPE_HIGHPASS;// CB 的5 对应 HIGHPASS
            default: return TYPE_PEAK;     // 默认Peak
        }
    }
    private static int mapKt1213TypeToBiquad(int kt1213Type) {
        switch (kt1213Type) {
            case 1: return TYPE_LOWPASS;     // 1213 的1 → 标准LOWPASS
            case 2: return TYPE_HIGHPASS;    // 1213 的2 → 标准HIGHPASS
            case 3: return TYPE_LOWSHELF;    // 1213 的3 → 标准TYPE_LOWSHELF
            case 4: return TYPE_HIGHSHELF;   // 1213 的4 → 标准TYPE_HIGHSHELF
            case 5: return TYPE_BANDPASS;    // 1213 的5 → 标准TYPE_BANDPASS
            // Codes 5 and 6 both produce the same band-pass section.
            case 6: return TYPE_BANDPASS;    // 1213 的6 → 标准TYPE_BANDPASS
            default: return TYPE_PEAK;
        }
    }


    private static int mapBp1532TypeToBiquad(int bp1532Type) {
        switch (bp1532Type) {
            case 1: return TYPE_LOWSHELF;   // 1532 的1 → 标准LOWSHELF
            case 2: return TYPE_HIGHSHELF;  // 1532 的2 → 标准HIGHSHELF
            case 3: return TYPE_LOWPASS;    // 1532 的3 → 标准LOWPASS
            case 4: return TYPE_HIGHPASS;   // 1532 的4 → 标准HIGHPASS
            default: return TYPE_PEAK;      // 默认PEAK
        }
    }
    /**
     * Code 1 is not listed here, so it gives TYPE_PEAK; only this scheme can select TYPE_NOTCH.
     */
    private static int mapDah8972TypeToBiquad(int kmType) {
        switch (kmType) {
            case 2 : return TYPE_LOWSHELF;   // 8972 的2 → 标准LOWSHELF
            case 3: return TYPE_HIGHSHELF;  // 8972 的3 → 标准HIGHSHELF
            case 4: return TYPE_LOWPASS;    // 8972 的4 → 标准LOWPASS
            case 5 : return TYPE_HIGHPASS;
            case 6 : return TYPE_NOTCH;
            default: return TYPE_PEAK;      // 默认PEAK
        }
    }
}
