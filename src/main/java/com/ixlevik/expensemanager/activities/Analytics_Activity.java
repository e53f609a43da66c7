/*
 * Shows DailyAnalyticsFragment, MonthlyAnalyticsFragment and AnalyticsFragment as swipeable pages
 * under a tab strip, with the current tab in white and the others in semi-white. onCreate applies
 * the saved theme and locale, colours the strip with the saved app colour and builds the pager.
 * For users with a network and without the pro purchase, a stored counter makes every fifth
 * opening load an interstitial ad. That ad is shown as soon as it finishes loading.
 */
package com.ixlevik.expensemanager.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.analytics.AnalyticsFragment;
import app.analytics.DailyAnalyticsFragment;
import app.analytics.MonthlyAnalyticsFragment;
import app.adapter.AnalyticsPagerAdapter;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import java.util.List;
import java.util.Vector;

public class Analytics_Activity extends AppCompatActivity implements DateFormats {
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    /**
     * Row of tab title views taken from the strip's first child; it stays null until
     * setupViewPager runs, which updateTabColors checks for.
     */
    private LinearLayout tabsStripLayout;

    private InterstitialAd mInterstitialAd;

    /**
     * Builds a new interstitial with the ad unit id from resources and shows it from onAdLoaded,
     * so it appears as soon as the request completes.
     */
    private void loadInterstitialAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_id_interstitial));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitialAd();
            }
        });
    }

    private void showInterstitialAd() {
        // Shows only an ad that has finished loading; otherwise it does nothing.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    private void setupViewPager() {

        // List order sets page and tab order: daily first, monthly second, AnalyticsFragment
        // third.
        List<Fragment> fragments = new Vector<>();
        fragments.add(Fragment.instantiate(Analytics_Activity.this, DailyAnalyticsFragment.class.getName()));
        fragments.add(Fragment.instantiate(Analytics_Activity.this, MonthlyAnalyticsFragment.class.getName()));
        fragments.add(Fragment.instantiate(Analytics_Activity.this, AnalyticsFragment.class.getName()));
        AnalyticsPagerAdapter pagerAdapter = new AnalyticsPagerAdapter(Analytics_Activity.this, super.getSupportFragmentManager(), fragments);

        viewPager.setAdapter(pagerAdapter);

        // The strip is bound to the pager before its first child is read, and each child of that
        // layout is cast to TextView in both colour loops.
        tabStrip.setViewPager(viewPager);
        tabsStripLayout = (LinearLayout) tabStrip.getChildAt(0);

        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // On each page change, every tab is first reset to semi-white and then the
                // selected one is set to white, so only one tab is highlighted. For example,
                // selecting position 2 leaves tabs 0 and 1 semi-white and tab 2 white.
                for (int j = 0; j < tabsStripLayout.getChildCount(); j++) {
                    TextView tv = (TextView) tabsStripLayout.getChildAt(j);
                    tv.setTextColor(ContextCompat.getColor(Analytics_Activity.this,
                            R.color.colorSemiWhite));

                    if (j == position) {
                        tv.setTextColor(ContextCompat.getColor(Analytics_Activity.this,
                                R.color.colorWhite));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Colours the tabs for the starting page without waiting for a page change.
        updateTabColors();
    }

    /**
     * Same colouring as onPageSelected, but keyed on the pager's current item; it does nothing if
     * the tab layout has not been read yet.
     */
    private void updateTabColors() {
        if (tabsStripLayout != null) {
            for (int j = 0; j < tabsStripLayout.getChildCount(); j++) {
                TextView tv = (TextView) tabsStripLayout.getChildAt(j);
                tv.setTextColor(ContextCompat.getColor(Analytics_Activity.this,
                        R.color.colorSemiWhite));
                if (j == viewPager.getCurrentItem()) {
                    tv.setTextColor(ContextCompat.getColor(Analytics_Activity.this,
                            R.color.colorWhite));
                }
            }
        }
    }

    /**
     * Maps colour numbers 0 to 23 to the matching theme style; other values leave the theme as it
     * is. It is called before setContentView so the style applies to the inflated views.
     */
    private void applyTheme() {
        int selectedColorNumber = ExpenseUtils.getIntPref(this, "pref_selected_app_color_number", 0);

        if (selectedColorNumber == 0) this.setTheme(R.style.AppThemeForAll);
        if (selectedColorNumber == 1) this.setTheme(R.style.AppThemeForAll1);
        if (selectedColorNumber == 2) this.setTheme(R.style.AppThemeForAll2);
        if (selectedColorNumber == 3) this.setTheme(R.style.AppThemeForAll3);
        if (selectedColorNumber == 4) this.setTheme(R.style.AppThemeForAll4);
        if (selectedColorNumber == 5) this.setTheme(R.style.AppThemeForAll5);
        if (selectedColorNumber == 6) this.setTheme(R.style.AppThemeForAll6);
        if (selectedColorNumber == 7) this.setTheme(R.style.AppThemeForAll7);
        if (selectedColorNumber == 8) this.setTheme(R.style.AppThemeForAll8);
        if (selectedColorNumber == 9) this.setTheme(R.style.AppThemeForAll9);
        if (selectedColorNumber == 10) this.setTheme(R.style.AppThemeForAll10);
        if (selectedColorNumber == 11) this.setTheme(R.style.AppThemeForAll11);
        if (selectedColorNumber == 12) this.setTheme(R.style.AppThemeForAll12);
        if (selectedColorNumber == 13) this.setTheme(R.style.AppThemeForAll13);
        if (selectedColorNumber == 14) this.setTheme(R.style.AppThemeForAll14);
        if (selectedColorNumber == 15) this.setTheme(R.style.AppThemeForAll15);
        if (selectedColorNumber == 16) this.setTheme(R.style.AppThemeForAll16);
        if (selectedColorNumber == 17) this.setTheme(R.style.AppThemeForAll17);
        if (selectedColorNumber == 18) this.setTheme(R.style.AppThemeForAll18);
        if (selectedColorNumber == 19) this.setTheme(R.style.AppThemeForAll19);
        if (selectedColorNumber == 20) this.setTheme(R.style.AppThemeForAll20);
        if (selectedColorNumber == 21) this.setTheme(R.style.AppThemeForAll21);
        if (selectedColorNumber == 22) this.setTheme(R.style.AppThemeForAll22);
        if (selectedColorNumber == 23) this.setTheme(R.style.AppThemeForAll23);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyTheme();
        ExpenseUtils.applySavedLocale(Analytics_Activity.this);

        setContentView(R.layout.analytics_new_activity);

        if (getSupportActionBar() != null) {
            // Zero elevation removes the action bar shadow above the tab strip.
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.analytics));
        }
        tabStrip = findViewById(R.id.tabs);
        // The saved colour, defaulting to colorPrimary, paints the tab strip.
        int color = (ExpenseUtils.getIntPref(Analytics_Activity.this, "pref_selected_app_color", ContextCompat.getColor(Analytics_Activity.this, R.color.colorPrimary)));
        tabStrip.setBackgroundColor(color);
        viewPager = findViewById(R.id.viewpager);
        // tabStrip and viewPager must both be found before setupViewPager, which uses them
        // directly.
        setupViewPager();

        if (ExpenseUtils.isNetworkAvailable(this)) {
            if (ExpenseUtils.getStringPref(this, "pref_pro_app_purchased").equals("")) {
                // The counter tracks openings: the first four raise it from 0 to 4, and the fifth
                // finds 4, resets it to 0 and loads an ad, so an interstitial is requested on
                // every fifth visit.
                if (ExpenseUtils.getIntPref(this, "pref_ads_analytics_activity", 0) >= 4) {
                    ExpenseUtils.setIntPref(this, "pref_ads_analytics_activity", 0);
                    loadInterstitialAd();
                } else {
                    ExpenseUtils.setIntPref(this, "pref_ads_analytics_activity",
                            ExpenseUtils.getIntPref(this, "pref_ads_analytics_activity", 0) + 1);
                }


            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
