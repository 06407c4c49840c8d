package renbeto.analytics.core;

/**
 * Passes the auth host's reply to MessageSender, which resolves the server key for the callback.
 */
final class AuthCallbackFactory implements ResultCallback{
    private final MessageSender shelter;
    private final Callback callback;

    private AuthCallbackFactory(MessageSender shelter, Callback callback) {
        this.shelter = shelter;
        this.callback = callback;
    }
    public static ResultCallback create(MessageSender shelter, Callback callback){
        return new AuthCallbackFactory(shelter, callback);
    }

    @Override
    public void onComplete(String params, boolean ok, Throwable throwable) {
        shelter.onAuthResponse(callback, params, ok, throwable);
    }
}
