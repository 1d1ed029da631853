/*
 * Holds a complex number as two doubles with arithmetic on it. Each operation returns a new
 * Complex and leaves its operands unchanged, and the instance methods delegate to the static add,
 * multiply and divide.
 */
package com.cynevan.musicbox.util.equtils;

public class Complex {
    //实部
    private double Real;
    //虚部
    private double Imag;

    public Complex(double real, double imag) {
        Real = real;
        Imag = imag;
    }

    public static Complex make(double r, double i) {
        return new Complex(r, i);
    }

    public static Complex add(Complex c1, Complex c2) {
        return Complex.make(c1.Real + c2.Real, c1.Imag + c2.Imag);
    }

    public static Complex multiply(Complex c1, Complex c2) {
        double real = c1.Real * c2.Real - c1.Imag * c2.Imag;
        double imaginary = c1.Real * c2.Imag + c1.Imag * c2.Real;
        return Complex.make(real, imaginary);
    }

    /**
     * The method multiplies by the conjugate of c2 over |c2|². For example, (1+2i)/(1+i) gives div
     * = 2, a real part of 1.5 and an imaginary part of 0.5. A zero divisor yields NaN or infinite
     * parts rather than an exception.
     */
    public static Complex divide(Complex c1, Complex c2) {
        double div = c2.Real * c2.Real + c2.Imag * c2.Imag;
        double real = (c1.Real * c2.Real + c1.Imag * c2.Imag) / div;
        double imaginary = (c1.Imag * c2.Real - c1.Real * c2.Imag) / div;
        //结果为z1除以z2的商
        return Complex.make(real, imaginary);
    }


    public double getReal() {
        return Real;
    }

    public void setReal(double real) {
        Real = real;
    }

    public double getImag() {
        return Imag;
    }

    public void setImag(double imag) {
        Imag = imag;
    }

    //加
    public Complex add(Complex c){
        return Complex.add(this,c);
    }

    //减
    public Complex sub(Complex c){
        return new Complex(Real-c.getReal(),Imag-c.getImag());
    }

    //乘
    public Complex mul(Complex c){
        return Complex.multiply(this,c);
    }

    public Complex div(Complex c){
        return Complex.divide(this,c);
    }

    /**
     * The scalar overloads treat a as a real number, so add(double) changes only the real part.
     */
    public Complex mul(double a){
        return new Complex(Real*a,Imag*a);
    }
    public Complex add(double a){
        return new Complex(Real+a,Imag);
    }


    //打印
    public void print(){
        if (this.Imag>0){
            System.out.println(Real+" + "+Imag+"i");
        }else if(this.Imag<0){
            System.out.println(Real+" "+Imag+"i");
        }else {
            System.out.println(Real);
        }
    }
}
