/*
 * Body of the thread that serves TaskQueue's sequence queue. It creates TaskQueue.sequenceQueue,
 * publishes TaskQueue.initialized under TaskQueue.lock so that waiting callers can proceed, then
 * calls runNext forever. Any Throwable from one task is logged and reported, and the loop
 * continues with the next.
 */
package com.ws.utils;

import android.util.Log;

import com.ws.up.frame.CoreData;

final class SequenceLoop implements Runnable {

	@Override
	public void run() {
		
	    TaskQueue.sequenceQueue = new TaskQueue.SequenceQueue ();
	    
    	// Sets initialized and wakes threads waiting on TaskQueue.lock only after sequenceQueue
    	// has been assigned.
    	synchronized (TaskQueue.lock) {
    		TaskQueue.initialized = true;
    		Log.i(TaskQueue.LOG_TAG, "Thread init complete!");
    		TaskQueue.lock.notifyAll ();
    	}
	    
	    // Never exits, so the thread running this loop stays alive for the life of the process.
	    while (true) {
	    	
	    	try {
	    		TaskQueue.sequenceQueue.runNext ();
	    	} catch (Throwable th) {
	    		Log.e(TaskQueue.LOG_TAG, "SeqLoop execute failed with exception("+ String.valueOf(th.getClass()) +"): "+ th.getLocalizedMessage());
	    		CoreData.pushErrorReport (th);
	    	}
	    }	    
	}
}
