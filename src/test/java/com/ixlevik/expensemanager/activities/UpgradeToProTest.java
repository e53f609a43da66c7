/*
 * Robolectric tests of the upgrade offer and ad counting on the home screen. When online, a start
 * binds one billing service connection and advances the `pref_ads_main_activity` start counter,
 * which falls back to 0 on the fifth start. The upgrade dialog's button goes through
 * `billingService`. With no usable billing nothing is launched, and when offline an offline alert
 * appears. A stub that replaces `billingService` drives the full flow: a buy intent sent with
 * request code 1001, then `onActivityResult` storing the purchase and hiding the upgrade entry.
 */
package com.ixlevik.expensemanager.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UpgradeToProTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling after setup runs work the screen posted during start.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Opens the upgrade dialog from its row, then taps the dialog's upgrade button, idling after
     * each click.
     */
    private static void upgrade(MainActivity activity) {
        activity.findViewById(R.id.layUpgradeToPro).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonUpgrade).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freeAppOffersUpgradeButBuysNothing() {
        MainActivity activity = start();
        // Online and unpaid, the screen has a billing service, one bound connection, a counter of
        // 1, the ad view gone and the upgrade row visible.
        assertNotNull(activity.billingService);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(1, ExpenseUtils.getIntPref(app, "pref_ads_main_activity", 0));
        assertEquals(View.GONE, shown(activity, R.id.adView));
        assertEquals(View.VISIBLE, shown(activity, R.id.layUpgradeToPro));

        upgrade(activity);
        // Without a real billing backend no intent sender is started, the purchase preference
        // stays empty and the upgrade row stays visible.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals("", ExpenseUtils.getStringPref(app, "pref_pro_app_purchased"));
        assertEquals(View.VISIBLE, shown(activity, R.id.layUpgradeToPro));
    }

    @Test
    public void interstitialIsAskedForEveryFifthStart() {
        // Starting with the counter at 4 makes this the fifth start, and the counter goes back to
        // 0.
        ExpenseUtils.setIntPref(app, "pref_ads_main_activity", 4);
        start();
        assertEquals(0, ExpenseUtils.getIntPref(app, "pref_ads_main_activity", 0));
    }

    @Test
    public void offlineAsksForNoAdsAndOffersNoPurchase() {
        // A null active network makes the start count as offline. No service is bound, the counter
        // is not advanced, and tapping upgrade shows the offline message with `billingService`
        // still null.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = start();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(0, ExpenseUtils.getIntPref(app, "pref_ads_main_activity", 0));
        upgrade(activity);
        assertNull(activity.billingService);
        assertEquals(activity.getString(R.string.InterconnOffline),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void paidPurchaseFromTestBillingHidesUpgradeAndAds() {
        MainActivity activity = start();
        // The stub answers SKU details and the buy request with response code 0, and the buy
        // bundle carries a pending intent. The upgrade flow therefore starts that intent sender
        // with request code 1001, and nothing is stored until the result arrives.
        activity.billingService = new IInAppBillingService() {
            public Bundle getPurchases(int v, String p, String t, String c) { return null; }
            public Bundle getSkuDetails(int v, String p, String t, Bundle s) { return ok(); }
            public Bundle getBuyIntent(int v, String p, String s, String t, String d) {
                Bundle b = ok();
                b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), 0));
                return b;
            }
        };
        upgrade(activity);
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertEquals("", ExpenseUtils.getStringPref(app, "pref_pro_app_purchased"));

        // A successful result whose purchase data names the pro product stores "true" and hides
        // the upgrade row at once.
        activity.onActivityResult(1001, Activity.RESULT_OK,
            new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gsw_expense_manager_pro_upgrade\"}"));
        assertEquals("true", ExpenseUtils.getStringPref(app, "pref_pro_app_purchased"));
        assertEquals(View.GONE, shown(activity, R.id.layUpgradeToPro));

        // On the next start, the pro flag hides the upgrade row, its view and the ad view. The
        // service is still bound and the counter still moves to 1.
        activity = start();
        assertEquals(View.GONE, shown(activity, R.id.layUpgradeToPro));
        assertEquals(View.GONE, shown(activity, R.id.viewUpgradeToPro));
        assertEquals(View.GONE, shown(activity, R.id.adView));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(1, ExpenseUtils.getIntPref(app, "pref_ads_main_activity", 0));
    }

    /**
     * Builds a bundle with response code 0 and an empty details list, which the stub returns as
     * its success answer.
     */
    private static Bundle ok() {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return b;
    }
}
