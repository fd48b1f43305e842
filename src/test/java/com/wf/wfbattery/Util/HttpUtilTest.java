/*
 * Tests HttpUtil.getHttpJson against a MockWebServer on the loopback address, in three forms. A
 * null parameter map sends GET, a map sends a form POST, and a JSONObject sends a JSON POST. Each
 * test repeats its calls for both values in TIMEOUTS. Results come through OnResultListener, and
 * await keeps the main looper running until the listener has set a result code.
 */
package com.wf.wfbattery.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    /**
     * Every call is made once with each value.
     */
    static final long[] TIMEOUTS = {-1, 3000};
    MockWebServer server;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        // Port 0 lets the system choose a free port, which url() then reads back from the server.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    String url() {
        return server.url("/api").toString();
    }

    /** Runs the call and waits on the main looper for its result: {body, resultCode}. */
    static Object[] await(Consumer<HttpUtil.OnResultListener> call) throws InterruptedException {
        // Index 0 holds the body and index 1 the code; a null code means the listener has not been
        // called yet.
        final Object[] result = new Object[2];
        call.accept((jo, code) -> {
            result[0] = jo;
            result[1] = code;
        });
        // The wait lasts at most 250 rounds of 100 ms looper time plus 20 ms sleep, about 5 s in
        // real time. It ends early once a code arrives; if none arrives, the result is returned as
        // is, and the caller's assertions fail.
        for (int i = 0; i < 250 && result[1] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return result;
    }

    static void answered(Object[] result, String json) {
        assertEquals(HttpURLConnection.HTTP_OK, result[1]);
        // Comparing the JSON text checks the exact body that was parsed, key order included.
        assertEquals(json, result[0].toString());
    }

    @Test
    public void getAnswersAnObjectOrAnArray() throws Exception {
        for (long timeout : TIMEOUTS) {
            server.enqueue(new MockResponse().setBody("{\"level\":64}"));
            answered(await(l -> HttpUtil.getHttpJson(url(), null, JSONObject.class, l, timeout)), "{\"level\":64}");
            assertEquals("GET", server.takeRequest().getMethod());

            server.enqueue(new MockResponse().setBody("[1,2]"));
            answered(await(l -> HttpUtil.getHttpJson(url(), null, JSONArray.class, l, timeout)), "[1,2]");
        }
    }

    @Test
    public void formPostLeavesNullValuesOut() throws Exception {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("pkg", "com.example");
        param.put("none", null);
        param.put("count", 3);
        for (long timeout : TIMEOUTS) {
            server.enqueue(new MockResponse().setBody("[{\"ok\":true}]"));
            answered(await(l -> HttpUtil.getHttpJson(url(), param, JSONArray.class, l, timeout)), "[{\"ok\":true}]");
            RecordedRequest sent = server.takeRequest();
            assertEquals("POST", sent.getMethod());
            // The null value is left out, the LinkedHashMap keeps insertion order, and the integer
            // 3 is sent as the text "3".
            assertEquals("pkg=com.example&count=3", sent.getBody().readUtf8());
        }
    }

    @Test
    public void jsonPostSendsTheObject() throws Exception {
        JSONObject body = new JSONObject().put("id", 7);
        for (long timeout : TIMEOUTS) {
            server.enqueue(new MockResponse().setBody("{\"saved\":7}"));
            answered(await(l -> HttpUtil.getHttpJson(url(), body, l, timeout)), "{\"saved\":7}");
            RecordedRequest sent = server.takeRequest();
            assertEquals("POST", sent.getMethod());
            // The body sent is exactly the object's JSON text.
            assertEquals(body.toString(), sent.getBody().readUtf8());
        }
    }

    @Test
    public void refusedConnectionGivesNetworkError() throws Exception {
        // Binding a socket and then closing it yields a port that nothing listens on, so
        // connecting to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/api";
        closed.close();
        for (long timeout : TIMEOUTS) {
            Object[] get = await(l -> HttpUtil.getHttpJson(refused, null, JSONObject.class, l, timeout));
            Object[] form = await(l -> HttpUtil.getHttpJson(refused, new LinkedHashMap<>(), JSONArray.class, l, timeout));
            Object[] json = await(l -> HttpUtil.getHttpJson(refused, new JSONObject(), l, timeout));
            // All three forms report NETWORK_ERROR with a null body.
            for (Object[] result : new Object[][]{get, form, json}) {
                assertNull(result[0]);
                assertEquals(HttpUtil.NETWORK_ERROR, result[1]);
            }
        }
    }
}
