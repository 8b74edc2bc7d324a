/*
 * Checks how ApiClient builds requests and routes answers, against a local MockWebServer. Each
 * test enqueues responses, calls get, post or put, then reads what the server recorded and what
 * the callback reported. The callback writes one line per outcome into a blocking queue, so the
 * test thread can wait for answers delivered on another thread. The server hands out responses in
 * the order they were enqueued, one per request.
 */
package com.ralnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApiClient against MockWebServer; with no looper set, callbacks come on OkHttp's thread. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Thread-safe because callbacks arrive off the test thread; each entry is the outcome word
     * followed by the body or the exception's class name.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final JsonCallback callback = new JsonCallback() {
        public void onSuccess(JSONObject response) { results.add("success " + response); }
        public void onFailure(JSONObject response) { results.add("failure " + response); }
        public void onException(Exception exception) { results.add("exception " + exception.getClass().getSimpleName()); }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String result() throws InterruptedException {
        // Returns null after five seconds with no callback, so a missing answer fails the
        // assertEquals instead of hanging the test.
        return results.poll(5, TimeUnit.SECONDS);
    }

    private void enqueue(int code, String body) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    @Test
    public void getSendsQueryParametersAndBearerToken() throws Exception {
        enqueue(200, "{\"ok\":true}");
        // The params object becomes the query string, page=2 here, and the token is sent as a
        // Bearer Authorization header.
        new ApiClient().get(server.url("/items").toString(), "tok", new JSONObject().put("page", 2), callback);

        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/items?page=2", request.getPath());
        assertEquals("Bearer tok", request.getHeader("Authorization"));
        assertEquals("success {\"ok\":true}", result());
    }

    @Test
    public void postAndPutSendTheJsonBody() throws Exception {
        enqueue(200, "{}");
        enqueue(200, "{}");
        ApiClient client = new ApiClient();
        client.post(server.url("/a").toString(), null, null, new JSONObject().put("x", 1), callback);
        // Waiting for the first answer before sending the second keeps the requests in the order
        // takeRequest later reads them.
        assertEquals("success {}", result());
        client.put(server.url("/b").toString(), null, null, new JSONObject().put("y", 2), callback);
        assertEquals("success {}", result());

        RecordedRequest post = server.takeRequest();
        assertEquals("POST /a {\"x\":1}", post.getMethod() + " " + post.getPath() + " " + post.getBody().readUtf8());
        // A null token sends no Authorization header at all.
        assertEquals(null, post.getHeader("Authorization"));
        assertTrue(post.getHeader("Content-Type").startsWith("application/json"));
        RecordedRequest put = server.takeRequest();
        assertEquals("PUT /b {\"y\":2}", put.getMethod() + " " + put.getPath() + " " + put.getBody().readUtf8());
    }

    @Test
    public void non2xxGoesToOnFailureAndNonJsonToOnException() throws Exception {
        // The error body is still parsed and handed to onFailure, so callers can read its message.
        enqueue(404, "{\"message\":\"gone\"}");
        enqueue(200, "<html>");
        ApiClient client = new ApiClient();
        client.get(server.url("/a").toString(), null, null, callback);
        assertEquals("failure {\"message\":\"gone\"}", result());
        client.get(server.url("/a").toString(), null, null, callback);
        assertEquals("exception ResponseParseException", result());
    }

    @Test
    public void cookieSetByOneAnswerGoesBackToTheSameUrl() throws Exception {
        server.enqueue(new MockResponse().setBody("{}").addHeader("Set-Cookie", "session=abc"));
        enqueue(200, "{}");
        // The client built with true remembers cookies: the first request carries none, and the
        // second returns the session cookie that the first answer set.
        ApiClient client = new ApiClient(true);
        String url = server.url("/s").toString();
        client.get(url, null, null, callback);
        assertEquals("success {}", result());
        client.get(url, null, null, callback);
        assertEquals("success {}", result());

        assertEquals(null, server.takeRequest().getHeader("Cookie"));
        assertEquals("session=abc", server.takeRequest().getHeader("Cookie"));
    }
}
