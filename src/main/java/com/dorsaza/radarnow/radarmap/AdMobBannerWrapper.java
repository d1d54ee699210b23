/*
 * Loads and displays an AdMob banner for an activity, recording analytics and banner availability.
 * show() posts a request to the main handler only after the in-app billing request has finished.
 * That request checks the show-banner setting, resumes the view and loads an ad, with the emulator
 * and configured devices marked as test devices. The inner listener records availability, keeps a
 * newly loaded banner hidden for a delay before animating it in, and informs the activity if it
 * implements OnUpdateControlsListener. Callers forward the activity lifecycle through resume,
 * pause and destroy.
 */
package com.dorsaza.radarnow.radarmap;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;

import java.lang.ref.WeakReference;

public class AdMobBannerWrapper {

    private AdView mAdView;
    private ViewGroup mAdsContainer;

    AdListener mAdListener;
    /**
     * Milliseconds that a newly available banner stays hidden before it is animated in.
     */
    private final long mDelayToPreventAccidentalClicks;

    /**
     * Recomputed on each load; true only for the first success after the banner was unavailable.
     */
    protected boolean isJustBecameAvailable = false;
    /**
     * Shared with RNAdListener: set true on load and false on failure. It starts false, so the
     * first load counts as newly available.
     */
    protected boolean isAdMobBannerAvailable = false;
    private Activity mActivity;

    /**
     * Implemented by the host activity to learn when the banner appears or disappears.
     */
    public static interface OnUpdateControlsListener {
        void setBannerAvailable(boolean isAdMobBannerAvailable);
    }

   
    
    public AdMobBannerWrapper(Activity activity,
                              int adViewContainerId,
                              long delayToPreventAccidentalClicks) {
        mActivity = activity;
        mDelayToPreventAccidentalClicks = delayToPreventAccidentalClicks;
        // activity() is typed as Activity, so the Object overload is chosen. Availability is
        // reported only if the activity implements OnUpdateControlsListener.
        mAdListener = new RNAdListener(activity());

        // The container is found by a fixed id, while the AdView comes from the id passed in.
        mAdsContainer = (ViewGroup) activity().findViewById(R.id.adViewContainer);
        mAdView = (AdView) activity.findViewById(adViewContainerId);
        mAdView.setAdListener(mAdListener);
    }
    
    protected Activity activity() {
        return mActivity;
    }

    /**
     * The show-banner setting alone decides whether an ad loads; paid or free status only changes
     * the analytics label.
     */
    protected final Runnable doRequestAndShowBanner = new Runnable() {
        @Override
        public void run() {

            if (!SettingsWrapperRadarNow.isShowAdBanner()) {
                String label = RadarNow.core().upgradeManager().accessLevel().isPaid() ? "Banners opted-out in paid mode" 
                        : "Banners opted-out in free mode";  
                Analytics.trackAction("Advertising", label, label);
            } else {
                String label = RadarNow.core().upgradeManager().accessLevel().isPaid() ? "Show banner in paid mode" 
                        : "Show banner in free mode";  
                Analytics.trackAction("Advertising", label, label);

                MightyLog.i("Starting Admob banner download task");

                resume();

                AdRequest.Builder builder = new AdRequest.Builder();
                builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                // The resource is a comma-separated list, and each entry is added as given; for
                // example, "A,B" adds A and B after the emulator.
                for (String id : Rx.string(R.string.admob_test_devices).split(",")) {
                    builder.addTestDevice(id);
                }
                AdRequest adRequest = builder.build();
                mAdView.loadAd(adRequest);
            }

        }
    };

        
    /**
     * Does nothing until the billing request has finished, and nothing here retries, so a banner
     * loads only if show() is called again later.
     */
    public void show() {
        boolean isIABRequestFinished = RadarNow.core().upgradeManager().isIABRequestFinished();
        if (isIABRequestFinished) {
            ThisApp.handler().post(doRequestAndShowBanner);
        }
    }

    public void resume() {
        view().resume();
    }
    
    public void pause() {
        view().pause();
    }

    /**
     * Removes the listener before destroying the view, so later ad callbacks from this view don't
     * reach RNAdListener.
     */
    public void destroy() {
        mAdsContainer.removeAllViews();
        mAdView.setAdListener(null);
        mAdView.removeAllViews();
        mAdView.destroy();
    }

    public AdView view() {
        return mAdView;
    }
    
    /**
     * Hides the view at once and animates it in after mDelayToPreventAccidentalClicks. For
     * example, with a delay of 2000, the banner becomes visible 2 s after its first load.
     */
    private void preventAccidentalClick() {
        UIHelper.showViewOrInvisible(view(), false);

        MightyLog.i("AdMobView has loaded but it's invisible to prevent accidental clicks...");

        ThisApp.handler().postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    UIHelper.showAnimated(view(), true);
                    MightyLog.i("AdMobView has been displayed.");
                }
            }, mDelayToPreventAccidentalClicks);
    }
    
    

    public class RNAdListener extends AdListener  {

        /**
         * Held weakly so the listener does not keep the activity alive; it holds null when the
         * activity does not implement the interface.
         */
        WeakReference<OnUpdateControlsListener> activityRef;
        
        public RNAdListener(OnUpdateControlsListener activity) {
            activityRef = new WeakReference<OnUpdateControlsListener>(activity);
        }
        
        /**
         * Any argument that is not an OnUpdateControlsListener ends up as a reference to null, so
         * callbacks skip the activity update.
         */
        public RNAdListener(Object activity) {
            this(activity instanceof OnUpdateControlsListener ? (OnUpdateControlsListener)activity : null);
        }

        @Override
        public void onAdLoaded() {
            // Example: on the first load, false becomes true, so the banner is hidden and revealed
            // after the delay; a later refresh, with the flag already true, skips the delay.
            isJustBecameAvailable = !isAdMobBannerAvailable;
            if (isJustBecameAvailable) {
                preventAccidentalClick();
            }

            isAdMobBannerAvailable = true;
            OnUpdateControlsListener activity = activityRef.get();
            if (activity != null) {
                activity.setBannerAvailable(isAdMobBannerAvailable);
            }
            MightyLog.i("RNAdListener: AdMob banner is successfully loaded.");

        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // A failure resets availability, so the next successful load is delayed again.
            isAdMobBannerAvailable = false;
            OnUpdateControlsListener activity = activityRef.get();
            if (activity != null) {
                activity.setBannerAvailable(isAdMobBannerAvailable);
            }
            MightyLog.i("RNAdListener: AdMob banner is not available.");
        }

        @Override
        public void onAdOpened() {
            Analytics.trackAction("Advertising", "Banner clicked - Present screen", "Banner clicked - Present screen");
        }

        @Override
        public void onAdLeftApplication() {
            Analytics.trackAction("Advertising", "Banner clicked - Leave application", "Banner clicked - Leave application");
        }
        @Override
        public void onAdClosed() {
        }
    }
}
