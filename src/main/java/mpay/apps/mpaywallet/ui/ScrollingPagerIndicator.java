/*
 * Draws a centred row of dots, one per page. The current dot and the next one share a highlight in
 * proportion to the swipe offset, changing size and blending from light to dark grey. State comes
 * either from direct calls to setDotCount, setCurrentPosition and onPageScrolled, or from a
 * ViewPager2 via attachToPager. attachToPager hands the event wiring to a binder and keeps a
 * refresher that re-reads the pager when refresh is called.
 */
package mpay.apps.mpaywallet.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import app.ui.PagerAttacher;
import app.ui.PagerIndicatorBinder;

/**
 * A row of page dots; the current page's dot is larger and coloured, and the highlight follows a
 * swipe. Attached to a ViewPager2 it follows the pager by itself.
 */
public class ScrollingPagerIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int dotCount;
    private int currentPosition;
    /**
     * Fraction, from 0 to 1, of the way from currentPosition to the next dot; setCurrentPosition
     * resets it to 0.
     */
    private float offset;
    private final int dotColor = Color.LTGRAY;
    private final int selectedDotColor = Color.DKGRAY;
    private final float dotSize;
    private final float selectedDotSize;
    private final float spacing;
    /**
     * Kept so detachFromPager can undo the binding; it is null when not attached.
     */
    private PagerAttacher<?> attacher;
    /**
     * Null while detached, in which case refresh only redraws.
     */
    private Runnable refresher;

    public ScrollingPagerIndicator(Context context) {
        this(context, null);
    }

    public ScrollingPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollingPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Sizes are given in dp and converted to pixels once, so they scale with screen density.
        dotSize = dp(6);
        selectedDotSize = dp(8);
        spacing = dp(8);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** Follows {@code pager}: dot count from its adapter, highlight from its position. */
    public void attachToPager(final ViewPager2 pager) {
        // Detaching first drops any earlier pager, so only one pager drives the dots.
        detachFromPager();
        PagerIndicatorBinder binder = new PagerIndicatorBinder();
        binder.attachToPager(this, pager);
        attacher = binder;
        // The lambda captures pager, so each refresh reads the adapter count and current item at
        // the time it runs.
        refresher = () -> {
            if (pager.getAdapter() != null) {
                setDotCount(pager.getAdapter().getItemCount());
            }
            setCurrentPosition(pager.getCurrentItem());
        };
    }

    public void detachFromPager() {
        if (attacher != null) {
            attacher.detachFromPager();
            attacher = null;
            refresher = null;
        }
    }

    /** Reads the count and position from the attached pager again. */
    public void refresh() {
        if (refresher != null) {
            refresher.run();
        }
        invalidate();
    }

    public void setDotCount(int count) {
        // An unchanged count returns early, which skips a needless layout pass.
        if (dotCount == count) {
            return;
        }
        dotCount = Math.max(0, count);
        // If the pages shrink below the highlighted one, the highlight moves to the last page. For
        // example, 5 dots at position 4 cut to 3 gives position 2; with zero dots it becomes 0.
        if (currentPosition >= dotCount) {
            currentPosition = Math.max(0, dotCount - 1);
        }
        // The count sets the measured width, so a layout pass is requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setCurrentPosition(int position) {
        // Clamps into 0..dotCount-1; for example, position 7 with 5 dots gives 4, and with no dots
        // the position is 0.
        currentPosition = Math.max(0, Math.min(position, Math.max(0, dotCount - 1)));
        offset = 0f;
        invalidate();
    }

    /** A swipe from page {@code page} with {@code pageOffset} (0..1) of the way to the next. */
    public void onPageScrolled(int page, float pageOffset) {
        if (dotCount == 0) {
            return;
        }
        currentPosition = Math.max(0, Math.min(page, dotCount - 1));
        // The last dot has no next dot to share the highlight with, so the offset is dropped
        // there.
        offset = currentPosition == dotCount - 1 ? 0f : pageOffset;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot gets room for the selected size, so the width stays fixed during a swipe. For
        // example, 3 dots of 8dp with 8dp spacing gives 40dp plus padding.
        int width = (int) Math.ceil(dotCount * selectedDotSize + Math.max(0, dotCount - 1) * spacing)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(selectedDotSize) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dotCount <= 0) {
            return;
        }
        float step = selectedDotSize + spacing;
        float total = dotCount * selectedDotSize + (dotCount - 1) * spacing;
        // Centres the row across the full width, then moves to the first dot's centre; padding
        // does not shift the drawing.
        float startX = (getWidth() - total) / 2f + selectedDotSize / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < dotCount; i++) {
            float weight;
            // For example, with currentPosition 2 and offset 0.25, dot 2 gets weight 0.75 and size
            // 6+2*0.75=7.5dp, while dot 3 gets weight 0.25.
            if (i == currentPosition) {
                weight = 1f - offset;
            } else if (i == currentPosition + 1) {
                weight = offset;
            } else {
                weight = 0f;
            }
            float size = dotSize + (selectedDotSize - dotSize) * weight;
            paint.setColor(blend(dotColor, selectedDotColor, weight));
            canvas.drawCircle(startX + i * step, cy, size / 2f, paint);
        }
    }

    /**
     * Blends each ARGB channel linearly and truncates to int: t=0 gives from, and t=1 gives to.
     */
    private static int blend(int from, int to, float t) {
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * t);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * t);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * t);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t);
        return Color.argb(a, r, g, b);
    }
}
