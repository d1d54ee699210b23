/*
 * Registers the device with a remote registration server over HTTP and keeps the latest server
 * reply as one process-wide RegistrationResult. register() runs at most one shared
 * RegistrationThread at a time and gives callers its CountDownLatch, which is counted down once
 * registerSync() returns; the UI listener is then notified on the main handler. registerSync()
 * builds a query URL from instance flags (unlock code, trial, order id, purchase data), retries
 * the read, and falls back to the reply saved in settings when reuse is allowed. A usable reply is
 * saved and passed to onRegistrationSuccess(), which updates the map cache, the help version, push
 * registration and the account-sent flag. Purchase notifications set the purchase fields, register
 * synchronously and then clear them, storing unsent data in settings for a later retry.
 */
package com.dorsaza.radarnow;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SafeThread;
import com.fentavik.lib.SecurityUtils;
import com.fentavik.lib.ServerResult;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.URLStream;
import com.dorsaza.RadarNowApp;
import com.dorsaza.radar_now.GCMIntentService;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.cache.CacheManager;
import com.dorsaza.radarnow.ui.RegistrationUI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class RegistrationManager {

	/**
	 * Shared by all instances. currentRegistration() loads it lazily from settings, and
	 * registerSync() replaces it on success. Null means not yet loaded, which
	 * needsRegistrationRefresh() treats as needing a refresh.
	 */
	protected static RegistrationResult _currentRegistration;
	/**
	 * Non-null while a thread started by register() is running; register() returns that thread's
	 * latch instead of starting another. The thread's own run() sets this back to null. Threads
	 * started by startAssync() are never stored here.
	 */
	private static RegistrationThread _registrationThread = null;

	/**
	 * When false, isExistingRegistration() returns false, so registerSync() makes 10 attempts and
	 * never falls back to the saved reply.
	 */
	protected boolean _reuseRegistration = true;
	protected String _unlockCode = null;

	private boolean _startTrial = false;

	private String _orderId = null;
	private boolean _isForceSendGoogleAccount = false;
	private boolean _isForceNewRegistration = false;
	private boolean _simulateInvalidRegistration = false;
	private String _purchaseData = null;
	private String _purchaseSignature = null;
	private boolean _isPending = false;
	private RegistrationUI _registrationUI = null;

	/**
	 * The saved timestamp restores the registration's age for isSessionExpired(). The info message
	 * is cleared so that a message from the saved reply is not shown again.
	 */
	public static RegistrationResult currentRegistration() {
		if (_currentRegistration == null) {
			RegistrationResult rr = new RegistrationResult(
					SettingsWrapperRadarNow.getExistingRegistration());

			long existingRegistrationTimestamp = SettingsWrapperRadarNow
					.getExistingRegistrationTimestamp();
			rr.setCreatedTimestamp(existingRegistrationTimestamp);
			rr.clearInfoMessage();

			_currentRegistration = rr;
		}
		return _currentRegistration;
	}

	/**
	 * Reads the platform ANDROID_ID. When it is null or empty, a fixed constant is returned so the
	 * registration URL still carries an aid value.
	 */
	public String deviceId() {
		String result = android.provider.Settings.Secure.getString(ThisApp
				.context().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		if (TextUtils.isEmpty(result)) {
			result = FAKE_DEVICE_ID;
		}

		return result;
	}

	/**
	 * A checksum-valid current registration supplies the id. Otherwise a separately saved id is
	 * used only if it is exactly 10 characters long; any other value gives "", which
	 * getRegistrationURL() treats as a new registration.
	 */
	public static String registrationId() {
		String result;
		if (currentRegistration().isValid()) {
			result = currentRegistration().registrationId();
		} else {
			result = SettingsWrapperRadarNow
					.getSavedRegistrationIdForDevicesWithoutAndroidId();
			if (TextUtils.isEmpty(result) || result.length() != 10) {
				result = "";
			}
		}
		return result;
	}

	public static String getSessionId() {
		return currentRegistration().isValid() ? currentRegistration()
				.sessionId() : "";
	}

	/**
	 * Blocks the calling thread until the shared registration finishes, or returns at once when
	 * register() hands back a latch with count 0. An interrupt is only logged, so the method can
	 * return before registration completes.
	 */
	public void ensureRegistration() {
		CountDownLatch doneSignal = register(false);
		try {
			doneSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Controls whether the saved registration may be reused.
	 */
	public void setAllowReuseRegistration(boolean value) {
		_reuseRegistration = value;
	}

	public void setSendGoogleAccount(boolean value) {
		_isForceSendGoogleAccount = value;
	}

	public void setForceNewRegistration(boolean value) {
		_isForceNewRegistration = value;
	}

	/**
	 * Chooses one of two templates: without rid (and with s, plus force=yes when forced) for a new
	 * or forced registration, or with rid and sl otherwise. Optional parameters are then appended
	 * in a fixed order, each value URL-encoded as UTF-8. If encoding throws, only that parameter
	 * is dropped and the rest of the URL is still built.
	 */
	private String getRegistrationURL(Location location) {

		String registrationId = registrationId();

		// Sending a made-up rid lets a test obtain a reply that fails validation.
		if (_simulateInvalidRegistration) {
			registrationId = "fakeRegistrationForTesting";
		}
		boolean isNewRegistration = TextUtils.isEmpty(registrationId);

		boolean isForceRegistration = _isForceNewRegistration;

		String result;

		if (isNewRegistration || isForceRegistration) { // new or forced
														// registration
			result = String
					.format("http://sv%d.weather-service.example/register.pl?aid=%s&lat=%f&lng=%f&acu=%f&ver=%s&s=%s&size=%s",
							RadarNowApp.balancerIdRegistration(), deviceId(),
							location.getLatitude(), location.getLongitude(),
							location.getAccuracy(),
							AboutUI.getVersionForRegistration(), "c498293b",
							Rx.about().getPortraitScreenResolution());
			if (isForceRegistration) {
				result = result + "&force=yes";
			}
		} else {
			result = String
					.format("http://sv%d.weather-service.example/register.pl?aid=%s&rid=%s&lat=%f&lng=%f&acu=%f&ver=%s&size=%s&sl=%d",
							RadarNowApp.balancerIdRegistration(),
							deviceId(),
							registrationId,
							location.getLatitude(),
							location.getLongitude(),
							location.getAccuracy(),
							AboutUI.getVersionForRegistration(),
							Rx.about().getPortraitScreenResolution(),
							RadarNowApp.app().timeSinceLaunch());
		}

		if (_unlockCode != null) {
			try {
				String u = URLEncoder.encode(_unlockCode, "UTF-8");
				result += String.format("&ucd=%s", u);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if (_startTrial) {
			result += "&rtp=1";
		}

		// The hashed account list is sent only when it is non-empty and one of three holds: this
		// is a new registration, sending is forced, or the googleAccountSent setting is still
		// false. onRegistrationSuccess() sets that setting from each reply.
		String googleAccounts = getGoogleAccountEncryptedParamValue();
		boolean sentGoogleAccountAtLeastOnce = SettingsWrapperRadarNow
				.getSettingBool("googleAccountSent", false);
		if (!TextUtils.isEmpty(googleAccounts)
				&& (isNewRegistration || _isForceSendGoogleAccount || !sentGoogleAccountAtLeastOnce)) {

			try {
				String o = URLEncoder.encode(googleAccounts, "UTF-8");
				result += String.format("&accountId=%s", o);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if (!TextUtils.isEmpty(_orderId)) {
			try {
				String o = URLEncoder.encode(_orderId, "UTF-8");
				result += String.format("&orderId=%s", o);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// Both purchase fields must be set; data without a signature is not sent.
		if (_purchaseData != null && _purchaseSignature != null) {
			try {
				String d = URLEncoder.encode(_purchaseData, "UTF-8");
				String s = URLEncoder.encode(_purchaseSignature, "UTF-8");
				result += String.format("&signedData=%s", d);
				result += String.format("&signature=%s", s);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if (_isPending) {
			result += "&pending=1";
		}

		return result;
	}

	/**
	 * Runs on the caller's thread and does network reads. It stops at the first reply longer than
	 * 5 characters whose checksum is valid. It returns the new result, the reused saved result, or
	 * null.
	 */
	public RegistrationResult registerSync() {
		RegistrationManager.RegistrationResult result = null;
		String registrationURL, response = null;

		// The _purchaseData check stops the call that notifyPurchase() makes back into this method
		// from resending again. A fresh manager is used so that this instance's flags do not leak
		// into the resend.
		if (isPendingPurchases() && _purchaseData == null) {
			// Last purchase was not sent successfully.
			new RegistrationManager().ensurePurchasesSent();
		}

		// Captured before the loop, so the result records whether an id existed at the start even
		// after a new one is stored.
		boolean isNewRegistration = TextUtils.isEmpty(registrationId());

		// With a valid saved reply to fall back on, one attempt is enough. Otherwise a failing
		// server gets 10 tries, each followed by a diagnostics refresh.
		int maxAttempts = (isExistingRegistration() ? 1 : 10);

		Location location = RadarNowApp.app().locationOrDefault();

		for (int i = 0; i < maxAttempts; i++) {
			// Rebuilt on every attempt, so each request rereads the values getRegistrationURL()
			// uses after the previous diagnostics refresh.
			registrationURL = this.getRegistrationURL(location);
			MightyLog.i("RegistrationURL, attempt " + (i + 1) + " of "
					+ maxAttempts + ", existing = " + isExistingRegistration()
					+ ": " + registrationURL);

			response = this.internalReadURL(registrationURL);

			MightyLog.i("Registration Server response: " + response);

			SettingsWrapperRadarNow
					.setLastRegistrationAttemptTimestamp(System
							.currentTimeMillis());

			// Replies of 5 characters or fewer are not parsed here. The last reply stays in
			// response even when it is invalid and is examined below.
			if (response != null && response.length() > 5) {
				RegistrationResult r = new RegistrationResult(response);
				if (r.isValid()) {
					break;
				}
			}
			// Refresh diagnostics before retrying
			RadarNowApp.balancer().refreshDiagnostics(false);
		}
		// Clears the message on the registration held before this call, whether or not it is
		// replaced below.
		currentRegistration().clearInfoMessage();

		if (response != null) {
			result = new RegistrationResult(response);
			result.location = location;
			result.isNewRegistration = isNewRegistration;

			// A valid checksum alone does not make the result current: hasRegistration() also
			// requires 10-character session and registration ids. A result that fails only that
			// check is still returned, so callers can read its error fields.
			if (!result.isValid()) {
				MightyLog
						.i("Registration invalid! ^^^^^^^^^^^^^^^^^^\nReason: Invalid checksum");
				result = null;
			} else if (result.hasRegistration()) {
				_currentRegistration = result;
				this.onRegistrationSuccess(result);
				MightyLog.i("rid = " + result.registrationId());

				SettingsWrapperRadarNow.setExistingRegistration(response);
			} else {
				MightyLog
						.i("Registration invalid! ^^^^^^^^^^^^^^^^^^\nReason: "
								+ result.validationError);
			}

		}

		// Falls back to the saved reply when the last reply was missing or failed its checksum and
		// reuse is allowed. A checksum-valid reply without ids is returned as it is and does not
		// reach this fallback.
		if (result == null && this.isExistingRegistration()) {
			response = SettingsWrapperRadarNow.getExistingRegistration();
			result = new RegistrationResult(response);

			if (result.isValid()) {
				MightyLog
						.i("Registration Manager: Reusing existing registration.");
				result.clearInfoMessage();
				_currentRegistration = result;

				this.onRegistrationSuccess(result);
			} else {
				MightyLog
						.i("This can't be! We've already validated the response in isExistingRegistration!");
				result = null;
			}
		}

		// onAfterRegistrationCall() runs later on the main handler, after this method has
		// returned, for every call whether it succeeded or not.
		ThisApp.handler().post(new Runnable() {
					@Override
					public void run() {
						onAfterRegistrationCall();
					}
				});
		return result;
	}

	/**
	 * Empty hook for subclasses, invoked on the main thread after each registerSync().
	 */
	protected void onAfterRegistrationCall() {
	}

	/**
	 * Kept separate so that subclasses can replace the network read; a null return counts as no
	 * reply.
	 */
	protected String internalReadURL(String registrationURL) {
		return URLStream.readURLAsString(registrationURL);
	}

	/**
	 * True only when reuse is allowed and the saved reply has a valid checksum. Session age and id
	 * lengths are not checked.
	 */
	protected boolean isExistingRegistration() {
		if (!_reuseRegistration) {
			return false;
		}

		boolean result = false;
		String response = SettingsWrapperRadarNow.getExistingRegistration();

		RegistrationResult rr = new RegistrationResult(response);

		result = rr.isValid();

		return result;
	}

	/**
	 * Runs on the thread that called registerSync(), right after a result becomes current.
	 */
	protected void onRegistrationSuccess(RegistrationResult result) {
		String currentMapVersion = SettingsWrapperRadarNow.getMapVersion();
		String newMapVersion = result.mapVersion();

		boolean mapNeedsRefresh = true;

		try {
			float currentVersion = Float.parseFloat(currentMapVersion);
			float newVersion = Float.parseFloat(newMapVersion);

			// Both versions must parse as floats. For example, current "1.2" and new "1.10" parse
			// as 1.2 and 1.1, so no refresh happens. If either fails to parse, for example when it
			// is empty, mapNeedsRefresh stays true and the cache is cleared.
			mapNeedsRefresh = !(currentVersion >= newVersion);
		} catch (NumberFormatException e) {
		}

		if (mapNeedsRefresh) {
			MightyLog.i("Map version has changed from " + currentMapVersion
					+ " to " + newMapVersion);
			SettingsWrapperRadarNow.setMapVersion(newMapVersion);

			CacheManager.instance().clearCache(null, true);
		}

		SettingsWrapperRadarNow.setHelpVersionOnServer(result.helpVersion());

		// A token 14 of "1" clears the stored push registration id; any other value asks for that
		// registration to be ensured.
		if (result.isForceSendGcmRegId()) {
			GCMIntentService.registration().clearGCMRegId();
		} else {
			GCMIntentService.registration().ensureRegistration();
		}

		// When the reply asks for the account, the flag is set to false, so the next
		// getRegistrationURL() includes the hashed accounts.
		if (result.isSendGoogleAccount()) {
			SettingsWrapperRadarNow.saveSetting("googleAccountSent", false);
		} else {
			SettingsWrapperRadarNow.saveSetting("googleAccountSent", true);
		}

		RadarNowApp.app().doVacuumCleanDB();
	}

	/**
	 * Each device account of type com.google has a fixed suffix appended to its name and is
	 * MD5-hashed through SecurityUtils, and the hashes are joined with "|". With no such accounts
	 * the result is "", and getRegistrationURL() then omits the parameter.
	 */
	public static String getGoogleAccountEncryptedParamValue() {

		AccountManager manager = (AccountManager) ThisApp.context()
				.getSystemService(ThisApp.context().ACCOUNT_SERVICE);

		Account[] list = manager.getAccountsByType("com.google");
		List<String> accounts = new ArrayList<String>();

		for (Account a : list) {
			String rb = a.name + "YOUR_ACCOUNT_SALT";
			rb = SecurityUtils.md5(rb);
			accounts.add(rb);
		}

		String result = TextUtils.join("|", accounts);

		return result;
	}

	/**
	 * Runs registerSync() on a new thread with the code set only for that call. Success means a
	 * non-null result with no error message, and just one of the two runnables is posted to the
	 * main handler.
	 */
	public static void activateUnlockCode(final String unlockCode,
			final Runnable success, final Runnable failure) {

		SafeThread th = new SafeThread() {
			@Override
			public void run() {
				super.run();

				RegistrationManager rm = new RegistrationManager();
				boolean result = false;
				rm._unlockCode = unlockCode;
				RegistrationResult rr;
				try {
					rr = rm.registerSync();
				} finally {
					rm._unlockCode = null;
				}

				if (rr != null && rr.hasError() == false) {
					result = true;
				}
				ThisApp.handler().post(result ? success : failure);
			}
		};

		th.start();
	}

	/**
	 * Runs on the caller's thread with forced account sending and reuse turned off. Afterwards the
	 * one-shot fields are reset, but reuse stays off on this instance. Returns false when there is
	 * no result, when the result has an error, or when a completed purchase is not reported as
	 * paid.
	 */
	public boolean notifyPurchase(String purchaseData, String purchaseSignature, boolean isPending, boolean isPurchased) {
		boolean result = true;
		this._purchaseData = purchaseData;
		this._purchaseSignature = purchaseSignature;
		this._isPending = isPending;
		this._isForceSendGoogleAccount = true;
		this.setAllowReuseRegistration(false);
		RegistrationResult rr = this.registerSync();
		this._isForceSendGoogleAccount = false;
		this._purchaseData = null;
		this._purchaseSignature = null;
		this._isPending = false;

		if (rr == null || rr.hasError() || (!rr.isPaid() && isPurchased)) {
			result = false;
		}

		MightyLog.i("Purchase notification sent to server: " + (result ? "success" : "failure")
				+ ". isPaid: " + (rr != null ? rr.isPaid(): "rr is null")
				+ ". Msg: " + ((rr != null) ? (rr.infoMessage()) : "rr is null")
				+ ". Error: " + ((rr != null) ? (rr.errorMessage()) : "rr is null"));

		// The stored purchase is cleared when the reply has a valid checksum, even if it carries
		// an error. Otherwise the stored copy is kept for ensurePurchasesSent().
		if (rr != null && rr.isValid()) {
			this.savePendingPurchaseData("", "");
		} else {
			this.savePendingPurchaseData(purchaseData, purchaseSignature);
		}

		return result;
	}

	/**
	 * Resends the stored data as a pending, completed purchase, and does nothing when no data is
	 * stored.
	 */
	public void ensurePurchasesSent() {
		MightyLog.i("RegistrationManager: Trying to send purchase data again.");

		String purchaseData = SettingsWrapperRadarNow.getPendingPurchaseData();
		String purchaseSignature = SettingsWrapperRadarNow.getPendingPurchaseSignature();

		if (!TextUtils.isEmpty(purchaseData)) {
			this.notifyPurchase(purchaseData, purchaseSignature, true, true);
		}
	}

	protected boolean isPendingPurchases() {
		return !TextUtils.isEmpty(SettingsWrapperRadarNow.getPendingPurchaseData());
	}

	private void savePendingPurchaseData(String purchaseData, String purchaseSignature) {
		SettingsWrapperRadarNow.setPendingPurchaseData(purchaseData);
		SettingsWrapperRadarNow.setPendingPurchaseSignature(purchaseSignature);
	}

	public void setTransferPremiumAccessOrderId(String orderId) {
		_orderId = orderId;
	}

	public void setUnlockCode(String unlockCode) {
		_unlockCode = unlockCode;
	}

	public void setStartTrial(boolean value) {
		_startTrial = value;
	}

	public void simulateInvalidRegistration(boolean activate) {
		_simulateInvalidRegistration = activate;
	}

	/**
	 * The latch starts at 1 and is counted down as soon as registerSync() returns, before the UI
	 * is notified, so waiters may resume before the listener runs.
	 */
	class RegistrationThread extends SafeThread {
		CountDownLatch _doneSignal = new CountDownLatch(1);

		public CountDownLatch getDoneSignal() {
			return _doneSignal;
		}

		@Override
		public void run() {
			super.run();
			MightyLog.i("RegistrationThread: start");

			final RegistrationResult rr = registerSync();
			_doneSignal.countDown();

			ThisApp.handler().post(new Runnable() {
				@Override
				public void run() {
					// On the main thread, the location of a successful result becomes the last
					// registered location. The UI receives the result even when it is null.
					if (rr != null && !rr.hasError() && rr.location != null) {

						Settings.lastRegisteredLocation().set(rr.location);
						MightyLog.i("Last registered location: " + rr.location);
					}
					RegistrationUI ui = getRegistrationUI();
					if (ui != null) {
						ui.onDispatchResult(rr);
					}
				}
			});

			MightyLog.i("RegistrationThread: finish");
		}
	}

	/**
	 * Without force, a loaded registration that is under a day old, checksum-valid and error-free
	 * is reused. The app listener gets it immediately on the calling thread, and an already-open
	 * latch is returned. Otherwise the latch of a running shared thread is returned, or a new
	 * thread is started.
	 */
	public CountDownLatch register(boolean forceRegistration) {
		CountDownLatch result;

		if (!needsRegistrationRefresh() && !forceRegistration) {
			MightyLog
					.i("Registration does not need refresh: "
							+ ((_currentRegistration.sessionAgeMs() / 60) / 1000)
							+ " mins");

			RegistrationUI ui = RadarNowApp.app().getRegistrationListener();
			if (ui != null) {
				ui.onDispatchResult(currentRegistration());
			}

			result = new CountDownLatch(0);
		} else {
			MightyLog
					.i("Initiating new registration: "
							+ (((currentRegistration().sessionAgeMs() / 1000) / 60) / 60)
							+ " h");

			// Read once into a local, so the null check and getDoneSignal() use the same thread
			// object.
			RegistrationThread currentRegistrationThread = _registrationThread;
			if (currentRegistrationThread != null) {
				result = currentRegistrationThread.getDoneSignal();
			} else {
				// Request is not already submitted, so let's do it.
				_registrationThread = new RegistrationThread() {
					@Override
					public void run() {
						super.run();
						// Cleared only after the whole run, so callers arriving during it share
						// its latch.
						_registrationThread = null;
					}
				};
				_registrationThread.start();
				result = _registrationThread.getDoneSignal();
			}
		}
		return result;
	}

	/**
	 * True when no result is loaded, the session has expired, the checksum fails, or the reply
	 * carries an error.
	 */
	protected boolean needsRegistrationRefresh() {
		return _currentRegistration == null
				|| _currentRegistration.isSessionExpired()
				|| !_currentRegistration.isValid()
				|| _currentRegistration.hasError();
	}

	/**
	 * A UI passed to startAssync() takes precedence over the app-wide listener.
	 */
	protected RegistrationUI getRegistrationUI() {
		return _registrationUI != null ? _registrationUI : RadarNowApp.app()
				.getRegistrationListener();
	}

	/**
	 * Wraps a server reply and reads fields by position through getToken(). Positions used: 0
	 * session id, 1 registration id, 2 device id, 3 error, 4 map version, 5 help version, 6 paid
	 * state, 7 trial state, 11 info message, 12 subscription, 13 products, 14 send flag. The
	 * object's timestamp drives session expiry.
	 */
	public static class RegistrationResult extends ServerResult {

		public Location location;
		public boolean isNewRegistration;
		public String validationError = "";
		/**
		 * Defaults to construction time; currentRegistration() replaces it with the saved
		 * timestamp.
		 */
		private long createdTimestamp = System.currentTimeMillis();

		public RegistrationResult(String response) {
			super(response);
		}

		public void forceExpired() {
			createdTimestamp = 0;
		}

		public void setCreatedTimestamp(long timestamp) {
			createdTimestamp = timestamp;
		}

		/**
		 * Expired after more than DAY_IN_MILLIS (86,400,000 ms), or when the timestamp lies in the
		 * future, for example after the clock was set back.
		 */
		public boolean isSessionExpired() {
			return createdTimestamp > System.currentTimeMillis()
					|| sessionAgeMs() > DateUtils.DAY_IN_MILLIS;
		}

		public long sessionAgeMs() {
			long timePassed = System.currentTimeMillis() - createdTimestamp;

			// A negative age is replaced by the current epoch time, a very large value.
			// forceExpired() setting the timestamp to 0 likewise yields an age equal to the
			// current epoch time.
			if (timePassed < 0) {
				timePassed = System.currentTimeMillis();
			}

			return timePassed;
		}

		/**
		 * Uses the attempt time stored by registerSync(); a negative difference becomes the
		 * current epoch time, as in sessionAgeMs().
		 */
		public long timeSinceLastRegistrationAttemptMs() {

			long timePassed = System.currentTimeMillis()
					- SettingsWrapperRadarNow
							.getLastRegistrationAttemptTimestamp();

			if (timePassed < 0) {
				timePassed = System.currentTimeMillis();
			}

			return timePassed;
		}

		/**
		 * Only the checksum decides validity, so the ids may still be empty.
		 */
		public boolean isValid() {

			boolean isValidChecksum = isValidChecksum();
			boolean result = isValidChecksum;

			return result;
		}

		/**
		 * Each failed check adds a reason, and the reasons are joined with "; " into
		 * validationError. For example, an empty session id gives "Empty session id; SessionID
		 * length is not 10".
		 */
		public boolean hasRegistration() {
			boolean isValidChecksum = isValidChecksum();
			boolean isEmptySessionId = TextUtils.isEmpty(sessionId());
			boolean isEmptyRegId = TextUtils.isEmpty(registrationId());
			boolean sessionIdLengthIs10 = sessionId().length() == 10;
			boolean isRegistrationIdLength10 = registrationId().length() == 10;

			List<String> tokens = new ArrayList<String>();
			if (isEmptySessionId) {
				tokens.add("Empty session id");
			}
			if (isEmptyRegId) {
				tokens.add("Empty registration id");
			}
			if (!sessionIdLengthIs10) {
				tokens.add("SessionID length is not 10");
			}
			if (!isRegistrationIdLength10) {
				tokens.add("RegID length is not 10 ");
			}
			if (!isValidChecksum) {
				tokens.add("Invalid checksum");
			}
			validationError = TextUtils.join("; ", tokens);

			return !(isEmptySessionId || isEmptyRegId || !sessionIdLengthIs10
					|| !isRegistrationIdLength10 || !isValidChecksum);
		}

		public String sessionId() {
			return getToken(0);
		}

		public String registrationId() {
			return getToken(1);
		}

		public String deviceId() {
			return getToken(2);
		}

		/**
		 * With an empty token 3 and no registration id, a localized could-not-register message is
		 * returned, so hasError() is true for replies that lack an id.
		 */
		public String errorMessage() {
			String result = getToken(3);
			/**
			 * If no error is given and the registrationId isn't set, then
			 * show the could not register message.
			 */
			if (TextUtils.isEmpty(result)
					&& TextUtils.isEmpty(registrationId())) {
				result = ThisApp.string(R.string.msg_could_not_register);
			}
			return result;
		}

		public boolean hasError() {
			return !TextUtils.isEmpty(errorMessage());
		}

		public String mapVersion() {
			return getToken(4);
		}

		public String helpVersion() {
			return getToken(5);
		}

		/**
		 * Token 6: "1" means paid and "2" means paid but expired.
		 */
		public boolean isPaid() {
			return TextUtils.equals(getToken(6), "1");
		}

		public boolean isPaidExpired() {
			return TextUtils.equals(getToken(6), "2");
		}

		public String trialStatus() {
			return getToken(7);
		}

		/**
		 * Token 7: "0" means a trial is available, "1" means a trial is active and "2" means the
		 * trial has expired.
		 */
		public boolean isTrialAvailable() {
			return TextUtils.equals(getToken(7), "0");
		}

		public boolean isTrial() {
			return TextUtils.equals(getToken(7), "1");
		}

		public boolean isTrialExpired() {
			return TextUtils.equals(getToken(7), "2");
		}

		@Deprecated
		public String folder() {
			return getToken(8, "default");
		}

		@Deprecated
		public boolean isLocalViewResolution() {
			// Both tokens must be non-empty and parse to positive ints.
			return !TextUtils.isEmpty(getToken(9))
					&& !TextUtils.isEmpty(getToken(10)) && localViewWidth() > 0
					&& localViewHeight() > 0;
		}

		@Deprecated
		public int localViewWidth() {
			int result = 0;
			// A token that does not parse gives 0, which makes isLocalViewResolution() false.
			try {
				result = Integer.parseInt(getToken(9, "600"));
			} catch (Exception e) {

			}
			return result;
		}

		@Deprecated
		public int localViewHeight() {
			int result = 0;
			try {
				result = Integer.parseInt(getToken(10, "550"));
			} catch (Exception e) {

			}
			return result;
		}

		public boolean hasInfoMessage() {
			return !TextUtils.isEmpty(infoMessage());
		}

		public String infoMessage() {
			return getToken(11);
		}

		/**
		 * Used on results loaded from settings so that a stored message is not shown again.
		 */
		public void clearInfoMessage() {
			setToken(11, "");
		}

		public void clearError() {
			setToken(3, "");
		}

		public String getSubscriptionStatus() {
			return getToken(12);
		}

		public String getMarketProducts() {
			return getToken(13);
		}

		public boolean isForceSendGcmRegId() {
			return TextUtils.equals("1", getToken(14));
		}

		/**
		 * Reads the same token 14 as isForceSendGcmRegId().
		 */
		public boolean isSendGoogleAccount() {
			return isForceSendGcmRegId();
		}

	}

	/**
	 * Forces a new registration without reusing the saved one, and sends the
	 * Google account along.
	 */

	public static void forceRegistration(RegistrationUI ui) {
		// Runs on its own RegistrationThread outside the shared slot, so it neither waits for nor
		// blocks a registration started by register(); ui receives the result.
		RegistrationManager rm = new RegistrationManager();

		rm.setAllowReuseRegistration(false);
		rm.setSendGoogleAccount(true);
		rm.setForceNewRegistration(true);

		rm.startAssync(ui);
	}

	/**
	 * The thread is not stored in _registrationThread, so register() will not hand out its latch.
	 * The result goes to ui, or to the app listener when ui is null.
	 */
	public void startAssync(RegistrationUI ui) {
		_registrationUI = ui;

		RegistrationThread th = new RegistrationThread();
		th.start();
	}

	/**
	 * Returned by deviceId() when ANDROID_ID is null or empty.
	 */
	protected static final String FAKE_DEVICE_ID = "2010a00000000000";

}
