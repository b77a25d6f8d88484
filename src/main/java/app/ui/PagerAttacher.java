package app.ui;

import mpay.apps.mpaywallet.ui.ScrollingPagerIndicator;

/** Connects a {@link ScrollingPagerIndicator} to a pager of type {@code T}. */
public abstract class PagerAttacher<T> {

    public abstract void attachToPager(ScrollingPagerIndicator indicator, T pager);

    public abstract void detachFromPager();

    /** Moves the indicator to page {@code position} plus {@code offset} (0..1) of the next one. */
    public void scrollIndicator(ScrollingPagerIndicator indicator, int position, float offset) {
        float clamped = offset;
        if (clamped < 0f) {
            clamped = 0f;
        } else if (clamped > 1f) {
            clamped = 1f;
        }
        indicator.onPageScrolled(position, clamped);
    }
}
