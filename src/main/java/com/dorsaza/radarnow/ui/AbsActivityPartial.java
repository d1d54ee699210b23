/*
 * Base for UI helpers bound to an activity that present something through show() and track at most
 * one progress dialog. startInderterminateProgress shows a dialog and records it; dismissDialog
 * closes and forgets whatever was last recorded.
 */
package com.dorsaza.radarnow.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;

public abstract class AbsActivityPartial<T extends Activity> {
	private T _activity;
	private Dialog _dialog;

	
	public AbsActivityPartial(T activity) {
		_activity = activity;
	}

	public T activity() {
		return _activity;
	}
	
	public String getString(int res) {
		return activity().getString(res);
	}
	
	protected void startDialog(ProgressDialog dlg) {
		startDialog(dlg, "");
	}
	
	/**
	 * Only records the dialog and logs, without showing it, so callers pass a dialog already on
	 * screen; a second call replaces the reference without closing the earlier dialog.
	 */
	protected void startDialog(ProgressDialog dlg, String suffix) {
		MightyLog.i("ActivityPartial: Showing dialog." + suffix);
		_dialog = dlg;
	}
	
	protected void startInderterminateProgress(int msgId) {
		startInderterminateProgress(Rx.string(msgId));
	}
	
	protected void startInderterminateProgress(String msg) {
		// The final true makes the dialog indeterminate, and its title is the app name.
		ProgressDialog dialog = ProgressDialog.show(activity(), Rx.about().appName(), msg, true);
		startDialog(dialog, " Msg: " + msg);
	}

	protected void dismissDialog() {
		if (_dialog != null) {
			MightyLog.i("ActivityPartial: Hiding dialog.");
			try {
				_dialog.dismiss();
				_dialog.hide();
			} catch (Exception ex) {
				MightyLog.i("ActivityPartial: Error hiding dialog: %s", ex.getMessage());
			} finally {
				// Cleared even when dismissing throws, so a later call does nothing.
				_dialog = null;
			}
		}
	}
	
	public abstract void show();
}
