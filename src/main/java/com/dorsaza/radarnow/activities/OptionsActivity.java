/*
 * Builds the settings screen from the options XML resource, then on every resume binds summaries,
 * enabled states, visibility and click or change handlers for ads, privacy, registration, range
 * rings, tile scaling, warnings, event sounds and the cache. initializePreferences is the central
 * routine: onResume calls it, and many handlers call it again after a change so summaries match
 * the stored values. Each step looks its preference up by key and sets listeners again, which
 * replaces the earlier ones. A shared-preferences listener registered between onStart and onStop
 * forwards every changed key to the core settings. Some actions close the screen and leave a flag
 * or URL in static fields of RadarMapActivity for the map to act on.
 */
package com.dorsaza.radarnow.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.widget.Toast;

import com.applovin.sdk.AppLovinCmpError;
import com.applovin.sdk.AppLovinCmpService;
import com.applovin.sdk.AppLovinSdk;
import com.fentavik.lib.AbsSettingsWrapper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;
import com.dorsaza.lib.Coordinator;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.alerts.WarningEventType;
import com.dorsaza.radarnow.alerts.Warnings;
import com.dorsaza.radarnow.cache.CacheManager;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.iab.BillingPartial;
import com.dorsaza.radarnow.images.SDCardCache;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.ui.AboutUI;
import com.dorsaza.radarnow.ui.ContactUsUI;
import com.dorsaza.radarnow.ui.FavoritesUI;
import com.dorsaza.radarnow.ui.RegistrationUI;
import com.dorsaza.radarnow.util.appcontext.App;

import java.text.SimpleDateFormat;

public class OptionsActivity extends PreferenceActivity {
	/**
	 * Created lazily by billingPartial(), only when the unlock-code dialog needs it, and released
	 * in onDestroy.
	 */
	protected BillingPartial mBillingPartial;

    /**
     * Kept in a field so the same instance can be unregistered in onStop; the field also keeps it
     * strongly referenced, since SharedPreferences holds its listeners weakly. Every changed key,
     * whether changed by this screen or elsewhere while it is visible, is reported to the core
     * settings.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            RadarNow.core().settings().notifySettingChanged(key);
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MightyLog.i("OptionsActivity: onCreate");
		super.onCreate(savedInstanceState);
		// Only inflates the preference hierarchy here. Listeners and summaries are attached in
		// onResume through initializePreferences, so they are rebuilt each time the screen returns
		// to the foreground.
		addPreferencesFromResource(R.xml.options);
		MightyLog.i("OptionsActivity: onCreate finished");
	}

	/**
	 * A link clicked on a page opened here (event sounds) is handed to the map, as the
	 * renewSubscription request is, and this screen closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result that carries data and comes from the marketing request counts;
		// a cancelled or empty return leaves this screen open.
		if (requestCode == HelpActivity.REQUEST_MARKETING_ACTION && resultCode == RESULT_OK && data != null) {
			RadarMapActivity.pageUrlFromSettings = data.getStringExtra(HelpActivity.PARAM_PAGE_URL);
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

        // Paired with the unregister call in onStop, so the listener is active only while the
        // screen is started.
        AbsSettingsWrapper.getDefaultSharedPreferences().registerOnSharedPreferenceChangeListener(onPreferenceChanged);
	}

	@Override
	protected void onStop() {
        // Removed before super.onStop with the same instance that was registered, so start and
        // stop cycles never stack duplicate listeners.
        AbsSettingsWrapper.getDefaultSharedPreferences().unregisterOnSharedPreferenceChangeListener(onPreferenceChanged);
        super.onStop();
	}

	/**
	 * Rebinds every handler and summary. Each preference is looked up by key and skipped when the
	 * inflated XML lacks it, so debug or already removed entries are simply absent. Timing
	 * checkpoints split the total time that is logged at the end.
	 */
	private void initializePreferences() {
        Timing t = new Timing();

        // Setting to find me on startup
        Preference findmeOnStartup = findPreference("findmeOnStartup");
        if (findmeOnStartup != null) {
            findmeOnStartup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // By the time this listener runs, CheckBoxPreference has already toggled
                    // itself, so isChecked gives the new state. Returning false lets normal click
                    // handling continue.
                    if (!(preference instanceof CheckBoxPreference)) {
                        return false;
                    }

                    boolean newState = ((CheckBoxPreference)preference).isChecked();
                    MightyLog.i("Options: Find me on startup = " + newState);
                    // Turning this on clears any favorite marked to open on startup, so the two
                    // startup choices cannot both be set.
                    if (newState) {
                        FavoritesUI.Favorites.clearOpenOnStartup();
                    }
                    return false;
                }
            });
        }

        t.checkpoint();

        // Setting to lock Composite mode
        Preference lockCompositeMode = findPreference("lockCompositeMode");
        if (lockCompositeMode != null) {
            lockCompositeMode.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (!(preference instanceof CheckBoxPreference)) {
                        return false;
                    }

                    boolean newState = ((CheckBoxPreference)preference).isChecked();
                    MightyLog.i("Options: Lock composite mode = " + newState);
                    return false;
                }
            });
        }


        Preference showAds = findPreference("showAds");
        if (showAds != null) {
            updateAdBannerSettingSummary(showAds);

            showAds.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Anything other than a checkbox is ignored.
                    CheckBoxPreference pref = (preference instanceof CheckBoxPreference) ? (CheckBoxPreference) preference : null;
                    if (pref == null) {return false;}
                    boolean showAds = pref.isChecked();
                    MightyLog.i("Ads opt-out, showAds=" + showAds);
                    // Free users may not turn ads off. The box is forced back to checked and an
                    // upgrade message is shown. Example: a free user unchecks it, and showAds ends
                    // up true again.
                    if (!RadarNow.core().upgradeManager().accessLevel().isPremium() && !showAds) {
                        String msg = Rx.string(R.string.msg_please_upgrade_to_opt_out_ads);
                        pref.setChecked(true);
                        showAds = true;
                        UIHelper.showMessage(activity(), msg, Rx.about().appName(), null);
                    }
                    // The final value, after any correction, is passed on before the summary is
                    // rebuilt from it.
                    SettingsWrapperRadarNow.setOptOutTimestamp(showAds);
                    updateAdBannerSettingSummary(pref);
                    return false;
                }
            });
        }

        Preference debugServerDiagnostics = findPreference("debugServerDiagnostics");
        if (debugServerDiagnostics != null) {
            // The summary shows which balancer server is in use, so the entry doubles as a status
            // line.
            debugServerDiagnostics.setSummary("Using server: " + RadarNowApp.balancerId());
            debugServerDiagnostics.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showServerDiagnostics();
                    return true;
                }
            });
        }


        Preference privacySettings = findPreference("privacySettings");
        if (privacySettings != null) {
            // Users outside the GDPR group do not see this entry. The listener is still attached
            // to the detached preference, where it cannot be clicked.
            if (!RadarNowApp.app().isGDPRUser()) {
                hidePreference("categoryMore", "privacySettings");
            }
            privacySettings.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final AppLovinSdk sdk = AppLovinSdk.getInstance(activity());
                    // Opens the AppLovin consent flow for an existing user. Completion, with or
                    // without an error, is only logged.
                    sdk.getCmpService().showCmpForExistingUser(activity(), new AppLovinCmpService.OnCompletedListener() {
                        @Override
                        public void onCompleted(AppLovinCmpError error) {
                            MightyLog.d("GDPR message displayed to user.");
                        }
                    });
                    return true;
                }
            });
        }


        Preference contactUs = findPreference("contactUs");
        if (contactUs != null) {
            contactUs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new ContactUsUI(OptionsActivity.this).show();
                    return true;
                }
            });
        }

        Preference about = findPreference("about");
        if (about != null) {
            about.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AboutUI(OptionsActivity.this).show();
                    return true;
                }
            });
        }


        t.checkpoint();

        Preference restorePremiumAccess = findPreference("restorePremiumAccess");
        if (restorePremiumAccess != null) {
            // Paid users get a disabled entry with an explanatory summary and no click listener.
            if (RadarNow.core().upgradeManager().accessLevel().isPaid()) {
                restorePremiumAccess.setEnabled(false);
                restorePremiumAccess.setSummary(R.string.msg_already_paid);
            }
            else {
                restorePremiumAccess.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        new RegistrationUI.TransferPremiumAccessUI(OptionsActivity.this).show();
                        return true;
                    }
                });
            }
        }

        Preference renewSubscription = findPreference("renewSubscription");
        if (renewSubscription != null) {
            renewSubscription.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Leaves a static flag for RadarMapActivity and closes this screen, so the
                    // map, not this activity, carries out the subscription step.
                    RadarMapActivity.forceSubscription = true;
                    finish();
                    return true;
                }
            });
        }

        Preference debugForceRegistration = findPreference("debugForceRegistration");
        if (debugForceRegistration != null) {
            debugForceRegistration.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new RegistrationUI.ForceRegistrationUI(OptionsActivity.this).show();
                    return true;
                }
            });
        }

        Preference debugUnlockCode = findPreference("debugUnlockCode");
        if (debugUnlockCode != null) {
            debugUnlockCode.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    RegistrationUI ui = new RegistrationUI.UnlockCodeUI(OptionsActivity.this);
                    // The unlock-code dialog gets the lazily created billing helper, which lives
                    // until onDestroy.
                    ui.setBillingPartial(billingPartial());
                    ui.show();
                    return true;
                }
            });
        }

		t.checkpoint();
		// For Range Rings
		enablePreference("drawRangeRings", true);
		// All range ring settings are enabled unconditionally on each pass.
		enablePreference("rangeRingsSize", true);
		enablePreference("rangeRingsColorLight", true);
		enablePreference("rangeRingsColorDark", true);
		enablePreference("rangeRingsLineStyle", true);

        // The free-mode variant of the range rings switch is always removed.
        hidePreference("categoryRangeRings", "drawRangeRingsInFreeMode2");

        Preference debugScaleFullViewTiles = findPreference("debugScaleFullViewTiles");
        if (debugScaleFullViewTiles != null) {
            // Full-view tile scaling is shown only when the coordinator needs scaling or debug
            // mode is on. Otherwise it is removed and gets no listener.
            if (!Coordinator.isNeedScaling() && !SettingsWrapperRadarNow.isDebug()) {
                hidePreference("categoryExtra", "debugScaleFullViewTiles");
            }
            else {
                debugScaleFullViewTiles.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        boolean checked = ((CheckBoxPreference)preference).isChecked();
                        // Unchecking shows a warning first. In either case scaling is reset so the
                        // new choice takes effect.
                        if (!checked) {
                            UIHelper.showMessage(activity(), Rx.string(R.string.msg_fullview_scale_warning), Rx.about().appName(), null);
                        }

                        Coordinator.resetScaling();
                        return true;
                    }
                });
            }
        }

        Preference scaleTilesToDpi = findPreference("scaleTilesToDpi");
        if (scaleTilesToDpi != null) {
            scaleTilesToDpi.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    UIHelper.showMessage(activity(), Rx.string(R.string.msg_fullview_scale_warning_5_7), Rx.about().appName(), null);
                    return true;
                }
            });
        }




        // Each warning event's action entry gets its summary and its change listener.
        for (WarningEventType event : Warnings.allEvents()) {
			setSummaryForWarningEvent(event.getCode());
		}

        Preference warningDefaultAction = findPreference("warningDefaultAction");
        if (warningDefaultAction != null) {
			// The stored default action is turned into display text by matching it in the values
			// array and taking the entry at the same index in the entries array.
			warningDefaultAction.setSummary(SettingsWrapperRadarNow.getEntryForValue(R.array.values_warning_default_events, R.array.entries_warning_default_events, Warnings.getDefaultAction()));
			warningDefaultAction.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Posted to the main handler so the refresh runs after this method returns
                    // true and the new value has been persisted. Run inline, it would rebuild the
                    // summaries from the old value.
                    ThisApp.handler().post(new Runnable() {
                        @Override
                        public void run() {
                            onWarningFilterChange();
                        }
                    });
                    return true;
                }
			});
		}

        Preference warningResetActions = findPreference("warningResetActions");
        if (warningResetActions != null) {
            warningResetActions.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Resetting happens only after the user confirms; answering no does nothing.
                    UIHelper.showYesNoQuestion(
                            activity(),
                            R.string.msg_reset_warning_actions,
                            R.string.app_name,
                            new Runnable() {
                                @Override
                                public void run() {
                                    resetWarningEventActions();
                                }
                            },
                            null);
                    return true;
				}
			});
		}

        // Same pass for the per-event sound entries.
        for (WarningEventType event : Warnings.allEvents()) {
			setSummaryForWarningSound(event.getCode());
		}

        t.checkpoint();

        onPrepareSoundResetPreference("warningResetSounds", new Runnable() {
            @Override
            public void run() {
                resetWarningEventSounds();
                }
        });

        onPrepareSoundResetPreference("warningResetToSystemDefaultSound", new Runnable() {
            @Override
            public void run() {
                resetWarningEventSoundsToSystemDefault();
            }
        });

        // Premium users keep the regular sounds entry, and everyone else keeps the free-mode entry
        // that opens a learn-more page, so only one of the two stays visible.
        if (RadarNow.core().upgradeManager().accessLevel().isPremium()) {
            hidePreference("categoryWarnings", "warningSoundsInFreeMode");
        }
        else {
            hidePreference("categoryWarnings", "warningSounds");
        }

        Preference warningSoundsInFreeMode = findPreference("warningSoundsInFreeMode");
        if (warningSoundsInFreeMode != null) {
            warningSoundsInFreeMode.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens a bundled HTML page. A link clicked there returns through
                    // onActivityResult.
                    MarketingActivity.showMarketingText(OptionsActivity.this, "file:///android_asset/help/learn_more_event_sounds.html");

                    return true;
                }
            });
        }

        t.checkpoint();

        // Disable warnings on the devices that don't support them
		if (!GenericUtils.isCompatibleWithApi(8)) {
			hideCategory("categoryWarnings");
		}
		else {
			CheckBoxPreference warningsEnabled = (CheckBoxPreference)findPreference("warningsEnabled");
			if (warningsEnabled != null) {
                // When warnings cannot work, the box is forced off and its off summary explains
                // why; onAlertsEnabledChanged below then also disables it.
                if (!Warnings.isWorking()) {
                    warningsEnabled.setChecked(false);
                    warningsEnabled.setSummaryOff(R.string.msg_gcm_is_not_working);
                }

                onAlertsEnabledChanged();

                warningsEnabled.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Posted, like the other change listeners, so that update and the enabled
                        // states read the persisted value rather than the one still pending.
                        ThisApp.handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // This is to update 'Warnings are enabled' value
                                RadarNow.core().alertsEnabled().update();
                                onAlertsEnabledChanged();
                            }
                        });

                        return true;
					}
				});
			}
		}

        t.checkpoint();

        initializeCachePreferences();

        t.checkpoint();
        MightyLog.i("Preferences initialized in %s", t.format());
	}

	/**
	 * Lazy creation, so the billing helper is built only if the unlock-code dialog is opened.
	 */
	private BillingPartial billingPartial() {
		if (mBillingPartial == null) {
			mBillingPartial = new BillingPartial(this);
		}

		return mBillingPartial;
	}


	/**
	 * Both sound-reset entries share the same confirmation prompt. Only the action run on yes
	 * differs.
	 */
	private void onPrepareSoundResetPreference(String curPrefName, final Runnable resetAction) {
        Preference curPref = findPreference(curPrefName);
        if (curPref != null) {
            curPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    UIHelper.showYesNoQuestion(
                            activity(),
                            R.string.msg_reset_warning_sounds,
                            R.string.app_name,
                            resetAction,
                            null);
                    return true;
                }
            });
        }
    }

    /**
     * The master switch depends only on whether warnings work; the four dependent entries need
     * warnings both enabled and working. Example: enabled but not working disables all five.
     */
    private void onAlertsEnabledChanged() {
        enablePreference("warningsEnabled", Warnings.isWorking());
        enablePreference("warningDefaultAction", Warnings.isEnabled() && Warnings.isWorking());
        enablePreference("warningEvents", Warnings.isEnabled() && Warnings.isWorking());
        enablePreference("warningSounds", Warnings.isEnabled() && Warnings.isWorking());
        enablePreference("warningSoundsInFreeMode", Warnings.isEnabled() && Warnings.isWorking());
    }

    /**
     * Rebinds the summaries, then hands Warnings.updateVisibility to RadarNowApp.inDatabase so it
     * runs there.
     */
    private void onWarningFilterChange() {
        initializePreferences();
        RadarNowApp.inDatabase(new Runnable() {
            @Override
            public void run() {
                Warnings.updateVisibility(activity());
            }
        }, null);
    }





    /**
     * Writes "1" to both the stored setting and the ListPreference of every event, then refreshes
     * once, as for a single filter change.
     */
    private void resetWarningEventActions() {
        for (WarningEventType event : Warnings.allEvents()) {
            String key = "warningActionForEvent" + event.getCode();
            SettingsWrapperRadarNow.saveSetting(key, String.valueOf(1));
            ListPreference pref = (ListPreference)findPreference(key);
            pref.setValue(String.valueOf(1));
        }

        onWarningFilterChange();
    }

	/**
	 * Each event goes back to its own default sound, stored and shown in the list, and then the
	 * summaries are rebuilt.
	 */
	private void resetWarningEventSounds() {
		for (WarningEventType event : Warnings.allEvents()) {
			String key = "warningSoundForEvent" + event.getCode();
            String sound = event.getDefaultSound();
            SettingsWrapperRadarNow.saveSetting(key, sound);
			ListPreference pref = (ListPreference)findPreference(key);
            pref.setValue(sound);
        }

		initializePreferences();
	}

    /**
     * Uses the literal "default", which the sound listener maps to the system notification sound.
     */
    private void resetWarningEventSoundsToSystemDefault() {
        for (WarningEventType event : Warnings.allEvents()) {
            String key = "warningSoundForEvent" + event.getCode();
            String sound = "default";
            SettingsWrapperRadarNow.saveSetting(key, sound);
            ListPreference pref = (ListPreference)findPreference(key);
            pref.setValue(sound);
        }

        initializePreferences();
    }

	private void setSummaryForWarningEvent(String code) {
		String actionKey = "warningActionForEvent" + code;
		Preference pref = findPreference(actionKey);
        if (pref != null) {
			// The summary comes from the stored action for this event code, not from the
			// preference's own value.
			pref.setSummary(Warnings.getActionTitle(Warnings.getActionForEvent(code)));
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					ThisApp.handler().post(new Runnable() {
                        @Override
                        public void run() {
                            onWarningFilterChange();
                        }
                    });
					return true;
				}
			});
		}
	}

	private void setSummaryForWarningSound(String code) {
		String soundKey = "warningSoundForEvent" + code;
		Preference pref = findPreference(soundKey);
        if (pref != null) {
			// The summary is taken from Warnings.getSoundForAction for this event code.
			pref.setSummary(Warnings.getSoundTitle(Warnings.getSoundForAction(code)));
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					MightyLog.i("New sound value: " + newValue);
                    int toPlay = 0;

                    // Maps the chosen value to a raw resource. The two named sounds map directly,
                    // "default" maps to 0, which playSound turns into the system notification
                    // sound, and any other value falls back to the moderate sound. Example:
                    // "sound_extreme" plays R.raw.sound_extreme.
                    if ("sound_severe".equals(newValue)) {
                        toPlay = R.raw.sound_severe;
					}
					else if ("sound_extreme".equals(newValue)) {
                        toPlay = R.raw.sound_extreme;
				}
                    else if ("default".equals(newValue)) {
                        toPlay = 0;
                    }
					else {
                        toPlay = R.raw.sound_moderate;
				}

					// Playback errors are only logged, so the new value is still accepted.
					try {
                        playSound(toPlay);
					} catch (Exception e) {
						MightyLog.i("Could not play sound: " + e.getMessage());
					}
					
					// Posted so the summaries are rebuilt after the new value has been persisted.
					ThisApp.handler().post(new Runnable() {
                        @Override
                        public void run() {
                            initializePreferences();
                        }
                    });
					return true;
				}
			});
		}
	}

    /**
     * Static, so only one preview plays at a time across instances of this screen. A new preview
     * releases the previous player first.
     */
    static MediaPlayer player;
    private void playSound(int toPlay) {
        if (player != null) {
            player.release();
        }

        // A resource id of 0 selects the system default notification sound instead of a bundled
        // raw file.
        player = (toPlay != 0) ? MediaPlayer.create(App.context(), toPlay) : MediaPlayer.create(this, Settings.System.DEFAULT_NOTIFICATION_URI);
        player.start();
        // When playback ends, the player releases itself and clears the field, so the next call
        // does not release it again.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                player.release();
                player = null;
            }
        });
    }

    /**
     * Empties the category and clears its title instead of removing it, so the category itself
     * stays in the hierarchy.
     */
    private void hideCategory(String categoryKey) {
        ((PreferenceCategory)findPreference(categoryKey)).removeAll();
        ((PreferenceCategory)findPreference(categoryKey)).setTitle("");
	}

    /**
     * Removal needs the parent category. A missing category or preference, such as one already
     * removed on an earlier pass, is ignored.
     */
    private void hidePreference(String categoryKey, String preferenceKey) {
        PreferenceCategory cat = (PreferenceCategory)findPreference(categoryKey);
        Preference pref = findPreference(preferenceKey);
        if (pref != null && cat != null) {
            cat.removePreference(pref);
        }
    }


    /**
     * Does nothing for keys missing from the hierarchy.
     */
    protected void enablePreference(String key, boolean enabled) {
        Preference pref = findPreference(key);
        if (pref != null) {
            pref.setEnabled(enabled);
        }
    }




	/**
	 * Shows the diagnostics text with a re-run prompt. On yes it refreshes diagnostics, rebinds
	 * preferences so the server summary updates, and opens this dialog again with the new text, so
	 * the user can repeat it as often as they like.
	 */
	protected void showServerDiagnostics() {
        UIHelper.showYesNoQuestion(this, RadarNowApp.balancer().getDiagnosticsText() + "\n\nRe-run diagnostics?", getString(R.string.app_name),
                new Runnable() {
                    @Override
                    public void run() {
                        RadarNowApp.balancer().refreshDiagnosticsForReal(true);
                        initializePreferences();
                        showServerDiagnostics();
                        SettingsWrapperRadarNow.setExistingRegistration("");
                    }
                }, null);
    }

    /**
     * Chooses between three summaries: on; off with the stored opt-out time, formatted with the
     * default SimpleDateFormat pattern, when that timestamp is positive; otherwise the
     * automatic-off text.
     */
    private void updateAdBannerSettingSummary(Preference pref) {
        boolean showAds = ((CheckBoxPreference)pref).isChecked();
        long optOutTimestamp = SettingsWrapperRadarNow.getAdBannerOptOutTimestamp();
        pref.setSummary(showAds ? getString(R.string.title_show_ads_on) :
                (optOutTimestamp > 0) ? String.format(getString(R.string.title_show_ads_off), new SimpleDateFormat().format(optOutTimestamp)) :
                        Rx.string(R.string.title_show_ads_off_auto));
    }

    /**
     * Called from initializePreferences, after the use-cache box is clicked, and after clearing
     * finishes, so the stats summary follows the current cache state.
     */
    protected void initializeCachePreferences() {
        Preference cacheRead = findPreference("useCache");
        if (cacheRead != null) {
            cacheRead.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    initializeCachePreferences();
                    return false;
                }
            });
        }

        final Preference cacheStats = findPreference("cacheStats");
        if (cacheStats != null) {
            // Stats are computed in a background operation, and the summary is set from the
            // promise's value in the then-step. When caching is not possible, the summary says so
            // immediately.
            if (SDCardCache.instance().isCacheable()) {
                ThisApp.instance().inBackground(new OperationQueue.BackgroundRunnable<String>("Get Cache") {
                    @Override
                    protected void internalRun() {
                        promise().set(CacheManager.getCacheStats());
                    }
                }).then(new Promise.PromisedRunnable<String>() {
                    @Override
                    public void run() {
                        cacheStats.setSummary(promise().get());
                    }
                });
            }
            else {
                cacheStats.setSummary(R.string.msg_cache_is_off);
            }
            cacheStats.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // On click the stats are computed again, directly, for the dialog.
                    UIHelper.showMessage(OptionsActivity.this, CacheManager.getCacheStats(), getString(R.string.title_cache_stats), null);
                    return true;
                }
            });
        }

        Preference cacheClear = findPreference("clearCache");
        if (cacheClear != null) {
            cacheClear.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    UIHelper.showYesNoQuestion(OptionsActivity.this, getString(R.string.msg_confirm_clear_cache), getString(R.string.app_name), new Runnable() {
                        @Override
                        public void run() {
                            doClearCache();
                        }
                    }, null);
                    return true;
                }
            });
        }
    }

    /**
     * Shows a start toast, then clears the cache. Its completion callback rebinds the cache
     * entries and shows a finish toast.
     */
    private void doClearCache() {
        UIHelper.toast(R.string.msg_cache_clear_started, Toast.LENGTH_SHORT);
        CacheManager.instance().clearCache(new Runnable() {
            @Override
            public void run() {
                initializeCachePreferences();
                UIHelper.toast(R.string.msg_cache_clear_finished, Toast.LENGTH_LONG);
            }
        }, true);
    }

	@Override
	protected void onResume() {
		MightyLog.i("OptionsActivity: onResume");
		super.onResume();
		// Rebinds everything on each resume, so values changed elsewhere show up here.
		initializePreferences();
		MightyLog.i("OptionsActivity: onResume finished");
	}

	@Override
	protected void onPause() {
		MightyLog.i("OptionsActivity: onPause");
		super.onPause();
		// Fully qualified because android.provider.Settings is imported under the same simple
		// name.
		com.dorsaza.radarnow.core.settings.Settings.instance().clearCache();
	}

	@Override
	protected void onDestroy() {
		// Releases the billing helper only if the unlock-code dialog created one.
		if (mBillingPartial != null) {
			mBillingPartial.onDestroy();
			mBillingPartial = null;
		}

		// Leaves a static flag set on RadarMapActivity for the map to act on after this screen is
		// gone.
		RadarMapActivity.checkReviewAndUpdateAvailability = true;

		MightyLog.i("OptionsActivity: onDestroy");
		super.onDestroy();
	}

	/**
	 * Inside anonymous listeners, plain this would be the listener, so this accessor supplies the
	 * activity where one is needed.
	 */
	public Activity activity() {return this;}
}
