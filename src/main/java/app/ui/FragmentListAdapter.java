package app.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the home screen, added as the user opens each tab. A fragment is added once; with
 * force refresh on, notifyDataSetChanged re-creates every page.
 */
public class FragmentListAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private boolean forceRefresh;

    @SuppressWarnings("deprecation")
    public FragmentListAdapter(FragmentManager fm) {
        super(fm);
    }

    /** Appends {@code fragment} unless it is already a page. */
    public void addFragment(Fragment fragment) {
        if (fragment != null && !fragments.contains(fragment)) {
            fragments.add(fragment);
        }
    }

    /** The page index of {@code fragment}, -1 when it is not a page. */
    public int indexOfFragment(Fragment fragment) {
        return fragments.indexOf(fragment);
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        if (forceRefresh) {
            return POSITION_NONE;
        }
        int index = fragments.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }
}
