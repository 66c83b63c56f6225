/*
 * Robolectric tests for DrawGraph. They feed it spectra through SendSpectrum, draw it onto a
 * bitmap canvas, and read back the lines and text that the shadow canvas recorded. A trace's
 * levels are recovered from the start y of each segment and compared with the dB expected for a
 * magnitude, so averaging, saved traces, calibration and reset are all checked through what is
 * drawn. Touch helpers build multi-pointer MotionEvents for pinch zoom and drag panning. setUp
 * resets the static SpectrumMainActivity settings because the tests change them. The helpers are
 * static so the activity tests can reuse them.
 */
package com.garvorix.eric.audiospectrumanalyzer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DrawGraphTest {

    /**
     * Side of both the laid-out view and the canvas, so y pixels map straight onto the 0 to 100 dB
     * range in levels().
     */
    static final int SIZE = 1000;
    static final int GREEN = Color.parseColor("#43a320");

    private DrawGraph graph;

    @Before
    public void setUp() {
        graph = new DrawGraph(RuntimeEnvironment.getApplication());
        // Without a layout the view would have zero width and height and nothing useful would be
        // drawn.
        graph.layout(0, 0, SIZE, SIZE);
        SpectrumMainActivity.calibrationDB = 0;
        SpectrumMainActivity.nFFTAverage = 1;
        SpectrumMainActivity.fftLen = 8;
    }

    // Draws the view on a SIZE x SIZE canvas and returns what it drew.
    static ShadowLegacyCanvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // The shadow keeps a history of the lines and text that were drawn, which the helpers
        // below read in place of pixels.
        return Shadow.extract(canvas);
    }

    static List<ShadowCanvas.LinePaintHistoryEvent> lines(View view, int color) {
        ShadowLegacyCanvas canvas = draw(view);
        List<ShadowCanvas.LinePaintHistoryEvent> lines = new ArrayList<>();
        for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
            // Lines are told apart only by paint color, so each trace and the black axes must use
            // distinct colors.
            if (canvas.getDrawnLine(i).paint.getColor() == color) {
                lines.add(canvas.getDrawnLine(i));
            }
        }
        return lines;
    }

    // The level in dB at which each segment of a trace starts, with the dB top at 100 and no zoom.
    static double[] levels(View view, int color) {
        List<ShadowCanvas.LinePaintHistoryEvent> lines = lines(view, color);
        double[] levels = new double[lines.size()];
        for (int i = 0; i < levels.length; i++) {
            // Example: a segment starting at y = 800 gives (1000 - 800) / 1000 * 100 = 20 dB; y =
            // 1000 is 0 dB and y = 0 is 100 dB.
            levels[i] = (SIZE - lines.get(i).startY) / SIZE * 100;
        }
        return levels;
    }

    static double[] constant(int length, double dB) {
        double[] levels = new double[length];
        Arrays.fill(levels, dB);
        return levels;
    }

    // The level that DrawGraph plots for a magnitude.
    static double dB(double magnitude) {
        // Example: a magnitude of 10 gives 10 * log10(100) = 20 dB, and a magnitude of 1 gives 10
        // dB.
        return 10 * Math.log10(magnitude / 0.1);
    }

    // The top label of the dB axis.
    static String dbTop(View view) {
        ShadowLegacyCanvas canvas = draw(view);
        // The first text with a decimal point is taken, so labels drawn before it must have none;
        // the loop is unbounded and ends only by returning or by the lookup failing.
        for (int i = 0; ; i++) {
            if (canvas.getDrawnTextEvent(i).text.contains(".")) {
                return canvas.getDrawnTextEvent(i).text;
            }
        }
    }

    // The x of the first frequency grid line (30 Hz), drawn after the three boundary lines.
    static float firstGridLineX(View view) {
        return lines(view, Color.BLACK).get(3).startX;
    }

    static void touch(View view, int action, float... xy) {
        // Each pointer takes two values from xy, with ids 0, 1, ... in order.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, properties.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    // Two fingers spread from span `from` to span `to`: the zoom is multiplied by to / from.
    static void pinch(View view, float from, float to) {
        float c = 100;
        // Encodes pointer index 1 into the action, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, MotionEvent.ACTION_DOWN, c, c);
        // The second finger lands short of `from` and the first move brings it out to `from`, so
        // the measured spread runs from `from` to `to`.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | second, c, c, c + from * 0.8f, c);
        touch(view, MotionEvent.ACTION_MOVE, c, c, c + from, c);
        touch(view, MotionEvent.ACTION_MOVE, c, c, c + to, c);
        touch(view, MotionEvent.ACTION_POINTER_UP | second, c, c, c + to, c);
        touch(view, MotionEvent.ACTION_UP, c, c);
    }

    // One finger moves left by `dx` and up by `dy`.
    static void drag(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 100 + dx, 100 + dy);
        touch(view, MotionEvent.ACTION_MOVE, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
    }

    @Test
    public void traceIsTheMeanOfTheLastFramesAndResetsWhenThePointCountChanges() {
        // Each averaging count from 1 to 32 gets a fresh view, so no frames carry over from the
        // previous count.
        for (int n = 1; n <= 32; n *= 2) {
            DrawGraph graph = new DrawGraph(RuntimeEnvironment.getApplication());
            SpectrumMainActivity.nFFTAverage = n;
            for (int tap = 0; tap < n; tap++) {
                // Frame number tap has the constant magnitude tap + 1, so n frames hold 1 .. n;
                // for n = 4 their mean is 2.5, plotted at 10 * log10(25) ≈ 13.98 dB.
                graph.SendSpectrum(constant(4, tap + 1), 4, 44100, tap);
            }
            assertEquals("mean of " + n, dB((n + 1) / 2.0), levels(graph, Color.BLUE)[0], 1e-3);

            // a frame with another point count drops the stored frames
            graph.SendSpectrum(constant(8, 8), 8, 44100, 0);
            // After the reset only one of the n slots holds a frame, and empty slots count as
            // zero: for n = 4, 8 / 4 = 2 gives about 13.01 dB. Index 6 exists only in the 8-point
            // frame.
            assertEquals("after reset, " + n, dB(8.0 / n), levels(graph, Color.BLUE)[6], 1e-3);
        }
    }

    @Test
    public void savedTraceStaysFrozenShiftsWithCalibrationAndHidesAfterReset() {
        graph.SendSpectrum(constant(4, 10), 4, 44100, 0);
        // Saves the current live trace as the green trace; later frames move only the blue one.
        graph.copy_freq_res1(true);
        graph.SendSpectrum(constant(4, 1000), 4, 44100, 0);
        assertEquals(dB(10), levels(graph, GREEN)[0], 1e-3);
        assertEquals(dB(1000), levels(graph, Color.BLUE)[0], 1e-3);

        // Calibration is added when drawing, so both traces shift without being saved again.
        SpectrumMainActivity.calibrationDB = 5;
        assertEquals(dB(10) + 5, levels(graph, GREEN)[0], 1e-3);
        assertEquals(dB(1000) + 5, levels(graph, Color.BLUE)[0], 1e-3);

        // The reset hides the saved trace but keeps the live one, which the next copy saves.
        graph.resetSpectrum();
        assertEquals(0, lines(graph, GREEN).size());
        graph.copy_freq_res1(true);
        assertEquals(dB(1000) + 5, levels(graph, GREEN)[0], 1e-3);
    }

    @Test
    public void zoomStaysWithinOneToFiveAndTheDbTopWithinTwentyToHundred() {
        graph.SendSpectrum(constant(4, 10), 4, 44100, 0);
        float unzoomed = firstGridLineX(graph);
        // A spread from 200 to 2000 asks for ×10, but the grid line moves only ×5, the upper
        // limit.
        pinch(graph, 200, 2000);
        assertEquals(unzoomed * 5, firstGridLineX(graph), 1e-2);
        // Shrinking by ten from the capped 5 would give 0.5; the line returns to its unzoomed x,
        // so the zoom stops at 1.
        pinch(graph, 2000, 200);
        assertEquals(unzoomed, firstGridLineX(graph), 1e-2);

        assertEquals("100.0", dbTop(graph));
        // An upward drag of four view heights lowers the top only as far as 20.
        drag(graph, 0, 4 * SIZE);
        assertEquals("20.0", dbTop(graph));
    }
}
