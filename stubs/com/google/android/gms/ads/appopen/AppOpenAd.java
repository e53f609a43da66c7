// Stand-in for Google Mobile Ads' AppOpenAd: load never reports a loaded ad, so no instance is
// ever handed out.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class AppOpenAd {

    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback loadCallback) {
    }

    public abstract void show(Activity activity, FullScreenContentCallback callback);

    public abstract static class AppOpenAdLoadCallback {

        public void onAppOpenAdLoaded(AppOpenAd ad) {
        }

        public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
