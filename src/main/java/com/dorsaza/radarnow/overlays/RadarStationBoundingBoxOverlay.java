/*
 * Draws an outline around a radar station's coverage area, projecting two corner points and the
 * station centre to screen pixels on each draw. The outline is adjusted per box type: US boxes are
 * squared vertically and shifted toward the station centre, and Canadian boxes are enlarged
 * slightly. When the map draws through its surface, the shape is queued there as an ellipse;
 * otherwise it is drawn directly as an oval or, for the square type, a rounded rectangle.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fentavik.lib.UIHelper;
import com.dorsaza.radarnow.core.consts.ClientConsts;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.model.RadarStation;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class RadarStationBoundingBoxOverlay extends Overlay implements ClientConsts
{
	private static final int CORNER_RADIUS = UIHelper.dpToPixels (5);

    protected GeoPoint _p1;
    protected GeoPoint _p2;
    protected GeoPoint mCenter;
    private final RNMapView _mapView;
    protected final Paint mBorderPaint = new Paint ();
    protected final Point _screenPoint1 = new Point ();
    protected final Point _screenPoint2 = new Point ();
    protected final Point mScreenCenterPoint = new Point ();
    protected final Rect _dstRect = new Rect ();
    protected final Paint mThinLinePaint = new Paint ();
    private BoxType mBoxType;
    private android.graphics.Rect _screen = new Rect ();
	protected final RectF mBoundingRect = new RectF ();

    public RadarStationBoundingBoxOverlay (RNMapView oview, RadarStation station, boolean longRangeProduct)
    {
        super (oview.getContext ());
        // Corner points depend on whether the product is long range.
        _p1 = station.p1 (longRangeProduct);
        _p2 = station.p2 (longRangeProduct);

        mCenter = station.geoPoint ();
        _mapView = oview;
        // Only Usa or Canada is chosen here; CanadaSquare can be set only through setBoxType.
        mBoxType = station.isCanada ? BoxType.Canada : BoxType.Usa;

        mBorderPaint.setColor (Color.WHITE);
        mBorderPaint.setAntiAlias (true);
        mBorderPaint.setStrokeWidth (UIHelper.dpToPixels (3));
        mBorderPaint.setStyle (Paint.Style.STROKE);
        mBorderPaint.setAlpha (200);

        // The thin-line paint copies the border paint at alpha 200 with a width of 1 px;
        // afterwards only the border paint is made fully opaque.
        mThinLinePaint.set (mBorderPaint);
        mThinLinePaint.setStrokeWidth (1.0f);
        mBorderPaint.setAlpha (255);
    }

    public void setBoxType (BoxType type)
    {
        mBoxType = type;
    }

    public enum BoxType
    {
        Usa,
        Canada,
        CanadaSquare
    }

    @Override
    protected void draw (Canvas c, MapView mapView, boolean shadow)
    {
        // Only the non-shadow pass draws.
        if (shadow)
        {
            return;
        }

        // get the pixels of the coordinates
        mapView.getScreenRect (_screen);
        Projection pj = mapView.getProjection();
        pj.toPixels(_p1, _screenPoint1);
        pj.toPixels(_p2, _screenPoint2);
        pj.toPixels(mCenter, mScreenCenterPoint);
        _dstRect.set (_screenPoint1.x, _screenPoint1.y, _screenPoint2.x, _screenPoint2.y);

        // Do some fix of dst coordinates for USA rasters
        int newHeight = 0;
        if (mBoxType == BoxType.Usa)
        {
            // Example: a box 200 wide and 260 high gives 30, trimming 30 px from top and bottom to
            // leave a 200 by 200 square. A box wider than it is tall gives a negative value and
            // grows instead.
            newHeight = (_dstRect.height() - _dstRect.width()) / 2; // for US rasters the original height/width is a bit higher than the real radar map area
        }
        _dstRect.inset (0, newHeight);

        // Do some fix of dst coordinates for CANADA rasters
        int newWidth = 0;
        if (mBoxType == BoxType.Canada)
        {
            // Negative inset enlarges the box: a width of 200 gives -8, growing each side by 8 px
            // on both axes, to 216 wide.
            newWidth = (int) (_dstRect.width() * -1 * 0.04);
        }
        _dstRect.inset (newWidth, newWidth);

        int yOffset2 = 0;
        if (mBoxType == BoxType.Usa)
        {
            // Example: box centre at y 100 and station at y 140 give 40, moving the box down 20
            // px; the absolute value means the shift is always downward.
            final int yCenterOffset = Math.abs (_dstRect.centerY() - mScreenCenterPoint.y);
            yOffset2 = yCenterOffset;
        }
        _dstRect.offset (0, yOffset2 / 2);

        if (_mapView.isUseSurface ())
        {
			// The surface draws in canvas coordinates, so the box is shifted by the screen
			// rectangle's origin, and the canvas c is not used here.
			_dstRect.offset (-_screen.left, -_screen.top); // convert absolute screen coordinates to canvas coordinates
            RNMapSurface.DrawElement element = RNMapSurface.DrawElement.createEllips (_dstRect);
            _mapView.surface().addDrawing (element);
        }
        else
        {
			mBoundingRect.set (_dstRect);
			// Only the square type gets rounded corners; Usa and Canada draw as an oval filling
			// the box.
			if (mBoxType == BoxType.CanadaSquare)
            {
                c.drawRoundRect (mBoundingRect, CORNER_RADIUS, CORNER_RADIUS, mBorderPaint);
            }
            else
            {
                c.drawOval (mBoundingRect, mBorderPaint);
            }

            SettingsWrapperRadarNow.isDebug();
        }
    }
}
