/*
 * Draws map icons from a MapViewSnapshot on the view's drawing thread. draw forwards non-shadow
 * passes to drawInThread, which reselects on-screen items only when the Mercator viewport differs
 * from the cached one, then projects the selection and draws it in reverse order. mCurScreenCoords
 * is one Point reused by both selection and drawing, so these calls must not overlap.
 * ItemDrawDelegate routes per-item drawing to inheritedOnDrawItem, which is empty here and left
 * for subclasses.
 */
package com.dorsaza.radarnow.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dorsaza.radarnow.osmdroid.MapViewMultithread;
import com.dorsaza.radarnow.osmdroid.MapViewSnapshot;
import com.dorsaza.radarnow.osmdroid.ThreadDrawDelegate;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Keeps the full item list apart from the superclass, which gets an empty list. Only items whose
 * point lies on screen are drawn, and that selection is recomputed only when the viewport changes
 * or new items are set.
 */
public class ItemizedAndFilteredIconOverlay<Item extends OverlayItem> extends ItemizedIconOverlay<Item> implements ThreadDrawDelegate {
    private Point mCurScreenCoords = new Point();
    protected List<Item> mFilteredItems = new ArrayList<Item>();
    protected volatile List<Item> mAllItems;
    protected RectF mViewport;
    protected Projection mProjection;

    public ItemizedAndFilteredIconOverlay(Context context, List<Item> items, OnItemGestureListener<Item> pOnItemGestureListener) {
        // The caller's list is held as it is here, whereas setAllItems stores a copy.
        super(context, new ArrayList<Item>(), pOnItemGestureListener);
        mAllItems = items;
    }

    @Override
    protected Item createItem(int i) {
        return super.createItem(i);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }

        // The map view must be a MapViewMultithread; any other MapView makes this cast throw
        // ClassCastException.
        MapViewSnapshot snapshot = ((MapViewMultithread)mapView).getSnapshot();
        mProjection = snapshot.getProjection();
        drawInThread(canvas, snapshot);
    }
    @Override
    public void drawInThread(Canvas canvas, MapViewSnapshot snapshot) {
        mProjection = snapshot.getProjection();

        RectF vp = snapshot.getViewPortMercator();
        // While the viewport is unchanged the cached selection is used; setAllItems clears the
        // viewport, so new items are selected on the next draw.
        if (isNewViewport(vp)) {
            selectVisibleItemsForViewport(snapshot, vp);
        }

        Projection projection = snapshot.getProjection();
        // Walks from the end, so items near the front of the list are painted last and end up on
        // top.
        for(int i = mFilteredItems.size() - 1; i >= 0; i --){
            Item item = mFilteredItems.get(i);
            // Null entries in the selection are skipped rather than drawn.
            if (item != null) {
                projection.toPixels(item.getPoint(), mCurScreenCoords);
                onDrawItemInThread(canvas, snapshot, item, mCurScreenCoords);
            }
        }
    }

    protected void onDrawItemInThread(Canvas canvas, MapViewSnapshot snapshot, Item item, Point screenCoords) {
        // The map orientation comes from the snapshot, not from the live view, so it matches the
        // projection used for screenCoords.
        onDrawItem(canvas, item, screenCoords, snapshot.getMapOrientation());
    }
    public void inheritedOnDrawItem(Canvas canvas, Item item, Point curScreenCoords, float Orientation) {
        // method for children to override
    }

    public void setAllItems(List<Item> items) {
        // Copying detaches the overlay from later changes to the caller's list, and null becomes
        // an empty list.
        mAllItems = items != null ? new ArrayList<Item>(items) : new ArrayList<Item>();
        // Clearing the cached viewport makes isNewViewport true on the next draw, forcing a
        // reselection.
        mViewport = null;
    }

    private void selectVisibleItemsForViewport(MapViewSnapshot snapshot, RectF vp) {
        List<Item> filtered = selectVisibleItems(snapshot);
        // The existing list is refilled instead of being replaced, so any reference to
        // mFilteredItems stays valid.
        mFilteredItems.clear();
        mFilteredItems.addAll(filtered);
        mViewport = vp;
    }

    protected List<Item> selectVisibleItems(MapViewSnapshot snapshot) {
        List<Item> filtered = new ArrayList<Item>();
        Projection projection = snapshot.getProjection();
        Rect screen = snapshot.getScreenRect();

        for (Item item : mAllItems) {
            projection.toPixels(item.getPoint(), mCurScreenCoords);
            // Rect.contains excludes the right and bottom edges: on a 0,0,1080,1920 screen, a
            // point at x = 1080 is dropped.
            if (!screen.contains(mCurScreenCoords.x, mCurScreenCoords.y))
                continue;

            filtered.add(item);
        }
        return filtered;
    }

    protected boolean isNewViewport(RectF vp) {
        // RectF.equals compares all four coordinates, so even a one-unit pan or zoom counts as a
        // new viewport; null means nothing has been selected yet.
        return mViewport == null || !mViewport.equals(vp);
    }

    ///////////////////////////////////

    public interface IItemDrawDelegate<Item extends OverlayItem> {
        public void onDrawItem(Canvas canvas, MapViewSnapshot snapshot, Item item, Point screenCoords);
    }
    public class ItemDrawDelegate<Item extends OverlayItem> implements IItemDrawDelegate<Item> {
        @Override
        public void onDrawItem(Canvas canvas, MapViewSnapshot snapshot, Item item, Point screenCoords) {
            // As a non-static inner class, the delegate reaches its enclosing overlay through
            // overlay() and passes it the snapshot's orientation.
            overlay().inheritedOnDrawItem(canvas, item, screenCoords, snapshot.getMapOrientation());
        }
    }
    protected ItemizedAndFilteredIconOverlay overlay() {
        return this;
    }
}
