/*
 * Holds the Activity it is bound to and offers empty onResume and onPause hooks for subclasses.
 */
package com.dorsaza.lib;

import android.app.Activity;

public class SimpleLocationListener2<T extends Activity> {
	protected T _activity;

	public SimpleLocationListener2(T activity) {
		_activity = activity;
	}

	public T activity() {
		return _activity;
	}

	public void onResume() { /* override */ }

	public void onPause() { /* override */ }
}
