/*
 * Starts the library: device facts first, then the context, then the sender.
 */
package renbeto.analytics.core;

import android.content.Context;

/**
 * The library's start.
 */
public final class UAInitializer {
    /**
     * Turns on MessageSender's debug log lines.
     */
    public static boolean DEBUGGING;

    private UAInitializer() {
    }

    /**
     * Reads the device and manifest facts, keeps the application context and returns a sender for
     * the app key. Throws NullPointerException when ua__dev_key or ua__app_key is missing.
     */
    public static MessageSender init(Context context) {
        // Runs first, so a missing key throws before the context is set or a sender exists.
        DeviceInfo.init(context);
        // The application context is kept so that no Activity is held statically.
        UAPublics.context = context.getApplicationContext();
        return new MessageSender(DeviceInfo.appKey);
    }
}
