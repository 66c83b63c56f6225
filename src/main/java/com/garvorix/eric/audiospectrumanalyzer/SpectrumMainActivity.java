package com.garvorix.eric.audiospectrumanalyzer;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class SpectrumMainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private final String TAG= "Main::"; // LOG

    /**
     * This is the largest 16-bit sample magnitude, Short.MAX_VALUE.
     */
    public static final double SAMPLE_VALUE_MAX = 32767.0;  // Short 16 bits max value

    private static final int REQUEST_AUDIO_PERMISSION_RESULT = 1;

    /**
     * These are static, so a new Looping reads the current value when it starts. They also outlive
     * this activity instance.
     */
    public static int fftLen = 2048;     // initial FFT size
    public static int nFFTAverage = 4;   // initial # rolling average

    private Looping looping;


    // There are two variables used to scale with the sample rate (init 44100)
     public static int sampleRate = 44100;  // sample rate can either be 44100 or 8000
     public  int sampling_rate;  // we use this variable to pass to the DrawGraph class

    Button button_samplerate;   // button to call to pop up
    Button button_fftLen;
    Button button_avg;

    // Global Buttons
    Button close;

    int Ncounter = 0;           // counter for accum spectrum

    // ToggleButton
    ToggleButton MainSpec; // main spectrum
    ToggleButton freqRes1;
    ToggleButton freqRes2;
    ToggleButton freqRes3;

    // class for calibration
    private static SeekBar calibrationbar;
    private static TextView calibrationText;

    public static int calibrationDB;
    int progress_value;

    // Global Variables to save preferences
    int seekerbarvalue;  // this is for seekerbar

     // do Ad integration
    InterstitialAd  mInterstitialAd;

    DrawGraph drawGraph; // make it global so menu can fall into it

    // Audiorecord for menu use
    AudioRecord record;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spectrum_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // shared preferences that get the last state
        SharedPreferences value = getSharedPreferences(getString(R.string.PREF_FILE),0);
        // The defaults match the field initializers, so a first launch behaves like a fresh
        // install.
        sampleRate = value.getInt(getString(R.string.SAMPLE_RATE), 44100);
        fftLen = value.getInt(getString(R.string.FFT_LEN), 2048);
        nFFTAverage = value.getInt(getString(R.string.AVG), 4);
        seekerbarvalue = value.getInt(getString(R.string.Calibration_State), 0);  //we use 0  because originally it is 0

        // calibration seekerbar
        calibrationbar = (SeekBar) findViewById(R.id.CalibrationSeekBar);
        calibrationText = (TextView) findViewById(R.id.CalibrationText); // text view

        // The bar runs from 0 to 40 and is offset by 20, giving -20..+20 dB. A saved value of 0
        // puts the thumb at 20, and a saved -5 puts it at 15.
        calibrationbar.setMax(40); //  sets the maximum bounds of the seekbar to 40 db (default = 100)
        calibrationbar.setProgress(seekerbarvalue+20);  // sets the thumb to the saved calibration value
        calibrationText.setText(calibrationbar.getProgress() - 20 + " dB");
        // The listener is attached later, so the saved value is applied and kept here.
        calibrationDB = progress_value = seekerbarvalue;


        // Based on the saved preferences, it will set up the buttons that were last used

        // Spectrum 1
        freqRes1 = (ToggleButton) findViewById(R.id.freqres1);  // sets it based on last button use
        // setChecked runs before the listener is attached, so it does not reach onCheckedChanged.
        // That listener would dereference drawGraph, which is assigned further down.
        freqRes1.setChecked(value.getBoolean(getString(R.string.Green_Toggle_State), true));
        freqRes1.setOnCheckedChangeListener(this);
        // long click listener
        freqRes1.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        drawGraph.copy_freq_res1(true);
                        // setChecked(true) also fires onCheckedChanged, which sends
                        // update_green_toggle(true) to DrawGraph.
                        freqRes1.setChecked(true);
                        return true;
                    }   // on Long Click
                }       // onLongClick
        );              // onLongClick Listener

        // Spectrum 2
        freqRes2 = (ToggleButton) findViewById(R.id.freqres2);
        freqRes2.setChecked(value.getBoolean(getString(R.string.Red_Toggle_State), true));
        freqRes2.setOnCheckedChangeListener(this);
        // long click listener
        freqRes2.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // call the draw class
                        drawGraph.copy_freq_res2(true);
                        // The explicit update here is repeated by onCheckedChanged when setChecked
                        // below changes the state.
                        drawGraph.update_red_toggle(true);
                        freqRes2.setChecked(true);
                        return true;
                    }
                }
        );

        // Spectrum 3
        freqRes3 = (ToggleButton) findViewById(R.id.freqres3);
        freqRes3.setChecked(value.getBoolean(getString(R.string.Purple_Toggle_State), true));
        freqRes3.setOnCheckedChangeListener(this);
        // use long click listener for toggle button
        freqRes3.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        drawGraph.copy_freq_res3(true);
                        drawGraph.update_purple_toggle(true);
                        freqRes3.setChecked(true);
                        return true;
                    }
                }
        );

        //Main Spectrum
        MainSpec = (ToggleButton) findViewById(R.id.MainSpecToogle);
        MainSpec.setChecked(value.getBoolean(getString(R.string.Blue_Toggle_State), true));
        MainSpec.setOnCheckedChangeListener(this);


        //Banner ad call
        MobileAds.initialize(this, getString(R.string.app_id));

        AdView mAdView =  (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //Interstital ad call
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id_test));
        requestNewInterstitial();


        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded(){
                super.onAdLoaded();
                if(mInterstitialAd.isLoaded()){
                     // The interstitial is shown as soon as any requested ad finishes loading. The
                     // request in the settings branch therefore leads to a show as well.
                     mInterstitialAd.show();

                }
            }

            @Override
            public void onAdClosed(){
            }
        });

        // Call the methods
        calibrationseekbar();

    //---------------------------------------------------------------------------------------------//
        // new dedicated main function
        drawGraph = (DrawGraph) findViewById(R.id.plot);
        //go into the class to re-run toggles and such
        drawGraph.MainSpectrumState(value.getBoolean(getString(R.string.Blue_Toggle_State), true));
        // This mirrors the saved toggle states into DrawGraph directly, because the setChecked
        // calls above ran with no listener attached.
        drawGraph.update_green_toggle(value.getBoolean(getString(R.string.Green_Toggle_State), true));
        drawGraph.update_red_toggle(value.getBoolean(getString(R.string.Red_Toggle_State), true));
        drawGraph.update_purple_toggle(value.getBoolean(getString(R.string.Purple_Toggle_State), true));

    //---------------------------------------------------------------------------------------------//

    Log.e(TAG,"onCreate():");
    }

    // Toast Message
    public void ToastMessage(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == REQUEST_AUDIO_PERMISSION_RESULT){
            // Exactly one permission was requested, so anything other than a single granted result
            // is treated as a refusal.
            if(permissions.length == 1
                    && grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                // Permission now granted, start looping.
                looping = new Looping();
                looping.start();

                Log.e(TAG, "onResume():");
            }
        }else{
            // other request
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionMessageDialog(){
        Toast.makeText(this, "Permission required access to audio", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume(){
        super.onResume();

        // This is paired with clearFlags in onPause, so the screen stays on only while the
        // activity is in the foreground.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        Button buttonSamplerate;
        Button buttonFFTLen;
        Button buttonAvg;

        buttonSamplerate = (Button) findViewById(R.id.button_samplerate);
        buttonFFTLen = (Button)findViewById(R.id.button_FFT_Length);
        buttonAvg = (Button) findViewById(R.id.button_Average);

        // The labels are rebuilt from the static settings on every resume, so they match whatever
        // the last session saved.
        buttonSamplerate.setText("S/Rate: "+String.valueOf(sampleRate));
        buttonFFTLen.setText("FFT Len: "+String.valueOf(fftLen));
        buttonAvg.setText("Avg: "+String.valueOf(nFFTAverage));

        // Check if permission granted
        int permission = ActivityCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO
        );
        // permission granted: start looping
        if(permission == PackageManager.PERMISSION_GRANTED){
            // Every resume creates a new thread, unless a grant has just started one. onPause only
            // signals the old one and does not join it, so that thread may still be finishing its
            // last read when this one starts.
            if (looping == null || !looping.isRunning) {
                looping = new Looping();
                looping.start();
            }

            Log.e(TAG, "onResume():");
        }else if(!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.RECORD_AUDIO)){
            // Request permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_AUDIO_PERMISSION_RESULT);
        }else{
            // refused before: tell the user why the spectrum stays empty
            showPermissionMessageDialog();
        }
    }

    @Override
    protected void onPause() {
        // looping is null when permission was never granted, and record is null until a thread has
        // created it.
        if (looping != null) {
            looping.finish();
        }
        // The recorder is released here; the thread also releases its own when it ends.
        if (record != null) {
            record.release();
        }
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.e(TAG,"onPause():");

        // Using the shared preference memory function to save data once App is close
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.PREF_FILE),0);
        SharedPreferences.Editor preferenceEditor = sharedPref.edit();

        preferenceEditor.putInt(getString(R.string.SAMPLE_RATE), sampleRate);
        preferenceEditor.putInt(getString(R.string.FFT_LEN), fftLen);
        preferenceEditor.putInt(getString(R.string.AVG), nFFTAverage);
        // The toggle states are read back from DrawGraph's own flags rather than from the buttons.
        preferenceEditor.putBoolean(getString(R.string.Blue_Toggle_State), drawGraph.MainSpecBoo);
        preferenceEditor.putBoolean(getString(R.string.Green_Toggle_State), drawGraph.FreqRes1boo);
        preferenceEditor.putBoolean(getString(R.string.Red_Toggle_State), drawGraph.FreqRes2boo);
        preferenceEditor.putBoolean(getString(R.string.Purple_Toggle_State), drawGraph.FreqRes3boo);
        preferenceEditor.putInt(getString(R.string.Calibration_State),progress_value); // keep
        // commit() writes synchronously, so the values are stored before onPause returns.
        preferenceEditor.commit(); // save all the preferences

        mInterstitialAd.show();

        super.onPause();
    }

    // Stops the recorder, so a pending read() returns, and tells the thread to end. Either may not
    // exist yet: a thread creates record after its initial one second sleep, a paused one has
    // released it, and there is no thread without the permission.
    private void stopLooping(){
        if (record != null && record.getState() == AudioRecord.STATE_INITIALIZED) record.stop();
        if (looping != null) looping.finish();
    }

    // restart the spectrum when you call btns
    private void  restart(){

        Log.e(TAG,"onRestart():");
        // Stopping the recorder first lets a pending read() return, so the loop can see isRunning
        // false. join() then waits for the old thread to end before a new one replaces record and
        // looping. With no thread yet (no permission) there is nothing to restart.
        if (looping == null) return;
        stopLooping();
        try {
            looping.join();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        looping = new Looping();
        looping.start();
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG,"onDestroy():");
        super.onDestroy();
    }


    // Looping thread
    public class Looping extends Thread {
        /**
         * 16-bit PCM uses two bytes per sample. Byte sizes from AudioRecord are divided by this to
         * get sample counts.
         */
        private static final int BYTE_OF_SAMPLE = 2; // 2 byte of short

        /**
         * This flag is written by finish() on the UI thread and read by the loop on this thread.
         * volatile makes the change visible without locking.
         */
        volatile boolean isRunning = true;

        // For limit frame rate
        private double baseTimeMs;

        public Looping() {
            baseTimeMs = SystemClock.uptimeMillis();
        }

        // Sleep without interruption
        private void SleepWithoutInterrupt(long sleepMs) {
            try {
                // An interrupt only ends the sleep early; the caller continues as if the full time
                // had passed.
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // for limiting frame rate
        private void LimitFrameRate(double frameTimeMs) {
            baseTimeMs += frameTimeMs;
            long sleepMs = (int) (baseTimeMs - SystemClock.uptimeMillis());
            if (sleepMs > 0) {
                // Wait for next frame time.
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                    Log.i(TAG, "Sleep interrupted");
                }
            } else {
                baseTimeMs -= sleepMs;   // Shift base time on delay.
            }
        }

        @Override
        public void run() {
            super.run();

            // Wait for initially render done.
            SleepWithoutInterrupt(1000);

            final int channel = AudioFormat.CHANNEL_IN_MONO;
            final int format = AudioFormat.ENCODING_PCM_16BIT;

            // -2: if the implementation does not support the required configuration
            // -1: if the implementation was unable to query the hardware for its input properties,
            int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, channel, format);

            Log.e(TAG,"Looper::run(): Valid AudioRecord parameter.\n");

            // ERROR_BAD_VALUE means the rate, channel and format combination is unsupported. No
            // AudioRecord is created in that case.
            if (bufferSizeInBytes == AudioRecord.ERROR_BAD_VALUE) {
                Log.e(TAG, "Looper::run(): Invalid AudioRecord parameter.\n");

                return;
            }


            // === To increase capturing performance, reformat parameters. ====

            // Read size for each read(), kept small for better latency
            // Read size need to be:
            // 1. <= AudioRecord buffer size.
            // 2. <= FFT size for FFT analysis.
            // 3. Power of 2 for further analysis such as move average.
            final int paramReadSizeInSample = Math.min(fftLen / 2, 2048);

            // Buffer holds at least one second of samples, a multiple of nReadToBuffer.
            final int minBufferSizeInSample = bufferSizeInBytes / BYTE_OF_SAMPLE;
            // This is twice the larger of the platform minimum and half the FFT length, so the
            // recorder buffer never falls below either.
            final int nReadToBuffer = 2 * Math.max(minBufferSizeInSample, fftLen / 2);

            // With an example minimum buffer of 3584 bytes (1792 samples) and fftLen 2048,
            // nReadToBuffer is 2 * max(1792, 1024) = 3584 samples. At 44100 Hz the buffer becomes
            // ceil(44100 / 3584) = 13 chunks, so 13 * 3584 = 46592 samples, or 93184 bytes. That
            // holds at least one second and is a whole multiple of nReadToBuffer.
            int paramBufferSize = (int) Math.ceil(sampleRate * 1.0 / nReadToBuffer)
                    * nReadToBuffer * BYTE_OF_SAMPLE;

            record = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, channel, format, paramBufferSize);

            // Check AudioRecord parameters
            Log.i(TAG, "Looper::Run(): " + "Starting recorder... \n"
                    + "  source          : " + MediaRecorder.AudioSource.VOICE_RECOGNITION + "\n"
                    + String.format(
                    "  sample rate     : %d Hz (request %d Hz)\n",
                    record.getSampleRate(), sampleRate)
                    + String.format(
                    "  min buffer size : %d samples, %d Bytes\n",
                    minBufferSizeInSample, bufferSizeInBytes)
                    + String.format(
                    "  buffer size     : %d samples, %d Bytes\n",
                    paramBufferSize / BYTE_OF_SAMPLE, paramBufferSize)
                    + String.format(
                    "  read chunk size : %d samples, %d Bytes\n",
                    paramReadSizeInSample, paramReadSizeInSample * BYTE_OF_SAMPLE)
                    + String.format(
                    "  FFT length      : %d\n", fftLen)
                    + String.format(
                    "  nFFTAverage     : %d\n", nFFTAverage));

            // Update sample rate value
            sampleRate = record.getSampleRate();
            // Check if sample rate is currently 8000 or 44100
            if (sampleRate == 8000){
                sampling_rate = 8000;
            }
            else{
                sampling_rate = 44100;
            }



            // Check AudioRecord.state
            if (record.getState() == AudioRecord.STATE_UNINITIALIZED) {
                Log.e(TAG, "Looper::run(): Fail to initialize AudioRecord()");
                return; // Fail
            }

            // Reserve audio buffer
            short[] audioBuffer = new short[fftLen];

            record.startRecording();

            while (isRunning) {
                // Obtain sample rate
                sampling_rate = sampleRate;

                // The older samples move to the front and the read fills the end, so audioBuffer
                // holds the latest audioBuffer.length samples.
                System.arraycopy(audioBuffer, paramReadSizeInSample, audioBuffer, 0, audioBuffer.length - paramReadSizeInSample);
                record.read(audioBuffer, audioBuffer.length - paramReadSizeInSample, paramReadSizeInSample);

                try {
                    FFT fft = new FFT(fftLen);
                    double[] window = fft.getWindow();

                    // audioBuffer was sized from fftLen when this thread started, but FFT and
                    // window use the current static fftLen. If fftLen shrinks while this thread
                    // still runs, window[i] throws here and that frame is dropped by the catch
                    // below.
                    double[] re = new double[audioBuffer.length];
                    for (int i = 0; i < audioBuffer.length; i++) {
                        re[i] = audioBuffer[i];
                        re[i] *= window[i];     // apply the FFT window
                    }
                    // The input is real audio, so the imaginary part starts as all zeros of the
                    // same length.
                    double[] im = new double[fftLen];

                    // Pass data into FFT class
                    fft.fft(re, im);// fills in the AmpOut of the FFT class
                    double[] AmpOut = fft.AmpOut;

                    //Pass spectrum to save and display
                    if (Ncounter < nFFTAverage) {
                        drawGraph.SendSpectrum(AmpOut, AmpOut.length, sampling_rate, Ncounter);
                        Ncounter++;
                    } else {
                        Ncounter = 0;
                       drawGraph.SendSpectrum(AmpOut, AmpOut.length, sampling_rate, Ncounter);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.e(TAG, "Caught Exception: Array out of bound");
                }

                // invalidate() is inherited from View, which gives control to onDraw().
                // Post invalidating request to UI thread (this thread is not UI thread).

                runOnUiThread(new Runnable() {
                    @Override

                    public void run() {
                        invalidateGraphView();
                    }
                });
            }
            // This thread's recorder is released once its loop ends, also when it was created
            // after a pause.
            record.release();
        }
        public void finish(){
            isRunning = false;
        }
    }

    // Toggle Button
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // If the button is pressed
        if(isChecked) {
            if(buttonView == MainSpec){
                drawGraph.MainSpectrumState(true);
            }
            if (buttonView == freqRes1) {
                drawGraph.update_green_toggle(true);
            }
            if (buttonView == freqRes2) {
                drawGraph.update_red_toggle(true);
            }
            if (buttonView == freqRes3) {
                drawGraph.update_purple_toggle(true);
            }
        }else {
            if(buttonView == MainSpec){
                drawGraph.MainSpectrumState(false);
            }
            if (buttonView == freqRes1) {
                drawGraph.update_green_toggle(false);
            }
            if (buttonView == freqRes2) {
                drawGraph.update_red_toggle(false);
            }
            if (buttonView == freqRes3) {
                drawGraph.update_purple_toggle(false);
            }
        }

    }


    private void requestNewInterstitial() {
        AdRequest builder = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(builder);
    }


    // ------------------------------------------------------------------------------------
    // draw graph -----------------------------------------
    // v  hook up with onDraw()
    public void invalidateGraphView() {
        // This must be called on the UI thread; Looping reaches it through runOnUiThread.
        drawGraph.invalidate();
    }

    // ------------------------------------------------------------------------------------
    // Menu block
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_spectrum_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Log.e(TAG,"Setting");
            // This implicit intent needs a matching intent filter in the manifest, or
            // startActivity throws ActivityNotFoundException.
            startActivity(new Intent("com.garvorix.eric.audiospectrumanalyzer.About"));
           // The ad is requested after the About screen is started. The listener above shows it
           // once it loads.
           requestNewInterstitial();

            return true;
        }

        if (id == R.id.calibration) {
            Log.e(TAG,"Calibration");
            // Callibration layout is already available in the layout. just need to put into a view state
            calibrationbar =   (SeekBar) findViewById(R.id.CalibrationSeekBar);
            calibrationText  =   (TextView) findViewById(R.id.CalibrationText);
            close  =    (Button) findViewById(R.id.button_close);

            calibrationbar.setVisibility(View.VISIBLE);
            calibrationText.setVisibility(View.VISIBLE);
            close.setVisibility(View.VISIBLE);



            return true;
        }

        if (id == R.id.orientation) {
            // Only portrait switches to landscape. A landscape request is refused, and any other
            // requested orientation is left unchanged.
            if(this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                ToastMessage("Portrait Mode unavailable at the moment");
            }
            else if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT  ){
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            return true;
        }

        if (id == R.id.privacy) {
            Log.e(TAG,"Privacy");
            Intent intent= new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse("https://privacy.example/privacy-policy.pdf"));
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Popup menus use the application context so the handler does not hold on to the activity context.

    // Calibration method
    public void calibrationseekbar(){
        // Set the seek bar to a new value
        // get the value and pass it on for calibration

        calibrationbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress_value = progress;
                // Progress 0 maps to -20 dB and progress 40 maps to +20 dB.
                progress_value   = progress_value  -20; // cut down by 20 db is needed for calibtation
                calibrationText.setText(progress_value + " dB");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                calibrationText.setText(progress_value + " dB");
                 restart();       //restart to get new spectrum with new values
                // This is assigned after restart(), so the new thread is already running when
                // calibrationDB changes.
                calibrationDB = progress_value;  // calibrate
            }
        });
    }

    // Calibration close buttom
    public void close(View view) {
        stopLooping();
        try {
            // close is looked up only when the calibration menu item runs. The catch covers the
            // case where it is still null.
            calibrationbar.setVisibility(View.GONE);
            calibrationText.setVisibility(View.GONE);
            close.setVisibility(View.GONE);
        }catch(java.lang.Exception e) {
            Log.e(TAG,"Run Time Exception");
        }

        restart();      // restart the screen again
    }


        // Method to display the pop up for the Sample rate
    public void showPopUpSampleRate(View view){
        PopupMenu popupMenu = new PopupMenu(this,view);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.popup_actions_samplerate, popupMenu.getMenu());

        // set the Handler that acts on the chosen item
        popupMenu.setOnMenuItemClickListener(
                new PopUpMenuEventHandler(getApplicationContext()));

        popupMenu.show();       // simply show the menu
    }

    public void showPopUpFFTLen(View view){
        PopupMenu popupMenu = new PopupMenu(this,view);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.popup_action_fftlen, popupMenu.getMenu());

        // set the Handler that acts on the chosen item
        popupMenu.setOnMenuItemClickListener(
                new PopUpMenuEventHandler(getApplicationContext()));

        popupMenu.show();       // simply show the menu
    }

    public void showPopUpAvg(View view){
        PopupMenu popupMenu = new PopupMenu(this,view);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.popup_action_avg, popupMenu.getMenu());

        // set the Handler that acts on the chosen item
        popupMenu.setOnMenuItemClickListener(
                new PopUpMenuEventHandler(getApplicationContext()));

        popupMenu.show();       // simply show the menu
    }

    /****
     * Handles the sample rate, FFT length and average choices of the popup menus.
     */
    public class PopUpMenuEventHandler implements PopupMenu.OnMenuItemClickListener{

        Context context;

        /**
         * Toasts use the passed application context. Views, record, looping and restart() are
         * reached through the enclosing activity, since this is an inner class.
         */
        public PopUpMenuEventHandler(Context context){
            this.context = context;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) { // click on Popup menu item

            // sample rate popup menu
            if (item.getItemId() == R.id.id_44100) {
                Confirm44100SampleRate();
                return true;
            }

            if (item.getItemId() == R.id.id_8000){
                Confirm8000SampleRate();
                return true;
            }

            // FFT Menu View
            if (item.getItemId() == R.id.id_512) {
                Toast.makeText(context, "512", Toast.LENGTH_SHORT).show();
                stopLooping();               // let others know
                 // fftLen must be set before restart() so the new thread sizes its buffers and FFT
                 // with it.
                 fftLen = 512; // chage the fft public static variable
                 button_fftLen = (Button)findViewById(R.id.button_FFT_Length);
                button_fftLen.setText("FFT LEN: " + Integer.toString(fftLen));// just change the Text
                restart();
                return true;
            }

            if (item.getItemId() == R.id.id_1024) {
                Toast.makeText(context, "1024", Toast.LENGTH_SHORT).show();
                // stop instead of close
                stopLooping();
                fftLen = 1024; // chage the fft public static variable
                button_fftLen = (Button)findViewById(R.id.button_FFT_Length);
                button_fftLen.setText("FFT LEN: " + Integer.toString(fftLen));// just change the Text
                restart();
                return true;
            }

            if (item.getItemId() == R.id.id_2048) {
                Toast.makeText(context, "2048", Toast.LENGTH_SHORT).show();
                stopLooping();
                fftLen = 2048; // chage the fft public static variable
                button_fftLen = (Button)findViewById(R.id.button_FFT_Length);
                button_fftLen.setText("FFT LEN: " + Integer.toString(fftLen));// just change the Text
                restart();
                return true;
            }

            if (item.getItemId() == R.id.id_4096) {
                Toast.makeText(context, "4096", Toast.LENGTH_SHORT).show();
                stopLooping();
                fftLen = 4096; // chage the fft public static variable
                button_fftLen = (Button)findViewById(R.id.button_FFT_Length);
                button_fftLen.setText("FFT LEN: " + Integer.toString(fftLen));// just change the Text
                restart();
                return true;
            }

            if (item.getItemId() == R.id.id_8192) {
                Toast.makeText(context, "8192", Toast.LENGTH_SHORT).show();
                stopLooping();
                fftLen = 8192; // chage the fft public static variable
                button_fftLen = (Button)findViewById(R.id.button_FFT_Length);
                button_fftLen.setText("FFT LEN: " + Integer.toString(fftLen));// just change the Text
                restart();
                return true;
            }

            // Average
            if (item.getItemId() == R.id.id_1) {
                Toast.makeText(context, "AVG: 1", Toast.LENGTH_SHORT).show();
                stopLooping();
                // nFFTAverage is read on every pass by the loop, and the restart begins a fresh
                // thread with it.
                nFFTAverage = 1; // chage the fft public static variable
                button_avg = (Button)findViewById(R.id.button_Average);
                button_avg.setText("AVG: " + Integer.toString(nFFTAverage));// just change the Text
                restart();
                return true;
            }

            if (item.getItemId() == R.id.id_2) {
                Toast.makeText(context, "AVG: 2", Toast.LENGTH_SHORT).show();
                stopLooping();
                nFFTAverage = 2; // chage the fft public static variable
                button_avg = (Button)findViewById(R.id.button_Average);
                button_avg.setText("AVG: " + Integer.toString(nFFTAverage));// just change the Text
                restart();
                return true;
            }

            if (item.getItemId() == R.id.id_4) {
                Toast.makeText(context, "AVG: 4", Toast.LENGTH_SHORT).show();
                 stopLooping();
                nFFTAverage = 4; // chage the fft public static variable
                button_avg = (Button)findViewById(R.id.button_Average);
                button_avg.setText("AVG: " + Integer.toString(nFFTAverage));// just change the Text
                restart();
                return true;
            }

            if (item.getItemId() == R.id.id_8) {
                Toast.makeText(context, "AVG: 8", Toast.LENGTH_SHORT).show();
                stopLooping();
                nFFTAverage = 8; // chage the fft public static variable
                button_avg = (Button)findViewById(R.id.button_Average);
                button_avg.setText("AVG: " + Integer.toString(nFFTAverage));// just change the Text
                restart();
                return true;
            }

            if (item.getItemId() == R.id.id_16) {
                Toast.makeText(context, "AVG: 16", Toast.LENGTH_SHORT).show();
                stopLooping();
                nFFTAverage = 16; // chage the fft public static variable
                button_avg = (Button) findViewById(R.id.button_Average);
                button_avg.setText("AVG: " + Integer.toString(nFFTAverage));// just change the Text
                restart();
               return true;
            }

            if (item.getItemId() == R.id.id_32) {
                Toast.makeText(context, "AVG: 32", Toast.LENGTH_SHORT).show();
                stopLooping();
                nFFTAverage = 32; // chage the fft public static variable
                button_avg = (Button) findViewById(R.id.button_Average);
                button_avg.setText("AVG: " + Integer.toString(nFFTAverage));// just change the Text
                restart();
                return true;
            }

            else{
                // any other ID is not handled
                Toast.makeText(context, "Not available yet", Toast.LENGTH_SHORT).show();
                // Every earlier branch returns, so any id not matched above reaches this branch.
                return false;
            }
        }
    }

    // This is when you press the back button
    @Override
    public void onBackPressed(){
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Closing Activity")
                .setMessage("Are you sure you want to close this activity?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        // The activity is closed only on "Yes"; "No" just dismisses the dialog.
                        finish();
                    }

                }).setNegativeButton("No", null).show();
    }

    // Sample rate change dialogs -------------------------------------------------------------------
    public void Confirm8000SampleRate(){
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Alert!")
                .setMessage("Changing Sample Rate will erase the saved spectrum data due to incompatibilty ")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        // Spectra saved at the old rate are hidden and cleared before the rate
                        // changes. setChecked(false) also fires onCheckedChanged with the same
                        // false state.
                        drawGraph.update_green_toggle(false);
                        freqRes1.setChecked(false);
                        drawGraph.update_red_toggle(false);
                        freqRes2.setChecked(false);
                        drawGraph.update_purple_toggle(false);
                        freqRes3.setChecked(false);
                        drawGraph.resetSpectrum();      // reset the spectrum height

                        // sampleRate is set before restart(), so the new thread requests this rate
                        // from AudioRecord.
                        sampleRate = 8000;
                        button_samplerate = (Button) findViewById(R.id.button_samplerate);
                        button_samplerate.setText("S/RATE: " + Integer.toString(sampleRate));// just change the Text
                        ToastMessage("8000");
                        restart();
                  }

                }).setNegativeButton("No", null).show();
    }

    public void Confirm44100SampleRate(){
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Alert!")
                .setMessage("Changing Sample Rate will erase the saved spectrum data due to incompatibilty ")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        drawGraph.update_green_toggle(false);
                        freqRes1.setChecked(false);
                        drawGraph.update_red_toggle(false);
                        freqRes2.setChecked(false);
                        drawGraph.update_purple_toggle(false);
                        freqRes3.setChecked(false);
                        drawGraph.resetSpectrum();      // reset the spectrum height
                        // sampleRate is set before restart(), so the new thread requests this rate
                        // from AudioRecord.
                        sampleRate = 44100;
                        button_samplerate = (Button) findViewById(R.id.button_samplerate);
                        button_samplerate.setText("S/RATE: " + Integer.toString(sampleRate));// just change the Text
                        ToastMessage("44100");
                        restart();

                    }

                }).setNegativeButton("No", null).show();
    }


}
