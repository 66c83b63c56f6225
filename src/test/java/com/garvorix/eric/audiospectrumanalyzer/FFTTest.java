/*
 * Checks FFT on known inputs. A windowed 1 kHz tone must peak at its bin, an unwindowed cosine on
 * an exact bin must give its exact magnitude with no leakage, and silence must give zeros.
 */
package com.garvorix.eric.audiospectrumanalyzer;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class FFTTest {

    // Windows and transforms a frame as Looping does.
    private static double[] spectrum(double[] samples) {
        FFT fft = new FFT(samples.length);
        double[] window = fft.getWindow();
        double[] re = new double[samples.length];
        for (int i = 0; i < re.length; i++) {
            re[i] = samples[i] * window[i];
        }
        fft.fft(re, new double[samples.length]);
        return fft.AmpOut;
    }

    @Test
    public void toneAndSilence() {
        double[] tone = new double[2048];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = 10000 * Math.sin(2 * Math.PI * 1000 * i / 44100);
        }
        double[] amp = spectrum(tone);
        // 2048 points keep n / 2 = 1024 magnitudes.
        assertEquals(1024, amp.length);
        int peak = 0;
        for (int i = 0; i < amp.length; i++) {
            // The strict > keeps the first of equal maxima.
            peak = amp[i] > amp[peak] ? i : peak;
        }
        assertEquals(46, peak);   // 1000 Hz / (44100 Hz / 2048)

        // unwindowed, a cosine on bin 5 of 64 points has magnitude n/2 there and none elsewhere
        double[] re = new double[64];
        for (int i = 0; i < re.length; i++) {
            re[i] = Math.cos(2 * Math.PI * 5 * i / 64);
        }
        FFT fft = new FFT(64);
        fft.fft(re, new double[64]);
        double[] expected = new double[32];
        expected[5] = 32;
        // Only bins 0 .. 31 are kept, so the mirror image at bin 59 is absent. Bin 5 sums cos²
        // over 64 samples, which is 32.
        assertArrayEquals(expected, fft.AmpOut, 1e-9);

        // Zero input must give exact zeros, hence tolerance 0.
        assertArrayEquals(new double[512], spectrum(new double[1024]), 0);
    }
}
