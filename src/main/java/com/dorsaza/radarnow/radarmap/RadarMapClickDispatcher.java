/*
 * Works out which map objects lie under a tap and hands the tap to them. The visible warnings are
 * read on the database path first; then nearby radar stations, weather stations, favorites,
 * warnings whose polygon contains the tap, and the location marker are collected into the shared
 * list, filtered by tap kind and sorted by pixel distance. No match goes to the activity's
 * empty-space handler, one match is tapped directly, and several are offered in a chooser menu.
 * The list is never cleared, so a second search would add to the first one's results.
 */
package com.dorsaza.radarnow.radarmap;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Polygon;
import com.fentavik.lib.UIHelper;
import com.dorsaza.lib.LocationHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.alerts.WarningRecord;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.model.RadarStation;
import com.dorsaza.radarnow.model.TemperatureMap;
import com.dorsaza.radarnow.overlays.RNMapView;
import com.dorsaza.radarnow.ui.FavoritesUI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

public class RadarMapClickDispatcher {

    /**
     * Captured at construction; every pixel conversion for this tap uses it.
     */
    private final Projection pj;
    private final RadarMapActivity _activity;
    /**
     * Filled in order by the find methods and never cleared.
     */
    final List<ClickableMapObject> list = new ArrayList<>();
    final Rect screen;
    /**
     * Pick radius in pixels; an object counts as nearby only when it is strictly closer than this.
     */
    final int touchDistance;
    /**
     * The tap in view coordinates; touchPoint holds the same tap shifted by the screen rect's
     * origin, and the distance checks compare against that shifted point.
     */
    final Point screenPoint;
    /**
     * Set by the first database step in findObjectsNearby; findAlertsNearby iterates over it, so
     * it must run after that step.
     */
    List<WarningRecord> currentVisibleWarnings;
    private final Point touchPoint;

    public RadarMapClickDispatcher(RadarMapActivity activity, Point clickedPoint) {
        _activity = activity;
        pj = getMapView().getProjection();

        screen = getMapView().getScreenRect(null);
        touchDistance = UIHelper.touchDistancePx();
        touchPoint = new Point(clickedPoint);
        screenPoint = new Point(clickedPoint);
        touchPoint.offset(screen.left, screen.top); // Because projection contains data for whole world map
    }

    protected RadarMapActivity activity() {
        return _activity;
    }

    protected RNMapView getMapView() {
        return activity().getMapView();
    }

    private int getZoomLevel() {
        return pj.getZoomLevel();
    }

    public void onClickObjects(final boolean singleTap) {
        findObjectsNearby(singleTap, new Runnable() {
            @Override
            public void run() {
                performClickOnFoundObjects(singleTap);
            }
        });
    }

    protected void performClickOnFoundObjects(final boolean singleTap) {
        // An empty list means nothing was hit, so the activity treats the tap as a click on bare
        // map.
        if (list.size() < 1) {
            activity().onEmptySpaceClick();
            return;
        }
        if (list.size() == 1) {
            list.get(0).onTap(activity(), singleTap);
            return;
        } else {
            // The menu lists the objects in their sorted order, nearest first, and gets a cancel
            // entry last.
            MightyMenu mm = new MightyMenu(activity(), R.string.title_select_object);
            for (final ClickableMapObject o : list) {
                mm.addItem(o.fullname(), 0, new Runnable() {
                    @Override
                    public void run() {
                        o.onTap(activity(), singleTap);
                    }
                });
            }
            mm.addCancel();
            mm.show();
        }
    }

    protected void findObjectsNearby(final boolean singleTap, final Runnable afterRun) {
        // The second runnable searches using currentVisibleWarnings, so it relies on the first
        // runnable having filled that field.
        RadarNowApp.inDatabase(
                new Runnable() { // Reads the visible warnings from the database first
                    @Override
                    public void run() {
                        currentVisibleWarnings = WarningRecord.findVisibleWarningsWithPolygon();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        internalFindObjectsNearby(singleTap);
                        if (afterRun != null) afterRun.run();
                    }
                }
        );
    }

    protected void internalFindObjectsNearby(final boolean singleTap) {

        // Radar stations, weather stations and favorites are searched only while map controls are
        // shown; warnings and the location marker are searched regardless.
        if (SettingsWrapperRadarNow.isShowMapControls()) findRadarStationsNearby();
        MightyLog.i("Found stations: " + list.size());

        if (SettingsWrapperRadarNow.isShowMapControls()) findWeatherStationsNearby();
        MightyLog.i("+ found weather stations: " + list.size());

        if (SettingsWrapperRadarNow.isShowMapControls()) findFavoritesNearby();
        MightyLog.i("+ found favorites: " + list.size());

        findAlertsNearby();
        MightyLog.i("+ found alerts: " + list.size());

        findCurrentLocationNearby();
        MightyLog.i("Total found: " + list.size());

        // On a long tap that hit nothing, the tapped spot itself becomes a candidate, so a long
        // press on empty map can still yield an object.
        if (!singleTap && list.size() == 0) findArbitraryLocationNearby();

        // Drops objects that don't respond to this kind of tap; the two checks exclude each other,
        // so each element is removed at most once.
        for (Iterator<ClickableMapObject> it = list.iterator(); it.hasNext(); ) {
            ClickableMapObject o = it.next();
            if (singleTap && !o.isSingleTap()) it.remove();
            if (!singleTap && !o.isLongTap()) it.remove();
        }

        // Orders by pixel distance from the tap, nearest first; equal distances compare as 0, and
        // since Collections.sort is stable, tied objects keep the order in which they were found.
        Collections.sort(list, new Comparator<ClickableMapObject>() {

            // Two separate points are needed because toPixels writes into the point it is given,
            // and the second call must not overwrite pt1.
            Point reusable1 = new Point();
            Point reusable2 = new Point();
            @Override
            public int compare(ClickableMapObject p1, ClickableMapObject p2) {
                GeoPoint mp1 = p1.geoPoint();
                GeoPoint mp2 = p2.geoPoint();
                Point pt1 = pj.toPixels(mp1, reusable1);
                Point pt2 = pj.toPixels(mp2, reusable2);
                float distance1 = GenericUtils.distance(touchPoint, pt1);
                float distance2 = GenericUtils.distance(touchPoint, pt2);
                if (distance1 == distance2) return 0;
                return distance1 < distance2 ? -1 : 1;

            }
        });
    }

    public void findRadarStationsNearby() {
        if (!getMapView().getOverlayManager().isShowRadarStations()) return;
        for (RadarStation s : RadarNow.core().model().radarStations()) {
            float distance = GenericUtils.distance(pj.toPixels(s.geoPoint(), null), touchPoint);
            // Example: with a 48 px radius, a station 30 px from the tap is added and one 50 px
            // away is not.
            if (distance < touchDistance)
                list.add(new ClickableMapObject.ClickableRadarStation(s));
        }
    }

    public void findWeatherStationsNearby() {
        for (TemperatureMap.WeatherStation s : RadarNow.core().model().weatherStations()) {
            float distance = GenericUtils.distance(pj.toPixels(s.geoPoint, null), touchPoint);
            // A station below its minimum zoom level is skipped even when it is close to the tap.
            if (distance < touchDistance && getZoomLevel() >= s.minZoomLevel())
                list.add(new ClickableMapObject.ClickableWeatherStation(s));
        }
    }

    public void findFavoritesNearby() {
        // Favorites can be picked only with premium access.
        if (!RadarNow.core().upgradeManager().accessLevel().isPremium()) return;
        for (FavoritesUI.Favorite s : FavoritesUI.favorites().listing()) {
            Point favoritePoint = pj.toPixels(s.geoPoint, null);
            float distance = GenericUtils.distance(favoritePoint, touchPoint);
            if (distance < touchDistance)
                list.add(new ClickableMapObject.ClickableFavorite(s));
        }
    }

    public void findAlertsNearby() {
        for (WarningRecord r : currentVisibleWarnings) {
            // Warnings are hit-tested by area, not by distance: the polygon is projected into
            // pixels and must contain the tap point.
            Polygon.Builder b = Polygon.Builder();
            for (GeoPoint gp : r.getPolygonVertixes()) {
                Point p = pj.toPixels(gp, null);
                b.addVertex(new Polygon.PolygonPoint(p.x, p.y));
            }
            Polygon p = b.build();
            if (p.contains(new Polygon.PolygonPoint(touchPoint.x, touchPoint.y)))
                list.add(new ClickableMapObject.ClickableAlert(r));
        }
    }

    public void findCurrentLocationNearby() {
        // Skipped when the location indicator is hidden; otherwise tests the location returned by
        // locationOrDefault.
        if (!Settings.isVisibleLocationIndicator().get()) return;

        Location location = RadarNowApp.app().locationOrDefault();
        float distance = GenericUtils.distance(pj.toPixels(new GeoPoint(location), null), touchPoint);
        if (distance < touchDistance )
            list.add(new ClickableMapObject.ClickableCurrentLocation(location));
    }

    public void findArbitraryLocationNearby() {
        // Uses the unshifted screenPoint for the reverse conversion, unlike the distance checks,
        // which compare against touchPoint.
        IGeoPoint point = pj.fromPixels(screenPoint.x, screenPoint.y);
        Location location = LocationHelper.locationFromGeoPoint(point);
        list.add(new ClickableMapObject.ClickableArbitraryMapLocation(location));
    }

}
