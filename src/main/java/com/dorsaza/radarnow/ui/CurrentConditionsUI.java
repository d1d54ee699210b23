/*
 * Drives the current-conditions panel over the radar map: it picks the weather station nearest a
 * location, loads that station's details through the shared cached request queue, fills the panel
 * views and reserves map space for the panel. The entry points show, showForLocation,
 * showForWeatherStation and showAfterScroll all end in getCurrentConditions. Its promise callback
 * then calls onReceivedCurrentWeather and bindCurrentWeather, and finally setVisible(true).
 * setVisible posts onWillChangeVisibility, which adds or removes the map viewport margin and moves
 * the crosshair. The class shares mCurrentWeather, the snap-to-station setting and the static
 * WeatherActivity.sForecastLocation with the map activity. When a load fails, the station is
 * removed from the global station list and the nearest remaining station is tried.
 */
package com.dorsaza.radarnow.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIDialogs;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.properties.Properties;
import com.fentavik.lib.properties.Property;
import com.fentavik.lib.ui.Scope;
import com.dorsaza.lib.LocationHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.DetailedWeatherActivity;
import com.dorsaza.radarnow.activities.WeatherActivity;
import com.dorsaza.radarnow.api.networking.CurrentConditionsLoadTask;
import com.dorsaza.radarnow.api.networking.DiskCacheQueue;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.RadarNowSettings;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.images.ImageSupervisor;
import com.dorsaza.radarnow.model.TemperatureMap;
import com.dorsaza.radarnow.model.WeatherDetailsResponse;
import com.dorsaza.radarnow.overlays.RNMapView;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;

/**
 * Current conditions UI. It is used on radar map activity.
 * 
 */
public class CurrentConditionsUI extends AbsActivityPartial<Activity> {

	/**
	 * Wraps one weather-details response with the station id and location it was loaded for, and
	 * formats its header fields for the panel. The unit flag changes only temperature and
	 * dewpoint; visibility and wind are always read from the imperial values.
	 */
	public static class CurrentWeather {
		public final WeatherDetailsResponse response;
		public final String weatherStationId;
		public final Location location;
		
		public CurrentWeather(String weatherStationId, Location location, WeatherDetailsResponse response) {
			this.response = response;
			this.weatherStationId = weatherStationId;
			this.location = location;
		}
		
		private boolean isFarenheit = true;
		public boolean isFarenheit() {
			return isFarenheit;
		}
		public void setIsFarenheit(boolean value) {
			isFarenheit = value;
		}
		
		
		public String locationTitle() {
			return response.getHeader().getSiteName().getValue();
		}
		
		public String temperature() {
			return (isFarenheit ? response.getHeader().getTemp().getImp() : response.getHeader().getTemp().getMet() );
		}
		
		/**
		 * Gives the numeric Fahrenheit temperature used to update the station marker, or 0 when
		 * the temperature is missing, is "--", or cannot be parsed. For example, a first token of
		 * "72.6" is rounded by formatFloatToInt to "73" and returned as 73.0f.
		 */
		public float temperatureValueF(){
			if (response.getHeader().getTemp() == null || response.getHeader().getTemp().getImp().equals("--"))
				return 0.0f;
			String[] temp = response.getHeader().getTemp().getImp().split(" ");
			try {
			return Float.parseFloat(formatFloatToInt(temp[0]));
			} catch (Exception e) {
				return 0.0f;
			}
		}

		/**
		 * Returns the value rounded to a whole-number string, or "" when it is not a number; the
		 * caller's Float.parseFloat then throws on "" and falls back to 0.
		 */
		private String formatFloatToInt(String value)
		{
			try {
				float numberAsFloat = Float.parseFloat(value);
				return String.format("%.0f", numberAsFloat);
			} catch (Exception e) {
				return "" ;
			}
		}

		public String weather() {
			return response.getHeader().getWx_string().getValue();
		}
		
		public String humidity() {
			return response.getHeader().getRelativeHumidity().getValue();
		}	
		
		public String visibility() {			
			return response.getHeader().getVisibility().getImp();
		}	
		
		public String dewpoint() {	
			return isFarenheit ?response.getHeader().getDewpoint().getImp():response.getHeader().getDewpoint().getMet();
		}

		public String windchill() {	
			return "";
		}		
		
		
		public String heatIndex() {
			return "";
		}	
		
		
		public String windDetails() {			
			return response.getHeader().getWind().getShort().getImp();
		}
		
		public String windString() {			
			return response.getHeader().getWind().getLong().getImp();
		}
	}
	
	
	private boolean isFirstCall = true; 
	protected Location mScrollToLocation;
	protected Location mLastScrolledToLocation;
	
	/**
	 * Id and title of the station currently displayed; kept separately from mCurrentWeather
	 * because the debug title and the details dialog read them.
	 */
	protected String mWeatherStationId;
	private WeatherDetailsResponse mWeatherDetailsResponse;
	
	protected String mWeatherStationTitle;
	protected CurrentWeather mCurrentWeather;
	/**
	 * Shared setting: when true, a successful load scrolls the map onto the station or the
	 * reported point.
	 */
	protected final Properties.BooleanProperty mSnapToWeatherStation;
	
	protected boolean mVisibleCurrentConditions = false;
	/**
	 * Only the bottom is ever set, to the panel height, so the map keeps its centre clear of the
	 * panel.
	 */
	protected Rect mViewportMargin = new Rect(0,0,0,0);
	/**
	 * Requests are queued with this object as the tag, so cancelRunningRequests can drop every
	 * pending load of this panel at once.
	 */
	protected final DiskCacheQueue mRequestQueue = RadarNow.core().cachedRequestQueue();
	private final Scope mScope;
	
	/**
	 * Count of margin additions minus removals, logged only; it stays at 0 or 1 while show and
	 * hide alternate.
	 */
	private int mAddRemoveMarginsBalance = 0;
	
	public static final double LOCATION_PROXIMITY_THRESHOLD = 5;

	/** Small scroll tolerance, in dp. */
	public static int SMALL_TOLERANCE_DP = 2;
	
	/**
	 * The field initializers for isInProgress and onInProgressChanged have already run when this
	 * body executes, so the inline progress indicator follows isInProgress from the start.
	 */
	public CurrentConditionsUI(Scope.ScopeOfActivity<RadarMapActivity> scope,  RadarNowSettings settings) {
		super(scope.activity());
		mScope = scope;
		mSnapToWeatherStation = settings.snapToWeatherStations;
		isInProgress.whenChanged(onInProgressChanged);
	}
	
	@Override
	public RadarMapActivity activity() {
		return (RadarMapActivity)super.activity();
	}
	
	public RNMapView getMapView() {
		return activity().getMapView();
	}
	
	public void attachToView() {
		getMapView().addSizeChangedListener(onMapViewSizeChanged);		
	}
	public Scope scope() {
		return mScope;
	}
	
	public boolean isVisible() {
		return mVisibleCurrentConditions;
	}
	
	public Location getWeatherStationLocation() {
		if (mCurrentWeather == null) return null;
		return mCurrentWeather.location; 
	}
	
	/**
	 * The change handler is posted only on a real change, so viewport margins are added and
	 * removed in pairs. Posting delays it until after this call has shown the panel, so the panel
	 * height can be measured. The literal 8 is View.GONE.
	 */
	public void setVisible(final boolean show) {

		MightyLog.i("Current conditions: show: %s current visibility: %s", show, mVisibleCurrentConditions);
		if (mVisibleCurrentConditions!= show) {
			ThisApp.handler().post(new Runnable(){
				public void run() {onWillChangeVisibility(show);}}
			);
		}
		mVisibleCurrentConditions = show;
		activity().findViewById(R.id.bottomDivider).setVisibility(8);
		UIHelper.showView(activity(), R.id.current_conditions, isVisible());
        activity().ui().onUpdateUIControls();

		// Hiding cancels the pending loads and clears the highlighted station on the map.
		if (!isVisible()) {
			onWillHide();
			getMapView().setCurrentWeatherStation(null);
		}
		activity().ui().controller.isVisibleCurrentConditions.set(show);
	}
	
	/**
	 * Occurs when current conditions controls will be hidden or displayed.
	 * 
	 * @param show should be shown
	 */
	protected void onWillChangeVisibility(boolean show) {
		if (show) {
			// The margin equals the panel height, and mScrollToLocation is passed along so the map
			// can keep the requested point in view.
			mViewportMargin.bottom = scope().ctrl(R.id.current_conditions).view().getHeight();
			getMapView().addViewportMargin(mViewportMargin, mScrollToLocation);
		} else {
			// Clearing mCurrentWeather makes the next showForLocation or showForWeatherStation
			// request data again, even for the same station. It is kept on show: the panel only
			// becomes visible once the weather it shows has been received.
			mCurrentWeather = null;
			getMapView().removeViewportMargin(mViewportMargin, null);
		}
		updateCrosshairPosition(show);
		MightyLog.i("Current conditions: margins balance: %s", mAddRemoveMarginsBalance+= show ? 1 : -1);
	}
	
	/** Shows current conditions (for location = screen center). */
	@Override
	public void show() {
		// Also makes the screen centre the forecast location used by WeatherActivity.
		showForLocation(WeatherActivity.sForecastLocation = getMapView().getScreenCenterLocation());
	}
	
	/**
	 * Loads the nearest station only if it differs from the one shown, so repeated calls for the
	 * same area cause no requests. With no station nearby it loads by raw location, but only while
	 * the panel is hidden; a visible panel keeps its data.
	 */
	public void showForLocation(Location location) {
		MightyLog.i("Current conditions: show for location: %s", LocationHelper.format(location));
		if (location == null) return;
		mScrollToLocation = location;
		TemperatureMap.WeatherStation station= getWeatherStations().findNearestStation(location);
		if (station != null) {
			if (mCurrentWeather == null || !mCurrentWeather.weatherStationId.equals(station.id))
				getCurrentConditions(
					station, null 
				);
		} else if (!isVisible()) {
			getCurrentConditions(null, location);
		}
	}
	
	/**
	 * Reloads the same station only when the screen centre is more than 1000 m from it
	 * (Location.distanceTo gives metres). For example, 1500 m away reloads, 400 m does nothing. A
	 * station with a null id is ignored.
	 */
	public void showForWeatherStation(TemperatureMap.WeatherStation station) {
		MightyLog.i("Current conditions: show for station: [%s]", station.id);
		mScrollToLocation = station.location;

		if (station.id != null) {
			if (mCurrentWeather == null || !mCurrentWeather.weatherStationId.equals(station.id)) {
					getCurrentConditions(station, null);
			}  else { 
				if (getMapView().getScreenCenterLocation().distanceTo(station.location)>1000)
					getCurrentConditions(station, null);				
			
			}
		}
	}
	
	/**
	 * Shows data for the best station or for the map view center.
	 * */
	public void showAfterScroll() {
		Location location = getMapView().getScreenCenterLocation();
		MightyLog.i("Current conditions: show after scroll: %s", LocationHelper.format(location));
		mLastScrolledToLocation = location; 
		if (!isFirstCall) {
			if (!WeatherActivity.isLongPress)
				WeatherActivity.sForecastLocation = location;
		} else
			isFirstCall = false;

		
		// A found station overrides the forecast location with the station's own location, so
		// forecasts match the data shown.
		TemperatureMap.WeatherStation station = getWeatherStations().findNearestStation(location);
		if (station!= null) {
			WeatherActivity.sForecastLocation = station.location;
			showForWeatherStation(station);
			return;
		}
		
		WeatherActivity.sForecastLocation = location;
		showForLocation(location);
	}
	
	/**
	 * Skipped while the map is already scrolling, to avoid fighting the user's gesture. The
	 * previous centre is recorded before the target. The map moves only while the panel is
	 * visible, with a SMALL_TOLERANCE_DP tolerance.
	 */
	protected void scrollToLocation(Location location) {
		if (getMapView().isScrolling()) return;
		if (location == null ) return;
		mLastScrolledToLocation = getMapView().getScreenCenterLocation();
		mScrollToLocation = location;
		if (isVisible())
			getMapView().scrollToLocation(location, SMALL_TOLERANCE_DP);
	}
	

	private final Property.OnChangedProperty<Boolean> onInProgressChanged =  new Property.OnChangedProperty<Boolean>() {
		@Override
		public void onNewValue(Boolean value) {
			scope().ctrl(R.id.CurrentConditionsProgress).visible().set(value);
		}
	};





	/**
	 * Loads details for a station id, or for a raw location when station is null. Earlier requests
	 * are cancelled first, so only the latest load can update the panel. The modal progress dialog
	 * is shown only while the panel is hidden; a visible panel uses its inline indicator through
	 * isInProgress.
	 */
	protected void getCurrentConditions(final TemperatureMap.WeatherStation station, Location location) {
		cancelRunningRequests();
		if (activity().isFinishing()) return; 
		if (!isVisible()) {
			startDialog(
				ProgressDialog.show(activity(), 
					getString(R.string.app_name), 
					getString(R.string.msg_waiting_current_conditions), 
					true
				)); 
		}
		isInProgress.set(true);
		
		CurrentConditionsLoadTask task = 
		new CurrentConditionsLoadTask(
			station != null ? station.id 		: null,
			location, 
			mRequestQueue,
			this
		);
		task.execute().then(new Promise.PromisedRunnable<WeatherDetailsResponse>() {
			public void run() {
				// Runs on every result, success or not, which clears isInProgress through the
				// overridden dismissDialog.
				dismissDialog();
				WeatherDetailsResponse response = promise().get(); 
				if (response != null && response.isSuccess()) {
					MightyLog.i("Current conditions: received weather details for station [%s]", response.stationId);

					mWeatherDetailsResponse = response;
					CurrentWeather weather = new CurrentWeather(response.stationId, response.location, response);
					onReceivedCurrentWeather(activity(), weather, activity().imageOwner);
					
					setVisible(true);
					
					// A load by location scrolls to the point parsed from the response geo block;
					// a load by station scrolls to the station. Parse failures are caught and
					// logged, so the station update and visibility below still happen.
					if (mSnapToWeatherStation.get()) 
					try {
						if (station ==null)
					{			
					
					Location location = new Location("");
					
					location.setLatitude(Double.parseDouble(response.getGeo().getPoint().getLatitude()));
					location.setLongitude(Double.parseDouble(response.getGeo().getPoint().getLongitude()));
					
					scrollToLocation(location);
					}
					else
					{				
						
						scrollToLocation(station.location);
						
					}
						
					} catch (Exception e) {
						e.printStackTrace();
						MightyLog.e(e.getMessage());
					}
				
					// Writes the received temperature back into the shared station list so the
					// map's temperature marker matches the panel; a missing temperature writes 0.
					TemperatureMap.WeatherStationList list = getWeatherStations();
					
						TemperatureMap.WeatherStation origStation = list.findStationById(weather.response.stationId);
						if (origStation!= null) {
							origStation.updateDegrees(weather.temperatureValueF());							
						}
						
					if (!isVisible()) { 
						setVisible(true);
					}
					
					
					
					
				} else { 
					// in UI thread
					ThisApp.handler().post(new Runnable() {public void run() {
						if (station != null && station.id != null && !station.id.isEmpty())
						{
							MightyLog.i("Current conditions : No data available. STATION: "+station.id);
							getWeatherStations().removeStation(station.id);
						}
						else
						{
							MightyLog.i("Current conditions : No data available. STATION: "+"N/A");
						}
						getMapView().getOverlayManager().showTemperatures();
						MightyLog.i("Current conditions : Searching nearby station");
						TemperatureMap.WeatherStation nearby = getWeatherStations().findNearestStation(getMapView().getScreenCenterLocation());
						if (nearby!= null&& nearby.id!= null){
							MightyLog.i("Current conditions : nearby station found "+ nearby.id);
							getCurrentConditions(nearby, null);
						}
						}
					});
					

				}
				

			}});
	}
	
	protected void onWillHide() {
		cancelRunningRequests();
	}

	/**
	 * Also used when the panel hides, so a response arriving afterwards is not applied.
	 */
	public void cancelRunningRequests() {
		dismissDialog();
		mRequestQueue.cancelAll(this);
	}
	
	/**
	 * Stores the weather and highlights its station on the map; the station is null when the id is
	 * not in the list. It then binds the views. Click handlers are installed again on every call;
	 * each set replaces the previous one, and the handlers read mCurrentWeather at click time, so
	 * they act on the latest station.
	 */
	public void onReceivedCurrentWeather(Activity activity, final CurrentWeather weather, final ImageSupervisor.ImageOwner imageOwner) {
		mCurrentWeather = weather;
		mWeatherStationId = weather.weatherStationId;
		mWeatherStationTitle = weather.locationTitle();
		
		TemperatureMap.WeatherStation station =getWeatherStations().findStationById(weather.weatherStationId);
		getMapView().setCurrentWeatherStation(station);
		
		if (mCurrentWeather != null)
			bindCurrentWeather();
		
		
		scope().ctrl(R.id.TemperatureWrapper).onClick().set(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCurrentWeather == null) return;				
				mCurrentWeather.setIsFarenheit(!mCurrentWeather.isFarenheit());
				bindCurrentWeather();
			}
		});
		
		
		// Switches between short and long wind text; the choice lives on this UI, so it carries
		// over to the next station.
		scope().ctrl(R.id.WindWrapper).onClick().set(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCurrentWeather == null) return;				
				 mShowWindString ^= true;
				bindCurrentWeather();
			}
		});


		// Sends the full response JSON as a string extra named "data" to the detailed weather
		// screen.
		scope().ctrl(R.id.moreButton).onClick().set(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWeatherDetailsResponse!= null) {
					MightyLog.i("UI: Detailed Weather");
					Intent intent = new Intent( activity(), DetailedWeatherActivity.class );

					Bundle data = new Bundle();
					data.putString("data", mWeatherDetailsResponse.getJsonData().toString());
					intent.putExtras(data);

					activity().startActivity(intent);
				}			}
		});

		// Tapping either header swaps it for the other; the title-only header reverts by itself
		// after a delay.
		scope().ctrl(R.id.FullHeader).onClick().set(
			new View.OnClickListener() { public void onClick(View v) { showHeaderWithTitleOnly(true);}});
		
		scope().ctrl(R.id.HeaderWithTitleOnly).onClick().set(
			new View.OnClickListener(){ public void onClick(View v) { showHeaderWithTitleOnly(false);}});
		
		View.OnLongClickListener onStationTitleLongClick = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				onStationTitleLongClick();
				return true;
			}
		};
		
		scope().ctrl(R.id.FullHeader).onLongClick().set(onStationTitleLongClick);
		scope().ctrl(R.id.HeaderWithTitleOnly).onLongClick().set(onStationTitleLongClick);
		
		// Requests a new layout from the parent, because the panel height can change when sections
		// are shown or hidden.
		scope().ctrl(R.id.current_conditions).view().getParent().requestLayout();

	}
	
	protected TemperatureMap.WeatherStationList getWeatherStations() {
		return RadarNow.core().model().weatherStations();
	}
	
	/**
	 * isSnapping is read when the menu is built, so the toast and the snap item's label reflect
	 * the setting at that time. Locate still scrolls even when snapping was already on;
	 * scrollToLocation ignores a null station location.
	 */
	private void onStationTitleLongClick() {
		MightyMenu menu = new MightyMenu(activity(), R.string.title_current_conditions);
		final boolean isSnapping = mSnapToWeatherStation.get();

			menu.addItem(R.string.title_locate_station, new Runnable() { public void run() {
				if (isSnapping)
					UIHelper.toast(R.string.msg_weather_station_is_already_located);
				Location weatherStationLocation = getWeatherStationLocation();
				scrollToLocation(weatherStationLocation);
				MightyLog.i("Current conditions: Scroll to location %s", LocationHelper.format(weatherStationLocation)); 

			}});
	
		menu.addItem(R.string.title_show_details, new Runnable() { public void run() {
			String message = String.format("Weather station: [%s] %s\nStation location: %s\n\nForecast location: %s\nCrosshair: %s",
					mWeatherStationId,
					mWeatherStationTitle,
					LocationHelper.format(getWeatherStationLocation()),
					LocationHelper.format(WeatherActivity.sForecastLocation),
					LocationHelper.format(getMapView().getScreenCenterLocation())
			);
			UIDialogs.showMessage(activity(), message);
		}});

		
		menu.addItem(Rx.format(R.string.title_format_snap_to_station, 
				Rx.string(isSnapping ? R.string.title_disable : R.string.title_enable)), 0, new Runnable() { public void run() {
			// Turning snapping on jumps to the current station at once; turning it off leaves the
			// map where it is.
			mSnapToWeatherStation.toggle();
			// Scroll to weather station if possible
			if (mSnapToWeatherStation.get()) {
				Location weatherStationLocation = getWeatherStationLocation();
				scrollToLocation(weatherStationLocation);
			}
			MightyLog.i("Current conditions: Snap to weather stations set to %s", mSnapToWeatherStation.get() );
		}});
		
		menu.addCancel();
		menu.show();
	}
	

	/**
	 * Resizing the map moves its centre, so the crosshair is realigned, but only while the panel
	 * is visible.
	 */
	protected RNMapView.OnSizeChangedListener onMapViewSizeChanged = new RNMapView.OnSizeChangedListener() {
		@Override
		public void onSizeChanged(int w, int h, int oldW, int oldH) {
			if (!isVisible()) return;
			updateCrosshairPosition(true);
		};
	};

	
	
	/** 
	 * Repositions crosshair to be in a center of the map view visible area.
	 * 
	 * @param show should show crosshair
	 */
	protected void updateCrosshairPosition(boolean show) {
		Scope.Control control = scope().ctrl(R.id.CurrentConditionsCrosshair);
		control.visible().set(show);
		if (!show) return;
		final View view = control.view();
		// Sizes are read after the next layout pass, because the crosshair may not be measured
		// yet. The listener removes itself so it runs once per call.
		ViewTreeObserver vto = view.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					
					int height = view.getHeight();
					Point viewCenter = getMapView().getCenterPointWithMargins();
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
					// The crosshair's centre is placed on the map centre, with the margins taken
					// into account. For example, a centre y of 600 and a height of 40 give a top
					// margin of 580. The cast requires the crosshair to sit in a RelativeLayout.
					params.topMargin = viewCenter.y - height / 2;
					view.setLayoutParams(params);
				}
			});
		}
	}
	
	
	
	protected boolean mShowWindString=false;
	/**
	 * Requires mCurrentWeather to be non-null. Each optional section (temperature, wind, dewpoint,
	 * visibility) is hidden together with its gap when the header lacks that value. Windchill and
	 * heat index are always hidden. Debug mode prefixes the title with the station id.
	 */
	private void bindCurrentWeather() {
		String title = mWeatherStationTitle;
		if (Settings.isDebug().get()) title = String.format("[%s] %s", mWeatherStationId, title); 
		scope().ctrl(R.id.locationTitle).setText(title);
		scope().ctrl(R.id.locationTitle2).setText(title);
		boolean hasTemp = mCurrentWeather.response.getHeader().getTemp()!=null;
		String temperature = hasTemp ? mCurrentWeather.temperature() : "";
		scope().ctrl(R.id.temperature).setText(temperature);
		
		
		

		
		scope().ctrl(R.id.weather_state_wrapper).visible().set(hasTemp);			
		
		scope().ctrl(R.id.weather).setText(mCurrentWeather.weather());
		boolean hasWind = mCurrentWeather.response.getHeader().getWind()!= null;
		scope().ctrl(R.id.WindWrapper).visible().set(hasWind);
		// Exactly one of the two wind texts is visible, as chosen by mShowWindString.
		scope().ctrl(R.id.wind_details).setText(hasWind ? mCurrentWeather.windDetails() : "").visible().set(!mShowWindString);
		scope().ctrl(R.id.wind_string).setText(hasWind ? mCurrentWeather.windString() : "").visible().set(mShowWindString);
		
		scope().ctrl(R.id.windchill_gap).visible().set(false);
		scope().ctrl(R.id.windchill_wrapper).visible().set(false);
		scope().ctrl(R.id.windchill_string).setText(mCurrentWeather.windchill());
		scope().ctrl(R.id.WindGap).visible().set(hasWind);
		
		boolean hasDewpoint = mCurrentWeather.response.getHeader().getDewpoint()!= null;

		scope().ctrl(R.id.dewpoint_gap).visible().set(hasDewpoint);
		scope().ctrl(R.id.dewpoint_wrapper).visible().set(hasDewpoint);
		scope().ctrl(R.id.dewpoint_string).setText(hasDewpoint ? mCurrentWeather.dewpoint() : "");
		
		scope().ctrl(R.id.heat_index_gap).visible().set(false);
		scope().ctrl(R.id.heat_index_wrapper).visible().set(false);
		scope().ctrl(R.id.heat_index_string).setText(mCurrentWeather.heatIndex());
		
		 scope().ctrl(R.id.relative_humidity).setText(mCurrentWeather.humidity());
		 scope().ctrl(R.id.pressure_in).setText(mCurrentWeather.response.getHeader().getBarometer().getImp());
		 boolean visibilityHas = mCurrentWeather.response.getHeader().getVisibility()!= null;
		 scope().ctrl(R.id.visibility_gap).visible().set(visibilityHas);
		 scope().ctrl(R.id.visibility_wrapper).visible().set(visibilityHas);
		 if (visibilityHas)
			 scope().ctrl(R.id.visibility_mi).setText(mCurrentWeather.visibility());
		 


	}
	
	protected Properties.BooleanProperty isInProgress = new Properties.BooleanProperty();
	
	public static final int SHOW_TITLE_ONLY_DELAY_MS = 5000;
	/**
	 * Showing the title-only header schedules hideTitleOnly to restore the full header after
	 * SHOW_TITLE_ONLY_DELAY_MS.
	 */
	public void showHeaderWithTitleOnly(boolean enable) {

		scope().ctrl(R.id.HeaderWithTitleOnly).visible().set(enable);
		scope().ctrl(R.id.FullHeader).visible().set(!enable);
		if (enable) ThisApp.handler().postDelayedAndRemoveExisting(	hideTitleOnly, SHOW_TITLE_ONLY_DELAY_MS );  
	}
	
	final Runnable hideTitleOnly = new Runnable() { public void run() {
		showHeaderWithTitleOnly(false);
	}};
	
	
	
	/**
	 * Ending the dialog also ends the inline indicator, so cancellation and completion both clear
	 * the progress state.
	 */
	@Override
	protected void dismissDialog() {
		super.dismissDialog();
		isInProgress.set(false);
		
	}


}
