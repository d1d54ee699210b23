/*
 * Decides whether premium features are unlocked and, for each gated feature, shows an upsell page
 * when they are not. Premium means a paid or trial registration, a debug paid-mode setting, or a
 * process-wide flag raised after a station failure; each checkIfAllow method shows its own help
 * page from the app assets and returns false when not premium.
 */
package com.dorsaza.radarnow;

import android.app.Activity;

import com.fentavik.lib.UIHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.MarketingActivity;
import com.dorsaza.radarnow.ui.UpgradeUI;

public class UpgradeManager {
	
	/**
	 * Once set it stays true for the rest of the process; nothing here resets it.
	 */
	private static boolean _openPremiumFeaturesDueToStationFailure = false;

	public static boolean isPremium() { return isPaid() || isTrial() || _openPremiumFeaturesDueToStationFailure; }
	public static boolean isPaid() { 
		return (RegistrationManager.currentRegistration()!=null && RegistrationManager.currentRegistration().isPaid())
				||
			   (SettingsWrapperRadarNow.debugIsPaidMode());
	}
	public static boolean isTrial() { return RegistrationManager.currentRegistration()!=null && RegistrationManager.currentRegistration().isTrial(); }
	public static void openPaidFeaturesDueToStationFailure() { _openPremiumFeaturesDueToStationFailure = true; }
	

	/**
	 * Returns at once; the yes/no prompt does not block, and the upgrade UI opens only on yes,
	 * with no action on no.
	 */
	public static boolean checkIsFullAndShowMessage(final Activity activity) {
		
		boolean isFull = isPremium();
		if (!isFull) {
			UIHelper.showYesNoQuestion(activity, R.string.msg_need_to_upgrade, R.string.app_name, new Runnable() {
				@Override
				public void run() {
					UpgradeUI ui = new UpgradeUI(activity);
					ui.show();
				}
			}, null);
		}
		return isFull;
	}
	
	/**
	 * "2" for paid (including debug paid mode), "1" for trial, "0" otherwise; paid wins over trial
	 * and the station-failure flag does not count.
	 */
	public static String getPremiumStatus() { return isPaid() ? "2" : isTrial() ? "1" : "0"; }
	
	public static boolean checkIfAllowFullView(final Activity activity) {
		
		boolean result = true;
		if (!isPremium()) {
			MarketingActivity.showMarketingText(activity, "file:///android_asset/help/learn_more_full_view.html");
			result = false;
		}
		return result;
	}
	
	public static boolean checkIfAllowFavorites(final Activity activity) {
		
		boolean result = true;
		if (!isPremium()) {
			MarketingActivity.showMarketingText(activity, "file:///android_asset/help/learn_more_fav.html");
			result = false;
		}
		return result;
		
	}
	
	public static boolean checkIfAllowSelectRadarStation(final Activity activity) {
		
		boolean result = true;
		if (!isPremium()) {
			MarketingActivity.showMarketingText(activity, "file:///android_asset/help/learn_more_station_list.html");
			result = false;
		}
		return result;
		
	}
	
	public static boolean checkIfAllowOpenRadarStation(final Activity activity) {
		
		boolean result = true;
		if (!isPremium()) {
			MarketingActivity.showMarketingText(activity, "file:///android_asset/help/learn_more_station.html");
			result = false;
		}
		return result;
		
	}
	
	public static boolean checkIfAllowTravelMode(final Activity activity) {
		
		boolean result = true;
		if (!isPremium()) {
			MarketingActivity.showMarketingText(activity, "file:///android_asset/help/learn_more_travel_mode.html");
			result = false;
		}
		return result;
		
	}
	
	/**
	 * Unlike the other checks, callers can suppress the page or pass a null activity and still get
	 * the answer.
	 */
	public static boolean checkIfAllowLongRangeRadar(final Activity activity, boolean showMessageIfRejected) {
		
		boolean result = true;
		if (!isPremium()) {
			if (showMessageIfRejected && activity!=null) {
				MarketingActivity.showMarketingText(activity, "file:///android_asset/help/learn_more_lrr.html");
			}
			result = false;
		}
		return result;
	}

}
