/*
 * Models the objects on the radar map that react to taps: favorites, alerts, the current location,
 * an arbitrary tapped point, radar stations and weather stations. onTap sends a tap to onSingleTap
 * or onLongTap. The base single tap opens the current-conditions panel only when that panel is
 * already visible, and subclasses fall back to their own menus or actions when it returns false.
 * AbsClickableFavorableObject builds a shared long-tap popup menu through the
 * addLongTapPopupMenuItems hook, and subclasses call super first and then append their own items.
 * Several paths write the static WeatherActivity.isLongPress and sForecastLocation fields.
 */
package com.dorsaza.radarnow.radarmap;

import android.app.Activity;
import android.location.Location;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.dorsaza.lib.LocationHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.WarningListActivity;
import com.dorsaza.radarnow.activities.WeatherActivity;
import com.dorsaza.radarnow.alerts.WarningBroadcaster;
import com.dorsaza.radarnow.alerts.WarningRecord;
import com.dorsaza.radarnow.alerts.Warnings;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.model.RadarStation;
import com.dorsaza.radarnow.model.RadarStationFailure;
import com.dorsaza.radarnow.model.TemperatureMap;
import com.dorsaza.radarnow.ui.CurrentConditionsUI;
import com.dorsaza.radarnow.ui.FavoritesUI;

import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * Object on map which responds to single and long taps.
 */
public abstract class ClickableMapObject {

	/** Dispatches to the single or long tap handler. */
	public void onTap(Activity activity, boolean isSingleTap) {
		// The boolean each handler returns is not used here; only callers that call onSingleTap or
		// onLongTap directly see it.
		if (isSingleTap)
			onSingleTap(activity);
		else
			onLongTap(activity);
	}

	/** Override to receive a reaction to a single tap.  Should return true if object is recognized. */
	public boolean onSingleTap(Activity activity) {
		// Acts only inside RadarMapActivity while the current-conditions panel is visible. A true
		// result tells overriding subclasses that the tap is already handled and they should skip
		// their own behaviour.
		if(activity instanceof RadarMapActivity)
			if (((RadarMapActivity)activity).ui().currentConditionsUI().isVisible())
				if(showCurrentConditions((RadarMapActivity)activity))
					return true;
		return false;
	}

	/**
	 * Returns false when the object has no location, for example an alert whose polygon has no
	 * vertices, so the caller can fall back.
	 */
	protected boolean showCurrentConditions(RadarMapActivity mapActivity) {
		Location l = getLocationForCurrentConditions();
		if (l != null) {
			MightyLog.i("Current conditions: scroll to map object [%s]", toString());
			// The forecast location is only replaced while isLongPress is false.
			// ClickableArbitraryMapLocation.name() sets it to true, and after that this line no
			// longer updates sForecastLocation.
			if(!WeatherActivity.isLongPress)
				WeatherActivity.sForecastLocation = l;
			mapActivity.ui().currentConditionsUI().showForLocation(l);
			return true;
		}
		return false;
	}

	/**
	 * Reports which kinds of tap the object accepts. Only ClickableArbitraryMapLocation turns
	 * single tap off.
	 */
	public boolean isSingleTap() {
		return true;
	}
	
	/** Override to receive a reaction to a long tap.  Should return true if object is recognized. */
	public boolean onLongTap(Activity activity) {
		// Returning false lets the super.onLongTap checks in subclasses fall through to their own
		// handling.
		return false;
	}
	public boolean isLongTap() {
		return true;
	}
	
	/** Override to add menu items to the long tap popup menu. */
	public void addLongTapPopupMenuItems(Activity activity, MightyMenu menu) {
	}

	// Object properties
	
	public abstract Location location();
	/**
	 * A new GeoPoint is built from location() on every call. ClickableRadarStation overrides this
	 * to use the station's own point.
	 */
	public GeoPoint geoPoint() { return new GeoPoint(location()); }
	public abstract String name();
	public String fullname() { return name(); }
	
	/**
	 * Marked final, so every showCurrentConditions path uses location(). ClickableWeatherStation
	 * bypasses it by overriding showCurrentConditions instead.
	 */
	protected final Location getLocationForCurrentConditions() {
		return location();
	}

	/** Base class for clickable objects that can be added to favorites and shown in current conditions. */
	public static abstract class AbsClickableFavorableObject extends ClickableMapObject {

		/**
		 * Supplies the analytics title passed to MightyMenu. Subclasses return a string resource
		 * or a fixed label.
		 */
		protected abstract String getAnalyticsTitleOfMenu();
		protected abstract void trackAnalyticsForCurrentConditions();

		@Override
		public boolean onLongTap(final Activity activity) {
			// The inherited onLongTap returns false, so for these subclasses the popup is always
			// built and the method returns true.
			if (super.onLongTap(activity))
				return true;

			// The title comes from fullname(). For ClickableArbitraryMapLocation this calls
			// name(), which also sets the WeatherActivity statics.
			MightyMenu popup = new MightyMenu(activity, fullname(), getAnalyticsTitleOfMenu());

			addLongTapPopupMenuItems(activity, popup);

			// Cancel is added after all items, including those from subclasses, so it is always
			// the last entry.
			popup.addCancel();
			popup.show();
			return true;
		}

		@Override
		public void addLongTapPopupMenuItems(final Activity activity, MightyMenu menu) {
			super.addLongTapPopupMenuItems(activity, menu);

			// Captured once, when the menu is built, so the log line names the object even when it
			// runs later.
			final String objectName = toString();
			final boolean isMapActivity = (activity instanceof RadarMapActivity);
			// Null outside the map activity. It is only used inside the item added under the
			// isMapActivity check.
			final RadarMapActivity radarMapActivity = isMapActivity ? (RadarMapActivity)activity : null;

			if(isMapActivity) {
				menu.addItem(R.string.title_current_conditions, new Runnable() { @Override public void run() {
					MightyLog.i("Current conditions: requested for map object [%s]", objectName);
					// location() is read when the item is chosen, not when the menu is built.
					radarMapActivity.ui().currentConditionsUI().showForLocation(location());
					trackAnalyticsForCurrentConditions();
				}});
			}
			
			menu.addItem(R.string.title_add_to_favorites, new Runnable() { @Override public void run() {
				onAddFavorite(activity, nameForFavorite(), location());
			}});
			
			// ClickableCurrentLocation returns false from canSetAsCurrent, so only other locations
			// get this item.
			if(isMapActivity && canSetAsCurrent()) {
				menu.addItem(R.string.title_set_as_current, new Runnable() { @Override public void run() {
					// Updates both the core current location and the map overlay, so the stored
					// value and the marker on the map agree.
					RadarNow.core().currentLocation().set(location());
					((RadarMapActivity)activity).getMapView().getOverlayManager().setCurrentLocationForOverlay(location());
				}});
			}
			
			if (SettingsWrapperRadarNow.isDebug()) {
				menu.addItem(R.string.title_show_coordinates, new Runnable() { @Override public void run() {
					String message = String.format(Rx.string(R.string.msg_current_coordinates), location().getLatitude(), location().getLongitude());
					UIHelper.showMessage(activity, message, name(), null);
				}});
			}
		}

		protected boolean canSetAsCurrent() { return true; }

		/** What name to save into the bookmark. */
		protected String nameForFavorite() {
			return name();
		}
		
		protected void onAddFavorite(final Activity activity, final String favoriteName, final Location location) {
			// Stops before any editor appears when the upgrade manager does not allow favorites.
			if (!RadarNow.core().upgradeManager().ui(activity).checkIfAllowFavorites())
				return;

			final SimpleTextEditor editor = new SimpleTextEditor(activity) {

				@Override
				public void onSaveNewValue(String newValue) {
					super.onSaveNewValue(newValue);
					// Saves under the name the user typed, at this object's own location().
					FavoritesUI.Favorites.addFavorite(newValue, AbsClickableFavorableObject.this.location());
					// Requests a redraw from outside the UI thread path so the map can show the
					// new favorite.
					if (activity instanceof RadarMapActivity)
						((RadarMapActivity)activity).getMapView().postInvalidate();
				}
				
			};
			
			editor.setTitle(R.string.title_add_to_favorites);
			editor.setDetails(Rx.string(R.string.msg_add_to_favorites_details));
			// Prefills the editor with nameForFavorite(). For the current location this is "lat,
			// lon" with six decimals, for example "40.712800, -74.006000".
			editor.setValue(nameForFavorite());
			editor.show();
		}

	}
	
	/** Clickable favorites. */
	public static class ClickableFavorite extends ClickableMapObject {
		private FavoritesUI.Favorite _favorite;

		public ClickableFavorite(FavoritesUI.Favorite f) {
			_favorite = f;
		}

		public String toString() {
			return "Favorite: " + name();
		}
		
		public String name() {
			return _favorite.name();
		}
		public String fullname() {
			return String.format("%s: %s", Rx.string(R.string.title_favorite), name());
		}
		public Location location() {
			return _favorite.location();
		}

		@Override
		public boolean onSingleTap(Activity activity) {
			// When the current-conditions panel does not handle the tap, a single tap shows the
			// same favorite options as a long tap.
			if (super.onSingleTap(activity))
				return true;
			return onLongTap(activity);
		}
		
		@Override
		public boolean onLongTap(Activity activity) {
			if (super.onLongTap(activity))
				return true;
			MightyLog.i("Long-tapped favorite: " + _favorite.name());
			// Casts the activity to RadarMapActivity without a check, so this is reached only from
			// a map activity.
			new FavoritesUI((RadarMapActivity)activity).showFavoriteOptions(_favorite);
			return true;
		}
	}
	
	/** Alert. */
	public static class ClickableAlert extends ClickableMapObject {
		private WarningRecord _warning;

		public ClickableAlert(WarningRecord warning) {
			_warning = warning;
		}

		public String toString() {
			return "Alert: " + name();
		}
		public String name() {
			return _warning.getEvent();
		}
		public String fullname() {
			return String.format("%s: %s", Rx.string(R.string.title_alert), name());
		}
		public Location location() {
			List<GeoPoint> vertixes = _warning.getPolygonVertixes();
			// Uses the first polygon vertex as the alert's position. An empty vertex list gives
			// null.
			return vertixes.size() <= 0 ? null : LocationHelper.locationFromGeoPoint(vertixes.get(0));
		}

		@Override
		public boolean onSingleTap(Activity activity) {
			// Skips the base current-conditions handling entirely, so a single tap on an alert
			// always opens its menu.
			return onLongTap(activity);
		}
		
		@Override
		public boolean onLongTap(final Activity activity) {
			if (super.onLongTap(activity))
				return true;
			MightyLog.i("Long-tapped alert: " + _warning.getMsgid());

			final MightyMenu menu = new MightyMenu(activity, _warning.getEvent(), Rx.string(R.string.title_alert));

			menu.addItem(R.string.title_open_details, new Runnable() { @Override public void run() {
				WarningListActivity.openWarningDetails(activity, _warning);
			}});

			menu.addItem(R.string.title_dismiss, new Runnable() { @Override public void run() {
				// The first runnable dismisses the warning and refreshes alert visibility. The
				// second tells WarningBroadcaster that the warnings changed.
				RadarNowApp.inDatabase(
						new Runnable() { @Override public void run() {
							_warning.dismiss();
							Warnings.updateVisibility(activity);
						}},
						new Runnable() { @Override public void run() {
							WarningBroadcaster.instance().updatedWarnings();
						}}
						);
			}});

			menu.addCancel();
			menu.show();
			
			return true;
		}
		
	}
	
	/** Current location. */
	public static class ClickableCurrentLocation extends AbsClickableFavorableObject {
		private Location _location;

		public ClickableCurrentLocation(Location loc) {
			_location = loc;
		}

		@Override
		public String toString() {
			return "Current location: " + LocationHelper.format(_location);
		}
		@Override public String name() {
			return Rx.string(R.string.title_current_location);
		}
		@Override protected String nameForFavorite() {
			// Uses the numeric coordinates rather than the translated "current location" title, so
			// the saved favorite keeps a concrete position.
			return String.format("%f, %f", location().getLatitude(), location().getLongitude());
		}
		public Location location() {
			return _location;
		}

		/**
		 * Falls back to the long-tap popup when the current-conditions panel did not take the tap.
		 */
		public boolean onSingleTap(Activity activity) {
			if (super.onSingleTap(activity))
				return true;
			
			return onLongTap(activity);
		}

		
		@Override protected String getAnalyticsTitleOfMenu() {
			return Rx.string(R.string.title_current_location);
		}
		@Override protected void trackAnalyticsForCurrentConditions() {
		}

		@Override
		public void addLongTapPopupMenuItems(final Activity activity, MightyMenu menu) {
			super.addLongTapPopupMenuItems(activity, menu);
			
			// Does nothing when the menu was opened from an activity other than RadarMapActivity.
			menu.addItem(R.string.title_hide_me, new Runnable() { @Override public void run() {
				if (!(activity instanceof RadarMapActivity))
					return;
				((RadarMapActivity)activity).onHideMeClick(null);
			}});
		}

		@Override protected boolean canSetAsCurrent() {
			return false;
		}

	}

	/** Arbitrary location. */
	public static class ClickableArbitraryMapLocation extends AbsClickableFavorableObject {
		private Location _location;

		public ClickableArbitraryMapLocation(Location loc) {
			_location = loc;
		}

		@Override
		public String toString() {
			return "Arbitrary location: " + LocationHelper.format(_location);
		}
		@Override
		public String name() {
			// Calling name() has side effects: it sets isLongPress and stores this point as the
			// forecast location. Building the menu title through fullname() is enough to trigger
			// them.
			WeatherActivity.isLongPress = true;
			WeatherActivity.sForecastLocation = location();
			// %f prints six decimals, so a latitude of 12.5 becomes "12.500000".
			return String.format("%f, %f", location().getLatitude(), location().getLongitude());
		}
		@Override
		public String fullname() {
			return String.format("%s: %s", Rx.string(R.string.title_location), name());
		}
		public Location location() {
			return _location;
		}

		@Override protected String getAnalyticsTitleOfMenu() {
			return "Arbitrary location";
		}
		@Override protected void trackAnalyticsForCurrentConditions() {
		}

		/**
		 * Turns off the single-tap flag. Long taps still go through the inherited popup menu.
		 */
		public boolean isSingleTap() {
			return false;
		}
	}

	/** Radar station. */
	public static class ClickableRadarStation extends AbsClickableFavorableObject {
		private RadarStation _station;
		public ClickableRadarStation(RadarStation station) {
			_station = station;
		}
		
		public String toString() {
			return "Radar station: " + name();
		}
		public RadarStation station() {
			return _station;
		}
		public String name() {
			return _station.getFullName();
		}
		@Override
		public String fullname() {
			return String.format("%s: %s", Rx.string(R.string.title_station), name());
		}
		public Location location() {
			return _station.location();
		}
		public GeoPoint geoPoint() {
			return _station.geoPoint();
		}

		@Override
		protected void trackAnalyticsForCurrentConditions() {
		}

		/**
		 * Tries current conditions first. Otherwise it returns true at once and defers the station
		 * handling to the app handler, after the current tap has finished.
		 */
		public boolean onSingleTap(final Activity activity) {
			if (super.onSingleTap(activity))
				return true;
			
			if (!(activity instanceof RadarMapActivity))
				return false;
			
			final RadarMapActivity mapActivity = (RadarMapActivity)activity;
			
			ThisApp.handler().post(new Runnable() { @Override public void run() {
				// Compares the station by reference. A second tap on the station already shown in
				// local view opens its popup. Any other tap switches to that station, locks to it
				// and reports any recorded station failure.
				if(station() == mapActivity.station() && mapActivity.getMapView().isLocalView()) {
					onShowStationPopupMenu(mapActivity);
				} else {
					mapActivity.switchToLocalViewOfStationAndLock(_station);
					RadarStationFailure failure = RadarNow.core().model().radarStations().getFailure(_station);
					if (failure != null) {
						String message = String.format(Rx.string(R.string.msg_radar_station_failure), failure.failureMessage);
						UIHelper.showMessage(activity, message, Rx.string(R.string.app_name), null);
					}
				}
			}});
			return true;
		}

		protected void onShowStationPopupMenu(RadarMapActivity mapActivity) {
			onLongTap(mapActivity);
		}

		protected String getAnalyticsTitleOfMenu() {
			return Rx.string(R.string.title_station);
		}
		
		public void addLongTapPopupMenuItems(final Activity activity, MightyMenu menu) {
			super.addLongTapPopupMenuItems(activity, menu);
			
			if (!(activity instanceof RadarMapActivity))
				return;
			final RadarMapActivity mapActivity = (RadarMapActivity)activity;
			
			// Offers only one of the two lock items: release when the map is locked to a station,
			// lock when it is not.
			if (mapActivity.lockedToStation() != null)
				menu.addItem(R.string.title_release_station_lock, new Runnable() { @Override public void run() {
					mapActivity.clearLockToStation();
					// After the lock is cleared, switchToStationAfterScroll is called on the map
					// activity.
					mapActivity.switchToStationAfterScroll();
				}});
			else
				menu.addItem(R.string.title_lock_to_station, new Runnable() { @Override public void run() {
					mapActivity.switchToLocalViewOfStationAndLock(station());
				}});
		}
	}
	
	/** Weather station. */
	public static class ClickableWeatherStation extends ClickableMapObject {
		/**
		 * Package-private, unlike the fields of the other subclasses.
		 */
		TemperatureMap.WeatherStation _station;
		public ClickableWeatherStation(TemperatureMap.WeatherStation station) {
			_station = station;
		}

		public String toString() {
			return "Weather station: " + name();
		}
		public Location location() {
			return _station.location();
		}
		public String name() {
			return _station.name();
		}
		public String fullname() {
			return String.format("%s: %s", Rx.string(R.string.title_weather_station), name());
		}

		@Override
		public boolean onSingleTap(final Activity activity) {
			if (super.onSingleTap(activity))
				return true;
			
			if (!(activity instanceof RadarMapActivity))
				return false;
			
			final RadarMapActivity mapActivity = (RadarMapActivity)activity;
			
			ThisApp.handler().post(new Runnable() { @Override public void run() {
				// The posted runnable runs later, so it returns without action if the activity has
				// begun finishing by then.
				if (activity.isFinishing())
					return;
				MightyLog.i("UI: Showing current conditions for station " + _station.id());
				CurrentConditionsUI ui = mapActivity.ui().currentConditionsUI();
				if(!WeatherActivity.isLongPress)
					WeatherActivity.sForecastLocation = _station.location();
				ui.showForWeatherStation(_station);
			}});
			return true;
		}
		
		/**
		 * Always returns true and shows the panel for the station object itself, not for a bare
		 * location.
		 */
		@Override protected boolean showCurrentConditions(RadarMapActivity mapActivity) {
			if(!WeatherActivity.isLongPress)
				WeatherActivity.sForecastLocation = _station.location();
			mapActivity.ui().currentConditionsUI().showForWeatherStation(_station);
			return true;
		}
		
	}

}
