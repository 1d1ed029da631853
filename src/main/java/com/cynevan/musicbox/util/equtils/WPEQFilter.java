/*
 * Designs single biquad sections at a fixed 96 kHz rate and packs each into 20 bytes. Each compute
 * method derives normalised coefficients for one shape, then calls quantizer and fillFilterBytes
 * in that order. quantizer orders the coefficients as b0, b1, b2, -a1, -a2 and scales them by
 * 2^30, and fillFilterBytes writes each as four little-endian bytes. A scaled value fits the
 * 32-bit slot only when its coefficient lies in [-2, 2).
 */
package com.cynevan.musicbox.util.equtils;

public class WPEQFilter {
    /**
     * fc is measured against this rate, so fc = 1000 gives omega ≈ 0.06545 rad.
     */
    private static final int FS = 96000;
    /**
     * 2^30 is 1073741824, so a coefficient of 1.0 becomes 1073741824 and 0.5 becomes 536870912.
     */
    private static final int SCALE_BITS = 30;

    public static byte[] computePeak(double fc, double Q, double gainDB) {
        byte [] data = new byte[20];  // 存储20字节的滤波器系数

        // sqrt(10^(gain/20)) equals 10^(gain/40), the same A as in the shelf methods.
        double A = Math.sqrt(Math.pow(10, gainDB / 20));
        double omega = 2 * Math.PI * fc / FS;
        double alpha = Math.sin(omega) / (2 * Q);

        double b0 = 1 + alpha * A;
        double b1 = -2 * Math.cos(omega);
        double b2 = 1 - alpha * A;
        double a0 = 1 + alpha / A;
        double a1 = -2 * Math.cos(omega);
        double a2 = 1 - alpha / A;

        double[] bCoeffs = {b0 / a0, b1 / a0, b2 / a0};
        double[] aCoeffs = {1, a1 / a0, a2 / a0};

        int[] quantizedReversed = quantizer(aCoeffs, bCoeffs);
        fillFilterBytes(data, quantizedReversed);

        return data;
    }
    /**
     * Lowpass and highpass take gainDB but do not use it.
     */
    public static byte[] computeLowpass(double fc, double Q, double gainDB) {
        byte[] data = new byte[20];
        double omega=2*Math.PI*fc/FS;
        double alpha=Math.sin(omega)/(2*Q);

        double b0=(1-Math.cos(omega))/2;
        double b1=1-Math.cos(omega);
        double b2=(1-Math.cos(omega))/2;
        double a0=1+alpha;
        double a1=-2*Math.cos(omega);
        double a2=1-alpha;

        double[] bCoeffs = {b0 / a0, b1 / a0, b2 / a0};
        double[] aCoeffs = {1, a1 / a0, a2 / a0};

        int[] quantizedReversed = quantizer(aCoeffs, bCoeffs);
        fillFilterBytes(data, quantizedReversed);

        return data;
    }

    public static byte[] computeHighpass(double fc, double Q, double gainDB) {
        byte[] data = new byte[20];
        double omega=2*Math.PI*fc/FS;
        double alpha=Math.sin(omega)/(2*Q);

        double b0=(1+Math.cos(omega))/2;
        double b1=-(1+Math.cos(omega));
        double b2=(1+Math.cos(omega))/2;
        double a0=1+alpha;
        double a1=-2*Math.cos(omega);
        double a2=1-alpha;

        double[] bCoeffs = {b0 / a0, b1 / a0, b2 / a0};
        double[] aCoeffs = {1, a1 / a0, a2 / a0};

        int[] quantizedReversed = quantizer(aCoeffs, bCoeffs);
        fillFilterBytes(data, quantizedReversed);

        return data;
    }

    public static byte[] computeLowshelf(double fc, double Q, double gainDB) {
        byte[] data = new byte[20];

        double A=Math.pow(10,gainDB/40);
        double omega=2*Math.PI*fc/FS;
        // This alpha does not use Q; it depends only on omega and A through the fixed factor under
        // the square root.
        double alpha= Math.sin(omega) / 2.0 * Math.sqrt((1/A + A)*(1.0/4.0) + 2.0);

        double b0=(A*((A+1)-(A-1)*Math.cos(omega)+2*Math.sqrt(A)*(alpha)));
        double b1=((2*A*((A-1)-(A+1)*Math.cos(omega))));
        double b2=((A*((A+1)-(A-1)*Math.cos(omega)-2*Math.sqrt(A)*(alpha))));
        double a0=((A+1)+(A-1)*Math.cos(omega)+2*Math.sqrt(A)*alpha);
        double a1=(-2*((A-1)+(A+1)*Math.cos(omega)));
        double a2=((A+1)+(A-1)*Math.cos(omega)-2*Math.sqrt(A)*alpha);


        double b[] = new double[]{b0 / a0, b1 / a0, b2 / a0};
        double a[] = new double[]{1, a1 / a0, a2 / a0};
        int quantizedCoeffs[] = quantizer(a, b);

        fillFilterBytes(data, quantizedCoeffs);

        return data;
    }

    public static byte[] computeHighshelf(double fc, double Q, double gainDB) {
        byte[] data = new byte[20];

        // 符号参数先处理
        int sign = (gainDB >= 0) ? 1 : -1;
        // A is built from the magnitude of gainDB with the sign in the exponent, so a negative
        // gain gives a cut.
        double A = Math.pow(10, sign * Math.abs(gainDB) / 40);

        double omega = 2 * Math.PI * fc / FS;
        // Q is not used here either, and the fixed factor under the square root sets the shelf's
        // transition.
        double alpha = Math.sin(omega) * Math.sqrt((1/A + A)*0.41422712487625524 + 2.0) / 2.0;

        double b[] = new double[3];
        double a[] = new double[3];

        double sqrtA = Math.sqrt(A);

        // 高架滤波器系数计算
        b[0] = A * ((A + 1) + (A - 1) * Math.cos(omega) + 2 * sqrtA * alpha);
        b[1] = -A * 2 * ((A - 1) + (A + 1) * Math.cos(omega));
        b[2] = A * ((A + 1) + (A - 1) * Math.cos(omega) - 2 * sqrtA * alpha);

        a[0] = (A + 1) - (A - 1) * Math.cos(omega) + 2 * sqrtA * alpha;
        a[1] = 2 * ((A - 1) - (A + 1) * Math.cos(omega));
        a[2] = (A + 1) - (A - 1) * Math.cos(omega) - 2 * sqrtA * alpha;

        // 归一化
        double a0 = a[0];
        b[0] = b[0] / a0;
        b[1] = b[1] / a0;
        b[2] = b[2] / a0;
        // a[0] is set to 1 for completeness; quantizer reads only a[1] and a[2].
        a[0] = 1;
        a[1] = a[1] / a0;
        a[2] = a[2] / a0;

        int quantizedCoeffs[] = quantizer(a, b);

        fillFilterBytes(data, quantizedCoeffs);

        return data;
    }



    // 按2^30定点量化，输出顺序为 b0 b1 b2 -a1 -a2
    private static int[] quantizer(double ankn[], double weipn[]){
        int ankn_12_30[] = new int[ankn.length];
        int weipn_12_30[] = new int[weipn.length];
        int temp[]=new int[5];
        for (int i=0;i<ankn.length;i++)
            ankn_12_30[i] = (int)Math.round(ankn[i] * Math.pow(2 , SCALE_BITS));

        for (int i=0;i<weipn.length;i++)
            weipn_12_30[i] = (int)Math.round(weipn[i] * Math.pow(2 , SCALE_BITS));

        temp[0]=weipn_12_30[0];
        temp[1]=weipn_12_30[1];
        temp[2]=weipn_12_30[2];
        temp[3]=-ankn_12_30[1];
        temp[4]=-ankn_12_30[2];

        return temp;
    }

    /**
     * Each int takes four bytes, so five values fill all 20 bytes; data must hold 4 bytes per
     * value. For example, 1073741824 (0x40000000) is written as 00 00 00 40.
     */
    private static void fillFilterBytes(byte[] data, int[] quantizedCoeffs) {
        int index = 0;  // 单字节索引
        for (int i = 0; i < quantizedCoeffs.length; i++) {
            int val = quantizedCoeffs[i];
            // 小端序：低字节在前
            data[index]     = (byte)(val & 0xFF);          // 第1字节
            data[index + 1] = (byte)((val >> 8) & 0xFF);   // 第2字节
            data[index + 2] = (byte)((val >> 16) & 0xFF);  // 第3字节
            data[index + 3] = (byte)((val >> 24) & 0xFF);  // 第4字节
            index += 4;  // 移动到下一个32位块
        }
    }



}
