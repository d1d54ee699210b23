/*
 * Shows a help or marketing page in a WebView and routes taps on its links. onCreate reads intent
 * extras into fields. onResume then posts a task that loads an override URL, else override HTML,
 * else server help when its version differs from the bundled one, else bundled asset help. Asset
 * pages are read into _overrideHTML, have a CSS placeholder filled from paid and trial status, and
 * are loaded as data; load errors fall back to bundled help. Marketing links go back to the caller
 * as a result or to the radar map, and finish can reopen the map.
 */
package com.dorsaza.radarnow.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.safedk.android.utils.Logger;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.consts.ClientConsts;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.ui.ContactUsUI;

public class HelpActivity extends Activity {
	public static final int REQUEST_MARKETING_ACTION= 1;
	public static final String PARAM_PAGE_URL = "com.dorsaza.radarnow.page_url";
	public static final String PARAM_PAGE_TITLE = "com.dorsaza.radarnow.page_title";
	public static final String PARAM_TITLE_BACKGROUND = "com.dorsaza.radarnow.title_background";
	public static final String PARAM_WARNING_HTML = "com.dorsaza.radarnow.warning_html";
	public static final String PARAM_IS_OPEN_RADAR_MAP_ON_EXIT = "com.dorsaza.HelpActivity";
	
	/**
	 * When true, both the back key and finish start the radar map activity.
	 */
	private boolean _isOpenRadarMapActivity = false;
	private String _overridePageURL = null;
	/**
	 * Holds either the HTML passed in an extra or, after an asset page loads, that page's prepared
	 * text; showHTML loads whatever is here.
	 */
	private String _overrideHTML = null;
	// Set true in case return to RadarMap
	private boolean _returnClickedUrlToRadarMapActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MightyLog.i("HelpActivity: onCreate in " + ThisApp.instance().started());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);
		// Runs after setContentView because the title extras look up R.id.page_title in the
		// inflated layout.
		parseExtras();
		view().setWebViewClient(new MyWebViewClient());
		view().getSettings().setJavaScriptEnabled(true);
		view().setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
		
	    // Passing false asks UIHelper to show the android.R.id.empty view, which stays up until
	    // onPageFinished reveals the page.
	    showWebView(false);
	}

	private void parseExtras() {
		// Without extras every field keeps its default, so onResume shows the help page and finish
		// opens nothing.
		if (getIntent().getExtras()==null)	return;
		
		if (getIntent().hasExtra(PARAM_IS_OPEN_RADAR_MAP_ON_EXIT))
			_isOpenRadarMapActivity = getIntent().getExtras().getBoolean(PARAM_IS_OPEN_RADAR_MAP_ON_EXIT);

		if (getIntent().hasExtra(HelpActivity.PARAM_PAGE_URL)) {
			_overridePageURL = getIntent().getExtras().getString(HelpActivity.PARAM_PAGE_URL);
		}
		if (getIntent().hasExtra(HelpActivity.PARAM_WARNING_HTML)) {
			_overrideHTML = getIntent().getExtras().getString(HelpActivity.PARAM_WARNING_HTML);
			// Warning HTML makes marketing links start the radar map instead of returning a result
			// to the caller.
			_returnClickedUrlToRadarMapActivity = true;
		}
		if (getIntent().hasExtra(HelpActivity.PARAM_PAGE_TITLE)) {
			UIHelper.setText(this, R.id.page_title, getIntent().getExtras().getString(HelpActivity.PARAM_PAGE_TITLE));
		}
		if (getIntent().hasExtra(HelpActivity.PARAM_TITLE_BACKGROUND)) {
			View v = findViewById(R.id.page_title);
			if (v!=null)
				v.setBackgroundResource(getIntent().getExtras().getInt(HelpActivity.PARAM_TITLE_BACKGROUND));
		}
	}

	protected WebView view() {
		return ((WebView) this.findViewById(R.id.WebView));
	}

    protected boolean isNewHelpAvailable() {
        String currentVersion = ThisApp.string(R.string.help_version);
        String serverHelpVersion = SettingsWrapperRadarNow.getHelpVersionOnServer();
        // An empty server version never counts as new; otherwise any difference triggers online
        // help, not only a higher one, so bundled "3" against server "2" still returns true.
        return !TextUtils.isEmpty(serverHelpVersion) && !TextUtils.equals(currentVersion, serverHelpVersion);
    }

    @Override
    protected void onResume( ) {
        MightyLog.i("HelpActivity: onResume in " + ThisApp.instance().started());
        showWebView(false);
        // Posting defers loading until after onResume returns; the chosen content reloads on every
        // resume.
        ThisApp.handler().post(new Runnable() {
            @Override
            public void run() {
                if (_overridePageURL != null)   showSomePage();
                else if (_overrideHTML != null) showHTML();
                else
                    showHelp(false);
            }
        });
        super.onResume();
    }

    @Override
    protected void onPause() {
        MightyLog.i("HelpActivity: onPause");
        super.onPause();
    }
    
	public void onCloseClick(View v) {
		finish();
	}
	
	protected void showOnlineHelp()	{
		MightyLog.i("Showing online help");
		String url = String.format("https://s2.radarnow.net/app-help.htm", RadarNowApp.balancerId());
		showUrlWithParams(url);
	}

	protected void showHelp(boolean isForceLocal) {
        if (!isForceLocal && isNewHelpAvailable()) {
			showOnlineHelp();
			return;
		}
		MightyLog.i("Showing local help");
		showUrlWithParams("file:///android_asset/help/index.html");
	}

	protected void showSomePage() {
		MightyLog.i("Showing a help page: " + _overridePageURL);
		showUrlWithParams(_overridePageURL);
	}

	private void showHTML() {
		showHTML(null);
	}
	
	/** Shows _overrideHTML content with baseURL specified */
	private void showHTML(String baseURL) {
		if (_overrideHTML == null) _overrideHTML = "";
		MightyLog.i("Showing HTML (" + baseURL + "): ");
		if (TextUtils.isEmpty(baseURL))	baseURL = "file:///android_asset/help/index.html";
		// The base URL lets relative links and resources in the HTML resolve against that
		// location, by default the bundled help folder.
		view().loadDataWithBaseURL(baseURL, _overrideHTML, "text/html", "utf-8", null);
	}

	/** Asset pages are prepared and shown as HTML, other URLs are loaded directly */
	protected void showUrlWithParams(String url) {
		if (GenericUtils.isAssets(url)) {
			// The loaded asset text is stored in _overrideHTML and then replaced by its prepared
			// version, so showHTML reads the finished page.
			_overrideHTML = onPrepareHTML(_overrideHTML = GenericUtils.loadStringFromAssets(url));
			showHTML(url);
		}
		else
			view().loadUrl(url);
	}

	protected String onPrepareHTML(String html) {
		// Null passes through; showHTML later turns a null _overrideHTML into an empty page.
		if (html==null) return html;
		
		String css = getAdditionalCss();
		// Every occurrence of the placeholder is replaced; a user who is unpaid and has a trial
		// available gets an empty string, so the placeholder just vanishes.
		html = html.replace(PLACEHOLDER_ADDITIONAL_CSS, css);
		
		return html;
	}
	
	final private static CharSequence PLACEHOLDER_ADDITIONAL_CSS = "%additional_css%";
	protected String getAdditionalCss() {
		String css = "";
		// Paid access hides elements of class upgrade and no available trial hides the trialMode
		// element; both rules can apply at once.
		if (RadarNow.core().upgradeManager().accessLevel().isPaid()) {
			css += " .upgrade { display: none; } ";
		}
		if (!RegistrationManager.currentRegistration().isTrialAvailable()) {
			css += " #trialMode { display: none; } ";
		}
		return css;
	}

	private void showWebView(boolean isVisible) {
		UIHelper.showView(this, android.R.id.empty, !isVisible);
	}

	private boolean isCrossReference(String url) {
		// Links into bundled assets are left for the WebView to load itself.
		return url!=null && url.startsWith("file:///android_asset/");
	}
	
	/** Send email for a given email link */
	protected void sendEmailTo(String link) {
		ContactUsUI ui = new ContactUsUI(this);
		ui.setExtraText(link);
		ui.show();
	}

	class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          ThisApp.handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                  showWebView(true);
              }
          }, 100);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
			MightyLog.i("Error occured when showing online help: " + description + " " + failingUrl);
			// Any load error swaps to the bundled help; local help is forced so the version check
			// cannot pick the online page again.
			showHelp(true);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			MightyLog.i("Navigating to URL: [%s]", url);
			// Checks run in order: app-tour scheme, mailto, marketing URLs, asset
			// cross-references; anything else goes to an outside viewer. Returning true stops the
			// WebView from loading the URL itself.
			if (url.startsWith("radarnow://startapptour")) {
				MightyLog.d("Starting app tour as requested by link");
				// Clearing the viewed flag lets the app tour run again once this activity closes.
				SettingsWrapperRadarNow.setAppTourViewed(false);
				finish();	// Closing this help activity
				return true;
			}
			else if (url!=null && url.contains("mailto:")) {
				sendEmailTo(url);
				return true;
			}
			if (isSupportsURL(url)) {
				MightyLog.i("Processing URL: [%s]", url);
				processURL(url);
				return true;
			}
			// Detecting cross-references and returning false
			if (isCrossReference(url)) {
				MightyLog.i("Cross-reference URL: [%s]", url);
				return false;
			}
			
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
	        intent.addCategory(Intent.CATEGORY_BROWSABLE);
	        // Browser.EXTRA_APPLICATION_ID tags the view request with this package so the browser
	        // can reuse its window for these links.
	        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
	        try {
				safedkStartActivity(HelpActivity.this, intent);
			} catch (ActivityNotFoundException e) {
				// Do nothing if the exception happens
			}
			// The link counts as handled even when no app could open it.
			return true;
		}
	}

	public boolean isSupportsURL(String url) {
		String supportedURL[] = new String[] { 
				ClientConsts.MARKETING_ACTION_START_TRIAL_URL,
				ClientConsts.MARKETING_ACTION_UPGRADE_URL,
				ClientConsts.MARKETING_ACTION_CONTACT_US_URL,
				ClientConsts.MARKETING_ACTION_RENEW_URL,
		};
		for(String string : supportedURL) {
			// Matching is exact string equality, so a supported URL with any added query text
			// falls through to the other checks.
			if (string.equals(url))
				return true;
		}
		return false;
	}

	public void processURL(String url) {
		if (_returnClickedUrlToRadarMapActivity) {
			MightyLog.i("HelpActivity: returning clicked link to RadarMapActivity.");
			Intent intent = new Intent(this, RadarMapActivity.class);
			// A running map is brought forward with CLEAR_TOP, dropping activities above it;
			// otherwise a new task holding only the map is started. The clicked URL travels in
			// PARAM_PAGE_URL.
			if (RadarMapActivity.isRunning)
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			else  {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			intent.putExtra(PARAM_PAGE_URL, url);
			safedkStartActivity(this, intent);
		} else {
			// The URL goes back to the activity that started this one for a result, which reads it
			// from PARAM_PAGE_URL.
			Intent data = new Intent();
			data.putExtra(PARAM_PAGE_URL, url);
			setResult(RESULT_OK, data);
			finish();
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through finish only when the map must reopen; otherwise default back
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && _isOpenRadarMapActivity) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void finish() {
		if (_isOpenRadarMapActivity) {
			Intent intent = new Intent(HelpActivity.this, RadarMapActivity.class);
			safedkStartActivity(this, intent);
		}
		// Set on every finish so the map re-checks review and update availability.
		RadarMapActivity.checkReviewAndUpdateAvailability = true;

		super.finish();
	}

	public static void safedkStartActivity(HelpActivity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/dorsaza/radarnow/activities/HelpActivity;->startActivity(Landroid/content/Intent;)V");
		// A null intent is ignored after logging.
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}

}
