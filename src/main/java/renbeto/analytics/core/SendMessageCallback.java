/*
 * Receives the server key for one message posted through post2 and passes the serialized message
 * and that key to sendMessage, which stores the message when the key is null.
 */
package renbeto.analytics.core;

final class SendMessageCallback implements Callback{
    private final MessageSender sender;
    private final String json;

    private SendMessageCallback(MessageSender sender, String json) {
        this.sender = sender;
        this.json = json;
    }
    public static Callback create(MessageSender sender, String json){
        return new SendMessageCallback(sender, json);
    }

    @Override
    public void onResult(String devKey) {
        sender.sendMessage(json, devKey);
    }
}
