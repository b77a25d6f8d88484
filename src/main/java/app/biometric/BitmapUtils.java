/*
 * Static helpers for the app's images: loading a photo file so its shorter side is 700 pixels and
 * turned upright from its EXIF orientation (optionally watermarked), circular crops, thumbnails,
 * Base64 transfer, gallery saving and query-string building. The three load methods run the same
 * pipeline: a bounds-only decode feeds calculateInSampleSize, a sampled decode is drawn scaled
 * into a fresh ARGB_8888 bitmap, then the EXIF rotation is applied. The methods keep no state
 * between calls; several catch their own exceptions and return null, "" or a partial result
 * instead of throwing.
 */
package app.biometric;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import mpay.apps.mpaywallet.R;

public class BitmapUtils {

    /** A circular crop of the centre square of {@code bitmap}, transparent outside the circle. */
    public static Bitmap toCircle(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifting the shader by half the excess centres the square: a 300x200 bitmap gives size
        // 200 and an offset of (-50, 0), so columns 50 to 249 fill the circle.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        return output;
    }

    //converts image to circle with border of selected width and color
    public static  Bitmap toCircleWithBorder(Bitmap bitmap, Context context, int borderWidthInDp, int borderColor) {

        //calculating view dimensions
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The radius is half the shorter side, so a 200x100 bitmap gets radius 50 centred at (104,
        // 54) on a 208x108 canvas.
        int vRadius = height/2;
        int hRadius = width/2;
        int radius = Math.min(vRadius, hRadius);

        // fixed padding on each side of the image
        int padding = 4;

        // using bigger bitmap to prevent edge clipping
        Bitmap fixed = Bitmap.createBitmap(width + padding * 2, height + padding * 2, Bitmap.Config.ARGB_8888);

        // anti-aliased paint for the shapes
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Canvas canvas = new Canvas(fixed);

        // start fully transparent
        canvas.drawARGB(0, 0, 0, 0);

        // fill only the inner circle
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(hRadius + padding, vRadius + padding, radius, paint);

        // keep only the pixels inside the circle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // draw the original
        canvas.drawBitmap(bitmap, padding, padding, paint);

        // back to default mode to draw only border
        paint.setXfermode(null);

        // draw the border as an outline
        paint.setStyle(Paint.Style.STROKE);

        // The colour is set only now because the fill colour never shows: SRC_IN replaces it with
        // the bitmap's pixels.
        paint.setColor(borderColor);
        // The stroke is centred on the circle's edge, so half of it lies outside the radius: 2 dp
        // at density 3 gives a 6 px stroke reaching 3 px beyond the edge, inside the 4 px padding
        // on the shorter side; a stroke wider than 8 px reaches past that padding.
        paint.setStrokeWidth(borderWidthInDp * context.getResources().getDisplayMetrics().density);

        canvas.drawCircle(hRadius + padding, vRadius + padding, radius, paint);

        return fixed;
    }

    /**
     * Copies src into a new bitmap of the same size and config, then draws the watermark drawable
     * at its decoded size, centred; >>1 halves the leftover space, so a 933x700 photo with a
     * 200x100 watermark puts it at (366, 300). A watermark larger than the photo gets a negative
     * offset and is clipped.
     */
    public static Bitmap addWatermark(Bitmap src, Activity ctx) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        Bitmap watermark = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.watermark_01);
        canvas.drawBitmap(watermark, (w-watermark.getWidth())>>1, (h- watermark.getHeight())>>1, null);
        return result;
    }

    /**
     * Picks the decode sample size from options filled by a bounds-only decode: the smaller of the
     * rounded height and width ratios when the source exceeds the target, then raised until the
     * sampled pixel count is at most twice the target's. For a 4000x3000 source and a 933x700
     * target both ratios round to 4, and 12,000,000 / 16 = 750,000 is under the cap of 1,306,200,
     * so 4 is returned. A source no larger than the target keeps 1.
     */
    public static int calculateInSampleSize(
            final BitmapFactory.Options options,
            final int width, final int height) {

        final int outHeight = options.outHeight;
        final int outWidth = options.outWidth;
        int inSampleSize = 1;

        int srcEffectiveWidth = outWidth;
        int srcEffectiveHeight = outHeight;
        final int dstEffectiveWidth = width;
        final int dstEffectiveHeight = height;

        // Determine the sample_size of the bitmap: the smaller of both ratios
        if (srcEffectiveWidth > width || srcEffectiveHeight > height) {
            final int heightRatio = Math.round((float) srcEffectiveHeight
                    / (float) dstEffectiveHeight);
            final int widthRatio = Math.round((float) srcEffectiveWidth
                    / (float) dstEffectiveWidth);
            inSampleSize = Math.min(heightRatio, widthRatio);
        }

        // Check if the Bitmap will fit into the memory barrier
        final float totalPixels = outWidth * outHeight;
        final float totalReqPixelsCap = dstEffectiveWidth * dstEffectiveHeight * 2;

        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Creates an empty file in the shared DCIM directory named JPEG_ plus a yyyyMMdd_HHmmss stamp,
     * an underscore, the random digits createTempFile adds and .jpg; an IOException from
     * createTempFile reaches the caller.
     */
    public static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File image = File.createTempFile(imageFileName, ".jpg",  Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM));
        return image;
    }

    /**
     * Appends each entry as key=value, with the value trimmed and URL-encoded as UTF-8 and the key
     * left as is. When paramsAreFirst is true the first entry gets "?" and the rest "&"; when
     * false every entry gets "&", for a URL that already has a query. So {"a": " x y "} on "s.php"
     * with true gives "s.php?a=x+y". Entries follow HashMap order, not insertion order; a null
     * value throws inside the try, leaving the URL built so far.
     */
    public static String buildUrl(HashMap<String, String> params, String urlWithScript, boolean paramsAreFirst) {
        StringBuilder url = new StringBuilder();
        try {
            url.append(urlWithScript);
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (paramsAreFirst) {
                    paramsAreFirst = false;
                    url.append("?");
                    url.append(param.getKey());
                    url.append("=");
                    url.append(URLEncoder.encode(param.getValue().toString().trim(), "UTF-8"));
                } else {
                    url.append("&");
                    url.append(param.getKey());
                    url.append("=");
                    url.append(URLEncoder.encode(param.getValue().toString().trim(), "UTF-8"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url.toString();
    }

    /**
     * Scales without filtering so the shorter side is 200 px, keeping the aspect ratio: 400x300
     * gives aspectRatio 0.75 and a width of (int)(200 / 0.75) = 266, so 266x200; a square gives
     * 200x200. If scaling throws, bmp still holds the input bitmap, which is returned.
     */
    public static Bitmap scaleThumbnail(Bitmap bmp) {
        try {
            int sizeSample = 200;
            int height = bmp.getHeight();
            int width = bmp.getWidth();
            float aspectRatio = (float) height / width;
            int newWidth = sizeSample;
            int newHeight = sizeSample;
            if (height > width) {
                newHeight = (int) (newWidth * aspectRatio);
            }
            else{
                if (height < width) {
                    float temp = 1.0f / aspectRatio;
                    newWidth = (int) (newHeight * temp);
                }
            }

            bmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Returns a copy of the photo at imagePath whose shorter side is 700 px, turned by its EXIF
     * orientation, or null when the file can't be decoded or memory runs out. For a 4000x3000
     * photo the target is 933x700, the sample size is 4, the decoder yields 1000x750, and drawing
     * scales it by about 0.933 on each axis.
     */
    public static Bitmap loadScaledBitmap(Activity ctx, String imagePath){
        Bitmap outputBmp = null;

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // With inJustDecodeBounds set this call only fills outWidth and outHeight and returns
        // null, so bmp stays null, and the method returns null, when the full decode below throws
        // OutOfMemoryError.
        Bitmap bmp = BitmapFactory.decodeFile(imagePath, o);
        int height = o.outHeight;
        int width = o.outWidth;

        int finalWidth = 700;
        int finalHeight = 700;

        float aspectRatio = (float) height / width;
        int newWidth = finalWidth;
        int newHeight = finalHeight;
        if (height > width) {
            newHeight = (int) (newWidth * aspectRatio);
        }
        else{
            if (height < width) {
                float temp = 1.0f / aspectRatio;
                newWidth = (int) (newHeight * temp);
            }
        }

        int sampleSize = calculateInSampleSize(o, newWidth, newHeight);
        o.inSampleSize = sampleSize;
        o.inJustDecodeBounds = false;
        o.inPurgeable = true;
        o.inInputShareable = true;
        o.inTempStorage = new byte[16 * 1024];
        try{
            bmp = BitmapFactory.decodeFile(imagePath, o);
        }
        catch(OutOfMemoryError exception){
            exception.printStackTrace();
        }

        Bitmap croppedBmp = null;
        try{
            croppedBmp = Bitmap.createBitmap(newWidth, newHeight,Bitmap.Config.ARGB_8888);
        }
        catch(OutOfMemoryError exception){
            exception.printStackTrace();
            croppedBmp = null;
        }
        if (bmp == null || croppedBmp == null) {
            return null;
        }
        // After the sampled decode, o.outWidth and o.outHeight hold the decoded size, so these
        // factors map the decoded bitmap, not the file, onto the target; they can differ slightly
        // because of integer rounding.
        float scaleX = newWidth / (float) o.outWidth;
        float scaleY = newHeight / (float) o.outHeight;
        float px = newWidth / 2f;
        float py = newHeight / 2f;

        Matrix mat = new Matrix();
        mat.setScale(scaleX,scaleY,px,py);
        Canvas canvas = new Canvas(croppedBmp);
        canvas.setMatrix(mat);
        // The bitmap's centre is placed on the target's centre and the matrix scales about that
        // same point, so the result fills the target; a 1000x750 decode into 933x700 is drawn at
        // (-33.5, -25) before scaling.
        canvas.drawBitmap(bmp, px - (bmp.getWidth() / 2), py - (bmp.getHeight() / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
        outputBmp = croppedBmp;

        try{
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            // EXIF orientations 6, 3 and 8 are undone with 90, 180 and 270 degree turns; any other
            // value, mirrored ones included, keeps an identity matrix, so the image is not turned.
            if (orientation == 6) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            }
            else if (orientation == 3) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            }
            else if (orientation == 8) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            // A 90 or 270 degree turn swaps the sides, so a 933x700 result becomes 700x933.
            outputBmp = Bitmap.createBitmap(croppedBmp, 0, 0, croppedBmp.getWidth(), croppedBmp.getHeight(), matrix, true); // rotating bitmap
        }
        catch (IOException e) {
            // When the EXIF data can't be read, the scaled but unrotated bitmap is returned.
            e.printStackTrace();
        }

        return outputBmp;
    }

    /**
     * Runs the same load, scale and rotate steps as loadScaledBitmap, then draws the watermark
     * centred on the result.
     */
    public static Bitmap loadScaledWatermarkedBitmap(Activity ctx, String imagePath){
        Bitmap outputBmp = null;

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(imagePath, o);
        int height = o.outHeight;
        int width = o.outWidth;

        int finalWidth = 700;
        int finalHeight = 700;

        float aspectRatio = (float) height / width;
        int newWidth = finalWidth;
        int newHeight = finalHeight;
        if (height > width) {
            newHeight = (int) (newWidth * aspectRatio);
        }
        else{
            if (height < width) {
                float temp = 1.0f / aspectRatio;
                newWidth = (int) (newHeight * temp);
            }
        }

        int sampleSize = calculateInSampleSize(o, newWidth, newHeight);
        o.inSampleSize = sampleSize;
        o.inJustDecodeBounds = false;
        o.inPurgeable = true;
        o.inInputShareable = true;
        o.inTempStorage = new byte[16 * 1024];
        try{
            bmp = BitmapFactory.decodeFile(imagePath, o);
        }
        catch(OutOfMemoryError exception){
            exception.printStackTrace();
        }

        Bitmap croppedBmp = null;
        try{
            croppedBmp = Bitmap.createBitmap(newWidth, newHeight,Bitmap.Config.ARGB_8888);
        }
        catch(OutOfMemoryError exception){
            exception.printStackTrace();
            croppedBmp = null;
        }
        if (bmp == null || croppedBmp == null) {
            return null;
        }
        float scaleX = newWidth / (float) o.outWidth;
        float scaleY = newHeight / (float) o.outHeight;
        float px = newWidth / 2f;
        float py = newHeight / 2f;

        Matrix mat = new Matrix();
        mat.setScale(scaleX,scaleY,px,py);
        Canvas canvas = new Canvas(croppedBmp);
        canvas.setMatrix(mat);
        canvas.drawBitmap(bmp, px - (bmp.getWidth() / 2), py - (bmp.getHeight() / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
        outputBmp = croppedBmp;

        try{
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            }
            else if (orientation == 3) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            }
            else if (orientation == 8) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            outputBmp = Bitmap.createBitmap(croppedBmp, 0, 0, croppedBmp.getWidth(), croppedBmp.getHeight(), matrix, true); // rotating bitmap
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // The watermark is added after rotation, so it sits upright on the corrected photo.
        return addWatermark(outputBmp, ctx);
    }

    /**
     * Runs the same load, scale and rotate steps as loadScaledBitmap and returns the resulting
     * bitmap.
     */
    public static Bitmap loadScaledCompressedBitmap(Activity ctx, String imagePath){
        Bitmap outputBmp = null;

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(imagePath, o);
        int height = o.outHeight;
        int width = o.outWidth;

        int finalWidth = 700;
        int finalHeight = 700;

        float aspectRatio = (float) height / width;
        int newWidth = finalWidth;
        int newHeight = finalHeight;
        if (height > width) {
            newHeight = (int) (newWidth * aspectRatio);
        }
        else{
            if (height < width) {
                float temp = 1.0f / aspectRatio;
                newWidth = (int) (newHeight * temp);
            }
        }

        int sampleSize = calculateInSampleSize(o, newWidth, newHeight);
        o.inSampleSize = sampleSize;
        o.inJustDecodeBounds = false;
        o.inPurgeable = true;
        o.inInputShareable = true;
        o.inTempStorage = new byte[16 * 1024];
        try{
            bmp = BitmapFactory.decodeFile(imagePath, o);
        }
        catch(OutOfMemoryError exception){
            exception.printStackTrace();
        }

        Bitmap croppedBmp = null;
        try{
            croppedBmp = Bitmap.createBitmap(newWidth, newHeight,Bitmap.Config.ARGB_8888);
        }
        catch(OutOfMemoryError exception){
            exception.printStackTrace();
            croppedBmp = null;
        }
        if (bmp == null || croppedBmp == null) {
            return null;
        }
        float scaleX = newWidth / (float) o.outWidth;
        float scaleY = newHeight / (float) o.outHeight;
        float px = newWidth / 2f;
        float py = newHeight / 2f;

        Matrix mat = new Matrix();
        mat.setScale(scaleX,scaleY,px,py);
        Canvas canvas = new Canvas(croppedBmp);
        canvas.setMatrix(mat);
        canvas.drawBitmap(bmp, px - (bmp.getWidth() / 2), py - (bmp.getHeight() / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
        outputBmp = croppedBmp;

        try{
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            }
            else if (orientation == 3) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            }
            else if (orientation == 8) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            outputBmp = Bitmap.createBitmap(croppedBmp, 0, 0, croppedBmp.getWidth(), croppedBmp.getHeight(), matrix, true); // rotating bitmap
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        outputBmp.compress(Bitmap.CompressFormat.JPEG, 100, blob);

        return outputBmp;
    }

    /**
     * On API 29 and above, inserts a MediaStore image row named JPEG_<yyyyMMdd_HHmmss>_.jpg under
     * DCIM/TestFolder, writes bmp into it as JPEG at quality 100 and returns the row's Uri; below
     * API 29 nothing is written and null is returned. Any exception, including a null Uri from
     * insert, yields null; a null bmp still returns the Uri of an empty row.
     */
    public static Uri saveToGallery(Context context, Bitmap bmp) {
        Uri finalImageUri = null;
        try {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            if(Build.VERSION.SDK_INT >= 29){
                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName + ".jpg");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "TestFolder");

                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                finalImageUri = imageUri;
                try (OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(imageUri))) {
                    if(bmp != null){
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("error saved", "error saved");
            finalImageUri = null;
        }
        return finalImageUri;
    }

    /**
     * Returns null for null input, input that is not valid Base64 (both caught) or bytes
     * BitmapFactory can't decode as an image.
     */
    public static Bitmap decodeBase64(String input)
    {
        Bitmap bmp = null;
        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream( );
            byte[] imageByteArray = Base64.decode(input,Base64.DEFAULT);
            bmp = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Encodes the bitmap as JPEG at quality 30, a lossy smaller copy; Base64.DEFAULT output
     * contains line breaks, and decodeBase64 reads with that same flag. A null bitmap or a failed
     * compression gives "".
     */
    public static String encodeBase64(Bitmap bitmap) {
        String result = "";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bytes);
            result = Base64.encodeToString(bytes.toByteArray(),Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
