package com.garvorix.eric.audiospectrumanalyzer;

/**
 * Radix-2 FFT of n points (n a power of two), with the Hann analysis window that Looping applies
 * before the transform.
 */
public class FFT {

    private final int n;

    /**
     * Magnitude sqrt(re^2 + im^2) of bins 0 .. n/2-1, filled by fft().
     */
    public double[] AmpOut;

    public FFT(int n) {
        this.n = n;
    }

    // Hann window of n points
    public double[] getWindow() {
        double[] window = new double[n];
        for (int i = 0; i < n; i++) {
            window[i] = 0.5 * (1 - Math.cos(2 * Math.PI * i / (n - 1)));
        }
        return window;
    }

    // In-place transform of re and im (n values each), then fills AmpOut
    public void fft(double[] re, double[] im) {
        // bit-reversal permutation
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        // butterflies
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int k = 0; k < len / 2; k++) {
                double wr = Math.cos(angle * k);
                double wi = Math.sin(angle * k);
                for (int i = k; i < n; i += len) {
                    int m = i + len / 2;
                    double tr = re[m] * wr - im[m] * wi;
                    double ti = re[m] * wi + im[m] * wr;
                    re[m] = re[i] - tr;
                    im[m] = im[i] - ti;
                    re[i] += tr;
                    im[i] += ti;
                }
            }
        }
        AmpOut = new double[n / 2];
        for (int i = 0; i < n / 2; i++) {
            AmpOut[i] = Math.sqrt(re[i] * re[i] + im[i] * im[i]);
        }
    }
}
