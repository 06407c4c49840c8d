package renbeto.analytics.core;

/**
 * Passes the active-user request outcome to MessageSender, which clears its busy flag and records
 * success.
 */
final class ActiveUserResultCallback implements ResultCallback{
    private final MessageSender shelter;

    private ActiveUserResultCallback(MessageSender shelter) {
        this.shelter = shelter;
    }
    public static ResultCallback create(MessageSender shelter){
        return new ActiveUserResultCallback(shelter);
    }

    @Override
    public void onComplete(String params, boolean ok, Throwable throwable) {
        shelter.onActiveUserSent(params, ok, throwable);
    }
}
