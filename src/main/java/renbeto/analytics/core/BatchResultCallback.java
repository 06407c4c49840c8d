/*
 * Carries one batch of stored messages through an HTTP post so that, on completion,
 * MessageSender.onBatchSent gets the same map back and can delete exactly those keys when the post
 * succeeded.
 */
package renbeto.analytics.core;

import java.util.Map;

final class BatchResultCallback implements ResultCallback{
    private final MessageSender sender;
    private final Map<Long, String> batch;

    private BatchResultCallback(MessageSender sender, Map<Long, String> batch) {
        this.sender = sender;
        this.batch = batch;
    }
    public static ResultCallback create(MessageSender sender, Map<Long, String> batch){
        return new BatchResultCallback(sender, batch);
    }

    @Override
    public void onComplete(String response, boolean ok, Throwable throwable) {
        sender.onBatchSent(batch, response, ok, throwable);
    }
}
