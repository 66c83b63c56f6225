// The start, run as the README says (the normal test run leaves it out): starts
// SpectrumMainActivity under Robolectric as Android does, with RECORD_AUDIO granted and the
// microphone stand-in playing the WAV file -Dwav, lets it run for -Dseconds, then writes a PNG of
// the whole window to -Dpng and prints the button labels and toggle states.
package com.garvorix.eric.audiospectrumanalyzer;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")   // a phone's screen
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowAudioRecord.setSourceProvider(Microphone.fromWav(System.getProperty("wav")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<SpectrumMainActivity> controller =
                Robolectric.buildActivity(SpectrumMainActivity.class).setup();
        long end = System.currentTimeMillis() + (long) (Double.parseDouble(System.getProperty("seconds", "5")) * 1000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();   // lets the Looping thread's redraws land
            Thread.sleep(20);
        }
        SpectrumMainActivity activity = controller.get();
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (int id : new int[]{R.id.button_samplerate, R.id.button_FFT_Length, R.id.button_Average}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
        for (int id : new int[]{R.id.MainSpecToogle, R.id.freqres1, R.id.freqres2, R.id.freqres3}) {
            ToggleButton toggle = (ToggleButton) activity.findViewById(id);
            System.out.println(toggle.getText() + ": " + (toggle.isChecked() ? "on" : "off"));
        }
        controller.pause();
    }
}
