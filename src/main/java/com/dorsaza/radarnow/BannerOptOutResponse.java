/*
 * Reports the user's ad-banner opt-out choice to a stats server as one HTTP GET. The query carries
 * the last banner id, an opt-out flag, the registration version string and the subscription status
 * code. requestAssync follows the same thread pattern as the click report and drops the response.
 */
package com.dorsaza.radarnow;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.SafeThread;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.URLStream;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.ui.AboutUI;

public class BannerOptOutResponse {

	public String readServerResponse() {

		String idapad = SettingsWrapperRadarNow.getLastBannerId();
		// The flag is the inverse of the show setting, so banners turned off send "1".
		String opt_out = SettingsWrapperRadarNow.isShowAdBanner() ? "0" : "1";
		// Uses the "code.name" form built by AboutUI, for example "42.3.1".
		String version = AboutUI.getVersionForRegistration();
		String premiumStatus = RadarNow.core().upgradeManager().getSubscriptionStatusCode();

		// No Locale is passed, but every placeholder is %s with a string argument, so the default
		// locale does not change the output.
		String sURL = String.format(
			"http://stats.appstats.example/adoptout.pl?"
			+ "rid=%s&aid=%s&idapad=%s&aoo=%s&ver=%s&ps=%s",
			RegistrationManager.registrationId(),
			RegistrationManager.currentRegistration().deviceId(),
			idapad, opt_out, version, premiumStatus);
		MightyLog.i("Banner opt-out request: " + sURL);

		String sServerResponse = URLStream.readURLAsString(sURL);
		MightyLog.i("Server returned: " + sServerResponse);

		return sServerResponse;
	}

	public void requestAssync() {
		Thread th = new SafeThread() {

			@Override
			public void run() {
				super.run();
				// Blocks this background thread until the server answers; the returned text is not
				// used.
				readServerResponse();

				Runnable success = new Runnable() {
					public void run() {
					}
				};

				ThisApp.handler().post(success);
			}

		};
		th.start();
	}
}
