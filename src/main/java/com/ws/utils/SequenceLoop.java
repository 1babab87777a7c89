package com.ws.utils;

import android.util.Log;

import com.ws.up.frame.CoreData;

final class SequenceLoop implements Runnable {

	@Override
	public void run() {
		
	    TaskPool2.sequenceQueue = new TaskPool2.SequenceQueue ();
	    
    	// Sets initialized and wakes threads waiting on TaskPool2.lock only after sequenceQueue
    	// has been assigned.
    	synchronized (TaskPool2.lock) {
    		TaskPool2.initialized = true;
    		Log.i(TaskPool2.LOG_TAG, "Thread init complete!");
    		TaskPool2.lock.notifyAll ();
    	}
	    
	    while (true) {
	    	
	    	// Catching Throwable keeps this loop alive after any failing task.
	    	try {
	    		TaskPool2.sequenceQueue.runNext ();
	    	} catch (Throwable th) {
	    		Log.e(TaskPool2.LOG_TAG, "SeqLoop execute failed with exception("+ String.valueOf(th.getClass()) +"): "+ th.getLocalizedMessage());
	    		CoreData.pushErrorReport (th);
	    	}
	    }	    
	}
}
