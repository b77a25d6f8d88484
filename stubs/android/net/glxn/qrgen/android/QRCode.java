// Stand-in for QRGen's android QRCode, which no package registry serves here.
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Stand-in for QRGen's android QRCode (the library is not served here): only the members the app
 * calls, from(text).withColor(on, off).withSize(w, h).bitmap(). The QR matrix is made with zxing's
 * QRCodeWriter; each module is drawn with the "on" colour, the rest with the "off" colour.
 */
public class QRCode {

    private final String text;
    private int onColor = Color.BLACK;
    private int offColor = Color.WHITE;
    private int width = 125;
    private int height = 125;

    protected QRCode(String text) {
        this.text = text;
    }

    /** A QR code of the given text. */
    public static QRCode from(String text) {
        return new QRCode(text);
    }

    /** Colours of the dark modules and of the background (ARGB). */
    public QRCode withColor(int onColor, int offColor) {
        this.onColor = onColor;
        this.offColor = offColor;
        return this;
    }

    /** Size of the bitmap in pixels. */
    public QRCode withSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** The QR code drawn as an ARGB bitmap of the chosen size. */
    public Bitmap bitmap() {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text == null ? "" : text, BarcodeFormat.QR_CODE, width, height);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? onColor : offColor;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            throw new IllegalArgumentException("cannot encode QR text", e);
        }
    }
}
