/*
 * Draws the current-position icon and, optionally, three labelled range rings around it. Each
 * frame the icon is chosen from the driver-mode setting and drawn by DrawableMarkerOverlay, whose
 * draw also leaves the projection in pj and the projected location in _screenCoords. The scale is
 * found by projecting a point one degree east of the location and dividing the pixel gap by the
 * distance in miles. Ring radii come from one of two zoom-indexed tables picked by a setting, and
 * rings too small on screen are skipped.
 */
package com.dorsaza.radarnow.overlays;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fentavik.lib.UIHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.util.appcontext.App;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class CurrentLocationOverlay extends DrawableMarkerOverlay {

    /**
     * Each row holds three ring radii in miles; getRangeRings picks row 0 at zoom 8 and below,
     * rising to row 3 at zoom 11 and above.
     */
    private static final int[][] mConstantRings = new int[][]{{75, 50, 25}, {45, 30, 15}, {30, 20, 10}, {9, 6, 3}};
    private static final int[][] mTwiceDistanceRings = new int[][]{{100, 50, 25}, {50, 25, 10}, {25, 10, 5}, {10, 5, 2}};

    private BitmapDrawable currenLocation2;
    private BitmapDrawable driverMode2;

    public CurrentLocationOverlay(RNMapView mapView) {
        super(mapView, null, null);

        final Resources resources = mapView.getContext().getResources();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        Bitmap currentLocation = BitmapFactory.decodeResource(App.context().getResources(), R.drawable.ic_maps_indicator_current_position);
        currentLocation.setDensity(dm.densityDpi);
        Bitmap driverMode = BitmapFactory.decodeResource(App.context().getResources(), R.drawable.ic_maps_indicator_travel);
        driverMode.setDensity(dm.densityDpi);

        currenLocation2 = new BitmapDrawable(resources, currentLocation);
        driverMode2 = new BitmapDrawable(resources, driverMode);

        // Labels are at least 14 px tall even on low-density screens.
        textHeight = Math.max(UIHelper.dpToPixels(11), 14);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(Math.max(UIHelper.dpToPixels(1.1f), 2));
        ringPaint.setAntiAlias(true);

        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textHeight);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        textStrokePaint.set(textPaint);
        textStrokePaint.setColor(Color.WHITE);
        textStrokePaint.setStyle(Paint.Style.STROKE);
        textStrokePaint.setStrokeWidth(UIHelper.dpToPixels(1.5f));
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;

        // Set before super.draw so the chosen icon is the one drawn; setDrawable also centers the
        // hotspot on that icon.
        super.setDrawable(SettingsWrapperRadarNow.isDriverMode() ? driverMode2 : currenLocation2);

        super.draw(canvas, mapView, shadow);

        // Past this point pj and _screenCoords hold this frame's values, written by super.draw.
        if (!isDrawRangeRings() || location() == null) return;

        // A single GeoPoint is reused across frames; 1e6 microdegrees puts it one degree east of
        // the location at the same latitude.
        if (location2 == null) location2 = new GeoPoint(location());
        location2.setLatitudeE6(location().getLatitudeE6());
        location2.setLongitudeE6((int) (location().getLongitudeE6() + 1e6));

        // Example: near the equator one degree of longitude is about 69 miles, so a 690-pixel gap
        // gives about 10 pixels per mile.
        float distance2miles = (float) location().distanceTo(location2) / METERS_IN_MILE;

        pj.toPixels(location2, _screenCoords2);

        pixelsPerMile = (float) (_screenCoords2.x - _screenCoords.x) / distance2miles;

        drawRangeRings(canvas);
    }

    protected boolean isDrawRangeRings() {
        return SettingsWrapperRadarNow.getIsDrawRangeRings();
    }

    GeoPoint location2;
    float pixelsPerMile;

    Paint ringPaint = new Paint();
    Paint textPaint = new Paint();
    Paint textStrokePaint = new Paint();

    final int textHeight;

    public void drawRangeRings(Canvas canvas) {

        final int color = SettingsWrapperRadarNow.getRangeRingsColor();

        ringPaint.setColor(color);
        textPaint.setColor(color);

        // A line style of "1" selects dashes of 3 dp on and 3 dp off; any other value draws solid
        // rings.
        boolean isDash = TextUtils.equals(RadarNow.core().settings().rangeRingsLineStyle.get(), "1");

        float interval[] = new float[]{UIHelper.dpToPixels(3), UIHelper.dpToPixels(3)};
        float phase = 0;

        ringPaint.setPathEffect(!isDash ? null : new DashPathEffect(interval, phase));

        int[] rings = getRangeRings();

        drawScaledCircle(canvas, rings[0]);
        drawScaledCircle(canvas, rings[1]);
        drawScaledCircle(canvas, rings[2]);

    }

    final float METERS_IN_MILE = 1609.34f;

    Point _screenCoords2 = new Point();

    protected void drawScaledCircle(Canvas canvas, int miles) {
        int cx = _screenCoords.x;
        int cy = _screenCoords.y;

        int rx = Math.round(pixelsPerMile * miles);
        int ry = Math.round(pixelsPerMile * miles);

        // Example: where 40 dp is 40 px and the scale is 10 px per mile, a 3-mile ring (30 px) is
        // skipped but a 25-mile ring (250 px) is drawn.
        if (rx < UIHelper.dpToPixels(40)) return;

        // Uses the base class's _dstRect as scratch; super.draw has already finished with it for
        // this frame.
        Rect _rx = _dstRect;
        _rx.set(cx - rx, cy - ry, cx + rx, cy + ry);

        RectF _rxf = new RectF(_rx);

        canvas.drawOval(_rxf, ringPaint);

        final String text = String.valueOf(miles);

        // The label sits just right of the ring, with its baseline at the center's y. The white
        // stroke is drawn first and the colored fill on top of it, giving a halo.
        canvas.drawText(text, cx + rx + UIHelper.dpToPixels(2), cy, textStrokePaint);
        canvas.drawText(text, cx + rx + UIHelper.dpToPixels(2), cy, textPaint);
    }

    protected int[] getRangeRings() {
        // Example: zoom 10 gives row 2, and zoom 14 gives 6, which is clamped to row 3. The clamp
        // uses mConstantRings, which has the same four rows as the other table.
        int zoom = Math.max(0, pj.getZoomLevel() - 8);
        int ringZoom = Math.min(mConstantRings.length - 1, zoom);
        return getRangeRingsCollection()[ringZoom];
    }

    protected int[][] getRangeRingsCollection() {
        // A selection of 0 picks the constant table; any other value picks the twice-distance
        // table.
        return SettingsWrapperRadarNow.getRangeRingSelection() == 0 ? mConstantRings : mTwiceDistanceRings;
    }
}
