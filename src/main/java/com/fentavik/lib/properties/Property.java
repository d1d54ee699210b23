/*
 * Holds one observable value that may only be changed on the UI thread. set skips a value equal to
 * the current one, unless force() has armed a one-shot override. It then calls the optional
 * will-change listener, stores the value and notifies each change listener. postSet posts the same
 * work to a handler and returns a latch that is released afterwards.
 */
package com.fentavik.lib.properties;

import android.os.Handler;

import com.fentavik.lib.ThisApp;
import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class Property<T> {

	public interface OnWillChangeProperty<T> {
		/** Called before property is changed.
		 * 
		 * @param newValue - new value of the property which is assigned next
		 */
		boolean onWillChangeToValue(T newValue);
	}

    public interface OnChangedProperty<T> {
		/** Called when property is changed.
		 * 
		 * @param newValue
		 */
		void onNewValue(T newValue);
	}

    /**
     * Because this is a HashSet, adding a listener twice keeps one copy and notification order is
     * unspecified. A listener must not subscribe or unsubscribe on this property from inside
     * onNewValue, because the set is being iterated.
     */
    protected Set<OnChangedProperty<T>> mChangedListener = new HashSet<OnChangedProperty<T>>();
	protected volatile T value;
	/**
	 * Holds the old value only while set is notifying, so listeners can read it there. It is null
	 * at all other times.
	 */
	protected volatile T previousValue;
    protected OnWillChangeProperty<T> mWillChangeListener;
	protected boolean mForseSet = false;
	
    public Property() {}
	public Property(T defaultValue) { value = defaultValue;}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	public T get() {
		return value;
	}
	
	public void set(T newValue) {
		ThreadUtils.shouldBeUIThread();
		// A forced call passes even with an equal value. The flag is cleared by the next call that
		// gets past this check, so force() lasts for exactly one set.
		if (valueEquals(newValue) && !mForseSet)
			return;
		mForseSet = false;
		previousValue = value;
		OnWillChangeProperty<T> willChangeListener = mWillChangeListener;
		if (willChangeListener != null) {
			willChangeListener.onWillChangeToValue(newValue);
		}
		assignValue(newValue);
        for(OnChangedProperty<T> listener : mChangedListener)
            listener.onNewValue(newValue);
		previousValue = null;
	}
	
	public Property<T> force() {
		mForseSet = true;
		return this;
	}

	/**
	 * set runs later on the handler's thread. The latch reaches zero only after set and all its
	 * listeners have finished, so a caller can await it to know the value has landed.
	 */
	public CountDownLatch postSet(final T value) {
		final CountDownLatch latch = new CountDownLatch(1);
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				set(value);
				latch.countDown();
			}
		};
		uiThreadHandler().post(runnable);
		return latch;
	}
	
	protected boolean valueEquals(T newValue) {
		// Compares by identity or by equals on the new value. Null replacing a non-null value
		// counts as a change, and so does any value replacing null.
		return value == newValue || (newValue != null && newValue.equals(value));
	}
	
	protected void assignValue(T newValue) { value = newValue; }
	
	protected Handler uiThreadHandler()
	{
		return ThisApp.handler();
	}

    public void whenWillChange(OnWillChangeProperty<T> onWillChangeListener) {
        ThreadUtils.shouldBeUIThread();
        mWillChangeListener = onWillChangeListener;
    }

    public void whenChanged(OnChangedProperty<T> propertyListener) {
	    whenChanged(propertyListener, false);
    }

    /**
     * With notifyAboutCurrentValue the listener receives the current value at once. Subscribing
     * also arms force(), so the next set notifies even if the value is unchanged.
     */
    public void whenChanged(OnChangedProperty<T> listener, boolean notifyAboutCurrentValue) {
        ThreadUtils.shouldBeUIThread();
        mChangedListener.add(listener);
		if (notifyAboutCurrentValue && listener != null)
		    listener.onNewValue(value);
		// When we subscribe to changes or synchronize, assume force set. 
		force();
	}

    public void unsubscribe(OnChangedProperty<T> listener) {
        ThreadUtils.shouldBeUIThread();
        mChangedListener.remove(listener);
    }

	public T readSetting(String key, T defaultValue) {
		throw new RuntimeException("Read setting is unsupported for " + getClass().getSimpleName());
	}
	
	public void saveSetting(String key, T newValue) {
		throw new RuntimeException("Unsupported value class for property: " + key);
	}
}
