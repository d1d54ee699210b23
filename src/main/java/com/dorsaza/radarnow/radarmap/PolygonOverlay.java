package com.dorsaza.radarnow.radarmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import com.fentavik.lib.UIHelper;
import com.dorsaza.radarnow.core.consts.ClientConsts;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Outlines a warning area: a closed polygon through its vertices, dashed in the warning color.
 */
public class PolygonOverlay extends Overlay implements ClientConsts {

    private static final int MIN_FOOTPRINT = UIHelper.dpToPixels(ALERT_MIN_POLYGON_FOOTPRINT_DP);

    protected final List<GeoPoint> mPoints = new ArrayList<GeoPoint>();
    protected final Paint mPaint = new Paint();
    protected final Path mPath = new Path();
    protected final Point mScreenPoint = new Point();
    protected final RectF mBounds = new RectF();

    public PolygonOverlay(int colorRGB, Context context) {
        super(context);
        mPaint.setColor(colorRGB);
        mPaint.setAlpha(ALERT_POLYGON_ALPHA);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(UIHelper.dpToPixels(ALERT_POLYGON_WIDTH_DP));
        final float dash = UIHelper.dpToPixels(ALERT_POLYGON_DASH_LENGTH_DP);
        mPaint.setPathEffect(new DashPathEffect(new float[] {dash, dash}, 0));
    }

    public Paint getPaint() {
        return mPaint;
    }

    public void addPoint(GeoPoint point) {
        mPoints.add(point);
    }

    /**
     * The last vertex joins the first. A polygon smaller on screen than the minimum footprint is
     * drawn as a circle of that size around its center, so it stays visible when zoomed out.
     */
    @Override
    protected void draw(Canvas c, MapView mapView, boolean shadow) {
        if (shadow || mPoints.size() < 2) {
            return;
        }

        final Projection pj = mapView.getProjection();
        mPath.rewind();
        for (int i = 0; i < mPoints.size(); i++) {
            pj.toPixels(mPoints.get(i), mScreenPoint);
            if (i == 0) {
                mPath.moveTo(mScreenPoint.x, mScreenPoint.y);
            } else {
                mPath.lineTo(mScreenPoint.x, mScreenPoint.y);
            }
        }
        mPath.close();

        mPath.computeBounds(mBounds, true);
        if (mBounds.width() < MIN_FOOTPRINT && mBounds.height() < MIN_FOOTPRINT) {
            c.drawCircle(mBounds.centerX(), mBounds.centerY(), MIN_FOOTPRINT / 2f, mPaint);
        } else {
            c.drawPath(mPath, mPaint);
        }
    }
}
