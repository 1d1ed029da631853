package com.melnemex.sdk.kt.kt0210;

/**
 * Builds biquad coefficients for a 96 kHz sample rate and packs them as 20 little-endian bytes in
 * the order b0, b1, b2, -a1, -a2, each scaled by 2^30.
 */
class WpEQFilter {

    private static final int SAMPLE_RATE = 96000; // 采样率
    /**
     * With 30 fractional bits in an int, each coefficient must lie in [-2, 2); 1.0 becomes
     * 1073741824 (0x40000000).
     */
    private static final int SCALE_BITS = 30;  // 定点纯小数

    public static byte[] computePeak(double fc, double Q, double gain) {
        double[] b = new double[3]; // 分子系数
        double[] a = new double[3]; // 分母系数

        // Equals 10^(gain/40): +6 dB gives A ≈ 1.41, and 0 dB gives A = 1, where b equals a and
        // the band is flat.
        double A = Math.sqrt(Math.pow(10, gain / 20.0)); // gain 转换为线性增益
        // Example: fc = 1000 gives w0 ≈ 0.0654 rad.
        double w0 = 2.0 * Math.PI * fc / SAMPLE_RATE;
        // Q must be nonzero; Q = 0 makes alpha infinite.
        double alpha = Math.sin(w0) / (2.0 * Q);

        // PEAKING filter coefficients
        b[0] = 1 + alpha * A;
        b[1] = -2.0 * Math.cos(w0);
        b[2] = 1 - alpha * A;
        a[0] = 1 + alpha / A;
        a[1] = -2.0 * Math.cos(w0);
        a[2] = 1 - alpha / A;

        //normalize coefficients
        normalizeCoeffs(b, a);
        // Quantize to fixed point
        int[] coeffs = quantizer(b, a);
        // Allocate byte array (4 bytes per coefficient * 5 coefficients = 20 bytes)
        byte[] byteCoeffs = new byte[coeffs.length * 4];
        // Fill byte array from coefficients
        fillFilterBytes(byteCoeffs, coeffs);
        return byteCoeffs;
    }

    /**
     * gain is not used by the lowpass formula.
     */
    public static byte[] computeLowpass(double fc, double Q, double gain) {
        double[] b = new double[3]; // 分子系数
        double[] a = new double[3]; // 分母系数

        double w0 = 2.0 * Math.PI * fc / SAMPLE_RATE;
        double alpha = Math.sin(w0) / (2.0 * Q);

        // LOWPASS filter coefficients
        b[0] = (1 - Math.cos(w0)) / 2;
        b[1] = 1 - Math.cos(w0);
        b[2] = (1 - Math.cos(w0)) / 2;
        a[0] = 1 + alpha;
        a[1] = -2.0 * Math.cos(w0);
        a[2] = 1 - alpha;

        //normalize coefficients
        normalizeCoeffs(b, a);
        // Quantize to fixed point
        int[] coeffs = quantizer(b, a);
        // Allocate byte array (4 bytes per coefficient * 5 coefficients = 20 bytes)
        byte[] byteCoeffs = new byte[coeffs.length * 4];
        // Fill byte array from coefficients
        fillFilterBytes(byteCoeffs, coeffs);
        return byteCoeffs;
    }

    /**
     * gain is not used by the highpass formula.
     */
    public static byte[] computeHighpass(double fc, double Q, double gain) {
        double[] b = new double[3]; // 分子系数
        double[] a = new double[3]; // 分母系数

        double w0 = 2.0 * Math.PI * fc / SAMPLE_RATE;
        double alpha = Math.sin(w0) / (2.0 * Q);

        // HIGHPASS filter coefficients
        b[0] = (1 + Math.cos(w0)) / 2;
        b[1] = -(1 + Math.cos(w0));
        b[2] = (1 + Math.cos(w0)) / 2;
        a[0] = 1 + alpha;
        a[1] = -2.0 * Math.cos(w0);
        a[2] = 1 - alpha;

        //normalize coefficients
        normalizeCoeffs(b, a);
        // Quantize to fixed point
        int[] coeffs = quantizer(b, a);
        // Allocate byte array (4 bytes per coefficient * 5 coefficients = 20 bytes)
        byte[] byteCoeffs = new byte[coeffs.length * 4];
        // Fill byte array from coefficients
        fillFilterBytes(byteCoeffs, coeffs);
        return byteCoeffs;
    }

    public static byte[] computeLowshelf(double fc, double Q, double gain) {
        double[] b = new double[3]; // 分子系数
        double[] a = new double[3]; // 分母系数

        // Shelf amplitude, e.g. +12 dB gives A ≈ 1.995.
        double A = Math.pow(10, gain / 40.0);
        double w0 = 2.0 * Math.PI * fc / SAMPLE_RATE;
        // Q is not used; the shelf slope factor is fixed
        double alpha = Math.sin(w0)/2 * Math.sqrt( (A + 1/A) * 0.25 + 2 );

        // LOWSHELF filter coefficients
        b[0] = A * ( (A + 1) - (A - 1) * Math.cos(w0) + 2 * Math.sqrt(A) * alpha );
        b[1] =  2 * A * ( (A - 1) - (A + 1) * Math.cos(w0)              );
        b[2] =    A * ( (A + 1) - (A - 1) * Math.cos(w0) - 2 * Math.sqrt(A) * alpha );
        a[0] =          (A + 1) + (A - 1) * Math.cos(w0) + 2 * Math.sqrt(A) * alpha;
        a[1] =   -2 * ( (A - 1) + (A + 1) * Math.cos(w0)              );
        a[2] =          (A + 1) + (A - 1) * Math.cos(w0) - 2 * Math.sqrt(A) * alpha;

        //normalize coefficients
        normalizeCoeffs(b, a);
        // Quantize to fixed point
        int[] coeffs = quantizer(b, a);
        // Allocate byte array (4 bytes per coefficient * 5 coefficients = 20 bytes)
        byte[] byteCoeffs = new byte[coeffs.length * 4];
        // Fill byte array from coefficients
        fillFilterBytes(byteCoeffs, coeffs);
        return byteCoeffs;
    }

    public static byte[] computeHighshelf(double fc, double Q, double gain) {
        double[] b = new double[3]; // 分子系数
        double[] a = new double[3]; // 分母系数

        // Only the sign of gain is kept here; the shelf amplitude is computed from |gain| with
        // this sign restored, so a negative gain gives A < 1.
        int flag = 1;
        if(gain >= 0){
            flag = 1;
        }else{
            flag = -1;
        }
        gain = Math.abs(gain);
        double A = Math.pow(10, flag * gain / 40.0);
        double w0 = 2.0 * Math.PI * fc / SAMPLE_RATE;
        // Q is not used; the shelf slope factor is fixed
        double alpha = Math.sin(w0) * Math.sqrt( (A + 1/A) * 0.41422712487625524 + 2 ) / 2;

        // HIGHSHELF filter coefficients
        b[0] =       A * ( (A + 1) + (A - 1) * Math.cos(w0) + 2 * Math.sqrt(A) * alpha );
        b[1] = -2 * A * ( (A - 1) + (A + 1) * Math.cos(w0)                );
        b[2] =       A * ( (A + 1) + (A - 1) * Math.cos(w0) - 2 * Math.sqrt(A) * alpha );
        a[0] =              (A + 1) - (A - 1) * Math.cos(w0) + 2 * Math.sqrt(A) * alpha;
        a[1] =    2 * ( (A - 1) - (A + 1) * Math.cos(w0)                 );
        a[2] =              (A + 1) - (A - 1) * Math.cos(w0) - 2 * Math.sqrt(A) * alpha;

        // Normalize by a0
        double a0 = a[0];
        // Same as normalizeCoeffs; a negative gain gives A < 1 and therefore a cut.
        for(int i = 0; i < 3; i++) {
            b[i] = b[i] / a0;
            a[i] = a[i] / a0;
        }

        // Quantize to fixed point
        int[] coeffs = quantizer(b, a);
        // Allocate byte array (4 bytes per coefficient * 5 coefficients = 20 bytes)
        byte[] byteCoeffs = new byte[coeffs.length * 4];
        // Fill byte array from coefficients
        fillFilterBytes(byteCoeffs, coeffs);
        return byteCoeffs;
    }

    /**
     * Divides both arrays by a[0] so the leading denominator term becomes 1 and can be dropped.
     * a[0] must be nonzero. It is read into a0 before the loop because a[0] itself is overwritten
     * at i = 0.
     */
    private static void normalizeCoeffs(double[] b, double[] a) {
        double a0 = a[0];
        for(int i = 0; i < b.length; i++) {
            b[i] = b[i] / a0;
            a[i] = a[i] / a0;
        }
    }

    private static int[] quantizer(double[] b, double[] a) {
        int[] aFixed = new int[a.length];
        for(int i = 0; i < a.length; i++){
            // Math.round returns a long, and the int cast keeps only the low 32 bits, which is why
            // values must stay in [-2, 2).
            aFixed[i] = (int) Math.round(a[i] * (1 << SCALE_BITS)) ;
        }
        int[] bFixed = new int[b.length];
        for(int i = 0; i < b.length; i++){
            bFixed[i] = (int) Math.round(b[i] * (1 << SCALE_BITS)) ;
        }
        // a[0] is 1 after normalization and is not sent, so the output always holds exactly five
        // values.
        int[] coeffs = new int[5];
        coeffs[0] = bFixed[0];  // b0
        coeffs[1] = bFixed[1];  // b1
        coeffs[2] = bFixed[2];  // b2
        // Feedback terms are stored negated. For example, a1 = -1.9 is stored as +1.9 · 2^30.
        coeffs[3] = -aFixed[1]; // -a1
        coeffs[4] = -aFixed[2]; // -a2
        return coeffs;
    }

    /**
     * byteCoeffs needs 4 bytes per coefficient. For example, 0x40000000 is written as 00 00 00 40.
     */
    private static void fillFilterBytes(byte[] byteCoeffs, int[] coeffs) {
        int index = 0;
        for(int i = 0; i < coeffs.length; i++) { // 遍历所有系数
            byteCoeffs[index++] = (byte) (coeffs[i] & 0xFF);         // LSB 最低字节
            byteCoeffs[index++] = (byte) ((coeffs[i] >> 8) & 0xFF);
            byteCoeffs[index++] = (byte) ((coeffs[i] >> 16) & 0xFF);
            byteCoeffs[index++] = (byte) ((coeffs[i] >> 24) & 0xFF);// MSB
        }
    }

}
