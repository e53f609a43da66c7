/*
 * Tests AppOpenManager, which shows a loaded full-screen ad when the app comes back to the
 * foreground over MainActivity. adLoaded stands in for the ads SDK. It calls loadAd and then
 * passes a test AppOpenAd to the manager's private loadCallback. That ad's show counts each call
 * in shows, then reports either showing and dismissal or, when showFails is set, a failure to
 * show. The process lifecycle registry is one object for the whole run. So each test that builds a
 * manager first empties the registry's observers and runs ProcessLifecycleOwnerInitializer again,
 * and only then moves activities to the background and back.
 */
package com.ixlevik.expensemanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.arch.core.internal.FastSafeIterableMap;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.ixlevik.expensemanager.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The cast exposes the observer count and lets the tests replace the observer map.
     */
    private final LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
    private int shows;
    private boolean showFails;

    /** The test's own ad, handed to the manager as the ads SDK would: through its load callback. */
    private void adLoaded(AppOpenManager manager) {
        manager.loadAd();
        // The field is read after loadAd, so the callback it holds is the one from that load
        // request.
        AppOpenAd.AppOpenAdLoadCallback callback = ReflectionHelpers.getField(manager, "loadCallback");
        callback.onAppOpenAdLoaded(new AppOpenAd() {
            @Override
            public void show(Activity activity, FullScreenContentCallback closed) {
                shows++;
                if (showFails) {
                    closed.onAdFailedToShowFullScreenContent(new AdError());
                    return;
                }
                closed.onAdShowedFullScreenContent();
                closed.onAdDismissedFullScreenContent();
            }
        });
    }

    private void lastShownMinutesAgo(int minutes) {
        // The preference holds the last show time in milliseconds, and the 60000L keeps the
        // product in long. For example, 5 minutes sets it 300000 ms before now.
        ExpenseUtils.setLongPref(app, "pref_ads_open_time", System.currentTimeMillis() - minutes * 60000L);
    }

    private static void toBackground(ActivityController<?> controller) {
        controller.pause().stop();
        // ProcessLifecycleOwner reports the process stop only a short delay after the last
        // activity stops. Idling for a second lets that delay pass, so the next start counts as a
        // return to the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void adsStartOnlyOnlineAndUnpurchased() {
        // A manager is added as a process observer only when the app is not purchased and a
        // network is active. The first onCreate adds one, and the purchased and offline calls add
        // none.
        int observers = process.getObserverCount();
        app.onCreate();
        assertEquals(observers + 1, process.getObserverCount());

        ExpenseUtils.setStringPref(app, "pref_pro_app_purchased", "true");
        app.onCreate();
        ExpenseUtils.setStringPref(app, "pref_pro_app_purchased", "");
        // Null active network info makes the device count as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.onCreate();
        assertEquals(observers + 1, process.getObserverCount());
    }

    @Test
    public void showsOnlyOverMainActivityAtMostOnceInFiveMinutes() {
        // One process has one application: drop the managers that earlier tests' applications left.
        ReflectionHelpers.setField(process, "mObserverMap", new FastSafeIterableMap<>());
        // Running the initializer again ties ProcessLifecycleOwner to this test's application, so
        // activity stops and starts reach the emptied registry.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        AppOpenManager manager = new AppOpenManager(app);
        adLoaded(manager);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With no earlier show stored, the first start of MainActivity shows the loaded ad.
        assertEquals(1, shows);

        adLoaded(manager);
        // Four minutes is inside the five-minute gap, so the ad loaded just before is not shown.
        lastShownMinutesAgo(4);
        toBackground(main);
        main.restart().resume();
        assertEquals(1, shows);

        // Five minutes (a few milliseconds more by the time it is checked) is far enough back, so
        // the second show happens.
        lastShownMinutesAgo(5);
        toBackground(main);
        main.restart().resume();
        assertEquals(2, shows);

        adLoaded(manager);
        lastShownMinutesAgo(5);
        toBackground(main);
        // Even with an ad loaded and the gap elapsed, coming back over an activity other than
        // MainActivity shows nothing.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(2, shows);
        toBackground(other);
    }

    @Test
    public void anAdThatFailsToShowIsDroppedSoAFreshOneLoads() {
        ReflectionHelpers.setField(process, "mObserverMap", new FastSafeIterableMap<>());
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        AppOpenManager manager = new AppOpenManager(app);
        showFails = true;
        adLoaded(manager);
        // The show fails, so the manager drops the ad and reports none available. A fresh one must
        // then be loaded.
        toBackground(Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals(1, shows);
        assertFalse(manager.isAdAvailable());
    }
}
