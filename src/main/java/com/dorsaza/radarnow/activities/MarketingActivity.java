package com.dorsaza.radarnow.activities;

import android.app.Activity;
import android.content.Intent;

import com.fentavik.lib.MightyLog;

/**
 * The what's-new and marketing screen. It is the help screen opened on one page: an asset page
 * (learn_more_*.html, whats_new.html) passed in PARAM_PAGE_URL, or warning HTML passed in
 * PARAM_WARNING_HTML. The marketing links such a page holds come back to the caller as a RESULT_OK
 * result for REQUEST_MARKETING_ACTION, or, for warning HTML, are forwarded to the map.
 */
public class MarketingActivity extends HelpActivity {

	/**
	 * Opens an asset page, for example "file:///android_asset/help/learn_more_fav.html". The page's
	 * marketing links are returned to the activity as a result.
	 */
	public static void showMarketingText(Activity activity, String pageUrl) {
		MightyLog.i("MarketingActivity: showing " + pageUrl);
		Intent intent = new Intent(activity, MarketingActivity.class);
		intent.putExtra(PARAM_PAGE_URL, pageUrl);
		activity.startActivityForResult(intent, REQUEST_MARKETING_ACTION);
	}

	/**
	 * Shows the HTML of a warning. Links clicked in it are forwarded to the map.
	 */
	public static void showWarning(Activity activity, String html) {
		MightyLog.i("MarketingActivity: showing a warning");
		Intent intent = new Intent(activity, MarketingActivity.class);
		intent.putExtra(PARAM_WARNING_HTML, html);
		activity.startActivity(intent);
	}
}
