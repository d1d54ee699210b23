/*
 * Builds the text of the About dialog from the app name, full version, display size, visible map
 * area, screen density and, when a registration exists, its subscription status. The display and
 * metrics fields are set when the object is built, and show() then reads the map view stored by
 * setView. The static helpers serve other screens: getScreenWidth builds a throwaway instance only
 * to reach its display, and getVersionForRegistration joins the package version code and version
 * name.
 */
package com.dorsaza.radarnow;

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
import com.dorsaza.RadarNowApp;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.overlays.RNMapView;
import com.dorsaza.radarnow.ui.AbsActivityPartial;

public class AboutUI extends AbsActivityPartial<Activity> {

	/**
	 * Taken from ThisApp.context() rather than from the activity, so these field initializers do
	 * not depend on the activity passed in, which the no-argument constructor leaves null.
	 */
	WindowManager wm = (WindowManager) ThisApp.context().getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();
	DisplayMetrics metrics = new DisplayMetrics();

	RNMapView _view;

	public AboutUI() {
		this(null);
	}

	public AboutUI(Activity activity) {
		super(activity);

		// Metrics are filled once here, so the densityDpi shown later is the value from
		// construction time.
		display.getMetrics(metrics);
	}

	@Override
	public void show() {

		// Uses the view stored by setView; if setView was never called, _view is null and the
		// whole display stands in for the visible area.
		UIHelper.showMessage(activity(), getFullAboutText(_view),
			getString(R.string.title_about), null);
	}

	public void setView(RNMapView view) {
		_view = view;
	}

	public String getFullAboutText(RNMapView view) {

		Rect visibleArea;
		if (view != null) {
			visibleArea = view.getVisibleArea();
		} else {
			// With no map view, both size pairs in the message come out equal.
			visibleArea = new Rect(0, 0, display.getWidth(), display.getHeight());
		}

		// Arguments go in this order: app name, full version, display width, display height,
		// visible width, visible height, densityDpi. The msg_about_details resource must use
		// placeholders in the same order and of matching types.
		String msg = String.format(
			ThisApp.string(R.string.msg_about_details),
			ThisApp.string(R.string.app_name),
			getFullVersion(),
			display.getWidth(), display.getHeight(),
			visibleArea.width(),
			visibleArea.height(),
			metrics.densityDpi);

		// The status line is added only when a registration exists. The registration id goes to
		// the log only, not to the dialog.
		if (RegistrationManager.currentRegistration() != null) {
			msg += "\n" + RegistrationManager.currentRegistration().getSubscriptionStatus();
			MightyLog.i("rid = " + RegistrationManager.currentRegistration().registrationId());
		}

		return msg;
	}

	/**
	 * Compares the shorter side with the shorter limit and the longer side with the longer limit,
	 * so orientation does not matter. For example, 480x320 gives dw=320 and dh=480, and 320<=320
	 * makes it small. Because the test is <=, a screen exactly at the ad minimum also counts as
	 * small.
	 */
	public boolean isSmallScreen() {

		int dw = Math.min(display.getWidth(), display.getHeight());
		int dh = Math.max(display.getWidth(), display.getHeight());
		int cw = Math.min(ClientConsts.AD_SCREEN_MIN_WIDTH, ClientConsts.AD_SCREEN_MIN_HEIGHT);
		int ch = Math.max(ClientConsts.AD_SCREEN_MIN_WIDTH, ClientConsts.AD_SCREEN_MIN_HEIGHT);

		return dw <= cw || dh <= ch;
	}

	public static int getScreenWidth() {
		// The instance has a null activity; only its display field is used, and the shorter side
		// is returned whatever the orientation.
		AboutUI ui = new AboutUI();

		int dw = Math.min(ui.display.getWidth(), ui.display.getHeight());
		return dw;
	}

	public static String getVersionForRegistration() {
		// Kept as the version code when the package lookup throws NameNotFoundException, which is
		// swallowed.
		int versionNumber = 11;
		String versionName = null;
		try {
			PackageInfo pinfo = ThisApp.context().getPackageManager()
					.getPackageInfo(ThisApp.context().getPackageName(), 0);
			versionNumber = pinfo.versionCode;
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Result is "code.name"; for example, code 42 and name "3.1" give "42.3.1".
		if (TextUtils.isEmpty(versionName))
			versionName = RadarNowApp.string(R.string.app_version);

		return String.format("%d.%s", versionNumber, versionName);
	}

	public static String getAppName() {
		return ThisApp.string(R.string.app_name);

	}

	public static String getFullVersion() {
		return ThisApp.string(R.string.app_version_full);
	}



}
