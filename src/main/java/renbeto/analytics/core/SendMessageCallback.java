package renbeto.analytics.core;

/**
 * Callback from post2: sends one message with the resolved key, or stores it when the key is null.
 */
final class SendMessageCallback implements Callback{
    private final MessageSender shelter;
    private final String json;

    private SendMessageCallback(MessageSender shelter, String json) {
        this.shelter = shelter;
        this.json = json;
    }
    public static Callback create(MessageSender shelter, String json){
        return new SendMessageCallback(shelter, json);
    }

    @Override
    public void onResult(String s) {
        shelter.sendMessage(json, s);
    }
}
