/*
 * Holder for the six coefficients of one second-order section, which are set one by one through
 * the setters.
 */
package com.cynevan.musicbox.util.equtils;

/**
 * 一节二阶（biquad）滤波器系数：分子 b0..b2，分母 a0..a2。
 * 传递函数 H(z) = (b0 + b1·z^-1 + b2·z^-2) / (a0 + a1·z^-1 + a2·z^-2)。
 */
public class Coeff {
    private double a0;
    private double a1;
    private double a2;
    private double b0;
    private double b1;
    private double b2;

    /**
     * All six coefficients start at 0, including a0, so the denominator of H(z) is 0 until a0 is
     * set; callers must fill every field before use.
     */
    public Coeff() {
    }

    public double getA0() {
        return a0;
    }

    public void setA0(double a0) {
        this.a0 = a0;
    }

    public double getA1() {
        return a1;
    }

    public void setA1(double a1) {
        this.a1 = a1;
    }

    public double getA2() {
        return a2;
    }

    public void setA2(double a2) {
        this.a2 = a2;
    }

    public double getB0() {
        return b0;
    }

    public void setB0(double b0) {
        this.b0 = b0;
    }

    public double getB1() {
        return b1;
    }

    public void setB1(double b1) {
        this.b1 = b1;
    }

    public double getB2() {
        return b2;
    }

    public void setB2(double b2) {
        this.b2 = b2;
    }
}
