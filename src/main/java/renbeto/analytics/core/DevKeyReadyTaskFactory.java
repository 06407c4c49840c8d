/*
 * Runnable that hands an already cached key and its Callback to MessageSender.invokeCallback when
 * run. The fields are final and set once by create.
 */
package renbeto.analytics.core;

/**
 * Posted to the main thread to give the callback a server key that was already cached.
 */
final class DevKeyReadyTaskFactory implements Runnable{
    private final Callback callback;
    private final String key;

    private DevKeyReadyTaskFactory(Callback callback, String key) {
        this.callback = callback;
        this.key = key;
    }
    public static Runnable create(Callback callback, String key){
        return new DevKeyReadyTaskFactory(callback, key);
    }

    @Override
    public void run() {
        MessageSender.invokeCallback(callback, key);
    }
}
