/*
 * Boots the local WalletServer, launches LandingActivity under Robolectric with the launcher's
 * MAIN intent, then lets the main looper run for five seconds so replies from background calls
 * reach the screen. After that it prints every visible non-empty text and renders the window's
 * decor view to a PNG. The server is closed in a finally block, so it shuts down even when
 * launching or drawing throws. printTexts walks the view tree depth-first and skips hidden
 * subtrees.
 */
package mpay.apps.mpaywallet;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import mpay.apps.mpaywallet.activities.LandingActivity;
import stub.server.WalletServer;

/**
 * The start (README: tools/start.sh): starts the server stand-in of stubs/, launches the manifest's
 * launcher activity the way the launcher does, prints the texts the screen shows and writes
 * target/screenshots/start.png. Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        WalletServer server = WalletServer.start();
        System.out.println("START: server stand-in listening");
        try {
            // MAIN plus LAUNCHER matches the intent a home screen sends, so the activity sees the
            // same start a user's tap would give it.
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity a = Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
            // This waits a fixed time rather than for a condition. Each idle() runs the tasks
            // queued on the main thread, and the 20 ms sleep gives background threads time to post
            // more.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(20);
            }
            View decor = a.getWindow().getDecorView();
            System.out.println("START: showing " + a.getClass().getSimpleName());
            printTexts(decor);
            // createBitmap rejects a zero width or height, so a decor view that was never laid out
            // still gets a 1x1 bitmap.
            Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            File out = new File("target/screenshots/start.png");
            // mkdirs creates target/screenshots on a fresh checkout; without it, the
            // FileOutputStream would fail.
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("START: screenshot " + out.getAbsolutePath());
        } finally {
            server.close();
        }
    }

    private static void printTexts(View v) {
        // A view that is GONE or INVISIBLE ends the walk there, so none of its children are
        // printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("SCREEN: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
