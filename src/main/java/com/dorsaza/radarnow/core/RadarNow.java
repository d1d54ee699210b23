/*
 * Builds and holds the single application core that other code reaches through core().
 * initialize() stores the given instance and then runs startup on the UI thread. Startup loads
 * settings, sets up radar stations, creates and updates the location, FIPS and alert-enabled
 * state, creates the alert refresher, and then queues one background task. That task builds the
 * alert agent from that state, creates the Volley network queue and the disk-cache queue on top of
 * it, and applies any ground layer override before isInitialized is set to true. Fields assigned
 * by that task stay null until it finishes.
 */
package com.dorsaza.radarnow.core;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.HurlStack;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.dorsaza.lib.ObservableTrigger;
import com.dorsaza.radarnow.alerts.AlertAPIAgent;
import com.dorsaza.radarnow.alerts.AlertsEnabled;
import com.dorsaza.radarnow.api.networking.DiskCacheQueue;
import com.dorsaza.radarnow.api.networking.RNBitmapPool;
import com.dorsaza.radarnow.core.app.CurrentFIPS;
import com.dorsaza.radarnow.core.app.CurrentLocation;
import com.dorsaza.radarnow.core.app.Factory;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.app.RadarNowDataLoader;
import com.dorsaza.radarnow.core.app.RadarNowModel;
import com.dorsaza.radarnow.core.app.RadarNowRefreshScheduler;
import com.dorsaza.radarnow.core.settings.RadarNowSettings;
import com.dorsaza.radarnow.gcm.GCMRegistration;
import com.dorsaza.radarnow.overlays.RNMapViewConst;
import com.dorsaza.radarnow.upgrade.UpgradeManager;
import com.dorsaza.radarnow.util.appcontext.App;
import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

/**
 * Singleton for core application
 */
public class RadarNow {
    /**
     * Shared instance; stays null until initialize() runs, and core() refuses to hand it out
     * before then.
     */
    protected static RadarNow mRadarNowCore = null;

    /**
     * This will throw an exception if singleton was not previously initialized
     * @return Instance of initialized RadarNow
     */
    public static RadarNow core() {
        if (null == mRadarNowCore) {
            throw new RuntimeException("Please call initialize() before accessing singleton.");
        }
        return mRadarNowCore;
    }

    /**
     * This is used on start up to initialize instance
     * @param core
     */
    public static void initialize(RadarNow core){
        // Stored before initializeInstance() runs because that method and its background task call
        // core() to reach the model and settings; with these two lines swapped, core() would throw
        // during startup.
        mRadarNowCore = core;
        mRadarNowCore.initializeInstance();
    }

    public RadarNowApp app() {
        return mApp;
    }

    protected RadarNowApp mApp;

    /**
     * Resolved with true only after initializeInstanceInBackground() has returned, so it marks
     * when alertAPIAgent(), networkRequestQueue() and cachedRequestQueue() stop being null.
     */
    public final Promise<Boolean> isInitialized = new Promise<>();

    public RadarNow(RadarNowApp app) {
        mApp = app;
    }

    /**
     * Carries the background half of startup; initializeInstance() queues exactly one task on it.
     */
    protected OperationQueue mBackgroundQueue = new OperationQueue().setQueueName("Initialization queue");

    protected void initializeInstance() {
        // Startup must begin on the UI thread; the network setup is moved onto mBackgroundQueue
        // further down.
        ThreadUtils.shouldBeUIThread();
        MightyLog.i("2. RadarNow Core: started initialization. Since start: %s", ThisApp.instance().started().format());

        settings.initialize();

        // Read after settings.initialize() so the bitmap pool gets the value as it stands once
        // settings are initialized.
        RNBitmapPool.sAllowReuseBitmaps = settings.allowBitmapReuse;

        core().model().radarStations().initializeStations();

        // Location, FIPS and alert-enabled state are created and updated here, before the
        // background task is queued, because that task passes all three to the alert agent and
        // they must already be assigned when it runs.
        mCurrentLocation = factory().newCurrentLocation();
        mCurrentLocation.update();

        mCurrentFIPS = factory().newCurrentFIPS();
        mCurrentFIPS.update();

        mAlertsEnabled = factory().newAlertsEnabled();
        mAlertsEnabled.update();

        // Created before the background task is queued, since that task hands alertRefresher() to
        // the alert agent.
        mAlertRefresher = factory().newObservableTrigger();

        mBackgroundQueue.run(new OperationQueue.BackgroundRunnable<Boolean>("Initialize core in background") {
            @Override
            protected void internalRun() {
                initializeInstanceInBackground();
                isInitialized.set(true);
            }
        });

        MightyLog.i("3. RadarNow Core: background initialization scheduled. Since start: %s", ThisApp.instance().started().format());
    }

    protected void initializeInstanceInBackground() {
        Timing t = new Timing();
        MightyLog.i("RadarNow Core: background initialization started.");

        mAlertAPIAgent = factory().newAlertAPIAgent(mAlertsEnabled, mCurrentLocation, mCurrentFIPS, alertRefresher());

        // Volley's HurlStack calls RadarNowSettings::overrideUrl as its URL rewriter, so every
        // request made through this queue has its URL passed through that method before it is
        // sent.
        mNetworkRequestQueue = Volley.newRequestQueue(App.context(), new HurlStack(RadarNowSettings::overrideUrl));
        // The disk-cache queue is built on top of the network queue, so it has to come after it.
        mCachedRequestQueue = factory().newDiskCacheRequestQueue(mNetworkRequestQueue);

        String groundLayerOverride = core().settings().groundLayerOverride.get();
        if (!TextUtils.isEmpty(groundLayerOverride)) {
            // The override is two parts separated by one space, base URL then filename ending; for
            // example "A B" sets the base URLs to {A} and the ending to B. TextUtils.split keeps
            // empty pieces, so "A", "A B C", "A  B" or a trailing space give a length other than 2
            // and the override is skipped.
            String[] groundData = TextUtils.split(groundLayerOverride, " ");
            if (groundData.length == 2) {
                RNMapViewConst.map().setBaseUrls(new String[] {groundData[0]});
                RNMapViewConst.map().setOverrideFilenameEnding(groundData[1]);
                MightyLog.i("Override ground URL: %s..%s", groundData[0], groundData[1]);
            }
        }

        MightyLog.i("RadarNowApp: Google Play Services version: %s", RadarNowApp.formatPlayServicesVersion());

        MightyLog.i("RadarNow Core: background initialization finished in %s.", t.format());
    }

    //------------------------------------------------------------------------------
    protected final Factory factory = new Factory();
    public Factory factory() {
        return factory;
    }

    //------------------------------------------------------------------------------
    public final RadarNowSettings settings = new RadarNowSettings();

    public RadarNowSettings settings() {
        return settings;
    }

    //------------------------------------------------------------------------------
    protected RadarNowModel mModel = factory().newRadarNowModel();
    /**
     * mModel above is built during construction through factory, which only works because factory
     * is declared earlier; instance fields initialize in declaration order, so moving factory
     * below would make factory() return null there.
     */
    public RadarNowModel model() {
        return mModel;
    }

    //------------------------------------------------------------------------------
    protected RadarNowDataLoader mDataLoader = factory().newRadarNowDataLoader(mModel);

    /**
     * mDataLoader is built from mModel during construction, so it must stay declared after mModel
     * or it would receive null.
     */
    public RadarNowDataLoader dataLoader() {
        return mDataLoader;
    }

    //------------------------------------------------------------------------------
    protected RadarNowRefreshScheduler mRefreshScheduler = factory().newRadarNowRefreshScheduler();

    public RadarNowRefreshScheduler refreshScheduler() {
        return mRefreshScheduler;
    }

    //------------------------------------------------------------------------------
    protected UpgradeManager mUpgradeManager = factory().newUpgradeManager();

    public UpgradeManager upgradeManager() {
        return mUpgradeManager;
    }


    //------------------------------------------------------------------------------
    protected AlertsEnabled mAlertsEnabled;

    /**
     * Null until initializeInstance() runs; currentLocation() and currentFIPS() behave the same
     * way.
     */
    public AlertsEnabled alertsEnabled() {
        return mAlertsEnabled;
    }

    //------------------------------------------------------------------------------
    protected CurrentLocation mCurrentLocation;

    public CurrentLocation currentLocation() {
        return mCurrentLocation;
    }


    //------------------------------------------------------------------------------
    protected CurrentFIPS mCurrentFIPS;

    public CurrentFIPS currentFIPS() {
        return mCurrentFIPS;
    }

    //------------------------------------------------------------------------------
    protected AlertAPIAgent mAlertAPIAgent;

    /**
     * Assigned on the background queue, so this returns null until isInitialized resolves;
     * networkRequestQueue() and cachedRequestQueue() behave the same way.
     */
    public AlertAPIAgent alertAPIAgent() {
        return mAlertAPIAgent;
    }

    //------------------------------------------------------------------------------
    protected ObservableTrigger mAlertRefresher;

    public ObservableTrigger alertRefresher() {
        return mAlertRefresher;
    }

    //------------------------------------------------------------------------------
    protected GCMRegistration mGCMRegistration = new GCMRegistration();

    public GCMRegistration gcmRegistration() {
        return mGCMRegistration;
    }

    //------------------------------------------------------------------------------

    protected RequestQueue mNetworkRequestQueue;

    public RequestQueue networkRequestQueue() {
        return mNetworkRequestQueue;
    }

    //------------------------------------------------------------------------------

    protected DiskCacheQueue mCachedRequestQueue;

    public DiskCacheQueue cachedRequestQueue() {
        return mCachedRequestQueue;
    }

    //------------------------------------------------------------------------------

    protected DefaultRetryPolicy mDefaultRetryPolicy = factory().newDefaultRetryPolicy();

    public DefaultRetryPolicy defaultRetryPolicy() {
        return mDefaultRetryPolicy;
    }


}
