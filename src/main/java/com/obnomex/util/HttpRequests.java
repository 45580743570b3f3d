/*
 * Wraps the app's preference-helper request builders in static helpers that run one request and
 * copy the outcome into a small HttpResponse holder. On success the holder gets the status code,
 * the Last-Modified date and the body; otherwise it gets only the error. The class also caches
 * OkHttp clients that answer digest challenges, keyed by credentials, and builds plain clients
 * with the same timeouts. startRetryLoop keeps at most one registered background thread per URL in
 * activeRetries. That thread repeats the request and asks a RetryPolicy how long to wait after
 * each attempt, and it deregisters itself when the policy returns a negative value or an attempt
 * throws.
 */
package com.obnomex.util;

import android.net.Uri;

import com.obnomex.p4p.App;
import com.obnomex.p4p.HttpClient;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class HttpRequests {
    /**
     * Default statusCode of every HttpResponse, and the value left when a request fails, so
     * isSuccessful then returns false.
     */
    public static final int NONE = 0;

    /**
     * Maps each URL to its running retry thread; every read and write happens while holding this
     * map's own monitor, both in startRetryLoop and when a thread ends.
     */
    private static final HashMap<String, RetryThread> activeRetries = new HashMap<>();

    private static class RetryThread extends Thread {
        private String url;
        private boolean usePost = false;
        /**
         * Replaced from other threads through setCallback, so it is written and read only under
         * this thread's monitor.
         */
        private RetryPolicy callback;

        public RetryThread(String url, boolean usePost, RetryPolicy callback) {
            this.url = url;
            this.usePost = usePost;
            this.callback = callback;
        }

        synchronized void setCallback(RetryPolicy callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            boolean again = true;

            // Each pass sends one request and asks the current policy for the next delay; only a
            // negative delay or an exception leaves the loop.
            while (again) {
                try {
                    HttpClient.HttpResponse response;

                    if (usePost) {
                        response = App.getInstance().getPreferenceHelper().postWithParams(url).execute();
                    }
                    else {
                        response = App.getInstance().getPreferenceHelper().getWithParams(url).execute();
                    }

                    boolean status = response.isSuccessful();
                    int statusCode = response.getCode();
                    int tempo;

                    // Copying the policy under the lock means a policy swapped in by
                    // startRetryLoop takes effect from the next attempt on.
                    synchronized (this) {
                        RetryPolicy callback = this.callback;

                        // With no policy the thread stops after its first attempt.
                        if (callback == null) {
                            tempo = -1;
                        }
                        else {
                            tempo = callback.nextDelay(status, statusCode);
                        }
                    }

                    // Example: a policy answering 5000 after a 503 makes the thread sleep five
                    // seconds and send again; 0 sends again at once; -1 ends the loop.
                    if (tempo < 0) {
                        again = false;
                    } else if (tempo > 0) {
                        // An interrupt during the sleep is swallowed, so the next attempt simply
                        // starts early.
                        try {
                            Thread.sleep(tempo);
                        } catch (Throwable t) {
                        }
                    }
                } catch (Throwable t) {
                    // Any exception from the request or the policy ends the thread; removing its
                    // entry lets a later startRetryLoop call start a fresh thread for this URL.
                    synchronized (activeRetries) {
                        activeRetries.remove(url);
                    }
                    return;
                }
            }

            // A normal end deregisters too, so the same URL can be looped again.
            synchronized (activeRetries) {
                activeRetries.remove(url);
            }
        }
    }

    /**
     * Result holder filled by the static helpers; when a request fails only error is set, and
     * body, lastModified and statusCode keep their defaults.
     */
    public static class HttpResponse<T> {
        protected T body;
        protected int statusCode = NONE;
        protected Date lastModified;
        protected Throwable error;

        public T getBody() {
            return body;
        }

        public Throwable getError() {
            return error;
        }

        /**
         * Only exactly 200 counts, so a 204 or 304 copied from a successful exchange still reports
         * false.
         */
        public boolean isSuccessful() {
            return (statusCode == 200);
        }
    }

    // Returns the delay in ms before the next attempt; 0 retries at once, a negative value stops the loop.
    public interface RetryPolicy {
        int nextDelay(boolean success, int statusCode);
    }

    /**
     * Same flow as get, but the caller supplies the OkHttpClient, for example one from
     * getCachedClient, plus extra headers.
     */
    public static HttpResponse<String> getWithHeaders(OkHttpClient httpClient, String url, HashMap<String, String> headers) {
        HttpResponse<String> response = new HttpResponse<>();

        HttpClient.HttpRequest request = App.getInstance().getPreferenceHelper().getWithParams(Uri.parse(url), httpClient);
        request.addHeaders(headers);
        HttpClient.HttpResponse res = request.execute();

        // Code, Last-Modified and body are copied only when res.isOk(); otherwise only the error
        // is kept and body stays null.
        if (res.isOk()) {
            response.statusCode = res.getCode();
            response.lastModified = res.getHeaders().getDate("Last-Modified");
            response.body = res.getBody();
        } else {
            response.error = res.getError();
        }

        return response;
    }

    /**
     * Plainest helper: builds the request with getWithParams(url) and no extra headers.
     */
    public static HttpResponse<String> get(String url) {
        HttpResponse<String> response = new HttpResponse<>();

        HttpClient.HttpResponse res = App.getInstance().getPreferenceHelper().getWithParams(url).execute();

        if (res.isOk()) {
            response.statusCode = res.getCode();
            response.lastModified = res.getHeaders().getDate("Last-Modified");
            response.body = res.getBody();
        } else {
            response.error = res.getError();
        }

        return response;
    }

    /**
     * isGet true builds with getWithParams and false with get; both paths call prepare() before
     * execute().
     */
    public static HttpResponse<String> send(String url, boolean isGet) {
        HttpResponse<String> response = new HttpResponse<>();

        HttpClient.HttpResponse res;

        if (isGet) {
            res = App.getInstance().getPreferenceHelper().getWithParams(url).prepare().execute();
        } else {
            res = App.getInstance().getPreferenceHelper().get(url).prepare().execute();
        }

        if (res.isOk()) {
            response.statusCode = res.getCode();
            response.lastModified = res.getHeaders().getDate("Last-Modified");
            response.body = res.getBody();
        } else {
            response.error = res.getError();
        }

        return response;
    }

    /**
     * Example: a body containing "content=\"text/html; charset=macintosh\"" comes back with
     * "charset=utf-8" in that spot; every occurrence is replaced.
     */
    public static HttpResponse<String> getFixingCharset(String url) {
        HttpResponse<String> response = get(url);

        // The body is null after a failed request, so the replacement is skipped.
        if (response.body != null) {
            response.body = response.body.replaceAll("charset=macintosh", "charset=utf-8");
        }

        return response;
    }

    /**
     * Builds its request with getAuthenticated(url) and sends it without extra headers or a file.
     */
    public static HttpResponse<String> post(String url) {
        HttpResponse<String> response = new HttpResponse<>();

        HttpClient.HttpResponse res = App.getInstance().getPreferenceHelper().getAuthenticated(url).execute();

        if (res.isOk()) {
            response.statusCode = res.getCode();
            response.lastModified = res.getHeaders().getDate("Last-Modified");
            response.body = res.getBody();
        } else {
            response.error = res.getError();
        }

        return response;
    }

    /**
     * Like post, with the given headers added before execute.
     */
    public static HttpResponse<String> postWithHeaders(String url, HashMap<String, String> headers) {
        HttpResponse<String> response = new HttpResponse<>();

        HttpClient.HttpRequest request = App.getInstance().getPreferenceHelper().getAuthenticated(url);
        request.addHeaders(headers);
        HttpClient.HttpResponse res = request.execute();

        if (res.isOk()) {
            response.statusCode = res.getCode();
            response.lastModified = res.getHeaders().getDate("Last-Modified");
            response.body = res.getBody();
        } else {
            response.error = res.getError();
        }

        return response;
    }

    /**
     * Like postWithHeaders, and also attaches file under the name fname before execute.
     */
    public static HttpResponse<String> uploadFile(String url, HashMap<String, String> headers, String fname, File file) {
        HttpResponse<String> response = new HttpResponse<>();

        HttpClient.HttpRequest request = App.getInstance().getPreferenceHelper().getAuthenticated(url);
        request.addHeaders(headers);
        request.setFile(fname, file);
        HttpClient.HttpResponse res = request.execute();

        if (res.isOk()) {
            response.statusCode = res.getCode();
            response.lastModified = res.getHeaders().getDate("Last-Modified");
            response.body = res.getBody();
        } else {
            response.error = res.getError();
        }

        return response;
    }

    /**
     * Differs from get only in calling setZipHandler on the request before it runs.
     */
    public static HttpResponse<String> getNoCache(String url) {
        HttpResponse<String> response = new HttpResponse<>();
        HttpClient.HttpRequest getRequest = App.getInstance().getPreferenceHelper().getWithParams(url);
        getRequest.setZipHandler();
        HttpClient.HttpResponse res = getRequest.execute();
        if (res.isOk()) {
            response.statusCode = res.getCode();
            response.lastModified = res.getHeaders().getDate("Last-Modified");
            response.body = res.getBody();
        } else {
            response.error = res.getError();
        }

        return response;
    }

    /**
     * No body is copied (T is Void); the request gets a file handler for fileDest, and the result
     * carries only status and Last-Modified.
     */
    public static HttpResponse<Void> downloadFile(String url, File fileDest) {
        HttpResponse<Void> response = new HttpResponse<>();

        HttpClient.HttpRequest getRequest = App.getInstance().getPreferenceHelper().getWithParams(url);
        getRequest.setFileHandler(fileDest);
        HttpClient.HttpResponse res = getRequest.execute();
        if (res.isOk()) {
            response.statusCode = res.getCode();
            response.lastModified = res.getHeaders().getDate("Last-Modified");
        } else {
            response.error = res.getError();
        }

        return response;
    }

    /**
     * Holds one client per credential key; this class never removes entries.
     */
    private static HashMap<String, OkHttpClient> clientCache = new HashMap<>();

    public static OkHttpClient getCachedClient(String username, String password) {
        // The username length prefixes the key, so ("ab","c") and ("a","bc") get different keys
        // and different clients.
        String key = String.valueOf(username).length() + ":" + username + password;
        OkHttpClient httpClient = clientCache.get(key);
        if (httpClient != null) {
            return httpClient;
        }

        // A new client gets a 30 s connect timeout, 60 s read and write timeouts and a digest
        // authenticator for these credentials, then goes into the cache.
        httpClient = new OkHttpClient();
        DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(username, password));

        OkHttpClient.Builder builder = httpClient.newBuilder();
        builder.connectTimeout(30000, TimeUnit.MILLISECONDS);
        builder.readTimeout(60000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(60000, TimeUnit.MILLISECONDS);
        builder.authenticator(authenticator);
        httpClient = builder.build();

        clientCache.put(key, httpClient);

        return httpClient;
    }

    /**
     * Same timeouts as the cached clients but no authenticator; each call builds a new client and
     * nothing is cached.
     */
    public static OkHttpClient createDefaultClient() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(30000, TimeUnit.MILLISECONDS);
        builder.readTimeout(60000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(60000, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    static {
        MediaType.parse("application/json; charset=utf-8");
        MediaType.parse("application/octet-stream");
        MediaType.parse("text/plain; charset=utf-8");
    }

    /**
     * Returns true when it starts a new thread and false when one already runs for url; in that
     * case only its policy is replaced, and usePost has no effect on the running thread.
     */
    public static boolean startRetryLoop(String url, boolean usePost, RetryPolicy callback) {
        synchronized (activeRetries) {
            RetryThread t = activeRetries.get(url);

            // Checking and inserting under one lock stops two callers from both starting a thread
            // for the same URL.
            if (t != null) {
                t.setCallback(callback);
                return false;
            }

            t = new RetryThread(url, usePost, callback);
            activeRetries.put(url, t);

            // The thread is started while the lock is held, so its own removal of the entry waits
            // until this method returns.
            t.start();
            return true;
        }
    }
}
