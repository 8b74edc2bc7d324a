/*
 * Sends GET, POST and PUT requests through OkHttp and hands the parsed JSON results to a caller's
 * JsonCallback. Query parameters from a JSONObject are merged into the URL, RequestFactory builds
 * the request, and execution is always enqueued asynchronously. When a response arrives, its
 * metadata is logged and the body goes through ResponseParser; every outcome then passes through
 * wrapCallback. The wrapper logs the outcome and, when a looper is available, posts the callback
 * to that looper's thread. An optional cookie jar keeps cookies in memory for the lifetime of the
 * client.
 */
package com.ralnenor;

import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Http client that delivers JSON responses to callbacks */
public class ApiClient {
    
    /**
     * Built once in the constructor and shared by every request this instance sends.
     */
    private OkHttpClient httpClient;

    /**
     * When set, all callbacks are delivered on this looper's thread. When it is null, getLooper
     * falls back to the looper of whichever thread is running.
     */
    private Looper looper;

    public void setLooper(Looper looper) {
        this.looper = looper;
    }

    /**
     * The fallback uses the looper of the thread calling it. Inside OkHttp's enqueue callbacks
     * that is a dispatcher thread, which normally has no looper, so without setLooper the
     * callbacks run directly on that thread.
     */
    private Looper getLooper() {
        if (looper != null)
            return looper;
        else if (Looper.myLooper() != null) {
            return Looper.myLooper();
        }
        return null;
    }

    public ApiClient() {
        // Cookies are disabled by default.
        this(false);
    }

    public ApiClient(boolean enableCookies) {
        if (enableCookies) {
            // Cookies are keyed by the full HttpUrl, including its path and query. Cookies saved
            // from one URL are only sent back to a request for the identical URL.
            httpClient = new OkHttpClient.Builder().cookieJar(new CookieJar() {
                private final HashMap<HttpUrl, List<Cookie>> cookies = new HashMap<>();
                @Override
                public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                    // Replaces any earlier list stored for this URL instead of merging with it.
                    cookies.put(httpUrl, list);
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                    List<Cookie> cookieList = cookies.get(httpUrl);
                    // Returns an empty list rather than null, because OkHttp expects a list here.
                    return cookieList != null ? cookieList : new ArrayList<Cookie>();
                }
            }).build();
        }
        else
            httpClient = new OkHttpClient();

    }

    private HttpUrl buildUrl(String url, JSONObject params) {
        HttpUrl parsed = HttpUrl.parse(url);
        HttpUrl.Builder builder = parsed.newBuilder();
        if (params != null) {
            for (Iterator i = params.keys(); i.hasNext();) {
                String key = (String) i.next();
                try {
                    // getString turns non-string values such as numbers into their text form. A
                    // key whose value cannot be read is logged and skipped, and the remaining keys
                    // are still added.
                    String value = params.getString(key);
                    builder.addQueryParameter(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.build();
    }

    public void get(String url, String bearerToken, JSONObject params, final JsonCallback callback) {
        HttpUrl builtUrl = buildUrl(url, params);
        Request request = RequestFactory.get(builtUrl, bearerToken);
        Logger.log(Logger.Level.REQUEST, "url=" + builtUrl);
        execute(request, callback);
    }

    public void post(String url, String bearerToken, JSONObject params, JSONObject postParams, final JsonCallback callback) {
        HttpUrl builtUrl = buildUrl(url, params);
        Request request = RequestFactory.post(builtUrl, bearerToken, postParams);
        try {
            // Pretty-printing the body is only for logging. A JSONException here is caught, so the
            // request is still sent.
            Logger.log(Logger.Level.REQUEST, "url=" + builtUrl + " post=" + postParams.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        execute(request, callback);
    }

    public void put(String url, String bearerToken, JSONObject params, JSONObject putParams, final JsonCallback callback) {
        HttpUrl builtUrl = buildUrl(url, params);
        Request request = RequestFactory.put(builtUrl, bearerToken, putParams);
        try {
            Logger.log(Logger.Level.REQUEST, "url=" + builtUrl + " put=" + putParams.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        execute(request, callback);
    }

    /**
     * A null download directory makes the success path parse the body in memory instead of writing
     * it to a file.
     */
    private void execute(Request request, final JsonCallback callback) {
       executeWithDownload(request, null, callback);
    }

    private void executeWithDownload(Request request, final String downloadDir, final JsonCallback callback) {
        // A null request is reported through onException without any network call. Because this
        // runs on the caller's thread, a caller with a looper receives the callback later through
        // its queue.
        if (request == null) {
            wrapCallback(callback).onException(new IOException("No request provided!"));
            return;
        }
        // Both overridden methods below run on an OkHttp worker thread, not on the thread that
        // called get, post or put.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                wrapCallback(callback).onException(exception);
                exception.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // This metadata object is used only for the log line below. Errors while building
                // it are ignored.
                JSONObject jsonObject = new JSONObject();
                JSONObject headers = new JSONObject();
                try {
                    jsonObject.put("url", response.request().url().toString());
                    jsonObject.put("code", response.code());
                    jsonObject.put("message", response.message());
                    jsonObject.put("protocol", response.protocol());
                    Headers responseHeaders = response.headers();
                    for ( int i=0; i<responseHeaders.size(); i++ ) {
                        // put overwrites a repeated name, so only the last value of a header such
                        // as a second Set-Cookie appears in the log.
                        headers.put(responseHeaders.name(i), responseHeaders.value(i));
                    }
                    jsonObject.put("headers", headers);
                } catch (JSONException e) {}
                try {
                    Logger.info(Logger.Level.RESPONSE, "Response Info: "+ jsonObject.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // isSuccessful covers codes 200 to 299. Any other code, such as 404, still has
                    // its body parsed and goes to onFailure instead of onException.
                    if (response.isSuccessful()) {
                        if (downloadDir != null) {
                            // The file name is guessed from the final request URL, and the file is
                            // placed in downloadDir.
                            File downloadedFile = new File(downloadDir, URLUtil.guessFileName(response.request().url().toString(), null, null));
                            wrapCallback(callback).onSuccess(ResponseParser.parse(response.body(), downloadedFile));
                        }
                        else {
                            wrapCallback(callback).onSuccess(ResponseParser.parse(response.body()));
                        }
                    }
                    else {
                        wrapCallback(callback).onFailure(ResponseParser.parse(response.body()));
                    }
                } catch (ResponseParseException e) {
                    // A body that ResponseParser cannot parse is reported as an exception, whether
                    // the status code was successful or not.
                    wrapCallback(callback).onException(e);
                }
            }
        });
    }

    /**
     * A new wrapper is created for each delivery. Each one logs first, then either calls the
     * callback directly or posts it.
     */
    private JsonCallback wrapCallback(final JsonCallback callback) {
        return new JsonCallback() {
            @Override
            public void onSuccess(final JSONObject response) {
                try {
                    Logger.log(Logger.Level.RESPONSE, response.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (getLooper() == null) {
                    callback.onSuccess(response);
                }
                else {
                    // Posting queues the callback on the looper's thread, so it runs after the
                    // current work there and not on the network thread.
                    Handler handler = new Handler(getLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(response);
                        }
                    });
                }
            }

            @Override
            public void onFailure(final JSONObject response) {
                try {
                    Logger.log(Logger.Level.RESPONSE, response.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (getLooper() == null) {
                    callback.onFailure(response);
                }
                else {
                    Handler handler = new Handler(getLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(response);
                        }
                    });
                }
            }

            @Override
            public void onException(final Exception exception) {
                // Only the exception's message is logged, not its stack trace.
                Logger.log(Logger.Level.RESPONSE, "Exception: " + exception.getMessage());
                if (getLooper() == null) {
                    callback.onException(exception);
                }
                else {
                    Handler handler = new Handler(getLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onException(exception);
                        }
                    });
                }
            }
        };
    }
}
