/*
 * Wires up and refreshes the radar map screen's controls: the opacity panel sliders and
 * checkboxes, the layer toggles, the navigation drawer, long-press shortcuts on the map buttons
 * and the map theme radio group. The constructor looks up views in the activity's already-inflated
 * layout and attaches listeners that write settings properties, then invalidate the map or call
 * the overlay manager. onUpdateUIControls is the central refresh: it reads visibility flags from
 * the controller and frame data from the overlay manager, then updates button alpha, the help
 * message and the frame navigator or floating frame indicator. Work that depends on measured sizes
 * is deferred through a one-shot global layout listener, which either runs a given runnable or
 * calls onUpdateUIControls again.
 */
package com.dorsaza.radarnow.radarmap;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.properties.Properties;
import com.fentavik.lib.ui.Scope;
import com.safedk.android.utils.Logger;
import com.dorsaza.lib.AppTourHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.WeatherActivity;
import com.dorsaza.radarnow.alerts.Warnings;
import com.dorsaza.radarnow.cache.CacheManager;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.RadarNowSettings;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.model.RadarStation;
import com.dorsaza.radarnow.overlays.RNMapView;
import com.dorsaza.radarnow.overlays.RNOverlayManager;
import com.dorsaza.radarnow.ui.CurrentConditionsUI;
import com.dorsaza.radarnow.ui.DebugHelper;
import com.dorsaza.radarnow.upgrade.UpgradeManager;

public class RadarMapUpdateUIControls {
    private static final boolean DAY_NIGHT_GK = false;
    /**
     * Activity scope used to look up controls by id; the controller below is built from it.
     */
    public final Scope.ScopeOfActivity<RadarMapActivity> scope;
    public final RadarMapController controller;
    protected View currentLayerIndicator;
    protected SeekBar navigator;
    protected TextView currentLayerText;
    protected ViewGroup tokenContainer;
    protected TextView levelView;
    /**
     * Mirrors controller.isVisibleOpacityControls and is written only in showOpacityControls;
     * onBackButtonPressed uses it to decide whether back closes the opacity panel.
     */
    private boolean opacityControlsVisible = false;
    private RadarMapActivity mActivity;
    private final RadarNowSettings settings;
    private final CurrentConditionsUI mUiCurrentConditions;
    /**
     * baseOpacity holds the base map opacity currently in effect, while the day and night
     * properties each keep their own remembered value; moving the base slider writes baseOpacity
     * and whichever of the two matches the day/night toggle.
     */
    private final Properties.IntegerProperty baseOpacity;
    private final Properties.IntegerProperty baseOpacityDay;
    private final Properties.IntegerProperty baseOpacityNight;
    private final Properties.IntegerProperty radarOpacity;
    private final Properties.IntegerProperty topOpacity;
    private final Properties.IntegerProperty countyOpacity;
    /**
     * Built with this instance; its update() runs at the end of every onUpdateUIControls pass.
     */
    final RadarStationNoticeUI radarStationNoticeUI = new RadarStationNoticeUI(this);
    /**
     * Only one of the day and night buttons is visible at a time, and that visibility is the
     * day/night state. A click flips it, then loads the remembered opacity for the new mode into
     * both the slider and baseOpacity. For example, if the day button is showing and
     * baseOpacityNight is 40, a click shows the night button, sets the slider to 40 and sets
     * baseOpacity to 40.
     */
    private final View.OnClickListener onDayOrNightButtonClicked = new View.OnClickListener() {
        @Override public void onClick(View view) {
            boolean isDay = !isDaySelected();
            setDayVisibility(isDay);
            int progress = isDaySelected() ? baseOpacityDay.get() : baseOpacityNight.get();
            UIHelper.setProgress(activity(), R.id.map_opacity, progress);
            baseOpacity.set(progress);
        }
    };
    private DrawerLayout drawer;
    private NavigationView navView;
    /**
     * Hides the premium feature warning with the same animated helper that
     * showZoomingOutIsPremiumFeature uses to show it.
     */
    Runnable _hidePremiumMessageWarning = new Runnable() {
        @Override public void run() {
            UIHelper.showAnimated(activity(), R.id.PremiumFeatureWarning, false);
        }
    };
    /**
     * Frame index at which the floating indicator was last placed. It starts at -1, so the first
     * placement is never treated as a move backwards.
     */
    int previousFrameIdx = -1;

    /**
     * The layout must already be inflated, because every view is looked up by id here; a missing
     * drawer or navigation view is tolerated by the null checks below.
     */
    public RadarMapUpdateUIControls(Scope.ScopeOfActivity<RadarMapActivity> scope) {
        this.scope = scope;
        this.mActivity = scope.activity();
        // Created before any listener or refresh reads its observable fields.
        this.controller = new RadarMapController(scope());

        this.settings = RadarNow.core().settings();
        this.mUiCurrentConditions = new CurrentConditionsUI(scope(), settings);

        baseOpacity = RadarNow.core().settings().baseOpacity;
        baseOpacityDay = RadarNow.core().settings().baseOpacityDay;
        baseOpacityNight = RadarNow.core().settings().baseOpacityNight;
        radarOpacity = RadarNow.core().settings().radarOpacity;
        topOpacity = RadarNow.core().settings().topOpacity;
        countyOpacity = RadarNow.core().settings().countyOpacity;

        // Cached once for use in onUpdateUIControls and positionCurrentLayerIndicator; each lookup
        // returns null if the id is absent from the layout.
        currentLayerIndicator = findViewById(R.id.LayerIndicator);
        navigator = (SeekBar) findViewById(R.id.RadarLayerNavigator);
        currentLayerText = (TextView) findViewById(R.id.LayerStaticIndicator);
        tokenContainer = (ViewGroup) findViewById(R.id.LayerIndicatorWrapper);
        levelView = (TextView) findViewById(R.id.zoom_level);

        // Opacity controls
        OpacityControlsListener listener = new OpacityControlsListener();
        // One listener instance serves all four sliders and tells them apart by comparing the view
        // it receives with fresh lookups.
        getBaseOpacityView().setOnSeekBarChangeListener(listener);
        getRadarOpacityView().setOnSeekBarChangeListener(listener);
        getTopOpacityView().setOnSeekBarChangeListener(listener);
        getCountyOpacityView().setOnSeekBarChangeListener(listener);

        // Toggles the stored setting and invalidates the map so the station overlay redraws with
        // the new value.
        scope().ctrl(R.id.checkboxRadars).onClick().set(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Settings.isShowRadarStations().toggle();
                activity().getMapView().invalidate();
            }
        });
        scope().ctrl(R.id.checkboxTemperatures).onClick().set(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Settings.isShowTemperatureIndicators().toggle();
                activity().getMapView().invalidate();
            }
        });
        // Navigation drawer
        drawer = (DrawerLayout) findViewById(R.id.NavigationDrawerLayout);
        // Either of these may be null if the layout lacks it, so the listeners below are attached
        // only when the view exists.
        navView = (NavigationView) findViewById(R.id.NavigationView);
        if (navView != null) {
            navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override public boolean onNavigationItemSelected(MenuItem menuItem) {
                    // Closes the drawer first, then hands the chosen item to the activity's normal
                    // options-menu handling, so drawer items behave like menu items.
                    drawer.closeDrawers();
                    return activity().onOptionsItemSelected(menuItem);
                }
            });
        }

        if (drawer != null) {
            // wasClosed makes onBeforeOpen fire once per opening: on the first slide event after a
            // close. Later slide events skip it until onDrawerClosed resets the flag, so the
            // activity prepares the drawer menu just before it starts to appear.
            drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                boolean wasClosed = true;

                @Override public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                    if (wasClosed) onBeforeOpen();
                    wasClosed = false;
                }

                @Override public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    wasClosed = true;
                }

                public void onBeforeOpen() {
                    activity().onPrepareOptionsMenu(navigationView().getMenu());
                }
            });
        }

        // Long-press shortcuts: zoom in jumps to the local view, zoom out to the full view, and
        // find-me starts driver mode.
        scope().ctrl(R.id.ZoomInButton).onLongClick().set(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                MightyLog.i("UI: Long-press Zoom In");
                activity().onLocalViewClick(null);
                return true;
            }
        });
        scope().ctrl(R.id.ZoomOutButton).onLongClick().set(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                MightyLog.i("UI: Long-press Zoom Out");
                activity().onFullViewClick(null);
                return true;
            }
        });
        scope().ctrl(R.id.FindMeButton).onLongClick().set(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                activity().onDriverModeClick();
                return true;
            }
        });
        scope().ctrl(R.id.CurrentConditionsButton).onLongClick().set(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                // The forecast location is set to the current location, or the app's default,
                // before the forecast opens; closing current conditions with back clears it again.
                WeatherActivity.sForecastLocation = RadarNowApp.app().locationOrDefault();
                activity().onWeatherForecastClick(view);
                return true;
            }
        });

        final Scope.Control favoritesCheck = scope().ctrl(R.id.checkboxFavoritesLayer);
        // The checkbox starts from the stored setting. On click it has already toggled, so its new
        // state is saved and the favorites overlay is either added or removed to match.
        favoritesCheck.checked().set(settings.favoritesLayerVisible.get());
        favoritesCheck.onClick().set(new View.OnClickListener() {
            @Override public void onClick(View view) {
                boolean toggleFavorites = favoritesCheck.checked().get();
                settings.favoritesLayerVisible.set(toggleFavorites);
                if (toggleFavorites) activity().getOverlayManager().showFavorites();
                else activity().getOverlayManager().removeFavoritesOverlay();
                activity().getMapView().postInvalidate();
            }
        });

        // The county opacity slider wrapper is shown only while the county layer is on; the
        // wrapper and the checkbox both start from the same setting value.
        Boolean isShowCountyLayer = Settings.isShowCountyLayer().get();
        final Scope.Control countyOpacityWrapper = scope().ctrl(R.id.county_opacity_wrapper);
        countyOpacityWrapper.visible().set(isShowCountyLayer);
        final Scope.Control countyLayerCheck = scope().ctrl(R.id.checkbox_county_layer);
        countyLayerCheck.checked().set(isShowCountyLayer);
        countyLayerCheck.onClick().set(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onCountyLayerClick(countyLayerCheck, countyOpacityWrapper);
            }
        });

        scope().ctrl(R.id.checkboxThreadDrawing).onClick().set(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Reads the checkbox's new state after the click and switches the map view's
                // drawing mode to match, then posts a redraw.
                boolean checked = scope().ctrl(R.id.checkboxThreadDrawing).checked().get();
                activity().getMapView().setIsThreadDrawing(checked);
                activity().getMapView().postInvalidate();
            }
        });

        // Both buttons share one listener because only one is visible at a time and each click
        // flips to the other.
        scope().ctrl(R.id.day_button).onClick().set(onDayOrNightButtonClicked);
        scope().ctrl(R.id.night_button).onClick().set(onDayOrNightButtonClicked);

        // Debug controls are shown and wired only when the debug setting is on at construction
        // time.
        if (Settings.isDebug().get()) {
            scope().ctrl(R.id.debugOptionsInOpacityControls).visible().set(true);

            scope().ctrl(R.id.checkboxDebugGroundLayer).onClick().set(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    boolean checked = scope().ctrl(R.id.checkboxDebugGroundLayer).checked().get();
                    activity().getMapView().getOverlayManager().getTilesOverlay().setEnabled(checked);
                    activity().getMapView().invalidate();
                }
            });

            scope().ctrl(R.id.checkboxDebugRadarLayer).onClick().set(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (scope().ctrl(R.id.checkboxDebugRadarLayer).checked().get()) {
                        activity().showRadarOverlays();
                    } else {
                        activity().hideRadarOverlays();
                    }
                }
            });
        }
    }

    public void openDrawer() {
        // Does nothing if there is no drawer or it is already open on either the LEFT or START
        // side. While an app tour tap target is showing, the drawer list is scrolled to its bottom
        // 100 ms after opening begins.
        if (!(drawer == null || drawer.isDrawerOpen(Gravity.LEFT) || drawer.isDrawerOpen(Gravity.START))) {
            drawer.openDrawer(Gravity.LEFT);
            if (AppTourHelper.isTapTargetShowing(activity())) {
                ThisApp.handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        scrollNavigationViewToBottom();
                    }
                }, 100);
            }
        }
    }

    /**
     * Posting to the navigation view's queue runs the search after pending layout work. The first
     * RecyclerView found inside the view is scrolled to its last adapter position, and an empty
     * adapter (count 0) is skipped.
     */
    private void scrollNavigationViewToBottom() {
        final NavigationView nav = navigationView();
        if (nav == null) return;

        nav.post(new Runnable() {
            @Override public void run() {
                // Recursively look for the RecyclerView
                RecyclerView scrollView = findRecyclerViewIn(nav);
                if (scrollView != null && scrollView.getAdapter() != null) {
                    int lastItem = scrollView.getAdapter().getItemCount();
                    if (lastItem > 0) {
                        scrollView.scrollToPosition(lastItem - 1);
                    }
                }
            }
        });
    }

    /**
     * Depth-first search in child order that returns the first RecyclerView found, whether a
     * direct child or nested deeper, or null if there is none.
     */
    private RecyclerView findRecyclerViewIn(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof RecyclerView) return (RecyclerView) child;
            if (child instanceof ViewGroup) {
                RecyclerView found = findRecyclerViewIn((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void closeDrawer() {
        if (drawer != null) drawer.closeDrawers();
    }

    public void openDrawerNoAnimation() {
        // Same guard as openDrawer, but the drawer opens without animation and no tour scrolling
        // is done.
        if (!(drawer == null || drawer.isDrawerOpen(Gravity.LEFT) || drawer.isDrawerOpen(Gravity.START))) {
            drawer.openDrawer(Gravity.LEFT, false);
        }
    }

    public void closeDrawerNoAnimation() {
        if (drawer != null) drawer.closeDrawer(Gravity.LEFT, false);
    }

    protected boolean isDaySelected() {
        // Day mode is read from whether the day button is visible; there is no separate field for
        // it.
        return scope().ctrl(R.id.day_button).visible().get();
    }

    private void setDayVisibility(boolean isDay) {
        scope().ctrl(R.id.day_button).visible().set(isDay);
        scope().ctrl(R.id.night_button).visible().set(!isDay);
    }

    /**
     * Reads the checkbox's new state, saves it, has the overlay manager apply it and shows or
     * hides the county opacity slider to match.
     */
    public void onCountyLayerClick(Scope.Control countyLayerCheck, Scope.Control countyOpacityWrapper) {
        Boolean show = countyLayerCheck.checked().get();
        Settings.isShowCountyLayer().set(show);
        getMapView().getOverlayManager().updateCountyOverlayVisibility();
        countyOpacityWrapper.visible().set(show);
        MightyLog.i("UI: Show county layer: %s", show);
    }

    private void terminateWithDelay() {
        // After 1.5 s, finishes the activity and starts it again with its own intent. Transitions
        // are suppressed with (0, 0) both before and after finish, and the intent carries the
        // no-animation flag, so the restart has no visible transition.
        ThisApp.handler().postDelayed(new Runnable() {
            @Override public void run() {
                Intent intent = activity().getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity().overridePendingTransition(0, 0);
                activity().finish();
                activity().overridePendingTransition(0, 0);
                Logger.d("SafeDK-Special|SafeDK: Call> Lcom/dorsaza/radarnow/radarmap/RadarMapActivity;->startActivity(Landroid/content/Intent;)V");
                activity().startActivity(intent);
            }
        }, 1500);
    }

    public RadarMapActivity activity() {
        return mActivity;
    }

    public Scope.ScopeOfActivity<RadarMapActivity> scope() {
        return scope;
    }

    public RNMapView getMapView() {
        // Always goes through the activity, so it returns whatever map view the activity currently
        // holds.
        return activity().getMapView();
    }

    public DrawerLayout drawer() {
        return drawer;
    }

    public NavigationView navigationView() {
        return navView;
    }

    RadarStation station() {
        return activity().station();
    }

    private View findViewById(int viewId) {
        // Returns null when the id is not in the activity's layout; callers that cast the result
        // depend on the id being present.
        return activity().findViewById(viewId);
    }

    public boolean isOpacityControlsVisible() {
        return opacityControlsVisible;
    }

    public CurrentConditionsUI currentConditionsUI() {
        return mUiCurrentConditions;
    }

    public boolean onBackButtonPressed() {
        // Handles back by priority: open drawer first, then current conditions, then the opacity
        // panel. It returns true when one of them was closed and false to let the caller do the
        // default back action.
        if (drawer().isDrawerOpen(Gravity.START) || drawer().isDrawerOpen(Gravity.LEFT)) {
            MightyLog.i("UI: Back button with open drawers");
            drawer().closeDrawers();
            return true;
        }

        if (currentConditionsUI().isVisible()) {
            MightyLog.i("UI: Back button in Current conditions");
            // Closing current conditions also clears the forecast location and long-press flag
            // that the long-press on CurrentConditionsButton may have set.
            WeatherActivity.sForecastLocation = null;
            WeatherActivity.isLongPress = false;
            currentConditionsUI().setVisible(false);
            return true;
        }

        if (isOpacityControlsVisible()) {
            MightyLog.i("UI: Back button in Opacity controls");
            showOpacityControls(false);
            return true;
        }

        return false;
    }

    protected void showOpacityControls(boolean isVisible) {

        // The flag and the controller field are set before onUpdateUIControls, which reads
        // controller.isVisibleOpacityControls to work out whether a popup is open.
        opacityControlsVisible = isVisible;
        controller.isVisibleOpacityControls.set(isVisible);

        // When the panel opens, the sliders and checkboxes are reloaded from settings so they show
        // values that may have changed elsewhere.
        if (isVisible) {
            UIHelper.setProgress(activity(), R.id.map_opacity, baseOpacity.get());
            UIHelper.setProgress(activity(), R.id.overlay_opacity, radarOpacity.get());
            UIHelper.setProgress(activity(), R.id.top_opacity, topOpacity.get());
            UIHelper.setProgress(activity(), R.id.county_opacity, countyOpacity.get());
            UIHelper.setCheck(activity(), R.id.checkboxRadars, Settings.isShowRadarStations().get());
            UIHelper.setCheck(activity(), R.id.checkboxTemperatures, Settings.isShowTemperatureIndicators().get());
            updateMapThemeUI();
        }

        onUpdateUIControls();
        // Panel visibility is applied last, after the refresh, from the flag set above.
        scope().ctrl(R.id.OpacityControlsBody).visible().set(isOpacityControlsVisible());
    }

    public void updateMapThemeUI() {
        String selectedTheme = Settings.isOldMqMaps();

        // Detaching the listener before check() stops the programmatic selection from saving a
        // setting and restarting the app; it is reattached afterwards.
        getMapThemeView().setOnCheckedChangeListener(null);

        // "0" selects the system theme, "2" dark, and any other value light.
        if (selectedTheme.equals("0")) {
            getMapThemeView().check(R.id.rbtnSystem);
        } else if (selectedTheme.equals("2")) {
            getMapThemeView().check(R.id.rbtnDark);
        } else {
            getMapThemeView().check(R.id.rbtnLight);
        }

        getMapThemeView().setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Maps the checked button back to the stored value: rbtnDark gives "2", rbtnSystem
                // gives "0" and anything else gives "1". The change is saved, a toast says the app
                // will quit, and once the cache is cleared terminateWithDelay restarts the
                // activity.
                SettingsWrapperRadarNow.saveSetting("isMapDarkMode", i == R.id.rbtnDark ? "2" : i == R.id.rbtnSystem ? "0" : "1");
                UIHelper.toast(R.string.msg_will_quit, Toast.LENGTH_LONG);
                CacheManager.instance().clearCache(new Runnable() {
                    @Override public void run() {
                        terminateWithDelay();
                    }
                }, true);
            }
        });
    }

    public void showZoomingOutIsPremiumFeature(boolean show) {
        UIHelper.showAnimated(activity(), R.id.PremiumFeatureWarning, show);
    }

    /**
     * Updates all the buttons (in the main window, though not controls) according to the current map location and assigned actions.
     */
    public void onUpdateUIControls() {
        // Each checkpoint below marks the end of one refresh stage for timing.
        Timing timing = new Timing();

        final RNOverlayManager overlayManager = getMapView().getOverlayManager();
        overlayManager.updateRadarStationsVisibility();

        timing.checkpoint();

        if (DebugHelper.showZoomLevel) {
            if (levelView != null) {
                levelView.setText(String.format("Zoom: %d", getMapView().getZoomLevel()));
                UIHelper.showView(this.levelView, DebugHelper.showZoomLevel);
            }
        }
        timing.checkpoint();

        // True while the opacity panel or current conditions is showing; it suppresses the
        // hidden-controls help message.
        boolean inPopup = controller.isVisibleOpacityControls.get() || controller.isVisibleCurrentConditions.get();

        boolean isVisibleMapControls = controller.isEffectiveVisibleMapControls.get();

        updateWarningButton(isVisibleMapControls);
        timing.checkpoint();

        // Radar station
        activity().getMapView().getOverlayManager().showRadarStationBox(isVisibleMapControls);
        timing.checkpoint();

        RNMapView mapView = getMapView();
        RadarNow.core().upgradeManager().accessLevel().isPremiumOpenedToFree();
        // The minimum zoom level is fixed at 4 on every refresh.
        mapView.setMinZoomLevel(4);

        timing.checkpoint();
        // Zoom in
        UIHelper.setAlpha(activity(), R.id.ZoomInButton, getMapView().canZoomIn() ? 1.0f : 0.3f);

        // Zoom out
        UIHelper.setAlpha(activity(), R.id.ZoomOutButton, getMapView().canZoomOut() ? 1.0f : 0.3f);

        // Help message
        boolean showHiddenControlsHelp =
                !isVisibleMapControls &&
                        !inPopup &&
                        SettingsWrapperRadarNow.isShowHiddenControlsHelp();
        // Help is shown only when the map controls are hidden, no popup is open and the help
        // setting is still on.
        UIHelper.showView(activity(), R.id.HiddenControlsHelpWrapper, showHiddenControlsHelp);

        timing.checkpoint();
        RNOverlayManager rnOverlayManager = getMapView().getOverlayManager();
        // Displays the time of the current frame

        String timeText = rnOverlayManager.getCurrentFrameTitle();

        // With map controls visible, the floating indicator is hidden, the static text shows the
        // frame title and the seek bar spans the frames. Otherwise the floating indicator gets the
        // title and is positioned along its container.
        if (isVisibleMapControls) {
            UIHelper.showViewOrInvisible(currentLayerIndicator, false);
            String liveViewerText = timeText;
            UIHelper.setText(currentLayerText, liveViewerText);
            int framesCount = rnOverlayManager.getFrameCount();
            final boolean inRange = framesCount >= 1;
            UIHelper.showViewOrInvisible(navigator, inRange);

            if (inRange) {
                // The seek bar is 0-based, so with 10 frames the range is 0..9 and the progress is
                // the overlay's current frame index.
                navigator.setMax(framesCount - 1);
                int curFrameIndex = rnOverlayManager.currentFrameIndex();
                navigator.setProgress(curFrameIndex);
            } else {
                // With no frames the navigator is hidden, and its range and progress are reset to
                // 0 so no stale position remains.
                navigator.setMax(0);
                navigator.setProgress(0);
            }
        } else {
            UIHelper.setText(currentLayerIndicator, timeText);
            positionCurrentLayerIndicator(currentLayerIndicator);
        }
        timing.checkpoint();

        radarStationNoticeUI.update();
        Settings.isOldMqMaps();
        // The MapQuest attribution is shown only when the theme setting is "2".
        scope().ctrl(R.id.MapQuestAttributionWrapper).visible().set(Settings.isOldMqMaps().equals("2"));
    }

    public void updateExpirationNotice() {
        // Copies the upgrade manager's notice text and show flag into the controller, which drives
        // the notice display.
        final UpgradeManager.ExpirationNotice expirationMessage = RadarNow.core().upgradeManager().getExpirationNotice();
        controller.expirationNoticeText.set(expirationMessage.text);
        controller.isShowExpirationNotice.set(expirationMessage.isShow);
    }

    public void positionCurrentLayerIndicator(final View currentLayerIndicator) {
        // From API 16, CHANGING transitions on the container animate layout changes such as the
        // margin update below.
        if (GenericUtils.isCompatibleWithApi(16)) {
            tokenContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }
        RNOverlayManager rnOverlayManager = getMapView().getOverlayManager();
        final int frameCount = rnOverlayManager.getFrameCount();
        rnOverlayManager.getCurrentFrameTitle();
        // Frame count and index are captured now; the runnable uses these values even though the
        // widths are measured later.
        final int frameIndex = rnOverlayManager.currentFrameIndex();

        // Runs after the indicator's next layout so its new text width is measured.
        scheduleUpdateUIControlsAfterLayoutChanged(R.id.LayerIndicator, new Runnable() {
            @Override public void run() {
                int textWidth = currentLayerIndicator.getWidth();
                int containerWidth = tokenContainer.getWidth();
                // The indicator moves across the free space in proportion to the frame index. With
                // a container of 500 and text of 100, free space is 400; with 7 frames the step is
                // 66, so index 3 gives 198. The last index uses the full 400 rather than 396,
                // pinning it to the right edge despite integer rounding. With one frame it is
                // centered at 200. Nothing moves if the text is unmeasured (0) or wider than the
                // container.
                int freeSpace = containerWidth - textWidth;
                int textOffset;
                if (freeSpace > 0 && textWidth > 0) {
                    int step = frameCount > 1 ? freeSpace / (frameCount - 1) : 0;
                    int frameOffset = frameCount > 1 ? step * frameIndex : freeSpace / 2;
                    boolean shiftLeft = frameCount > 1 && frameIndex >= frameCount - 1;
                    textOffset = shiftLeft ? freeSpace : frameOffset;

                    // The existing layout params are copied so size rules are kept, and only the
                    // left margin is changed.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(currentLayerIndicator.getLayoutParams());
                    layoutParams.setMargins(textOffset, 0, 0, 0);
                    currentLayerIndicator.setLayoutParams(layoutParams);


                    // When the index moves backwards, for example when playback wraps from the
                    // last frame to the first, the indicator is hidden while it moves back left
                    // and is shown again after the next layout.
                    if (frameIndex < previousFrameIdx) {
                        UIHelper.showViewOrInvisible(currentLayerIndicator, false);
                    }
                    previousFrameIdx = frameIndex;

                    // Show it again once the new position has been laid out.

                    scheduleUpdateUIControlsAfterLayoutChanged(R.id.LayerIndicator, new Runnable() {
                        @Override public void run() {
                            if (!UIHelper.isVisible(currentLayerIndicator)) {
                                UIHelper.showViewOrInvisible(currentLayerIndicator, true);
                            }
                        }
                    });
                }
            }
        });
    }

    protected void updateWarningButton(boolean isVisibleTemperatures) {
        // The alerts flag is cleared when warnings are disabled and otherwise left as it is; the
        // argument is not used.
        if (!Warnings.isEnabled()) controller.hasAlerts.set(false);
    }

    public void onCurrentConditionsClick() {
        MightyLog.i("UI: Current conditions");
        // Toggles the current conditions panel: show() when hidden, setVisible(false) when
        // visible.
        if (!currentConditionsUI().isVisible()) {
            currentConditionsUI().show();
        } else {
            currentConditionsUI().setVisible(false);
        }
    }

    public SeekBar getBaseOpacityView() {
        // Looked up on every call instead of cached; OpacityControlsListener compares these
        // lookups with the slider it receives.
        return (SeekBar) findViewById(R.id.map_opacity);
    }

    public SeekBar getRadarOpacityView() {
        return (SeekBar) findViewById(R.id.overlay_opacity);
    }

    public SeekBar getTopOpacityView() {
        return (SeekBar) findViewById(R.id.top_opacity);
    }

    public SeekBar getCountyOpacityView() {
        return (SeekBar) findViewById(R.id.county_opacity);
    }

    public RadioGroup getMapThemeView() {
        return (RadioGroup) findViewById(R.id.rgrpMapTheme);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // On a configuration change the floating indicator is hidden, and after the map's next
        // layout the null runnable falls back to a full onUpdateUIControls pass; the landscape
        // flag is then updated in the controller.
        UIHelper.showViewOrInvisible(activity(), R.id.LayerIndicator, false);
        scheduleUpdateUIControlsAfterLayoutChanged(R.id.map, null);
        controller.isLandscape.set(UIHelper.isLandscape());
    }

    private void scheduleUpdateUIControlsAfterLayoutChanged(int viewId, final Runnable afterRun) {
        // If the view is not in the layout, nothing is scheduled.
        final View view = activity().findViewById(viewId);
        if (view == null) return;
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // The listener removes itself before running, so it fires only once per
                // scheduling, even though global layout events repeat.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (afterRun != null) afterRun.run(); else onUpdateUIControls();
            }
        });
    }

    /**
     * Dispatches by slider identity: base, radar and top each have their own branch, and any other
     * slider is treated as the county slider. A base change writes both the current opacity and
     * the day or night slot chosen by the toggle, and every change posts a map redraw.
     */
    class OpacityControlsListener implements SeekBar.OnSeekBarChangeListener {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar == getBaseOpacityView()) {
                baseOpacity.set(progress);
                (isDaySelected() ? baseOpacityDay : baseOpacityNight).set(progress);
            } else if (seekBar == getRadarOpacityView()) {
                radarOpacity.set(progress);
            } else if (seekBar == getTopOpacityView()) {
                topOpacity.set(progress);
            } else {
                countyOpacity.set(progress);
            }
            getMapView().postInvalidate();
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
