/*
 * Keeps one app-open ad loaded and shows it when the app comes to the foreground. The constructor
 * registers for per-activity callbacks, which keep currentActivity on the latest started or
 * resumed activity. It also registers as a process-lifecycle observer, whose ON_START runs
 * showAdIfAvailable. That method shows the stored ad only over a MainActivity, at most once per
 * five minutes. After dismissal it clears the ad and loads the next one; when no ad can be shown
 * it starts a load instead.
 */
package com.ixlevik.expensemanager.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    /**
     * Null until a load succeeds, and null again after the ad is dismissed or fails to show;
     * isAdAvailable tests only this field.
     */
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private Activity currentActivity;
    private final Application application;
    /**
     * Static, so every instance shares this flag.
     */
    private static boolean isShowingAd = false;

    public AppOpenManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }
    private AdRequest createAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        return builder.build();
    }
    public void loadAd() {
        // While an ad is already stored, the call returns without sending a new request.
        if (isAdAvailable()) {
            return;
        }
        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAppOpenAdLoaded(AppOpenAd ad) {
                AppOpenManager.this.appOpenAd = ad;
            }
            @Override
            public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("AppOpenManager","error in loading");
            }
        };
        AdRequest request = createAdRequest();
        AppOpenAd.load(this.application, "ca-app-pub-0000000000000000/0000000000", request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }
    public boolean isAdAvailable() {
        return appOpenAd != null;
    }
    public void showAdIfAvailable() {
        String name = currentActivity.getLocalClassName();
        // For any activity whose local class name lacks MainActivity the method does nothing, not
        // even a load.
        if (name.contains("MainActivity")) {
            if (!isShowingAd && isAdAvailable()) {
                Log.d("AppOpenManager", "Will show ad.");
                FullScreenContentCallback fullScreenContentCallback =
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                AppOpenManager.this.appOpenAd = null;
                                isShowingAd = false;
                                // The field must be cleared before loadAd runs, because loadAd
                                // returns early while an ad is stored.
                                loadAd();
                            }
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // An ad that cannot show is dropped too, so the next start loads
                                // a fresh one.
                                AppOpenManager.this.appOpenAd = null;
                            }
                            @Override
                            public void onAdShowedFullScreenContent() {
                                isShowingAd = true;
                            }
                        };
                // show at most once every five minutes
                long lastShownTime = ExpenseUtils.getLongPref(currentActivity, "pref_ads_open_time", System.currentTimeMillis() - 300001);
                long elapsed = System.currentTimeMillis() - lastShownTime;
                if (elapsed >= 300000) {
                    // The time is saved before show is called, so the ad counts as shown even if
                    // showing then fails.
                    ExpenseUtils.setLongPref(currentActivity, "pref_ads_open_time", System.currentTimeMillis());
                    appOpenAd.show(currentActivity, fullScreenContentCallback);
                }
            } else {
                Log.d("AppOpenManager", "Can not show ad.");
                loadAd();
            }
        }
    }
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override
    public void onActivityDestroyed(Activity activity) {
        currentActivity = null;
    }
    @Override
    public void onActivityPaused(Activity activity) {}
    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }
    @Override
    public void onActivityStopped(Activity activity) {}
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Process ON_START fires when the app returns from the background, not on each switch
        // between activities.
        showAdIfAvailable();
        Log.d("AppOpenManager", "onStart");
    }
}
