/*
 * Keeps the map's radar animation frames and its fixed overlays (station box, radar stations,
 * temperatures, favorites, current location, counties) in step with the map view's overlay list.
 * Frames live in an ordered list alongside an index of the shown frame, and setCurrentFrame
 * enables only that frame's overlay. invalidate refreshes each frame's loaded flag and posts one
 * deferred check that schedules loading for frames not yet loaded, starting with the shown one.
 * Most fixed overlays are created lazily, held in fields and cleared to null on removal, while
 * touch events are forwarded to the map's listener when one is set.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.view.MotionEvent;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.model.RadarStation;
import com.dorsaza.radarnow.osmdroid.OverlayManagerMultithread;
import com.dorsaza.radarnow.radarmap.RadarMapDebugStatistics;
import com.dorsaza.radarnow.radarstations.RadarStationData;
import com.dorsaza.radarnow.ui.FavoritesUI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;

public class RNOverlayManager extends OverlayManagerMultithread
{
    private final List<RNMapViewFrame> mFrames = new ArrayList<RNMapViewFrame> ();
    private final RNMapView mMapView;
    private int _currentFrameIndex = 0;
    protected FavoritesOverlay mFavoritesOverlay;
    protected RNCountyOverlay mCountyOverlay;
    protected TemperatureOverlay mTemperaturesOverlay;
    protected RadarStationsOverlay mRadarStationsOverlay;
    protected CurrentLocationOverlay mCurrentLocationIndicatorOverlay;
    RadarStationBoundingBoxOverlay mRadarStationBox;

    public RNOverlayManager (RNMapView mapView, TilesOverlay mTilesOverlay)
    {
        super (mapView, mTilesOverlay);
        mMapView = mapView;
    }

    public RNMapView getMapView() { return mMapView; }
    public List<RNMapViewFrame> frames () { return mFrames; }

    /**
     * An Overlay argument also drops its frame entry and is detached; a frame argument removes its
     * overlay through a recursive call before the frame itself goes to super.remove. The result is
     * that of super.remove for the object passed in.
     */
    public boolean remove (Object obj)
    {
        if (obj instanceof Overlay)
        {
            Overlay overlay = (Overlay) obj;
            removeFrameForOverlay (overlay);
            overlay.onDetach (getMapView());
        }

        if (obj instanceof RNMapViewFrame)
        {
            remove (( (RNMapViewFrame) obj).overlay());
        }
        return super.remove (obj);
    }

    public int getFrameCount()
    {
        return frames().size();
    }

    /**
     * Removes all RNMapViewFrame objects from mapview and from internal structure
     */
    public void clearFrames()
    {
        // Iterates over a copy, because remove reaches removeFrameForOverlay, which edits frames()
        // during the loop and would otherwise raise ConcurrentModificationException.
        for (RNMapViewFrame frame : new ArrayList<RNMapViewFrame> (frames()))
        {
            remove (frame.overlay());
        }

        clearRadarStationBox();
        _currentFrameIndex = 0;
        frames().clear();
    }

    /**
     * Both checks use contains, so calling this twice for the same frame adds neither the frame
     * nor its overlay again.
     */
    public void addFrameAndOverlay (RNMapViewFrame frame)
    {
        if (!frames().contains (frame))
        {
            frames().add (frame);
        }

        if (!getMapView().getOverlays().contains (frame.overlay()))
        {
            // Inserted at index 0 of the map's overlay list, ahead of overlays added later with
            // add.
            getMapView().getOverlays().add (0, frame.overlay()); // add only if not added yet
        }

    }

    /**
     * Matches by reference, not equals, and removes only the first frame whose overlay is ovr.
     */
    public void removeFrameForOverlay (Overlay ovr)
    {
        RNMapViewFrame target = null;
        for (RNMapViewFrame f : frames())
        {
            if (f.overlay() == ovr)
            {
                target = f;
                break;
            }
        }
        if (target != null)
        {
            frames().remove (target);
        }
    }

    /**
     * Old frames not in newFrames have their overlays removed; kept frames keep theirs, and
     * addFrameAndOverlay then adds only overlays the map lacks. The current index is left
     * unchanged, so it may now point at another frame or past the end.
     */
    public void replaceFrames (List<RNMapViewFrame> newFrames)
    {
        for (RNMapViewFrame old : new ArrayList<RNMapViewFrame> (frames()))
        {
            if (!newFrames.contains (old))
            {
                remove (old.overlay());
            }
        }
        frames().clear();
        frames().addAll (newFrames);
        for (RNMapViewFrame frame : frames())
        {
            addFrameAndOverlay (frame);
        }
    }

    public int currentFrameIndex ()
    {
        return _currentFrameIndex;
    }

    /**
     * Returns null when the index is outside the list, for example when there are no frames yet.
     */
    public RNMapViewFrame getCurrentFrame ()
    {
        if (currentFrameIndex() >= 0 && currentFrameIndex() < getFrameCount())
        {
            return frames().get (currentFrameIndex());
        }
        else
        {
            return null;
        }
    }

    public String getCurrentFrameTitle()
    {
        RNMapViewFrame f = getCurrentFrame();
        if (f != null)
        {
            return f.title();
        }
        else
        {
            return Rx.string (R.string.msg_loading_);
        }
    }

    /**
     * The index is stored even when out of range; then every frame overlay stays disabled and
     * nothing is shown.
     */
    public void setCurrentFrame (int index)
    {
        _currentFrameIndex = index;
        // disable all overlays
        for (RNMapViewFrame frame : frames())
        {
            if (frame.overlay() != null)
            {
                frame.overlay().setEnabled (false);
            }
        }
        // enable current overlay with "index":
        if (index >= 0 && index < frames().size())
        {
            RNMapViewFrame cf = frames().get (index);
            if (cf != null && cf.overlay() != null)
            {
                cf.overlay().setEnabled (true);
            }
        }
        getMapView().postInvalidate();
    }

    /**
     * Moves to the next frame that is already fully loaded, or stays on the current one
     */
    public void gotoNextFrame ()
    {
        // Only frames whose isFullyLoaded is true are candidates, searching forward with
        // wraparound. Example: four frames, current 1, frame 2 not loaded, frame 3 loaded, gives
        // 3; from current 3 the search wraps to 0. If the search returns to the start index, no
        // other frame is ready and the current one stays.
        int index = _currentFrameIndex;
        if (index >= 0 && index < frames().size())
        {
            int nextFrame = index;
            do
            {
                nextFrame++;
                if (nextFrame >= frames().size())
                {
                    nextFrame = 0;  // loop to the first frame
                }
                if (nextFrame == index)
                {
                    break;  // all frames checked
                }
            }
            while (!frames().get (nextFrame).isFullyLoaded());

            if (nextFrame != index)  // switch only when we have the next frame to show
            {
                setCurrentFrame (nextFrame);
            }
        }
    }

    /**
     * With no frames this sets the index to -1; without a listener the frame is not changed, only
     * redrawn.
     */
    public void gotoLastFrame()
    {
        if (getMapView().isMyListener())
        {
            setCurrentFrame (getFrameCount() - 1);
            getMapView().myListener().onFramesChanged();
        }
        getMapView().postInvalidate();
    }

    public boolean isLastFrame()
    {
        // Also true when there are no frames, since 0 is not below -1.
        return currentFrameIndex() >= getFrameCount() - 1;
    }

    public long getFrameLoopInterval()
    {
        // The last frame uses its own interval setting, letting the loop dwell on the newest image
        // differently from the others.
        return isLastFrame() ? SettingsWrapperRadarNow.getRadarLayerSwitchIntervalLast() : SettingsWrapperRadarNow.getRadarLayerSwitchInterval();
    }

    public void rescaleCache (int newZoomLevel, int oldZoomLevel, Rect viewPort)
    {
        if (frames() == null)
        {
            return;
        }
        for (RNMapViewFrame f : frames())
        {
            f.rescaleCache (newZoomLevel, oldZoomLevel, viewPort);
        }
    }

    @Override
    public boolean onSingleTapConfirmed (MotionEvent event, MapView mapView)
    {
        if (getMapView().isMyListener())
        {
            getMapView().myListener().onSingleClick ((int) event.getX(), (int) event.getY());
        }
        return super.onSingleTapConfirmed (event, mapView);
    }

    public boolean onLongPress (MotionEvent event, MapView mapView)
    {
        if (getMapView().isMyListener())
        {
            getMapView().myListener().onLongClick ((int) event.getX(), (int) event.getY());
        }
        return super.onLongPress (event, mapView);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event, MapView mapView)
    {
        if (getMapView().isMyListener())
        {
            getMapView().myListener().onUserTouchedMap();
        }
        return super.onTouchEvent (event, mapView);
    }

    /**
     * Removing the pending callback before posting keeps at most one queued check, so a burst of
     * invalidations triggers a single loading pass.
     */
    public void invalidate()
    {
        if (frames() != null)
        {
            for (RNMapViewFrame frame : frames())
            {
                frame.updateIsFullyLoaded (getMapView());
            }
            ThisApp.handler().removeCallbacks (mCheckFullyLoaded);
            ThisApp.postOnUIThread ("Check fully loaded", mCheckFullyLoaded);
        }
    }

    /**
     * Returns true when the list is empty.
     */
    public boolean isFullyLoaded()
    {
        if (frames() != null)
        {
            for (RNMapViewFrame frame : frames ())
            {
                if (!frame.isFullyLoaded())
                {
                    return false;
                }
            }
        }
        return true;
    }

    Timing _loadingTiming;

    /**
     * Each pass visits the current frame first, then all frames from last to first, so the current
     * one appears twice. Example: three frames with current 1 give order 1, 2, 1, 0.
     * scheduleLoading is called before the && so it runs for every unloaded frame visited, even
     * after an earlier frame failed. In full view the pass stops at the first frame that is still
     * not loaded. _loadingTiming starts at the first such frame and is logged and cleared on a
     * pass where all frames report loaded.
     */
    Runnable mCheckFullyLoaded = new Runnable()
    {
        List<Integer> framesOrder = new ArrayList<Integer>();

        public void run()
        {
            if (frames() == null)
            {
                return;
            }
            boolean allFramesLoaded = true;
            framesOrder.clear ();
            for (int i=frames().size () - 1; i >= 0; i--)
            {
                framesOrder.add (i);
            }
            if (currentFrameIndex () >= 0 && currentFrameIndex () < frames().size ())
            {
                framesOrder.add (0, currentFrameIndex ());
            }

            for (int frameIndex : framesOrder)
            {
                RNMapViewFrame frame = frames ().get (frameIndex);
                if (!frame.isFullyLoaded())
                {
                    allFramesLoaded = frame.scheduleLoading (getMapView()) && allFramesLoaded;
                    if (!allFramesLoaded)
                    {
                        if (_loadingTiming == null)
                        {
                            _loadingTiming = new Timing();
                            MightyLog.i ("RNOverlayManager: Started loading radar layer images.");
                        }
                        if (getMapView().isFullView())
                        {
                            break;
                        }
                    }
                }
            }
            if (allFramesLoaded && _loadingTiming != null)
            {
                MightyLog.i ("RNOverlayManager: Finished loading radar layers in " + _loadingTiming);
                _loadingTiming = null;
            }
        }
    };

    /**
     * Replaces any existing box; passing null only removes the current one.
     */
    public void setRadarStationBox (RadarStationBoundingBoxOverlay box)
    {
        if (radarStationBox() != null)
        {
            remove (radarStationBox());
        }

        if (box != null)
        {
            add (box);
        }

        mRadarStationBox = box;

        getMapView().postInvalidate();
    }

    public RadarStationBoundingBoxOverlay radarStationBox ()
    {
        return mRadarStationBox;
    }

    public void clearRadarStationBox ()
    {
        if (radarStationBox () != null)
        {
            remove (radarStationBox ());
            mRadarStationBox = null;
        }
    }

    public void showRadarStationBox (boolean value)
    {
        if (radarStationBox () == null)
        {
            return;
        }
        radarStationBox ().setEnabled (value);
    }

    /**
     * An existing box is returned as-is, whatever station or product data describes; only the
     * first call builds one, sized for long range when the product is long range.
     */
    public RadarStationBoundingBoxOverlay ensureRadarBoundingBox (RadarStationData data)
    {
        RadarStation station = data.station();
        if (radarStationBox () != null)
        {
            return radarStationBox ();
        }
        boolean isLongRange = data.product().isLongRange;
        RadarStationBoundingBoxOverlay overlay = new RadarStationBoundingBoxOverlay (getMapView(), station, isLongRange);
        overlay.setEnabled (true);
        setRadarStationBox (overlay);
        return overlay;
    }

    /**
     * Adds radar stations overlay to map
     */
    public void showRadarStations()
    {
        // Created once; later calls do nothing, and visibility comes from the stored setting
        // rather than from the caller.
        if (mRadarStationsOverlay == null)
        {
            mRadarStationsOverlay = RadarStationsOverlay.createRadarStationsOverlay (getMapView(), null);
            this.add (mRadarStationsOverlay);
            updateRadarStationsVisibility();
        }
    }

    public void showRadarStations (boolean visible)
    {
        if (mRadarStationsOverlay != null)
        {
            mRadarStationsOverlay.setEnabled (visible);
        }
    }

    public boolean isShowRadarStations()
    {
        return SettingsWrapperRadarNow.isShowRadarStations();
    }

    public void updateRadarStationsVisibility()
    {
        if (mRadarStationsOverlay != null)
        {
            mRadarStationsOverlay.setEnabled (isShowRadarStations());
        }
    }

    public void removeRadarStationsOverlay()
    {
        remove (mRadarStationsOverlay);
        mRadarStationsOverlay = null;
    }

    public void showTemperatures()
    {
        // Removing first clears the field, so every call builds and adds a fresh temperature
        // overlay.
        removeTemperaturesOverlay ();
        if (mTemperaturesOverlay == null)
        {
            mTemperaturesOverlay = TemperatureOverlay.createTemperaturesOverlay (getMapView(), null);
            this.add (mTemperaturesOverlay);
            mTemperaturesOverlay.setEnabled (true);
            MightyLog.i ("Temperature map: displayed overlay in MapView. Stations: %s", RadarNow.core().model().weatherStations().size ());
        }
    }

    public void removeTemperaturesOverlay()
    {
        remove (mTemperaturesOverlay);
        mTemperaturesOverlay = null;
        MightyLog.i ("Temperature map: removed overlay from MapView");
    }

    /**
     * Rebuilds the overlay on each call and leaves it removed when the favorites layer setting is
     * off. The registered listener calls back into this method, so each favorite change rebuilds
     * the overlay; removeFavoritesOverlay unregisters it.
     */
    public void showFavorites()
    {
        removeFavoritesOverlay();
        if (!RadarNow.core().settings().favoritesLayerVisible.get())
        {
            return;
        }
        if (mFavoritesOverlay == null)
        {
            mFavoritesOverlay = FavoritesOverlay.createFavoritesOverlay (getMapView(), null);
            mFavoritesOverlay.setEnabled (true);
            // Inserted at index 0, unlike the other fixed overlays, which are appended.
            this.add (0, mFavoritesOverlay);

            MightyLog.t ("Favorites: displayed favorites overlay.");

            FavoritesUI.favorites().setOnFavoriteChangeListener (new Runnable()
            {
                public void run()
                {
                    showFavorites();
                }
            });
        }
    }

    public void removeFavoritesOverlay()
    {
        remove (mFavoritesOverlay);
        mFavoritesOverlay = null;
        FavoritesUI.favorites().setOnFavoriteChangeListener (null);
    }

    protected CurrentLocationOverlay currentLocationIndicatorOverlay()
    {
        if (mCurrentLocationIndicatorOverlay == null)
        {
            mCurrentLocationIndicatorOverlay = new CurrentLocationOverlay (getMapView());
            add (mCurrentLocationIndicatorOverlay);
        }
        return mCurrentLocationIndicatorOverlay;
    }

    /**
     * A null location hides the indicator but keeps its last position; the indicator overlay is
     * created even in that case. The visibility is also written to the settings.
     */
    public void setCurrentLocationForOverlay (Location location)
    {
        final boolean enabled = location != null;
        if (enabled)
        {
            currentLocationIndicatorOverlay().setLocation (new GeoPoint (location));
        }
        currentLocationIndicatorOverlay().setEnabled (enabled);
        getMapView().postInvalidate();
        Settings.isVisibleLocationIndicator().set (enabled);
    }

    public void removeCurrentLocationIndicatorOverlay()
    {
        if (mCurrentLocationIndicatorOverlay != null)
        {
            remove (mCurrentLocationIndicatorOverlay);
        }
        mCurrentLocationIndicatorOverlay = null;
    }

    public void showCountyOverlay()
    {
        if (mCountyOverlay == null)
        {
            mCountyOverlay = new RNCountyOverlay (getMapView());
            this.add (mCountyOverlay);
            // Publishes the county overlay's timing and tile-count objects for the debug
            // statistics screen.
            RadarMapDebugStatistics.countyLayerDrawTiming = mCountyOverlay.getDebugDrawTiming();
            RadarMapDebugStatistics.countyLayerDrawTileCount = mCountyOverlay.getDebugDrawTileCount();
        }
    }

    /**
     * Shows/hides countyOverlay depending on Settings value
     */
    public void updateCountyOverlayVisibility()
    {
        if (Settings.isShowCountyLayer().get())
        {
            showCountyOverlay();
        }
        else
        {
            removeCountyOverlay();
        }
        getMapView().postInvalidate();
    }

    public void removeCountyOverlay()
    {
        if (mCountyOverlay != null)
        {
            remove (mCountyOverlay);
        }
        mCountyOverlay = null;
    }

    final Timing drawTiming = new Timing ();
    final AtomicReference<Timing> mDrawTiming = new AtomicReference<Timing> (drawTiming);
    final AtomicInteger mDrawOverlayCount = new AtomicInteger ();

    /**
     * Times each full draw of all overlays and records how many overlays existed at that point;
     * the atomics let other threads read the figures.
     */
    public void onDraw (final Canvas c, final MapView mv)
    {
        mDrawTiming.get().start ();
        super.onDraw (c, mv);
        mDrawTiming.get().stop();
        mDrawOverlayCount.set (size ());
    }

    public AtomicReference<Timing> getDebugDrawTiming()
    {
        return mDrawTiming;
    }

    public AtomicInteger getDebugOverlayCount()
    {
        return mDrawOverlayCount;
    }
}
