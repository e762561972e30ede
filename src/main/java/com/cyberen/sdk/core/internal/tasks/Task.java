package com.cyberen.sdk.core.internal.tasks;

/**
 * A unit of work whose result is routed by its request code.
 */
public interface Task {
	/**
	 * Lets one listener tell apart the results of different tasks.
	 */
	int getRequestCode();
}
