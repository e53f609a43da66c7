/*
 * Initializes the Mobile Ads SDK and creates an AppOpenManager at application start, but only when
 * the network is available and the pro purchase preference is empty.
 */
package com.ixlevik.expensemanager.activities;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.ixlevik.expensemanager.utils.AppOpenManager;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

public class MyApplication extends MultiDexApplication {
    @Override
    public void onCreate() {

        super.onCreate();

        if (ExpenseUtils.isNetworkAvailable(MyApplication.this)) {

            String proPurchased = ExpenseUtils.getStringPref(MyApplication.this, "pref_pro_app_purchased");

            // An empty stored value counts as not purchased; any other value skips all ad setup.
            if (proPurchased.equals("")) {

                // The completion callback is empty, so nothing here waits on or reacts to
                // initialization.
                MobileAds.initialize(
                        this,
                        new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                            }
                        });

                // Created only for what its constructor does; no reference is kept here.
                new AppOpenManager(MyApplication.this);
            }

        }
    }
}
