/*
 * Shows the weather warnings for the current county as a swipeable list and lets the user open,
 * dismiss or reactivate them. refreshList reads warnings through RadarNowApp.inDatabase into local
 * collections, and its completion runnable copies them into _listRecords and _warningRecords,
 * which the adapter and the position-based lookups read. Broadcast and county-updating listeners
 * are added in onResume and removed in onPause, so change notifications are handled only while the
 * screen is in the foreground. Each change to a warning's state is followed by a list refresh and
 * a WarningBroadcaster update so other listeners see it. In portrait, an optional banner ad is
 * created; orientation changes hide or re-check it.
 */
package com.dorsaza.radarnow.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Rx;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.properties.Property;
import com.safedk.android.utils.Logger;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.alerts.WarningBroadcaster;
import com.dorsaza.radarnow.alerts.WarningRecord;
import com.dorsaza.radarnow.alerts.Warnings;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;
import com.dorsaza.radarnow.util.appcontext.App;
import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WarningListActivity extends AppCompatActivity {

    /**
     * Rows the adapter displays, one string map per warning. The adapter holds this same list
     * instance, so it is refilled in place rather than replaced.
     */
    private List<ListRecord> _listRecords = new ArrayList<ListRecord>();
    /**
     * Warnings keyed by database id; getWarning parses a row's "id" string to look its warning up
     * here.
     */
    private Map<Long, WarningRecord> _warningRecords = new HashMap<Long, WarningRecord>();
    private RecyclerView mAlertList;
    private AlertsAdapter mAlertsAdapter;
    private TextView mCountyNameView;
    private View mUpdatingStatus;
    /**
     * Intent extra; when true, closing this screen does not start a new map activity.
     */
    public static final String PARAM_OPENED_FROM_MAP = "com.dorsaza.radar_now.is_opened_from_map";

    private boolean _isOpenedFromMap = false;
    private LinearLayout adParentContainer;

    public void onEmptyTextClick(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.warnings);

        mCountyNameView = (TextView) activity().findViewById(R.id.countyName);
        mUpdatingStatus = activity().findViewById(R.id.updatingStatus);
        _isOpenedFromMap = getIntent().getBooleanExtra(PARAM_OPENED_FROM_MAP, false);

        // records() returns _listRecords itself, so the in-place updates in keepRecords reach the
        // adapter once notifyDataSetChanged is called.
        mAlertsAdapter = new AlertsAdapter(R.layout.warning_row, records(), _warningRecords, mOnRowClicked, mOnRowSwiped, mOnAlertActionMenuClicked);

        mAlertList = (RecyclerView) findViewById(R.id.alert_list);
        mAlertList.setLayoutManager(new LinearLayoutManager(this));
        mAlertList.setAdapter(mAlertsAdapter);

        // Swipe gestures on rows come from the adapter's touch helper and end in mOnRowSwiped.
        mAlertsAdapter.itemTouchHelper.attachToRecyclerView(mAlertList);
        adParentContainer = findViewById(R.id.adParentContainer);

        // The banner is built when the banner setting is on or the user is not premium, and only
        // in portrait. Otherwise appLovinBANNER stays null, which onDestroy and
        // onConfigurationChanged check for.
        boolean isPurchased = RadarNow.core().upgradeManager().accessLevel().isPremium();

        if ((SettingsWrapperRadarNow.isShowAdBanner() || !isPurchased) && GenericUtils.getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
           initAppLovinAds();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WarningBroadcaster.instance().addListener(onAlertsChanged);
        // Shows or hides the updating indicator as the current county's warnings are refreshed.
        RadarNow.core().currentFIPS().isUpdating.whenChanged(onUpdatingAlertsChanged, true);
        // Reload on every resume, because broadcasts sent while paused were not received.
        refreshList();
    }

    @Override
    protected void onPause() {
        RadarNow.core().currentFIPS().isUpdating.unsubscribe(onUpdatingAlertsChanged);
        WarningBroadcaster.instance().removeListener(onAlertsChanged);
        super.onPause();
    }

    Property.OnChangedProperty<Boolean> onUpdatingAlertsChanged = new Property.OnChangedProperty<Boolean>() {
        @Override
        public void onNewValue(Boolean value) {
            UIHelper.showView(mUpdatingStatus, value);
        }
    };

    protected RadarNowApp.OnWarningListener onAlertsChanged = new RadarNowApp.OnWarningListener() {
        @Override
        public void onWarningsChanged() {
            MightyLog.i("WarningList: Alerts: received update notification.");
            refreshList();
        }
    };

    protected void updateCountyName() {
        // Runs on the UI thread because it writes to a view; refreshList calls it from its
        // completion runnable.
        ThreadUtils.shouldBeUIThread();
        String countyName = RadarNow.core().currentFIPS().getCountyName();
        mCountyNameView.setText(countyName);
        MightyLog.i("WarningList: Alerts: Changed county name to: [%s]", countyName);
    }

    /**
     * Both the empty view and the county header show loading text until the results arrive. New
     * rows are collected into local collections and copied into the fields only in the completion
     * runnable, so the adapter's list is not touched while the database is read.
     */
    private void refreshList() {
        final Timing timing = new Timing();
        MightyLog.i("WarningList: Alerts: Start refresh list.");
        final String loadingText = Rx.string(R.string.title_loading_);

        UIHelper.setText(activity(), android.R.id.empty, loadingText);
        UIHelper.setText(mCountyNameView, loadingText);

        final List<ListRecord> records = new ArrayList<ListRecord>();
        final Map<Long, WarningRecord> warningRecords = new HashMap<Long, WarningRecord>();

        RadarNowApp.inDatabase(new Runnable() {

            @Override
            public void run() {
                Warnings.updateVisibility(App.context());
                readRecords(records, warningRecords);
            }
        }, new Runnable() {
            @Override
            public void run() {
                keepRecords(records, warningRecords);

                mAlertsAdapter.notifyDataSetChanged();

                boolean hasRecords = (records.size() > 0);
                mAlertList.setVisibility(hasRecords ? View.VISIBLE : View.GONE);
                // The empty view is visible only when no rows came back. Its text is switched from
                // loading to no-warnings afterwards, so the next time it shows it reads correctly.
                findViewById(android.R.id.empty).setVisibility(hasRecords ? View.GONE : View.VISIBLE);

                updateCountyName();

                UIHelper.setText(activity(), android.R.id.empty, Rx.string(R.string.title_no_warnings));
                MightyLog.i("WarningList: Alerts: Displayed [%s] alerts in %s", records.size(), timing);
            }
        });
    }

    /**
     * Fields stored as strings: name, a details line such as "[CODE]: issued <date>\nexpires
     * <date>", html, id and msgId. The id string is what getWarning parses back into a map key.
     */
    private ListRecord buildRecord(WarningRecord record) {
        ListRecord listRecord = new ListRecord();
        listRecord.put("name", record.getEvent());
        listRecord.put("details", String.format("[%s]: issued %s\nexpires %s",
                record.getEventcode(),
                myFormatDate(record.getEffective()),
                myFormatDate(record.getExpires())));
        listRecord.put("html", record.getHtml());
        listRecord.put("id", record.getId().toString());
        listRecord.put("msgId", String.valueOf(record.getMsgid()));
        return listRecord;
    }

    /**
     * Stored times are seconds since the epoch, so they are multiplied by 1000 for Date; for
     * example, 1,700,000,000 s becomes 1,700,000,000,000 ms. The output uses the default locale's
     * date-time format.
     */
    private Object myFormatDate(long date) {
        return DateFormat.getDateTimeInstance().format(new Date(date * 1000));
    }

    /**
     * Out-of-range positions give null instead of throwing, and callers check for it.
     */
    private ListRecord getRecord(int index) {
        if (index >= 0 && index < records().size()) {
            return records().get(index);
        }
        return null;
    }

    /**
     * Maps an adapter position to its warning through the row's id. Gives null when the position
     * is out of range or the id is not in the map.
     */
    private WarningRecord getWarning(int index) {
        ListRecord record = getRecord(index);

        if (record == null) {
            return null;
        }

        Long id = Long.parseLong(record.get("id"));
        return _warningRecords.get(id);
    }

    private List<ListRecord> records() {
        return _listRecords;
    }

    /**
     * The row list is cleared before filling; the map only receives puts. Both collections are the
     * fresh locals made in refreshList.
     */
    private void readRecords(List<ListRecord> records, Map<Long, WarningRecord> warningRecords) {
        records.clear();
        List<WarningRecord> warnings = Warnings.findRecordsForListing();

        for (WarningRecord w : warnings) {
            records.add(buildRecord(w));
            warningRecords.put(w.getId(), w);
        }
    }

    protected WarningListActivity activity() {
        return this;
    }

    /**
     * Replaces the contents instead of reassigning the fields, so the adapter's reference to
     * _listRecords stays valid.
     */
    private void keepRecords(List<ListRecord> records, Map<Long, WarningRecord> warningRecords) {
        MightyLog.i("Alerts: Read warning records: %s", records.size());
        _listRecords.clear();
        _listRecords.addAll(records);
        _warningRecords.clear();
        _warningRecords.putAll(warningRecords);
    }

    /**
     * When this screen was not opened from the map, a new map activity is started after finishing,
     * so the user is not left without a screen.
     */
    public void onCloseClick(View v) {
        finish();

        if (!_isOpenedFromMap) {
            safedkStartActivity(this, new Intent(this, RadarMapActivity.class));
        }
    }

    // ------------------ RecyclerView

    private final AlertsAdapter.OnRowClicked mOnRowClicked = new AlertsAdapter.OnRowClicked() {
        @Override
        public void onRowClicked(View view, int position) {
            // A stale position yields null and is ignored. Otherwise visibility is recomputed and
            // the list refreshed, then the details screen opens, which marks the warning as read
            // and dismissed.
            WarningRecord warning = getWarning(position);
            if (warning == null) {
                return;
            }
            onDismissAlert(warning);
            onOpenWarningActivity(position);
        }
    };

    private final AlertsAdapter.OnRowSwiped mOnRowSwiped = new AlertsAdapter.OnRowSwiped() {
        @Override
        public void onRowSwiped(View view, int position) {
            WarningRecord warning = getWarning(position);
            if (warning == null) {
                return;
            }
            // A swipe toggles the warning between dismissed and active.
            onDismissOrActivateAlert(warning);
        }
    };

    private final AlertsAdapter.OnActionMenuClicked mOnAlertActionMenuClicked = new AlertsAdapter.OnActionMenuClicked() {
        @Override
        public void onActionMenuClicked(View view, int position) {
            onShowWarningPopupMenu(position);
        }
    };

    protected void onOpenWarningActivity(int position) {
        openWarningDetails(this, getWarning(position));
    }

    private void onShowWarningPopupMenu(int position) {
        showWarningOptions(getWarning(position));
    }

    /**
     * The warning is marked not new and dismissed, then saved through inDatabase with no
     * completion step, so this call does not refresh any list itself. The HTML is shown through
     * MarketingActivity. The method is static, so any activity can open a warning's details.
     */
    public static void openWarningDetails(Activity context, WarningRecord warning) {
        final WarningRecord warning1 = warning;
        RadarNowApp.inDatabase(new Runnable() {
            @Override
            public void run() {
                warning1.setIsnew(0L);
                warning1.dismiss();
                warning1.save();
            }
        }, null);

        String str = warning.getHtml();
        // In debug mode a subscription-renewal link is appended to the displayed HTML.
        if (SettingsWrapperRadarNow.isDebug()) {
            String subscribeLink = "<br/><br/> URL added in debug mode: <a href=\"http://www.weather-app.example/app/renew\">Renew subscription</a>";
            str += subscribeLink;
        }

        MarketingActivity.showWarning(context, str);
    }

    /**
     * The second item's label and action follow the current state: dismissed warnings offer
     * activation, active ones offer dismissal. Find-on-map is offered only for active warnings
     * that have a polygon.
     */
    private void showWarningOptions(final WarningRecord warning) {
        if (warning == null) {
            return;
        }
        final boolean isDismissed = warning.getDismissed() != 0;
        MightyMenu menu = new MightyMenu(this, R.string.title_warning_record);

        menu.addItem(R.string.title_open_details, new Runnable() {
            @Override
            public void run() {
                openWarningDetails(activity(), warning);
            }
        });

        menu.addItem(isDismissed ? R.string.title_activate_warning : R.string.title_dismiss, new Runnable() {
            @Override
            public void run() {
                onDismissOrActivateAlert(warning);
            }
        });

        if (!isDismissed && warning.hasPolygon()) {
            menu.addItem(R.string.title_find_on_map, new Runnable() {
                @Override
                public void run() {
                    RadarNowApp.inDatabase(new Runnable() {
                        @Override
                        public void run() {
                            // The warning is stored in RadarMapActivity's static field, then this
                            // screen closes the same way the close button does.
                            RadarMapActivity.focusWarningOnResume = warning;
                            onCloseClick(null);
                        }
                    }, null);
                }
            });
        }

        // The debug-only "Delete all" removes warnings, then refreshes the list and notifies
        // listeners.
        if (SettingsWrapperRadarNow.isDebug()) {
            menu.addItem("Delete all", Menu.NONE, new Runnable() {
                @Override
                public void run() {
                    RadarNowApp.inDatabase(new Runnable() {
                        @Override
                        public void run() {
                            Warnings.deleteWarnings(activity(), null, null);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                            WarningBroadcaster.instance().updatedWarnings();
                        }
                    });
                }
            });
        }

        menu.addCancel();
        menu.show();
    }

    protected void onDismissOrActivateAlert(final WarningRecord warning) {
        // State is read before the database runnable, so the toggle direction is fixed at call
        // time. For example, dismissed = 1 leads to undismiss and 0 leads to dismiss. Visibility
        // is recomputed after the change, then the list refreshes and listeners are told.
        final boolean isDismissed = (warning.getDismissed() != 0);
        RadarNowApp.inDatabase(new Runnable() {
            @Override
            public void run() {
                if (isDismissed) {
                    warning.undismiss();
                } else {
                    warning.dismiss();
                }

                Warnings.updateVisibility(activity());
            }
        }, new Runnable() {
            @Override
            public void run() {
                refreshList();
                WarningBroadcaster.instance().updatedWarnings();
            }
        });
    }

    /**
     * Recomputes warning visibility, then refreshes the list and broadcasts the update, like the
     * toggle path.
     */
    protected void onDismissAlert(final WarningRecord warning) {
        warning.getDismissed();

        RadarNowApp.inDatabase(new Runnable() {
            @Override
            public void run() {
                Warnings.updateVisibility(activity());
            }
        }, new Runnable() {
            @Override
            public void run() {
                refreshList();
                WarningBroadcaster.instance().updatedWarnings();
            }
        });
    }


    /**
     * One row's data as string keys and values; the serialVersionUID is declared because HashMap
     * is Serializable.
     */
    static class ListRecord extends HashMap<String, String> {
        private static final long serialVersionUID = -8151642781943972542L;
    }

    /*
     *
     * ================ Warnings Adapter
     *
     */
    class WarningsAdapter extends SimpleAdapter {

        public WarningsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        /**
         * convertView is null only when the base adapter inflates a new row, so onCreateView runs
         * once per new view while onBind runs on every bind, including recycled views.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            boolean isFirstTime = false;

            if (convertView == null) {
                isFirstTime = true;
            }

            convertView = super.getView(position, convertView, parent);

            if (isFirstTime) {
                onCreateView(convertView);
            }

            onBind(convertView, position);

            return convertView;
        }

        private void onCreateView(View v) {

        }

        /**
         * Colors the stripe from the warning and bolds the title and shows the indicator when the
         * warning is new. It also wires the row's menu button to the options menu for that
         * position. Rows whose position has no warning are left as the base adapter bound them.
         */
        protected void onBind(View v, final int position) {
            final WarningRecord warning = getWarning(position);
            if (warning == null) {
                return;
            }

            View warningColor = v.findViewById(R.id.warning_color);
            if (warningColor != null) {
                warningColor.setBackgroundColor(warning.getColorRGB());
            }

            TextView text1view = (TextView) v.findViewById(android.R.id.text1);
            if (text1view != null) {
                text1view.setTypeface(null, (warning.getIsnew() != 0) ? Typeface.BOLD : Typeface.NORMAL);
            }

            UIHelper.showView(v, R.id.indicator, (warning.getIsnew() != 0));

            View menuView = v.findViewById(R.id.action_menu);
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShowWarningPopupMenu(position);
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through onCloseClick so the map is started when this screen was not opened
        // from it. Menu opens OptionsActivity. Both keys are consumed by returning true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MightyLog.i("UI: Back button in Warning listing");
            onCloseClick(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            MightyLog.i("UI: Menu button in Warning listing");
            safedkStartActivity(this, new Intent(this, OptionsActivity.class));
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets RadarMapActivity's static flag as this screen is destroyed.
        RadarMapActivity.checkReviewAndUpdateAvailability = true;
        if (appLovinBANNER != null) {
            appLovinBANNER.destroy();
        }
    }

    private int adaptiveBannerHeight = 0;

    private MaxAdView appLovinBANNER;

    void initAppLovinAds() {
        // The adaptive banner height is converted from dp to pixels and used as the container
        // height, and showAds compares it with the maximum allowed.
        adaptiveBannerHeight = AppLovinSdkUtils.dpToPx(this, MaxAdFormat.BANNER.getAdaptiveSize(this).getHeight());
        MaxAdViewConfiguration adViewConfiguration = MaxAdViewConfiguration.builder().setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED).build();
        appLovinBANNER = new MaxAdView(getString(R.string.applovin_id), adViewConfiguration);
        // The banner starts hidden; showAds decides later whether to display it.
        hideAd();
        appLovinBANNER.setPlacement("AlertScreen");
        RadarNowApp.app().setApplovinAdListener(appLovinBANNER,this);
        appLovinBANNER.setBackgroundColor(Color.BLACK);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, adaptiveBannerHeight);
        appLovinBANNER.setLayoutParams(layoutParams);

        adParentContainer.addView(appLovinBANNER);
        appLovinBANNER.loadAd();
        appLovinBANNER.startAutoRefresh();
    }

    private void displayAd() {
        adParentContainer.setVisibility(View.VISIBLE);
        appLovinBANNER.setVisibility(View.VISIBLE);
    }

    private void hideAd() {
        // The container is INVISIBLE, so it keeps its layout space, while the banner itself is
        // GONE.
        adParentContainer.setVisibility(View.INVISIBLE);
        appLovinBANNER.setVisibility(View.GONE);

    }

    /**
     * Displays the banner only when the purchase check has finished, the banner setting is on, and
     * the banner height does not exceed Rx.getMaximumAdHeight(). Each failed check hides it
     * instead.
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
        // The banner only exists when ads were initialized in onCreate
        if (appLovinBANNER == null) {
            return;
        }
        // Landscape always hides the banner; portrait reruns the checks in showAds. Other
        // orientation values leave it unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideAd();
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            showAds();
        }
    }

    /**
     * Logs the call, then starts the intent; a null intent returns without starting anything.
     */
    public static void safedkStartActivity(WarningListActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/dorsaza/radarnow/activities/WarningListActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
