/*
 * Sends events, screen views, timings and exceptions to Google Analytics through one shared
 * Tracker, which EasyTracker.createInstance must create first. The activity, action, timing and
 * view calls do nothing while TestHelper.isInTests() is true. trackAction100 counts hits per
 * category, action and label in memory and schedules mSaveTrackerActions on a static Handler. That
 * runnable adds in the totals saved in Settings, reports one key that has reached 100 as a single
 * event, and writes all remaining totals back to Settings.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Analytics {

	public static final String CATEGORY_UI = "UI Action";
	public static final String CATEGORY_MENU = "Mighty Menu 2";
	public static final String CATEGORY_TASK = "Task";
	public static final String CATEGORY_SETTINGS = "Settings";
	public static final String CATEGORY_TRANSACTION = "Transaction";
	public static final String CATEGORY_ADVERTISING = "Advertising";

	public static final String ACTION_ADMOB_REQUESTED = "AdMob Banner requested";
	public static final String ACTION_ADMOB_FAILED = "AdMob banner failed";
	public static final String ACTION_ADMOB_RECEIVED = "AdMob banner received";
	public static final String ACTION_ADMOB_CLICKED = "AdMob Banner clicked";

	public static final String ACTION_ADMARVEL_REQUESTED = "AdMarvel Banner requested";
	public static final String ACTION_ADMARVEL_FAILED = "AdMarvel banner failed";
	public static final String ACTION_ADMARVEL_RECEIVED = "AdMarvel banner received";
	public static final String ACTION_ADMARVEL_CLICKED = "AdMarvel Banner clicked";


	/**
	 * Counts per "category|action|label" key; between saves the persisted totals live in Settings
	 * and these counters hold only new hits.
	 */
	protected static final ConcurrentHashMap<String, AtomicInteger> mActionsCount = new ConcurrentHashMap<String, AtomicInteger>();
	/**
	 * One event sent by mSaveTrackerActions stands for this many trackAction100 calls.
	 */
	protected final static int THRESHOLD = 100;
	protected final static int SAVE_TIMEOUT = 5000;
	protected static final Handler mTrackerHandler = new Handler();

	/**
	 * Restarted at each save; scheduleReportToAnalytics uses it to space saves SAVE_TIMEOUT apart.
	 */
	protected static final Timing mLastSavedActions = new Timing();

	public static final String ON = "ON";
	public static final String OFF = "OFF";

	public static String boolValue(boolean value) { return value ? ON : OFF; }

	static {
		MightyLog.i("Analytics is initialized.");
	}

	/**
	 * Needs EasyTracker.createInstance() to have run, since getInstance() throws RuntimeException
	 * otherwise.
	 */
	public static void activityStart(Activity context) {
		if (!TestHelper.isInTests()) {
			if (EasyTracker.getInstance() != null) {
				GoogleAnalytics.getInstance(context).reportActivityStart(context);
			}
		}
	}
	public static void activityStop(Activity context) {
		if (!TestHelper.isInTests()) {
			if (EasyTracker.getInstance() != null) {
				GoogleAnalytics.getInstance(context).reportActivityStop(context);
			}
		}
	}

	/**
	 * getTracker() delegates to getInstance(), so this also throws before createInstance(); in
	 * debug builds the sent hit is logged.
	 */
	public static void trackAction(String category, String action) {
		if (!TestHelper.isInTests()) {
			if (EasyTracker.getTracker() != null) {
				EasyTracker.getInstance().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());

				if (SettingsWrapperRadarNow.isDebug())
					MightyLog.i(String.format("Analytics: [%s] > [%s]", category, action));
			}
		}
	}
	public static void trackAction(String category, String action, String label) {
		if (!TestHelper.isInTests()) {
			if (EasyTracker.getTracker() != null) {
				EasyTracker.getInstance().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());

				if (SettingsWrapperRadarNow.isDebug())
					MightyLog.i(String.format("Analytics: [%s] > [%s] > [%s]", category, action, label));
			}
		}
	}

	public static void trackAction100(String category, String action, String label) {
		// Example: category "UI Action", action "Tap" and label "x" give the key "UI
		// Action|Tap|x".
		String key = category+"|"+action+"|"+label;

		// putIfAbsent followed by get makes concurrent callers share one counter per key.
		mActionsCount.putIfAbsent(key, new AtomicInteger(0));
		AtomicInteger counter = mActionsCount.get(key);

		counter.incrementAndGet();

		scheduleReportToAnalytics();
	}

	public static void scheduleReportToAnalytics() {
		// Removing the pending run first collapses bursts into one save. Example: if duration()
		// reports 2000, the delay is 3000; at 5000 or more it is 0.
		mTrackerHandler.removeCallbacks(mSaveTrackerActions);
		mTrackerHandler.postDelayed(mSaveTrackerActions, SAVE_TIMEOUT - Math.min(SAVE_TIMEOUT, mLastSavedActions.duration()));
	}

	protected static final Runnable mSaveTrackerActions = new Runnable() {
		@Override public void run() {
			mLastSavedActions.start();

			// Merge App Settings data to actions counts
			String aggregatedAnalytics = Settings.aggregatedAnalytics().get();

			// Each saved line is "key=count"; lines that do not split into exactly two parts are
			// skipped.
			String[] data = TextUtils.split(aggregatedAnalytics, "\n");
			for (String line : data) {
				String[] keyValue = TextUtils.split(line, "=");
				if (keyValue.length == 2) {
					String key = keyValue[0];
					int value = Integer.parseInt(keyValue[1]);

					mActionsCount.putIfAbsent(key, new AtomicInteger(0));
					AtomicInteger total = mActionsCount.get(key);
					total.addAndGet(value);
				}
			}

			boolean isReportedToAnalytics = false;

			List<String> result = new ArrayList<String>();
			// Save all actions to apps settings
			for (String key : mActionsCount.keySet()) {

				AtomicInteger value = mActionsCount.get(key);
				// Only one key at 100 or more is reported per run, and only 100 is taken from it.
				// Example: 130 saved plus 5 new gives 135; one event is sent and 35 is written
				// back.
				if (value.get() >= THRESHOLD && !isReportedToAnalytics) {
					value.addAndGet(-THRESHOLD);

					String[] fields = TextUtils.split(key, "\\|");
					String category = fields[0];
					String action = fields[1];
					String label = fields[2];

					trackAction(category, action, label);

					isReportedToAnalytics = true;

					if (Settings.isDebug().get()) {
						MightyLog.i(String.format("Reported 100s to Analytics [%s], [%s], [%s]",category, action, label));
					}
				}

				// Reschedules while at least THRESHOLD is left over, so large backlogs drain over
				// later runs.
				if (value.get() >= THRESHOLD) {
					scheduleReportToAnalytics();
				}
				// The total moves into the saved string and the in-memory counter resets to 0, so
				// every key stays in Settings even at zero.
				result.add(key + "=" + value.getAndSet(0));
			}

			String resultSettingString = TextUtils.join("\n", result);
			// Overwrites the saved totals with the merged ones, including counts below 100 that
			// wait for later hits.
			Settings.aggregatedAnalytics().set(resultSettingString);
			if (Settings.isDebug().get()) {
				MightyLog.i("Summary of 100s in Settings: " + resultSettingString);
			}
		}
	};

	/**
	 * Sends timing.duration() as the value, with name as the timing variable; a null timing sends
	 * nothing.
	 */
	public static void trackTiming(String category, String name, Timing timing) {
		if (!TestHelper.isInTests()) {
			if (EasyTracker.getTracker() != null && timing != null) {
				Tracker tracker = EasyTracker.getInstance();

				tracker.send(
					new HitBuilders.TimingBuilder()
						.setCategory(category)
						.setValue(timing.duration())
						.setVariable(name)
						.build()
				);

			}
		}
	}

	public static void trackView(String name) {
		if (!TestHelper.isInTests()) {
			if (EasyTracker.getTracker() != null) {
				// The screen name is set on the shared Tracker, so it also applies to hits sent
				// after this view.
				EasyTracker.getInstance().setScreenName(name);
				EasyTracker.getInstance().send(new HitBuilders.AppViewBuilder().build());
			}
		}
	}

	public static class EasyTracker {
		/**
		 * Set by createInstance(); calling that again replaces the tracker used by every method.
		 */
		static Tracker mInstance;

		public static Tracker getTracker() {
			return getInstance();
		}

		/**
		 * resId is the tracker configuration resource passed to GoogleAnalytics.newTracker.
		 */
		public static void createInstance(int resId) {
			GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(ThisApp.instance());
			mInstance = googleAnalytics.newTracker(resId);
		}

		public static Tracker getInstance() {
			if (mInstance == null) {
				throw new RuntimeException("Tracker needs to be initialized using createInstance()");
			}
			return mInstance;
		}

		public static void trackException(String msg, boolean isFatal) {
			getInstance().send(
				new HitBuilders.ExceptionBuilder()
					.setDescription(msg)
					.setFatal(isFatal)
					.build()
			);
		}

		public static void trackException(String msg, Throwable e, boolean isFatal) {

			StandardExceptionParser exceptionParser
				= new StandardExceptionParser(ThisApp.context(), null);

			// StandardExceptionParser builds the description from the throwable and the current
			// thread's name.
			String errorDesc = exceptionParser.getDescription(Thread.currentThread().getName(), e);

			getInstance().send(
				new HitBuilders.ExceptionBuilder()
					.setDescription(errorDesc)
					.setFatal(isFatal)
					.build()
			);
		}
	}
}
