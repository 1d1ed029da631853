/*
 * Turns one EQ band (frequency, Q, gain in dB) into a 20-byte biquad coefficient block: each
 * compute method derives b0..b2 and a0..a2 and divides all six by a0, quantizer converts them to
 * fixed point, and fillFilterBytes packs them. FS = 96000 Hz is used for every band type.
 */
package com.melnemex.sdk.cb.base.internal;

class WpCBBaseEQFilter {

    /**
     * Fixed point with 30 fractional bits: 1.0 becomes 1 << 30 = 0x40000000, so a coefficient must
     * stay within about ±2.0 to fit an int.
     */
    private static final int SCALE_BITS = 30;
    private static final int FS = 96000;

    public static byte[] computePeak(double fc, double Q, double gainDB) {
        byte[] result = new byte[20];
        // Equals 10^(gainDB/40); for 6 dB, A ≈ 1.41, and at 0 dB A = 1 makes the b and a terms
        // equal, so the band is flat.
        double A = Math.sqrt(Math.pow(10, gainDB / 20));
        // At fc = 1000, omega = 2π·1000/96000 ≈ 0.0654 radians.
        double omega = 2 * Math.PI * fc / FS;
        // Q must be non-zero; Q = 0 divides by zero and yields infinite or NaN coefficients.
        double alpha = Math.sin(omega) / (2 * Q);

        double b0 = 1 + alpha * A;
        double b1 = -2 * Math.cos(omega);
        double b2 = 1 - alpha * A;
        double a0 = 1 + alpha / A;
        double a1 = -2 * Math.cos(omega);
        double a2 = 1 - alpha / A;

        double[] a = {a0 / a0, a1 / a0, a2 / a0};
        double[] b = {b0 / a0, b1 / a0, b2 / a0};

        int[] coeffs = quantizer(a, b);
        fillFilterBytes(result, coeffs);
        return result;
    }


    /**
     * gainDB is not used by the low-pass or high-pass math; only fc and Q shape them.
     */
    public static byte[] computeLowpass(double fc, double Q, double gainDB) {
        byte[] result = new byte[20];
        double omega = 2 * Math.PI * fc / FS;
        double alpha = Math.sin(omega) / (2 * Q);

        double b0 = (1 - Math.cos(omega)) / 2;
        double b1 = 1 - Math.cos(omega);
        double b2 = (1 - Math.cos(omega)) / 2;
        double a0 = 1 + alpha;
        double a1 = -2 * Math.cos(omega);
        double a2 = 1 - alpha;

        double[] a = {a0 / a0, a1 / a0, a2 / a0};
        double[] b = {b0 / a0, b1 / a0, b2 / a0};

        int[] coeffs = quantizer(a, b);
        fillFilterBytes(result, coeffs);
        return result;
    }

    public static byte[] computeHighpass(double fc, double Q, double gainDB) {
        byte[] result = new byte[20];
        double omega = 2 * Math.PI * fc / FS;
        double alpha = Math.sin(omega) / (2 * Q);

        double b0 = (1 + Math.cos(omega)) / 2;
        double b1 = -(1 + Math.cos(omega));
        double b2 = (1 + Math.cos(omega)) / 2;
        double a0 = 1 + alpha;
        double a1 = -2 * Math.cos(omega);
        double a2 = 1 - alpha;

        double[] a = {a0 / a0, a1 / a0, a2 / a0};
        double[] b = {b0 / a0, b1 / a0, b2 / a0};

        int[] coeffs = quantizer(a, b);
        fillFilterBytes(result, coeffs);
        return result;
    }

    public static byte[] computeLowshelf(double fc, double Q, double gainDB) {
        byte[] result = new byte[20];
        double A = Math.pow(10, gainDB / 40);
        double omega = 2 * Math.PI * fc / FS;
        // Q is not read by either shelf; the term under the square root uses only A.
        double alpha = Math.sin(omega) / 2 * Math.sqrt((A + 1 / A) * 0.25 + 2);

        double b0 = A * ((A + 1) - (A - 1) * Math.cos(omega) + 2 * Math.sqrt(A) * alpha);
        double b1 = 2 * A * ((A - 1) - (A + 1) * Math.cos(omega));
        double b2 = A * ((A + 1) - (A - 1) * Math.cos(omega) - 2 * Math.sqrt(A) * alpha);
        double a0 = (A + 1) + (A - 1) * Math.cos(omega) + 2 * Math.sqrt(A) * alpha;
        double a1 = -2 * ((A - 1) + (A + 1) * Math.cos(omega));
        double a2 = (A + 1) + (A - 1) * Math.cos(omega) - 2 * Math.sqrt(A) * alpha;

        double[] a = {a0 / a0, a1 / a0, a2 / a0};
        double[] b = {b0 / a0, b1 / a0, b2 / a0};

        int[] coeffs = quantizer(a, b);
        fillFilterBytes(result, coeffs);
        return result;
    }

    public static byte[] computeHighshelf(double fc, double Q, double gainDB) {
        byte[] result = new byte[20];
        // The high shelf builds A from the gain's magnitude and applies the sign in the exponent,
        // so a negative gain gives a cut.
        int inv = (gainDB >= 0) ? 1 : -1;
        // For -6 dB, A = 10^(-0.15) ≈ 0.71, the reciprocal of the +6 dB value.
        double A = Math.pow(10, inv * Math.abs(gainDB) / 40);
        double omega = 2 * Math.PI * fc / FS;
        double alpha = Math.sin(omega) * Math.sqrt((A + 1 / A) * 0.41422712487625524 + 2) / 2;

        double b0 = A * ((A + 1) + (A - 1) * Math.cos(omega) + 2 * Math.sqrt(A) * alpha);
        double b1 = -2 * A * ((A - 1) + (A + 1) * Math.cos(omega));
        double b2 = A * ((A + 1) + (A - 1) * Math.cos(omega) - 2 * Math.sqrt(A) * alpha);
        double a0 = (A + 1) - (A - 1) * Math.cos(omega) + 2 * Math.sqrt(A) * alpha;
        double a1 = 2 * ((A - 1) - (A + 1) * Math.cos(omega));
        double a2 = (A + 1) - (A - 1) * Math.cos(omega) - 2 * Math.sqrt(A) * alpha;

        double[] a = {a0 / a0, a1 / a0, a2 / a0};
        double[] b = {b0 / a0, b1 / a0, b2 / a0};

        int[] coeffs = quantizer(a, b);
        fillFilterBytes(result, coeffs);
        return result;
    }


    /**
     * Math.round returns a long and the int cast keeps its low 32 bits, so a value past ±2.0
     * wraps: 2.5 scales to 2684354560 and becomes -1610612736.
     */
    private static int[] quantizer(double[] a, double[] b) {
        int scale = 1 << SCALE_BITS;
        int[] fixedA = new int[a.length];
        int[] fixedB = new int[b.length];

        for (int i = 0; i < a.length; i++) {
            fixedA[i] = (int) Math.round(a[i] * scale);
        }

        for (int i = 0; i < b.length; i++) {
            fixedB[i] = (int) Math.round(b[i] * scale);
        }

        // Output order is b0, b1, b2, -a1, -a2; a0 is 1 after normalising and is dropped. Negating
        // means a1 = -1.5 is stored as 1610612736 (0x60000000).
        int[] result = new int[5];
        result[0] = fixedB[0];
        result[1] = fixedB[1];
        result[2] = fixedB[2];
        result[3] = -fixedA[1];
        result[4] = -fixedA[2];


        return result;
    }

    /**
     * Writes each int as four little-endian bytes, e.g. 0x40000000 → 00 00 00 40; filter needs
     * 4·data.length bytes, 20 for the five coefficients.
     */
    private static void fillFilterBytes(byte[] filter, int[] data) {
        int index = 0;
        for (int i = 0; i < data.length; i++) {
            int value = data[i];
            filter[index] = (byte) (value & 0xFF);
            filter[index + 1] = (byte) ((value >> 8) & 0xFF);
            filter[index + 2] = (byte) ((value >> 16) & 0xFF);
            filter[index + 3] = (byte) ((value >> 24) & 0xFF);
            index += 4;
        }
    }
}
