/*
 * Runnable that MessageSender queues on its single-thread executor when no server key is cached;
 * running it starts requestAuth with the caller's callback.
 */
package renbeto.analytics.core;

final class AuthRequestTask implements Runnable{
    private final MessageSender sender;
    private final Callback callback;

    private AuthRequestTask(MessageSender sender, Callback callback) {
        this.sender = sender;
        this.callback = callback;
    }

    public static Runnable create(MessageSender sender, Callback callback){
        return new AuthRequestTask(sender, callback);
    }

    @Override
    public void run() {
        sender.requestAuth(callback);
    }
}
