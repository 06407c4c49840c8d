/*
 * The key tasks here pass a Callback to MessageSender along with the key.
 */
package renbeto.analytics.core;

/**
 * Receives a resolved server key, or null when none was obtained.
 */
interface Callback {
    void onResult(String devKey);
}
