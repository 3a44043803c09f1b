/*
 * A runnable whose loop sleeps until work is called, then runs handler once for each wake-up.
 */
package com.quavovia.mesh;

public class Worker implements Runnable {
  private String name = "(unnamed)";
  private final Object lock = new Object();
  private boolean isRunning = true, isWaiting = true;

  public Worker() {}

  public Worker(String s) {
    name = s;
  }

  /**
   * Several work calls made before the loop wakes merge into a single handler run, because they
   * only clear one flag.
   */
  public void work() {
    synchronized (lock) {
      isWaiting = false;
      lock.notifyAll();
    }
  }

  /**
   * Clearing the flag and then waking the loop makes it exit without calling handler again.
   */
  public void stop() {
    isRunning = false;
    work();
  }

  public void handler() {}

  @Override
  public void run() {
    while (isRunning) {
      try {
        synchronized (lock) {
          while (isWaiting == true) {
            lock.wait();
          }
          // The flag is set again here so that the next pass waits for a new work call.
          isWaiting = true;
        }
      } catch (InterruptedException ie) {
        ie.printStackTrace();
      }

      if (isRunning) {
        handler();
      }
    }
  }
}
