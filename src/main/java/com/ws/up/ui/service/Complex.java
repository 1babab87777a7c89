/*
 * A mutable complex number with public real and imaginary parts. Multiply, add and subtract each
 * return a new instance and leave both operands unchanged.
 */
package com.ws.up.ui.service;

public class Complex
{
    public Complex()
    {
        real = 0.0D;
        imaginary = 0.0D;
    }

    public Complex(double re)
    {
        real = re;
        imaginary = 0.0D;
    }

    public int magnitude()
    {
        // Rounds the modulus to the nearest int: 3+4i gives 5.
        return (int) Math.round(Math.sqrt(real * real + imaginary * imaginary));
    }

    public Complex multiply(Complex c2)
    {
        Complex c3 = new Complex();
        // For (1+2i)(3+4i), the real part is 3-8 = -5 and the imaginary part is 4+6 = 10.
        c3.real = real * c2.real - imaginary * c2.imaginary;
        c3.imaginary = real * c2.imaginary + imaginary * c2.real;
        return c3;
    }

    public Complex add(Complex c2)
    {
        Complex c3 = new Complex();
        c3.real = real + c2.real;
        c3.imaginary = imaginary + c2.imaginary;
        return c3;
    }

    public Complex subtract(Complex c2)
    {
        Complex c3 = new Complex();
        c3.real = real - c2.real;
        c3.imaginary = imaginary - c2.imaginary;
        return c3;
    }

    public double real;
    public double imaginary;
}
