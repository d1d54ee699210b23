/*
 * Fills the rect computed by AbsRectOverlay with one Drawable, which can be replaced at any time.
 * Each read through getDrawable turns on filtering, dithering and, for bitmaps, anti-aliasing, so
 * whatever drawable is current is drawn smoothed.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;

public class DrawableOverlay extends AbsRectOverlay {

    public DrawableOverlay(RNMapView mapView, Drawable drawable, GeoPoint aMercatorTopLeft, GeoPoint aMercatorBottomRight) {
        super(mapView, aMercatorTopLeft, aMercatorBottomRight);
        setDrawable(drawable);
    }

    protected Drawable mDrawable;

    public void setDrawable(final Drawable drawable) {
        mDrawable = drawable;
    }

    public Drawable getDrawable() {
        if (mDrawable != null) {
            if (mDrawable instanceof BitmapDrawable) {
                ((BitmapDrawable) mDrawable).getPaint().setAntiAlias(true);
            }
            mDrawable.setFilterBitmap(true);
            mDrawable.setDither(true);
        }
        return mDrawable;
    }

    protected BitmapDrawable getBitmapDrawable() {
        // Returns null when no drawable is set or when the drawable is not a BitmapDrawable.
        return getDrawable() instanceof BitmapDrawable ? (BitmapDrawable) getDrawable() : null;
    }

    @Override
    protected void onDrawRect(Canvas canvas, Rect mDstRect) {
        Drawable drawable = getDrawable();

        if (drawable == null) return;

        // Bounds are reset on every call, because in stretch mode the same drawable is drawn twice
        // per frame into different rects.
        drawable.setBounds(mDstRect);
        drawable.draw(canvas);
    }
}
