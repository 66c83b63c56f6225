/*
 * Robolectric tests that run SpectrumMainActivity end to end against a Microphone playing a 1 kHz
 * tone. The activity's own thread records while the plot redraws. Each test starts the activity
 * through an ActivityController, with or without the record-audio permission. It then drives the
 * activity through popup menus, dialogs, toggles, the options menu, the seek bar and touch. It
 * checks labels, toasts, static settings, stored preferences and the lines drawn on the plot.
 * Because recording runs on another thread, checks of the recorder or the trace poll through
 * waitFor, which idles the main looper between tries. Drawing checks reuse DrawGraphTest's
 * helpers.
 */
package com.garvorix.eric.audiospectrumanalyzer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static com.garvorix.eric.audiospectrumanalyzer.DrawGraphTest.GREEN;
import static com.garvorix.eric.audiospectrumanalyzer.DrawGraphTest.levels;
import static com.garvorix.eric.audiospectrumanalyzer.DrawGraphTest.lines;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpectrumMainActivityTest {

    /**
     * Colors of the second and third saved traces, shown by the freqres2 and freqres3 toggles.
     */
    private static final int RED = Color.parseColor("#ff000d");
    private static final int PURPLE = Color.parseColor("#cc00e7");

    private ActivityController<SpectrumMainActivity> controller;
    private SpectrumMainActivity activity;

    @Before
    public void playToneOnTheMicrophone() {
        // Sixty seconds of a 1 kHz sine at amplitude 10000 sampled at 44100 Hz, so the tone lasts
        // longer than any test's waits.
        short[] tone = new short[44100 * 60];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (10000 * Math.sin(2 * Math.PI * 1000 * i / 44100));
        }
        // Each AudioRecord made after this reads the tone in real time from its first read, at its
        // own sample rate.
        ShadowAudioRecord.setSourceProvider(new Microphone(tone, 44100));
    }

    @After
    public void stopTheAudioThread() {
        // Tests that paused the activity themselves set controller to null so it is not paused
        // twice; a finishing activity is skipped too.
        if (controller != null && !activity.isFinishing()) {
            controller.pause();
        }
    }

    private SpectrumMainActivity start(boolean granted) {
        if (granted) {
            // The grant must precede setup(), because setup runs onCreate through onResume, where
            // the app checks the permission.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        controller = Robolectric.buildActivity(SpectrumMainActivity.class).setup();
        return activity = controller.get();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 s.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Idling runs the work the audio thread has posted to the main looper, such as
            // redraws, before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    // Waits for a recorder that differs from `previous` to record, as after a (re)start.
    private AudioRecord recording(AudioRecord previous) throws InterruptedException {
        // A null `previous` accepts the first recorder; passing the old one waits for a restart to
        // replace it with a new one that is recording.
        waitFor("the recorder", () -> activity.record != null && activity.record != previous
                && activity.record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
        return activity.record;
    }

    private View plot() {
        return activity.findViewById(R.id.plot);
    }

    private void waitForTrace(int segments) throws InterruptedException {
        // A trace of k bins draws k - 1 segments: 2048 points give 1024 bins and 1023 segments,
        // and 512 points give 255.
        waitFor(segments + " segments", () -> lines(plot(), Color.BLUE).size() == segments);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ToggleButton toggle(int id) {
        return (ToggleButton) activity.findViewById(id);
    }

    private void popup(int buttonId, int itemId) {
        activity.findViewById(buttonId).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item's listener is called directly, as a tap on that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles the main looper so work posted by the button click runs before the test checks its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences preferences() {
        // The same preferences file the activity uses, opened in mode 0, which is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(activity.getString(R.string.PREF_FILE), 0);
    }

    @Test
    public void launcherStartsTheScreenThatDrawsTheToneAtItsBin() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SpectrumMainActivity.class.getName(), launch.getComponent().getClassName());
        start(true);
        assertTrue(activity.getSupportActionBar() != null);
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        // Labels as set at start; after a popup choice they read in capitals, as in "AVG: 1".
        assertEquals("S/Rate: 44100", text(R.id.button_samplerate));
        assertEquals("FFT Len: 2048", text(R.id.button_FFT_Length));
        assertEquals("Avg: 4", text(R.id.button_Average));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // 1 kHz at 44100 Hz with 2048 points: bin 46
        waitFor("the tone's peak", () -> {
            double[] levels = levels(plot(), Color.BLUE);
            int peak = 0;
            for (int i = 0; i < levels.length; i++) {
                peak = levels[i] > levels[peak] ? i : peak;
            }
            // the whole frame is transformed: 10 bins away the level is far below the peak (a
            // level still being averaged is -Infinity)
            return levels.length == 1023 && peak == 46 && Double.isFinite(levels[56]) && levels[56] < levels[46] - 30;
        });
        // Clearing the flag and waiting for it again shows the plot keeps redrawing after the peak
        // appeared.
        shadowOf(plot()).clearWasInvalidated();
        waitFor("a redraw", () -> shadowOf(plot()).wasInvalidated());

        controller.pause();
        // Pausing clears the keep-screen-on flag; controller is then nulled, so the After method
        // does not pause again.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller = null;
    }

    @Test
    public void withoutPermissionTheAppAsksAndAGrantStartsTheAnalysis() throws Exception {
        start(false);
        // Request code 1 is the code this test later passes back to onRequestPermissionsResult.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(activity.record);

        controller.pause();   // the permission dialog covers the screen, then the result comes first
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant result has already started the looping thread; the resume that follows must
        // keep that same thread rather than start another.
        Thread started = ReflectionHelpers.getField(activity, "looping");
        controller.resume();
        assertSame(started, ReflectionHelpers.getField(activity, "looping"));
        recording(null);
    }

    @Test
    public void aRefusalBeforeIsToldToTheUser() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        start(false);
        // When a rationale should be shown, the app shows this toast and sends no request, yet the
        // popups still work.
        assertEquals("Permission required access to audio", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        popup(R.id.button_Average, R.id.id_1);
        assertEquals("AVG: 1", text(R.id.button_Average));
    }

    @Test
    public void sampleRateChangesOnlyAfterYesAndClearsTheSavedTraces() throws Exception {
        start(true);
        AudioRecord first = recording(null);
        waitForTrace(1023);
        // A long click saves the live trace as the green trace and checks the toggle.
        toggle(R.id.freqres1).performLongClick();

        popup(R.id.button_samplerate, R.id.id_8000);
        // No keeps the rate, the saved trace and the toggle.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(44100, SpectrumMainActivity.sampleRate);
        assertEquals(1023, lines(plot(), GREEN).size());
        assertTrue(toggle(R.id.freqres1).isChecked());

        popup(R.id.button_samplerate, R.id.id_8000);
        // Yes sets 8000 Hz, unchecks all three saved-trace toggles and restarts recording at the
        // new rate with a new recorder.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("8000", ShadowToast.getTextOfLatestToast());
        assertEquals("S/RATE: 8000", text(R.id.button_samplerate));
        for (int id : new int[]{R.id.freqres1, R.id.freqres2, R.id.freqres3}) {
            assertFalse(toggle(id).isChecked());
        }
        assertEquals(8000, recording(first).getSampleRate());
        toggle(R.id.freqres1).performClick();
        // Clicking the toggle after the change draws nothing, because the saved green trace was
        // cleared.
        assertEquals(0, lines(plot(), GREEN).size());
    }

    @Test
    public void fftLengthChangesThePointCount() throws Exception {
        start(true);
        // Chosen before any recorder exists, so the choice must not depend on one.
        popup(R.id.button_FFT_Length, R.id.id_1024);   // before the thread has made its recorder
        AudioRecord first = recording(null);
        popup(R.id.button_FFT_Length, R.id.id_512);
        // Once released, an AudioRecord reports STATE_UNINITIALIZED, so the old recorder is let go
        // when the length changes.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
        assertEquals("512", ShadowToast.getTextOfLatestToast());
        assertEquals("FFT LEN: 512", text(R.id.button_FFT_Length));
        waitForTrace(255);
    }

    @Test
    public void averagingRestartsWithTheNewCountAndAnUnknownItemIsNotAvailable() throws Exception {
        start(true);
        AudioRecord first = recording(null);
        popup(R.id.button_Average, R.id.id_1);
        assertEquals("AVG: 1", ShadowToast.getTextOfLatestToast());
        assertEquals("AVG: 1", text(R.id.button_Average));
        assertEquals(1, SpectrumMainActivity.nFFTAverage);
        // A new averaging count also restarts recording with a new recorder.
        recording(first);

        activity.findViewById(R.id.button_Average).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // An item the app does not know is refused with false and a toast.
        assertFalse(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().add("other")));
        assertEquals("Not available yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressSavesATraceAndItsToggleShowsAndHidesIt() throws Exception {
        start(true);
        waitForTrace(1023);
        int[] ids = {R.id.freqres1, R.id.freqres2, R.id.freqres3};
        int[] colors = {GREEN, RED, PURPLE};
        for (int i = 0; i < ids.length; i++) {
            // Unchecked first, so the long click below is seen to check it.
            toggle(ids[i]).setChecked(false);
            assertEquals(0, lines(plot(), colors[i]).size());
            toggle(ids[i]).performLongClick();
            assertTrue(toggle(ids[i]).isChecked());
            assertEquals(1023, lines(plot(), colors[i]).size());
            // Two clicks hide and then show the saved trace again, without saving it again.
            toggle(ids[i]).performClick();
            assertEquals(0, lines(plot(), colors[i]).size());
            toggle(ids[i]).performClick();
            assertEquals(1023, lines(plot(), colors[i]).size());
        }
    }

    @Test
    public void liveToggleHidesAndShowsTheBlueTrace() throws Exception {
        start(true);
        waitForTrace(1023);
        toggle(R.id.MainSpecToogle).performClick();
        assertEquals(0, lines(plot(), Color.BLUE).size());
        toggle(R.id.MainSpecToogle).performClick();
        assertEquals(1023, lines(plot(), Color.BLUE).size());
    }

    @Test
    public void calibrationOffsetsTheTracesFromMinusToPlusTwenty() throws Exception {
        start(true);
        AudioRecord first = recording(null);
        // The options menu reveals the seek bar, its text and the close button.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.calibration));
        SeekBar bar = activity.findViewById(R.id.CalibrationSeekBar);
        for (int id : new int[]{R.id.CalibrationSeekBar, R.id.CalibrationText, R.id.button_close}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        bar.setProgress(0);
        // The label shows progress minus 20: progress 0 gives -20 dB, and 40 gives 20 dB.
        assertEquals("-20 dB", text(R.id.CalibrationText));
        // Releasing the bar applies the offset and restarts recording.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(-20, SpectrumMainActivity.calibrationDB);
        AudioRecord second = recording(first);
        // Only the label changes here; calibrationDB stays -20 because no release follows.
        bar.setProgress(40);
        assertEquals("20 dB", text(R.id.CalibrationText));

        activity.findViewById(R.id.button_close).performClick();
        for (int id : new int[]{R.id.CalibrationSeekBar, R.id.CalibrationText, R.id.button_close}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        // Closing the panel hides it and restarts recording once more.
        recording(second);
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        start(false);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        Intent about = shadowOf(activity).getNextStartedActivity();
        // The About screen is opened by its action name, not by class, so the manifest's intent
        // filter must resolve it to About.
        assertEquals("com.garvorix.eric.audiospectrumanalyzer.About", about.getAction());
        assertEquals(About.class.getName(), activity.getPackageManager().resolveActivity(about, 0).activityInfo.name);
        Activity screen = Robolectric.buildActivity(About.class, about).setup().get();
        assertTrue(screen.getWindow().getDecorView().findViewById(android.R.id.content) != null);
    }

    @Test
    public void orientationTurnsPortraitToLandscapeOnly() throws Exception {
        start(false);
        // the manifest's orientation, which Robolectric does not apply by itself
        int manifest = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, manifest);
        activity.setRequestedOrientation(manifest);
        shadowOf(activity).clickMenuItem(R.id.orientation);
        // In landscape a second tap keeps landscape and shows a toast.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        shadowOf(activity).clickMenuItem(R.id.orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("Portrait Mode unavailable at the moment", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyOpensThePolicyInABrowser() {
        start(false);
        shadowOf(activity).clickMenuItem(R.id.privacy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("https://privacy.example/privacy-policy.pdf"), privacy.getData());
    }

    @Test
    public void pinchZoomsAndDragPansTheGraph() throws Exception {
        start(true);
        waitForTrace(1023);
        // The gestures run on a paused activity; controller is nulled at the end for the After
        // method.
        controller.pause();
        View plot = plot();
        float x = DrawGraphTest.firstGridLineX(plot);
        DrawGraphTest.pinch(plot, 200, 300);
        // A spread from 200 to 300 multiplies the zoom by 1.5.
        assertEquals(x * 1.5f, DrawGraphTest.firstGridLineX(plot), 1e-2);

        shadowOf(plot).clearWasInvalidated();
        DrawGraphTest.drag(plot, 100, plot.getHeight());
        assertTrue(shadowOf(plot).wasInvalidated());
        // 100 px left: the axis moves 50 / 5 * (1.5 + 1) = 25 px before the zoom
        assertEquals((x - 25) * 1.5f, DrawGraphTest.firstGridLineX(plot), 1e-2);
        // Dragging up by one full plot height lowers the top from 100 to 50 dB.
        assertEquals("50.0", DrawGraphTest.dbTop(plot));
        // 100 px more, then the finger is held there: 50 more, (x - 50) * 1.5
        DrawGraphTest.touch(plot, MotionEvent.ACTION_DOWN, 200, 100);
        DrawGraphTest.touch(plot, MotionEvent.ACTION_MOVE, 100, 100);
        // A second move to the same spot must not pan again.
        DrawGraphTest.touch(plot, MotionEvent.ACTION_MOVE, 100, 100);
        assertEquals((x - 50) * 1.5f, DrawGraphTest.firstGridLineX(plot), 1e-2);
        controller = null;
    }

    @Test
    public void backAsksBeforeClosing() {
        start(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        // The second try calls onBackPressed directly, which asks again.
        activity.onBackPressed();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAreKeptForTheNextStart() throws Exception {
        start(true);
        recording(null);
        popup(R.id.button_FFT_Length, R.id.id_4096);
        popup(R.id.button_Average, R.id.id_8);
        // The live toggle and freqres2 start checked, so one click turns each off.
        toggle(R.id.MainSpecToogle).performClick();
        toggle(R.id.freqres2).performClick();
        // Destroying the activity makes the next start read its state only from the saved
        // preferences.
        controller.pause().stop().destroy();

        start(true);
        // The sample rate was left alone, so its label keeps the start-up form.
        assertEquals("S/Rate: 44100", text(R.id.button_samplerate));
        assertEquals("FFT Len: 4096", text(R.id.button_FFT_Length));
        assertEquals("Avg: 8", text(R.id.button_Average));
        assertFalse(toggle(R.id.MainSpecToogle).isChecked());
        assertTrue(toggle(R.id.freqres1).isChecked());
        assertFalse(toggle(R.id.freqres2).isChecked());
        assertTrue(toggle(R.id.freqres3).isChecked());
        // The saved live-toggle state reaches the graph as well as the button.
        assertFalse(activity.drawGraph.MainSpecBoo);
    }

    @Test
    public void savedPurpleStateReachesTheGraphAndIsStoredAgain() {
        start(false);
        controller.pause();
        // Written while the activity is paused, so the next start reads it.
        preferences().edit().putBoolean(activity.getString(R.string.Purple_Toggle_State), true).commit();
        start(false);
        assertTrue(activity.drawGraph.FreqRes3boo);
        controller.pause();
        // Pausing writes the state back under the same key.
        assertTrue(preferences().getBoolean(activity.getString(R.string.Purple_Toggle_State), false));
        controller = null;
    }

    @Test
    public void savedCalibrationIsAppliedAndStoredAgain() {
        start(false);
        controller.pause();
        // A calibration of 5 is stored, and the next start must show it and apply it.
        preferences().edit().putInt(activity.getString(R.string.Calibration_State), 5).commit();
        SpectrumMainActivity.calibrationDB = 0;   // a new process
        start(false);
        assertEquals("5 dB", text(R.id.CalibrationText));
        assertEquals(5, SpectrumMainActivity.calibrationDB);
        controller.pause();
        assertEquals(5, preferences().getInt(activity.getString(R.string.Calibration_State), 0));
        controller = null;
    }
}
