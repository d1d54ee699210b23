/*
 * Shows a list of weather detail rows built from a JSON string passed in the launching intent,
 * with collapsible "MORE" groups, an imperial/metric toggle, tap-for-help tooltips and a banner
 * ad. parseData walks the JSON and, for each entry, either adds caption/value rows through
 * parseFields or builds a nested group through getMoreHeader, which calls parseFields into its own
 * container. Each rebuild clears rootContainer first and runs on resume, on every unit toggle and
 * on every configuration change. Tapping a row looks up help text in an app-wide cached JSON
 * object, downloading it once with Volley when the cache is empty, and shows it in a Balloon
 * tooltip.
 */
package com.dorsaza.radarnow.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.HurlStack;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.gson.Gson;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;
import com.skydoves.balloon.BalloonSizeSpec;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.core.settings.RadarNowSettings;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailedWeatherActivity extends AppCompatActivity {

  /**
   * Parsed form of the "data" intent extra; parseData reads it again on every rebuild rather than
   * keeping the built views.
   */
  private JSONObject rootObject;
  /**
   * Replaced by the app-wide cached help text on each row tap or fetch response, so this instance
   * is only a starting value.
   */
  private JSONObject helpTextObject = new JSONObject();
  private LinearLayout rootContainer;
  private ProgressDialog mProgressDialog;
  private LayoutInflater mLayoutInflater;

  private ToggleButton toggUnit;

  private LinearLayout adParentContainer;
  /**
   * Banner height in pixels, converted from the adaptive dp height; it stays 0 when ads were never
   * initialized, which lets showAds pass its height check.
   */
  private int adaptiveBannerHeight = 0;
  private MaxAdView appLovinBANNER;
  /**
   * Created lazily on the first help-text fetch and shut down in onDestroy.
   */
  private RequestQueue helpTextQueue;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.detailed_weather);

    adParentContainer = findViewById(R.id.adParentContainer);
    // The banner is set up when the banner setting is on or the user is not premium, but only if
    // the screen starts in portrait.
    boolean isPremium = RadarNow.core().upgradeManager().accessLevel().isPremium();
    if ((SettingsWrapperRadarNow.isShowAdBanner() || !isPremium) && GenericUtils.getScreenOrientation()== Configuration.ORIENTATION_PORTRAIT)
      initAppLovinAds();

    mProgressDialog = new ProgressDialog(this);
    mLayoutInflater = (LayoutInflater) this.getApplicationContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // The unit toggle and rootContainer must be assigned here because onResume calls parseData
    // right after onCreate, and parseData and parseFields use both.
    Bundle extras = getIntent().getExtras();
    String data = extras.getString("data", "");
    if (data == null || data.isEmpty()) {
      finish();
    }
    try {
      rootObject = new JSONObject(data);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (rootObject == null) {
      finish();
    }

    toggUnit = findViewById(R.id.toggleUnit);
    // The toggle's checked state means imperial values ("imp"); the saved preference restores it
    // before the listener is attached, so restoring does not trigger a rebuild.
    toggUnit.setChecked(SettingsWrapperRadarNow.isWeatherDetailUnit_F());
    toggUnit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SettingsWrapperRadarNow.setWeatherDetailUnit_F(isChecked);
        // A rebuild is needed because row values were chosen from "imp" or "met" when the row was
        // created.
        parseData();
      }
    });

    rootContainer = findViewById(R.id.rootContainer);
  }


  @Override
  protected void onResume() {
    super.onResume();
    parseData();
  }

  public void onCloseClick(View view) {
    finish();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back closes the screen through the same path as the close button; Menu opens the options
    // screen; other keys keep default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      MightyLog.i("UI: Back button in Detailed Weather activity");
      onCloseClick(null);
      return true;
    }
    if(keyCode == KeyEvent.KEYCODE_MENU){
      MightyLog.i("UI: Menu button in Detailed Weather activity");
      startActivity(new Intent(this,OptionsActivity.class));
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Rebuilds every row from rootObject, so repeated calls do not duplicate rows. The first element
   * of "content" holds a "site" array; element i from 1 on holds an array under the key "report"
   * plus i, so the third element (index 2) is read as "report2". Any exception stops the rest of
   * the build, but the rows already added stay visible.
   */
  private void parseData() {
    try {
      if (mProgressDialog.isShowing())
        mProgressDialog.dismiss();
      mProgressDialog.show();

      rootContainer.removeAllViews();
      rootContainer.invalidate();

      JSONObject viewObject = rootObject.getJSONObject("view");
      JSONArray contentArray = viewObject.getJSONArray("content");

      // The first content entry holds the site fields, the following ones hold "report<i>" arrays
      JSONObject sites = contentArray.getJSONObject(0);
      JSONArray parsedArr = sites.getJSONArray("site");
      for (int i = 0; i < parsedArr.length(); i++) {
        // Gson turns nested JSON objects into Map instances and arrays into Collection instances,
        // which is how the type check below tells a field object from a "MORE" array.
        HashMap siteHashMap = new Gson().fromJson(parsedArr.getJSONObject(i).toString(), HashMap.class);
        // The first key the map yields names the entry and is later used as the key into the help
        // text object.
        String helpTextCaption = (String) siteHashMap.keySet().iterator().next();
        // An array value means a "MORE" group; it is read again from the JSON under the fixed key
        // "MORE" and added as a collapsible block.
        if (siteHashMap.values().iterator().next() instanceof Collection) {
          JSONArray more = parsedArr.getJSONObject(i).getJSONArray("MORE");
          rootContainer.addView(getMoreHeader(more));
        } else {
          // Rewraps the field map as a JSONObject so parseFields can test which of title, value,
          // time, imp, met or hrmn it carries.
          JSONObject tempObj = new JSONObject((Map) siteHashMap.values().iterator().next());
          parseFields(tempObj, rootContainer, helpTextCaption);
        }
      }

      for (int i = 1; i < contentArray.length(); i++) {
        JSONArray content = contentArray.getJSONObject(i).getJSONArray("report" + i);
        for (int j = 0; j < content.length(); j++) {
          HashMap json = new Gson().fromJson(content.getJSONObject(j).toString(), HashMap.class);
          String helpTextCaption = (String) json.keySet().iterator().next();
          if (json.values().iterator().next() instanceof Collection) {
              JSONArray more = content.getJSONObject(j).getJSONArray("MORE");
              rootContainer.addView(getMoreHeader(more));
            } else {
            JSONObject tempObj = new JSONObject((Map) json.values().iterator().next());
            parseFields(tempObj, rootContainer, helpTextCaption);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      mProgressDialog.dismiss();
    }

  }

  /**
   * Adds one row for each recognized shape present in tempObj, so an object that has "title" with
   * both "value" and "imp"/"met" yields two rows. Every shape needs "title"; an object without it
   * adds nothing.
   */
  private void parseFields(JSONObject tempObj, LinearLayout container, String helpTextCaption) throws Exception {
    // Plain title/value pair
    if (tempObj.has("title") && tempObj.has("value")) {
      container.addView(getRow(tempObj.getString("title"), tempObj.getString("value"),helpTextCaption));
    }

    try {
      // UTC timestamp shown as local date and time
      if (tempObj.has("title") && tempObj.has("time")) {
        String dateStr = tempObj.getString("time");
        // The input pattern is picked by string length: 24 characters matches the form with
        // seconds and three-digit milliseconds, and anything else is parsed as the minutes-only
        // form. The text is read as UTC and written in the device zone, so 14:30 UTC on a device
        // at UTC+2 is shown as 16:30.
        SimpleDateFormat sdf = new SimpleDateFormat(dateStr.length() == 24 ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = sdf.parse(dateStr);
        SimpleDateFormat sdfOutPutToSend = new SimpleDateFormat("MM/dd/yyyy, HH:mm");
        sdfOutPutToSend.setTimeZone(TimeZone.getDefault());
        container.addView(getRow(tempObj.getString("title"), sdfOutPutToSend.format(date),helpTextCaption));
      }
    } catch (Exception e) {
      e.printStackTrace();
      // If the time text fails to parse, the row falls back to showing the raw string.
      container.addView(getRow(tempObj.getString("title"), tempObj.getString("time"),helpTextCaption));
    }

    // Value with imperial and metric variants, chosen by the unit toggle
    if (tempObj.has("title") && tempObj.has("imp") && tempObj.has("met")) {
      // The toggle state is read at build time, which is why its listener rebuilds all rows.
      container.addView(getRow(tempObj.getString("title"), tempObj.getString(toggUnit.isChecked() ? "imp" : "met"),helpTextCaption));
    }


    // UTC timestamp shown as local time of day
    if (tempObj.has("title") && tempObj.has("hrmn")) {
      String dateStr = tempObj.getString("hrmn");
      // 20 characters matches the form with seconds and no milliseconds; other lengths are parsed
      // as the minutes-only form. Only the local hour and minute are shown.
      SimpleDateFormat sdf = new SimpleDateFormat(dateStr.length() == 20 ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd'T'HH:mm'Z'");
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      Date date = sdf.parse(dateStr);
      SimpleDateFormat sdfOutPutToSend = new SimpleDateFormat("HH:mm");
      sdfOutPutToSend.setTimeZone(TimeZone.getDefault()); // hour in 24h format (00-23)
      container.addView(getRow(tempObj.getString("title"), sdfOutPutToSend.format(date),helpTextCaption));
    }


  }

  /**
   * Inflates one caption/value row whose tap shows help text for helpTextCaption, using the
   * app-wide cache when it is set and fetching it otherwise.
   */
  private View getRow(String caption, String value, String helpTextCaption) {
    View item_weather_detail = mLayoutInflater.inflate(R.layout.item_weather_detail,null,false);
    ((TextView) item_weather_detail.findViewById(R.id.txtCaption)).setText(caption);
    ((TextView) item_weather_detail.findViewById(R.id.txtValue)).setText(value);

    item_weather_detail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if(RadarNowApp.app().getWeatherHelpText()!=null){

          helpTextObject = RadarNowApp.app().getWeatherHelpText();

          // A caption with no entry in the help text shows "n/a" instead of failing.
          String string = "n/a";
          try {
            string = helpTextObject.getString(helpTextCaption);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          setupTooltip(string,item_weather_detail);

        }else {
          fetchWeatherHelpText(helpTextCaption,item_weather_detail);
        }

      }
    });

    return item_weather_detail;
  }

  /**
   * Shows the help text in a white balloon anchored above the tapped row, with its arrow on the
   * bottom edge at 10% of the balloon width.
   */
  private void setupTooltip(String value, View item_weather_detail) {
    new Balloon.Builder(activity())
        .setArrowSize(10)
        .setArrowOrientation(ArrowOrientation.BOTTOM)
        .setArrowPositionRules(ArrowPositionRules.ALIGN_BALLOON)
        .setArrowPosition(0.1f)
        .setWidth(BalloonSizeSpec.WRAP)
        .setPadding(8)
        .setWidth(260)
        .setHeight(BalloonSizeSpec.WRAP)
        .setTextSize(16f)
        .setCornerRadius(8f)
        .setAlpha(1f)
        .setText(value)
        .setTextColor(ContextCompat.getColor(activity(), R.color.black))
        .setTextIsHtml(false)
        .setBackgroundColor(ContextCompat.getColor(activity(), R.color.white))
        .setBalloonAnimation(BalloonAnimation.FADE)
        .build()
        .showAlignTop(item_weather_detail);
  }

  /**
   * Builds a group block whose child rows go into moreContainer through parseFields; the header
   * toggle switches the container between visible and gone.
   */
  private View getMoreHeader(JSONArray more) throws Exception {
    View item_weather_more_block = mLayoutInflater.inflate(R.layout.item_weather_more_block,null);
    ToggleButton toggleMoreHeader = item_weather_more_block.findViewById(R.id.toggleMoreHeader);
    LinearLayout moreContainer = item_weather_more_block.findViewById(R.id.moreContainer);

    for (int i = 0; i < more.length(); i++) {
      HashMap moreElement = new Gson().fromJson(more.getJSONObject(i).toString(), HashMap.class);
      String helpTextCaption = (String) moreElement.keySet().iterator().next();
      JSONObject tempObj = new JSONObject((Map) moreElement.values().iterator().next());
      parseFields(tempObj, moreContainer,helpTextCaption);
    }

    toggleMoreHeader.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          moreContainer.setVisibility(View.VISIBLE);
        } else {
          moreContainer.setVisibility(View.GONE);
        }
      }
    });

    return item_weather_more_block;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Sets a static flag on the map screen when this screen closes.
    RadarMapActivity.checkReviewAndUpdateAvailability = true;
    if (appLovinBANNER != null) {
      appLovinBANNER.destroy();
    }
    if (helpTextQueue != null) {
      // Cancels every pending help-text request so a late response does not try to show a tooltip
      // for a destroyed screen, then stops the queue threads.
      helpTextQueue.cancelAll(request -> true);
      helpTextQueue.stop();
    }
  }

  //
  // AppLovin SDK code below
  //
  void initAppLovinAds() {
    // getAdaptiveSize gives the height in dp; it is converted to pixels so it can size the layout
    // params and be compared in showAds.
    adaptiveBannerHeight = AppLovinSdkUtils.dpToPx(this, MaxAdFormat.BANNER.getAdaptiveSize(this).getHeight());
    final MaxAdViewConfiguration configuration = MaxAdViewConfiguration.builder()
            .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
            .build();
    // Create the adaptive ad view
    appLovinBANNER = new MaxAdView(getString(R.string.applovin_id), configuration);

    // The banner stays hidden until showAds decides it can be displayed.
    hideAd();
    appLovinBANNER.setPlacement("MoreWeatherScreen");
    RadarNowApp.app().setApplovinAdListener(appLovinBANNER, this);
    appLovinBANNER.setBackgroundColor(Color.BLACK);

    // Set the ad view's width to match the parent view's width
    appLovinBANNER.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, adaptiveBannerHeight));

    adParentContainer.addView(appLovinBANNER);

    appLovinBANNER.loadAd();
    appLovinBANNER.startAutoRefresh();
  }

  private void displayAd() {
    // The banner only exists when ads were initialized in onCreate
    if (appLovinBANNER == null) {
      return;
    }
    adParentContainer.setVisibility(View.VISIBLE);
    appLovinBANNER.setVisibility(View.VISIBLE);
  }

  private void hideAd() {
    // The banner only exists when ads were initialized in onCreate
    if (appLovinBANNER == null) {
      return;
    }
    adParentContainer.setVisibility(View.INVISIBLE);
    appLovinBANNER.setVisibility(View.GONE);
  }

  /**
   * Shows the banner only after the purchase check has finished, the banner setting is on and the
   * banner is no taller than the limit returned by getMaximumAdHeight; otherwise it hides it.
   */
  public void showAds() {
    if (!RadarNow.core().upgradeManager().isIABRequestFinished()) {
      hideAd();
      return;
    }

    if (!SettingsWrapperRadarNow.isShowAdBanner()) {
      hideAd();
      return;
    }

    if (adaptiveBannerHeight > Rx.getMaximumAdHeight()) {
      hideAd();
      return;
    }

    displayAd();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Landscape always hides the banner; portrait goes through the checks in showAds. The rows are
    // rebuilt afterwards.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      hideAd();
    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      showAds();
    }
    parseData();
  }

  /**
   * Lets anonymous listener classes reach the activity, where this would refer to the listener
   * itself.
   */
  protected DetailedWeatherActivity activity() {
    return this;
  }

  /**
   * Shows a short loading toast and downloads the help text JSON, storing it in the app-wide cache
   * and then showing the tooltip for the tapped row. A response that is not valid JSON clears the
   * cache so the next tap fetches again; network errors are only logged and no tooltip appears.
   */
  private void fetchWeatherHelpText(final String helpTextCaption, View item_weather_detail) {
    Toast.makeText(activity(), "Loading...", Toast.LENGTH_SHORT).show();
    try {
      if (helpTextQueue == null)
        helpTextQueue = Volley.newRequestQueue(this, new HurlStack(RadarNowSettings::overrideUrl));
      StringRequest stringRequest = new StringRequest(
              Request.Method.GET,
              "https://api.weather-app.example/weather_help.json",
              new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                  MightyLog.d("Weather Help text response= " + response);
                  try {
                    RadarNowApp.app().setWeatherHelpText(new JSONObject(response));
                    helpTextObject = RadarNowApp.app().getWeatherHelpText();

                    String string = "n/a";
                    try {
                      string = helpTextObject.getString(helpTextCaption);
                    } catch (JSONException e) {
                      e.printStackTrace();
                    }
                    String finalString = string;
                    // Showing the tooltip is posted to the UI thread because it creates and
                    // displays views.
                    runOnUiThread(new Runnable(){
                      @Override
                      public void run() {
                        setupTooltip(finalString,item_weather_detail);
                      }
                    });


                  } catch (JSONException e) {
                    RadarNowApp.app().setWeatherHelpText(null);
                    e.printStackTrace();
                  }
                }
              },
              new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  MightyLog.e(error.getMessage());
                }
              }
      );

      helpTextQueue.add(stringRequest);
    } catch (Exception ex) {
      MightyLog.e(ex.getMessage());
    }
  }
}
