/*
 * Links HttpClient and a ResultCallback. execute stores the outcome with setResult, and whichever
 * thread runs the adapter delivers it: the caller on a sync post, or the main handler on an async
 * one.
 */
package renbeto.analytics.core;

/**
 * Carries a request's outcome to its ResultCallback; run() delivers what setResult kept, so the
 * outcome can be posted to another thread.
 */
public final class CallbackAdapter implements Runnable{
    private final ResultCallback callback;
    /**
     * Unset until setResult, so running the adapter before it delivers null, false, null.
     */
    private String body;
    private boolean ok;
    private Throwable error;

    private CallbackAdapter(ResultCallback callback) {
        this.callback = callback;
    }
    public static CallbackAdapter wrap(ResultCallback callback){
        return new CallbackAdapter(callback);
    }

    void setResult(String body, boolean ok, Throwable error) {
        this.body = body;
        this.ok = ok;
        this.error = error;
    }

    @Override
    public void run() {
        callback.onComplete(body, ok, error);
    }
}
