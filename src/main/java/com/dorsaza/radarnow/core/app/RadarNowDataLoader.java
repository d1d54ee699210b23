/*
 * Fetches the temperature-map weather stations over the network and copies them into the shared
 * model. refreshWeatherStations() starts a load only when the model has no map yet or the last
 * successful load is over an hour old. The result handler replaces the model's station list,
 * raises the availability flag and stamps the refresh time. clearCache() resets all three, so the
 * next refresh always loads.
 */
package com.dorsaza.radarnow.core.app;

import com.fentavik.lib.Promise;
import com.fentavik.lib.Timing;
import com.dorsaza.radarnow.api.networking.TemperatureMapLoadTask;
import com.dorsaza.radarnow.api.url.TemperatureMapUrl;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.model.TemperatureMap;
import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

/**
 * Loads data from network
 */
public class RadarNowDataLoader {
    /**
     * Static, so every loader instance shares one refresh time. Null means there has been no
     * successful load since start or since clearCache.
     */
    private static Timing sLastTemperatureMapRefresh;

    private final Factory mFactory;
    private final RadarNowModel mModel;

    public RadarNowDataLoader(Factory factory, RadarNowModel model) {
        mFactory = factory;
        mModel = model;
    }

    protected Factory factory() {
        return mFactory;
    }

    protected RadarNowModel model() {
        return mModel;
    }

    public void clearCache() {
        ThreadUtils.shouldBeUIThread();
        model().weatherStations().clear();
        model().isTemperatureMapAvailable.set(false);
        sLastTemperatureMapRefresh = null;
    }

    public Promise<TemperatureMap.WeatherStationList> refreshWeatherStations() {
        // prevent parallel duplicates
        RadarNow.core().factory().getNetworkQueue().cancelAll(this);

        final boolean notInitialized = !model().isTemperatureMapAvailable.get();

        // 3600 * 1000 ms is one hour.
        final boolean expired = sLastTemperatureMapRefresh == null ||
                sLastTemperatureMapRefresh.hasPassed(3600 * 1000);

        if (notInitialized || expired) {
            final String url = TemperatureMapUrl.instance().getUrl();
            TemperatureMapLoadTask task = factory().newTemperatureMapLoadTask(url, this);

            task.promise.then(new Promise.PromisedRunnable<TemperatureMap.WeatherStationList>() {
                @Override
                public void run() {
                    onWeatherStationListReceived(promise().get());
                }
            });

            // Returns the task's promise. When data is present and under an hour old, the method
            // returns null instead, so callers must check for null.
            return task.execute();
        } else return null;
    }

    protected void onWeatherStationListReceived(TemperatureMap.WeatherStationList weatherStationList) {
        ThreadUtils.shouldBeUIThread();

        // A null list or one with 10 or fewer stations is dropped. The model keeps its old data
        // and the timer is not reset, so the next refresh tries again.
        if (weatherStationList != null && weatherStationList.size() > 10) {

            TemperatureMap.WeatherStationList stations = model().weatherStations();
            // Clearing and refilling keeps the same list object that the model hands out, rather
            // than replacing it.
            stations.clear();
            stations.addAll(weatherStationList);

            model().isTemperatureMapAvailable.set(true);
            sLastTemperatureMapRefresh = new Timing();
        }
    }
}
