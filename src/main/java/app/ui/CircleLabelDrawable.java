/*
 * Draws a filled circle badge with centred text at a point on an inset ring inside the drawable's
 * bounds. Each setter changes a paint or the geometry and calls invalidateSelf so the host view
 * redraws. draw works out the position again from bounds, offset, size and angle on every call, so
 * nothing is cached between calls.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A round badge with a short text (e.g. an unread count), drawn on the rim of an avatar at
 * {@link #setAngle(int) angle} degrees, measured clockwise from 3 o'clock as Canvas angles are.
 */
public class CircleLabelDrawable extends Drawable {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private int offset;
    private int size = 24;
    /**
     * With Canvas y pointing down, 315 degrees is the upper-right of the avatar.
     */
    private int angle = 315;
    /**
     * Kept apart from the paint because a Paint stroke width of 0 still draws a one-pixel
     * hairline, so draw uses this field to skip the ring.
     */
    private int strokeWidth;

    public CircleLabelDrawable() {
        fillPaint.setColor(Color.RED);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    /** {@code offset}: how far the badge sits inside the bounds; {@code size}: badge diameter. */
    public void setSizes(int offset, int size) {
        this.offset = offset;
        this.size = size;
        invalidateSelf();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidateSelf();
    }

    public String getText() {
        return text;
    }

    /** Where on the rim the badge sits, in degrees clockwise from 3 o'clock. */
    public void setAngle(int angle) {
        this.angle = angle;
        invalidateSelf();
    }

    public void setTextColors(int textColor, int backgroundColor) {
        textPaint.setColor(textColor);
        fillPaint.setColor(backgroundColor);
        invalidateSelf();
    }

    public void setStroke(int color, int width) {
        strokePaint.setColor(color);
        strokeWidth = width;
        strokePaint.setStrokeWidth(width);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty() || size <= 0) {
            return;
        }
        float radius = size / 2f;
        // This is the distance from the centre of the bounds to the badge centre, so the badge's
        // outer edge sits offset pixels inside half the shorter side; for bounds of 100x80, offset
        // 4 and size 24 it is 40 - 4 - 12 = 24. If offset plus radius exceeds half the shorter
        // side, rim turns negative and the badge lands on the opposite side.
        float rim = Math.min(b.width(), b.height()) / 2f - offset - radius;
        double rad = Math.toRadians(angle);
        // For angle 315 and rim 24, cos gives +16.97 and sin gives -16.97, so the badge moves
        // right and up from the centre.
        float cx = b.exactCenterX() + (float) (rim * Math.cos(rad));
        float cy = b.exactCenterY() + (float) (rim * Math.sin(rad));
        canvas.drawCircle(cx, cy, radius, fillPaint);
        if (strokeWidth > 0) {
            canvas.drawCircle(cx, cy, radius, strokePaint);
        }
        // The text height is tied to the badge: its size is half the diameter.
        textPaint.setTextSize(radius);
        // Ascent is negative and descent positive, so subtracting their average puts the middle of
        // the glyph box on cy.
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, cx, baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the badge covers only part of its bounds and the paints may carry
        // alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
