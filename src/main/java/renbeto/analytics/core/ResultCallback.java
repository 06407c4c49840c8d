/*
 * CallbackAdapter.run calls onComplete. On a non-2xx status, ok is false and throwable is null.
 */
package renbeto.analytics.core;

/**
 * Receives the outcome of an HTTP request: the response body, whether it succeeded, and the
 * exception that ended it, if any.
 */
interface ResultCallback {
    void onComplete(String response, boolean ok, Throwable throwable);
}
