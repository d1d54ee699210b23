/*
 * Gathers display figures, version strings and registration status for the About message. Each
 * instance reads the display and metrics once from the application context, so the display-based
 * members work even without an activity, while show() needs the activity to present the message.
 * Static helpers give the shorter screen side and version text built from package info, with
 * resource fallbacks.
 */
package com.dorsaza.radarnow.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.overlays.RNMapView;
import com.dorsaza.radarnow.util.appcontext.App;

public class AboutUI extends AbsActivityPartial<Activity> {
	RNMapView _view;
	Display display;
	DisplayMetrics metrics;
	WindowManager wm;

	/**
	 * Read once at class load from the default display, independent of any instance.
	 */
	public static final int screenDpi;

	static {
		Display display = ((WindowManager) App.context().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		screenDpi = metrics.densityDpi;
	}

	public AboutUI() {
		// Leaves the activity null, so such an instance suits only members that read the display
		// or static resources.
		this(null);
	}

	public AboutUI(Activity activity) {
		super(activity);
		wm = (WindowManager) App.context().getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);
	}

	@Override
	public void show() {
		UIHelper.showMessage(activity(), getFullAboutText(_view), getString(R.string.title_about), null);
	}

	public void setView(RNMapView view) {
		_view = view;
	}

	public String getFullAboutText(RNMapView _view) {
		Rect rect;
		// Without a map view, the visible area is taken as the whole display.
		if (_view != null) {
			rect = _view.getVisibleArea();
		} else {
			rect = new Rect(0, 0, display.getWidth(), display.getHeight());
		}
		// The arguments must stay in the order of the placeholders in msg_about_details: app name,
		// version, display width and height, visible width and height, then density.
		String msg = String.format(ThisApp.string(R.string.msg_about_details), ThisApp.string(R.string.app_name), getFullVersion(), display.getWidth(), display.getHeight(),
				rect.width(), rect.height(),
				metrics.densityDpi);
		if (RegistrationManager.currentRegistration() != null) {
			msg += "\n" + RadarNow.core().upgradeManager().getSubscriptionStatus();
			// The registration id is always logged but appended to the text only in debug mode.
			String rid = RegistrationManager.currentRegistration().registrationId();
			MightyLog.i("rid = " + rid);
			if (SettingsWrapperRadarNow.isDebug()) {
				msg += "\n" + rid;
			}
		}
		return msg;
	}


	public boolean isSmallScreen() {
		// Sizes are compared regardless of orientation: shorter side against 320, longer side
		// against 480. A 320x480 display counts as small; 480x800 does not, since 480 > 320 and
		// 800 > 480.
		int w = Math.min(display.getWidth(), display.getHeight());
		int h = Math.max(display.getWidth(), display.getHeight());

		int w0 = Math.min(320, 480);
		int h0 = Math.max(320, 480);
		boolean res = w <= w0 || h <= h0;
		return res;
	}

	public static int getScreenWidth() {
		// Builds a throwaway instance just to read the display; the result is the shorter side in
		// pixels.
		AboutUI u = new AboutUI();
		int w = Math.min(u.display.getWidth(), u.display.getHeight());
		return w;
	}

	public static String getVersionForRegistration() {
		PackageInfo pi;
		// Used when the package lookup fails; an empty name then falls back to the app_version
		// resource. For code 42 and name "3.1" the result is "42.3.1".
		int versionCode = 11;
		String versionName = null;
		try {
			pi = App.context().getPackageManager().getPackageInfo(App.context().getPackageName(), 0);
			versionCode = pi.versionCode;
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (TextUtils.isEmpty(versionName)) {
			versionName = RadarNowApp.string(R.string.app_version);
		}
		return String.format("%d.%s", versionCode, versionName);
	}

	public static String getAppName() {
		return ThisApp.string(R.string.app_name);
	}

	public static String getFullVersion() {
		return ThisApp.string(R.string.app_version_full);
	}
}
