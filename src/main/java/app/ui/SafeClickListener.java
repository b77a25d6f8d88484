package app.ui;

import android.os.SystemClock;
import android.view.View;

/** A click listener that ignores a second tap within {@link #MIN_INTERVAL_MS} of the first. */
public abstract class SafeClickListener implements View.OnClickListener {

    public static final long MIN_INTERVAL_MS = 600;

    private long lastClick = -MIN_INTERVAL_MS;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < MIN_INTERVAL_MS) {
            return;
        }
        lastClick = now;
        onSafeClick(v);
    }

    public abstract void onSafeClick(View v);
}
