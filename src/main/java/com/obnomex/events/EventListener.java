/*
 * The payload is whatever the poster passed to EventBus.post, possibly null.
 */
package com.obnomex.events;

/**
 * Receives the events it was registered for, on the main thread.
 * Answering false removes the listener from that event.
 */
public interface EventListener {
    boolean uiEvent(String eventName, Object payload);
}
