package com.ixlevan.usarock;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped, for example to blink the
 * elapsed time while playback is paused. Starting a running timer changes nothing.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking, unless the timer is already running.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeater, INTERVAL_MS);
        }
    }

    /**
     * Stops ticking. The caller restores whatever the last tick left behind.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
