/*
 * Application object that sets up app-wide services at process start and gives the rest of the app
 * access to them through the static app(). onCreate installs the resource and about providers,
 * starts counting visible activities, creates the database and opens it through the database queue
 * when warnings are supported, and compares the stored version code to detect an update. It then
 * starts the image supervisor, the warnings refresh and analytics, timing each step. Database work
 * goes through dbQueue via inDatabase, while the deprecated doInBackground helpers use two thread
 * pools. The rest covers exception reporting, log and time formatting, support diagnostics,
 * exiting and small pieces of shared state.
 */
package com.dorsaza.radarnow.core.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.analytics.Tracker;
import com.applovin.mediation.ads.MaxAdView;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.CompletionSignal;
import com.fentavik.lib.DebugUtils;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.PromisedCondition;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SafeThread;
import com.fentavik.lib.SimpleThreadExecutor;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.orm.Database;
import com.orm.ISugarApp;
import com.dorsaza.lib.RadarNowServerHelper;
import com.dorsaza.lib.ScheduledRunnable;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.db.RadarNowDatabase;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.api.networking.ServerBalancer;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.alerts.WarningRefreshRunnable;
import com.dorsaza.radarnow.alerts.Warnings;
import com.dorsaza.radarnow.images.ImageSupervisor;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.ui.ContactUsUI;
import com.dorsaza.radarnow.ui.DebugHelper;
import com.dorsaza.radarnow.ui.RegistrationUI;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

public class RadarNowApp extends ThisApp implements ISugarApp {
	/**
	 * Thread group names passed to the executors declared further down.
	 */
	public static final String THREADGROUP_ASAP = "asap";
	public static final String THREADGROUP_LAZY = "lazy";
	public static final String THREADGROUP_DATABASE = "database";
	/**
	 * Created in onCreate and closed in onTerminate, but opened only when Warnings.isSupported();
	 * database() returns it.
	 */
	RadarNowDatabase database;
	/**
	 * Run once, directly on the thread executing onCreate.
	 */
	private Runnable _refreshWarnings = new WarningRefreshRunnable();
	
	/**
	 * Static, so balancerId() and balancer() work without an app instance.
	 */
	private static ServerBalancer _serverBalancer = new ServerBalancer();
	public boolean isOutOfMemory = false;
	/**
	 * Only one registration listener is held at a time; adding a new one replaces the previous
	 * one.
	 */
	private RegistrationUI _registrationListener = null;
	/**
	 * When non-null, getDateFormat sets this time zone ID on its formatter; otherwise the default
	 * zone applies.
	 */
	public static String overrideTimeZone = null;
	/**
	 * True while at least one of the app's activities is started (visible); kept by the lifecycle
	 * callbacks registered in onCreate.
	 */
	public boolean isAppForeground = false;
	/**
	 * Help texts for the detailed weather screen, kept in memory after the first download.
	 */
	private JSONObject _weatherHelpText = null;
	
	public interface OnWarningListener {
		void onWarningsChanged();
	}
	
	public RadarNowApp() {
	}
	
	/**
	 * A DebugHelper.balancerServerId of -1 means no debug override; any other value is returned as
	 * is, e.g. 3 gives 3 whatever the balancer picks.
	 */
	public static int balancerId() {
		if (DebugHelper.balancerServerId == -1) {
			return _serverBalancer.balancerId();
		} else {
			return DebugHelper.balancerServerId;
		}
	}

	/**
	 * Always asks the balancer, ignoring the debug override that balancerId() honors.
	 */
	public static int balancerIdRegistration() {
		return _serverBalancer.balancerId();
	}
	
	public static ServerBalancer balancer() {
		return _serverBalancer;
	}
	
	@Override
	public void onCreate() {
		// Both providers are installed ahead of super.onCreate, so they are set before any base
		// class setup runs.
		Rx.setR(new RadarNowR());
		Rx.setAbout(new RadarNowAbout());
		
		super.onCreate();

		// Registered before any activity of this process starts, so the first start is already
		// counted.
		registerActivityLifecycleCallbacks(new ForegroundTracker());

		RadarNow.initialize(new RadarNow(this));

		// Each checkpoint below marks the end of one startup step; the timings appear in the final
		// log line through t's string form.
		Timing t = new Timing();

		database = new RadarNowDatabase(getApplicationContext());
		
		// The open is queued on dbQueue like any other database task; the follow-up only logs
		// started() once it finishes.
		if (Warnings.isSupported()) {
			inDatabase(new OperationQueue.BackgroundRunnable<Boolean>("Open DB") {
				@Override
				protected void internalRun() {
					app().database.openDB();
				}
			})
			.thenASAP(new Promise.PromisedRunnable<Boolean>() {
	
				@Override
				public void run() {
					MightyLog.i("Database opened on " + started());
				}
				
			});
		}
		
		t.checkpoint();
		

		// onUpdatedApplication runs only when a positive version code was stored and differs from
		// the installed one: stored 41 with installed 42 calls it, a stored 0 skips it, and a
		// lower installed code also calls it since only inequality is checked. The installed code
		// is then saved either way, so the next launch compares against it.
		try {
			PackageInfo packageInfo = context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
			int currentVersionCode = packageInfo.versionCode;
			int lastVersionCode = Settings.lastVersionCode().get();
			if (currentVersionCode != lastVersionCode && lastVersionCode > 0) {
				onUpdatedApplication(currentVersionCode, lastVersionCode);
			}
			Settings.lastVersionCode().set(currentVersionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version code is neither compared nor saved.
			e.printStackTrace();
		}
		
		t.checkpoint();
		
		// Called for its side effect of obtaining the image supervisor instance during startup;
		// the result is unused.
		ImageSupervisor.instance();

		t.checkpoint();
		
		_refreshWarnings.run();

		t.checkpoint();

		// Analytics is set up last; tracker() and trackException both go through
		// Analytics.EasyTracker.
		Analytics.EasyTracker.createInstance(R.xml.analytics);
		
		t.checkpoint();
		
		MightyLog.i("Finished app create on " + started() + ", details: " + t);
	}

	/**
	 * Called from onCreate before the new version code is saved: it forces the current
	 * registration, if any, to expire and turns on the what's-new setting for startup.
	 */
	protected void onUpdatedApplication(int currentVersionCode, int lastVersionCode) {
		MightyLog.i("Application updated from " + lastVersionCode + " to " + currentVersionCode);
		if (RegistrationManager.currentRegistration() != null) {
			RegistrationManager.currentRegistration().forceExpired();
		}
		Settings.isShowWhatsNewOnStartup().set(true);
	}
	
	@Override
	public void onTerminate() {
		// Scheduled runnables are told to stop before the database is closed; database is null
		// only if onCreate never created it.
		ScheduledRunnable.onExit();
		if (database != null) {
			database.closeDB();
		}
		super.onTerminate();
	}

	@Override
	public Database database() {
		return database;
	}
	
	@Override
	public void onEnterTests() {
		super.onEnterTests();
		
		// Runs after the base class has entered test mode.
		ThisApp.resetThreadForTests();
	}
	
	@Override
	public void onExitTests() {
		// Image state is reset and maintained before the base class leaves test mode.
		ImageSupervisor.instance().resetAll();
		ImageSupervisor.instance().forceMaintenance();
		super.onExitTests();
	}
	
	public static RadarNowApp app() {
		// Casts the library singleton, so it only works when this class is the running
		// Application.
		return (RadarNowApp)ThisApp.instance();
	}
	
	@Deprecated
	protected static CompletionSignal oldDatabaseOpened = new CompletionSignal(0);
	protected static ThreadPoolExecutor threadPoolDatabase = new SimpleThreadExecutor(5, THREADGROUP_DATABASE);
	/**
	 * doInBackground chooses between these two pools by its isASAP flag.
	 */
	static ThreadPoolExecutor threadPoolASAP = new SimpleThreadExecutor(5, 4, THREADGROUP_ASAP); 
	static ThreadPoolExecutor threadPoolLazy = new SimpleThreadExecutor(1, 4, THREADGROUP_LAZY);
	final OperationQueue dbQueue = new OperationQueue();
	
	/**
	 * Runs the task on the pool thread, then signals completion, then posts afterRun, if any, to
	 * the app handler. Completion is signaled before the post, so waiters don't depend on the
	 * handler; if the task throws, neither step happens.
	 */
	@Deprecated
	public static class RunnableWrapper implements Runnable {
		private final Runnable _inThread;
		private final Runnable _inUI;
		
		private final CompletionSignal _completion;
		
		public RunnableWrapper(Runnable task, Runnable afterRun) {
			_inThread = task;
			_inUI = afterRun;
			_completion = new CompletionSignal();
		}

		@Override
		public void run() {
			_inThread.run();
			completionSignal().complete();
			if (_inUI != null) ThisApp.handler().post(_inUI);
		}
		
		public CompletionSignal completionSignal() {
			return _completion;
		}

	}

	public boolean isDatabaseThread() {
		return dbQueue.isCurrentQueue();
	}
	
	public void shouldBeDatabaseThread() {
		dbQueue.shouldBeCurrentQueue();
	}
	
	public <T> Promise<T> inDatabase(OperationQueue.BackgroundRunnable<T> runnable) {
		return dbQueue.run(runnable);
	}
	
	/**
	 * The returned condition turns true on the database queue right after r returns, independent
	 * of afterRun, which is chained on the promise instead; if r throws, the condition is never
	 * set.
	 */
	public static PromisedCondition inDatabase(final Runnable r, final Runnable afterRun) {
		final PromisedCondition finished = new PromisedCondition();
		Promise<Boolean> promise = app().inDatabase(new OperationQueue.BackgroundRunnable<Boolean>("DB task") {
			@Override
			protected void internalRun() {
				r.run();
				finished.setTrue();
			}
		});
		promise.then(afterRun);
		return finished;
	}
	
	/**
	 * Same as the two-argument form with null as afterRun.
	 */
	public static PromisedCondition inDatabase(final Runnable r) {
		return inDatabase(r, null);
	}
	
	/**
	 * Submission failures, such as a RejectedExecutionException from the pool, are only logged,
	 * and the task and its afterRun are dropped.
	 */
	@Deprecated
	protected static void doInBackground(boolean isASAP, Runnable task, Runnable afterRun) {
		try {
			ThreadPoolExecutor tpe = isASAP? threadPoolASAP : threadPoolLazy;
			tpe.execute(new RunnableWrapper(task, afterRun));
		} catch (Exception e) {
			MightyLog.i("ThisApp: Could not start background task: " + e.getMessage());
		}
	}

	@Deprecated
	public static void doInBackgroundLazy(Runnable task, Runnable afterRun) {
		doInBackground(false, task, afterRun);
	}
	
	@Deprecated
	public static void doInBackgroundAsap(Runnable task, Runnable afterRun) {
		doInBackground(true, task, afterRun);
	}
	
	public static Tracker tracker() {
		return Analytics.EasyTracker.getTracker();
	}

	@Override
	public void trackException(String msg, Throwable ex) {
		// The stack trace is appended only when ex is given; with a null ex the message just ends
		// in a newline and goes out through the call without a throwable.
		msg = msg + "\n" + (ex !=  null? GenericUtils.getStacktrace(ex) : "");
		MightyLog.i(msg);
		if (ex == null) {
			Analytics.EasyTracker.trackException(msg, false);
		} else {
			Analytics.EasyTracker.trackException(msg, ex, false);
		}
	}
	
	@Override
	public void onException(Thread thread, Throwable ex) {
		// Base handling first, then the same exception is sent to analytics.
		super.onException(thread, ex);
		trackException("MG unhandled exception", ex);
	}

	@Override
	public void onSendErrorReport(String errorMsg) {
		super.onSendErrorReport(errorMsg);

		// Only the text is available here, so it goes to trackException without a throwable.
		String report = "MG Unhandled exception" + "\n" + errorMsg;
		trackException(report, null);		
	}
	
	@Override
	public int unhandledExceptionErrorMsgId(String errorMsg) {
		// Picks a dedicated message when the error text contains this thread-permission phrase,
		// otherwise the base class's choice; errorMsg must not be null.
		boolean isCyanogenModProblem = errorMsg.contains("No permission to modify given thread");
		return 	isCyanogenModProblem? R.string.msg_unhandled_exception_of_cyanogen :
			super.unhandledExceptionErrorMsgId(errorMsg);
	}
	
	public Location locationOrDefault() {
		// Reads the stored location from settings, which setLocation keeps current.
		return Settings.lastKnownAppLocation().get();
	}
	
	public void clearLocation() {
		setLocation(null);
	}
	
	@Deprecated
	public boolean isLocationAvailable() {
		return Settings.lastKnownAppLocation().exists();
	}
	
	public void setLocation(Location location) {
		MightyLog.i("RadarNowApp.setLocation: " + location);
		// A null location is ignored: both the stored setting and the core's current location keep
		// their earlier values.
		if (location != null) {
			Settings.lastKnownAppLocation().set(location);
			RadarNow.core().currentLocation().set(location);
		}
	}
	
	@Override
	public String onSendEmailToServer(String errorReport, String fullSubject, String usageScenario) {
		// The log entry id ties both outputs together: it goes into the lookup link appended to
		// the returned text and into the background post.
		String lid = RadarNowServerHelper.generateLogEntryId();
		String result = super.onSendEmailToServer(errorReport, fullSubject, usageScenario);
		result += "\n\n" + String.format("http://applog.weather-app.example/applogget.pl?lid=%s", lid); 
		result += "\n\n";
		if (SettingsWrapperRadarNow.isDebug()) {
			result += getSettingsDump();
			result += "\n\n";
		}
		
		final String emailBody = result;
		
		// Despite its name, this value carries the full diagnostics (settings, alerts, alert event
		// types and the usage scenario) and is sent as the last argument of the post.
		final String emailSubject = getSettingsDump() +
				"\n\nAlerts:\n" + Warnings.getAlertDump() +
				"\n\nAlert events:\n" + Warnings.getAlertEventTypesDump() +
				"\n\n" + usageScenario; 
		// The post runs on its own thread, and the method returns the body without waiting for it.
		Thread sendUsageScenario = new SafeThread() {
			@Override
			public void run() {
				RadarNowServerHelper.postUsageScenario(lid, emailBody, fullSubject, emailSubject);
			}
		};
		sendUsageScenario.start();
		return result;
	}
	
	public static String getSettingsDump() {
		// Entries are joined with ", ", so each "\n" entry becomes its own item: ["A", "\n", "B"]
		// turns into "A, \n, B".
		List<String> dump = new ArrayList<String>();
		dump.add("Last App Location: " + Settings.lastKnownAppLocation().get());
		dump.add("\n");
		dump.add("Last Registered Location: " + Settings.lastRegisteredLocation().get());
		dump.add("\n");
		SettingsWrapperRadarNow.dumpSettingBool(dump, "isVisibleLocationIndicator");
		SettingsWrapperRadarNow.dumpSettingBool(dump, "findmeOnStartup");
		dump.add("\n");
		SettingsWrapperRadarNow.dumpSettingString(dump, "zipCode");
		SettingsWrapperRadarNow.dumpSettingString(dump, "debugOverrideLocation");
		SettingsWrapperRadarNow.dumpSettingString(dump, "locationTimeout");
		SettingsWrapperRadarNow.dumpSettingBool(dump, "showExitCommand");		
		dump.add("\n");
		SettingsWrapperRadarNow.dumpSettingInt(dump, "radarProduct");
		dump.add("\n");
		// Legend for reading the radarProduct value above.
		dump.add("product: [0=shortRange, 1=longRange, 2=composite, 3=velocityStormRelative, 4=velocityBase, 5=rainfall1hour, 6=rainfallTotal]");
		dump.add("\n");
		SettingsWrapperRadarNow.dumpSettingBool(dump, "showRadarNavigator");
		SettingsWrapperRadarNow.dumpSettingString(dump, "autoplayInFullView");
		SettingsWrapperRadarNow.dumpSettingString(dump, "autoplayInLocalView");
		dump.add("\n");
		SettingsWrapperRadarNow.dumpSettingString(dump, "radarLayerSwitchInterval");
		SettingsWrapperRadarNow.dumpSettingString(dump, "radarLayerSwitchIntervalLast");
		SettingsWrapperRadarNow.dumpSettingString(dump, "maxFramesInFullView");
		dump.add("\n");
		SettingsWrapperRadarNow.dumpSettingBool(dump, "timeFormat12h");
		SettingsWrapperRadarNow.dumpSettingBool(dump, "showRadarStations");
		SettingsWrapperRadarNow.dumpSettingBool(dump, "showAds");
		dump.add("\n");
		SettingsWrapperRadarNow.dumpSettingBool(dump, "isTravel");
		SettingsWrapperRadarNow.dumpSettingString(dump, "travelPollInterval");
		SettingsWrapperRadarNow.dumpSettingBool(dump, "travelForceCenter");
		SettingsWrapperRadarNow.dumpSettingBool(dump, "travelUseGps");
		SettingsWrapperRadarNow.dumpSettingBool(dump, "travelUseNetwork");
		dump.add("\n");
		SettingsWrapperRadarNow.dumpSettingBool(dump, "drawRangeRings");
		SettingsWrapperRadarNow.dumpSettingString(dump, "rangeRingsSize");
		SettingsWrapperRadarNow.dumpSettingString(dump, "rangeRingsColor2");
		dump.add("\n");
		// Needs a current registration; its subscription status closes the dump.
		dump.add(RegistrationManager.currentRegistration().getSubscriptionStatus());
		return TextUtils.join(", ", dump);
	}
	
	public long timeSinceLaunch() {
		return started().duration();
	}
	
	@Override
	public boolean isSendUsageScenarioInEmail() {
		return false;
	}
	
	@Override
	public String getResourceUsageForLog() {
		// Five image supervisor counters joined by slashes after "is:", e.g. "is:12/30/2/5/1" for
		// bitmaps, thumbnails, active workers, deleted and uncached bitmaps.
		return String.format("is:%d/%d/%d/%d/%d",
			ImageSupervisor.instance().getBitmapCount(),
			ImageSupervisor.instance().getThumbnailCount(),
			ImageSupervisor.instance().getActiveWorkersCount(),
			ImageSupervisor.instance().getDeletedBitmapsCount(),
			ImageSupervisor.instance().getUncachedBitmapsCount());
	}
	
	@Override
	public String formatLogRecord(final String text) {
		// A new formatter per call, since SimpleDateFormat is not thread-safe and this method runs
		// on whichever thread logs.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = dateFormatter.format(new Date());
		// In debug mode the date is left out, so records start with "; " followed by the thread
		// id.
		if (SettingsWrapperRadarNow.isDebug()) {
			date = "";
		}
		String threadId = String.valueOf(Thread.currentThread().getId());
		String debugInfo = DebugUtils.debugger().getResourceUsage();

		// Layout is "date; thread id; text (resource usage)".
		final String newText = String.format("%s; %s; %s (%s)", 
				GenericUtils.safe(date),
				GenericUtils.safe(threadId),
				GenericUtils.safe(text),
				GenericUtils.safe(debugInfo));
		return newText;
	}

	@Override
	public SimpleDateFormat getDateFormat() {
		// A new instance each call; the 12-hour pattern shows 3:05 in the afternoon as "03:05 PM"
		// (the marker follows the default locale), the 24-hour one as "15:05".
		SimpleDateFormat result = new SimpleDateFormat(SettingsWrapperRadarNow.is12hFormat() ? "hh:mm a" : "HH:mm");
		if (overrideTimeZone != null) {
			result.setTimeZone(TimeZone.getTimeZone(overrideTimeZone));
		}
		return result;
	}
	
	@Override
	public void exit(Activity activity) {
		// Exit goes through the map activity: CLEAR_TOP finishes any activities above an existing
		// instance in the task, and the FORCE_EXIT extra marks the launch as an exit request.
		Intent intent = new Intent(RadarNowApp.this, RadarMapActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.dorsaza.FORCE_EXIT", true);
		activity.startActivity(intent);
		
		if (SettingsWrapperRadarNow.isDebug()) {
			// In debug mode the process is also killed after exiting.
			handler().post(new Runnable() {
				@Override
				public void run() {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
		}
	}

	public RegistrationUI getRegistrationListener() {
		return _registrationListener ;
	}

	public void addRegistrationListener(RegistrationUI listener) {
		_registrationListener = listener;
	}
	
	public void removeRegistrationListener(RegistrationUI listener) {
		// Only the listener currently held can clear itself, so a late removal by an earlier
		// listener leaves a newer one in place.
		if (_registrationListener == listener ) {
			_registrationListener = null;
		}
	}

	public void doVacuumCleanDB() {
		// Needs onCreate to have created the database.
		database.vacuumClean();
	}

	public JSONObject getWeatherHelpText() {
		// Null until setWeatherHelpText is first called.
		return _weatherHelpText;
	}

	public void setWeatherHelpText(JSONObject weatherHelpText) {
		_weatherHelpText = weatherHelpText;
	}

	/**
	 * Version of the Google Play services package on the device, for diagnostics only.
	 */
	public static String formatPlayServicesVersion() {
		try {
			// The result reads as the version name followed by the version code in parentheses, or
			// "not installed" when the package is absent.
			PackageInfo info = context().getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return info.versionName + " (" + info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			return "not installed";
		}
	}

	/** Countries of the EU and the EEA, where the GDPR applies, by ISO 3166 code. */
	private static final List<String> GDPR_COUNTRIES = Arrays.asList("AT", "BE", "BG", "CY", "CZ", "DE",
			"DK", "EE", "ES", "FI", "FR", "GR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU", "LV", "MT",
			"NL", "NO", "PL", "PT", "RO", "SE", "SI", "SK");

	/**
	 * True when the device's region (the country of its current locale) is under the GDPR, so the
	 * user gets the ad consent entry.
	 */
	public boolean isGDPRUser() {
		// The country is upper-cased with Locale.US so the case mapping doesn't depend on the
		// device language, e.g. "de" becomes "DE" and matches; a locale with no country gives an
		// empty string and false.
		return GDPR_COUNTRIES.contains(getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.US));
	}

	/**
	 * True when the system night mode is on.
	 */
	public boolean isDarkMode() {
		// Keeps only the night bits of uiMode, so an undefined night mode counts as off.
		int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		return nightMode == Configuration.UI_MODE_NIGHT_YES;
	}

	/**
	 * Remote config stand-in: answers the app's default, which is empty for every key.
	 */
	public String getRemoteConfigString(String key) {
		return "";
	}

	/**
	 * Ads stand-in: the banner needs no listener here.
	 */
	public void setApplovinAdListener(MaxAdView adView, Activity activity) {
	}

	/**
	 * Keeps isAppForeground by counting the started activities.
	 */
	class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
		/**
		 * A count rather than a flag, because one activity can start before another stops: A
		 * started (1), B started (2), A stopped (1) keeps the app in the foreground; only B
		 * stopping (0) clears it.
		 */
		private int _startedActivities = 0;

		@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
		@Override public void onActivityStarted(Activity activity) {
			_startedActivities++;
			isAppForeground = true;
		}
		@Override public void onActivityResumed(Activity activity) {}
		@Override public void onActivityPaused(Activity activity) {}
		@Override public void onActivityStopped(Activity activity) {
			_startedActivities--;
			isAppForeground = _startedActivities > 0;
		}
		@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		@Override public void onActivityDestroyed(Activity activity) {}
	}
	
	/**
	 * Supplies this app's resource ids to the library's Rx helpers.
	 */
	class RadarNowR extends Rx.AbsResourceProvider {
	    @Override public int EditTextField_id() {
			return R.id.EditTextField;
		}

		@Override public int single_field_editor_id() {
			return R.layout.single_field_editor;
		}
		
		@Override
		public int title_yes_id() {
			return R.string.title_yes;
		}

		@Override
		public int title_no_id() {
			return R.string.title_no;
		}
		
		@Override
		public int title_ok_id() {
			return R.string.title_ok;
		}
		
		@Override
		public int title_cancel_id() {
			return R.string.title_cancel;
		}
		
		@Override
		public int title_close_id() {
			return R.string.title_close;
		}
		
		@Override
		public int title_enter_text_id() {
			return R.string.title_enter_text;
		}
		@Override
		public int LabelDetails_id() {
			return R.id.LabelDetails;
		}

		@Override
		public int msg_please_share_error_report_id() {
			return R.string.msg_please_share_error_report;
		}
		
		@Override
		public int msg_share_error_report_id() {
			return R.string.msg_share_error_report;
		}

		@Override
		public int msg_oops_id() {
			return R.string.msg_oops;
		}

		@Override
		public int ButtonCalc_id() {
			// 0 is never a valid Android resource id, so these two report that the app has no such
			// button.
			return 0;
		}
		
		@Override
		public int ButtonATM_id() {
			return 0;
		}
	}	

	/**
	 * Supplies the app name, code, version and contact data to the library's about support.
	 */
	class RadarNowAbout extends Rx.AbsAboutProvider {
		@Override
		public String appName() {
			return Rx.string(R.string.app_name);
		}

		@Override
		public String appCode() {
			return "RadarNow";
		}

		@Override
		public String appVersion() {
			return Rx.string(R.string.app_version);
		}
		
		@Override
		public String appVersionFull() {
			return Rx.string(R.string.app_version_full);
		}

		@Override
		public String errorEmails() {
			// Both addresses in one comma-separated string.
			return "error.reports@mail.example, radar.exceptions@mail.example";
		}

		@Override
		public String diagnosticsText() {
			// Balancer diagnostics and client details, separated by a blank line.
			return balancer().getDiagnosticsText() + "\n\n" + ContactUsUI.getClientDetails(false);
		}
	}	
}
