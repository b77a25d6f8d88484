/*
 * A pull-down sheet behaviour for a CoordinatorLayout child that moves the sheet only through
 * translationY: 0 when expanded, minus the part of its height hidden when collapsed. The `from`
 * and `onLayoutChild` methods bind the sheet view. `onInterceptTouchEvent` takes over a vertical
 * drag once it passes the touch slop. `onTouchEvent` then follows the finger and hands the release
 * to `settleTo`, which animates to the nearer state. Every position change goes through
 * `dispatchSlide` and every state change through `changeState`, which together feed the single
 * registered callback.
 */
package mpay.apps.mpaywallet.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * A sheet pinned to the top of its parent that the user pulls down to expand and pushes up to
 * collapse (the mirror of BottomSheetBehavior). Collapsed, only its bottom half shows. The sheet is
 * moved by translationY.
 */
public class TopSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;

    /** Receives the sheet's state changes and slide progress. */
    public abstract static class TopSheetCallback {
        public abstract void onStateChanged(View sheet, int newState);

        /** {@code slideOffset}: 0 collapsed .. 1 expanded. */
        public abstract void onSlide(View sheet, float slideOffset, Boolean isOpening);
    }

    /**
     * Starts expanded; `setState` may overwrite it before any view is bound, and `onLayoutChild`
     * then applies it.
     */
    private int state = STATE_EXPANDED;
    private TopSheetCallback callback;
    /**
     * Bound by `from`, `onLayoutChild` or `onInterceptTouchEvent`; until then `setState` only
     * records the state and no callback fires.
     */
    private View sheet;
    /**
     * Kept so that a new settle or a drag can cancel the running animation before moving the sheet
     * itself.
     */
    private ValueAnimator animator;
    /**
     * Raw screen Y and sheet translation captured at ACTION_DOWN; each drag position is computed
     * from these, not from the previous move.
     */
    private float downY;
    private float downTranslation;
    /**
     * Set only when the intercept has claimed a gesture; `onTouchEvent` ignores events while it is
     * false.
     */
    private boolean dragging;

    public TopSheetBehavior() {
    }

    public TopSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The behaviour of {@code view}, a child of a CoordinatorLayout whose layout names this behaviour. */
    @SuppressWarnings("unchecked")
    public static <V extends View> TopSheetBehavior<V> from(V view) {
        // Both checks must pass before the cast, so a view outside a CoordinatorLayout or with
        // another behaviour fails with IllegalArgumentException rather than ClassCastException.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)
                || !(((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof TopSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with TopSheetBehavior");
        }
        TopSheetBehavior<V> top = (TopSheetBehavior<V>) ((CoordinatorLayout.LayoutParams) params).getBehavior();
        // Binding the view here lets `setState` animate at once instead of waiting for the first
        // layout.
        top.sheet = view;
        return top;
    }

    public void setCallback(TopSheetCallback callback) {
        this.callback = callback;
    }

    public int getState() {
        return state;
    }

    /** Moves the sheet to {@link #STATE_EXPANDED} (3) or {@link #STATE_COLLAPSED} (4). */
    public void setState(int newState) {
        // Only the two resting states can be requested; dragging and settling are set internally.
        if (newState != STATE_EXPANDED && newState != STATE_COLLAPSED) {
            throw new IllegalArgumentException("Illegal state " + newState);
        }
        if (sheet == null) {
            state = newState;
            return;
        }
        settleTo(newState);
    }

    private float collapsedTranslation() {
        int height = sheet.getHeight();
        // The hidden part is the height minus its integer half, so for an odd height the hidden
        // part is the larger one: a 301 px sheet gets 301 − 150 = 151, giving translation −151
        // with 150 px left visible.
        return -Math.max(0, height - height / 2);
    }

    private float targetTranslation(int target) {
        return target == STATE_EXPANDED ? 0f : collapsedTranslation();
    }

    private void settleTo(final int target) {
        // Cancelling first stops an older animation from continuing to write translationY over
        // this one.
        if (animator != null) {
            animator.cancel();
        }
        float from = sheet.getTranslationY();
        float to = targetTranslation(target);
        final boolean opening = target == STATE_EXPANDED;
        // With nothing to animate, or before the view is laid out (when its height, and so the
        // collapsed offset, is not yet real), the sheet jumps straight to the target.
        if (from == to || !sheet.isLaidOut()) {
            sheet.setTranslationY(to);
            dispatchSlide(opening);
            changeState(target);
            return;
        }
        // During the animation the state reads SETTLING; the target state is reported only in
        // `onAnimationEnd`.
        changeState(STATE_SETTLING);
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(200);
        animator.addUpdateListener(a -> {
            sheet.setTranslationY((Float) a.getAnimatedValue());
            dispatchSlide(opening);
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            // ValueAnimator.cancel also calls onAnimationEnd, so this flag stops a cancelled
            // animation from snapping to its own target and overwriting the state of the drag or
            // settle that replaced it.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (!cancelled) {
                    sheet.setTranslationY(to);
                    changeState(target);
                }
            }
        });
        animator.start();
    }

    private void changeState(int newState) {
        // Repeated requests for the current state are dropped, so the callback sees each
        // transition once.
        if (state == newState) {
            return;
        }
        state = newState;
        if (callback != null && sheet != null) {
            callback.onStateChanged(sheet, newState);
        }
    }

    private void dispatchSlide(boolean opening) {
        if (callback == null || sheet == null) {
            return;
        }
        float collapsed = collapsedTranslation();
        // Maps translation linearly: with collapsed −150, translation −75 gives 1 − (−75 / −150) =
        // 0.5. A sheet of height 0 or 1 has collapsed 0 and reports 1 to avoid dividing by zero.
        float progress = collapsed == 0f ? 1f : 1f - sheet.getTranslationY() / collapsed;
        // The clamp keeps the reported value in 0..1 even if translation strays outside the
        // collapsed..0 range.
        callback.onSlide(sheet, Math.max(0f, Math.min(1f, progress)), opening);
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        sheet = child;
        // The parent places the child normally first; the behaviour then only offsets it.
        // Returning true tells the CoordinatorLayout the child is already laid out.
        parent.onLayoutChild(child, layoutDirection);
        // A layout that comes mid-drag or mid-settle puts the sheet at the expanded position; only
        // COLLAPSED keeps it collapsed.
        child.setTranslationY(targetTranslation(state == STATE_COLLAPSED ? STATE_COLLAPSED : STATE_EXPANDED));
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent ev) {
        sheet = child;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                // Raw coordinates are taken on the screen, so they do not shift as the sheet moves
                // under the finger.
                downY = ev.getRawY();
                downTranslation = child.getTranslationY();
                // The down event is never claimed, so taps still reach the sheet's children.
                return false;
            case MotionEvent.ACTION_MOVE:
                boolean inside = parent.isPointInChildBounds(child, (int) ev.getX(), (int) ev.getY());
                float slop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
                // The drag is claimed only once the finger has moved more than the touch slop
                // vertically, and only if it is over the sheet.
                if (inside && Math.abs(ev.getRawY() - downY) > slop) {
                    if (animator != null) {
                        animator.cancel();
                    }
                    dragging = true;
                    changeState(STATE_DRAGGING);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent ev) {
        if (!dragging) {
            return false;
        }
        float collapsed = collapsedTranslation();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                // Drag position is start translation plus finger travel: starting collapsed at
                // −150 and moving 100 px down gives −50. The clamp keeps it between collapsed and
                // 0.
                float t = downTranslation + (ev.getRawY() - downY);
                t = Math.max(collapsed, Math.min(0f, t));
                // Direction is measured against the previous frame, so a drag that reverses part
                // way reports `isOpening` false from then on.
                boolean opening = t > child.getTranslationY();
                child.setTranslationY(t);
                dispatchSlide(opening);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                dragging = false;
                float t = child.getTranslationY();
                // Release snaps to the nearer end at the midpoint: with collapsed −150 the
                // threshold is −75, so −60 expands and −100 collapses.
                settleTo(t > collapsed / 2f ? STATE_EXPANDED : STATE_COLLAPSED);
                return true;
            }
            default:
                return true;
        }
    }
}
