/*
 * Part of the Android host stand-in (Robolectric). Robolectric's SystemClock stands still until a
 * test moves it, while the ports wait for printer replies against SystemClock.elapsedRealtime().
 * This thread moves Robolectric's clock along with real time, as a phone's clock runs.
 */
package com.gprinter.stubs;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class RealTimeClock extends Thread {
    private volatile boolean running = true;

    public static RealTimeClock begin() {
        RealTimeClock clock = new RealTimeClock();
        clock.setDaemon(true);
        clock.start();
        return clock;
    }

    @Override
    public void run() {
        long last = System.nanoTime();
        while (running) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
            last = now;
        }
    }

    public void finish() throws InterruptedException {
        running = false;
        join();
    }
}
