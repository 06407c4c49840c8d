/*
 * ResultCallback for an auth request. onComplete forwards the body, ok flag and exception
 * unchanged to MessageSender.onAuthResponse, together with the Callback waiting for a key, so
 * MessageSender decides the key. Instances come only from create.
 */
package renbeto.analytics.core;

/**
 * Passes the auth host's reply to MessageSender, which resolves the server key for the callback.
 */
final class AuthCallbackFactory implements ResultCallback{
    private final MessageSender sender;
    private final Callback callback;

    private AuthCallbackFactory(MessageSender sender, Callback callback) {
        this.sender = sender;
        this.callback = callback;
    }
    public static ResultCallback create(MessageSender sender, Callback callback){
        return new AuthCallbackFactory(sender, callback);
    }

    @Override
    public void onComplete(String response, boolean ok, Throwable throwable) {
        sender.onAuthResponse(callback, response, ok, throwable);
    }
}
