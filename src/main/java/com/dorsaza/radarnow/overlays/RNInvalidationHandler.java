/*
 * A Handler that turns a message with code 0 into postInvalidate on the view given to setView;
 * other codes, and any message arriving before a view is set, are dropped.
 */
package com.dorsaza.radarnow.overlays;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class RNInvalidationHandler extends Handler {
	private View mView;
	
	public RNInvalidationHandler() {
		
	}

	private RNInvalidationHandler(View mView) {
		this.mView = mView;
	}
	
	public void setView(View mView) {
		this.mView = mView;
	}	
	
	@Override
	public void handleMessage(Message msg) {
		if (mView == null) {
			return;
		}
		
		if (msg.what == 0) {
			mView.postInvalidate();
		}
	}
}
