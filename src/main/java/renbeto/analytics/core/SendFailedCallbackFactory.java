/*
 * ResultCallback bound to one message. It holds the message text so that
 * MessageSender.onMessageSent receives it with the send's body, ok flag and exception, unchanged.
 * Instances come only from create.
 */
package renbeto.analytics.core;

/**
 * Passes the outcome of a single message send to MessageSender, which stores the message when the
 * send failed.
 */
final class SendFailedCallbackFactory implements ResultCallback{
    private final MessageSender sender;
    private final String data;

    private SendFailedCallbackFactory(MessageSender sender, String data) {
        this.sender = sender;
        this.data = data;
    }
    public static ResultCallback create(MessageSender sender, String data){
        return new SendFailedCallbackFactory(sender, data);
    }

    @Override
    public void onComplete(String response, boolean ok, Throwable throwable) {
        sender.onMessageSent(data, response, ok, throwable);
    }
}
