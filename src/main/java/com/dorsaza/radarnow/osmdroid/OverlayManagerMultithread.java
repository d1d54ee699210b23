/*
 * Extends osmdroid's OverlayManager with a CopyOnWriteArrayList mirror of its overlays, kept in
 * step by the add, remove and set overrides. onDrawInThread draws the tiles overlay, then each
 * enabled overlay that implements ThreadDrawDelegate. mDrawGroundOnly limits both the UI and the
 * threaded paths to the tiles overlay.
 */
package com.dorsaza.radarnow.osmdroid;

import android.graphics.Canvas;

import com.dorsaza.radarnow.overlays.RNGroundTileOverlay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.TilesOverlay;

public class OverlayManagerMultithread extends OverlayManager {

    private final MapViewMultithread mMapView;
    /**
     * Index-aligned with the base list, because each override repeats the same index operation
     * right after the base call.
     */
    protected final CopyOnWriteArrayList<Overlay> mOverlayList;

    public OverlayManagerMultithread(MapViewMultithread mapView, TilesOverlay tilesOverlay) {
        super(tilesOverlay);
        mMapView = mapView;
        mOverlayList = new CopyOnWriteArrayList<Overlay>();
    }

    public List<Overlay> getOverlayList() {
        return mOverlayList;
    }


    public boolean mDrawGroundOnly = false;

    @Override
    public void add(final int pIndex, final Overlay pOverlay) {
        super.add(pIndex, pOverlay);

        mOverlayList.add(pIndex, pOverlay);
    }

    @Override
    public Overlay remove(final int pIndex) {
        super.remove(pIndex);

        return mOverlayList.remove(pIndex);
    }

    @Override
    public Overlay set(final int pIndex, final Overlay pOverlay) {
        super.set(pIndex, pOverlay);

        return mOverlayList.set(pIndex, pOverlay);
    }

    @Override
    public void onDraw(Canvas c, MapView osmv) {
        // On the UI path only a tiles overlay of type RNGroundTileOverlay is drawn; other overlays
        // are skipped.
        if (mDrawGroundOnly) {
            TilesOverlay t = getTilesOverlay();
            if (t != null && t.isEnabled()) {
                if (t instanceof RNGroundTileOverlay) {
                    ((RNGroundTileOverlay)t).draw(c, osmv, false);
                }
            }
            return;
        }

        super.onDraw(c, osmv);
    }

    public void onDrawInThread(Canvas c, MapViewSnapshot osmv) {
        //draw base
        TilesOverlay tilesOverlay = getTilesOverlay();
        if (tilesOverlay != null && tilesOverlay.isEnabled()) {
            if (tilesOverlay instanceof ThreadDrawDelegate) {
                ThreadDrawDelegate delegate = (ThreadDrawDelegate) tilesOverlay;
                delegate.drawInThread(c, osmv);
            }
        }

        if (mDrawGroundOnly) {
            return;
        }

        // Iteration reads a fixed copy, so UI-thread edits can't throw
        // ConcurrentModificationException here. Overlays without ThreadDrawDelegate are not drawn
        // in threaded mode.
        for (Overlay overlay : mOverlayList) {
            if (overlay.isEnabled() && overlay instanceof ThreadDrawDelegate) {
                ThreadDrawDelegate delegate = (ThreadDrawDelegate) overlay;
                delegate.drawInThread(c, osmv);
            }
        }
    }
}
