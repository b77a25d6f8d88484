package app.fundtransfer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.shadows.ShadowDialog;

import app.ui.SelectionDialog;
import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.R;
import stub.server.State;

/** Steps of the money jobs' tests that the shared kit (AppDriver) does not have. */
public final class MoneySteps {

    private MoneySteps() {
    }

    /** Idles until the activity's content frame shows a fragment of that class, and returns it. */
    public static <T extends Fragment> T until(FragmentActivity a, Class<T> screen) {
        AppDriver.idleUntil(a.getClass().getSimpleName() + " shows " + screen.getSimpleName()
                + " (shows " + AppDriver.screen(a) + ")", () -> screen.isInstance(AppDriver.screen(a)));
        AppDriver.settle();
        return screen.cast(AppDriver.screen(a));
    }

    /** Touches a field the way a finger does: it takes the focus (its focus listener runs). */
    public static void touch(Activity a, String idName) {
        View v = AppDriver.view(a, idName);
        v.setFocusableInTouchMode(true);
        if (!(v.requestFocus() || v.isFocused())) {
            StringBuilder why = new StringBuilder("size " + v.getWidth() + "x" + v.getHeight() + " touch=" + v.isInTouchMode()
                    + " fitm=" + v.isFocusableInTouchMode() + " layoutReq=" + v.isLayoutRequested() + " attached=" + v.isAttachedToWindow() + ": ");
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                why.append(p.getClass().getSimpleName()).append(" vis=").append(p.getVisibility()).append(" en=").append(p.isEnabled())
                        .append(" foc=").append(p.isFocusable()).append(p instanceof ViewGroup ? " dfa=" + ((ViewGroup) p).getDescendantFocusability() : "").append(" | ");
            }
            throw new AssertionError("R.id." + idName + " does not take the focus: " + why);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the row that shows text in the latest shown choice list (SelectionDialog). */
    public static void choose(String text) {
        Dialog d = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof SelectionDialog && shown.isShowing()) {
                d = shown;
            }
        }
        assertTrue("no choice list shows (dialogs: " + ShadowDialog.getShownDialogs() + ")", d != null);
        ViewGroup rows = d.findViewById(R.id.selection_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().contains(text)) {
                row.performClick();
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in " + ((SelectionDialog) d).getItems());
    }

    /** The user's wallet balance on the server. */
    public static BigDecimal wallet(State.User u) {
        return AppDriver.walletBalance(u);
    }

    /** The user's wallet account on the server. */
    public static State.Account walletAccount(State.User u) {
        State st = AppDriver.server().state();
        synchronized (st) {
            return st.wallet(u);
        }
    }

    /**
     * Hands a decoded QR text to the scanner screen the way the camera's decoder thread does: a
     * "decode succeeded" message to the scanner view's result handler.
     */
    public static void scan(FragmentActivity scanner, String text) {
        DecoratedBarcodeView view = (DecoratedBarcodeView) AppDriver.view(scanner, "cameraPreview");
        android.os.Handler handler = (android.os.Handler) AppDriver.field(view.getBarcodeView(), "resultHandler");
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        shadowOf(getMainLooper()).idle();
    }

    /** The text of the QR code an ImageView shows (transparent pixels read as white paper). */
    public static String qrText(ImageView image) {
        assertNotNull("no QR picture", image.getDrawable());
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int w = b.getWidth();
        int h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            if ((px[i] >>> 24) < 0x80) {
                px[i] = 0xFFFFFFFF;
            }
        }
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
        } catch (Exception e) {
            throw new AssertionError("the picture is no readable QR code: " + e);
        }
    }

    /**
     * What another party (a merchant's till, the bank's web page in a browser) sends the server:
     * one HTTP call, redirects not followed. Returns {status code, Location header, body}.
     */
    public static String[] http(String method, String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            String body = "";
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                if (in != null) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    in.transferTo(buf);
                    body = buf.toString(StandardCharsets.UTF_8);
                }
            }
            return new String[]{Integer.toString(code), c.getHeaderField("Location"), body};
        } catch (java.io.IOException e) {
            throw new AssertionError(method + " " + url + ": " + e);
        }
    }
}
