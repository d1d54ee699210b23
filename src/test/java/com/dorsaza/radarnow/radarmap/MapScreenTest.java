/*
 * Opens RadarMapActivity with the help page turned off and checks what appears as the app runs
 * against StandInApp.server. It checks the splash and then the map with its overlays and controls,
 * radar frames with coloured pixels, and the composite full view after a long press on zoom out.
 * It also checks the temperature overlay and a station marked as failed. within() lets the app run
 * in 250 ms steps until a condition holds or the time runs out, so the network-bound checks wait
 * only as long as they need. Server hit counts by name show which requests were made.
 */
package com.dorsaza.radarnow.radarmap;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.model.RadarStationList;
import com.dorsaza.radarnow.overlays.CurrentLocationOverlay;
import com.dorsaza.radarnow.overlays.LocalViewOverlay;
import com.dorsaza.radarnow.overlays.RNFullViewTilesOverlay;
import com.dorsaza.radarnow.overlays.RNMapViewFrame;
import com.dorsaza.radarnow.overlays.RadarStationsOverlay;
import com.dorsaza.radarnow.overlays.TemperatureOverlay;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The map screen as it opens, against the stand-in server: splash, map, nearest station,
 * controls, radar frames, full view, temperatures and station status.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class MapScreenTest {

    /** Opens the map for a user who has seen the help page, at the default location. */
    private RadarMapActivity open() {
        Settings.isShowHelpOnStartup().set(false);
        // setup() creates, starts and resumes the activity; the map it returns is still behind its
        // splash.
        return Robolectric.buildActivity(RadarMapActivity.class).setup().get();
    }

    /** Lets the app run until the condition holds, at most the given time. */
    private static boolean within(long millis, java.util.function.BooleanSupplier condition) throws Exception {
        // The deadline is wall-clock time while Screens.run advances the app. The condition is
        // checked once more at the end, so a result reached during the last step still counts.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Screens.run(250);
        return condition.getAsBoolean();
    }

    /**
     * Returns the first overlay of the given type, or null if there is none, so callers can assert
     * presence or absence.
     */
    private static <T> T find(List<Overlay> overlays, Class<T> type) {
        for (Overlay overlay : overlays)
            if (type.isInstance(overlay))
                return type.cast(overlay);
        return null;
    }

    @Test
    public void mapScreenOpensWithSplashNearestStationAndControls() throws Exception {
        RadarMapActivity map = open();
        View splash = map.findViewById(R.id.SplashVieWrapper);
        assertTrue("splash shows", splash != null && splash.isShown());

        // After four seconds of app time the splash must be gone from the layout, not just hidden,
        // so findViewById returns null.
        Screens.run(4000);
        assertNull("splash hidden", map.findViewById(R.id.SplashVieWrapper));
        assertTrue(map.isMapViewDisplayed());
        List<Overlay> overlays = map.getMapView().getOverlays();
        assertNotNull(find(overlays, RadarStationsOverlay.class));
        assertNotNull(find(overlays, CurrentLocationOverlay.class));
        // NQA is the station the map must pick at the default location it opens at.
        assertEquals("NQA", map.station().id);
        for (int id : new int[]{R.id.HamburgerButton, R.id.ZoomInButton, R.id.ZoomOutButton, R.id.FindMeButton,
                R.id.CurrentConditionsButton, R.id.LayerControlsWrapper})
            assertTrue(map.getResources().getResourceEntryName(id), map.findViewById(id).isShown());
    }

    @Test
    public void mapShowsRadarFramesOfTheStation() throws Exception {
        RadarMapActivity map = open();
        Screens.run(3000);
        Screens.save(map, "map-radar-requested");
        List<RNMapViewFrame> frames = map.getOverlayManager().frames();
        // Waits up to 60 s for a base tile, at least two radar images and at least two frames,
        // with the newest frame fully loaded. frames is read again on each check.
        assertTrue(within(60000, () -> StandInApp.server.hits("tile.base") > 0 && StandInApp.server.hits("radar.image") > 1
                && frames.size() > 1 && frames.get(frames.size() - 1).isFullyLoaded()));
        Screens.save(map, "map-radar");
        BitmapDrawable drawable = (BitmapDrawable) ((LocalViewOverlay) frames.get(frames.size() - 1).overlay()).getDrawable();
        Bitmap bitmap = drawable.getBitmap();
        int coloured = 0;
        // Samples every fourth pixel in both directions. A pixel counts only if it is not fully
        // transparent and its red, green and blue are not all equal. For example, opaque grey
        // (128,128,128) does not count, but (0,200,0) does.
        for (int y = 0; y < bitmap.getHeight(); y += 4)
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) > 0 && (Color.red(pixel) != Color.green(pixel) || Color.green(pixel) != Color.blue(pixel)))
                    coloured++;
            }
        assertTrue("coloured pixels: " + coloured, coloured > 0);
    }

    @Test
    public void longPressOnZoomOutShowsCompositeRadarTiles() throws Exception {
        RadarMapActivity map = open();
        Screens.run(3000);
        // The long press on zoom out switches to full view, where the first frame is drawn from
        // composite tiles and no single station is selected.
        map.findViewById(R.id.ZoomOutButton).performLongClick();
        Screens.run(2000);
        Screens.save(map, "map-full-view-requested");
        List<RNMapViewFrame> frames = map.getOverlayManager().frames();
        assertTrue(within(60000, () -> StandInApp.server.hits("fullview.tile") > 0
                && frames.size() > 1 && frames.get(frames.size() - 1).isFullyLoaded()));
        Screens.run(1000);
        Screens.save(map, "map-full-view");

        assertTrue(map.getMapView().isFullView());
        assertNull(map.station());
        assertTrue(StandInApp.server.hits("fullview.index") > 0);
        assertTrue("frames: " + frames.size(), frames.size() > 1);
        assertTrue(frames.get(0).overlay() instanceof RNFullViewTilesOverlay);
    }

    @Test
    public void temperaturesShowAndFailedStationIsMarked() throws Exception {
        RadarMapActivity map = open();
        Screens.run(4000);

        assertTrue(StandInApp.server.hits("temperature-map") > 0);
        assertTrue(RadarNow.core().model().weatherStations().size() > 10);
        TemperatureOverlay temperatures = find(map.getMapView().getOverlays(), TemperatureOverlay.class);
        assertTrue(temperatures != null && temperatures.isEnabled());
        // The counter is reset just before the save draws the map, so the check sees only
        // temperatures drawn in that pass.
        RadarMapDebugStatistics.temperatureVisible = 0;
        Screens.save(map, "map-temperatures");
        assertTrue("temperatures drawn: " + RadarMapDebugStatistics.temperatureVisible, RadarMapDebugStatistics.temperatureVisible > 0);

        assertTrue(StandInApp.server.hits("station-status") > 0);
        RadarStationList stations = RadarNow.core().model().radarStations();
        // LZK must have a failure recorded from the station-status answer, while NQA has none.
        assertNotNull(stations.getFailure(stations.getById("LZK")));
        assertNull(stations.getFailure(stations.getById("NQA")));
    }
}
