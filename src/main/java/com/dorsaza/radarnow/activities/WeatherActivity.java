/*
 * Shows an hourly weather forecast list for the static sForecastLocation, fetched from the
 * api.weather.gov service with Volley, plus an optional ad banner. onResume calls refreshList,
 * which runs runForecastMasterAPI; that request's response supplies the hourly forecast URL and a
 * place name, and runNewForecastDetailsAPI then fetches the periods. readForecastRecords turns the
 * periods into ListRecord rows with date group headers, and updateList copies them on the UI
 * thread into _listRecords, which the WarningsAdapter reads. Any failed or unusable response
 * clears the list and shows retryForecastDialog, which restarts from the step that failed.
 */
package com.dorsaza.radarnow.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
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
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.properties.Properties;
import com.safedk.android.utils.Logger;
import com.dorsaza.lib.HeatIndex;
import com.dorsaza.lib.WindChill;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.alerts.Warnings;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.model.ForecastModel;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.core.settings.RadarNowSettings;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherActivity extends ListActivity {

	/**
	 * Text shown in any cell whose value is missing, out of range or failed to parse.
	 */
	public static final String		NA				= "N/A";
	/**
	 * The adapter is built on this exact list object, so new data must be copied into it
	 * (keepRecords), never assigned as a new list.
	 */
	private final List<ListRecord> _listRecords		= new ArrayList<>();
	/**
	 * Set from the screen width in showFeelsLike and read by getView for every detail row and for
	 * the header, so the column stays consistent across the whole table.
	 */
	protected Properties.BooleanProperty isShowFeelsLike = new Properties.BooleanProperty();
	/**
	 * Static, so it keeps its value between launches of the activity; onCreate only fills in the
	 * app's location or its default when nothing has set it yet.
	 */
	public static Location			sForecastLocation;
	public static boolean       isLongPress;
	/**
	 * A format pattern from resources, applied to an int temperature for both the temperature and
	 * feels-like columns.
	 */
	protected String                farenheitFormat;
	private RequestQueue            queue;
	private String                  locationName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		farenheitFormat = Rx.string(R.string.title_format_degrees_F);
		queue = Volley.newRequestQueue(this, new HurlStack(RadarNowSettings::overrideUrl));

		setContentView(R.layout.weather);

		// Guards formatForecastUrl, which reads the latitude and longitude without a null check.
		if (sForecastLocation == null)
			sForecastLocation = RadarNowApp.app().locationOrDefault();

		adParentContainer = findViewById(R.id.adParentContainer);

		boolean isPremium = RadarNow.core().upgradeManager().accessLevel().isPremium();
		// The banner is built only when the screen starts in portrait, so a start in landscape
		// leaves appLovinBANNER null, and displayAd and hideAd then return early.
		if (SettingsWrapperRadarNow.isShowAdBanner() || !isPremium) {
			if (GenericUtils.getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				initAppLovinAds();
			}
		}


		// records() hands the adapter the live _listRecords list; getView reads the cells itself
		// through getRecord, bypassing the from/to mapping except for the inflated row layout.
		this.setListAdapter(new WarningsAdapter(this, records(), R.layout.weather_row, new String[] { "name", "details" },
																   new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to the screen always reloads the forecast for the
		// current sForecastLocation.
		refreshList();
		showFeelsLike();
	}

	private void showFeelsLike() {
		int width = GenericUtils.getScreenWidth();

		float dpi = UIHelper.pxToDp(width);

		// The width from UIHelper.pxToDp must be at least 384 for the fifth, feels-like column to
		// fit.
		boolean isShowFeelsLike = dpi >= 384;
		this.isShowFeelsLike.set(isShowFeelsLike);

		View headerView = findViewById(R.id.TableHeader);
		UIHelper.showView(headerView, R.id.text5, this.isShowFeelsLike.get());
	}

	private void refreshList() {
		// Both the empty view and the location title show the loading text until updateList
		// replaces them.
		UIHelper.setText(activity(), android.R.id.empty, Rx.string(R.string.title_loading_));
		UIHelper.setText(activity(), R.id.weather_forecast_location, Rx.string(R.string.title_loading_));

		List<ListRecord> listRecords = new ArrayList<>();
		RadarNowApp.inDatabase(new Runnable() {
			@Override
			public void run() {
				Warnings.updateVisibility(activity());
				runForecastMasterAPI();
			}
		});
	}

	/**
	 * Network callbacks may arrive off the UI thread, so the list is swapped and the adapter
	 * notified inside runOnUiThread; changing the adapter's backing list elsewhere could race with
	 * drawing.
	 */
	private void updateList(final List<ListRecord> listRecords) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				keepRecords(listRecords);
				((SimpleAdapter) getListAdapter()).notifyDataSetChanged();
				UIHelper.setText(activity(), R.id.weather_forecast_location, locationName);
				MightyLog.i("Forecast location name: [" + locationName + "]");
				// The empty view's text switches to a no-forecast message only after loading, so
				// an empty result reads differently from a load in progress.
				UIHelper.setText(activity(), android.R.id.empty, Rx.string(R.string.title_no_weather_forecast));
            }
        });
	}

	/**
	 * Returns null for a position outside the list instead of throwing.
	 */
	private ListRecord getRecord(int position) {
	    if (0 <= position && position < records().size())
	        return records().get(position);
	    else
	        return null;
	}

	private List<ListRecord> records() {
	    return _listRecords;
	}

	class WarningsAdapter extends SimpleAdapter {

		private LayoutInflater mInflater;

		public WarningsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getViewTypeCount() {
			// Two view types (detail rows and date group headers) keep the list from recycling a
			// header layout into a detail row or the reverse.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (isGroup(position))
				return 1;
			else
				return 0;
		}

		/**
		 * Reuses convertView when given; getItemViewType guarantees it was built from the same
		 * layout resource.
		 */
		private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		    View view;
		    if (convertView == null) {
		        view = mInflater.inflate(resource, parent, false);
		    } else {
		        view = convertView;
		    }
		    return view;
		}

        private boolean isGroup(int position) {
            // Header records hold only the "group_name" key, which readForecastRecords adds each
            // time the date changes.
            return getRecord(position).containsKey("group_name");
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            ListRecord m = WeatherActivity.this.getRecord(position);
            View view;
            boolean isGroup = isGroup(position);
            if (isGroup) {
                view = createViewFromResource(position, convertView, parent, R.layout.weather_group_row);
                UIHelper.bindView(m.get("group_name"), view, android.R.id.text1);
            } else {
                // Detail rows use SimpleAdapter's own inflation of weather_row, then the five
                // cells are filled from the record's keys.
                view = super.getView(position, convertView, parent);
                UIHelper.bindView(m.get("time"), view, android.R.id.text1);
                UIHelper.bindView(m.get("temperature"), view, android.R.id.text2);
                UIHelper.bindView(m.get("precipitation"), view, R.id.text3);
                UIHelper.bindView(m.get("wind"), view, R.id.text4);
                UIHelper.bindView(m.get("feelsLike"), view, R.id.text5);
                UIHelper.showView(view, R.id.text5, isShowFeelsLike.get());
            }
            return view;
		}
	}

	/**
	 * One list row as a string map: either a header with "group_name", or a detail row with time,
	 * temperature, precipitation, wind and feelsLike.
	 */
	static class ListRecord extends HashMap<String, String> {
		private static final long	serialVersionUID	= -8151642781943972542L;
	}

	private void keepRecords(List<ListRecord> newListRecords) {
		MightyLog.i("Read list records: " + newListRecords.size());
		// Clearing and refilling in place keeps the adapter's reference valid.
		_listRecords.clear();
		_listRecords.addAll(newListRecords);
	}

	public void onEmptyTextClick(View v) {

    }

	public void onCloseClick(View v) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MightyLog.i("UI: Back button in Weather activity");
			// Back is consumed and just finishes the activity.
			onCloseClick(null);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			MightyLog.i("UI: Menu button in Weather activity");
			WeatherActivity.safedkStartActivity(this, new Intent(this, OptionsActivity.class));
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling every pending request stops Volley from delivering responses that would
		// update the list or open dialogs for an activity that is already gone.
		queue.cancelAll(request -> true);
		queue.stop();
		if (appLovinBANNER != null) {
			appLovinBANNER.destroy();
		}
		RadarMapActivity.checkReviewAndUpdateAvailability = true;
	}


	private LinearLayout adParentContainer;
	private MaxAdView appLovinBANNER;
	private int adaptiveBannerHeight = 0;

	void initAppLovinAds() {
		// The banner height in pixels, kept so showAds can compare it against
		// Rx.getMaximumAdHeight.
		adaptiveBannerHeight = AppLovinSdkUtils.dpToPx(this, MaxAdFormat.BANNER.getAdaptiveSize(this).getHeight());

		MaxAdViewConfiguration adViewConfiguration = MaxAdViewConfiguration
				.builder()
				.setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
				.build();
		appLovinBANNER = new MaxAdView(getString(R.string.applovin_id), adViewConfiguration);

        // The banner starts hidden; only showAds makes it visible once its checks pass.
        hideAd();
        appLovinBANNER.setPlacement("ForecastScreen");
		RadarNowApp.app().setApplovinAdListener(appLovinBANNER, this);
		appLovinBANNER.setBackgroundColor(Color.BLACK);

		// The banner fills the width and takes the adaptive height computed above.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adaptiveBannerHeight);
		appLovinBANNER.setLayoutParams(params);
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
        // The container is INVISIBLE, so it still takes its layout space, while the banner itself
        // is GONE.
        adParentContainer.setVisibility(View.INVISIBLE);
		appLovinBANNER.setVisibility(View.GONE);
    }

	/**
	 * The banner is shown only when the upgrade manager's purchase request has finished, the
	 * banner setting is on and the adaptive height fits; failing any of these hides it.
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
        // Landscape always hides the banner, and turning back to portrait checks showAds again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Hide the ad
            hideAd();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Show the ad
            showAds();
        }
    }

	/**
	 * First of two chained requests: the points lookup for the location, whose JSON gives
	 * properties.forecastHourly, the URL of the periods.
	 */
	public void runForecastMasterAPI() {
		String url = formatForecastUrl();

		StringRequest getRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);

							if (!jsonObject.has("properties") ||
									!jsonObject.getJSONObject("properties").has("forecastHourly") ||
									jsonObject.getJSONObject("properties").isNull("forecastHourly")) {
								updateList(new ArrayList<>());
								retryForecastDialog("", "");
								return;
							}

							// optString gives an empty string for a missing value, and the "null"
							// check also covers a literal null text, so both end in the retry
							// dialog with an empty URL, meaning the lookup is retried.
							String forecastUrl = jsonObject.getJSONObject("properties").optString("forecastHourly");

							if (forecastUrl.isEmpty() || forecastUrl.equals("null")) {
								updateList(new ArrayList<>());
								retryForecastDialog("", "");
								return;
							}

							// Without relativeLocation, locationName keeps its earlier value (null
							// on first load) and the title shows that.
							if (jsonObject.getJSONObject("properties").has("relativeLocation")) {
								String city = jsonObject.getJSONObject("properties").getJSONObject("relativeLocation").getJSONObject("properties").optString("city");
								String state = jsonObject.getJSONObject("properties").getJSONObject("relativeLocation").getJSONObject("properties").optString("state");
								// City and state are joined with a comma, e.g. city "Boulder" and
								// state "CO" give "Boulder, CO".
								locationName = String.format("%s, %s", city, state);
							}

							MightyLog.d("Forecast: Detailed Forecast API URL: %s", forecastUrl);
							runNewForecastDetailsAPI(forecastUrl, new ArrayList<>());
						} catch (JSONException e) {
							MightyLog.e("Error Parsing JSON : %s", e.getMessage());
							// A malformed body is logged, the list is cleared, and a retry is
							// offered from this first request.
							updateList(new ArrayList<>());
							retryForecastDialog("", "");
						}
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error) {
						// handleError opens the retry dialog; the list is then cleared so stale
						// rows don't remain behind it.
						handleError(error, "");
						updateList(new ArrayList<>());
					}
				}
		) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();
				// Every request to the service sends this header to identify the app.
				headers.put("User-Agent", "RadarNow contact@example.com");
				return headers;
			}
		};

		queue.add(getRequest);
	}

	/**
	 * Second request: loads the hourly periods from the URL found by the lookup; records is passed
	 * on to readForecastRecords, which clears it first.
	 */
	private void runNewForecastDetailsAPI(String url, List<ListRecord> records) {
		StringRequest getRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);

							// With no "properties", or no non-empty "periods", the list is
							// cleared and a retry of this detail request is offered.
							if (!jsonObject.has("properties")) {
								updateList(new ArrayList<>());
								retryForecastDialog(url, "");
								return;
							}

							if (jsonObject.getJSONObject("properties").has("periods")) {
								JSONArray jsonArray = jsonObject.getJSONObject("properties").getJSONArray("periods");

								if (jsonArray != null && jsonArray.length() > 0) {
									List<ForecastModel> forecasts = new ArrayList<>();
									for (int i = 0; i < jsonArray.length(); i++) {
										// Each period object is turned back into JSON text and
										// mapped by Gson onto ForecastModel.
										ForecastModel model = new Gson().fromJson(jsonArray.getJSONObject(i).toString(), ForecastModel.class);
										forecasts.add(model);
									}

									if (forecasts.isEmpty()) {
										return;
									}

									readForecastRecords(forecasts, records);
									return;
								}
							}
							// Reached when "periods" is missing or empty; the retry carries this
							// URL, so only the detail request is repeated.
							updateList(new ArrayList<>());
							retryForecastDialog(url, "");
						} catch (JSONException e) {
							MightyLog.e("Error Parsing JSON : %s", e.getMessage());
							updateList(new ArrayList<>());
							retryForecastDialog(url, "");
						}
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error) {
						handleError(error, url);
						updateList(new ArrayList<>());
					}
				}
		) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();
				headers.put("User-Agent", "RadarNow contact@example.com");
				return headers;
			}
		};

		queue.add(getRequest);
	}

	private void retryForecastDialog(String url, String message) {
		// A null or empty message falls back to the generic error string.
		if (message == null || message.length() == 0) {
			message = getString(R.string.something_bad);
		}

		UIHelper.showYesNoQuestion(activity(), message, getString(R.string.title_alert), new Runnable() {
			@Override
			public void run() {
				UIHelper.setText(activity(), android.R.id.empty, Rx.string(R.string.title_loading_));
				UIHelper.setText(activity(), R.id.weather_forecast_location, Rx.string(R.string.title_loading_));

				// An empty URL restarts from the lookup request; otherwise only the detail request
				// is repeated with a new record list.
				if (url.length() > 0) {
					runNewForecastDetailsAPI(url, new ArrayList<>());
				} else {
					runForecastMasterAPI();
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Closing the dialog with the second button finishes the activity.
				activity().finish();
			}
		}, new UIHelper.MessageDialogParams(
				activity().getString(R.string.try_again),
				activity().getString(R.string.title_close))
		);
	}

	/**
	 * Pulls a readable message out of an error body: only a JSON body with status 404 and a
	 * non-empty "title" supplies one, and every other case leaves it empty so the dialog shows the
	 * generic text.
	 */
	private void handleError(VolleyError error, String url) {
		String message = "";

		if (
				error != null &&
						error.networkResponse != null &&
						error.networkResponse.data != null
		) {
			String responseString = new String(error.networkResponse.data, StandardCharsets.UTF_8);

			try {
				JSONObject jsonObject = new JSONObject(responseString);

				int status = 0;
				if (jsonObject.has("status")) {
					status = jsonObject.getInt("status");
				}

				if (
						status == 404 && jsonObject.optString("title").length() > 0
				) {
					message = jsonObject.getString("title");
					if (!message.isEmpty()) {
						MightyLog.e("Forecast API ERROR: %s", message);
					}
				}
			} catch (JSONException e) {
				MightyLog.e(e.getMessage());
			}
		} else {
			MightyLog.e("Forecast API ERROR");
		}

		retryForecastDialog(url, message);
	}

	/**
	 * Builds the rows and always publishes them in the finally block, even after an early return
	 * or an exception, so the rows built so far still reach the screen.
	 */
	private void readForecastRecords(List<ForecastModel> forecasts, List<ListRecord> listRecords) {
        try {
			listRecords.clear();
            String previousForecastDate = "";
            for (int i = 0; i < forecasts.size(); i++) {
                ForecastModel obj = forecasts.get(i);
                if (obj == null) return;

                String dateTime = obj.getStartTime();
                String time = getTime(dateTime);
                String forecastDate = getDate(dateTime);
                // A header row is added before the first period and at each change of formatted
                // date, e.g. three periods on two days give header, row, row, header, row.
                if (!TextUtils.equals(forecastDate, previousForecastDate)) {
					previousForecastDate = forecastDate;
					ListRecord groupRecord = new ListRecord();
					groupRecord.put("group_name", forecastDate);
					listRecords.add(groupRecord);
                }

				ListRecord record = new ListRecord();
				record.put("time", time);

				int temperature = obj.getTemperature();
				// A temperature of 1000 is treated as missing and shown as NA; the same value
				// marks missing humidity further down.
				if (temperature == 1000) {
					record.put("temperature", NA);
				} else {
					record.put("temperature", String.format(farenheitFormat, temperature));
				}

				ForecastModel.ProbabilityOfPrecipitation probabilityOfPrecipitation = obj.getProbabilityOfPrecipitation();
				if (probabilityOfPrecipitation != null && probabilityOfPrecipitation.getValue() != null) {
					// A precipitation value of 20 renders as "20 %".
					record.put("precipitation", String.format("%s %%", probabilityOfPrecipitation.getValue()));
				} else {
					record.put("precipitation", NA);
				}

				String windSpeed = "";
				if (obj.getWindSpeed() != null && !obj.getWindSpeed().isEmpty()) {
					// Removes "mph" and every space, so "10 mph" becomes "10"; a range such as "5
					// to 10 mph" becomes "5to10", which Integer.parseInt rejects further down,
					// ending the loop through the catch.
					windSpeed = obj.getWindSpeed().replaceAll("mph", "").replaceAll(" ", "");
				}

				String windDirection = "";
				if (obj.getWindDirection() != null && !obj.getWindDirection().isEmpty()) {
					windDirection = obj.getWindDirection();
				}

				if (windSpeed.isEmpty() && windDirection.isEmpty()) {
					record.put("wind", NA);
				} else {
					// Direction comes first, e.g. "NW 10"; with no direction the text starts with
					// a space.
					record.put("wind", String.format("%s %s", windDirection, windSpeed));
				}

				ForecastModel.RelativeHumidity relativeHumidity = obj.getRelativeHumidity();

				int humidityValue = 1000; // default placeholder

				if (relativeHumidity != null && relativeHumidity.getValue() != null) {
					humidityValue = relativeHumidity.getValue();
				}

				// The feels-like value needs a temperature, a wind speed and a humidity; if any of
				// them is missing the column shows NA.
				if (temperature == 1000 || windSpeed.isEmpty() || humidityValue == 1000) {
					record.put("feelsLike", NA);
				} else {
					record.put("feelsLike", calculateHeatIndex(obj.getTemperature(), humidityValue, Integer.parseInt(windSpeed)));
				}

				listRecords.add(record);
            }
        } catch(Exception e) {
            MightyLog.e("error reading API content for forecast API");
        } finally {
        	updateList(listRecords);
        }
    }

	/**
	 * Parses the period start time with an ISO-like pattern ending in a numeric zone offset;
	 * failures come back as DateParseException to the callers' fallbacks.
	 */
	private Date parseForecastDate(String date) throws DateParseException {
		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		String[] formats = {inputFormat.toPattern()};
		return DateUtils.parseDate(date, formats); // Parse date using Apache's DateUtils
	}

    private String getDate(String dateTime) {
	    String dateString = dateTime;
        try {
			Date date = parseForecastDate(dateTime);
            // Formats as weekday, month, day and year in the default locale; this text is also the
            // key that groups rows under one header.
            SimpleDateFormat newOutputFormat = new SimpleDateFormat("EEE, MMM d, yyyy");
            dateString = newOutputFormat.format(date);
        } catch (DateParseException e) {
            // When parsing fails, the "yyyy-MM-dd" part before the "T" is used; if even that
            // doesn't match, the raw string is returned.
            final Pattern p = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})T\\d{2}:\\d{2}.+");
            final Matcher matcher = p.matcher(dateTime);
            if (matcher.find()) {
                dateString = matcher.group(1);
            }
		}
		return dateString;
	}

	private String getTime(String dateTime) {
		// "ha" gives the hour and AM/PM marker, e.g. "2PM"; the fallback takes "HH:mm" after the
		// "T", e.g. "14:00".
		SimpleDateFormat outputFormat = new SimpleDateFormat("ha");

		String timeString = dateTime;

		try {
			Date date = parseForecastDate(dateTime);
			timeString = outputFormat.format(date);
		} catch (DateParseException e) {
			final Pattern p = Pattern.compile(".+T(\\d{2}:\\d{2}).+");
			final Matcher matcher = p.matcher(dateTime);
			if (matcher.find()) {
				timeString = matcher.group(1);
			}
		}

		return timeString;
	}

	/**
	 * Returns NA for an out-of-range position or an empty value.
	 */
	private String safeGet(List<String> array, int pos) {
        if (0 <= pos && pos < array.size()) {
            String val = array.get(pos);
            return TextUtils.isEmpty(val) ? NA : val;
        } else {
            return NA;
        }
    }

    /**
     * Looks through the lists in order and returns the first non-empty value at pos; if none has
     * one, the last list decides, which gives NA.
     */
    private String safeGet(List<?>[] arrays, int pos) {
        for (List<?> arr : arrays) {
            if (0 <= pos && pos < arr.size()) {
                String val = (String) arr.get(pos);
                if (!TextUtils.isEmpty(val)) {
                    return val;
                }
            }
        }
        return safeGet((List<String>) arrays[arrays.length - 1], pos);
	}

	private String formatForecastUrl() {
		// Resets the static long-press flag each time a forecast request is built.
		isLongPress = false;
		// Locale.US keeps a dot as decimal separator; %g prints six significant digits, e.g.
		// 39.7392 and -104.9903 stay as written.
		String url = String.format(Locale.US, "https://api.weather.gov/points/%g,%g", sForecastLocation.getLatitude(), sForecastLocation.getLongitude());

		MightyLog.i("Forecast URL NEW: %s", url);

		return url;
	}

	private String calculateHeatIndex(double temperature, double humidity, int windSpeed) {
		// Humidity outside 0..100 skips both formulas and shows the temperature rounded up.
		if (humidity < 0 || humidity > 100) {
			return String.format(farenheitFormat, (int) Math.ceil(temperature));
		}

		// 85°F uses the heat index; 40°F with wind 10 uses wind chill; 40°F with wind 2, or 60°F,
		// shows the temperature itself. Every result is rounded up with Math.ceil.
		if (temperature >= 80f && temperature <= 120f) {
			// apply heat index
			double heatIndex = HeatIndex.get(temperature, humidity); // input temp in Fahrenheit, humidity in %

			return String.format(farenheitFormat, (int) Math.ceil(heatIndex));
		} else if (temperature <= 50f && (windSpeed >= 3 && windSpeed <= 110)) {
			// apply wind chill
			double windChill = WindChill.get(temperature, windSpeed); // input temp in Fahrenheit, wind speed in mph

			return String.format(farenheitFormat, (int) Math.ceil(windChill));
		} else {
			return String.format(farenheitFormat, (int) Math.ceil(temperature));
		}
	}

	protected WeatherActivity activity() {
		return this;
	}

	/**
	 * Logs the call, ignores a null intent, then starts the activity from the given
	 * WeatherActivity.
	 */
	public static void safedkStartActivity(WeatherActivity weatherActivity, Intent intent) {
        Logger.d("SafeDK-Special|"+"SafeDK: Call> Lcom/dorsaza/radarnow/activities/WeatherActivity;->startActivity(Landroid/content/Intent;)V");
        if(intent == null) return;
        weatherActivity.startActivity(intent);
    }
}
