package com.zalralor.factory;

/**
 * Makes the app's named background threads.
 */
public class ThreadFactory {

	public static Thread newThread(Runnable runnable, String name) {
		// The thread is returned unstarted, so callers must call start().
		return new Thread(runnable, name);
	}
}
