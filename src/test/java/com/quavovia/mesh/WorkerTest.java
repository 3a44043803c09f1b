/*
 * Checks that calling work() while handler() is still running brings exactly one more run. The
 * first run blocks on a latch while two signals arrive, and the run count must end at 2.
 */
package com.quavovia.mesh;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class WorkerTest {
    @Test
    public void workSignalledDuringAHandlerRunGetsAnotherPass() throws Exception {
        final CountDownLatch inHandler = new CountDownLatch(1), release = new CountDownLatch(1), second = new CountDownLatch(1);
        final AtomicInteger runs = new AtomicInteger();
        Worker w = new Worker("test") {
            @Override
            public void handler() {
                if (runs.incrementAndGet() == 1) {
                    inHandler.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                } else {
                    second.countDown();
                }
            }
        };
        new Thread(w).start();
        w.work();
        // Waits until the first run is parked inside handler, so both signals below land mid-run.
        inHandler.await(5, TimeUnit.SECONDS);
        w.work();
        w.work();
        release.countDown();
        second.await(5, TimeUnit.SECONDS);
        w.stop();
        assertEquals(2, runs.get());
    }
}
