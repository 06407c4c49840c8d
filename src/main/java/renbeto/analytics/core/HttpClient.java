/*
 * Sends one form-encoded POST per call and reports the result through a CallbackAdapter: execute
 * stores the outcome, and running the adapter hands it on. post chooses the threads: an async
 * request runs on the pool through HttpRequestTask and is delivered on mainHandler, while a sync
 * request and its delivery both stay on the caller. resolve reads ua.endpoint on every request, so
 * a change to the property applies to the next request without a new client.
 */
package renbeto.analytics.core;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts form-encoded parameters over HttpURLConnection. A 2xx status is ok, with the body; any
 * other status, or an IOException, is not. The system property ua.endpoint, when set, sends a
 * request for https://host/path to ua.endpoint/host/path instead.
 */
public final class HttpClient {
    private static final String ENDPOINT_PROPERTY = "ua.endpoint";

    /**
     * Bound to the main looper when the client is built, so async results arrive there whichever
     * thread built the client.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cached pool: threads are created on demand, reused when idle and not capped.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Async runs the request on a background thread and delivers on the main thread; otherwise it
     * runs and delivers in the calling thread.
     */
    public void post(boolean async, String url, Map<String, Object> params, CallbackAdapter callback) {
        if (async) {
            executor.execute(HttpRequestTask.create(this, mainHandler, url, params, callback));
        } else {
            // execute blocks here for the whole exchange, so post returns only after the
            // ResultCallback has run.
            execute(url, params, callback);
            callback.run();
        }
    }

    void execute(String url, Map<String, Object> params, CallbackAdapter callback) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // Pairs are joined in the map's iteration order. For example, {a=1, b=x y} gives
            // a=1&b=x+y, and a null value goes out as the text null.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            byte[] body = form.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Sets Content-Length to exactly body.length and streams without buffering. It must
            // come before getOutputStream, which opens the connection.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            // Integer division groups 200 to 299. For example, 204 gives 2 and is ok with an empty
            // body, while 403 gives 4.
            if (status / 100 == 2) {
                callback.setResult(read(connection.getInputStream()), true, null);
            } else {
                // Here there is no Throwable, which tells a refused status apart from an I/O
                // failure. The error body is not read.
                callback.setResult(null, false, null);
            }
        } catch (IOException e) {
            callback.setResult(null, false, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String resolve(String url) {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint == null) {
            return url;
        }
        // For an https URL indexOf gives 5, so the cut starts at 8 and keeps the host and path.
        return endpoint + "/" + url.substring(url.indexOf("://") + 3);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decoded once at the end, so a multi-byte character split between two 4096-byte reads
            // stays whole.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
