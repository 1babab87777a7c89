/*
 * Runs tasks on the Android main thread. init, called once on the main thread, creates a Handler
 * bound to that thread's looper. runOnMainThread runs the task at once when already on the main
 * thread. From any other thread it posts a PostedTask wrapper and blocks on the task's monitor
 * until the wrapper notifies it after the run.
 */
package com.ws.commons.util;

import android.os.Handler;
import android.os.Looper;

public class MainThread
{
  private static final String TAG = MainThread.class.getSimpleName();

  private static Handler handler = null;

  /**
   * Must be called before {@link #runOnMainThread(Runnable task)}.
   */
  public static void init()
  {
    if (handler == null)
    {
      // new Handler() binds to the calling thread's looper, hence this check.
      if (Looper.getMainLooper().equals(Looper.myLooper()))
        handler = new Handler();
      else
        throw new RuntimeException("should be called int main thread!");
    }
  }

  public static void runOnMainThread(Runnable task)
  {
    if (Looper.getMainLooper().equals(Looper.myLooper()))
      task.run();
    else
      synchronized (task)
      {
        // Posting while holding the monitor means the main thread cannot reach notify until wait
        // releases it, so the wakeup cannot be missed.
        handler.post(new PostedTask(task));
        try
        {
          task.wait();
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
          // Restores the interrupt flag; the caller then returns without knowing whether the task
          // has finished.
          Thread.currentThread().interrupt();
        }
      }
  }

  public static Handler getHandler() { return handler; }

  public static class PostedTask implements Runnable
  {
    private Runnable task = null;

    public PostedTask(Runnable task)
    {
      this.task = task;
    }

    @Override
    public void run()
    {
      task.run();
      // wake the thread waiting on the task
      synchronized (task)
      {
        task.notify();
      }
    }
  }
}
