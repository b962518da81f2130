/*
 * Reposts itself on a main-thread Handler and runs the tick every half second while the running
 * flag is set.
 */
package com.brameria.laguendangstaruniapopuler;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
public class BlinkTimer implements Runnable {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starting a running timer changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes half a second after start, not at once.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // If the tick calls stop(), the repost below still happens, and this check makes that last
        // run do nothing.
        if (running) {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
