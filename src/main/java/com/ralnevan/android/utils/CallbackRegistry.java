/*
 * One process-wide map from request id to callback, reached through getInstance. Every access is
 * synchronized, so senders and answers on different threads share one consistent map.
 */
package com.ralnevan.android.utils;

import java.util.HashMap;

/**
 * Keeps the callbacks of requests under way by request id, the id sent with the request and
 * given back with its answer.
 */
public final class CallbackRegistry {

    private static final CallbackRegistry instance = new CallbackRegistry();

    /**
     * Keys are decimal strings because the id goes out, and comes back, as text in the request
     * JSON.
     */
    private final HashMap<String, Object> callbacks = new HashMap<String, Object>();

    /**
     * Starts at 1 and only grows, so no id is handed out twice while the count stays below
     * Integer.MAX_VALUE.
     */
    private int nextId = 1;

    private CallbackRegistry() {
    }

    public static CallbackRegistry getInstance() {
        return instance;
    }

    /**
     * Registers a callback (null is allowed) and returns its id.
     */
    public synchronized int push(Object callback) {
        int id = nextId++;
        callbacks.put(Integer.toString(id), callback);
        return id;
    }

    /** The callback registered under id, or null; it stays registered. */
    public synchronized Object get(String id) {
        return callbacks.get(id);
    }

    /** Removes and returns the callback registered under id, or null. */
    public synchronized Object pop(String id) {
        return callbacks.remove(id);
    }
}
