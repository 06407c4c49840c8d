package renbeto.analytics.core;

/**
 * Callback from postFailedData2: flushes stored messages in batches. A null key does nothing.
 */
final class FlushCallback implements Callback{
    private final MessageSender shelter;

    private FlushCallback(MessageSender shelter) {
        this.shelter = shelter;
    }
    public static Callback create(MessageSender shelter){
        return new FlushCallback(shelter);
    }

    @Override
    public void onResult(String s) {
        shelter.flushPending(s);
    }
}
