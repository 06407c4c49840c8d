/*
 * Runnable holding a Callback and the key taken from an auth reply. run hands both to
 * MessageSender.invokeCallbackSync, where the cached-key task calls invokeCallback instead.
 */
package renbeto.analytics.core;

/**
 * Posted to the main thread to give the callback the server key that the auth host just returned.
 */
final class AuthSuccessTaskFactory implements Runnable{
    private final Callback callback;
    private final String key;

    private AuthSuccessTaskFactory(Callback callback, String key) {
        this.callback = callback;
        this.key = key;
    }
    public static Runnable create(Callback callback, String key){
        return new AuthSuccessTaskFactory(callback, key);
    }

    @Override
    public void run() {
        MessageSender.invokeCallbackSync(callback, key);
    }
}
