/*
 * Keeps one GoogleApiClient for the fused location API connected while anything needs it, and
 * routes location listener registrations through it. Work that needs a connection goes through
 * runWhenConnected, which queues it in mAfterConnected and connects; onConnected or
 * onConnectionFailed then drains the queue via doWhenConnected. mListeners holds each registered
 * listener with its request, so updates are requested again after every connect. checkIfStayAlive
 * connects or disconnects based on mKeepAlive, mListeners and the queue.
 */
package com.dorsaza.lib;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GooglePlayLocationProviderConnection implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	protected static GooglePlayLocationProviderConnection _instance;

	/**
	 * Creates the shared instance on the first call; its constructor turns keep-alive on, which
	 * starts connecting.
	 */
	public static GooglePlayLocationProviderConnection connection() {
		if (_instance == null) {
			MightyLog.i("NewLocationProviderConnection: created");
			_instance = new GooglePlayLocationProviderConnection();
		}
		return _instance;
	}

	/**
	 * The instance initializer below runs before this body, so mGoogleApiClient already exists
	 * when setKeepAlive reaches connect().
	 */
	public GooglePlayLocationProviderConnection() {
		setKeepAlive(true);
	}

	protected Set<Runnable> mAfterConnected  = new HashSet<Runnable>();
	protected Set<Runnable> mAfterDisconnected  = new HashSet<Runnable>();

	// Handle GooglePlayLocation API
	protected GoogleApiClient mGoogleApiClient;
	protected Timing connectionTiming;

	// Registered location listeners with their requests
	protected Map<LocationListener, LocationRequest> mListeners = new HashMap<LocationListener, LocationRequest>();

	// Registrations still waiting in mAfterConnected, by listener
	private Map<LocationListener, Runnable> mPendingListeners = new HashMap<LocationListener, Runnable>();

	private boolean mKeepAlive;

	public void setKeepAlive(boolean value) {
		mKeepAlive = value;
		checkIfStayAlive();
	}


	{
		mGoogleApiClient = new GoogleApiClient.Builder(ThisApp.context())
			.addApi(LocationServices.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();
	}

	/**
	 * When connected, the runnable runs at once on the caller's thread; otherwise it waits in a
	 * set, so the same Runnable queued twice runs once.
	 */
	public GooglePlayLocationProviderConnection runWhenConnected(Runnable runnable) {
		if (!mGoogleApiClient.isConnected()) {
			mAfterConnected.add(runnable);
			connect();
		} else {
			runnable.run();
		}
		return this;
	}

	public boolean isConnected() {
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	public Location getLastLocation() {
		return !isConnected() ? null : LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
	}

	public void registerListener(final LocationRequest request, final LocationListener listener) {
		Runnable registration = new Runnable() {
			@Override
			public void run() {
				// The identity check leaves a newer queued registration for the same listener in
				// place.
				if (mPendingListeners.get(listener) == this)
					mPendingListeners.remove(listener);
				// After a failed connect this runs unconnected: no updates are requested, but the
				// listener is recorded so doWhenConnected requests them on a later connect.
				if (mGoogleApiClient.isConnected())
					LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, listener);
				mListeners.put(listener, request);
			}
		};
		// Registering a listener again before connecting drops its older queued registration, so
		// only the latest request applies.
		Runnable previous = mPendingListeners.put(listener, registration);
		if (previous != null)
			mAfterConnected.remove(previous);
		runWhenConnected(registration);
	}

	public void unregisterListener(LocationListener listener) {
		try {
			// Any exception here is ignored so the queued and recorded entries below are still
			// cleared.
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, listener);
		} catch (Exception ignore) {}
		Runnable pending = mPendingListeners.remove(listener);
		if (pending != null)
			mAfterConnected.remove(pending);
		mListeners.remove(listener);

		checkIfStayAlive();
	}

	/**
	 * Each failure path calls onConnectionFailed(null) so queued runnables still run rather than
	 * wait for a connection.
	 */
	protected void connect() {
		connectionTiming = new Timing();
		try {
			MightyLog.i("NewLocationProviderConnection: connecting...");
			mGoogleApiClient.connect();
		} catch (NoClassDefFoundError e) {
			MightyLog.i("ERROR (Initializer): Could not initialize NewLocationClient: " + e);
			onConnectionFailed(null);
		} catch (ExceptionInInitializerError e) {
			MightyLog.i("ERROR (Initializer): Could not initialize NewLocationClient: " + e);
			onConnectionFailed(null);
		} catch (Exception e) {
			MightyLog.i("ERROR: Could not initialize NewLocationClient: " + e);
			onConnectionFailed(null);
		}
	}

	// Stops all listeners and disconnects the client.
	protected void disconnect() {
		MightyLog.i("NewLocationProviderConnection: disconnecting... Listeners: [" + mListeners + "]");
		// Listeners go first so their updates are removed while the client is still connected.
		removeAllListeners();
		mGoogleApiClient.disconnect();
	}

	protected void removeAllListeners() {
		try {
			// Iterates over a copy because unregisterListener removes from mListeners; an
			// exception ends the loop for the remaining listeners.
			for (LocationListener listener : new HashSet<LocationListener>(mListeners.keySet())) {

				if (listener instanceof LocationProvider.NewLocationProvider) {
					LocationProvider.NewLocationProvider p = (LocationProvider.NewLocationProvider) listener;
					p.onStop();
				} else {
					unregisterListener(listener);
				}

				MightyLog.i("NewLocationProviderConnection: Unregistered location listener: " + listener);
			}
		} catch (Exception e) {
			MightyLog.i("LocationProvider.internalOnStop: " + e.toString());
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////
	//				GooglePlayLocationClient functionality
	/////////////////////////////////////////////////////////////////////////////////////

	protected void doWhenConnected() {
		if (isConnected()) {
			// Re-Register listeners if any
			for (LocationListener listener : mListeners.keySet()) {
				LocationRequest request = mListeners.get(listener);
				LocationServices.FusedLocationApi
					.requestLocationUpdates(mGoogleApiClient, request, listener);
			}
		}

		// Run all wanting-to-be-launched-when-connected runnables
		for (Runnable r : new HashSet<Runnable>(mAfterConnected)) {
			r.run();
			mAfterConnected.remove(r);
		}
	}

	protected void checkIfStayAlive() {
		// Example: keep-alive off, no listeners and an empty queue give false, so a connected
		// client is disconnected.
		boolean lStayAlive = mKeepAlive || mListeners.size() > 0 || mAfterConnected.size() > 0;
		if (lStayAlive && ! mGoogleApiClient.isConnected())
			connect();
		if (! lStayAlive && mGoogleApiClient.isConnected())
			disconnect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		MightyLog.i("NewLocationProviderConnection connected in " + connectionTiming);
		doWhenConnected();

		// Rechecked after the queue drains, so a connection that is no longer needed closes right
		// away.
		checkIfStayAlive();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		MightyLog.i("NewLocationProviderConnection SUSPENDED: " + cause);
		// Reconnects if the connection is still wanted and the client reports that it is not
		// connected.
		checkIfStayAlive();
	}

	/**
	 * result is null when this is called from connect().
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		MightyLog.i("ERROR: NewLocationProviderConnection not connected in " + connectionTiming);
		doWhenConnected();
	}

}
