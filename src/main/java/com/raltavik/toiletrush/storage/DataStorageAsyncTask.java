/*
 * Base for the background database tasks: it keeps the caller's context and listener, calls
 * beforeDoingAnything on the UI thread before work starts, and lets subclasses read both through
 * the getters.
 */
package com.raltavik.toiletrush.storage;

import android.content.Context;
import android.os.AsyncTask;

public abstract class DataStorageAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private Context mContext;

	private Listener mListener;

	public DataStorageAsyncTask(Context context, Listener listener) {
		mContext = context;
		mListener = listener;
	}
	
	protected Context getContext() {
		return mContext;
	}
	
	protected Listener getListener() {
		return mListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mListener != null) {
			try {
				mListener.beforeDoingAnything();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A no-argument overload that starts the task with an empty parameter array.
	 */
	@SuppressWarnings("unchecked")
	public void execute() {
		super.execute();
	}
}
