package renbeto.analytics.core;

/**
 * Implemented by the caller's own class for what it hands to MessageSender.post2; its fields are
 * written as JSON.
 */
public interface Payload {
}
