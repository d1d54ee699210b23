/*
 * Runs the startup sequence of the radar map screen. onResume decides whether a splash cover is
 * needed: on first run, or when more than six hours have passed since it was last hidden. If so,
 * it inflates and attaches the cover and waits for its first layout before calling
 * onAfterSplashDisplayed. That call checks for error reports, then either schedules help or
 * what's-new screens or goes on to choose a startup location, position the map and start
 * registration. A runnable then polls every 250 ms until the splash may be hidden, ending in
 * finishStartup. A watchdog on a static handler offers a restart if the splash is still visible
 * after 5 or 30 seconds, and static helpers show an auto-hiding paid-status badge.
 */
package com.dorsaza.radarnow.radarmap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.fentavik.lib.BitmapWrapper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyUncaughtExceptionHandler;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;
import com.dorsaza.lib.LocationHelper;
import com.dorsaza.lib.SimpleLocationListener;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.HelpActivity;
import com.dorsaza.radarnow.activities.MarketingActivity;
import com.dorsaza.radarnow.activities.StartupActivity;
import com.dorsaza.radarnow.alerts.WarningRecord;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.consts.ClientConsts;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.overlays.RNMapView;
import com.dorsaza.radarnow.overlays.RNOverlayManager;
import com.dorsaza.radarnow.ui.DebugHelper;
import com.dorsaza.radarnow.ui.FavoritesUI;
import com.dorsaza.radarnow.ui.RegistrationUI;
import com.dorsaza.radarnow.util.appcontext.App;

public class StartupManager {

    /**
     * Holds the footer bitmap with the version text drawn on it; it is filled only when
     * prepareVersionBitmap runs past its guard, and is recycled when the splash is detached.
     */
    private Bitmap _versionBitmap = null;
    private View mSplashView;
    private RadarMapActivity _activity;

    /**
     * Started when the splash is hidden; null means the next onResume shows the splash, and
     * isSplashView compares its age with STARTUP_INTERVAL.
     */
    protected Timing lastStartupTiming;

    private StartupRegistrationUI mRegistrationUI;
    /**
     * Set to true by the registration success callback below.
     */
    private boolean mSuccessfullyRegistered = false;

    /**
     * 6 * 3600 * 1000 = 21,600,000 ms, which fits in an int before widening to long.
     */
    protected static final long STARTUP_INTERVAL = 6 * 3600 * 1000; // == 6 hours.

    public StartupManager(RadarMapActivity activity) {
        _activity = activity;
        mRegistrationUI = new StartupRegistrationUI(_activity);

        // The field is static, so each new manager replaces the watchdog runnable, and the shared
        // handler runs whichever one was assigned last.
        splashTrackRunnable = new Runnable() {
            @Override
            public void run() {
                boolean splashScreenStuck = isSplashScreenVisible();
                if (splashScreenStuck) {
                    MightyLog.d("Splash screen is stuck, restarting activity.");
                    UIHelper.showYesNoQuestion(activity(),
                            activity().getString(R.string.something_bad),
                            activity().getString(R.string.app_name),
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The "try again" branch finishes this activity and starts
                                    // StartupActivity with transitions overridden to 0, so the
                                    // restart shows no animation.
                                    Intent intent = new Intent(activity(), StartupActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    activity().overridePendingTransition(0, 0);
                                    activity().finish();
                                    activity().overridePendingTransition(0, 0);
                                    activity().startActivity(intent);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    activity().finish();
                                }
                            },
                            new UIHelper.MessageDialogParams(activity().getString(R.string.try_again),
                                    activity().getString(R.string.title_close)
                            ));
                } else {
                    MightyLog.d("Splash screen is not visible");
                }
            }
        };

    }

    /**
     * Returns true when either screen was scheduled; each flag is cleared before posting so the
     * screen appears only once, and if both flags are set both activities are posted.
     */
    protected boolean onScheduleHelpActivity() {
        boolean result = false;

        if (Settings.isShowHelpOnStartup().get()) {
            result = true;
            Settings.isShowHelpOnStartup().set(false);
            SettingsWrapperRadarNow.setAppTourViewed(false);
            ThisApp.handler().postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(activity(), HelpActivity.class);
                    intent.putExtra("com.dorsaza.HelpActivity", true);
                    activity().startActivityForResult(intent, HelpActivity.REQUEST_MARKETING_ACTION);
                }
            }, ClientConsts.DELAY_SPLASH_BEFORE_HELP);
        }

        if (Settings.isShowWhatsNewOnStartup().get()) {
            result = true;
            Settings.isShowWhatsNewOnStartup().set(false);
            ThisApp.handler().postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(activity(), MarketingActivity.class);
                    intent.putExtra("com.dorsaza.radarnow.page_url", "file:///android_asset/help/whats_new.html");
                    intent.putExtra("com.dorsaza.HelpActivity", true);
                    activity().startActivityForResult(intent, HelpActivity.REQUEST_MARKETING_ACTION);
                }
            }, ClientConsts.DELAY_SPLASH_BEFORE_HELP);
        }

        return result;
    }

    public RadarMapActivity activity() {
        return _activity;
    }

    protected RNMapView getMapView() {
        return activity().getMapView();
    }

    public RNOverlayManager getOverlayManager() {
        return getMapView().getOverlayManager();
    }

    public ViewGroup parentViewForSplash() {
        return (ViewGroup) activity().findViewById(R.id.MainContainerView);
    }

    /**
     * Tries sources in priority order: the centre of a focused warning that has a polygon, the
     * favorite marked for startup, the cached last location when find-me-on-startup is on, and
     * finally the app's stored or default location.
     */
    protected Location locationForStartup() {
        // Show focused warning.
        WarningRecord warning = RadarMapActivity.focusWarningOnResume;
        if (warning != null && warning.hasPolygon()) {
            return LocationHelper.locationFromGeoPoint(warning.getCenterLocation());
        }

        // If favorite set to be used on startup, use it.
        Location location = FavoritesUI.Favorites.getLocationForStartup();
        if (location != null) {
            // Starting from a favorite turns driver mode off.
            SettingsWrapperRadarNow.setDriverMode(false);  // Is it correct?
            MightyLog.i("StartupManager: Startup using favorite location.");
            return location;
        }

        // If "Find me on startup" is On, try use last location from cache.
        if (SettingsWrapperRadarNow.isFindmeOnStartup()) {
            // A cached fix is also stored as the core's current location, so later code sees it
            // without waiting for a new fix.
            location = new SimpleLocationListener<>(activity()).provider().getLastLocation();
            if (location != null) {
                RadarNow.core().currentLocation().set(location);
                MightyLog.i("StartupManager: Startup using last known location: [%s]", location);
                return location;
            } else {
                // With no cached fix, a find-me request is posted for later while this method
                // falls through to the app's location, so the map can open at once.
                MightyLog.i("StartupManager: Last known location is unavailable.");
                // Find me on Startup!
                postFindMeCommand();
            }
        }

        // Is it correct?
        location = RadarNowApp.app().locationOrDefault();
        MightyLog.i("StartupManager: Startup using last app's location: " + location);
        return location;
    }

    /**
     * Posting defers onFindMeOnStartup until the current startup step has returned.
     */
    protected void postFindMeCommand() {
        ThisApp.handler().post(new Runnable() {
            @Override
            public void run() {
                activity().onFindMeOnStartup();
            }
        });
    }

    /**
     * Clearing the timing makes isSplashView true, so onResume shows the splash again.
     */
    public void forceStartup() {
        lastStartupTiming = null;
        onResume();
    }

    /**
     * Example: a splash hidden 7 hours ago gives 25,200,000 ms > 21,600,000, so the splash is
     * shown again; after 2 hours it is skipped.
     */
    public boolean isSplashView() {
        if (lastStartupTiming == null) return true;
        return lastStartupTiming.duration() > STARTUP_INTERVAL;
    }

    public void onResume() {
        if (isSplashView()) {
            Timing timing = new Timing();
            // Any splash left from an earlier pass is removed first, so only one is attached to
            // the container.
            if (mSplashView != null) parentViewForSplash().removeView(mSplashView);
            mSplashView = activity().getLayoutInflater().inflate(R.layout.splash_view, null);

            // View elevation exists only from API 21.
            if (GenericUtils.isCompatibleWithApi(21)) {
                mSplashView.setElevation(activity().getResources().getDimension(R.dimen.splash_screen_elevation));
            }

            prepareVersionBitmap();

            // The watchdog starts before the view is attached, so it also covers a splash that
            // never gets laid out.
            startTrackingSplashScreen();

            View v = mSplashView.findViewById(R.id.SplashVieWrapper);
            if (v != null) v.setOnLongClickListener(onSplashViewLongClick);

            // In debug builds with the skip flag set, the splash is never attached and startup
            // continues at once.
            if (DebugHelper.skipSplashView && SettingsWrapperRadarNow.isDebug()) {
                onAfterSplashDisplayed();
            } else {
                parentViewForSplash().addView(mSplashView);
                // The listener waits for the first layout so the splash is on screen before
                // heavier startup work begins; it removes itself so the continuation runs once,
                // and the null check covers a splash detached before layout.
                mSplashView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mSplashView == null) {
                            MightyLog.i("Splash screen has been disposed before being displayed");
                            return;
                        }

                        MightyLog.i("StartupManager: Displayed splash on %s", ThisApp.instance().started());
                        mSplashView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        onAfterSplashDisplayed();
                    }
                });
            }

            MightyLog.i("Load splash view duration " + timing + ", on " + ThisApp.instance().started());
        } else {
            // Without a splash, startup jumps straight to the post-splash step, zooming to a
            // warning box first if one can be shown.
            if (activity().canZoomToWarningBox())
                activity().onZoomToWarningBox();
            onAfterSplashDisplayed();
        }
    }

    /**
     * Long-pressing the splash opens the contact email; returning true consumes the press.
     */
    final View.OnLongClickListener onSplashViewLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            MightyLog.i("SplashView: long-clicked. Initiating Contact us.");
            activity().onSendContactUsEmail();
            return true;
        }
    };

    /**
     * The runnable continues startup after the error-report check; when help or what's-new is
     * scheduled, the location step is skipped on this pass.
     */
    protected void onAfterSplashDisplayed() {
        MightyUncaughtExceptionHandler.checkForErrorReports(activity(), new Runnable() {
            @Override
            public void run() {
                if (!onScheduleHelpActivity()) {
                    onResumeConnectToLocationProvider();
                }
            }
        }, 50);
    }

    public void onResumeConnectToLocationProvider() {
        MightyLog.i("StartupManager: Resume connect to location provider on " + ThisApp.instance().started());
        onResumeAfterConnectedToLocationProvider();
    }

    /**
     * In the splash case, the chosen location either scrolls an existing map or becomes the
     * initial location of a map that is allowed to be created. The location overlay then gets the
     * app's location when the indicator setting is on, or null to show none.
     */
    public void onResumeAfterConnectedToLocationProvider() {
        MightyLog.i("StartupManager: Connected to location provider on %s", ThisApp.instance().started());

        if (activity().canZoomToWarningBox()) {
            activity().onZoomToWarningBox();
        } else if (isSplashView()) {
            Location location = locationForStartup();
            if (activity().isMapViewDisplayed()) {
                getMapView().scrollToLocation(location);
            } else {
                activity().setInitialLocation(location);
                activity().allowCreateMapView();
                getMapView();
            }

            boolean createIfNotExists = Settings.isVisibleLocationIndicator().get();
            location = createIfNotExists ? RadarNowApp.app().locationOrDefault() : null;
            getOverlayManager().setCurrentLocationForOverlay(location);
        }

        // Registration starts here, under the splash cover, and its callbacks may show dialogs or
        // finish the activity.
        activity().onResumeUnderStartupCover();

        mRegistrationUI.onResume();
        mRegistrationUI.show();

        // With a splash, hiding is deferred to the polling runnable; otherwise startup completes
        // at once.
        if (isSplashView()) {
            MightyLog.i("Start splash view countdown on " + ThisApp.instance().started());
            splashViewCountdown = new Timing();

            ThisApp.handler().post(mHideSplashView);
        } else {
            finishStartup();
        }
    }

    /**
     * Starts when polling begins; isTimeToHideSplashView measures the minimum and maximum display
     * times from it.
     */
    Timing splashViewCountdown;
    /**
     * Static and shared across instances, so removeCallbacks from any manager cancels the current
     * watchdog.
     */
    public static Handler splashTrackHandler = ThisApp.handler();
    public static Runnable splashTrackRunnable;

    /**
     * Hiding records lastStartupTiming, which suppresses the splash for the next six hours; until
     * hiding is allowed, the runnable re-posts itself.
     */
    Runnable mHideSplashView = new Runnable() {
        @Override
        public void run() {
            if (isTimeToHideSplashView()) {
                lastStartupTiming = new Timing();
                MightyLog.i("Will hide splash on " + ThisApp.instance().started());
                UIHelper.showView(mSplashView, false);
                finishStartup();
            } else {
                // Repeat after 250 ms.
                ThisApp.handler().postDelayed(this, 250);
            }
        }
    };

    /**
     * Removing the poller stops the splash from being hidden while paused; the next onResume
     * re-inflates the splash and starts polling again.
     */
    public void onPause() {
        mRegistrationUI.onPause();
        ThisApp.handler().removeCallbacks(mHideSplashView);
    }

    public void onStop() {
        detachSplashView();
    }

    /**
     * Order matters: registration UI is paused and the splash detached before the activity takes
     * control, and then the badge is shown with auto-hide.
     */
    protected void finishStartup() {
        mRegistrationUI.onPause();
        detachSplashView();
        activity().onResumeTakeControl();
        setPaidStatusBadge(activity(), true);
    }

    /**
     * The watchdog is cancelled at once, but view removal and bitmap recycling are posted 10 ms
     * later; the posted code reads mSplashView when it runs.
     */
    public void detachSplashView() {
        stopTrackingSplashScreen();

        if (mSplashView == null) return;
        ThisApp.handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MightyLog.i("Splash view detached on " + ThisApp.instance().started());
                parentViewForSplash().removeView(mSplashView);
                setVersionBitmap(null);
                mSplashView = null;

                // No more needed.
                if (_versionBitmap != null) {
                    BitmapWrapper.recycleBitmap(_versionBitmap);
                    _versionBitmap = null;
                }
            }
        }, 10);
    }

    /**
     * Rules in order: a finishing activity or no countdown hides at once; up to the minimum
     * duration, never hide; past the maximum, always hide. In between, hide only when more than
     * two radar frames exist and the overlay reports fully loaded. Example: three frames, fully
     * loaded, between min and max gives true.
     */
    protected boolean isTimeToHideSplashView() {
        if (activity().isFinishing()) return true;
        if (splashViewCountdown == null) return true;

        if (splashViewCountdown.duration() <= ClientConsts.SHOW_SPLASH_VIEW_DURATION_MIN)
            return false;

        if (splashViewCountdown.duration() > ClientConsts.SHOW_SPLASH_VIEW_DURATION_MAX) {
            MightyLog.i("Splash contdown finished on %s", ThisApp.instance().started().format());
            return true;
        }

        if (activity().getMapView().getOverlayManager().frames().size() > 2) {
            // The overlay is invalidated before the load check on every 250 ms poll.
            activity().getMapView().getOverlayManager().invalidate();
            if (activity().getMapView().getOverlayManager().isFullyLoaded()) {
                MightyLog.i("Splash can be hidden: radars loaded on %s", ThisApp.instance().started());
                return true;
            }
        }

        return false;
    }

    /**
     * While true, prepareVersionBitmap returns at once, _versionBitmap stays null and the splash
     * gets no drawn version text.
     */
    boolean versionOnBitmapAlreadyExists = true; // Disabled now.
    protected void setVersionBitmap(Bitmap bitmap) {
        // Do nothing.
    }

    /**
     * When enabled, decodes the footer unscaled so the fixed text coordinates stay in raw pixels,
     * copies it to a mutable ARGB_4444 bitmap, recycles the source and draws the version string;
     * any exception is only logged.
     */
    protected void prepareVersionBitmap() {
        if (versionOnBitmapAlreadyExists) return; // Disabled now.
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeResource(App.context().getResources(), R.drawable.splash_footer, o);
            _versionBitmap = bitmap.copy(Bitmap.Config.ARGB_4444, true);
            BitmapWrapper.recycleBitmap(bitmap);

            Canvas canvas = new Canvas(_versionBitmap);
            Paint paint = new Paint();
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(19);
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            canvas.drawText(Rx.string(R.string.app_version), 351, 95, paint);

            setVersionBitmap(_versionBitmap);
        } catch (Exception ex) {
            MightyLog.i("ERROR: Got exception while drawing version: " + ex.getMessage());
        }
    }

    // ##########################################################################
    // ############## REGISTRATION UI ###########################################
    // ##########################################################################

    class StartupRegistrationUI extends RegistrationUI {
        public StartupRegistrationUI(Activity activity) {
            super(activity, true);
        }

        /**
         * Showing only starts a non-forced registration request; any UI comes from the callbacks
         * below.
         */
        @Override
        public void show() {
            reportEvent("RegistrationUI: Starting registration, force = false");
            new RegistrationManager().register(false);
        }

        /**
         * An info message is treated as success once the user dismisses it, and is then cleared
         * from the result.
         */
        @Override
        public void onInfoMessage(final RegistrationManager.RegistrationResult result, String message) {
            UIHelper.showMessage(activity(), message, Rx.about().appName(), new Runnable() {
                @Override
                public void run() {
                    onSuccess(result);
                    result.clearInfoMessage();
                }
            });
        }

        @Override
        public void onSuccess(final RegistrationManager.RegistrationResult result) {
            super.onSuccess(result);

            reportEvent("RegistrationUI: onSuccess");
            mSuccessfullyRegistered = true;
        }

        /**
         * A registration error ends the activity after the user dismisses the message.
         */
        @Override
        public void onError(String errMessage) {
            super.onError(errMessage);
            reportEvent("RegistrationUI: onError");

            UIHelper.showMessage(activity(), errMessage, Rx.about().appName(), new Runnable() {
                @Override
                public void run() {
                    activity().finish();
                }
            });
        }
    }

    /**
     * Returns false once the splash is detached; otherwise it checks the wrapper's visibility,
     * which hiding changes through UIHelper.showView.
     */
    private boolean isSplashScreenVisible() {
        if (mSplashView == null)
            return false;

        View v = mSplashView.findViewById(R.id.SplashVieWrapper);
        int visibility = v.getVisibility();
        return visibility == View.VISIBLE;
    }

    /**
     * The flags are read here, before onScheduleHelpActivity clears them, so a pass that opens
     * help or what's-new gets 30 seconds instead of 5.
     */
    private void startTrackingSplashScreen() {
        long delay;
        boolean helpWasDisplayed = Settings.isShowHelpOnStartup().get() ||
                Settings.isShowWhatsNewOnStartup().get();
        if (helpWasDisplayed)
            delay = 30000;
        else
            delay = 5000;
        MightyLog.d("Splash tracking started.");
        splashTrackHandler.postDelayed(splashTrackRunnable, delay);
    }

    private void stopTrackingSplashScreen() {
        MightyLog.d("Splash tracking stopped.");
        splashTrackHandler.removeCallbacks(splashTrackRunnable);
    }

    /**
     * Uses a 3000 ms auto-hide timeout.
     */
    public static void setPaidStatusBadge(final Activity activity, boolean autoHide) {
        setPaidStatusBadge(activity, autoHide, 3000);
    }

    /**
     * Static so that a newer badge call cancels a pending hide, and only the latest hide runs.
     */
    public static Runnable _lastShowBadgeRunnable;

    /**
     * Does nothing without a badge view in the layout or before the in-app billing request has
     * finished; paid status is checked before trial, and anything else shows the free badge.
     */
    public static void setPaidStatusBadge(final Activity activity, boolean autoHide, long autoHideTimeout) {
        ImageView mPaidBadge = (ImageView) activity.findViewById(R.id.paidStatusBadge);
        if (mPaidBadge == null)
            return;

        if (!RadarNow.core().upgradeManager().isIABRequestFinished())
            return;

        String title = "";
        int image;

        if (RadarNow.core().upgradeManager().accessLevel().isPaid()) {
            title = "Premium";
            image = R.drawable.status_premium;
        } else if (RadarNow.core().upgradeManager().accessLevel().isTrial()) {
            title = "Trial";
            image = R.drawable.status_trial;
        } else {
            title = "Free";
            image = R.drawable.status_free;
        }

        UIHelper.setImage(mPaidBadge, image);
        UIHelper.showView(activity, R.id.paidStatusBadge, true);

        if (autoHide) {
            if (_lastShowBadgeRunnable != null) {
                ThisApp.handler().removeCallbacks(_lastShowBadgeRunnable);
            }
            _lastShowBadgeRunnable = new Runnable() {
                @Override
                public void run() {
                    // Clears the shared reference so a later call has nothing stale to cancel.
                    _lastShowBadgeRunnable = null;
                    UIHelper.showAnimated(activity, R.id.paidStatusBadge, false);
                    MightyLog.i("Badge is hidden");
                }
            };
            ThisApp.handler().postDelayed(_lastShowBadgeRunnable, autoHideTimeout);
        }

        MightyLog.i("Show badge [%s]: autohide = %s, timeout = %s", title, autoHide, autoHideTimeout);
    }
}
