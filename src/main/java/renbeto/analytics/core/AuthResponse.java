/*
 * Gson fills server by field name; a reply without that member leaves it null.
 */
package renbeto.analytics.core;

/**
 * The auth host's JSON reply, e.g. {"server":"2"}.
 */
final class AuthResponse {
    private String server;

    public String getServer() {
        return server;
    }
}
