package com.garvorix.eric.audiospectrumanalyzer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The About screen, opened by the implicit intent "com.garvorix.eric.audiospectrumanalyzer.About".
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
