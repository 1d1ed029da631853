/*
 * Evaluates a smooth curve through the points (x, y) at each xNew using Akima-style piecewise
 * cubic Hermite segments. Segment slopes are padded with two extrapolated slopes at each end, and
 * akimaSlope turns them into one tangent per knot. The x values must be distinct and increasing,
 * and there must be at least three points because m[n-3] is read.
 */
package com.cynevan.musicbox.util.equtils;

public class AkimaSplineInterpolator {
    public static float[] interpolate(float[] x, float[] y, float[] xNew) {
        int n = x.length;
        float[] m = new float[n - 1];  // 线性斜率
        float[] s = new float[n + 3];    // 扩展斜率：前后各补两个虚拟斜率
        float[] yNew = new float[xNew.length];

        // 1. 每个点邻近直线斜率Mi
        for (int i = 0; i < n - 1; i++) {
            m[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]);
        }

        // 2. 计算两端的虚拟斜率，并放入扩展数组
        s[0] = 3 * m[0] - 2 * m[1];
        s[1] = 2 * m[0] - m[1];
        System.arraycopy(m, 0, s, 2, n - 1);
        s[n + 1] = 2 * m[n - 2] - m[n - 3];
        s[n + 2] = 3 * m[n - 2] - 2 * m[n - 3];

        // 3. 查找xNew[j]所在区间并计算插值
        for (int j = 0; j < xNew.length; j++) {
            int i = 0;
            // The scan restarts at segment 0 for every xNew and stops at the first segment whose
            // right end is at or above xNew[j], so a value equal to a knot uses the segment that
            // ends there.
            while (i < n - 1 && x[i + 1] < xNew[j]) {
                i++;
            }

            // u is 1 at x[i] and 0 at x[i+1]; at the midpoint u = v = 0.5, the result is 0.5*y[i]
            // + 0.5*y[i+1] + h*0.125*(t0 - t1).
            float u = (x[i + 1] - xNew[j]) / (x[i + 1] - x[i]);
            float v = 1 - u;
            float h = x[i + 1] - x[i];
            float t0 = akimaSlope(s, i);
            float t1 = akimaSlope(s, i + 1);
            yNew[j] = u * u * (1 + 2 * v) * y[i] + v * v * (1 + 2 * u) * y[i + 1] + h * u * v * (u * t0 - v * t1);
        }

        return yNew;
    }

    // Akima 加权切线：点 i 使用扩展斜率 s[i..i+3]
    private static float akimaSlope(float[] s, int i) {
        float w1 = Math.abs(s[i + 3] - s[i + 2]);
        float w2 = Math.abs(s[i + 1] - s[i]);
        // Both weights are zero when the neighbouring slopes are locally constant, so the plain
        // mean avoids a 0/0.
        if (w1 + w2 == 0) {
            return (s[i + 1] + s[i + 2]) / 2;
        }
        return (w1 * s[i + 1] + w2 * s[i + 2]) / (w1 + w2);
    }
}
