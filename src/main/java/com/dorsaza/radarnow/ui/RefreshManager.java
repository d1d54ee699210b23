/*
 * Broadcasts a refresh signal from one shared instance to every registered listener.
 */
package com.dorsaza.radarnow.ui;

import java.util.HashSet;
import java.util.Set;

public class RefreshManager {

	protected static RefreshManager mInstance = new RefreshManager();
	/**
	 * Because this is a HashSet, a listener added twice is still called once, and call order is
	 * unspecified.
	 */
	protected Set<OnRefreshListener> mListeners = new HashSet<>();
	
	public static RefreshManager instance() {
		return mInstance;
	}
	
	public void refresh() {
		for (OnRefreshListener listener : mListeners) {
			listener.onRefresh();
		}
	}
	
	public void addRefreshListener(OnRefreshListener listener) {
		mListeners.add(listener);
	}
	
	public void removeRefreshListener(OnRefreshListener listener) {
		mListeners.remove(listener);
	}
	
	public static interface OnRefreshListener {
		void onRefresh();
	}
	
	public static abstract class RefreshListener implements OnRefreshListener {
		
		/**
		 * Subclasses register themselves on construction and stay registered until
		 * removeRefreshListener is called.
		 */
		public RefreshListener() {
			instance().addRefreshListener(this);
		}
		
	}
}
