/*
 * Keeps a ScrollingPagerIndicator in step with a ViewPager2. attachToPager stores the pager and
 * its adapter, sets the dot count and position, and registers two listeners: an adapter observer
 * that refreshes the indicator, and a page callback that feeds scroll offsets and settled
 * selections to it. detachFromPager unregisters both listeners, so it needs a prior attachToPager.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import mpay.apps.mpaywallet.ui.ScrollingPagerIndicator;

public class PagerIndicatorBinder extends PagerAttacher<ViewPager2> {

    public ViewPager2 pager;
    public RecyclerView.Adapter adapter;
    public RecyclerView.AdapterDataObserver scrollObserver;
    public ViewPager2.OnPageChangeCallback pageListener;

    @Override
    public void detachFromPager() {
        // Fields are set only by attachToPager, so calling this first fails on null.
        adapter.unregisterAdapterDataObserver(scrollObserver);
        pager.unregisterOnPageChangeCallback(pageListener);
    }

    @Override
    public void attachToPager(final ScrollingPagerIndicator indicator, final ViewPager2 pager) {

        // The adapter must be set on the pager beforehand, because the dot count is read from it.
        adapter = pager.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("Set adapter before call attachToPager() method");
        }

        this.pager = pager;
        initIndicator(indicator);

        // Only onChanged is overridden, so only notifyDataSetChanged triggers a refresh. The
        // item-range callbacks keep their empty defaults.
        scrollObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                indicator.refresh();
            }
        };

        adapter.registerAdapterDataObserver(scrollObserver);
        pageListener = new ViewPager2.OnPageChangeCallback() {

            // Tracks the last scroll state so onPageSelected can tell a settled selection from one
            // made mid-scroll.
            private boolean idle = true;

            @Override
            public void onPageScrollStateChanged(final int state) {
                idle = state == ViewPager2.SCROLL_STATE_IDLE;
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // Forwards every scroll frame to the inherited scrollIndicator, passing the
                // position and the fraction of the way to the next page.
                PagerIndicatorBinder.this.scrollIndicator(indicator, position, positionOffset);
            }

            @Override
            public void onPageSelected(final int position) {
                // A selection made while a drag or settle is in progress is skipped; the scroll
                // callbacks already move the indicator.
                if (idle) {
                    onPageSettled(PagerIndicatorBinder.this, indicator);
                }
            }
        };
        pager.registerOnPageChangeCallback(pageListener);
    }

    public static void onPageSettled(final PagerIndicatorBinder binder, final ScrollingPagerIndicator indicator) {
        binder.initIndicator(indicator);
    }

    /**
     * Re-reads the item count and the current item from the pager. Used both at attach time and
     * for settled selections.
     */
    public final void initIndicator(final ScrollingPagerIndicator indicator) {
        indicator.setDotCount(adapter.getItemCount());
        indicator.setCurrentPosition(pager.getCurrentItem());
    }
}
