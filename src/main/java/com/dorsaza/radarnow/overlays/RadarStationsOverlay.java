/*
 * Puts a clickable marker for each radar station on the map, using a different icon when the
 * station has a recorded failure, and draws its id as an outlined label. The factory method loads
 * the shared icons and builds one item per station, then attaches the map view. On each frame,
 * draw resets the debug counters, checks the visibility settings, applies the current opacity to
 * the label paints and hands off to the base overlay. Stations are drawn either as icons added to
 * the map's surface or straight onto the canvas with a label. No stations are drawn below zoom
 * level 6.
 */
package com.dorsaza.radarnow.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.properties.Properties;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.model.RadarStation;
import com.dorsaza.radarnow.model.RadarStationList;
import com.dorsaza.radarnow.osmdroid.MapViewSnapshot;
import com.dorsaza.radarnow.radarmap.RadarMapDebugStatistics;
import com.dorsaza.radarnow.util.appcontext.App;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class RadarStationsOverlay
    extends ItemizedAndFilteredIconOverlay<RadarStationsOverlay.RadarStationOverlayItem> {

  /**
   * These are static, so every overlay and item shares the same Drawable objects;
   * createRadarStationsOverlay reloads all four on each call.
   */
  protected static Drawable stationIcon;
  protected static Drawable stationIconCanada;
  protected static Drawable stationIconTDWR;
  protected static Drawable failedIcon;

  Paint stationTextPaint = new Paint();
  Paint stationStrokePaint = new Paint();
  Rect _bounds = new Rect();
  Rect _screen = new Rect();
  /**
   * Label text height is 11dp, converted to pixels once per overlay.
   */
  final int textHeight = UIHelper.dpToPixels(11);
  protected RNMapView _mapView;

  protected Properties.IntegerProperty mAlpha;

  /**
   * The paints start from the opacity current at construction; draw sets the alpha again every
   * frame, so later changes to the setting still show.
   */
  private RadarStationsOverlay(Context context,
                               final List<RadarStationOverlayItem> aList,
                               ItemizedIconOverlay.OnItemGestureListener<RadarStationOverlayItem> pOnItemTapListener,
                               Properties.IntegerProperty
                                   alpha) {
    super(context, aList, pOnItemTapListener);
    mAlpha = alpha;

    stationTextPaint.setAntiAlias(true);
    stationTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    stationTextPaint.setTextSize(textHeight);
    stationTextPaint.setAlpha(mAlpha.get());
    stationTextPaint.setColor(Color.BLACK);

    // Copying the text paint first keeps size, typeface and antialiasing identical, so the white
    // stroke outlines the black glyphs exactly.
    stationStrokePaint.set(stationTextPaint);
    stationStrokePaint.setColor(Color.WHITE);
    stationStrokePaint.setStyle(Paint.Style.STROKE);
    stationStrokePaint.setStrokeWidth(UIHelper.dpToPixels(1.5f));
  }

  /**
   * One topOpacity property is shared by the overlay paints and every item's icon, so a single
   * setting fades icons and labels together.
   */
  public static RadarStationsOverlay createRadarStationsOverlay(RNMapView aMapView,
                                                                ItemizedIconOverlay.OnItemGestureListener<RadarStationOverlayItem> aOnTapListener) {
    Properties.IntegerProperty alpha = RadarNow.core().settings().topOpacity;

    stationIcon = ContextCompat.getDrawable(App.context(), R.drawable.radar_image);
    stationIconCanada = ContextCompat.getDrawable(App.context(), R.drawable.radar_image_canada);
    stationIconTDWR = ContextCompat.getDrawable(App.context(), R.drawable.radar_image_tdwr);
    failedIcon = ContextCompat.getDrawable(App.context(), R.drawable.radar_failed);

    List<RadarStationOverlayItem> stationsList = new ArrayList<>();
    for (RadarStation station : RadarStationList.stations()) {
      RadarStationOverlayItem stationItem = new RadarStationOverlayItem(station, station.geoPoint(), alpha);
      stationItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
      stationsList.add(stationItem);
    }

    RadarStationsOverlay overlay = new RadarStationsOverlay(aMapView.getContext(), stationsList, aOnTapListener, alpha);
    // getMapView is read by selectVisibleItems and onDrawItem, so this must be set before the
    // first draw; the private constructor makes this factory the only way in.
    overlay._mapView = aMapView;
    return overlay;
  }

  public RNMapView getMapView() {
    return _mapView;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void draw(Canvas canvas, MapView pMapView, boolean shadow) {
    // Debug counters are reset at the start of every frame, and the timer is stopped on every exit
    // path.
    Timing timing = new Timing();
    RadarMapDebugStatistics.stationsDrawTiming = timing;
    RadarMapDebugStatistics.stationsTraversed = 0;
    RadarMapDebugStatistics.stationsVisible = 0;

    if (shadow) {
      timing.stop();
      return;
    }

    // The settings check sits inside try so the finally block still stops the timer when stations
    // are hidden.
    try {
      if (!SettingsWrapperRadarNow.isShowRadarStations() || !SettingsWrapperRadarNow.isShowMapControls()) {
        return;
      }

      stationTextPaint.setAlpha(getAlpha());
      stationStrokePaint.setAlpha(getAlpha());

      super.draw(canvas, pMapView, shadow);
    } finally {
      timing.stop();
    }
  }

  @Override
  protected List selectVisibleItems(MapViewSnapshot snapshot) {
    // An empty list hides all stations below zoom 6; from 6 upward the inherited selection
    // decides.
    if (getMapView().getZoomLevel() >= 6) {
      return super.selectVisibleItems(snapshot);
    } else {
      return new ArrayList();
    }
  }

  public int getAlpha() {
    return mAlpha.get();
  }

  @Override
  protected void onDrawItem(Canvas canvas, RadarStationOverlayItem stationOverlayItem, Point curScreenCoords, float aAngle) {
    RadarMapDebugStatistics.stationsTraversed++;
    // On the surface path only the icon is queued and no label is drawn; the canvas path draws
    // icon, label and marker directly.
    if (getMapView().isUseSurface()) {
      Drawable stationDrawable = stationOverlayItem.getDrawable();
      if (stationDrawable == null) {
        return;
      }

      // The bounds are first placed around the CENTER hotspot and then moved to the item's map
      // pixel position.
      Rect bounds = stationDrawable.getBounds();
      boundToHotspot(stationDrawable, stationOverlayItem.getMarkerHotspot());
      bounds.offset(curScreenCoords.x, curScreenCoords.y);

      // convert to screen coordinates and add the icon to the surface
      getMapView().getScreenRect(_screen);
      // Subtracting the screen rect's origin makes the bounds relative to the visible area, e.g.
      // item at (500,300) with screen origin (200,100) lands at (300,200).
      bounds.offset(-_screen.left, -_screen.top);
      getMapView().surface().addDrawing(RNMapSurface.DrawElement.create(stationDrawable, bounds));
      RadarMapDebugStatistics.stationsVisible++;
    } else {
      RadarMapDebugStatistics.stationsVisible++;
      super.onDrawItem(canvas, stationOverlayItem, curScreenCoords, aAngle);
      String stationName = stationOverlayItem.station.id;
      stationOverlayItem.getDrawable().copyBounds(_bounds);
      // The label starts a quarter of the icon's size right of and above the station point, e.g. a
      // 40x40 icon gives 10 px right and 10 px up.
      int x = curScreenCoords.x + _bounds.width() / 4;
      int y = curScreenCoords.y - _bounds.height() / 4;

      // The white stroke is drawn first so the black fill sits on top of it as a halo.
      canvas.drawText(stationName, x, y, stationStrokePaint);
      canvas.drawText(stationName, x, y, stationTextPaint);

      UIHelper.drawRedMarker(canvas, curScreenCoords);
    }
  }

  @Override
  protected boolean hitTest(RadarStationOverlayItem item, final Drawable marker, final int hitX, final int hitY) {
    boundToHotspot(marker, item.getMarkerHotspot());
    return marker.getBounds().contains(hitX, hitY);
  }

  //The radar "points" type
  public static class RadarStationOverlayItem extends OverlayItem {
    /**
     * Each item carries its station; title is the station id and snippet its name.
     */
    public final RadarStation station;
    protected final Properties.IntegerProperty alpha;
    protected final RadarStationList radarStationList;

    public RadarStationOverlayItem(RadarStation station, GeoPoint aGeoPoint, Properties.IntegerProperty alpha) {
      super(station.id, station.name, aGeoPoint);
      this.station = station;
      this.alpha = alpha;
      radarStationList = RadarNow.core().model().radarStations();
    }

    protected boolean isStationOnline() {
      // A station counts as online when the list has no failure recorded for it.
      return radarStationList.getFailure(station) == null;
    }

    protected Drawable getStationIcon() {
      // TDWR is checked before Canada, so a station with both flags gets the TDWR icon.
      if (station.isTDWR) return stationIconTDWR;
      if (station.isCanada) return stationIconCanada;
      return stationIcon;
    }

    @Override
    public Drawable getDrawable() {
      // The marker is chosen on every call, so a change in failure status shows on the next draw
      // without rebuilding items; the alpha is set on the shared drawable each time.
      setMarker(isStationOnline() ? getStationIcon() : failedIcon);
      Drawable res = super.getDrawable();
      if (res != null) {
        res.setAlpha(alpha.get());
      }
      return res;
    }

    @Override
    public Drawable getMarker(int stateBitset) {
      // Same icon choice and alpha as getDrawable, for the state-based lookup used by the base
      // class.
      setMarker(isStationOnline() ? getStationIcon() : failedIcon);
      Drawable res = super.getMarker(stateBitset);
      if (res != null) {
        res.setAlpha(alpha.get());
      }
      return res;
    }
  }
}
