// Stand-in for the ad service's client (no ad service is reachable here): an empty banner view.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // No ad service answers, so no banner ever loads.
    public void loadAd(AdRequest request) {
    }
}
