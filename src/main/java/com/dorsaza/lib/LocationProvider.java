/*
 * Delivers location fixes to a caller's listener, filtering them by accuracy and bounding each run
 * by a timeout. A start stops any earlier run and clears per-run state. When auto-stop is on it
 * then posts the timeout runnable on the app handler; in every case it shows a waiting toast and
 * pushes getLastLocation's result straight to the caller. Fixes then pass through
 * LocationListenerWithAccuracy, which forwards those under the target accuracy and keeps the best
 * coarser one. At timeout that kept fix is delivered, or a RadarNowLocationListener is told the
 * location is unavailable, and the run stops. NewLocationProvider supplies fixes from the Play
 * services fused client, and static debug fields can rewrite coordinates.
 */
package com.dorsaza.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.fentavik.lib.MemoryAllocation;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.consts.ClientConsts;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.util.appcontext.App;

public abstract class LocationProvider implements ClientConsts {
    /**
     * When set, overrideLocation copies this fix's latitude and longitude into every location it
     * is given, ahead of the settings-based override.
     */
    public static Location mDebugAbsoluteLocation;
    /**
     * Offsets added to the coordinates parsed from the debug override setting; they are not
     * applied to the absolute debug location.
     */
    public static double mDebugDeltaLat, mDebugDeltaLng;
    /**
     * Used as the lifecycle owner for the last-location task listeners, as the host for the
     * settings dialog and to reach the radar map's find-me indicator; may be null.
     */
    protected Activity mActivity;
    protected boolean mIsStarted = false;
    /**
     * When true, status toasts are suppressed.
     */
    public boolean mIsSilent = false;
    public boolean mIgnoreLocationChangesWhenDriverSimulation = false;
    // for location listener with accuracy
    public float mAccuracy = 3000;
    /**
     * Delay before onTimeout runs; the constructor replaces this default with the value from
     * settings.
     */
    public long mLocationTimeoutMs = 15000;

    /**
     * When true, each start schedules the timeout; when false, a run lasts until onStop is called.
     */
    public boolean mIsAutoStop = true;
    public boolean mIsTimeout = true;
    /**
     * Set by onStartOneTime and cleared at the timeout.
     */
    public boolean mIsOneTime = false;
    /** Whether this run has passed a fix on to the listener; read at the timeout. */
    protected boolean mHasLocation = false;

    /**
     * Preferred update interval for the fused request; the fastest interval is fixed at one
     * second.
     */
    public long mLocationServiceIntervalMs = 10000;
    public long mLocationServiceDistanceMeters = 50;

    /**
     * Wraps the caller's listener; fixes from subclasses go through it so the accuracy filter and
     * the kept fix apply.
     */
    protected LocationListenerWithAccuracy mListener;

    /**
     * May return null; on start its result goes to the caller's listener without accuracy
     * filtering.
     */
    public abstract Location getLastLocation();

    public abstract boolean isAvailable();

    /**
     * Registers this provider with the memory tracker under the label "Location", then loads the
     * timeout from settings.
     */
    public LocationProvider(LocationListener listener) {
        mListener = new LocationListenerWithAccuracy(listener);
        MemoryAllocation.tracker().add(this, "Location");

        mLocationTimeoutMs = SettingsWrapperRadarNow.getLocationTimeout();
    }

    public Activity activity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    public void onStatusMessage(int stringId) {
        if (mIsSilent)
            return;
        UIHelper.toast(stringId, Toast.LENGTH_SHORT);
    }

    public void onShowWaitingForLocation() {
        onStatusMessage(R.string.msg_waiting_for_location);
    }

    /**
     * internalOnStart begins with onStop, which clears mIsStarted, so the flag can only be set
     * after it returns.
     */
    public final void onStart() {
        internalOnStart();
        mIsStarted = true;
    }

    /**
     * The one-time flag is set before starting, so this run's fixes keep coming until the timeout.
     */
    public final void onStartOneTime() {
        mIsOneTime = true;
        internalOnStart();
        mIsStarted = true;
    }

    protected void internalOnStart() {
        // Stopping first removes any pending timeout and, in subclasses, earlier update requests,
        // so a restart does not leave two timeouts queued for one provider.
        onStop();
        // Reset per-run state so a fix or kept fix from the previous run neither suppresses nor
        // feeds this run's timeout.
        mHasLocation = false;
        mListener.mInaccurateLocation = null;
        if (mIsAutoStop) {
            MightyLog.i("Started waiting for location with timeout.");

            registerTimeoutHandler();
        } else
            MightyLog.i("Started waiting for location without timeout.");

        onShowWaitingForLocation();

        // Forced delivery skips the accuracy check and does not set mHasLocation, so the timeout
        // still runs its fallback; for NewLocationProvider the value passed here is null because
        // its last fix arrives later through the filter.
        mListener.onLocationChangedForced(getLastLocation());
    }

    /**
     * Final so the started flag is always cleared; subclasses hook internalOnStop instead.
     */
    public final void onStop() {
        internalOnStop();
        mIsStarted = false;
    }

    public void internalOnStop() {
        // Removing a runnable that is not queued does nothing, so stopping an idle provider only
        // logs.
        unregisterTimeoutHandler();
    }

    protected boolean isAutoStop() {
        return true;
    }

    protected float targetAccuracy() {
        return mAccuracy;
    }

    protected void registerTimeoutHandler() {
        // Posting the same runnable instance each time lets unregisterTimeoutHandler remove it by
        // identity.
        long timeout = mLocationTimeoutMs;
        ThisApp.handler().postDelayed(_timeoutRunnable, timeout);
        MightyLog.i(String.format("LocationProvider.registerTimeoutHandler  Location timeout %d", timeout));
    }

    protected void unregisterTimeoutHandler() {
        ThisApp.handler().removeCallbacks(_timeoutRunnable);
        MightyLog.i(String.format("LocationProvider.unregisterTimeoutHandler: %s", toString()));
    }

    /**
     * One instance per provider; removeCallbacks matches this exact object, so it must stay the
     * same between posting and removal.
     */
    protected Runnable _timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    /**
     * A run that got no fix delivers the best inaccurate fix it kept, or else reports the location
     * as unavailable. Either way the one-time flag is cleared and the run stops.
     */
    protected void onTimeout() {
        MightyLog.i(String.format("LocationProvider: Timeout waiting for location: %s.", toString()));

        LocationListener originalLocationListener = mListener.mOriginalListener;
        Location inaccurateLocation = mListener.mInaccurateLocation;
        // Cleared first so the kept fix is not reused by a later run.
        mListener.mInaccurateLocation = null;
        // Example with target 3000 m: a run that only saw a 4500 m fix delivers that fix now; a
        // run that saw no fix calls onLocationUnavailable; a run that already forwarded a fix
        // delivers nothing more.
        if (!mHasLocation && inaccurateLocation != null) {
            mHasLocation = true;
            originalLocationListener.onLocationChanged(inaccurateLocation);
        } else if (!mHasLocation && originalLocationListener instanceof RadarNowLocationListener) {
            ((RadarNowLocationListener) originalLocationListener).onLocationUnavailable();
        }
        mIsOneTime = false;

        // Stopping removes fused updates and, for a RadarNowLocationListener, reports
        // onProviderStop.
        onStop();
    }

    /**
     * Rewrites the given location in place and returns whether an override was applied; the
     * absolute debug location takes precedence over the setting.
     */
    public static boolean overrideLocation(Location location) {
        if (mDebugAbsoluteLocation != null) {
            location.setLatitude(mDebugAbsoluteLocation.getLatitude());
            location.setLongitude(mDebugAbsoluteLocation.getLongitude());

            return true;
        }

        try {
            String debugOverrideLocation = SettingsWrapperRadarNow.debugOverrideLocation();
            // An empty or missing setting means no override.
            boolean softDebugLocationOverride = !TextUtils.isEmpty(debugOverrideLocation);
            if (softDebugLocationOverride) {
                MightyLog.i("Overriding location: [%s] + [%s];[%s]", debugOverrideLocation, mDebugDeltaLat, mDebugDeltaLng);

                // The setting holds latitude and longitude separated by a semicolon; both are
                // parsed before either is written, so a parse failure or a missing part leaves the
                // location unchanged and falls through to return false. Example: text "10.5;20.25"
                // with deltas 0.1 and -0.05 gives 10.6, 20.2.
                String[] latlng = TextUtils.split(debugOverrideLocation, ";");
                double lat = Double.parseDouble(latlng[0]);
                double lng = Double.parseDouble(latlng[1]);
                location.setLatitude(lat + mDebugDeltaLat);
                location.setLongitude(lng + mDebugDeltaLng);

                // Overridden fixes with very coarse accuracy are treated as exact
                if(location.hasAccuracy() && location.getAccuracy() >= 3000)
                    location.setAccuracy(0);

                return softDebugLocationOverride;
            }
        } catch (Exception e) {

        }

        return false;
    }

    public void onCreate() {

    }

    /**
     * Location source backed by the Play services fused provider; whether it works depends on Play
     * services being present at runtime.
     */
    public static class NewLocationProvider extends LocationProvider {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        private FusedLocationProviderClient mFusedLocationClient;
        private LocationRequest mLocationRequest;
        /**
         * Each fix in a batch goes through the accuracy filter in order; unlike the last known
         * location, these fixes are not passed through overrideLocation.
         */
        private LocationCallback mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null || locationResult.getLocations() == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    mListener.onLocationChanged(location);
                }
            }
        };

        public NewLocationProvider(LocationListener listener) {
            super(listener);
            // The client is bound to the application context rather than the activity.
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(App.context());
        }

        @Override
        public boolean isAvailable() {
            // True only when Play services reports SUCCESS and the client exists; a
            // NoClassDefFoundError, raised when the Play services classes are absent at runtime,
            // or any other exception yields false.
            boolean connectedToService = false;
            try {
                boolean result = (googleApiAvailability.isGooglePlayServicesAvailable(App.context()) == ConnectionResult.SUCCESS);
                connectedToService = result && mFusedLocationClient != null;
                MightyLog.i("NewLocationProvider: Google Services: " + result + ", " + connectedToService);

                return result && connectedToService;

            } catch (NoClassDefFoundError e) {
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        public Location getLastLocation() {
            // Always returns null: without fine location permission nothing is requested, and with
            // it the last fix goes later to the success listener, is overridden and then sent
            // through the accuracy filter. The task listeners are scoped to activity(), so they
            // are dropped when that activity stops.
            if (ActivityCompat.checkSelfPermission(App.context(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {

                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(activity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                MightyLog.d("NewLocationProvider:  Got last known location.");
                                if (location != null) {
                                    MightyLog.i("NewLocationProvider: getLastLocation . Lat: %f  Long: %f ", location.getLatitude(),location.getLongitude());
                                    overrideLocation(location);
                                    mListener.onLocationChanged(location);
                                }
                            }
                        }).
                addOnFailureListener(activity(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        MightyLog.i("NewLocationProvider: Location not available.");
                    }
                });
            } else {
                MightyLog.i("NewLocationProvider: Location permission not available.");
                return null;
            }

            // The result is delivered asynchronously to the listener
            return null;
        }

        @Override
        public void internalOnStart() {
            super.internalOnStart();

            // A new request is built on each start from the current interval field, so a changed
            // mLocationServiceIntervalMs takes effect on the next start; it does not wait for an
            // accurate first fix.
            mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, mLocationServiceIntervalMs).setWaitForAccurateLocation(false).setMinUpdateIntervalMillis(1000).build();
            if (ActivityCompat.checkSelfPermission(App.context(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                // With a null looper the callback runs on the calling thread's looper, so this
                // must be called from a thread that has one.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);

                LocationListener originalLocationListener = mListener.mOriginalListener;
                // Because internalOnStart begins with onStop, a RadarNowLocationListener sees
                // onProviderStop before each onProviderStart; without permission it gets only the
                // stop.
                if (originalLocationListener instanceof RadarNowLocationListener) {
                    ((RadarNowLocationListener) originalLocationListener).onProviderStart();
                }
                MightyLog.i("NewLocationProvider: started listening.");

            } else {
                MightyLog.i("NewLocationProvider: Location permission not available.");
            }
        }

        @Override
        public void internalOnStop() {
            super.internalOnStop();

            // Called on every stop, including the one that opens each start, whether or not
            // updates were requested.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);

            LocationListener originalLocationListener = mListener.mOriginalListener;
            if (originalLocationListener instanceof RadarNowLocationListener) {
                ((RadarNowLocationListener) originalLocationListener).onProviderStop();
            }
            MightyLog.i("NewLocationProvider: stopped listening.");
        }

        /**
         * Without an activity it returns true unchecked, since no dialog could be shown.
         * Otherwise, when neither GPS nor network location is on, it asks the user to open
         * settings and returns false whatever the answer.
         */
        public boolean checkIfLocationServicesEnabled() {
            boolean result = activity() == null || isAnyLocationProviderEnabled();
            if (!result)
                buildAlertMessageNoGps();
            return result;
        }

        public static LocationManager locationManager() {
            return (LocationManager) App.context().getSystemService(Context.LOCATION_SERVICE);
        }

        private boolean isAnyLocationProviderEnabled() {
            boolean gps_enabled = locationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = locationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Either provider is enough; no other provider is checked.
            return gps_enabled || network_enabled;
        }

        /**
         * Yes opens the system location settings screen, and if starting it throws, a message is
         * shown instead; No only logs.
         */
        private void buildAlertMessageNoGps() {
            MightyLog.i("[Dialog] Location services are disabled. Enable?");

            if (activity() == null)
                return;

            UIHelper.showYesNoQuestion(activity(), R.string.msg_gps_disabled, R.string.app_name, new Runnable() {
                        public void run() {
                            MightyLog.i("[Dialog] Yes, please.");
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            try {
                                activity().startActivity(intent);
                            } catch (Exception e) {
                                UIHelper.showMessage(activity(), Rx.string(R.string.msg_unable_to_open_gps_settings), Rx.about().appName(), null);
                            }
                        }
                    }, new Runnable() {
                        public void run() {
                            MightyLog.i("[Dialog] No, location is unavailable.");
                        }
                    }
            );
        }
    }

    /**
     * Optional extra callbacks, found by an instanceof check on the caller's listener:
     * onLocationUnavailable at a timeout with no fix, onProviderStart after updates are requested
     * and onProviderStop on each stop.
     */
    public interface RadarNowLocationListener {
        public void onLocationUnavailable();

        public void onProviderStart();

        public void onProviderStop();
    }

    /**
     * Inner class, so it reads the enclosing provider's targetAccuracy, activity and mHasLocation.
     */
    public class LocationListenerWithAccuracy implements LocationListener {
        private final LocationListener mOriginalListener;
        protected Location mInaccurateLocation;

        public LocationListenerWithAccuracy(LocationListener originalListener) {
            mOriginalListener = originalListener;
        }

        /**
         * Passes the value on unchanged, null included, without the accuracy check and without
         * marking the run as having a fix.
         */
        public void onLocationChangedForced(Location location) {
            mOriginalListener.onLocationChanged(location);
        }

        /**
         * The location must not be null, since its accuracy is read first; the comparison is
         * strict, so a fix exactly at the target accuracy counts as inaccurate.
         */
        @Override
        public void onLocationChanged(Location location) {
            // Accurate enough (or unknown accuracy): pass on; otherwise keep the best inaccurate fix so far
            if (!location.hasAccuracy() || location.getAccuracy() < targetAccuracy()) {
                // On the radar map the find-me indicator is hidden two seconds after an accepted
                // fix; new Handler() binds to the calling thread's looper.
                if (activity() instanceof RadarMapActivity) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ((RadarMapActivity) activity()).findMeUI.showFindmeStatusIndicator(false);
                        }
                    }, 2000);
                }
                MightyLog.i("NewLocationProvider:Accuracy: accepting new location. Lat: %f  Long: %f ", location.getLatitude(),location.getLongitude());
                // Marks the run so the timeout delivers no fallback and skips
                // onLocationUnavailable.
                mHasLocation = true;
                mOriginalListener.onLocationChanged(location);
            } else {
                // Example with target 3000 m: a 4500 m fix is kept when nothing is stored, a later
                // 3500 m fix replaces it, and a 5000 m fix after that leaves it as is.
                boolean noStorageLocation = mInaccurateLocation == null;
                boolean betterThenStorageLocation =  mInaccurateLocation != null && mInaccurateLocation.hasAccuracy() && location.hasAccuracy() &&  location.getAccuracy() < mInaccurateLocation.getAccuracy();
                boolean hasAccuracyUnlikeStorage = mInaccurateLocation != null && !mInaccurateLocation.hasAccuracy() && location.hasAccuracy();
                if (noStorageLocation || betterThenStorageLocation || hasAccuracyUnlikeStorage) {
                    mInaccurateLocation = location;

                    MightyLog.i("NewLocationProvider:Unacceptable accuracy: " + location.getAccuracy() + ", but better then existing.");
                } else
                    MightyLog.i("NewLocationProvider:Unacceptable accuracy: " + location.getAccuracy() + ", and worse then existing. ");
            }
        }
    }
}
