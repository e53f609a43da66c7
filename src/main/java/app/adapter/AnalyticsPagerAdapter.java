package app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.ixlevik.expensemanager.R;

import java.util.List;

/*
  Pager adapter for the analytics tabs.
 */
public class AnalyticsPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;
    private Context context;

    public AnalyticsPagerAdapter(Context context, FragmentManager fragmentManager, List<Fragment> pages){
        super(fragmentManager);
        fragments = pages;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) { //Get currently active page
        return fragments.get(position);
    }

    @Override
    public int getCount() { //Get the number of pages the user can scroll through
        return fragments.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only pages beyond the current count are removed
        if (position >= getCount()) {
            Fragment frag = (Fragment) object;

            // The fragment is removed through a transaction on the fragment's own manager and
            // committed at once.
            FragmentTransaction trans = frag.getFragmentManager().beginTransaction();
            trans.remove(frag);
            trans.commit();
        }
    }

    @Override
    public int getItemPosition(Object object) { // Page position is no longer valid, recreate it
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0){
            return context.getString(R.string.analytics_daily);
        } else if (position == 1){
            return context.getString(R.string.analytics_monthly);
        } else if (position == 2) {
            return context.getString(R.string.analytics_custom);
        } else {
            return "";
        }
    }
}
