/*
 * Second step of the active-user send: once a server key, or null, is known, it hands the
 * serialized request and that key to sendAsync.
 */
package renbeto.analytics.core;

final class DevKeyCallback implements Callback{
    private final MessageSender sender;
    private final String json;

    private DevKeyCallback(MessageSender sender, String json) {
        this.sender = sender;
        this.json = json;
    }
    public static Callback create(MessageSender sender, String json){
        return new DevKeyCallback(sender, json);
    }

    @Override
    public void onResult(String devKey) {
        sender.sendAsync(json, devKey);
    }
}
