package renbeto.analytics.core;

/**
 * Executor task that sends the active-user JSON with a resolved server key. The constructor takes
 * the key before the JSON.
 */
final class SendActiveUserTask implements Runnable{
    private final MessageSender shelter;
    private final String json;
    private final String devKey;

    private SendActiveUserTask(MessageSender shelter, String devKey, String json) {
        this.shelter = shelter;
        this.json = json;
        this.devKey = devKey;
    }
    public static Runnable create(MessageSender shelter, String devKey, String json){
        return new SendActiveUserTask(shelter, devKey, json);
    }

    @Override
    public void run() {
        shelter.sendActiveUser(devKey, json);
    }
}
