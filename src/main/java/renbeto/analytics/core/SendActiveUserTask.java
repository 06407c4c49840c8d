/*
 * Executor task that performs the active-user post off the caller's thread; sendAsync creates it
 * only with a non-null server key, and run passes the key and JSON to sendActiveUser.
 */
package renbeto.analytics.core;

final class SendActiveUserTask implements Runnable{
    private final MessageSender sender;
    private final String json;
    private final String devKey;

    private SendActiveUserTask(MessageSender sender, String devKey, String json) {
        this.sender = sender;
        this.json = json;
        this.devKey = devKey;
    }
    public static Runnable create(MessageSender sender, String devKey, String json){
        return new SendActiveUserTask(sender, devKey, json);
    }

    @Override
    public void run() {
        sender.sendActiveUser(devKey, json);
    }
}
