/*
 * Default uncaught-exception handler that logs the error and pushes it to CoreData's error report.
 * It then passes the same thread and throwable to the handler that was installed before it, if
 * there was one.
 */
package com.ws.sdk;

import android.util.Log;

import com.ws.up.frame.CoreData;

final class ExceptionLogHandler implements Thread.UncaughtExceptionHandler {
    final Thread.UncaughtExceptionHandler defaultHandler;

    ExceptionLogHandler(Thread.UncaughtExceptionHandler oldHandler) {
        defaultHandler = oldHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(SdkEntry.TAG, "Thread gets uncaughted exception(thread: " + thread + " ): " + throwable.getLocalizedMessage());
        CoreData.pushErrorReport(throwable);

        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, throwable);
    }
}
