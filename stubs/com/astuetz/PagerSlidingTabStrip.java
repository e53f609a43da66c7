// Stand-in for PagerSlidingTabStrip (com.astuetz) for androidx's ViewPager: its first child is a
// LinearLayout with one TextView tab per page, titled by the adapter's getPageTitle; a tab click
// selects its page, and the pager's page events are passed on to the listener set here. It draws
// no indicator and takes no XML attributes of its own.
package com.astuetz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout tabsContainer;
    private ViewPager.OnPageChangeListener delegatePageListener;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(final ViewPager pager) {
        pager.addOnPageChangeListener(new PageListener());
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab,
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
