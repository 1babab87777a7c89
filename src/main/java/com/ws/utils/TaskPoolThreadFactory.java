/*
 * Names each pool worker thread "TaskPool Worker #n", with n counting up from 1 for each thread
 * this factory creates.
 */
package com.ws.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class TaskPoolThreadFactory implements ThreadFactory {

	@Override
	public Thread newThread(Runnable r) {
		return new Thread (r, "TaskPool Worker #"+ threadCount.getAndIncrement());
	}
	
	/**
	 * AtomicInteger keeps numbers unique when several threads ask the factory for workers at once.
	 */
	private final AtomicInteger threadCount = new AtomicInteger (1);
}
