/*
 * Computes the magnitude response of second-order filter sections in decibels. getFreqw evaluates
 * one section at a normalized angular frequency, and the list form multiplies the sections as a
 * cascade. getAmplitude takes the modulus, and getFreqzn maps each frequency in Hz to 20·log10 of
 * that modulus.
 */
package com.valrivan.sdk.musicbox.equtils;

import com.cynevan.musicbox.util.equtils.Coeff;
import com.cynevan.musicbox.util.equtils.Complex;

import java.util.List;

/**
 * 频率响应的工具类
 */
public class FrequencyResponse {
    public static double getAmplitude(Complex freqw) {
        return Math.sqrt(Math.pow(freqw.getReal(), 2) + Math.pow(freqw.getImag(), 2));
    }

    public static Complex getFreqw(Coeff coeff, double freqn) {
        // This is z^-1 = e^(-jω); squaring it gives z^-2, so the expression below is (b0 + b1 z^-1
        // + b2 z^-2) / (a0 + a1 z^-1 + a2 z^-2).
        Complex z = new Complex(Math.cos(freqn), -Math.sin(freqn));
        return z.mul(z).mul(new Complex(coeff.getB2(), 0)).
                add(z.mul(new Complex(coeff.getB1(), 0))).
                add(new Complex(coeff.getB0(), 0)).
                div(z.mul(z).mul(new Complex(coeff.getA2(), 0)).
                add(z.mul(new Complex(coeff.getA1(), 0))).
                add(new Complex(coeff.getA0(), 0)));
    }

    public static Complex getFreqw(List<Coeff> coeffs, double freqn) {
        // The cascade response is the product of the section responses; an empty list makes get(0)
        // throw IndexOutOfBoundsException.
        Complex freqw = getFreqw(coeffs.get(0), freqn);
        for (int i = 1; i < coeffs.size(); i++) {
            freqw = freqw.mul(getFreqw(coeffs.get(i), freqn));
        }
        return freqw;
    }

    public static double[] getFreqzn(Coeff coeff, int fs, float[] freqns) {
        double[] freqzns = new double[freqns.length];
        for (int i = 0; i < freqzns.length; i++) {
            // Hz to radians per sample, e.g. 1000 Hz at fs 48000 gives 2π·1000/48000 ≈ 0.1309.
            double freqw = 2 * Math.PI * freqns[i] / fs;
            // A modulus of 0.5 gives about -6.02 dB; a modulus of 0 gives negative infinity.
            double freqzn = 20 * Math.log10(Math.abs(getAmplitude(getFreqw(coeff, freqw))));
            freqzns[i] = freqzn;
        }
        return freqzns;
    }

    public static double[] getFreqzn(List<Coeff> coeffs, int fs, float[] freqns) {
        double[] freqzns = new double[freqns.length];
        for (int i = 0; i < freqzns.length; i++) {
            // Same conversion as the single-section form, applied to the whole cascade.
            double freqw = 2 * Math.PI * freqns[i] / fs;
            double freqzn = 20 * Math.log10(Math.abs(getAmplitude(getFreqw(coeffs, freqw))));
            freqzns[i] = freqzn;
        }
        return freqzns;
    }

}
