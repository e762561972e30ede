package com.cyberen.sdk.core.internal.tasks;

/**
 * Outcome of a task: result code 1 is success, 0 failure, with a message and extra information.
 */
public class TaskResult {
	private final Task mTask;
	private final int mResultCode;
	private final String mMessage;
	private final Object mExtraInfo;

	public TaskResult(Task task, int resultCode, String message, Object extraInfo) {
		mTask = task;
		mResultCode = resultCode;
		mMessage = message;
		mExtraInfo = extraInfo;
	}

	public Task getTask() {
		return mTask;
	}

	public boolean isSuccess() {
		// Only code 1 is success; any other value, not just 0, counts as failure.
		return mResultCode == 1;
	}

	public String getMessage() {
		return mMessage;
	}

	public Object getExtraInfo() {
		return mExtraInfo;
	}
}
