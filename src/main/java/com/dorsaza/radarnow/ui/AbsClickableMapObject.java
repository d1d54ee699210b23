/*
 * Models tappable objects on the radar map and what a tap does for each one. onTap sends a single
 * tap to onSingleTap and any other tap to onLongTap, and subclasses override those along with
 * name, fullname and location. Favorable objects share a long-tap menu that adds a favorite, sets
 * the location as current where allowed and, in debug mode, shows the coordinates. A favorite
 * opens its own options, a radar station switches the map to a local view and a weather station
 * shows current conditions; the last two are posted to the app handler.
 */
package com.dorsaza.radarnow.ui;

import android.app.Activity;
import android.location.Location;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.dorsaza.RadarNowApp;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.RadarStation;
import com.dorsaza.radarnow.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.TemperatureMap;
import com.dorsaza.radarnow.UpgradeManager;
import com.dorsaza.radarnow.activities.RadarMapActivity;

public abstract class AbsClickableMapObject {
	
	/**
	 * Both flags default to true; a subclass returns false to report that it does not take that
	 * kind of tap.
	 */
	public boolean isSingleTap() { return true; }
	public boolean isLongTap() { return true; }
	
	public void onTap(Activity activity, boolean singleTap) {
		if (singleTap) onSingleTap(activity);
		else onLongTap(activity);
	}
	public void onSingleTap(Activity activity) {}
	public void onLongTap(Activity activity) {}
	
	public abstract String name();
	public String fullname() { return name(); }
	public abstract Location location();
	
	/**
	 * Adds the shared favorites menu to map objects; subclasses shape it through canSetAsCurrent
	 * and nameForFavorite.
	 */
	public static abstract class AbsClickableFavorableObject extends AbsClickableMapObject {
		@Override
		public void onLongTap(final Activity activity) {
			super.onLongTap(activity);
			MightyMenu menu = new MightyMenu(activity, name());
			menu.addItem(R.string.title_add_to_favorites, new Runnable() { public void run() {
				onAddFavorite(activity, nameForFavorite(), location());
			}});
			// The set-as-current item needs a RadarMapActivity for scrollToLocation and is left
			// out when canSetAsCurrent is false.
			if ((activity instanceof RadarMapActivity) && canSetAsCurrent()) 
				menu.addItem(R.string.title_set_as_current, new Runnable() { public void run() {
					((RadarMapActivity)activity).scrollToLocation(location());
					RadarNowApp.app().setLocation(location());
				}});
			if (SettingsWrapperRadarNow.isDebug()) {
				menu.addItem(R.string.title_show_coordinates, new Runnable() { public void run() {
					String locationString = String.format(Rx.string(R.string.msg_current_coordinates), location().getLatitude(), location().getLongitude());
					UIHelper.showMessage(activity, locationString, name(), null);
				}});
			}
			menu.addCancel();
			menu.show();
		}
		protected boolean canSetAsCurrent() { return true; }
		protected String nameForFavorite() {return name(); }
		/**
		 * Does nothing unless UpgradeManager allows favorites. The editor starts with
		 * nameForFavorite(); on save, the entered text is stored with location(), and a
		 * RadarMapActivity is invalidated so the map redraws.
		 */
		protected void onAddFavorite(final Activity activity, String nameForFavorite, final Location location) {
			if (UpgradeManager.checkIfAllowFavorites(activity)) {
				SimpleTextEditor editor = new SimpleTextEditor(activity) { @Override
				public void onSaveNewValue(String newValue) {
					super.onSaveNewValue(newValue);
					FavoritesUI.Favorites.addFavorite(newValue, location());
					if (activity instanceof RadarMapActivity) 
						((RadarMapActivity) activity).invalidate();
				}};
				editor.setTitle(R.string.title_add_to_favorites);
				editor.setDetails(Rx.string(R.string.msg_add_to_favorites_details));
				editor.setValue(nameForFavorite());
				editor.run();
			}
		}
	}
	

	/**
	 * Wraps an existing favorite; both kinds of tap open its options.
	 */
	public static class ClickableFavorite extends AbsClickableMapObject {
		private FavoritesUI.Favorite _favorite; 
		public ClickableFavorite(FavoritesUI.Favorite f) { _favorite = f; }
		@Override
		public String name() { return _favorite.name(); }
		@Override
		public String fullname() { return String.format("%s: %s", Rx.string(R.string.title_favorite), name()); }
		@Override
		public Location location() { return _favorite.location(); }
		@Override
		public void onSingleTap(final Activity activity) {
			onLongTap(activity);
		}
		@Override
		public void onLongTap(Activity activity) {
			super.onLongTap(activity);
			MightyLog.i("Long-tapped favorite: " + _favorite.name());
			// The cast has no instanceof check, so the activity must be a RadarMapActivity.
			FavoritesUI ui = new FavoritesUI((RadarMapActivity)activity);
			ui.showFavoriteOptions(_favorite);
		}
	}
	
	/**
	 * Marks the current location; either kind of tap opens the favorites menu, but without the
	 * set-as-current item.
	 */
	public static class ClickableCurrentLocation extends AbsClickableFavorableObject {
		private Location _location;
		public ClickableCurrentLocation(Location l) { _location = l; }
		@Override
		public String name() { return Rx.string(R.string.title_current_location); } 
		@Override
		protected String nameForFavorite() { return String.format("%f, %f", location().getLatitude(), location().getLongitude());}
		@Override
		public Location location() { return _location;}
		@Override
		public void onSingleTap(Activity activity) { super.onSingleTap(activity); onLongTap(activity); }
		@Override
		protected boolean canSetAsCurrent() { return false; }
	}
	
	public static class ClickableArbitraryMapLocation extends AbsClickableFavorableObject {
		private Location _location;
		public ClickableArbitraryMapLocation(Location l) { _location = l; }
		@Override
		public String name() { return String.format("%f, %f", location().getLatitude(), location().getLongitude());}
		@Override
		public Location location() { return _location;}
		/**
		 * Reports that it takes no single tap, so for this object only the long-tap menu applies.
		 */
		@Override
		public boolean isSingleTap() { return false; }
	}
	
	public static class ClickableRadarStation extends AbsClickableFavorableObject {
		RadarStation _station;
		private Location _location;
		public ClickableRadarStation(RadarStation rs, Location location) { _station = rs; _location = location; }
		@Override
		public String name() { return _station.getFullName(); }
		@Override
		public String fullname() { return String.format("%s: %s", Rx.string(R.string.title_station), name()); }
		@Override
		public Location location() { return _location; }
		@Override
		public void onSingleTap(final Activity activity) {
			super.onSingleTap(activity);
			// Returns early when the upgrade check does not allow opening the station.
			if (!UpgradeManager.checkIfAllowOpenRadarStation(activity)) return;
			if (activity instanceof RadarMapActivity) {
				// The switch to the station's local view is posted to the handler instead of
				// running inside the tap call.
				ThisApp.handler().post(new Runnable() { public void run() {
					((RadarMapActivity)activity).onSwitchToLocalViewOfStation(_station, _station.getCenterLocation(false));
				}});
			}
		}
	}
	
	public static class ClickableWeatherStation extends AbsClickableMapObject {
		TemperatureMap.WeatherStation _station;
		public ClickableWeatherStation(TemperatureMap.WeatherStation s) { _station = s; }
		@Override
		public Location location() { return _station.location(); }
		@Override
		public String name() { return _station.name(); }
		@Override
		public String fullname() { return String.format("%s: %s", Rx.string(R.string.title_weather_station), name()); }
		@Override
		public void onSingleTap(final Activity activity) {
			super.onSingleTap(activity);
			if (activity instanceof RadarMapActivity) {
				// The current-conditions view is posted to the handler and opened for the
				// station's id.
				ThisApp.handler().post(new Runnable() { public void run() {
					MightyLog.i("UI: Showing current conditions for station " + _station.id());
					CurrentConditionsUI ui = new CurrentConditionsUI(activity);
					ui.showForStation(_station.id());
				}});
			}
		}
	}
	
	

}
