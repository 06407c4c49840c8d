/*
 * Static state read and written across threads. Nothing here is persisted, so a new process starts
 * with no server key and activeUserSent false.
 */
package renbeto.analytics.core;

import android.content.Context;
import android.util.Log;

/**
 * The library's shared state: the application context, the cached server key and whether the
 * active-user record was sent, all in memory.
 */
public final class UAPublics {
    private static final String TAG = "UAPublics";

    /**
     * volatile so a value written on a worker thread is seen by the main thread without locking.
     */
    static volatile Context context;
    static volatile String serverKey;
    static volatile boolean activeUserSent;
    private static HttpClient httpClient;

    private UAPublics() {
    }

    public static Context getContext() {
        return context;
    }

    public static String getServerKey() {
        return serverKey;
    }

    public static void setServerKey(String key) {
        serverKey = key;
    }

    public static boolean isActiveUserSent() {
        return activeUserSent;
    }

    public static void markActiveUserSent() {
        activeUserSent = true;
    }

    /**
     * synchronized so that concurrent first calls create only one HttpClient, and with it one
     * executor and one main handler.
     */
    public static synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new HttpClient();
        }
        return httpClient;
    }

    public static void onSendFailed() {
        Log.w(TAG, "Sending failed; the message is kept for a later flush.");
    }
}
