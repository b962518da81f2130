/*
 * Hands out increasing ints from one static counter that all callers share.
 */
package com.brameria.laguendangstaruniapopuler;

/**
 * Request codes for PendingIntents: a new one on every call, so no two of them are taken for the
 * same PendingIntent.
 */
public final class NotificationIds {

    private static int lastId;

    public static synchronized int nextId() {
        // Synchronized so that concurrent callers never get the same id; the first call returns 1.
        return ++lastId;
    }
}
