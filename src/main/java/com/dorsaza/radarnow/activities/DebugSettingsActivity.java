/*
 * A debug-only preference screen built from R.xml.debug_settings, in which each known key is wired
 * to a diagnostic action. The actions include a crash test, a sample HTML message, resetting
 * first-launch state, showing or changing payment state, resetting location emulation, clearing
 * the image cache, cache benchmarks and sending a usage scenario. While the screen is visible, a
 * shared-preferences listener forwards every change to the core settings. Several actions end in
 * forceQuit, which finishes the activity and kills the process. show only opens the screen when
 * the debug setting is on.
 */
package com.dorsaza.radarnow.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.fentavik.lib.AbsSettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.MightyUncaughtExceptionHandler;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.dorsaza.lib.LocationProvider;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.images.PerformanceBenchmark;
import com.dorsaza.radarnow.images.SDCardCache;
import com.dorsaza.radarnow.ui.RegistrationUI;

@SuppressWarnings("deprecation")
public class DebugSettingsActivity extends PreferenceActivity {

	/**
	 * Left null here so the crash-test handler can dereference it.
	 */
	String _tmp = null;

	/**
	 * Forwards every key changed on this screen to the core settings, as OptionsActivity does, so
	 * bound properties such as serverOverride take effect at once.
	 */
	final SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			RadarNow.core().settings().notifySettingChanged(key);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.debug_settings);

		initializePreferences();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// SharedPreferences holds change listeners weakly, so the listener is kept in a field.
		// Registering in onStart and removing it in onStop limits forwarding to while the screen
		// is visible.
		AbsSettingsWrapper.getDefaultSharedPreferences().registerOnSharedPreferenceChangeListener(onPreferenceChanged);
	}

	@Override
	protected void onStop() {
		AbsSettingsWrapper.getDefaultSharedPreferences().unregisterOnSharedPreferenceChangeListener(onPreferenceChanged);
		super.onStop();
	}

	/**
	 * Each block looks up a key and skips it when the XML lacks it. The method runs again after
	 * forcing free mode, which replaces the listeners and recomputes the payment summary.
	 */
	protected void initializePreferences() {
		{
			final Preference pref = findPreference("generateException");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Deliberately throws a NullPointerException
						_tmp.length();
						return true;
					}
				});
			}
		}

		{
			final Preference pref = findPreference("showHTMLMessage");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						UIHelper.showMessage(DebugSettingsActivity.this, "Visit us <a href=\"http://www.weathermaps.example/\">here</a>", "Test", null);
						return true;
					}
				});
			}
		}



		{
			final Preference pref = findPreference("isFirstLaunch");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Clears the hidden-controls help flag, the last known location and the
						// GCM registration id, then kills the process 3000 ms later so the next
						// launch starts from the cleared state.
						SettingsWrapperRadarNow.resetShowHiddenControlsHelp();

						Settings.lastKnownAppLocation().removeValue();
						SettingsWrapperRadarNow.clearGCMRegId();

						ThisApp.handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								forceQuit();
							}
						}, 3000);

						return true;
					}
				});
			}
		}

		{
			final Preference pref = findPreference("isShowWhatsNewOnStart");
			if (pref != null) {
				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// forceQuit posts the kill to the handler, so it runs only after this
						// callback has returned true and accepted the value.
						forceQuit();
						return true;
					}
				});
			}
		}


		{
			final Preference pref = findPreference("debugPaymentStatus");
			if (pref != null) {
		    	// Shows the trial and paid flags next to registration tokens 7 and 6. It is only
		    	// refreshed when initializePreferences runs again.
		    	pref.setSummary(String.format("Trial: %s (%s); Paid: %s (%s)", 
		    			String.valueOf(RadarNow.core().upgradeManager().accessLevel().isTrial()), RegistrationManager.currentRegistration().getToken(7),
		    			String.valueOf(RadarNow.core().upgradeManager().accessLevel().isPaid()), RegistrationManager.currentRegistration().getToken(6))
		    			);
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						new RegistrationUI.UnlockCodeUI(DebugSettingsActivity.this).show();
						return true;
					}
				});
			}
		}

		{
			final Preference pref = findPreference("debugForceFreeMode");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						MightyLog.i("Force Free Mode");
						// A fixed unlock code is fed through the normal unlock flow.
						// initializePreferences runs again 2000 ms later so the payment summary
						// shows the new access level.
						final RegistrationUI.UnlockCodeUI cmd = new RegistrationUI.UnlockCodeUI(DebugSettingsActivity.this);
						cmd.setUnlockCode("dwngrade");
						cmd.onStartOver();
						ThisApp.handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								initializePreferences();
							}
						}, 2000);
						return true;
					}
				});
			}
		}


		{
			final Preference pref = findPreference("debugTravelResetEmulation");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
		    			// Zeroing both offsets and clearing the absolute location stops the
		    			// emulated travel.
		    			LocationProvider.mDebugDeltaLat = 0.0;
		    			LocationProvider.mDebugDeltaLng = 0.0;
		    			LocationProvider.mDebugAbsoluteLocation = null;
						return true;
					}
				});
			}
		}


		{
			final Preference pref = findPreference("debugSaveNativeCache");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The toast runs from the completion callback, so it appears only after
						// clearing has finished.
						SDCardCache.instance().clearCache(new Runnable() {
							@Override
							public void run() {
								UIHelper.toast(R.string.msg_cache_clear_finished, Toast.LENGTH_LONG);
							}
						}, true);
						return true;
					}
				});
			}
		}


		{
			final Preference pref = findPreference("debugCacheBenchmark");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						
						// Offers the benchmark modes as a menu; each item calls
						// startCacheBenchmark with its threading choice.
						final MightyMenu m = new MightyMenu(activity(), "Save cache benchmark", "Debug: Cache benchmarking");
						m.addItem("No threads", 0, new Runnable() {
							@Override
							public void run() {
								startCacheBenchmark(false);
							}
						});
						m.addItem("Using threads", 0, new Runnable() {
							@Override
							public void run() {
								startCacheBenchmark(true);
							}
						});
						m.addItem("Using threads, save cache later", 0, new Runnable() {
							@Override
							public void run() {
								startCacheBenchmark(true);
							}
						});
						m.addCancel();
						m.show();
						return true;
					}
				});
			}
		}

		{
			final Preference pref = findPreference("sendUsageScenario");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						MightyUncaughtExceptionHandler.onSendUsageScenario(activity());
						return true;
					}
				});
			}
		}




	}

	/**
	 * Written on the benchmark thread and read later by the posted status dialog.
	 */
	PerformanceBenchmark performanceBenchmark;

	public void startCacheBenchmark(final boolean with_threads) {
		UIHelper.toast("Starting cache benchmark. Please wait.", Toast.LENGTH_LONG);
		// The benchmark runs on its own thread so that the main thread is not blocked while it
		// works; the status is shown once start returns.
		new Thread() {
			@Override
			public void run() {
				super.run();
				performanceBenchmark = new PerformanceBenchmark();
				performanceBenchmark.start(10, with_threads);
				showBenchmarkStatus();
			}
		}.start();
	}

	public void showBenchmarkStatus() {
		// The dialog must be built on the main thread, so the call is posted to the app handler
		// rather than made from the benchmark thread.
		ThisApp.handler().post(new Runnable() {
			@Override
			public void run() {
				UIHelper.showMessage(activity(), performanceBenchmark.getStatus(), "Benchmarking", null);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		Settings.instance().clearCache();
	}

	/**
	 * finish is called before the kill, and the kill is posted so that it runs after the current
	 * callback has returned.
	 */
	protected void forceQuit() {
		finish();

		ThisApp.handler().post(new Runnable() {
			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	public static void show(Activity from_context) {
		// When debug is off this returns without doing anything, so callers need no check of their
		// own.
		if (!SettingsWrapperRadarNow.isDebug()) return;
		internalShow(from_context);
	}

	private static void internalShow(Activity from_context) {
		from_context.startActivity(new Intent(from_context, DebugSettingsActivity.class));
	}

	/**
	 * Lets the anonymous listeners pass the activity without writing DebugSettingsActivity.this.
	 */
	public Activity activity() { return this; } 
	

}
