/*
 * Forwards the response, success flag and error of the active-user HTTP post to
 * MessageSender.onActiveUserSent, which clears the busy flag and records a success.
 */
package renbeto.analytics.core;

final class ActiveUserResultCallback implements ResultCallback{
    private final MessageSender sender;

    private ActiveUserResultCallback(MessageSender sender) {
        this.sender = sender;
    }
    public static ResultCallback create(MessageSender sender){
        return new ActiveUserResultCallback(sender);
    }

    @Override
    public void onComplete(String response, boolean ok, Throwable throwable) {
        sender.onActiveUserSent(response, ok, throwable);
    }
}
