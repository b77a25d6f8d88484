/*
 * Checks that each ApiRequests call delivers its reply to the StatusCallback it was built with,
 * under Robolectric with WalletApplication as the application. One test sends two requests before
 * either reply is delivered and waits until both recorders hold something. The other points a
 * request at a loopback socket that listens but never answers. A queue listener shortens that
 * request's retry policy, so the time-out comes back as status 0 in about half a second. Recorder
 * turns every callback into a "tag:..." string, so the assertions compare plain text.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.net.InetAddress;
import java.net.ServerSocket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.auth.StatusCallback;
import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.application.WalletApplication;

/** Each server call's reply reaches the callback it was made with, also with two calls in flight. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WalletApplication.class)
public class ApiRequestsTest {

    /** Records what reached it as "tag:body" or "tag:status". */
    static class Recorder implements StatusCallback {
        /**
         * Synchronized so that appends from the callbacks and reads from the test's polling don't
         * race, whichever thread delivers the reply.
         */
        final List<String> got = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onStatusUpdate(String tag, int code, String body) {
            // The status path records the code and drops the body; a time-out lands here as, for
            // example, "slow:0".
            got.add(tag + ":" + code);
        }

        @Override
        public void onMessage(String body, String tag) {
            // This callback takes the body first and the tag second, the reverse of
            // onStatusUpdate, so the arguments are swapped back into "tag:body".
            got.add(tag + ":" + body);
        }
    }

    @Before
    public void freshDevice() {
        // Each test starts from a reset device, so no queued call or stored state carries over.
        AppDriver.resetDevice();
    }

    @Test
    public void twoRequestsInFlightEachReachTheirOwnCallback() {
        Application app = RuntimeEnvironment.getApplication();
        Recorder time = new Recorder();
        Recorder version = new Recorder();
        // The version call's parameters; the time call sends an empty map.
        HashMap<String, String> v = new HashMap<>();
        v.put("version", "1.0");
        // both are sent before either reply is delivered
        new ApiRequests(time, new HashMap<>(), app.getString(R.string.api_sntpsvrtime), "servertime",
                Request.Priority.NORMAL);
        // The second call uses the constructor that takes an explicit GET method; the first uses
        // the shorter form.
        new ApiRequests(version, v, app.getString(R.string.api_app_latest_vrersion), "version",
                Request.Priority.NORMAL, Request.Method.GET);

        // Polls until each recorder has at least one entry, so neither reply is assumed to come
        // first.
        AppDriver.idleUntil("both calls answered, each to its own caller",
                () -> !time.got.isEmpty() && !version.got.isEmpty());
        // Exactly one entry in each list shows that no reply was delivered twice or crossed into
        // the other caller's recorder.
        assertEquals(1, time.got.size());
        assertTrue(time.got.get(0), time.got.get(0).startsWith("servertime:") && time.got.get(0).contains("timeLong"));
        assertEquals(1, version.got.size());
        assertTrue(version.got.get(0), version.got.get(0).startsWith("version:") && version.got.get(0).contains("islatest"));
    }

    /** A server that takes the call and never answers: the time-out reaches the caller as status 0. */
    @Test
    public void aCallThatTimesOutStillReachesItsCallback() throws Exception {
        // The application's shared queue, which ApiRequests adds to, so a listener on it sees the
        // request built below.
        RequestQueue queue = WalletApplication.getInstance().getRequestQueue();
        // the app waits 90 s; the test shortens that wait only
        RequestQueue.RequestEventListener shortWait = (request, event) -> {
            // REQUEST_QUEUED fires when the request is added, before it is sent, so the new policy
            // governs this very call.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                // 500 ms initial time-out, 0 retries, backoff multiplier 1: a single attempt that
                // gives up after half a second.
                request.setRetryPolicy(new DefaultRetryPolicy(500, 0, 1f));
            }
        };
        // Registered before the request is built, or the queued event would be missed.
        queue.addRequestEventListener(shortWait);
        // Port 0 takes any free port on the loopback address, with a backlog of 1. accept() is
        // never called, so the connection is made but no reply ever comes. The socket is closed
        // when the block ends.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Recorder slow = new Recorder();
            // The URL is built from the socket's own address and port; the path "/slow" is never
            // read.
            new ApiRequests(slow, new HashMap<>(), "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/slow", "slow",
                    Request.Priority.NORMAL, Request.Method.GET, true);

            AppDriver.idleUntil("the time-out reaches the caller", () -> !slow.got.isEmpty());
            // "[slow:0]" is the list's string form with one status entry of code 0 and no message
            // entry.
            assertEquals("[slow:0]", slow.got.toString());
        } finally {
            // Removed in finally so that the short policy reaches no request queued after this
            // test, even when an assertion fails.
            queue.removeRequestEventListener(shortWait);
        }
    }
}
