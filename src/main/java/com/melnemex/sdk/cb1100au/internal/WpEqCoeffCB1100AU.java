/*
 * Turns one parametric EQ band into five fixed-point biquad coefficients and packs them as bytes.
 * calcCoeff builds b0 to a2 from standard biquad formulas for the chosen type, divides each by a0,
 * scales by 2^27 and rounds. coeffToBytes writes those five ints little-endian into 20 bytes, and
 * coeffsToBytes joins several bands in array order. No state is kept between calls.
 */
package com.melnemex.sdk.cb1100au.internal;

public class WpEqCoeffCB1100AU
{

    public static final int TYPE_PEAK       = 1;
    public static final int TYPE_LOW_SHELF  = 2;
    public static final int TYPE_HIGH_SHELF = 3;
    public static final int TYPE_LOW_PASS   = 4;
    public static final int TYPE_HIGH_PASS  = 5;

    /**
     * This is 2^27, so 1.0 maps to 134217728 (0x08000000); a normalized value must lie in [-16,
     * 16) to fit an int after scaling.
     */
    private static final int Q27 = 134217728;

    /**
     * 计算单个 Biquad EQ 的量化后系数
     *
     * @param type Type 类型
     * @param fc center frequency in Hz
     * @param Q Q factor
     * @param gainDb 增益 dB
     * @param fs sample rate
     *
     * @return 量化后的 5 个系数（按 a0 归一化）
     * [b0, b2, -a1, b1, -a2]
     */
    public static int[] calcCoeff(int type, double fc, double Q, double gainDb, int fs, boolean isBypass)
    {
        // Bypass is checked before the type, so any type value, even an unsupported one, yields
        // the pass-through set with b0 = 1.0 and all others 0.
        if (isBypass)
        {
            int[] coeff = new int[5];
            coeff[0] = Q27;
            coeff[1] = 0;
            coeff[2] = 0;
            coeff[3] = 0;
            coeff[4] = 0;
            return coeff;
        }

        double b0, b1, b2, a0, a1, a2;

        double w0 = 2.0 * Math.PI * fc / fs;
        double cosw = Math.cos(w0);
        double sinw = Math.sin(w0);
        // A is the amplitude taken from gain in dB over 40; for example, +6 dB gives A ≈ 1.995.
        // Only the peak and shelf types use it, so low-pass and high-pass ignore gainDb.
        double A = Math.pow(10, gainDb / 40.0);

        switch (type)
        {
            // ================= Peaking =================
            case TYPE_PEAK:
            {
                // With gainDb 0, A is 1, so b equals a: coeff[0] comes out as 134217728, and
                // coeff[3] = -coeff[2] = -2cos(w0)/(1+alpha) scaled, which gives a flat response.
                double alpha = sinw / (2.0 * Q);
                b0 = 1.0 + alpha * A;
                b1 = -2.0 * cosw;
                b2 = 1.0 - alpha * A;
                a0 = 1.0 + alpha / A;
                a1 = -2.0 * cosw;
                a2 = 1.0 - alpha / A;
                break;
            }

            case TYPE_LOW_SHELF:
            {
                double beta = 2.0 * Math.sqrt(A);
                double alpha = sinw / (beta * Q);
                double ap1PlusCos = A + 1.0 + (A - 1.0) * cosw;
                double ap1MinusCos = A + 1.0 - (A - 1.0) * cosw;
                double apm = (A + 1.0) * cosw;

                a0 = ap1PlusCos + beta * alpha;
                a1 = -2.0 * (A - 1.0 + apm);
                a2 = ap1PlusCos - beta * alpha;
                b0 = A * (ap1MinusCos + beta * alpha);
                b1 = 2.0 * A * (A - 1.0 - apm);
                b2 = A * (ap1MinusCos - beta * alpha);
                break;
            }
            case TYPE_HIGH_SHELF:
            {
                double beta = 2.0 * Math.sqrt(A);
                double alpha = sinw / (beta * Q);
                double ap1PlusCos = A + 1.0 + (A - 1.0) * cosw;
                double ap1MinusCos = A + 1.0 - (A - 1.0) * cosw;
                double apm = (A + 1.0) * cosw;

                a0 = ap1MinusCos + beta * alpha;
                a1 = 2.0 * (A - 1.0 - apm);
                a2 = ap1MinusCos - beta * alpha;
                b0 = A * (ap1PlusCos + beta * alpha);
                b1 = -2.0 * A * (A - 1.0 + apm);
                b2 = A * (ap1PlusCos - beta * alpha);
                break;
            }
            case TYPE_LOW_PASS:
            {
                double alpha = sinw / (2.0 * Q);
                b0 = (1.0 - cosw) / 2.0;
                b1 = 1.0 - cosw;
                b2 = b0;
                a0 = 1.0 + alpha;
                a1 = -2.0 * cosw;
                a2 = 1.0 - alpha;
                break;
            }
            case TYPE_HIGH_PASS:
            {
                double alpha = sinw / (2.0 * Q);
                b0 = (1.0 + cosw) / 2.0;
                b1 = -(1.0 + cosw);
                b2 = b0;
                a0 = 1.0 + alpha;
                a1 = -2.0 * cosw;
                a2 = 1.0 - alpha;
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported filter type: " + type);
        }

        // 归一化
        int[] coeff = new int[5];
        // The order follows the Javadoc, with a1 and a2 negated. Math.round returns a long, and
        // the int cast keeps only its low 32 bits if a value falls outside [-16, 16).
        coeff[0] = (int) Math.round((b0 / a0) * Q27);
        coeff[1] = (int) Math.round((b2 / a0) * Q27);
        coeff[2] = (int) Math.round((-a1 / a0) * Q27);
        coeff[3] = (int) Math.round((b1 / a0) * Q27);
        coeff[4] = (int) Math.round((-a2 / a0) * Q27);

        return coeff;
    }

    public static byte[] coeffToBytes(int[] coeff)
    {
        // Each int becomes four bytes, lowest byte first, so Q27 encodes as 00 00 00 08.
        if (coeff == null || coeff.length != 5)
            throw new IllegalArgumentException("coeff must be int[5]");

        byte[] bytes = new byte[20];
        for (int i = 0; i < 5; i++)
        {
            int v = coeff[i];
            bytes[i * 4] = (byte) (v & 0xFF);
            bytes[i * 4 + 1] = (byte) ((v >> 8) & 0xFF);
            bytes[i * 4 + 2] = (byte) ((v >> 16) & 0xFF);
            bytes[i * 4 + 3] = (byte) ((v >> 24) & 0xFF);
        }
        return bytes;
    }

    public static byte[] coeffsToBytes(int[][] coeffs)
    {
        // Null or empty input gives an empty array; a null or wrong-length row throws from
        // coeffToBytes.
        if (coeffs == null || coeffs.length == 0)
            return new byte[0];

        byte[] all = new byte[coeffs.length * 20];
        for (int i = 0; i < coeffs.length; i++)
        {
            byte[] one = coeffToBytes(coeffs[i]);
            System.arraycopy(one, 0, all, i * 20, 20);
        }
        return all;
    }
}
