package com.mivorio.dev663676.app715551;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starting again while running keeps one tick going. */
    public void start() {
        handler.removeCallbacks(repeat);
        handler.post(repeat);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
