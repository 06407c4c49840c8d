/*
 * Carries what one async post needs onto a pool thread. run blocks that thread on
 * HttpClient.execute, which fills the adapter, and only then posts the adapter to the main
 * handler. The ResultCallback therefore always runs on the main looper, after the result is set.
 */
package renbeto.analytics.core;

import android.os.Handler;

import java.util.Map;

/**
 * Background task of an async post: runs the request, then hands the outcome to the main thread.
 */
final class HttpRequestTask implements Runnable{
    private final HttpClient client;
    private final Handler mainHandler;
    private final String url;
    private final Map<String, Object> params;
    private final CallbackAdapter callback;

    private HttpRequestTask(HttpClient client, Handler mainHandler, String url, Map<String, Object> params, CallbackAdapter callback) {
        this.client = client;
        this.mainHandler = mainHandler;
        this.url = url;
        this.params = params;
        this.callback = callback;
    }
    public static Runnable create(HttpClient client, Handler mainHandler, String url, Map<String, Object> params, CallbackAdapter callback){
        return new HttpRequestTask(client, mainHandler, url, params, callback);
    }

    @Override
    public void run() {
        client.execute(url, params, callback);
        // If the adapter were posted before execute returned, it would deliver its defaults: null,
        // false, null.
        mainHandler.post(callback);
    }
}
