/*
 * Computes the coefficients of one biquad filter for a peak, lowpass, highpass, low shelf or high
 * shelf, with the sample rate fixed at 96 kHz. Each compute method derives b0..b2 and a0..a2 from
 * freq, q and db, then divides them all by a0. quantizer then scales the results to signed fixed
 * point with 30 fractional bits and returns five ints. fillFilterBytes packs those ints
 * little-endian into the 20-byte array that every public method returns.
 */
package com.melnemex.sdk.cb1300.internal;

class WpCB1300EQFilter {

    // 内部使用30位小数
    private static final int SCALE_BITS = 30;

    /**
     * Used in every omega = 2*PI*freq/FS; for example, freq 1000 gives omega of about 0.06545 rad.
     */
    private static final int FS = 96000;

    /**
     * Writes each int as four little-endian bytes, so target must hold 4 * filter.length bytes;
     * the five quantized coefficients fill exactly 20.
     */
    private static void fillFilterBytes(byte[] target, int[] filter) {
        int start = 0;
        for (int index = 0; index < filter.length; index++) {
            int value = filter[index];
            target[start] = (byte) (value & 0xff);
            start++;
            target[start] = (byte) ((value >> 8) & 0xff);
            start++;
            target[start] = (byte) ((value >> 16) & 0xff);
            start++;
            target[start] = (byte) ((value >> 24) & 0xff);
            start++;
        }
    }

    /**
     * A is 10^(db/40), taken as the square root of 10^(db/20). With db 0, A is 1, so b0..b2 equal
     * a0..a2, the numerator equals the denominator and the filter passes audio unchanged; b0/a0 is
     * then 1, which quantizes to 1073741824.
     */
    public static byte[] computePeak(double freq, double q, double db) {
        byte[] result = new byte[20];
        double A = Math.sqrt(Math.pow(10, db / 20));
        double omega = 2 * Math.PI * freq / FS;
        double sn = Math.sin(omega);
        double cs = Math.cos(omega);
        double alpha = sn / (2 * q);

        double b0 = 1 + alpha * A;
        double b1 = -2 * cs;
        double b2 = 1 - alpha * A;

        double a0 = 1 + alpha / A;
        double a1 = -2 * cs;
        double a2 = 1 - alpha / A;

        // Dividing by a0 makes the leading denominator term exactly 1, which is why quantizer can
        // leave that term out of its output.
        double[] numc = new double[] { b0 / a0, b1 / a0, b2 / a0 };
        double[] denc = new double[] { 1, a1 / a0, a2 / a0 };

        int[] res = quantizer(denc, numc);
        fillFilterBytes(result, res);
        return result;
    }

    /**
     * The numerator taps sum to 2(1-cs), the same as a0+a1+a2 = 2 - 2cs, so the gain at DC is 1.
     */
    public static byte[] computeLowpass(double freq, double q, double db) {
        byte[] result = new byte[20];
        double omega = 2 * Math.PI * freq / FS;
        double sn = Math.sin(omega);
        double cs = Math.cos(omega);
        double alpha = sn / (2 * q);
        double b0 = (1 - cs) / 2;
        double b1 = 1 - cs;
        double b2 = (1 - cs) / 2;
        double a0 = 1 + alpha;
        double a1 = -2 * cs;
        double a2 = 1 - alpha;

        double[] numc = new double[] { b0 / a0, b1 / a0, b2 / a0 };
        double[] denc = new double[] { 1, a1 / a0, a2 / a0 };

        int[] res = quantizer(denc, numc);
        fillFilterBytes(result, res);
        return result;
    }

    /**
     * The numerator taps (1+cs)/2, -(1+cs) and (1+cs)/2 sum to zero, so the response at DC is
     * zero.
     */
    public static byte[] computeHighpass(double freq, double q, double db) {
        byte[] result = new byte[20];
        double omega = 2 * Math.PI * freq / FS;
        double sn = Math.sin(omega);
        double cs = Math.cos(omega);
        double alpha = sn / (2 * q);
        double b0 = (1 + cs) / 2;
        double b1 = -(1 + cs);
        double b2 = (1 + cs) / 2;
        double a0 = 1 + alpha;
        double a1 = -2 * cs;
        double a2 = 1 - alpha;

        double[] numc = new double[] { b0 / a0, b1 / a0, b2 / a0 };
        double[] denc = new double[] { 1, a1 / a0, a2 / a0 };

        int[] res = quantizer(denc, numc);
        fillFilterBytes(result, res);
        return result;
    }

    /**
     * a is 10^(db/40); for example, db 6 gives a of about 1.4125 and beta of about 1.1885. The
     * shelf slope comes from the fixed constants in alpha rather than from q.
     */
    public static byte[] computeLowshelf(double freq, double q, double db) {
        byte[] result = new byte[20];
        double a = Math.pow(10, db / 40);
        double omega = 2 * Math.PI * freq / FS;
        double sn = Math.sin(omega);
        double cs = Math.cos(omega);
        double alpha = sn / 2 * Math.sqrt(((1 / a) + a) * 0.25 + 2);
        double beta = Math.sqrt(a);

        double b0 = a * ((a + 1) - (a - 1) * cs + beta * 2 * alpha);
        double b1 = 2 * a * ((a - 1) - (a + 1) * cs);
        double b2 = a * ((a + 1) - (a - 1) * cs - beta * 2 * alpha);
        double a0 = (a + 1) + (a - 1) * cs + beta * 2 * alpha;
        double a1 = -2 * ((a - 1) + (a + 1) * cs);
        double a2 = (a + 1) + (a - 1) * cs - beta * 2 * alpha;

        double[] numc = new double[] { b0 / a0, b1 / a0, b2 / a0 };
        double[] denc = new double[] { 1, a1 / a0, a2 / a0 };

        int[] res = quantizer(denc, numc);
        fillFilterBytes(result, res);
        return result;
    }

    public static byte[] computeHighshelf(double freq, double q, double db) {
        byte[] result = new byte[20];
        // a is built from the signed gain, so a negative db gives a treble cut.
        int sign_db = db >= 0 ? 1 : -1;
        // sign_db * |db| equals the original db, so a works out to 10^(db/40) just as in the low
        // shelf.
        db = Math.abs(db);
        double a = Math.pow(10, sign_db * db / 40);
        double omega = 2 * Math.PI * freq / FS;
        double sn = Math.sin(omega);
        double cs = Math.cos(omega);
        double alpha = sn * Math.sqrt(((1 / a) + a) * 0.41422712487625524 + 2) / 2;
        double beta = Math.sqrt(a);

        double b0 = a * ((a + 1) + (a - 1) * cs + beta * 2 * alpha);
        double b1 = -2 * a * ((a - 1) + (a + 1) * cs);
        double b2 = a * ((a + 1) + (a - 1) * cs - beta * 2 * alpha);
        double a0 = (a + 1) - (a - 1) * cs + beta * 2 * alpha;
        double a1 = 2 * ((a - 1) - (a + 1) * cs);
        double a2 = (a + 1) - (a - 1) * cs - beta * 2 * alpha;

        double[] numc = new double[] { b0 / a0, b1 / a0, b2 / a0 };
        double[] denc = new double[] { 1, a1 / a0, a2 / a0 };

        int[] res = quantizer(denc, numc);
        fillFilterBytes(result, res);
        return result;
    }

    /**
     * Scales each coefficient by 2^30 and rounds it, so only values within [-2, 2) fit in an int;
     * values outside that range wrap when narrowed. For example, 1.0 becomes 1073741824 and -1.9
     * becomes -2040109466. The result is ordered b0, b1, b2, -a1, -a2; denc[0], which is 1 after
     * normalization, is dropped, and the two remaining denominator taps are negated.
     */
    private static int[] quantizer(double[] denc, double[] numc) {
        // 系数量化的基准是SCALE_BITS中有几位小数
        int n = 1 << SCALE_BITS;

        int[] tmpDenc = new int[denc.length];
        int[] tmpNumc = new int[numc.length];

        // 分母
        for (int i = 0; i < denc.length; i++) {
            // Math.round on a double returns a long, and the int cast keeps only its low 32 bits.
            tmpDenc[i] = (int) Math.round(denc[i] * n);
        }

        // 分子
        for (int i = 0; i < numc.length; i++) {
            tmpNumc[i] = (int) Math.round(numc[i] * n);
        }

        // 返回值
        return new int[] { tmpNumc[0], tmpNumc[1], tmpNumc[2], -tmpDenc[1], -tmpDenc[2] };
    }

}
