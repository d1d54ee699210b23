/*
 * Shows each saved favorite location as a star icon. The factory loads the star bitmap into a
 * static drawable and builds one center-hotspot item per favorite. It also gives the overlay and
 * every item the same opacity property, so changing it fades everything together. Drawing is
 * skipped unless map controls are shown. On surface maps each on-screen item is queued onto the
 * surface in viewport pixels; otherwise osmdroid draws it, followed by a red marker. Items re-read
 * the static star and the current opacity whenever their drawable is requested.
 */
package com.dorsaza.radarnow.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.fentavik.lib.UIHelper;
import com.fentavik.lib.properties.Properties;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.ui.FavoritesUI;
import com.dorsaza.radarnow.util.appcontext.App;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class FavoritesOverlay extends ItemizedIconOverlay<FavoritesOverlay.FavoriteOverlayItem> {

    protected RNMapView _mapView;

    public RNMapView getMapView() {
        return _mapView;
    }

    /**
     * Replaced on every createFavoritesOverlay call; items fetch it at draw time, so existing
     * items switch to the newest bitmap.
     */
    protected static Drawable favorite;

    public static FavoritesOverlay createFavoritesOverlay(RNMapView mapView, ItemizedIconOverlay.OnItemGestureListener<FavoriteOverlayItem> aOnItemGestureListener) {

        final Properties.IntegerProperty mAlpha = RadarNow.core().settings().topOpacity;

        // load favorite bitmap
        final Resources resources = mapView.getContext().getResources();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        Bitmap starBitmap = BitmapFactory.decodeResource(App.context().getResources(), R.drawable.icon_favorite);
        starBitmap.setDensity(dm.densityDpi);
        favorite = new BitmapDrawable(resources, starBitmap);

        final List<FavoriteOverlayItem> markers = new ArrayList<FavoriteOverlayItem>();

        // Items are built once here from the current favorites listing.
        for (FavoritesUI.Favorite it: FavoritesUI.favorites().listing()) {

            FavoriteOverlayItem item = new FavoriteOverlayItem(new GeoPoint(it.location()), mAlpha);
            item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            markers.add(item);
        }

        FavoritesOverlay result = new FavoritesOverlay(mapView.getContext(), markers, aOnItemGestureListener, mAlpha);
        // The private constructor does not take the map view, so it is assigned here; draw and
        // onDrawItem call getMapView and need it set before the overlay is drawn.
        result._mapView = mapView;

        return result;
    }

    private Rect _screen = new Rect();

    private final Properties.IntegerProperty mAlpha;

    private FavoritesOverlay(Context pContext, List<FavoriteOverlayItem> pList, ItemizedIconOverlay.OnItemGestureListener<FavoriteOverlayItem> pOnItemGestureListener, final Properties.IntegerProperty pAlpha) {
        super(pContext, pList, pOnItemGestureListener);

        mAlpha = pAlpha;

        // setup styles
        stationTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        stationTextPaint.setTextSize(textHeight);
        stationTextPaint.setColor(Color.BLACK);
        stationTextPaint.setAntiAlias(true);

    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;

        if (!SettingsWrapperRadarNow.isShowMapControls()) return;

        stationTextPaint.setAlpha(getAlpha());

        // Captured once per frame before super.draw calls onDrawItem for each item, which uses it
        // for culling and for the offset.
        getMapView().getScreenRect(_screen);
        _canvas = canvas;
        super.draw(canvas, mapView, shadow);
    }

    public int getAlpha() {
        return mAlpha.get();
    }

    private Canvas _canvas;
    Paint stationTextPaint = new Paint();
    int textHeight = 20;

    Rect _bounds = new Rect();

    @Override
    protected void onDrawItem(Canvas canvas, final FavoriteOverlayItem pItem, final Point pItemSize, final float angle) {
        if (getMapView().isUseSurface()) {
            final Drawable marker = pItem.getDrawable();
            if (marker == null) return;

            final Rect markerBounds = marker.getBounds();
            // With the CENTER hotspot the bounds are centered on the origin. Example: a 40x40 star
            // becomes (-20, -20, 20, 20), and pItemSize is then used as the item's screen
            // position.
            boundToHotspot(marker, pItem.getMarkerHotspot());

            // Example: position (300, 500) moves the bounds to (280, 480, 320, 520); a screen
            // top-left of (100, 200) then gives (180, 280, 220, 320) on the surface.
            markerBounds.offset(pItemSize.x, pItemSize.y);

            // check if marker is in screen
            if (!Rect.intersects(_screen, markerBounds)) return;

            // convert to screen coordinates
            markerBounds.offset(-_screen.left, -_screen.top);

            // add drawable to surface
            RNMapSurface.DrawElement element = RNMapSurface.DrawElement.create(marker, markerBounds);
            getMapView().surface().addDrawing(element);
        } else {

            super.onDrawItem(canvas, pItem, pItemSize, angle);

            pItem.getDrawable().copyBounds(_bounds);

            UIHelper.drawRedMarker(canvas, pItemSize);
        }
    }

    @Override
    protected boolean hitTest(final FavoriteOverlayItem item, final Drawable marker, final int hitX, final int hitY) {
        final Drawable d = marker;

        // Bounds are recomputed around the hotspot before testing, since the drawable is shared
        // and its bounds may have been set elsewhere.
        boundToHotspot(d, item.getMarkerHotspot());

        return d.getBounds().contains(hitX, hitY);
    }

    public static class FavoriteOverlayItem extends OverlayItem {

        private final Properties.IntegerProperty mAlpha;

        public FavoriteOverlayItem(GeoPoint pGeoPoint, final Properties.IntegerProperty mAlpha) {
            super("", "", pGeoPoint);
            this.mAlpha = mAlpha;
        }

        @Override
        public Drawable getDrawable() {
            // Reassigned on every request so items follow the current static star. Alpha is
            // reapplied because every item shares that one drawable.
            setMarker(favorite);
            Drawable drawable = super.getDrawable();
            if (drawable != null) {
                drawable.setAlpha(getAlpha());
            }
            return drawable;
        }

        @Override
        public Drawable getMarker(final int pState) {
            setMarker(favorite);
            Drawable marker = super.getMarker(pState);
            if (marker != null) {
                marker.setAlpha(getAlpha());
            }

            return marker;
        }

        public int getAlpha() {
            return mAlpha.get();
        }
    }

}
