/*
 * Draws an audio spectrum inside an Android view, with a logarithmic frequency axis, a dB grid, a
 * blue averaged trace and up to three held overlay traces in green, red and purple. SendSpectrum
 * files each incoming frame into one of 32 slots chosen by tapCount and averages the first
 * nFFTAverage slots into savedDBSpectrum. onDraw then plots that average, and the copy_freq_res
 * methods point an overlay at the current average. onDraw must run set_boundary first, because it
 * computes x_difference, which the axis and spectrum code read. Touch drags set currentdB and
 * currentFreqRange and pinches set scalefactor, and every drawing step reads these shared values,
 * so the grid and the traces shift together.
 */
package com.garvorix.eric.audiospectrumanalyzer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * This is all the code pertaining to drawing the main spectrum graph
 *
 */

public class DrawGraph extends View {

    private final String TAG = "DrawGraph::";
    /**
     * Black paint with text size 20, used for the frame, both grids and every axis label.
     */
    private Paint linePaint;
    private Paint spectumPaint;
    private Paint spectumPaint2;
    private Paint spectumPaintGreen;
    private Paint spectumPaintRed;
    private Paint spectumPaintPurple;
    private Paint backgroundPaint;
    private Paint linePaintLight;
    /**
     * Plot width, recomputed by set_boundary on every draw; the frequency mapping in setXaxis2 and
     * setSpectrum scales by it.
     */
    private float x_difference;
    private float y_difference;
    /**
     * Margins around the plot. Nothing in this class assigns them after initialization, so the
     * plot fills the whole canvas.
     */
    private float xboundary = 0;
    private float y_up_boundary = 0;
    private float y_down_boundary = 0;
    /**
     * Averaged frame drawn as the blue trace. It stays empty until the first SendSpectrum, and
     * each later call replaces it with a new array.
     */
    private double[] savedDBSpectrum = new double[0];
    /**
     * Overlay data for the green, red and purple traces. Each starts at fftLen entries, which
     * fails the fftLen/2 length test in setSpectrum, so no overlay is drawn until a copy_freq_res
     * method points it at an averaged frame.
     */
    public double[] DBSpectrumGreen = new double[SpectrumMainActivity.fftLen];
    public double[] DBSpectrumRed = new double[SpectrumMainActivity.fftLen];
    public double[] DBSpectrumPurple = new double[SpectrumMainActivity.fftLen];
    /**
     * The 32 frame slots that SendSpectrum averages over. They start empty, which forces the first
     * SendSpectrum to allocate all of them at Pts entries.
     */
    private double[] DBSpectrum0 = new double[0];
    private double[] DBSpectrum1 = new double[0];
    private double[] DBSpectrum2 = new double[0];
    private double[] DBSpectrum3 = new double[0];
    private double[] DBSpectrum4 = new double[0];
    private double[] DBSpectrum5 = new double[0];
    private double[] DBSpectrum6 = new double[0];
    private double[] DBSpectrum7 = new double[0];
    private double[] DBSpectrum8 = new double[0];
    private double[] DBSpectrum9 = new double[0];
    private double[] DBSpectrum10 = new double[0];
    private double[] DBSpectrum11 = new double[0];
    private double[] DBSpectrum12 = new double[0];
    private double[] DBSpectrum13 = new double[0];
    private double[] DBSpectrum14 = new double[0];
    private double[] DBSpectrum15 = new double[0];
    private double[] DBSpectrum16 = new double[0];
    private double[] DBSpectrum17 = new double[0];
    private double[] DBSpectrum18 = new double[0];
    private double[] DBSpectrum19 = new double[0];
    private double[] DBSpectrum20 = new double[0];
    private double[] DBSpectrum21 = new double[0];
    private double[] DBSpectrum22 = new double[0];
    private double[] DBSpectrum23 = new double[0];
    private double[] DBSpectrum24 = new double[0];
    private double[] DBSpectrum25 = new double[0];
    private double[] DBSpectrum26 = new double[0];
    private double[] DBSpectrum27 = new double[0];
    private double[] DBSpectrum28 = new double[0];
    private double[] DBSpectrum29 = new double[0];
    private double[] DBSpectrum30 = new double[0];
    private double[] DBSpectrum31 = new double[0];
    /**
     * Lowest frequency on the axis: 20 Hz is mapped to the left edge, and setXaxis2 starts its
     * first decade of ticks just above it.
     */
    double freqshift = 20;
    /**
     * Pinch zoom factor, kept between Min_Zoom and Max_Zoom by ScaleListener. Every x and y in the
     * grid and the traces is multiplied by it, so zoom is anchored at the canvas's top-left
     * corner.
     */
    private float scalefactor = 1.f;//for pinch zoom
    /**
     * Last touch position; each ACTION_MOVE measures from here, then moves it to the new point.
     */
    private float startX = 0;
    private float startY = 0;
    /**
     * Pan offsets in pixels, clamped by onTouchEvent to 0..width/2 and 0..height.
     */
    private float translateX = 0;
    private float translateY = 0;
    /**
     * Bounds on currentdB, the dB value shown at the top of the plot; YAxisScale clamps it into
     * 20..100 before use.
     */
    private double maxdB = 100;
    private double mindB = 20;
    private double currentdB = 100;
    /**
     * Leftward pixel shift applied to every frequency position, derived from translateX.
     */
    private double currentFreqRange = 0;
    private double minFreqRange = 1000;
    /**
     * The initializer reads samplerate while it still holds its default 0; setSpectrum assigns it
     * on each draw.
     */
    private double maxFreqRange = this.samplerate;
    private GestureDetector GesDetector;
    /**
     * Visibility flags for the green, red and purple overlays and the blue main trace, tested per
     * segment in setSpectrum.
     */
    boolean FreqRes1boo = false;
    boolean FreqRes2boo = false;
    boolean FreqRes3boo = false;
    boolean MainSpecBoo = true;

    private ScaleGestureDetector detector;

    /**
     * Each constructor builds the paints through setup and then attaches a ScaleGestureDetector,
     * which onTouchEvent feeds and which reports to ScaleListener.
     */
    public DrawGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs, context);
        Log.e(TAG, "setup2():");
        detector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    public DrawGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(attrs, context);
        Log.e(TAG, "setup1():");
        detector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    public DrawGraph(Context context) {
        super(context);
        setup(null, context);
        Log.e(TAG, "setup3():");
        detector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    /**
     * Gesture modes for onTouchEvent; only DRAG and ZOOM affect whether the view redraws.
     */
    private static int NONE = 0;
    private static int DRAG = 1;
    private static int ZOOM = 2;
    private int mode;
    /**
     * Zoom limits: scalefactor never drops below 1, so the plot can be enlarged but never shrunk.
     */
    private static float Min_Zoom = 1.0f;
    private static float Max_Zoom = 5.0f;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking removes the pointer index bits, so a second finger going down or up matches
        // ACTION_POINTER_DOWN or ACTION_POINTER_UP whichever finger it is.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                startX = event.getX();
                startY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move adds half the distance from the previous touch point, so the pan
                // follows the finger.
                translateX += (startX - event.getX()) / 2;
                translateY += (startY - event.getY()) / 2;
                startX = event.getX();
                startY = event.getY();
                // Clamping keeps the pan from going negative; horizontally it stops at half the
                // view width and vertically at the full height.
                translateX = Math.max(0, Math.min(translateX, getWidth()/2));
                translateY = Math.max(0, Math.min(translateY, getHeight()));
                // Vertical pan lowers the top-of-plot dB value in proportion, e.g. translateY 250
                // in a 1000 px view gives 100 - 0.25 * 100 = 75 dB.
                currentdB = maxdB - translateY/getHeight() * maxdB;
                // Horizontal pan is scaled by zoom, e.g. translateX 100 at scalefactor 1 gives 100
                // / 5 * 2 = 40 px of shift.
                currentFreqRange = translateX/ 5.f * (scalefactor + 1);
                break;
            case MotionEvent.ACTION_UP:
                mode = NONE;
                break;
            // A second finger switches to ZOOM; lifting it drops back to DRAG so the remaining
            // finger keeps panning.
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = DRAG;
                break;
        }

        // The scale detector sees every event, including plain drags, so it can track pinches that
        // begin mid-gesture.
        detector.onTouchEvent(event);

        // Invalidate to call onDraw() again
        if ((mode == DRAG && scalefactor != 1f) || mode == ZOOM) {
            // A drag at zoom 1 still updates currentdB and currentFreqRange, but those values only
            // appear on the next draw triggered some other way.
            invalidate();
        }
        // Returning true consumes ACTION_DOWN, which Android requires for the rest of the
        // gesture's events to reach this view.
        return true;
    }

    /**
     * Creates the paints used by onDraw; all trace paints share a stroke width of 2.
     */
    public void setup(AttributeSet attrs, Context context) {
        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setTextSize(20);
        spectumPaint = new Paint();
        spectumPaint.setColor(Color.BLUE);
        spectumPaint.setStrokeWidth(2);
        spectumPaint2 = new Paint();
        spectumPaint2.setColor(Color.RED);
        spectumPaint2.setStrokeWidth(2);
        Log.v(TAG, "blue():");
        spectumPaintGreen = new Paint();
        spectumPaintGreen.setColor(Color.parseColor("#43a320"));
        spectumPaintGreen.setStrokeWidth(2);
        spectumPaintRed = new Paint();
        spectumPaintRed.setColor(Color.parseColor("#ff000d"));
        spectumPaintRed.setStrokeWidth(2);
        spectumPaintPurple = new Paint();
        spectumPaintPurple.setColor(Color.parseColor("#cc00e7"));
        spectumPaintPurple.setStrokeWidth(2);
    }

    int samplerate;
    int Pts;

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: set_boundary computes x_difference before the axis and spectrum code use
        // it. An out-of-range index during the steps aborts the rest of that frame and leaves what
        // was already drawn.
        super.onDraw(canvas);
        try {
            set_boundary(canvas);
            setXaxis2(canvas);
            setYAxis(canvas);
            setSpectrum(canvas);
        } catch (ArrayIndexOutOfBoundsException ex) {
            Log.e(TAG, "Caught Exception: Array out of bound");
        }
    }

    /**
     * Draws the plot frame and records the plot size; with margins of 0, x_difference equals the
     * canvas width.
     */
    private void set_boundary(Canvas canvas) {
        float x = xboundary;
        float y = y_up_boundary;
        float width = canvas.getWidth()-xboundary;
        float height = canvas.getHeight()-y_down_boundary;
        x_difference = width-x;
        y_difference = height-y;

        // Only the left, right and bottom edges are drawn; the top stays open for the frequency
        // labels.
        canvas.drawLine(x, y, x, height, linePaint);
        canvas.drawLine(width, y, width, height, linePaint);
        canvas.drawLine(x, height, width, height, linePaint);
    }

    /**
     * Draws a log frequency grid over decades 10 to 10^4, labelled in the top 20 px.
     */
    private void setXAxis(Canvas canvas) {
        int width = canvas.getWidth();
        for(int i = 1; i < 5; i++) {
            for(int j = 0; j < 10; j++) {
                // Each tick sits at (log10(f) - 1) / log10(3000) of the width, e.g. 500 Hz gives
                // 1.699 / 3.477 = 0.489, so about 489 px at width 1000.
                double x = (Math.log10(Math.pow(10, i) * j) - 1) / Math.log10(3000);
                x *= width;
                int freq = (int) (Math.pow(10, i) * j);
                canvas.drawLine((float) x, 20, (float) x, (float) canvas.getHeight()-100, linePaint);
                // Labels alternate between y 10 and y 20 by the parity of j, with the parity
                // reversed in even decades, so neighbouring labels don't overlap.
                if(isOdd(i)) {
                    if(freq < 1000) {
                        String label = String.valueOf(freq);
                        if(j % 2 == 0) {
                            canvas.drawText(label, (float) x, 10, linePaint);
                        }
                        else {
                            // A label closer than 10 px to the left edge is pinned at x 10 so it
                            // stays on screen.
                            if(x < 10) {
                                canvas.drawText(label, 10, 20, linePaint);
                            }
                            else {
                                canvas.drawText(label, (float) x, 20, linePaint);
                            }
                        }
                    }
                    else if(freq >= 1000) {
                        String label = String.valueOf(freq/1000);
                        if(j % 2 == 0) {
                            canvas.drawText(label + "k", (float) x, 10, linePaint);
                        }
                        else {
                            canvas.drawText(label + "k", (float) x, 20, linePaint);
                        }
                    }
                }
                else {
                    if(freq < 1000) {
                        String label = String.valueOf(freq);
                        if(j % 2 == 0) {
                            canvas.drawText(label, (float) x, 20, linePaint);
                        }
                        else {
                            if(x < 10) {
                                canvas.drawText(label, 10, 10, linePaint);
                            }
                            else {
                                canvas.drawText(label, (float) x, 10, linePaint);
                            }
                        }
                    }
                    else if(freq >= 1000) {
                        String label = String.valueOf(freq/1000);
                        if(j % 2 == 0) {
                            canvas.drawText(label + "k", (float) x, 20, linePaint);
                        }
                        else {
                            canvas.drawText(label + "k", (float) x, 10, linePaint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the frequency grid in four decades (tens, hundreds, thousands, ten-thousands), with
     * one line and one label per tick, using the same x mapping as setSpectrum so the ticks line
     * up with the traces.
     */
    private void setXaxis2(Canvas canvas) {

        // (int) applies to freqshift before the division, so with 20 Hz this starts at j = 3 and
        // skips the ticks at 10 and 20 Hz.
        for(int j = (int)freqshift/10+1; j < 10; j++) {
            // With S = shiftXaxisbyFreq(freqshift) and W = x_difference * (1 + S), x = W *
            // (log10(f) / log10(samplerate / 2) - S), so freqshift lands at 0. At 44100 Hz and
            // width 1000, S = 0.2995, so 1 kHz falls near 508 px and 22050 Hz near 910 px, before
            // pan and zoom are applied.
            double x = xboundary - currentFreqRange +
                ((x_difference + x_difference * shiftXaxisbyFreq(freqshift)) * (Math.log10(j * 10) / Math.log10(samplerate / 2))) -
                    (x_difference + x_difference * shiftXaxisbyFreq(freqshift)) * shiftXaxisbyFreq(freqshift);
            int freq = j * 10;

            String label = converttoK(freq);
            // The grid line runs from y 20 down to the bottom margin, and its x is multiplied by
            // scalefactor like the traces.
            canvas.drawLine((float) x*scalefactor, 20, (float) x*scalefactor, (float) canvas.getHeight()-y_down_boundary, linePaint);
            // Odd ticks sit on one label row and even ticks on the other; the row order flips in
            // each decade, so neighbours across decade boundaries, such as 900 and 1k, also
            // alternate.
            if(isOdd(j)) {
                canvas.drawText(label, (float) x * scalefactor, y_up_boundary + 20, linePaint);
            }
            else {
                canvas.drawText(label, (float) x * scalefactor, y_up_boundary + 40, linePaint);
            }
        }
        // Hundreds decade, labelled 100 to 900 with the opposite row parity from the tens.
        for(int j = 1; j < 10; j++) {
            double x = xboundary - currentFreqRange +
                    ((x_difference + x_difference * shiftXaxisbyFreq(freqshift)) * (Math.log10(j * 100) / Math.log10(samplerate / 2))) -
                    (x_difference + x_difference * shiftXaxisbyFreq(freqshift)) * shiftXaxisbyFreq(freqshift);
            int freq = j * 100;

            String label = converttoK(freq);
            canvas.drawLine((float) x*scalefactor, 20, (float) x*scalefactor, (float) canvas.getHeight()-y_down_boundary, linePaint);
            if(isOdd(j)) {
                canvas.drawText(label, (float) x * scalefactor, y_up_boundary + 40, linePaint);
            }
            else {
                canvas.drawText(label, (float) x * scalefactor, y_up_boundary + 20, linePaint);
            }
        }
        // Thousands decade; converttoK turns these into 1k to 9k.
        for(int j = 1; j < 10; j++) {
            double x = xboundary - currentFreqRange +
                    ((x_difference + x_difference * shiftXaxisbyFreq(freqshift)) * (Math.log10(j * 1000) / Math.log10(samplerate / 2))) -
                    (x_difference + x_difference * shiftXaxisbyFreq(freqshift)) * shiftXaxisbyFreq(freqshift);
            int freq = j * 1000;

            String label = converttoK(freq);
            canvas.drawLine((float) x*scalefactor, 20, (float) x*scalefactor, (float) canvas.getHeight()-y_down_boundary, linePaint);
            if(isOdd(j)) {
                canvas.drawText(label, (float) x * scalefactor, y_up_boundary + 20, linePaint);
            }
            else {
                canvas.drawText(label, (float) x * scalefactor, y_up_boundary + 40, linePaint);
            }
        }

        // Ten-thousands decade, ticks at 10k, 20k and 30k.
        for(int j = 1; j < 4; j++) {
            double x = xboundary - currentFreqRange +
                    ((x_difference + x_difference * shiftXaxisbyFreq(freqshift)) * (Math.log10(j * 10000) / Math.log10(samplerate / 2))) -
                    (x_difference + x_difference * shiftXaxisbyFreq(freqshift)) * shiftXaxisbyFreq(freqshift);
            int freq = j * 10000;

            String label = converttoK(freq);
            canvas.drawLine((float) x*scalefactor, 20, (float) x*scalefactor, (float) canvas.getHeight()-y_down_boundary, linePaint);
            if(isOdd(j)) {
                canvas.drawText(label, (float) x * scalefactor, y_up_boundary + 40, linePaint);
            }
            else {
                canvas.drawText(label, (float) x * scalefactor, y_up_boundary + 20, linePaint);
            }
        }
    }

    /**
     * Draws horizontal dB grid lines every 10 dB below the clamped top value, with a label on
     * each.
     */
    private void setYAxis(Canvas canvas) {
        float minor_height = canvas.getHeight() - y_up_boundary - y_down_boundary;
        // Replaces the value set_boundary stored for the plot height.
        y_difference = minor_height;
        for(int i = 0; i < 10; i++) {
            // Spacing is 10 dB over the clamped top value times the plot height, e.g. a top of 100
            // dB, a height of 1000 and zoom 1 put line i at i * 100 px.
            float y = (float)(i * 10 / YAxisScale(mindB, maxdB, currentdB) * minor_height * scalefactor);
            // Lines that would fall below the plot are skipped, e.g. at a top of 50 dB and a
            // height of 1000 only i = 0..5 are drawn.
            if (y_up_boundary + y <=minor_height) {
                canvas.drawLine(xboundary, y + y_up_boundary, canvas.getWidth(), y + y_up_boundary, linePaint);
                // The label is the integer top value minus 10 dB per line, printed as a double
                // such as 90.0. It matches the trace mapping in setSpectrum, where a level equal
                // to the top value reaches y 0.
                canvas.drawText(String.valueOf((double)(int)YAxisScale(mindB, maxdB, currentdB)-i*10),
                        xboundary,
                        y + y_up_boundary + 20,
                        linePaint);
            }
        }
    }

    /**
     * Clamps currentdB into min..max; every y mapping divides by this, so it never reaches zero
     * while min is 20.
     */
    private double YAxisScale(double min, double max, double currentdB) {
        return Math.max(min, Math.min(currentdB, max));
    }

    private double XAxisScale(double min, double max, double currentFreqRange) {
        return Math.max(min, Math.min(currentFreqRange, max));
    }

    /**
     * Formats a tick label, using integer thousands from 1000 up, e.g. 2000 gives 2k; a value such
     * as 1500 would also print as 1k.
     */
    private String converttoK(int freq) {
        if(freq < 1000) {
            return String.valueOf(freq);
        }
        else {
            return String.valueOf(freq/1000) + "k";
        }
    }

    /**
     * Draws the blue average and any enabled overlays as line segments between neighbouring bins.
     * Each array is converted to dB on the fly into scratch arrays sized to match its source.
     */
    private void setSpectrum(Canvas canvas) {
        maxFreqRange = samplerate;
        float[] blue_levels = new float[savedDBSpectrum.length];
        float[] green_levels = new float[DBSpectrumGreen.length];
        float[] red_levels = new float[DBSpectrumRed.length];
        float[] purple_levels = new float[DBSpectrumPurple.length];

        double freq = 0;
        // Segment i joins bin i at frequency i * fbin to bin i + 1; stopping at Pts - 1 keeps i +
        // 1 inside arrays of Pts entries.
        for(int i = 0; i < Pts-1; i++) {
            // Bin spacing assumes Pts bins span 0 to half the sample rate, e.g. 48000 Hz with 1024
            // points gives 23.4375 Hz.
            float fbin = samplerate/(Pts*2.0f);
            // Same log mapping as setXaxis2, taken at the segment's start frequency (x) and end
            // frequency (x0), so the traces line up with the grid.
            double x = (xboundary-currentFreqRange + ((x_difference + x_difference * shiftXaxisbyFreq(freqshift)) * (Math.log10(freq) / Math.log10(samplerate/2)))) -
                    (x_difference + x_difference * shiftXaxisbyFreq(freqshift)) * shiftXaxisbyFreq(freqshift);
            double x0 = (xboundary-currentFreqRange + ((x_difference + x_difference * shiftXaxisbyFreq(freqshift)) * (Math.log10(freq+fbin) / Math.log10(samplerate/2)))) -
                    (x_difference + x_difference * shiftXaxisbyFreq(freqshift)) * shiftXaxisbyFreq(freqshift);
            if(MainSpecBoo) {
                // Stored values are turned into decibels relative to 0.1 and then offset by the
                // calibration. For example, 100 becomes 10 * log10(1000) = 30 dB; a stored 0 gives
                // negative infinity, which places that point below the plot.
                blue_levels[i] = (float) Math.log10((float) savedDBSpectrum[i] / 0.1) * 10;
                blue_levels[i + 1] = (float) Math.log10((float) savedDBSpectrum[i + 1] / 0.1) * 10;
                blue_levels[i] += (float) SpectrumMainActivity.calibrationDB;
                blue_levels[i + 1] += (float) SpectrumMainActivity.calibrationDB;
                // y = zoomed height - bottom margin - level / clamped top * zoomed height, e.g.
                // height 800, zoom 1, a top of 100 and a level of 30 give y 560.
                canvas.drawLine(
                        (float) (x) * scalefactor,
                        canvas.getHeight() * scalefactor - y_down_boundary - blue_levels[i] / ((float) YAxisScale(mindB, maxdB, currentdB)) * canvas.getHeight() * scalefactor,
                        (float) (x0) * scalefactor,
                        canvas.getHeight() * scalefactor - y_down_boundary - blue_levels[i + 1] / ((float) YAxisScale(mindB, maxdB, currentdB)) * canvas.getHeight() * scalefactor
                        ,
                        spectumPaint);
            }
            if (FreqRes1boo) {
                // Drawing only when the overlay holds exactly fftLen/2 values skips the zero
                // arrays from resetSpectrum and the initial ones, which have fftLen entries.
                if (green_levels.length == SpectrumMainActivity.fftLen / 2) {
                    green_levels[i] = (float) Math.log10((float) DBSpectrumGreen[i] / 0.1) * 10;
                    green_levels[i + 1] = (float) Math.log10((float) DBSpectrumGreen[i + 1] / 0.1) * 10;
                    green_levels[i] += (float) SpectrumMainActivity.calibrationDB;
                    green_levels[i + 1] += (float) SpectrumMainActivity.calibrationDB;
                    canvas.drawLine(
                            (float) (x) * scalefactor,
                            canvas.getHeight() * scalefactor - y_down_boundary - green_levels[i] / ((float) YAxisScale(mindB, maxdB, currentdB)) * canvas.getHeight() * scalefactor,
                            (float) (x0) * scalefactor,
                            canvas.getHeight() * scalefactor - y_down_boundary - green_levels[i + 1] / ((float) YAxisScale(mindB, maxdB, currentdB)) * canvas.getHeight() * scalefactor
                            ,
                            spectumPaintGreen);
                }
            }
            if (FreqRes2boo) {
                if (red_levels.length == SpectrumMainActivity.fftLen / 2) {
                    red_levels[i] = (float) Math.log10((float) DBSpectrumRed[i] / 0.1) * 10;
                    red_levels[i + 1] = (float) Math.log10((float) DBSpectrumRed[i + 1] / 0.1) * 10;
                    red_levels[i] += (float) SpectrumMainActivity.calibrationDB;
                    red_levels[i + 1] += (float) SpectrumMainActivity.calibrationDB;
                    canvas.drawLine(
                            (float) (x) * scalefactor,
                            canvas.getHeight() * scalefactor - y_down_boundary - red_levels[i] / ((float) YAxisScale(mindB, maxdB, currentdB)) * canvas.getHeight() * scalefactor,
                            (float) (x0) * scalefactor,
                            canvas.getHeight() * scalefactor - y_down_boundary - red_levels[i + 1] / ((float) YAxisScale(mindB, maxdB, currentdB)) * canvas.getHeight() * scalefactor
                            ,
                            spectumPaintRed);
                }
            }
            if (FreqRes3boo) {
                if (purple_levels.length == SpectrumMainActivity.fftLen / 2) {
                    purple_levels[i] = (float) Math.log10((float) DBSpectrumPurple[i] / 0.1) * 10;
                    purple_levels[i + 1] = (float) Math.log10((float) DBSpectrumPurple[i + 1] / 0.1) * 10;
                    purple_levels[i] += (float) SpectrumMainActivity.calibrationDB;
                    purple_levels[i + 1] += (float) SpectrumMainActivity.calibrationDB;
                    canvas.drawLine(
                            (float) (x) * scalefactor,
                            canvas.getHeight() * scalefactor - y_down_boundary - purple_levels[i] / ((float) YAxisScale(mindB, maxdB, currentdB)) * canvas.getHeight() * scalefactor,
                            (float) (x0) * scalefactor,
                            canvas.getHeight() * scalefactor - y_down_boundary - purple_levels[i + 1] / ((float) YAxisScale(mindB, maxdB, currentdB)) * canvas.getHeight() * scalefactor
                            ,
                            spectumPaintPurple);
                }
            }
            // Advancing after drawing makes the next segment start where this one ended.
            freq+=fbin;
        }
    }
    /**
     * Replacing the overlays with zero arrays of fftLen entries hides them in setSpectrum even
     * while their toggles stay on, because the length test fails.
     */
    public void resetSpectrum() {
        DBSpectrumGreen = new double[SpectrumMainActivity.fftLen];
        DBSpectrumRed = new double[SpectrumMainActivity.fftLen];
        DBSpectrumPurple = new double[SpectrumMainActivity.fftLen];
    }
    /**
     * Returns a new float array with each value narrowed, or null for null input.
     */
    public float[] ConvertDoubletoFloat(double[] input)
    {
        if (input == null)
        {
            return null;
        }
        float[] output = new float[input.length];
        for (int i = 0; i < input.length; i++)
        {
            output[i] = (float) input[i];
        }
        return output;
    }
    /**
     * Stores one frame and recomputes savedDBSpectrum. samplerate and Pts set here are what
     * setXaxis2 and setSpectrum use on the next draw.
     */
    public void SendSpectrum(double[] db, int nfft, int samplerate, int tapCount) {
        this.samplerate = samplerate;
        Pts = nfft;
        // A fresh array on every call means overlays that point at the previous average keep the
        // values they had.
        savedDBSpectrum = new double[Pts];
        // All 32 slots are reallocated to zeros if any slot is empty, if slots 0, 1, 3, 7, 15 and
        // 31 (the last slot for each averaging size) disagree in length, or if slot 0 no longer
        // matches Pts.
        if (DBSpectrum0.length == 0 ||
            DBSpectrum1.length == 0 || DBSpectrum2.length == 0 || DBSpectrum3.length == 0 || DBSpectrum4.length == 0 || DBSpectrum5.length == 0 || DBSpectrum6.length == 0 || DBSpectrum7.length == 0 ||
            DBSpectrum8.length == 0 || DBSpectrum9.length == 0 || DBSpectrum10.length == 0 || DBSpectrum11.length == 0 || DBSpectrum12.length == 0 || DBSpectrum13.length == 0 || DBSpectrum14.length == 0 || DBSpectrum15.length == 0 ||
            DBSpectrum16.length == 0 || DBSpectrum17.length == 0 || DBSpectrum18.length == 0 || DBSpectrum19.length == 0 || DBSpectrum20.length == 0 || DBSpectrum21.length == 0 || DBSpectrum22.length == 0 || DBSpectrum23.length == 0 ||
            DBSpectrum24.length == 0 || DBSpectrum25.length == 0 || DBSpectrum26.length == 0 || DBSpectrum27.length == 0 || DBSpectrum28.length == 0 || DBSpectrum29.length == 0 || DBSpectrum30.length == 0 || DBSpectrum31.length == 0 ||
            DBSpectrum0.length != DBSpectrum1.length || DBSpectrum0.length != DBSpectrum3.length || DBSpectrum0.length != DBSpectrum7.length || DBSpectrum0.length != DBSpectrum15.length || DBSpectrum0.length != DBSpectrum31.length ||
            DBSpectrum1.length != DBSpectrum3.length || DBSpectrum1.length != DBSpectrum7.length || DBSpectrum1.length != DBSpectrum15.length || DBSpectrum1.length != DBSpectrum31.length ||
            DBSpectrum3.length != DBSpectrum7.length || DBSpectrum3.length != DBSpectrum15.length || DBSpectrum3.length != DBSpectrum31.length ||
            DBSpectrum7.length != DBSpectrum15.length || DBSpectrum7.length != DBSpectrum31.length ||
            DBSpectrum15.length != DBSpectrum31.length ||
            DBSpectrum0.length != Pts
        ) {
            DBSpectrum0 = new double[Pts];
            DBSpectrum1 = new double[Pts];
            DBSpectrum2 = new double[Pts];
            DBSpectrum3 = new double[Pts];
            DBSpectrum4 = new double[Pts];
            DBSpectrum5 = new double[Pts];
            DBSpectrum6 = new double[Pts];
            DBSpectrum7 = new double[Pts];
            DBSpectrum8 = new double[Pts];
            DBSpectrum9 = new double[Pts];
            DBSpectrum10 = new double[Pts];
            DBSpectrum11 = new double[Pts];
            DBSpectrum12 = new double[Pts];
            DBSpectrum13 = new double[Pts];
            DBSpectrum14 = new double[Pts];
            DBSpectrum15 = new double[Pts];
            DBSpectrum16 = new double[Pts];
            DBSpectrum17 = new double[Pts];
            DBSpectrum18 = new double[Pts];
            DBSpectrum19 = new double[Pts];
            DBSpectrum20 = new double[Pts];
            DBSpectrum21 = new double[Pts];
            DBSpectrum22 = new double[Pts];
            DBSpectrum23 = new double[Pts];
            DBSpectrum24 = new double[Pts];
            DBSpectrum25 = new double[Pts];
            DBSpectrum26 = new double[Pts];
            DBSpectrum27 = new double[Pts];
            DBSpectrum28 = new double[Pts];
            DBSpectrum29 = new double[Pts];
            DBSpectrum30 = new double[Pts];
            DBSpectrum31 = new double[Pts];
        }
        // The caller's array itself is kept, not copied, so later changes to it by the caller
        // would alter the average; a tapCount outside 0..31 stores nothing.
        if (tapCount == 0){
            DBSpectrum0 = db;
        }
        if (tapCount == 1){
            DBSpectrum1 = db;
        }
        if (tapCount == 2){
            DBSpectrum2 = db;
        }
        if (tapCount == 3){
            DBSpectrum3 = db;
        }
        if (tapCount == 4){
            DBSpectrum4 = db;
        }
        if (tapCount == 5){
            DBSpectrum5 = db;
        }
        if (tapCount == 6){
            DBSpectrum6 = db;
        }
        if (tapCount == 7){
            DBSpectrum7 = db;
        }
        if (tapCount == 8){
            DBSpectrum8 = db;
        }
        if (tapCount == 9){
            DBSpectrum9 = db;
        }
        if (tapCount == 10){
            DBSpectrum10 = db;
        }
        if (tapCount == 11){
            DBSpectrum11 = db;
        }
        if (tapCount == 12){
            DBSpectrum12 = db;
        }
        if (tapCount == 13){
            DBSpectrum13 = db;
        }
        if (tapCount == 14){
            DBSpectrum14 = db;
        }
        if (tapCount == 15){
            DBSpectrum15 = db;
        }
        if (tapCount == 16){
            DBSpectrum16 = db;
        }
        if (tapCount == 17){
            DBSpectrum17 = db;
        }
        if (tapCount == 18){
            DBSpectrum18 = db;
        }
        if (tapCount == 19){
            DBSpectrum19 = db;
        }
        if (tapCount == 20){
            DBSpectrum20 = db;
        }
        if (tapCount == 21){
            DBSpectrum21 = db;
        }
        if (tapCount == 22){
            DBSpectrum22 = db;
        }
        if (tapCount == 23){
            DBSpectrum23 = db;
        }
        if (tapCount == 24){
            DBSpectrum24 = db;
        }
        if (tapCount == 25){
            DBSpectrum25 = db;
        }
        if (tapCount == 26){
            DBSpectrum26 = db;
        }
        if (tapCount == 27){
            DBSpectrum27 = db;
        }
        if (tapCount == 28){
            DBSpectrum28 = db;
        }
        if (tapCount == 29){
            DBSpectrum29 = db;
        }
        if (tapCount == 30){
            DBSpectrum30 = db;
        }
        if (tapCount == 31){
            DBSpectrum31 = db;
        }

        // Only the first nFFTAverage slots are summed, and slots not yet filled after a
        // reallocation count as 0. For example, averaging 4 with only slot 0 holding 8 gives 2; an
        // nFFTAverage other than 1, 2, 4, 8, 16 or 32 leaves the average all zero.
        if (SpectrumMainActivity.nFFTAverage == 32)
            for (int i = 0; i < nfft; i++) {
                savedDBSpectrum[i] = (DBSpectrum0[i] + DBSpectrum1[i] + DBSpectrum2[i] + DBSpectrum3[i] + DBSpectrum4[i] + DBSpectrum5[i] + DBSpectrum6[i] + DBSpectrum7[i] +
                        DBSpectrum8[i] + DBSpectrum9[i] + DBSpectrum10[i] + DBSpectrum11[i] + DBSpectrum12[i] + DBSpectrum13[i] + DBSpectrum14[i] + DBSpectrum15[i] +
                        DBSpectrum16[i] + DBSpectrum17[i] + DBSpectrum18[i] + DBSpectrum19[i] + DBSpectrum20[i] + DBSpectrum21[i] + DBSpectrum22[i] + DBSpectrum23[i] +
                        DBSpectrum24[i] + DBSpectrum25[i] + DBSpectrum26[i] + DBSpectrum27[i] + DBSpectrum28[i] + DBSpectrum29[i] + DBSpectrum30[i] + DBSpectrum31[i]
                        ) / SpectrumMainActivity.nFFTAverage;
            }
        if (SpectrumMainActivity.nFFTAverage == 16)
            for (int i = 0; i < nfft; i++) {
                savedDBSpectrum[i] = (DBSpectrum0[i] + DBSpectrum1[i] + DBSpectrum2[i] + DBSpectrum3[i] + DBSpectrum4[i] + DBSpectrum5[i] + DBSpectrum6[i] + DBSpectrum7[i] +
                        DBSpectrum8[i] + DBSpectrum9[i] + DBSpectrum10[i] + DBSpectrum11[i] + DBSpectrum12[i] + DBSpectrum13[i] + DBSpectrum14[i] + DBSpectrum15[i]
                        ) / SpectrumMainActivity.nFFTAverage;
            }
        if (SpectrumMainActivity.nFFTAverage == 8)
            for (int i = 0; i < nfft; i++) {
                savedDBSpectrum[i] = (DBSpectrum0[i] + DBSpectrum1[i] + DBSpectrum2[i] + DBSpectrum3[i] + DBSpectrum4[i] + DBSpectrum5[i] + DBSpectrum6[i] + DBSpectrum7[i]
                ) / SpectrumMainActivity.nFFTAverage;
            }
        if (SpectrumMainActivity.nFFTAverage == 4)
            for (int i = 0; i < nfft; i++) {
                savedDBSpectrum[i] = (DBSpectrum0[i] + DBSpectrum1[i] + DBSpectrum2[i] + DBSpectrum3[i]
                ) / SpectrumMainActivity.nFFTAverage;
            }
        if (SpectrumMainActivity.nFFTAverage == 2)
            for (int i = 0; i < nfft; i++) {
                savedDBSpectrum[i] = (DBSpectrum0[i] + DBSpectrum1[i]
                ) / SpectrumMainActivity.nFFTAverage;
            }
        if (SpectrumMainActivity.nFFTAverage == 1)
            for (int i = 0; i < nfft; i++) {
                savedDBSpectrum[i] = (DBSpectrum0[i]
                ) / SpectrumMainActivity.nFFTAverage;
            }
    }
    /**
     * Turns the green overlay on or off and makes it share the current average array; because
     * SendSpectrum allocates a new average each time, the green trace stays frozen at this frame.
     */
    public void copy_freq_res1(boolean boo) {
        FreqRes1boo = boo;
        DBSpectrumGreen = savedDBSpectrum;
    }
    public void copy_freq_res2(boolean boo) {
        FreqRes2boo = boo;
        DBSpectrumRed = savedDBSpectrum;
    }
    public void copy_freq_res3(boolean boo) {
        FreqRes3boo = boo;
        DBSpectrumPurple = savedDBSpectrum;
    }

    /**
     * Changes only the visibility of the green overlay; its held data is kept, so toggling it back
     * on shows the same frame.
     */
    public void update_green_toggle(boolean boo) {
        FreqRes1boo = boo;
    }
    public void update_red_toggle(boolean boo) {
        FreqRes2boo = boo;
    }
    public void update_purple_toggle(boolean boo) {
        FreqRes3boo = boo;
    }
    /**
     * Shows or hides the blue averaged trace without touching its data.
     */
    public void MainSpectrumState(boolean boo) {
        MainSpecBoo = boo;
    }

    /*
    Helper Methods
     */
    private double shiftXaxisbyFreq(double freq) {
        // Fraction of the log axis at which freq sits, e.g. 20 Hz at 44100 Hz gives 1.301 / 4.343
        // = 0.2995. samplerate / 2 uses integer division.
        return Math.log10(freq)/Math.log10(samplerate/2);
    }
    /**
     * Tests the lowest bit, which gives the right answer for negative values too.
     */
    boolean isOdd(int value) {
        return (value & 0x01) != 0;
    }

    //Scale Helper Method
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Returning true marks each scale step as handled, so the detector reports the next factor
         * relative to this step and the product stays cumulative.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scalefactor *= detector.getScaleFactor();
            // Clamping after every multiply keeps the zoom at 1 to 5; a pinch outward past 5 holds
            // at 5 instead of overshooting.
            scalefactor = Math.max(Min_Zoom, Math.min(scalefactor, Max_Zoom));
            Log.e(TAG, "scalefactor:" + scalefactor);
            return true;
        }
    }
}
