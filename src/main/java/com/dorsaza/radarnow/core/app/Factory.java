/*
 * Builds the app's model, loaders, parsers, upgrade, alert and networking objects through
 * overridable methods. One shared instance is reached via instance(), and setInstance() replaces
 * it, for example with a subclass. RadarNowModel and RadarNowDataLoader receive the factory and
 * create their own parts through it. Swapping the instance therefore changes what they build as
 * well.
 */
package com.dorsaza.radarnow.core.app;

import android.app.Activity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.fentavik.lib.OperationQueue;
import com.dorsaza.lib.ObservableTrigger;
import com.dorsaza.lib.RowParser;
import com.dorsaza.lib.TextParser;
import com.dorsaza.radarnow.alerts.AlertAPIAgent;
import com.dorsaza.radarnow.alerts.AlertsEnabled;
import com.dorsaza.radarnow.api.networking.DiskCacheQueue;
import com.dorsaza.radarnow.api.networking.TemperatureMapLoadTask;
import com.dorsaza.radarnow.api.networking.TemperatureMapRowParser;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.gcm.AlertParser;
import com.dorsaza.radarnow.model.TemperatureMap;
import com.dorsaza.radarnow.upgrade.AccessLevel;
import com.dorsaza.radarnow.upgrade.CheckAccessLevelUI;
import com.dorsaza.radarnow.upgrade.UpgradeManager;
import com.dorsaza.radarnow.util.appcontext.App;

/**
 * Produces instances of RadarNow classes
 */
public class Factory  {
    /**
     * Created when the class loads, so instance() never returns null; setInstance keeps that rule
     * by turning null into a fresh Factory.
     */
    protected static Factory mInstance = new Factory();

    public static Factory instance() {
        return mInstance;
    }

    public static void setInstance(Factory instance) {
        mInstance = instance == null ? new Factory() : instance;
    }

    /**
     * The tag lets pending requests be dropped later. RadarNowDataLoader passes itself here and
     * cancels by the same object. The task runs on the queue from getNetworkQueue().
     */
    public TemperatureMapLoadTask newTemperatureMapLoadTask(String url, Object tag) {
        return (new TemperatureMapLoadTask(url, tag, getNetworkQueue()));
    }

    /**
     * Not cached: each call asks the core for its request queue, so an override can supply a
     * different queue for every task created here.
     */
    public RequestQueue getNetworkQueue() {
        return RadarNow.core().networkRequestQueue();
    }

    public TemperatureMap.WeatherStation newWeatherStation() {
        return new TemperatureMap.WeatherStation();
    }

    public TemperatureMap.WeatherStationList newWeatherStationList() {
        return new TemperatureMap.WeatherStationList();
    }

    public RowParser<TemperatureMap.WeatherStation> newTemperatureMapRowParser() {
        return new TemperatureMapRowParser();
    }

    /**
     * Each text parser wraps a fresh row parser from newTemperatureMapRowParser. Overriding that
     * method therefore also changes the parsing done here.
     */
    public TextParser<TemperatureMap.WeatherStation> newWeatherStationTextParser() {
        return new TextParser<TemperatureMap.WeatherStation>(newTemperatureMapRowParser());
    }

    /**
     * The model gets this factory and creates its weather station list through
     * newWeatherStationList.
     */
    public RadarNowModel newRadarNowModel() {
        return new RadarNowModel(this);
    }

    public RadarNowRefreshScheduler newRadarNowRefreshScheduler() {
        return new RadarNowRefreshScheduler();
    }

    public RadarNowDataLoader newRadarNowDataLoader(RadarNowModel model) {
        return new RadarNowDataLoader(this, model);
    }

    public UpgradeManager newUpgradeManager() {
        return new UpgradeManager(this);
    }

    public AccessLevel newAccessLevel(UpgradeManager upgradeManager) {
        return new AccessLevel(upgradeManager);
    }

    public CheckAccessLevelUI newCheckAccessLevelUI(Activity activity, AccessLevel accessLevel) {
        return new CheckAccessLevelUI(activity, accessLevel);
    }

    public CurrentLocation newCurrentLocation() {
        return new CurrentLocation();
    }

    public CurrentFIPS newCurrentFIPS() {
        return new CurrentFIPS();
    }

    public OperationQueue newOperationQueue() {
        return new OperationQueue();
    }

    public AlertAPIAgent newAlertAPIAgent(AlertsEnabled alertsEnabled, CurrentLocation currentLocation, CurrentFIPS currentFIPS, ObservableTrigger internetObservable) {
        return new AlertAPIAgent(this, alertsEnabled, currentLocation, currentFIPS, internetObservable);
    }

    public AlertsEnabled newAlertsEnabled() {
        return new AlertsEnabled();
    }

    public AlertParser newAlertParser() {
        return new AlertParser(App.context());
    }

    public ObservableTrigger newObservableTrigger() {
        return new ObservableTrigger();
    }

    /**
     * Wraps the queue the caller passes in rather than the shared one from getNetworkQueue.
     */
    public DiskCacheQueue newDiskCacheRequestQueue(RequestQueue delegate) {
        return new DiskCacheQueue(delegate);
    }

    /**
     * Volley retry policy with a 3000 ms first timeout, 2 retries and backoff multiplier 2. Volley
     * adds timeout × multiplier on each retry, so attempts time out at 3000, 9000 and 27000 ms.
     */
    public DefaultRetryPolicy newDefaultRetryPolicy() {
        return new DefaultRetryPolicy(3000, 2, 2f);
    }
}
