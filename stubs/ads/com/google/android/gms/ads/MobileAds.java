// Stand-in for the ad service's client (no ad service is reachable here): called members only.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
