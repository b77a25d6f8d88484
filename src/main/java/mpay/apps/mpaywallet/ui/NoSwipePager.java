/*
 * Wraps ViewPager so that one flag turns user swiping off, while setCurrentItem still changes
 * pages.
 */
package mpay.apps.mpaywallet.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** A ViewPager whose swiping can be turned off; pages then change only by setCurrentItem. */
public class NoSwipePager extends ViewPager {

    private boolean pagingEnabled = true;

    public NoSwipePager(Context context) {
        super(context);
    }

    public NoSwipePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With paging off the touch is reported unhandled, and the short-circuit keeps ViewPager's
        // drag handling from ever seeing it.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepting while paging is off leaves touches to the views inside the pages.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reporting no horizontal scroll stops parents from treating the pager as horizontally
        // scrollable while paging is off.
        return pagingEnabled && super.canScrollHorizontally(direction);
    }
}
