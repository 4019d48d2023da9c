/*
 * Stand-in for Google Play services' TaskCompletionSource: makes a Task and sets its result (the
 * stand-in FusedLocationProviderClient uses it).
 */
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult>
{
	private final Task<TResult> task = new Task<>();

	public Task<TResult> getTask()
	{
		return task;
	}

	public void setResult(TResult result)
	{
		task.setResult(result);
	}
}
