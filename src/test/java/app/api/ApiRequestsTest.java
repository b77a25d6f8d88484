package app.api;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.android.volley.Request;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.auth.StatusCallback;
import mpay.apps.mpaywallet.application.WalletApplication;

/** Each server call's reply reaches the callback it was made with, also with two calls in flight. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WalletApplication.class)
public class ApiRequestsTest {

    /** Records what reached it as "tag:body" or "tag:status". */
    static class Recorder implements StatusCallback {
        final List<String> got = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onStatusUpdate(String tag, int code, String body) {
            got.add(tag + ":" + code);
        }

        @Override
        public void onMessage(String body, String tag) {
            got.add(tag + ":" + body);
        }
    }

    @Before
    public void useThisTestsApplication() {
        // getInstance() keeps the first application of the JVM; each Robolectric test makes a new one
        WalletApplication.instance = (WalletApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void twoRequestsInFlightEachReachTheirOwnCallback() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        CountDownLatch secondAnswered = new CountDownLatch(1);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            try {
                // the first call is answered only after the second one
                if (name.equals("first")) secondAnswered.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = ("reply to " + name + " " + exchange.getRequestMethod()).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            if (name.equals("second")) secondAnswered.countDown();
        });
        server.start();
        try {
            // the full-URL form, so the test needs no fixed port (api_domain's is shared with the server stand-in)
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
            Recorder first = new Recorder();
            Recorder second = new Recorder();
            new ApiRequests(first, new HashMap<>(), base + "first", "FirstTag", Request.Priority.NORMAL,
                    Request.Method.POST, true);
            new ApiRequests(second, new HashMap<>(), base + "second", "SecondTag", Request.Priority.NORMAL,
                    Request.Method.GET, true);

            long end = System.currentTimeMillis() + 15_000;
            while (first.got.isEmpty() || second.got.isEmpty()) {
                if (System.currentTimeMillis() > end) {
                    fail("replies: first=" + first.got + " second=" + second.got);
                }
                shadowOf(getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(List.of("FirstTag:reply to first POST"), first.got);
            assertEquals(List.of("SecondTag:reply to second GET"), second.got);
        } finally {
            server.stop(0);
        }
    }
}
