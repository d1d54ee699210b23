/*
 * Manages the animation frames of the full-view radar layer on the map view's overlay manager.
 * show clears the frames and resets playback, then updateIndex loads the list of frame timestamps
 * from the feed, but only when premium content is opened to free users. When the tokens arrive,
 * onAfterLoadedRadarIndex trims them, caches them, keeps existing frames whose id matches a token,
 * removes the others and creates tile overlays for new tokens. hide clears both the manager's
 * frames and this class's overlay map.
 */
package com.dorsaza.radarnow.overlays;

import android.text.TextUtils;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Timing;
import com.dorsaza.radarnow.cache.CacheManager;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.images.ImageSupervisor;
import com.dorsaza.radarnow.radarmap.RadarMapDebugStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.views.overlay.Overlay;

public class FullViewManager extends ImageSupervisor.AbsImageOwner {
    private final static int MAX_LAYERS = 20;

    private FullViewFeed mFeed = new FullViewFeed();
    private LinkedHashMap<String, Overlay> mOverlaysMap = new LinkedHashMap<String, Overlay>();
    private RNMapView mMapView;
    private RNMapView.OnRNMapViewListener mListener;

    Overlay testOverlay;

    public FullViewManager(RNMapView mapView) {
        mMapView = mapView;
    }

    public RNMapView getMapView() {
        return mMapView;
    }

    public List<String> loadOverlayIndex() {
        return mFeed.loadTokens().get();
    }

    public void show() {
        getMapView().getOverlayManager().clearFrames();
        updateUIControls();
        updateIndex();
    }

    public void updateIndex() {
        // Without this access level nothing is loaded, so after show the view is left with no
        // frames.
        if (!RadarNow.core().upgradeManager().accessLevel().isPremiumOpenedToFree())
            return;

        mFeed.loadTokens().then(new Promise.PromisedRunnable<List<String>>() {
            @Override
            public void run() {
                // Runs once the token promise resolves, handing the loaded list to the frame
                // reconciliation below.
                onAfterLoadedRadarIndex(promise().get());
            }
        });
    }

    public void hide() {
        getMapView().getOverlayManager().clearFrames();
        mOverlaysMap.clear();
    }

    protected void onAfterLoadedRadarIndex(List<String> tokens) {
        Timing sw = new Timing();
        if (tokens != null) {
            int allCount = tokens.size();
            int limit = SettingsWrapperRadarNow.maxFramesInFullView();

            // A positive setting caps the count, otherwise every token is kept, and MAX_LAYERS is
            // a hard ceiling. For example, with 30 tokens a limit of 0 gives 20, a limit of 8
            // gives 8 and a limit of 25 gives 20.
            int framesCount = Math.min(limit > 0 ? limit : allCount, MAX_LAYERS);
            // Drops entries from the front so the last framesCount tokens remain; the list passed
            // in is shortened in place. With 30 tokens and 20 frames, the first 10 are removed.
            while (tokens.size() > framesCount) {
                tokens.remove(0);
            }

            // Save the latest full view frames to cache
            CacheManager.fullViewCache().latestTokens(tokens, getMapView().isPrecipitationLayerVisible);

            boolean changed = false;

            // Store all frames, which potentially can be used in the end
            List<RNMapViewFrame> allFrames = getMapView().getOverlayManager().frames();
            // A copy is iterated because frames are removed from the overlay manager inside the
            // loop and allFrames is cleared afterward.
            List<RNMapViewFrame> currentFrames = new ArrayList<RNMapViewFrame>(allFrames);

            // Map reusable frames by timestamp, release the rest
            Map<String, RNMapViewFrame> currentOverlaysMap = new HashMap<String, RNMapViewFrame>();
            for (RNMapViewFrame frame : currentFrames) {
                String timestamp = frame.id();
                // Frame ids are the raw timestamps, so a frame is reused only when its id equals a
                // token exactly.
                if (tokens.contains(timestamp)) {
                    currentOverlaysMap.put(timestamp, frame);
                } else {
                    getMapView().getOverlayManager().remove(frame);
                    changed = true;
                    MightyLog.i("FullViewManager: Release memory of overlay: " + timestamp);
                }
            }
            // The list from frames() is emptied and then refilled in token order with reused
            // frames; new frames are added through addFrameAndOverlay instead.
            allFrames.clear();

            Timing sw2 = new Timing();

            // Add the new frames, or insert the existing ones
            for (String t : tokens) {
                RNMapViewFrame frame;
                if (currentOverlaysMap.containsKey(t)) {
                    // Removing the entry lets the check below see any frame that matched no token
                    // in this pass.
                    frame = currentOverlaysMap.remove(t);
                    allFrames.add(frame);
                    MightyLog.i("FullViewManager: Reusing overlay: " + t);
                } else {
                    frame = createOverlay(t);
                    getMapView().getOverlayManager().addFrameAndOverlay(frame);
                    changed = true;
                    MightyLog.i("FullViewManager: New overlay: %s in %s", t, sw2.format());
                }
            }

            if (!currentOverlaysMap.isEmpty()) {
                MightyLog.i(
                    "FullViewManager: ERROR! Refresh should've reused all frames. Remaining: "
                    + currentOverlaysMap.size() + ": " + TextUtils.join(",", currentOverlaysMap.keySet()));
            }

            // The view jumps to the newest frame only when a frame was added or removed; a refresh
            // that reuses every frame keeps the current playback position.
            if (changed) {
                getMapView().getOverlayManager().gotoLastFrame();
            }

            MightyLog.i("FullViewManager: Added all overlays to view in " + sw);
        }
    }

    private RNMapViewFrame createOverlay(String timestamp) {
        // Uses the same flag that the token cache was saved with, so cached tokens and created
        // tiles agree on the layer type.
        final boolean is360 = getMapView().isPrecipitationLayerVisible;

        RNFullViewTileProvider TileProvider = new RNFullViewTileProvider(timestamp, is360);
        RNFullViewTilesOverlay overlay = new RNFullViewTilesOverlay(getMapView(), TileProvider);
        // A colour of 0 is fully transparent ARGB, so tiles that are still loading draw nothing
        // over the map beneath.
        overlay.setLoadingBackgroundColor(0x0);
        overlay.setEnabled(true);

        TileProvider.setTileRequestCompleteHandler(getMapView().getTileRequestCompleteHandler());
        // The debug statistics point at the counters of the most recently created overlay only.
        RadarMapDebugStatistics.fullViewLayerDrawTiming = overlay.getDebugDrawTiming();
        RadarMapDebugStatistics.fullViewLayerDrawTileCount = overlay.getDebugDrawTileCount();

        // Only the label is converted to local time; the frame id keeps the UTC timestamp used for
        // matching.
        String label = GenericUtils.convertUTC2LocalTime(timestamp);
        RNMapViewFrame frame = new RNMapViewFrame(timestamp, label, overlay);

        return frame;
    }

    protected boolean isMyListener() {
        // instanceof is false only for null here, so this is true whenever a listener has been
        // set.
        return mListener instanceof RNMapView.OnRNMapViewListener;
    }
    protected RNMapView.OnRNMapViewListener myListener() {
        return mListener;
    }

    public void setListener(RNMapView.OnRNMapViewListener listener) {
        mListener = listener;
    }

    public void updateUIControls() {
        if (isMyListener()) {
            myListener().resetPlayback();
        }
    }
}
