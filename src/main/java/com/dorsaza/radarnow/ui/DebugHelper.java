/*
 * Debug-only tools for the radar map screen. They consist of static flags that other code reads, a
 * set of actions and toggles added to the activity's menu, a list of active alerts fetched in the
 * background, and a picker for the balancer server id. populateDebugMenu wires each item to a
 * Runnable that flips a flag or calls into the activity. No items are added unless the debug
 * setting is on when the menu is built.
 */
package com.dorsaza.radarnow.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;

import com.fentavik.lib.MemoryAllocation;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.URLStream;
import com.dorsaza.lib.LocationHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.RadarNowSettings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.images.ImageSupervisor;
import com.dorsaza.radarnow.overlays.RNMapView;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugHelper {
	/**
	 * The balancer menu labels -1 as covering sv1-5; 1, 7 and 8 each pick a single server.
	 */
	public static int balancerServerId = -1;

	public static boolean testNQAfailure = false;
	public static boolean showTemperatureStationNames = false;
	public static boolean adjustRectForWeatherStation = true;
	public static boolean skipSplashView = false;
	public static boolean showZoomLevel = false;

	
	public static void populateDebugMenu(final RadarMapActivity activity, MightyMenu menu) {
		// Without the debug setting the menu gets none of these items.
		if (!SettingsWrapperRadarNow.isDebug()) {
			return;
		}

		menu.addItem(R.string.title_debug_options, new Runnable() { public void run() {activity.onDebugSettingsClick(null);} });
		menu.addItem(R.string.title_upgrade, new Runnable() { public void run() {
				activity.onUpgradeClick(null);
		} });

		menu.addItem("Currently active alerts", 0, new Runnable() {public void run() {
			showCurrentlyActiveAlerts(activity);
		}});
		
		menu.addItem("Clear temperature map", 0, new Runnable() {
			public void run() {
				RadarNow.core().model().weatherStations().clear();
			}
		});
		
		menu.addItem("Crash", 0, new Runnable() {
			public void run() {
				// Tapping this item throws a NullPointerException out of the menu action.
				throw new NullPointerException();
			}
		});
		
		menu.addItem("Out of memory signal", 0, new Runnable() {
			public void run() {
				// An 800x600 ARGB_8888 bitmap takes 4 bytes per pixel, so 800*600*4 = 1,920,000
				// bytes; it is registered with the tracker and logged before the out-of-memory
				// signal is raised.
				Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
				MemoryAllocation.tracker().add(bitmap, "Test");
				MightyLog.i(MemoryAllocation.tracker().details());
				ImageSupervisor.instance().outOfMemory();
			}
		});

		menu.addItem("Show no radar layers", 0, new Runnable() {

			@Override
			public void run() {
				activity.showNoOverlays();	
			}

		});
		
		menu.addItem("Show expiration notice", 0, new Runnable() {

			@Override
			public void run() {
				activity.ui().controller.isShowExpirationNotice.toggle();				
			}

		});
		
		menu.addItem("Toggle NQA failed", 0, new Runnable() {

			@Override
			public void run() {
				testNQAfailure = !testNQAfailure;
				UIHelper.toast("Test NQA station failure: " + testNQAfailure);
			}

		});

		// The label shows the flag as it was when the menu was built and changes only when the
		// menu is rebuilt.
		menu.addItem("Show weather station names: " + showTemperatureStationNames, 0, new Runnable() {

			@Override
			public void run() {
				showTemperatureStationNames = !showTemperatureStationNames;
				// Redraws the map so the change shows at once.
				activity.getMapView().postInvalidate();
			}

		});

		menu.addItem("Adjust rect for weather station: " + adjustRectForWeatherStation, 0, new Runnable() {

			@Override
			public void run() {
				adjustRectForWeatherStation = !adjustRectForWeatherStation;
				activity.getMapView().postInvalidate();
			}

		});

		menu.addItem("Bypass startup view: " + skipSplashView, 0, new Runnable() {
			@Override
			public void run() {
				skipSplashView = !skipSplashView;
				activity.getMapView().postInvalidate();
			}

		});

		menu.addItem("Show zoom level: " + showZoomLevel, 0, new Runnable() {
			@Override
			public void run() {
				showZoomLevel = !showZoomLevel;
				activity.getMapView().postInvalidate();
				activity.updateUIControls();
			}

		});

		menu.addItem("Settings dump", 0, new Runnable() {
			@Override
			public void run() {
				UIHelper.showMessage(activity, RadarNowSettings.getSettingsDump(), "Settings dump", null);
			}

		});

		menu.addItem("Force startup", 0, new Runnable() {
			@Override
			public void run() {
				activity.startupManager().forceStartup();
			}

		});

		// Opens a submenu; the label shows the id in effect when this menu was built.
		menu.addItem("Balancer id: " + balancerServerId, 0, new Runnable() {

			@Override
			public void run() {
				showBalancerMenu(activity);
			}
		});

	}

	private static void showCurrentlyActiveAlerts(final Activity activity) {
		// Runs the download off the UI thread; the then-step receives the array through the
		// promise.
		RadarNowApp.app().inBackground(new OperationQueue.BackgroundRunnable<JSONArray>("Read alerts") {
			@Override
			protected void internalRun() {
				final String url = "https://storage.googleapis.com/alerts-bucket.example/alerts/fips_alerts.txt";
				String text = URLStream.readURLAsString(url);
				try {
					JSONArray array = new JSONArray(text);
					promise().set(array);
				} catch (JSONException e) {
					e.printStackTrace();
					// A response that fails to parse as a JSON array yields an empty array, so the
					// then-step shows an empty menu instead of failing.
					promise().set(new JSONArray());
				}
			}
		}).then(new Promise.PromisedRunnable<JSONArray>() {

			@Override
			public void run() {
				final MightyMenu menu = new MightyMenu(activity, R.string.app_name);
				JSONArray array = promise().get();
				for (int i = 0; i < array.length(); i++) {
					final JSONObject rec = array.optJSONObject(i);
					// Each entry is labelled with its alert count in brackets followed by its fips
					// value.
					menu.addItem(String.format("[%s] %s ", rec.optInt("alerts"), rec.optString("fips")), 0, new Runnable() { public void run() {
						// Tapping sets the current location and the overlay's location to the
						// entry's lat and lng, then scrolls the map there.
						Location location = LocationHelper.createLocation(rec.optDouble("lat"), rec.optDouble("lng"));
						RadarNow.core().currentLocation().set(location);
						// The cast requires the passed activity to be a RadarMapActivity, which is
						// what populateDebugMenu supplies.
						RNMapView view = ((RadarMapActivity)activity).getMapView();
						view.getOverlayManager().setCurrentLocationForOverlay(location);
						view.scrollToLocation(location);
					}});
				}
				menu.show();
			}
		});
	}

	protected static void showBalancerMenu(final RadarMapActivity activity) {
		MightyMenu menu = new MightyMenu(activity, R.string.app_name);
		menu.addItem("sv1-5: -1", 0, new Runnable() {

			@Override
			public void run() {
				// Each choice stores its id in the static field and then triggers a refresh
				// through the activity.
				balancerServerId = -1;
				activity.onRefreshClick(null);
			}

		});

		menu.addItem("sv1: 1", 0, new Runnable() {

			@Override
			public void run() {
				balancerServerId = 1;
				activity.onRefreshClick(null);
			}

		});

		menu.addItem("sv7: 7", 0, new Runnable() {

			@Override
			public void run() {
				balancerServerId = 7;
				activity.onRefreshClick(null);
			}

		});

		menu.addItem("sv8: 8", 0, new Runnable() {

			@Override
			public void run() {
				balancerServerId = 8;
				activity.onRefreshClick(null);
			}

		});

		menu.show();
	}

}
