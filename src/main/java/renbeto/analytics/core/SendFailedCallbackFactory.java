package renbeto.analytics.core;

/**
 * Passes the outcome of a single message send to MessageSender, which stores the message when the
 * send failed.
 */
final class SendFailedCallbackFactory implements ResultCallback{
    private final MessageSender shelter;
    private final String data;

    private SendFailedCallbackFactory(MessageSender shelter, String data) {
        this.shelter = shelter;
        this.data = data;
    }
    public static ResultCallback create(MessageSender shelter, String data){
        return new SendFailedCallbackFactory(shelter, data);
    }

    @Override
    public void onComplete(String params, boolean ok, Throwable throwable) {
        shelter.onMessageSent(data, params, ok, throwable);
    }
}
