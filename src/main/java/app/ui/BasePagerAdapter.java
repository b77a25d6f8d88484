package app.ui;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Base of the tab adapters: a FragmentPagerAdapter whose pages also get setUserVisibleHint (the
 * history tabs load their list when they become visible).
 */
public abstract class BasePagerAdapter extends FragmentPagerAdapter {

    @SuppressWarnings("deprecation")
    public BasePagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
