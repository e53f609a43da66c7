// Stand-in for Google Mobile Ads' MobileAds: initialising starts nothing.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
