/*
 * Carries everything one crash needs onto an AsyncTask worker: the constructor only stores the
 * payload, the crashed thread and throwable, the context and the earlier handler. doInBackground
 * uses them once, posting first and chaining second.
 */
package com.torvovan;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Posts a crash report in the background, then hands the thread and the throwable on to the
 * handler that was installed before.
 */
public class ServiceDispatchHelper extends AsyncTask<Void, Void, Void> {

	private String payload;
	private Thread thread;
	private Throwable throwable;
	private Context ref;
	private String appIdentifier;
	private Thread.UncaughtExceptionHandler previousHandler;
	private String eventMode;

	public ServiceDispatchHelper(String payload, Thread thread, Throwable throwable, Context parent,
			String appIdentifier, Thread.UncaughtExceptionHandler previousHandler, String eventMode)
	{
		this.payload = payload;
		this.thread = thread;
		this.throwable = throwable;
		this.ref = parent;
		this.appIdentifier = appIdentifier;
		this.previousHandler = previousHandler;
		this.eventMode = eventMode;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Runs to completion before the earlier handler is called, so the relay already holds this
		// report when that handler runs. The tests check this through reportsThen.
		new Dispatcher(ref).dispatchError(payload, appIdentifier, eventMode);
		// Still in the background: after a crash on the main thread its looper no longer runs
		if(previousHandler!=null)
		{
			previousHandler.uncaughtException(thread, throwable);
		}
		return null;
	}

}
