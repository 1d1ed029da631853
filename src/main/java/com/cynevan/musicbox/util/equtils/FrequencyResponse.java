/*
 * Computes the magnitude response in dB of one biquad section, or of several in series, at
 * frequencies given in Hz. Each frequency becomes radians per sample, z⁻¹ is built as e^(-jω),
 * each section's ratio of polynomials is evaluated, and for a list the section responses are
 * multiplied.
 */
package com.cynevan.musicbox.util.equtils;

import java.util.List;

public class FrequencyResponse {

    //复数的模
    public static double getAmplitude(Complex c1) {
        return Math.sqrt(Math.pow(c1.getReal(), 2) + Math.pow(c1.getImag(), 2));
    }


    public static Complex getFreqw(Coeff coeff, double freq) {
        // complex1 is z⁻¹, so the result is (b0 + b1·z⁻¹ + b2·z⁻²) / (a0 + a1·z⁻¹ + a2·z⁻²).
        Complex complex1 = new Complex(Math.cos(freq), -Math.sin(freq));
        return complex1.mul(complex1).mul(new Complex(coeff.getB2(), 0))
                .add(complex1.mul(new Complex(coeff.getB1(), 0)))
                .add(new Complex(coeff.getB0(), 0))
                .div
                        (complex1.mul(complex1).mul(new Complex(coeff.getA2(), 0))
                                .add(complex1.mul(new Complex(coeff.getA1(), 0)))
                                .add(new Complex(coeff.getA0(), 0))
                        );
    }


    public static Complex getFreqw(List<Coeff> coeffs, double freq) {
        // The list must not be empty, because the first section is read before the loop.
        Complex complex = getFreqw(coeffs.get(0), freq);
        for (int i = 1; i < coeffs.size(); i++) {
            complex = complex.mul(getFreqw(coeffs.get(i), freq));
        }
        return complex;
    }


    public static double[] getFreqzn(Coeff coeff, int fs, float w[]) {
        double amplitude[] = new double[w.length];
        for (int i = 0; i < w.length; i++) {
            // For example, 1000 Hz with fs = 48000 gives about 0.1309 rad. A magnitude of 1 gives
            // 0 dB, and a magnitude of 0 gives negative infinity.
            amplitude[i] = 20 * Math.log10(Math.abs(getAmplitude(getFreqw(coeff, w[i] * 2 * Math.PI / fs))));
        }
        return amplitude;
    }


    //多个滤波器级联后的响应
    public static double[] getFreqzn(List<Coeff> coeffs, int fs, float w[]) {
        double amplitude[] = new double[w.length];
        for (int i = 0; i < w.length; i++) {
            //复数变分贝
            amplitude[i] = 20 * Math.log10(Math.abs(getAmplitude(getFreqw(coeffs, w[i] * 2 * Math.PI / fs))));
        }
        return amplitude;
    }


}
