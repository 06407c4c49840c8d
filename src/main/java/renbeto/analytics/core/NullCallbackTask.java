/*
 * Posted to the main looper when authentication fails, so the waiting callback runs there with a
 * null key.
 */
package renbeto.analytics.core;

final class NullCallbackTask implements Runnable{
    private final Callback callback;

    private NullCallbackTask(Callback callback) {
        this.callback = callback;
    }
    public static Runnable create(Callback callback){
        return new NullCallbackTask(callback);
    }

    @Override
    public void run() {
        MessageSender.invokeWithNull(callback);
    }
}
