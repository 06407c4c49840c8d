/*
 * Callback that, once a server key lookup finishes, flushes every stored message through
 * flushPending; a null key makes that a no-op.
 */
package renbeto.analytics.core;

final class FlushCallback implements Callback{
    private final MessageSender sender;

    private FlushCallback(MessageSender sender) {
        this.sender = sender;
    }
    public static Callback create(MessageSender sender){
        return new FlushCallback(sender);
    }

    @Override
    public void onResult(String devKey) {
        sender.flushPending(devKey);
    }
}
