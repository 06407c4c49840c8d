/*
 * Wraps one Gson instance for JSON in both directions.
 */
package renbeto.analytics.core;

import com.google.gson.Gson;

/**
 * JSON through Gson.
 */
final class Serializer {
    private final Gson gson = new Gson();

    /**
     * Returns null when the object can't be written.
     */
    public String toJson(Object object) {
        try {
            return gson.toJson(object);
        } catch (Exception e) {
            // The trace goes to standard error; the caller only sees null.
            e.printStackTrace();
            return null;
        }
    }

    public <T> T fromJson(String json, Class<T> type) {
        // Not guarded: malformed JSON throws Gson's JsonSyntaxException to the caller.
        return gson.fromJson(json, type);
    }
}
