package mpay.apps.mpaywallet.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView inside a scrolling parent: while a finger is on the page the parent does not take the
 * gesture, so the page itself scrolls (e.g. the human-check widget).
 */
public class ScrollableWebview extends WebView {

    public ScrollableWebview(Context context) {
        super(context);
    }

    public ScrollableWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableWebview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (getParent() != null) {
            boolean release = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            getParent().requestDisallowInterceptTouchEvent(!release);
        }
        return super.onTouchEvent(event);
    }
}
