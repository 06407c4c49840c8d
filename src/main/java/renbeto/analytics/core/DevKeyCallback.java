package renbeto.analytics.core;

/**
 * Callback from sendIfIdle: passes the active-user JSON and the resolved key, or null, to
 * sendAsync.
 */
final class DevKeyCallback implements Callback{
    private final MessageSender shelter;
    private final String json;

    private DevKeyCallback(MessageSender shelter, String json) {
        this.shelter = shelter;
        this.json = json;
    }
    public static Callback create(MessageSender shelter, String json){
        return new DevKeyCallback(shelter, json);
    }

    @Override
    public void onResult(String s) {
        shelter.sendAsync(json, s);
    }
}
