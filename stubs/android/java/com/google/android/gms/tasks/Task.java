/*
 * Stand-in for Google Play services' Task: a result that arrives later. Success listeners are
 * called on the main looper once the result is set (at once posted, if it already is). The real
 * one also drops an activity-scoped listener when that activity stops; this one keeps it.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult>
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<OnSuccessListener<? super TResult>> listeners = new ArrayList<>();
	private boolean complete;
	private TResult result;

	Task()
	{
	}

	public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener)
	{
		if (complete)
		{
			deliver(listener);
		}
		else
		{
			listeners.add(listener);
		}
		return this;
	}

	void setResult(TResult result)
	{
		this.result = result;
		complete = true;
		for (OnSuccessListener<? super TResult> listener : listeners)
		{
			deliver(listener);
		}
		listeners.clear();
	}

	private void deliver(final OnSuccessListener<? super TResult> listener)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onSuccess(result);
			}
		});
	}
}
