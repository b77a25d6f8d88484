/*
 * Serves Fragment pages that are added one by one through addFragment, with titles taken from an
 * array given at construction. The titles array needs at least as many entries as there are
 * fragments, or getPageTitle throws ArrayIndexOutOfBoundsException.
 */
package app.ui;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentAdapter extends BasePagerAdapter {
    public final List<Fragment> fragments3 = new ArrayList<>();
    public String[] titles;

    public TabFragmentAdapter(androidx.fragment.app.FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public int getCount() {
        // The count grows with each addFragment; titles.length plays no part in it.
        return fragments3.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        return fragments3.get(position);
    }

    public void addFragment(Fragment mFragment){
        fragments3.add(mFragment);
    }
}
