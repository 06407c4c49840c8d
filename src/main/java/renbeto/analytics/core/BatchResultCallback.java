package renbeto.analytics.core;

import java.util.Map;

/**
 * Holds the batch a request carried, so success removes exactly those keys from memory and
 * storage.
 */
final class BatchResultCallback implements ResultCallback{
    private final MessageSender shelter;
    private final Map batch;

    private BatchResultCallback(MessageSender shelter, Map batch) {
        this.shelter = shelter;
        this.batch = batch;
    }
    public static ResultCallback create(MessageSender shelter, Map batch){
        return new BatchResultCallback(shelter, batch);
    }

    @Override
    public void onComplete(String params, boolean ok, Throwable throwable) {
        shelter.onBatchSent(batch, params, ok, throwable);
    }
}
