/*
 * Wraps AsyncTask and exposes a Promise resolved with the task's result. doInBackground installs
 * the uncaught-exception handler and then delegates to the subclass. onPostExecute runs the
 * subclass hook and resolves the promise in finally, so the promise resolves as success even if
 * the hook throws.
 */
package com.fentavik.lib;

import android.os.AsyncTask;

public abstract class SafeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	protected Promise<Result> mPromise = new Promise<>();

	public Promise<Result> promise()
	{
		return mPromise;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected final Result doInBackground(Params... params)
	{
		MightyUncaughtExceptionHandler.registerUncaughtExceptionHandler();
		return doInBackgroundSafe(params);
    }

	protected abstract Result doInBackgroundSafe(Params... params);

	@Override
	protected final void onPostExecute(Result result)
	{
		try
		{
			super.onPostExecute(result);
			onPostExecuteSafe(result);
		}
		finally
		{
			// AsyncTask does not call onPostExecute for a cancelled task, so this promise is then
			// never resolved.
			mPromise.set(result);
		}
	}

	protected abstract void onPostExecuteSafe(Result result);
}
