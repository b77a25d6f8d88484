/*
 * Draws the image clipped to a circle centred in the view, over a filled circle of a settable
 * colour, then optionally a badge drawable over the whole view. Each setter stores its value and
 * invalidates, so onDraw uses it on the next pass. The badge appears only after
 * setHideNotification(false) is called with a non-null drawable set.
 */
package mpay.apps.mpaywallet.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image shown in a circle over a background colour, with an optional badge drawable (e.g. an
 * unread count) drawn over it.
 */
public class CircularImageView extends AppCompatImageView {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private Drawable notificationDrawable;
    private boolean hideNotification = true;

    public CircularImageView(Context context) {
        super(context);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        backgroundPaint.setStyle(Paint.Style.FILL);
        // Colour 0 is fully transparent, so no background circle shows until
        // setCircleBackgroundColor is called.
        backgroundPaint.setColor(0);
        // CENTER_CROP scales the image to fill the view, so the circular clip is covered edge to
        // edge.
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setCircleBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    public void setHideNotification(boolean hide) {
        this.hideNotification = hide;
        invalidate();
    }

    public void setNotificationDrawer(Drawable drawable) {
        this.notificationDrawable = drawable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // The radius is half the shorter side; for example, a 100x60 view gives radius 30 centred
        // at (50,30).
        float radius = Math.min(w, h) / 2f;
        float cx = w / 2f;
        float cy = h / 2f;
        // A zero-size side leaves no circle to clip to, so the image is drawn unclipped.
        if (radius > 0) {
            canvas.drawCircle(cx, cy, radius, backgroundPaint);
            // The save and restore limit the clip to the image. Without them the badge drawn below
            // would also be cut to the circle.
            int save = canvas.save();
            clip.reset();
            clip.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.onDraw(canvas);
        }
        if (!hideNotification && notificationDrawable != null) {
            // The badge is stretched over the whole view rather than the circle, so its corners
            // may fall outside the circle.
            notificationDrawable.setBounds(0, 0, w, h);
            notificationDrawable.draw(canvas);
        }
    }
}
