/*
 * Draws each weather station's temperature as text inside a tinted oval on the map, once the map
 * is zoomed in to that station's own minimum zoom level. The factory builds one item per station
 * from the model. On each frame, draw scales the opacity setting into all eight paints, lets the
 * base overlay draw the items, then draws the current station last in bold so that no other oval
 * covers it. onDrawItem skips the current station for this reason, and drawStation does the shared
 * layout for both paths. Ovals are tinted cool at 32 degrees or below and warm at 89 or above.
 */
package com.dorsaza.radarnow.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.properties.Properties;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.model.TemperatureMap;
import com.dorsaza.radarnow.radarmap.RadarMapDebugStatistics;
import com.dorsaza.radarnow.ui.DebugHelper;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class TemperatureOverlay
    extends ItemizedAndFilteredIconOverlay<TemperatureOverlay.TemperatureOverlayItem> {

  /**
   * The insets are the padding between the text and the oval's edge, in dp.
   */
  static final int INSET_X_DP = 8;
  static final int INSET_Y_DP = 6;
  static final int MIN_DIST_DP = 30;
  static final int OFFSET_DP = 20;

  /**
   * Normal/selected pairs exist for plain, freezing and burning tints; the selected text paint
   * differs only by bold typeface.
   */
  final Paint mTextPaint = new Paint();
  final Paint mIndicatorPaint = new Paint();
  final Paint mSelectedTextPaint = new Paint();
  final Paint mSelectedIndicatorPaint = new Paint();
  final Paint mFreezingIndicatorPaint = new Paint();
  final Paint mFreezingSelectedIndicatorPaint = new Paint();
  final Paint mBurningIndicatorPaint = new Paint();
  final Paint mBurningSelectedIndicatorPaint = new Paint();
  Rect ovalRect = new Rect();
  Point radarCoords = new Point();
  /**
   * The indicator alphas scale the opacity setting in draw: setting 128 gives 128*204/255 = 102
   * for normal ovals and 128 for selected ones.
   */
  public final static int INDICATOR_ALPHA = 204, SELECTED_INDICATOR_ALPHA = 255;
  final Rect measuredTextBounds = new Rect();
  int textHeightDp = 14;
  int textHeightPx = UIHelper.dpToPixels(textHeightDp);
  /**
   * Station drawn last in bold and skipped in the regular pass; null means none.
   */
  protected TemperatureMap.WeatherStation mCurrentWeatherStation;
  /**
   * This Point is reused by each projection of the current station to avoid a new allocation per
   * frame.
   */
  protected Point mStationPoint = new Point();
  protected RNMapView mMapView;
  protected final Properties.IntegerProperty mAlpha;

  private TemperatureOverlay(Context context,
                             final List<TemperatureOverlayItem> aList,
                             ItemizedIconOverlay.OnItemGestureListener<TemperatureOverlayItem> pOnItemTapListener,
                             Properties.IntegerProperty
                                 alpha) {
    super(context, aList, pOnItemTapListener);
    mAlpha = alpha;

    mTextPaint.setTypeface(Typeface.DEFAULT);
    mTextPaint.setTextSize(textHeightPx);
    mTextPaint.setColor(Color.BLACK);
    mTextPaint.setAntiAlias(true);

    mSelectedTextPaint.set(mTextPaint);
    mSelectedTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

    mIndicatorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    // The tinted paints copy this style, then overwrite only their colour; their alpha is replaced
    // in draw anyway.
    mIndicatorPaint.setARGB(INDICATOR_ALPHA, 255, 255, 255);
    mIndicatorPaint.setAntiAlias(true);

    mSelectedIndicatorPaint.set(mIndicatorPaint);
    mFreezingIndicatorPaint.set(mIndicatorPaint);
    mFreezingSelectedIndicatorPaint.set(mIndicatorPaint);
    mBurningIndicatorPaint.set(mIndicatorPaint);
    mBurningSelectedIndicatorPaint.set(mIndicatorPaint);

    mSelectedIndicatorPaint.setARGB(INDICATOR_ALPHA, 255, 255, 255);
    mFreezingIndicatorPaint.setARGB(INDICATOR_ALPHA, 200, 233, 233);
    mFreezingSelectedIndicatorPaint.setARGB(INDICATOR_ALPHA, 200, 233, 233);
    mBurningIndicatorPaint.setARGB(INDICATOR_ALPHA, 255, 201, 187);
    mBurningSelectedIndicatorPaint.setARGB(INDICATOR_ALPHA, 255, 201, 187);
  }

  @SuppressWarnings("ConstantConditions")
  public static TemperatureOverlay createTemperaturesOverlay(RNMapView aMapView,
                                                             ItemizedIconOverlay.OnItemGestureListener<TemperatureOverlayItem> aOnTapListener) {
    // Items are built from every weather station in the model, each centred on its location.
    List addedItems = new ArrayList<TemperatureOverlayItem>();

    for (TemperatureMap.WeatherStation station : RadarNow.core().model().weatherStations()) {
      TemperatureOverlayItem temperatureOverlayItem = new TemperatureOverlayItem(station, new GeoPoint(station.location()));
      temperatureOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
      addedItems.add(temperatureOverlayItem);
    }

    MightyLog.i("Temperature map: added stations to overlay in MapView: %d", addedItems.size());
    final Properties.IntegerProperty alpha = RadarNow.core().settings().topOpacity;

    TemperatureOverlay overlay = new TemperatureOverlay(aMapView.getContext(), addedItems, aOnTapListener, alpha);
    // The map view is attached after construction; the overlay doesn't read it during
    // construction.
    overlay.mMapView = aMapView;
    return overlay;
  }

  final int MIN_DIST_PX = UIHelper.dpToPixels(MIN_DIST_DP);
  final int OFFSET_PX = UIHelper.dpToPixels(OFFSET_DP);
  final int INSET_X_PX = UIHelper.dpToPixels(INSET_X_DP);
  final int INSET_Y_PX = UIHelper.dpToPixels(INSET_Y_DP);

  public RNMapView getMapView() {
    return mMapView;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void draw(Canvas canvas, MapView pMapView, boolean shadow) {
    Timing timing = new Timing();
    RadarMapDebugStatistics.temperatureDrawTiming = timing;
    RadarMapDebugStatistics.temperatureTraversed = 0;
    RadarMapDebugStatistics.temperatureVisible = 0;

    // The shadow pass draws nothing but still stops the timer.
    if (shadow) {
      timing.stop();
      return;
    }

    try {
      // This is checked inside try so the timer still stops when temperatures are hidden.
      if (!SettingsWrapperRadarNow.isShowTemperatureMap() || !SettingsWrapperRadarNow.isShowMapControls()) {
        return;
      }

      mTextPaint.setAlpha(getAlpha());
      mSelectedTextPaint.setAlpha(getAlpha());
      // Integer math keeps alphas within 0..255 as long as the setting is; a setting of 255 leaves
      // 204 for normal indicators.
      mIndicatorPaint.setAlpha(getAlpha() * INDICATOR_ALPHA / 255);
      mSelectedIndicatorPaint.setAlpha(getAlpha() * SELECTED_INDICATOR_ALPHA / 255);
      mFreezingIndicatorPaint.setAlpha(getAlpha() * INDICATOR_ALPHA / 255);
      mFreezingSelectedIndicatorPaint.setAlpha(getAlpha() * SELECTED_INDICATOR_ALPHA / 255);
      mBurningIndicatorPaint.setAlpha(getAlpha() * INDICATOR_ALPHA / 255);
      mBurningSelectedIndicatorPaint.setAlpha(getAlpha() * SELECTED_INDICATOR_ALPHA / 255);

      super.draw(canvas, pMapView, shadow);

      // Draws the current station so it doesn't get covered by subsequent
      // stations.
      drawCurrentStation(canvas, mCurrentWeatherStation);
    } finally {
      timing.stop();
    }
  }

  public int getAlpha() {
    return mAlpha.get();
  }

  @Override
  protected void onDrawItem(Canvas canvas, TemperatureOverlayItem temperatureOverlayItem, Point curScreenCoords, float aAngle) {
    RadarMapDebugStatistics.temperatureTraversed++;
    int zoomLevel = mProjection.getZoomLevel();

    // Show temperatures only from the zoom level of the station.
    TemperatureMap.WeatherStation station = temperatureOverlayItem.station();
    // TextUtils.equals is null-safe, so stations with a null id compare equal only to each other.
    boolean stationWillBeDrawnLater = mCurrentWeatherStation != null &&
        TextUtils.equals(temperatureOverlayItem._station.id, mCurrentWeatherStation.id);
    // A station with minZoomLevel 8 appears at zoom 8 and above; the current station is skipped
    // here and drawn later in bold.
    if (zoomLevel >= station.minZoomLevel() && !stationWillBeDrawnLater) {
      drawStation(canvas, curScreenCoords, station, false);
      RadarMapDebugStatistics.temperatureVisible++;
    }
  }

  /**
   * Draws the current weather station (if any).
   */
  protected void drawCurrentStation(Canvas canvas, TemperatureMap.WeatherStation station) {
    if (station == null) {
      return;
    }

    // The geoPoint is projected to map pixels, reusing mStationPoint.
    mStationPoint = mProjection.toPixels(station.geoPoint, mStationPoint);

    drawStation(canvas, mStationPoint, station, true);
  }

  protected void drawStation(Canvas canvas, Point stationPoint, TemperatureMap.WeatherStation station, boolean selected) {
    String text = station.degreesText();
    if (DebugHelper.showTemperatureStationNames) {
      text += " " + station.id();
    }
    (selected ? mSelectedTextPaint : mTextPaint).getTextBounds(text, 0, text.length(), measuredTextBounds);

    int rectWidth = measuredTextBounds.width();
    int rectHeight = measuredTextBounds.height();
    int textTop = -rectHeight;
    int textLeft = 0;
    // Example at 1 px per dp: 40x14 text gives rect (0,-14,40,0), the inset grows it to
    // (-8,-20,48,6), and centring on station (100,100) yields oval (72,87,128,113).
    ovalRect.set(textLeft, textTop, textLeft + rectWidth, textTop + rectHeight);
    ovalRect.inset(-INSET_X_PX, -INSET_Y_PX);
    ovalRect.offset(stationPoint.x - ovalRect.centerX(), stationPoint.y - ovalRect.centerY());

    Paint ip = mIndicatorPaint;
    // Freezing is checked first; anything between 32 and 89 keeps the plain white paint.
    if (station.degrees <= 32) {
      ip = selected ? mFreezingSelectedIndicatorPaint : mFreezingIndicatorPaint;
    } else if (station.degrees >= 89) {
      ip = selected ? mBurningSelectedIndicatorPaint : mBurningIndicatorPaint;
    }
    canvas.drawOval(new RectF(ovalRect), ip);

    // The text's left edge and baseline are set from the oval centre, e.g. (80,107) in the example
    // above, so the measured text sits centred.
    canvas.drawText(text,
        ovalRect.centerX() - (rectWidth / 2),
        ovalRect.centerY() + (rectHeight / 2),
        (selected ? mSelectedTextPaint : mTextPaint));

    UIHelper.drawRedMarker(canvas, stationPoint);
  }

  @Override
  protected boolean hitTest(TemperatureOverlayItem item, final Drawable marker, final int hitX, final int hitY) {
    // The marker's bounds are first placed around the CENTER hotspot, then tested against the tap
    // point.
    boundToHotspot(marker, item.getMarkerHotspot());
    return marker.getBounds().contains(hitX, hitY);
  }

  /**
   * Sets the station that will always be drawn as selected.
   */
  public void setCurrentWeatherStation(TemperatureMap.WeatherStation weatherStation) {
    mCurrentWeatherStation = weatherStation;
  }

  /**
   * Title and snippet are left empty; the station holds all displayed data and can be swapped with
   * setStation.
   */
  public static class TemperatureOverlayItem extends OverlayItem {
    private TemperatureMap.WeatherStation _station;
    float degrees;

    public TemperatureOverlayItem(TemperatureMap.WeatherStation station, GeoPoint geoPoint) {
      super("", "", geoPoint);
      _station = station;
    }

    public TemperatureMap.WeatherStation station() {
      return _station;
    }

    public void setStation(TemperatureMap.WeatherStation station) {
      _station = station;
    }
  }


}
