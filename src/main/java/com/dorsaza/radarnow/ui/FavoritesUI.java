/*
 * Keeps a process-wide list of saved map locations and offers menus to jump to one or act on it.
 * The list is loaded from settings on first access and written back as text after every change.
 * show lists the favorites and scrolls the map to the chosen one. showFavoriteOptions offers
 * conditions, set-as-current, the startup toggle, rename and delete. Each change goes through a
 * static Favorites method that edits the shared list and calls saveAll, and the Favorite setters
 * call back into those methods, so a rename or toggle is stored at once.
 */
package com.dorsaza.radarnow.ui;

import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.UIHelper;
import com.dorsaza.lib.LocationHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.WeatherActivity;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class FavoritesUI extends AbsActivityPartial<RadarMapActivity> {
	/**
	 * Shared by every FavoritesUI instance, and not loaded until listing() is first called.
	 */
	private static Favorites _favorites = new Favorites();
	
	public FavoritesUI(RadarMapActivity activity) {
		super(activity);
	}
	/**
	 * Calling listing() first forces the lazy load, so callers of this accessor get a populated
	 * list.
	 */
	public static Favorites favorites() {
		_favorites.listing();
		return _favorites;
	}
	public void show() {
		// size() loads the list if needed, so zero here means nothing is stored.
		if (_favorites.size() == 0) {
			MightyLog.i("UI: No Favorites");
			UIHelper.showMessage(activity(), Rx.string(R.string.msg_no_favorites), Rx.string(R.string.title_favorites), null); 
			return;
		} else {
			MightyLog.i("UI: Favorites");
			MightyMenu menu = new MightyMenu(activity(), R.string.title_favorites);
			for (final Favorite favorite : _favorites.listing()) {
				// favorite is final per iteration, so each menu item's callback captures its own
				// entry.
				menu.addItem(favorite.name(), 0, new Runnable() {
					@Override
					public void run() {
						MightyLog.i("UI Selected Favorite: " + favorite.name()
								+ ", lat = " + favorite.lat
								+ ", lng = " + favorite.lng);
						Location loc = favorite.location();
						activity().getMapView().scrollToLocation(loc);
					}
				});
			}
			menu.addCancel();
			menu.show();
		}
	}

	public void showFavoriteOptions(final Favorite favorite) {
		MightyMenu menu = new MightyMenu(activity(), favorite.fullname(), Rx.string(R.string.title_favorite));
		menu.addItem(R.string.title_current_conditions, new Runnable() {
			@Override
			public void run() {
				if (!(activity() instanceof RadarMapActivity)) return;
				RadarMapActivity activity = activity();			
				
				MightyLog.i("Current conditions: show for favorite [%s]", favorite.name());
				CurrentConditionsUI currentConditionsUI = activity.ui().currentConditionsUI();
				WeatherActivity.sForecastLocation = favorite.location();
				currentConditionsUI.showForLocation(favorite.location());
			}
		});
		menu.addItem(R.string.title_set_as_current, new Runnable() {
			@Override
			public void run() {
				Location location = favorite.location();
				activity().getMapView().scrollToLocation(location);
				// The map, the app-wide current location and the overlay are updated in turn, so
				// all three point at the favorite.
				RadarNow.core().currentLocation().set(location);
				activity().getMapView().getOverlayManager().setCurrentLocationForOverlay(location);
			}
		});
		// The label is chosen when the menu is built and reflects the flag at that moment.
		menu.addItem(favorite.isOpenOnStartup() ? R.string.title_dont_open_on_startup : R.string.title_open_on_startup, new Runnable() {
			@Override
			public void run() {
				// Enabling clears the flag on every other favorite first, so at most one favorite
				// opens on startup. Both directions save immediately.
				favorite.setOpenOnStartup(!favorite.isOpenOnStartup);
				String msg = String.format(Rx.string(R.string.msg_favorite_will_open_on_startup), favorite.name());
				// The toast and switching off find-me-on-startup happen only when the flag was
				// just turned on; turning it off is silent.
				if (favorite.isOpenOnStartup) {
					UIHelper.toast(msg);
					SettingsWrapperRadarNow.setIsFindmeOnStartup(false); 
				}
			}
		});
		menu.addItem(R.string.title_edit, new Runnable() {
			@Override
			public void run() {
				SimpleTextEditor editor = new SimpleTextEditor(activity()) {
					@Override
					public void onSaveNewValue(String newValue) {
						// setName saves through afterChange, but the list is not re-sorted, so a
						// renamed favorite keeps its place until the next add sorts the list.
						super.onSaveNewValue(newValue);
						favorite.setName(newValue);
					}
				};
				editor.setTitle(R.string.title_favorite_name);
				editor.setDetails(Rx.string(R.string.msg_favorite_name_details));
				editor.setValue(favorite.name);
				editor.show();
			}
		});
		menu.addItem(R.string.title_delete, new Runnable() {
			@Override
			public void run() {
				// Favorite does not override equals, so removal matches this exact object.
				Favorites.deleteFavorite(favorite);
				if (activity() instanceof RadarMapActivity) {
					// postInvalidate schedules a redraw of the map view so it reflects the
					// shortened list.
					activity().getMapView().postInvalidate();
				}
			}
		});
		menu.addCancel();
		menu.show();
	}
	
	/**
	 * Instance methods and the static helpers all work on the shared _favorites. The helpers reach
	 * it through favorites(), so the lazy load runs before any edit.
	 */
	public static class Favorites {
		private List<Favorite> _list;
		
		/**
		 * Run after every save; null means nothing is notified.
		 */
		private Runnable _onFavoriteChangeRunnable;
		public void setOnFavoriteChangeListener(Runnable runnable) {
			_onFavoriteChangeRunnable = runnable;
		}
		
		public int size() {
			return listing().size();
		}
		
		/**
		 * The list is created before readAll, so the nested listing() calls made while reading see
		 * a non-null list instead of recursing. The view returned is read-only, so changes must go
		 * through the static methods.
		 */
		public List<Favorite> listing() {
			if (_list == null) {
				_list = new ArrayList<>();
				readAll();
			}
			return Collections.unmodifiableList(_list);
		}
		
		/**
		 * Replaces the in-memory list with what is stored in settings, and any unsaved in-memory
		 * edits are lost.
		 */
		public void readAll() {
			if (listing() == null) return;
				
			_list.clear();
			
			Favorites.restoreFromString(SettingsWrapperRadarNow.getFavorites());
		}
		
		/**
		 * The listener runs only after the text is stored, so it sees persisted data.
		 */
		public void saveAll() {
	    	SettingsWrapperRadarNow.setFavorites(Favorites.saveToString());
	    	if (_onFavoriteChangeRunnable != null) {
	    		_onFavoriteChangeRunnable.run();
	    	}
		}
		
		public static void addFavorite(String name, Location location) {
			if (favorites().listing() == null) return;

			favorites()._list.add(new Favorite(name, location));
			// String.compareTo is case-sensitive, so "Zoo" sorts before "apple" because uppercase
			// letters have lower char codes.
			Collections.sort(favorites()._list, new Comparator<Favorite>() {
				@Override
				public int compare(Favorite lhs, Favorite rhs) {
					return lhs.name().compareTo(rhs.name());
				}
			});
			favorites().saveAll();
		}

		public static void deleteFavorite(Favorite f) {
			if (favorites().listing() == null) return;

			favorites()._list.remove(f);
			favorites().saveAll();
		}

		/**
		 * Used by the Favorite setters after a field has been edited in place; it only persists.
		 */
		public static void afterChange() {
			if (favorites().listing() == null) return;

			favorites().saveAll();
		}

		public static void deleteAll() {
			if (favorites().listing() == null) return;
			
			favorites()._list.clear();
			favorites().saveAll();
		}
		
		/**
		 * A space becomes '+', and tab and newline become %09 and %0A, so names cannot break the
		 * tab and newline record format.
		 */
		public static String encodeForSaving(String str) {
			return URLEncoder.encode(str);
		}
		
		public static String decodeForSaving(String str) {
			return URLDecoder.decode(str);
		}
		
		/**
		 * Parses the saveToString format: one favorite per line, with four tab-separated fields
		 * for name, lat, lng and flag. A line with fewer than four fields, or with a field that
		 * fails to decode or parse, is dropped without notice. Null input leaves the list empty,
		 * and stored order is kept without sorting.
		 */
		public static void restoreFromString(String s) {
			List<Favorite> list = favorites()._list;
			list.clear();
			if (s == null) {
				return;
			}
			for (String line : s.split("\n")) {
				String[] values = line.split("\t");
				if (values.length < 4) continue;
				try {
					String name = decodeForSaving(values[0]).trim();
					double lat = Double.parseDouble(decodeForSaving(values[1]).trim());
					double lng = Double.parseDouble(decodeForSaving(values[2]).trim());
					// Only 1 turns startup on; 0 or any other integer reads as off.
					boolean isOpenOnStartup = (Integer.parseInt(decodeForSaving(values[3]).trim()) == 1);
					Favorite f = new Favorite(name, lat, lng);
					f.isOpenOnStartup = isOpenOnStartup;
					list.add(f);
				} catch(Exception e) {
					// malformed lines are skipped
				}
			}
		}
		/**
		 * Example: "My Home" at 40.5, -73.9 with the flag on becomes "My+Home\t40.5\t-73.9\t1".
		 * Records are joined by newlines with no trailing one.
		 */
		public static String saveToString() {
			List<String> all = new ArrayList<>();
			for (Favorite favorite : favorites().listing()) {
				List<String> line = new ArrayList<>();
				line.add(encodeForSaving(favorite.name()));
				line.add(encodeForSaving("" + favorite.lat));
				line.add(encodeForSaving("" + favorite.lng));
				line.add(favorite.isOpenOnStartup() ? "1" : "0");
				all.add(TextUtils.join("\t", line));
			}
			return TextUtils.join("\n", all);
		}
		
		public static void clearOpenOnStartup() {
			// Edits the backing list directly rather than calling setOpenOnStartup, so only one
			// save happens here.
			for (Favorite favorite : favorites()._list) {
				favorite.isOpenOnStartup = false;
			}
			favorites().saveAll();
		}
		
		/**
		 * Returns null when access is not premium, even if a favorite is flagged. Otherwise it
		 * returns the first flagged favorite in list order.
		 */
		public static Favorite getAutostartFavorite() {
			if (!RadarNow.core().upgradeManager().accessLevel().isPremium()) return null;
			for (Favorite favorite : favorites().listing()) {
				if (favorite.isOpenOnStartup()) return favorite;
			}
			return null;
		}
		public static Location getLocationForStartup() {
			Favorite f = getAutostartFavorite();
			if (f == null) return null;
			return new Location(f.location());
		}
	}
	
	
	
	/**
	 * lat and lng drive location() and saving, while location and geoPoint stay as they were
	 * captured at construction.
	 */
	public static class Favorite {
		private String name;
		public final Location location;
		public double lat;
		public double lng;
		private boolean isOpenOnStartup;
		public final GeoPoint geoPoint;
		
		public Favorite(String name, double lat, double lng) {
			this(name, LocationHelper.createLocation(lat, lng));
		}
		public Favorite(String name, Location location) {
			this.name = name;
			this.location = location;
			geoPoint = new GeoPoint(location);
			lat = location.getLatitude();
			lng = location.getLongitude();
			isOpenOnStartup = false;
		}

		/**
		 * Builds a new GPS-provider Location from lat and lng on each call, so callers may change
		 * it freely. Time, accuracy and other fields of the original location are not carried
		 * over.
		 */
		public Location location() {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(lat);
			location.setLongitude(lng);
			return location;
		}

		public String name() {
			return name;
		}
		public String fullname() {
			return String.format("%s: %s", Rx.string(R.string.title_favorite), name());
		}
		public void setName(String name) {
			this.name = name;
			Favorites.afterChange();
		}

		public boolean isOpenOnStartup() {
			return isOpenOnStartup;
		}
		
		/**
		 * clearOpenOnStartup and afterChange each save, so enabling the flag writes settings
		 * twice.
		 */
		public void setOpenOnStartup(boolean value) {
			if (value) {
				Favorites.clearOpenOnStartup();
			}
			isOpenOnStartup = value;
			Favorites.afterChange();
		}
	}
}
