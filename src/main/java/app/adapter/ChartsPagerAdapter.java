/*
 * Feeds a given list of chart fragments to a ViewPager and titles the first three pages.
 * getItemPosition and destroyItem together make every data change rebuild the pages and remove
 * fragments that fall past the end of the list.
 */
package app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.ixlevik.expensemanager.R;

import java.util.List;

public class ChartsPagerAdapter extends FragmentPagerAdapter{
    private List<Fragment> fragments;
    private Context context;

    public ChartsPagerAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
        this.context = context;

    }


    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions beyond 2 get an empty title.
        String title = "";

        if (position == 0) {
            title = context.getString(R.string.daily);
        } else if (position == 1) {
            title = context.getString(R.string.monthly);
        } else if (position == 2) {
            title = context.getString(R.string.yearly);
        }
        return title;
    }

    @Override
    public int getItemPosition(Object object) {
        // Item position has changed, so the pager recreates it
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // super is not called, so pages still in range stay attached. Only fragments past the
        // current count are removed.
        if (position >= getCount()) {
            final Fragment f = (Fragment) object;
            final FragmentTransaction trans = f.getFragmentManager().beginTransaction();
            trans.remove(f);
            trans.commit();
        }
    }
}
