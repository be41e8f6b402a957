/*
 * Gives one background thread a work queue. start() creates the thread and its handler once,
 * execute() posts work to it, and stop() lets the queue drain and then ends the thread.
 */
package com.bravevio.apprtc.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

/** Runs the submitted work in order on one thread of its own that has a Looper. */
public class LooperExecutor implements Executor {
  private HandlerThread thread;
  private Handler handler;

  public synchronized void start() {
    // A repeated start() is ignored while the thread runs.
    if (thread == null) {
      thread = new HandlerThread("LooperExecutor");
      thread.start();
      handler = new Handler(thread.getLooper());
    }
  }

  /** The work already queued still runs, then the thread ends; later work is dropped. */
  public synchronized void stop() {
    if (thread != null) {
      thread.quitSafely();
      thread = null;
      handler = null;
    }
  }

  @Override
  public synchronized void execute(Runnable command) {
    // Before start() or after stop(), the work is silently dropped.
    if (handler != null) {
      handler.post(command);
    }
  }
}
