/*
 * Each test opens the map with MapUser.open(), which puts the settings and the starting place back
 * to their defaults, then drives the screen by clicks and touch events. Between steps it advances
 * the main looper's clock with Screens.run or MapUser.idle, so that downloads, the playback loop
 * and zoom animations can move on. The playback test waits for frames with loaded(), checks that
 * pause holds the frame index and play moves it, then seeks with drag(). The refresh test compares
 * StandInApp.server hit counts from before and after the refresh command, and uses has() to see
 * the overlays go and come back.
 */
package com.dorsaza.radarnow.radarmap;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.overlays.RNMapViewFrame;
import com.dorsaza.radarnow.overlays.RNOverlayManager;
import com.dorsaza.radarnow.overlays.RadarStationsOverlay;
import com.dorsaza.radarnow.overlays.TemperatureOverlay;
import com.dorsaza.radarnow.testing.Screens;
import com.dorsaza.radarnow.testing.ShadowZoomButtons;
import com.dorsaza.radarnow.testing.StandInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The map's playback bar (play, pause, frame seek bar, the loop), the refresh command and the
 * zoom buttons with their long presses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StandInApp.class, shadows = ShadowZoomButtons.class)
public class PlaybackAndZoomTest {

    @Test
    public void playPauseAndSeekBarStepThroughTheFrames() throws Exception {
        RadarMapActivity map = MapUser.open();
        RNOverlayManager frames = map.getOverlayManager();
        // Polls in 500 ms steps, up to 20 s of looper time, and stops as soon as three frames are
        // fully loaded; the assert after it reports the count reached if that did not happen.
        for (int i = 0; i < 40 && loaded(frames) < 3; i++)
            Screens.run(500);
        assertTrue("frames loaded: " + loaded(frames), loaded(frames) >= 3);
        // A frame that finishes loading restarts the loop as the autoplay setting says, so the
        // steps below wait until every frame is in.
        for (int i = 0; i < 60 && loaded(frames) < frames.getFrameCount(); i++)
            Screens.run(500);
        View pause = map.findViewById(R.id.ButtonPause);
        View play = map.findViewById(R.id.ButtonPlay);
        // The pause button is visible only while the loop plays, so seeing it here means autoplay
        // has started the loop.
        assertTrue("autoplay runs the loop", pause.isShown());

        pause.performClick();
        assertTrue(play.isShown());
        int stopped = frames.currentFrameIndex();
        // Ten seconds is far longer than one frame step, so an unchanged index shows the loop is
        // really stopped.
        MapUser.idle(10000);
        assertEquals("paused", stopped, frames.currentFrameIndex());

        play.performClick();
        assertTrue(pause.isShown());
        int seen = frames.currentFrameIndex();
        boolean moved = false;
        // It checks after each 500 ms step, up to 10 s, rather than after one long idle. A long
        // idle could carry the loop all the way round to the same frame and look like no movement.
        for (int i = 0; i < 20 && !moved; i++) {
            MapUser.idle(500);
            moved = frames.currentFrameIndex() != seen;
        }
        assertTrue("the loop moves on to the next frame", moved);

        // A finger drawn from the right end of the seek bar to its left end: the first frame, and
        // the loop stops.
        SeekBar bar = map.findViewById(R.id.RadarLayerNavigator);
        // One seek-bar step per frame, so its positions are the frame indexes: with 10 frames the
        // max is 9.
        assertEquals(frames.getFrameCount() - 1, bar.getMax());
        // Starts on the last pixel inside the right padding and ends at the left padding, the two
        // ends of the track, so the drag lands on position 0 whatever the bar's width.
        drag(bar, bar.getWidth() - bar.getPaddingRight() - 1, bar.getPaddingLeft());
        assertEquals(0, frames.currentFrameIndex());
        assertTrue("seeking pauses", play.isShown());
        MapUser.idle(5000);
        assertEquals(0, frames.currentFrameIndex());
    }

    @Test
    public void refreshClearsAndReloadsFramesStationsAndTemperatures() throws Exception {
        RadarMapActivity map = MapUser.open();
        int index = StandInApp.server.hits("radar.index") + StandInApp.server.hits("radar.backup-index");
        int status = StandInApp.server.hits("station-status");
        int temperatures = StandInApp.server.hits("temperature-map");
        assertTrue(map.getOverlayManager().getFrameCount() > 0);
        assertTrue(has(map, RadarStationsOverlay.class) && has(map, TemperatureOverlay.class));

        map.ui().navigationView().getMenu().performIdentifierAction(R.id.MenuItemRefresh, 0);
        // Checked before the looper runs, so the frames and the stations must be removed by the
        // command itself, not by later posted work.
        assertEquals("frames cleared", 0, map.getOverlayManager().getFrameCount());
        assertFalse("stations cleared", has(map, RadarStationsOverlay.class));

        // Four seconds of looper time lets the index, station status and temperature requests run
        // and their overlays come back.
        Screens.run(4000);
        // The primary and backup index hits are summed, so a reload through either one passes.
        assertTrue("index read again", StandInApp.server.hits("radar.index") + StandInApp.server.hits("radar.backup-index") > index);
        assertTrue("station status read again", StandInApp.server.hits("station-status") > status);
        assertTrue("temperatures read again", StandInApp.server.hits("temperature-map") > temperatures);
        assertTrue("frames back", map.getOverlayManager().getFrameCount() > 0);
        assertTrue(has(map, RadarStationsOverlay.class) && has(map, TemperatureOverlay.class));
    }

    @Test
    public void zoomButtonsAndTheirLongPressesSwitchViews() throws Exception {
        RadarMapActivity map = MapUser.open();
        View zoomIn = map.findViewById(R.id.ZoomInButton);
        View zoomOut = map.findViewById(R.id.ZoomOutButton);
        assertTrue(zoomIn.isShown() && zoomOut.isShown());
        int level = map.getMapView().getZoomLevel();

        zoomIn.performClick();
        Screens.run(500);
        assertEquals(level + 1, map.getMapView().getZoomLevel());
        zoomOut.performClick();
        Screens.run(500);
        // One step in and two steps out leave the map one level below where it started.
        zoomOut.performClick();
        Screens.run(500);
        assertEquals(level - 1, map.getMapView().getZoomLevel());

        zoomOut.performLongClick();
        Screens.run(1000);
        // A long press on zoom-out leaves no station selected and puts the app name back as the
        // title.
        assertTrue("full view", map.getMapView().isFullView());
        assertEquals(null, map.station());
        assertEquals(map.getString(R.string.app_name), ((TextView) map.findViewById(android.R.id.title)).getText().toString());

        zoomIn.performLongClick();
        Screens.run(1000);
        assertTrue("local view", map.getMapView().isLocalView());
        // With nothing locked, a long press on zoom-in returns to the station nearest the default
        // home place, the same one selected at open.
        assertEquals("nearest station", "NQA", map.station().id);
    }

    /**
     * Sends down, move and up at the bar's vertical centre, 50 ms apart on one gesture time base,
     * then idles briefly so that work posted by the bar runs.
     */
    private static void drag(SeekBar bar, int fromX, int toX) {
        long down = SystemClock.uptimeMillis();
        int y = bar.getHeight() / 2;
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, y, 0));
        MapUser.idle(100);
    }

    /**
     * Counts only frames that report being fully loaded, not frames that exist, so it stays below
     * getFrameCount() while downloads are still running.
     */
    private static int loaded(RNOverlayManager frames) {
        int loaded = 0;
        for (RNMapViewFrame frame : frames.frames())
            if (frame.isFullyLoaded())
                loaded++;
        return loaded;
    }

    /**
     * Walks the overlay manager's overlays and returns on the first that is of the class or a
     * subclass of it.
     */
    private static boolean has(RadarMapActivity map, Class<? extends Overlay> type) {
        for (Overlay overlay : map.getOverlayManager())
            if (type.isInstance(overlay))
                return true;
        return false;
    }
}
