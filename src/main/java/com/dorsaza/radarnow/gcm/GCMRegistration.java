/*
 * Obtains, stores and resets the device's push registration token and tells observers when it
 * changes. updateGCMRegId asks Google Play for a token in the background only when none is stored,
 * then saves the result through setGCMRegId, which notifies events(). resetGCMRegId clears the
 * stored value and deletes the instance id on its own queue. It then runs an update, so its
 * promise resolves with the fresh token. startup checks Play services against an activity and
 * records whether warnings can work.
 */
package com.dorsaza.radarnow.gcm;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.dorsaza.lib.Observable;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;

import java.io.IOException;

public class GCMRegistration implements GCMConsts {
    
    /**
     * Observers are notified each time setGCMRegId stores a value, including the unavailable
     * marker.
     */
    protected Observable<GCMRegistration> mObservableEvents = new Observable<GCMRegistration>(this);
    public Observable<GCMRegistration> events() {
        return mObservableEvents;
    }

    /**
     * Set only by startup, so it reads false until startup has run.
     */
    protected boolean isGCMWorking = false;

    /**
     * True only for a real token: an empty value and the GOOGLE_PLAY_UNAVAILABLE marker stored
     * after a failed attempt both count as having no id.
     */
    public boolean hasGCMRegId() {
        String gcmRegId = getGCMRegId();
        return !TextUtils.isEmpty(gcmRegId)
                && !GOOGLE_PLAY_UNAVAILABLE.equals(gcmRegId);
    }
    
    public String getGCMRegId() {
        return SettingsWrapperRadarNow.getGCMRegId();
    }
    
    public Promise<String> resetGCMRegId() {
        MightyLog.i("Alerts: Initiated reset of GCMrid.");
        final Promise<String> returnResult = new Promise<String>();
        
        // Cleared first so that the later update finds the stored id empty and requests a new
        // token instead of returning the old one.
        SettingsWrapperRadarNow.clearGCMRegId();
        // The deletion runs on the registration queue, and the update is chained after it, so the
        // new token is requested only once the old instance id is gone. A failed delete is only
        // logged, and the update still follows.
        mGCMRegistrationQueue
        .run(new OperationQueue.BackgroundRunnable<String>("Update GCMRegId from Google Play") {
            @Override
            public void internalRun() {
                InstanceID instanceId = InstanceID.getInstance(ThisApp.context());
                try {
                    instanceId.deleteInstanceID();
                } catch (IOException e) {
                    e.printStackTrace();
                    MightyLog.i("Alerts: Exception during attempt to get gcmrid.\n%s", e.getMessage());
                }
            }
        })
        .then(new Promise.PromisedRunnable<String>() {
            @Override
            public void run() {
                Promise<String> updatedGCMrid = updateGCMRegId();
                // The caller's promise is chained to the inner update, so it resolves with
                // whatever token that update stores.
                returnResult.chainOf(updatedGCMrid);
            }
        });
        
        return returnResult;
    }

    /**
     * Returns any non-empty stored id unchanged, including the unavailable marker, so that marker
     * is not retried here. Only an empty value leads to a token request. The then-step stores the
     * result and notifies observers even when nothing changed.
     */
    public Promise<String> updateGCMRegId() {
        MightyLog.i("Alerts: Initiated update of GCMrid.");

        return ThisApp.instance()
                .inBackground(
                        new OperationQueue.BackgroundRunnable<String>("Update GCMRegId from Google Play") {
                            @Override
                            public void internalRun() {
                                promise().set(doRegister());
                            }

                            private String doRegister() {
                                String gcmregid = getGCMRegId();

                                if (TextUtils.isEmpty(gcmregid)) {
                                    // Default result when Play services is missing or getToken
                                    // throws, so a failed attempt is stored as the marker rather
                                    // than left empty.
                                    gcmregid = GOOGLE_PLAY_UNAVAILABLE;
                                    if (isGooglePlayAvailable()) {
                                        try {
                                            InstanceID instanceID = InstanceID.getInstance(ThisApp.context());
                                            gcmregid = instanceID.getToken(SENDER_ID,
                                                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            MightyLog.i(
                                                    "Alerts: InstanceID.getToken error: [%s]",
                                                    e.getMessage());
                                        }
                                    }

                                    MightyLog
                                            .i("Alerts: Updated gcmregid = [%s]", gcmregid);
                                }
                                return gcmregid;
                            }
                        })
                .then(new Promise.PromisedRunnable<String>() {
                    @Override
                    public void run() {
                        // Persists the background result, which is then what getGCMRegId returns.
                        setGCMRegId(promise().get());
                    }
                });
    }

    private boolean isGooglePlayAvailable() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ThisApp.context());
        return (resultCode == ConnectionResult.SUCCESS);
    }

    /**
     * Serial queue used by resetGCMRegId for the instance id deletion.
     */
    protected final OperationQueue mGCMRegistrationQueue
            = new OperationQueue().setQueueName("GCM Registration");

    protected void setGCMRegId(String value) {
        SettingsWrapperRadarNow.setGCMRegId(value);
        events().notifyUpdate();
    }

    /**
     * An exception from the check is tracked and then handled like missing services: isGCMWorking
     * becomes false, a toast is shown and the setting is saved as false.
     */
    public void startup(Activity activity) {
        try {
            // Make sure the device has the proper dependencies.
            CheckPlayServicesUI ui = new CheckPlayServicesUI(activity);
            isGCMWorking = ui.checkPlayServices();
        } catch (Exception e) {
            ThisApp.instance().trackException("MG Exception during GCM startup",
                    e);
            isGCMWorking = false;
        }

        if (!isGCMWorking) {
            UIHelper.toast(R.string.msg_gcm_is_not_working);
        }
        // Saved on every startup, whether the check passed or failed.
        SettingsWrapperRadarNow.saveSetting("warningsWillWork",
                isGCMWorking);
    }

}
