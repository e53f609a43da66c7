/*
 * Shows three chart pages in a swipeable ViewPager, with a tab strip above them. onCreate applies
 * the saved theme and locale, inflates the layout and tints the tab strip with the saved app
 * color. It then calls setupViewPager, which needs viewPager and tabStrip to be found first.
 * setupViewPager builds the fragments and adapter, links the strip to the pager, and keeps the tab
 * text colors in step with the current page: white for the selected tab and semi-white for the
 * others.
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

import app.adapter.ChartsPagerAdapter;
import app.analytics.ChartsFragment;
import app.analytics.MonthlyChartFragment;
import app.analytics.YearlyChartFragment;

import com.astuetz.PagerSlidingTabStrip;
import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import java.util.List;
import java.util.Vector;

public class Charts_Activity extends AppCompatActivity implements DateFormats{

	private ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	/**
	 * The strip's first child, used as the row of tab views. Every child is cast to TextView when
	 * colors change, so the tabs have to be text tabs.
	 */
	private LinearLayout tabContainer;

	/**
	 * The order of the fragment list is the page and tab order: ChartsFragment, then
	 * MonthlyChartFragment, then YearlyChartFragment. Fragment.instantiate creates each one with
	 * no arguments.
	 */
	private void setupViewPager() {
		List<Fragment> fragments = new Vector<>();
		fragments.add(Fragment.instantiate(this, ChartsFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, MonthlyChartFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, YearlyChartFragment.class.getName()));

		ChartsPagerAdapter adapter = new ChartsPagerAdapter(Charts_Activity.this, super.getSupportFragmentManager(), fragments);

		viewPager.setAdapter(adapter);
		// Runs after setAdapter, so the strip can build one tab for each page from the adapter.
		tabStrip.setViewPager(viewPager);

		// Read after setViewPager, once the strip has created its tab views.
		tabContainer = (LinearLayout) tabStrip.getChildAt(0);

		// The listener is set on the strip, which passes the pager's page events on to it.
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
			}

			@Override
			public void onPageScrollStateChanged(int state) { }

			@Override
			public void onPageSelected(int position) {
				// For example, selecting page 1 turns tab 1 white and tabs 0 and 2 semi-white.
				for (int i = 0; i < tabContainer.getChildCount(); i++) {
					TextView tabText = (TextView) tabContainer.getChildAt(i);
					tabText.setTextColor(ContextCompat.getColor(Charts_Activity.this,
							i == position ? R.color.colorWhite : R.color.colorSemiWhite));
				}
			}
    	});

		// onPageSelected fires only when the page changes, so this call colors the tabs for the
		// starting page.
		updateTabColors();
	}

	private void updateTabColors() {
		if (tabContainer != null) {
			for (int i = 0; i < tabContainer.getChildCount(); i++) {
				TextView tabText = (TextView) tabContainer.getChildAt(i);
				tabText.setTextColor(ContextCompat.getColor(this,
						i == viewPager.getCurrentItem() ? R.color.colorWhite : R.color.colorSemiWhite));
			}
		}
	}

	/**
	 * Same lookup as the category screen: an index from 0 to 23 picks the matching AppThemeForAll
	 * style, and any other value calls setTheme with nothing.
	 */
	private void applyTheme() {
		final int THEME_RES_IDS[] = {R.style.AppThemeForAll,
				R.style.AppThemeForAll1, R.style.AppThemeForAll2,
				R.style.AppThemeForAll3, R.style.AppThemeForAll4,
				R.style.AppThemeForAll5, R.style.AppThemeForAll6,
				R.style.AppThemeForAll7, R.style.AppThemeForAll8,
				R.style.AppThemeForAll9, R.style.AppThemeForAll10,
				R.style.AppThemeForAll11, R.style.AppThemeForAll12,
				R.style.AppThemeForAll13, R.style.AppThemeForAll14,
				R.style.AppThemeForAll15, R.style.AppThemeForAll16,
				R.style.AppThemeForAll17, R.style.AppThemeForAll18,
				R.style.AppThemeForAll19, R.style.AppThemeForAll20,
				R.style.AppThemeForAll21, R.style.AppThemeForAll22,
				R.style.AppThemeForAll23};
		int themeNum = ExpenseUtils.getIntPref(this,"pref_selected_app_color_number",0);
		if (themeNum==0)
		{
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==1)
		{
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==2)
		{
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==3)
		{
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==4) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==5) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==6) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==7) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==8) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==9) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==10) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==11) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==12) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==13) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==14) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==15) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==16) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==17) {
			setTheme(THEME_RES_IDS[themeNum]);

		}
		if (themeNum==18) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==19) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==20) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==21) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==22) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
		if (themeNum==23) {
			setTheme(THEME_RES_IDS[themeNum]);
		}
	}

    /**
     * The theme is set before setContentView so the inflated views and the tab strip use it.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
		applyTheme();
		ExpenseUtils.applySavedLocale(this);
        setContentView(R.layout.analytics_new_activity);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setElevation(0);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(getString(R.string.charts));
		}

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

		int myColor = ExpenseUtils.getIntPref(this, "pref_selected_app_color",ContextCompat.getColor(this,
                R.color.colorPrimary));

        tabStrip.setBackgroundColor(myColor);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        setupViewPager();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }
}
