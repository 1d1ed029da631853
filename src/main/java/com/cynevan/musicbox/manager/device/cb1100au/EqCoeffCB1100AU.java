/*
 * Computes second-order (biquad) filter coefficients for peak, shelf, low-pass and high-pass bands
 * from frequency, Q, gain and sample rate, then packs them as Q27 fixed-point ints and
 * little-endian bytes. calcCoeff produces one five-int set per band, coeffToBytes turns one set
 * into 20 bytes, and coeffsToBytes joins many sets in row order.
 */
package com.cynevan.musicbox.manager.device.cb1100au;

public class EqCoeffCB1100AU {

    public static final int TYPE_PEAK = 1;
    public static final int TYPE_LOW_SHELF = 2;
    public static final int TYPE_HIGH_SHELF = 3;
    public static final int TYPE_LOW_PASS = 4;
    public static final int TYPE_HIGH_PASS = 5;

    /**
     * The fixed-point scale 2^27 = 134217728 stands for 1.0, so an int at this scale spans −16 up
     * to just under 16.
     */
    private static final int Q27 = 1 << 27;

    // Returns int[5] = { b0, b2, -a1, b1, -a2 }
    public static int[] calcCoeff(int type, double freqHz, double q, double dbGain, int fs, boolean bypass) {
        // Bypass ignores every other argument and returns b0 = 1.0 with all other terms zero,
        // which passes the input through unchanged.
        if (bypass) {
            return new int[]{Q27, 0, 0, 0, 0};
        }

        // w0 is the frequency as an angle per sample, normalized by fs. A = 10^(dbGain/40): 6 dB
        // gives A ≈ 1.413, and 0 dB gives A = 1, where the peak case has b equal to a and so
        // yields b0f = Q27.
        double w0 = 2 * Math.PI * freqHz / fs;
        double cosw0 = Math.cos(w0);
        double sinw0 = Math.sin(w0);
        double A = Math.pow(10.0, dbGain / 40.0);

        double b0;
        double b1;
        double b2;
        double a0;
        double a1;
        double a2;

        switch (type) {
            case TYPE_LOW_SHELF: {
                double sqrtA = Math.sqrt(A);
                double alpha = sinw0 / (2 * sqrtA * q);

                b0 =    A * ((A + 1) - (A - 1) * cosw0 + 2 * sqrtA * alpha);
                b1 =  2 * A * ((A - 1) - (A + 1) * cosw0);
                b2 =    A * ((A + 1) - (A - 1) * cosw0 - 2 * sqrtA * alpha);

                a0 =        ((A + 1) + (A - 1) * cosw0 + 2 * sqrtA * alpha);
                a1 =   -2 * ((A - 1) + (A + 1) * cosw0);
                a2 =        ((A + 1) + (A - 1) * cosw0 - 2 * sqrtA * alpha);
                break;
            }

            case TYPE_HIGH_SHELF: {
                double sqrtA = Math.sqrt(A);
                double alpha = sinw0 / (2 * sqrtA * q);

                b0 =    A * ((A + 1) + (A - 1) * cosw0 + 2 * sqrtA * alpha);
                b1 = -2 * A * ((A - 1) + (A + 1) * cosw0);
                b2 =    A * ((A + 1) + (A - 1) * cosw0 - 2 * sqrtA * alpha);

                a0 =        (A + 1) - (A - 1) * cosw0 + 2 * sqrtA * alpha;
                a1 =    2 * ((A - 1) - (A + 1) * cosw0);
                a2 =        (A + 1) - (A - 1) * cosw0 - 2 * sqrtA * alpha;
                break;
            }

            case TYPE_PEAK: {
                double alpha = sinw0 / (2 * q);

                b0 = 1 + alpha * A;
                b1 = -2 * cosw0;
                b2 = 1 - alpha * A;

                a0 = 1 + alpha / A;
                a1 = -2 * cosw0;
                a2 = 1 - alpha / A;
                break;
            }

            // Low-pass and high-pass ignore dbGain; only freqHz, q and fs shape them.
            case TYPE_LOW_PASS: {
                double alpha = sinw0 / (2 * q);

                b0 = (1 - cosw0) / 2;
                b1 =  1 - cosw0;
                b2 = (1 - cosw0) / 2;

                a0 =  1 + alpha;
                a1 = -2 * cosw0;
                a2 =  1 - alpha;
                break;
            }

            case TYPE_HIGH_PASS: {
                double alpha = sinw0 / (2 * q);

                b0 =  (1 + cosw0) / 2;
                b1 = -(1 + cosw0);
                b2 =  (1 + cosw0) / 2;

                a0 =   1 + alpha;
                a1 =  -2 * cosw0;
                a2 =   1 - alpha;
                break;
            }

            // Any type outside 1–5 throws before anything is scaled.
            default:
                throw new IllegalArgumentException("Unsupported filter type: " + type);
        }

        // Dividing every term by a0 makes a0 equal 1 so it drops out, and the feedback terms are
        // negated; Math.round returns a long, which the int cast narrows to 32 bits.
        int b0f = (int) Math.round(b0 / a0 * Q27);
        int b2f = (int) Math.round(b2 / a0 * Q27);
        int naf = (int) Math.round(-(a1 / a0) * Q27);
        int b1f = (int) Math.round(b1 / a0 * Q27);
        int naf2 = (int) Math.round(-(a2 / a0) * Q27);

        return new int[]{b0f, b2f, naf, b1f, naf2};
    }

    public static byte[] coeffToBytes(int[] c) {
        if (c == null || c.length != 5) {
            throw new IllegalArgumentException("coeff must be int[5]");
        }
        // Each int is written least significant byte first, four bytes per term, so Q27
        // (0x08000000) becomes 00 00 00 08.
        byte[] out = new byte[20];
        int idx = 0;
        for (int i = 0; i < 5; i++) {
            int v = c[i];
            out[idx++] = (byte) (v & 0xFF);
            out[idx++] = (byte) ((v >> 8) & 0xFF);
            out[idx++] = (byte) ((v >> 16) & 0xFF);
            out[idx++] = (byte) ((v >> 24) & 0xFF);
        }
        return out;
    }

    public static byte[] coeffsToBytes(int[][] coeffs) {
        // Null or empty input gives an empty array rather than an error, but any row that is null
        // or not of length 5 throws through coeffToBytes.
        if (coeffs == null || coeffs.length == 0) {
            return new byte[0];
        }
        byte[] out = new byte[coeffs.length * 20];
        for (int i = 0; i < coeffs.length; i++) {
            byte[] b = coeffToBytes(coeffs[i]);
            // Row i lands at offset i*20; for example, row 2 fills bytes 40–59.
            System.arraycopy(b, 0, out, i * 20, 20);
        }
        return out;
    }
}
