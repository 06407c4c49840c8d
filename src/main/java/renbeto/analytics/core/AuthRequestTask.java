package renbeto.analytics.core;

/**
 * Executor task that resolves the server key, cached or requested, and delivers it to the
 * callback.
 */
final class AuthRequestTask implements Runnable{
    private final MessageSender shelter;
    private final Callback callback;

    private AuthRequestTask(MessageSender shelter, Callback callback) {
        this.shelter = shelter;
        this.callback = callback;
    }

    public static Runnable create(MessageSender shelter, Callback callback){
        return new AuthRequestTask(shelter, callback);
    }

    @Override
    public void run() {
        shelter.requestAuth(callback);
    }
}
