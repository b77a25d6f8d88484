/*
 * A Glide transformation that rotates the whole decoded bitmap through a Matrix and ignores the
 * requested output size. equals, hashCode and the disk cache key are all built from the class id
 * and the angle, so each angle gets its own cache entry.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Glide transformation that rotates the image by a fixed angle (card pictures shown sideways). */
public class RotateTransformation extends BitmapTransformation {

    private static final String ID = "app.ui.RotateTransformation";

    private final float degrees;

    public RotateTransformation(Context context, float degrees) {
        this.degrees = degrees;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform,
                               int outWidth, int outHeight) {
        // Whole turns such as 720 or -360 leave the image as it is, so the input is returned and
        // no new bitmap is made.
        if (degrees % 360f == 0f) {
            return toTransform;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // createBitmap sizes the result to the rotated bounds, so a 400x300 image turned 90
        // degrees becomes 300x400; the true flag filters the resampled pixels.
        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(),
                toTransform.getHeight(), matrix, true);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
        // The angle's four float bytes go into the key, so 90 and 270 never share a cached result.
        messageDigest.update(ByteBuffer.allocate(4).putFloat(degrees).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RotateTransformation && ((RotateTransformation) o).degrees == degrees;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + Float.floatToIntBits(degrees);
    }
}
