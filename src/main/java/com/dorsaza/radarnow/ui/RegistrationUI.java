/*
 * Drives the screens around server registration. Each subclass starts a request in onStartOver and
 * shows an indeterminate progress dialog. The outcome comes back through onDispatchResult while
 * the screen is registered as a listener, between onResume and onPause. onDispatchResult closes
 * the dialog and routes the result to the connect-error, error, info or success handler, which
 * subclasses override to show their own messages. A connect error asks whether to retry, and a
 * retry calls onStartOver again.
 */
package com.dorsaza.radarnow.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SecurityUtils;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.StartupActivity;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.api.networking.RegistrationManager.RegistrationResult;
import com.dorsaza.radarnow.cache.CacheManager;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.iab.BillingPartial;
import com.dorsaza.radarnow.radarmap.StartupManager;
import com.dorsaza.radarnow.upgrade.UpgradeUI;

abstract public class RegistrationUI extends AbsActivityPartial<Activity> {
	boolean _forceRegistration = false;
	/**
	 * When true, declining the retry question exits the app; every subclass here passes false.
	 */
	boolean _exitOnConnectError;
    /**
     * Used only by the consume command in UnlockCodeUI and set through setBillingPartial.
     */
    BillingPartial mBillingPartial;
	
	public RegistrationUI(Activity activity, boolean exitOnConnectError) {
		super(activity);
		_exitOnConnectError = exitOnConnectError;
	}
	
	public void setForceRegistration(boolean isForceRegistration) {
		_forceRegistration = isForceRegistration;
	}
	
	abstract public void show();
	
	public void onStartOver() {
		show();
	}

	/**
	 * Added here and removed in onPause, so the listener is held only while the screen is in the
	 * foreground.
	 */
	public void onResume() {
		RadarNowApp.app().addRegistrationListener(this);
	}
	
	public void onPause() {
		RadarNowApp.app().removeRegistrationListener(this);	
	}

	public void onDispatchResult(RegistrationResult result) {
		// Dismissed first so no result path leaves the progress dialog open.
		dismissDialog();
	    if (result == null) {
	    	onConnectError();
	    } else if (result.hasError()) {
	    	// In debug mode an error is shown as an information message and then cleared, so the
	    	// flow skips onError and does not exit.
	    	if (SettingsWrapperRadarNow.isDebug()) {
	    		onInfoMessage(result, result.errorMessage());
	    		result.clearError();
	    	} else {
	    		onError(result.errorMessage());
	    	}
	    } else if (result.hasInfoMessage()) {
	    	onInfoMessage(result, result.infoMessage());
	    } else {
	    	onSuccess(result);
	    }		
	}
	
	/**
	 * Only logs; subclasses call it first and then show their own confirmation.
	 */
	public void onSuccess(RegistrationResult result) {
		reportEvent("RegistrationUI: Successfully registered. Registration ID: " + result.registrationId() 
				+ "; Session ID: " + result.sessionId()
				+ "; directory: '" + result.folder() + "'"
				+ ", status: " + RadarNow.core().upgradeManager().getSubscriptionStatusCode()
				);
	}
	
	public void onInfoMessage(RegistrationResult result, String message) {
		reportEvent("RegistrationUI: Registration info message: " + message);
		UIHelper.showMessage(activity(), message, getString(R.string.app_name), new Runnable() {
			@Override
			public void run() {
				RegistrationManager.currentRegistration().clearInfoMessage();
			}
		});
	}
	public void onError(String message) {
		reportEvent("RegistrationUI: Registration failed, error: " + message);
		UIHelper.showMessage(activity(), message,  Rx.about().appName(), new Runnable() {
			@Override
			public void run() {
				// Exits only after the message is dismissed. ForceRegistrationUI and
				// TransferPremiumAccessUI inherit this exit.
				RadarNowApp.app().exit(activity());
			}
		});
	}
	public void onConnectError() {
		reportEvent("RegistrationUI: [Dialog] Could not connect. Retry?");

		String msg_could_not_register = getString(R.string.msg_could_not_register);
		String msg_could_not_register_wrapper = getString(R.string.msg_could_not_register_wrapper);
		// The wrapper string is a format pattern whose placeholder receives the could-not-register
		// text.
		String msg = String.format(msg_could_not_register_wrapper, msg_could_not_register);
		onRetryOrExitMessage(msg);
	}
	
	/**
	 * "Yes" restarts through onStartOver. "No" exits only when exitOnConnectError was set, as the
	 * startup registration sets it.
	 */
	public void onRetryOrExitMessage(String message) {
		UIHelper.showYesNoQuestion(activity(), message, getString(R.string.app_name), 
				new Runnable() {
					@Override
					public void run() {
						reportEvent("RegistrationUI: [Dialog] Yes, please restart.");
						onStartOver();
					}
				}, new Runnable() {
					@Override
					public void run() {
						if (_exitOnConnectError) {
							reportEvent("RegistrationUI: [Dialog] No, please exit.");
							RadarNowApp.app().exit(activity());
						} else {
							reportEvent("RegistrationUI: [Dialog] No, please do nothing.");
						}
					}
				}
		);
	}
	
	
	protected void reportEvent(String s) {
		MightyLog.i(s);
	}
	
	public void setBillingPartial(BillingPartial mBillingPartial) {
		this.mBillingPartial = mBillingPartial;
	}

	public static class ForceRegistrationUI extends RegistrationUI {
		public ForceRegistrationUI(Activity activity) {
			super(activity, false);
		}
		@Override
		public void show() {
			reportEvent("RegistrationUI: Force registration");
			// show and retry share one path, so a retry repeats the forced registration.
			onStartOver();
		}

		@Override
		public void onStartOver() {
			// dismissDialog in onDispatchResult closes this progress dialog when the result
			// arrives.
			RegistrationManager.forceRegistration(this);
			startInderterminateProgress(R.string.title_force_registration);
		}

		@Override
		public void onSuccess(RegistrationResult result) {
			super.onSuccess(result);
			UIHelper.showMessage(activity(), Rx.string(R.string.msg_registration_successful), Rx.about().appName(), null);
		}
		
	}
	public static class StartTrialUI extends RegistrationUI {
		public StartTrialUI(Activity activity) {
			super(activity, false);
		}
		@Override
		public void show() {
			reportEvent("RegistrationUI: Start trial");
			onStartOver();
		}

		@Override
		public void onStartOver() {
			RegistrationManager registration = new RegistrationManager();		
			// Each attempt builds a fresh RegistrationManager with reuse disabled and the trial
			// flag set.
			registration.setAllowReuseRegistration(false);
			registration.setStartTrial(true);
			registration.startAssync(this);
			startInderterminateProgress(R.string.msg_requesting_trial);
		}

		@Override
		public void onSuccess(RegistrationResult result) {
			reportEvent("RegistrationUI: Start trial success");
			super.onSuccess(result);
			UIHelper.showMessage(activity(), Rx.string(R.string.msg_requesting_trial_success), Rx.about().appName(),
					new Runnable() {
				@Override
				public void run() {
					//restart application
					activity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent i = new Intent(activity(), StartupActivity.class);
							activity().startActivity(i);
							activity().finish();
							activity().overridePendingTransition(0, 0);
						}
					});
				}
			});
			// The paid badge is set on both success and error of the trial request.
			StartupManager.setPaidStatusBadge(activity(), true);
		}

		@Override
		public void onError(String message) {
			reportEvent("RegistrationUI: Start trial error: " + message);
			UIHelper.showMessage(activity(), message, Rx.about().appName(), null);
			StartupManager.setPaidStatusBadge(activity(), true);
		}
		
	}
	
	public static class UnlockCodeUI extends RegistrationUI {
		protected String _unlockCode;
		public UnlockCodeUI(Activity activity) {
			super(activity, false);
		}
		public void setUnlockCode(String unlockCode) {
			_unlockCode = unlockCode;
		}
		@Override
		public void show() {
			reportEvent("RegistrationUI: Prompt for Unlock code");
			// The typed text goes to onResolveMaintenanceCode, not straight to a registration
			// request.
			SimpleTextEditor textEditor = new SimpleTextEditor(activity()) {
				@Override
				public void onSaveNewValue(String newValue) {
					onResolveMaintenanceCode(newValue);
				}		
			};
			textEditor.setTitle(R.string.title_upgrade_unlock_code);
			textEditor.setCapitalization("none");
			textEditor.show();
		}
				
		@Override
		public void onStartOver() {
			RegistrationManager registration = new RegistrationManager();		
			registration.setAllowReuseRegistration(false);
			registration.setUnlockCode(_unlockCode);
			registration.startAssync(this);
			startInderterminateProgress(R.string.msg_activating_unlock_code);
		}
		@Override
		public void onSuccess(RegistrationResult result) {
			reportEvent("UnlockCodeUI: Success");
			super.onSuccess(result);
			UIHelper.showMessage(activity(), Rx.string(R.string.msg_unlock_code_accepted), Rx.about().appName(), null);
		}
		@Override
		public void onError(String message) {
			reportEvent("UnlockCodeUI: Invalid unlock code: " + message);
			UIHelper.showMessage(activity(), message, Rx.about().appName(), null);
		}		

		/**
		 * Checks run in this order: an MD5 digest match for debug mode, the literal commands reset
		 * and consume, then unlock-code validation. Only text that passes none of them gets the
		 * invalid-code message. The commands are compared before validateUnlockCode, so they act
		 * even if they would also validate.
		 */
		protected void onResolveMaintenanceCode(String newValue) {
			String md5 = SecurityUtils.md5(newValue);
			// Logs the digest, not the typed text.
			MightyLog.i("Maintenance code: %s", md5);
			if (md5.equals("bf98ea646cc761714fceb175f2d53580")) {
				SettingsWrapperRadarNow.setIsDebug(true);
				UIHelper.showMessage(activity(), "Debug mode is activated", getString(R.string.app_name), null);
			} else if (TextUtils.equals(newValue, "reset")) {
				Settings.confirmedExpirationStatus().set("");
				SettingsWrapperRadarNow.resetShowHiddenControlsHelp();
			}  else if (TextUtils.equals(newValue, "consume")) {
                // mBillingPartial must have been set through setBillingPartial before this branch
                // runs.
                mBillingPartial.consumeAllPurchasedProducts();
                // Removes the stored setting under this fixed key along with the consumed
                // purchases.
                SettingsWrapperRadarNow.removeSetting("ssadflkjwefshskasdkkjhf");
                UIHelper.showMessage(
                        activity(),
                        "Premium purchase was canceled, trial was cleared. Please restart for changes to take effect.",
                        getString(R.string.app_name), null);
            } else if (UpgradeUI.validateUnlockCode(newValue)) {
				// A code that validates and also matches this digest opens an editor for the
				// ground map URL, prefilled with the current override, instead of registering.
				if (md5.equals("988aff32f93a821845dea9328822bbdf")) {
					//secret code for custom server URL
					SimpleTextEditor textEditor = new SimpleTextEditor(activity()) {
						@Override
						public void onSaveNewValue(String newValue) {
							overrideGroundLayer(newValue);
						}		
					};
					textEditor.setTitle("Map URL");
					textEditor.setCapitalization("none");
					textEditor.setValue(RadarNow.core().settings.groundLayerOverride.get());
					textEditor.show();
				} else {
					// Stored before onStartOver because that method reads _unlockCode for the
					// request.
					_unlockCode = newValue;
					onStartOver();
				}
			} else {
				UIHelper.showMessage(activity(), getString(R.string.msg_invalid_unlock_code), getString(R.string.app_name), null);
			}
		}
		
		protected void overrideGroundLayer(String url) {
			RadarNow.core().settings().groundLayerOverride.set(url);
			UIHelper.toast("Clearing cache and restarting");
			// The process is killed only after the cache clear reports completion, so the next
			// launch starts with the new URL and an empty cache.
			CacheManager.instance().clearCache(new Runnable() {
				@Override
				public void run() {
					forceQuit();					
				}
			}, true);
		}
		protected void forceQuit() {
			// Posted to the app handler so the kill runs after the current callback returns.
			ThisApp.handler().post(new Runnable() {
				@Override
				public void run() {
					android.os.Process.killProcess(android.os.Process.myPid());					
				}
			});
		}
	}

    public static class TransferPremiumAccessUI extends RegistrationUI {
        protected String _orderId;
        public TransferPremiumAccessUI(Activity activity) {
            super(activity, false);
        }

        @Override
        public void show() {
            reportEvent("RegistrationUI: Prompt for Order ID");
            SimpleTextEditor textEditor = new SimpleTextEditor(activity()) {
                @Override
                public void onSaveNewValue(String newValue) {
                    _orderId = newValue;
                    // Saved so the prompt is prefilled with this order ID next time.
                    SettingsWrapperRadarNow.setLastTransferPremiumAccessOrderId(_orderId);
                    onStartOver();
                }
            };
            textEditor.setValue(SettingsWrapperRadarNow.getLastTransferPremiumAccessOrderId());
            textEditor.setTitle(R.string.title_order_id);
            textEditor.setDetails(activity().getString(R.string.title_order_id_description));
            textEditor.setCapitalization("none");
            textEditor.show();
        }

        @Override
        public void onStartOver() {
            RegistrationManager registration = new RegistrationManager();
            registration.setAllowReuseRegistration(false);
            registration.setTransferPremiumAccessOrderId(_orderId);
            // The order ID and the Google account flag go with the request. Errors fall through to
            // the base onError, which exits the app.
            registration.setSendGoogleAccount(true);
            registration.startAssync(this);
            startInderterminateProgress(R.string.title_transfer_premium_access);
        }
    }

}
