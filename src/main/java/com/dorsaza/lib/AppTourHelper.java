/*
 * Walks the user through the radar map screen one highlighted control at a time, using
 * TapTargetView overlays. showAppTourPrompt offers the tour; if the user accepts, startAppTour
 * fills the shared static targets list and showIntroItem displays step 0. Each click then passes
 * through handleStepClick and proceedToNextStep to show the next index. Some steps first drive the
 * activity: one opens current conditions and polls until it is visible, another opens the drawer
 * and appends four drawer-item targets. A run ends in completeTour or handleTourFailureOrCancel,
 * which both close an open drawer, mark the tour viewed and post a message, and several steps cast
 * the activity to RadarMapActivity, so it must be one.
 */
package com.dorsaza.lib;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for showing the interactive app tour walkthrough
 */
public class AppTourHelper {

    /**
     * Polling for the current conditions panel checks every 2000 ms and retries while attempts <
     * 5, starting from 0, so it makes six checks over about 12 seconds before giving up through
     * the failure path.
     */
    private static final int UI_WAIT_DELAY_MS = 2000;
    private static final int MAX_UI_WAIT_ATTEMPTS = 5;

    /**
     * Tap radii passed to targetRadius: 34 for the zoom, precipitation and forecast steps, 30 for
     * the other map steps, and 28 for the drawer items.
     */
    private static final int DEFAULT_TARGET_RADIUS = 30;
    private static final int LARGE_TARGET_RADIUS = 34;
    private static final int SMALL_TARGET_RADIUS = 28;

    /**
     * Styling shared by every target; the landscape sizes 22 and 14 replace the title and
     * description sizes 26 and 16 when UIHelper reports landscape at the moment a target is built.
     */
    private static final float OUTER_CIRCLE_ALPHA = 0.85f;
    private static final int TITLE_TEXT_SIZE = 26;
    private static final int TITLE_TEXT_SIZE_LANDSCAPE = 22;
    private static final int DESCRIPTION_TEXT_SIZE = 16;
    private static final int DESCRIPTION_TEXT_SIZE_LANDSCAPE = 14;
    private static final float DESCRIPTION_TEXT_ALPHA = 0.9f;

    // Step definitions
    private static final int SLIDE_INTRO = 0;
    /**
     * Step ids double as positions in targets: loadTargets adds 0 to 12 in this order and
     * addNavigationItems appends 13 to 16. handleStepClick compares the list index against these
     * constants, so reordering the adds changes which step triggers a special action.
     */
    private static final int SLIDE_SEARCH = 1;
    private static final int SLIDE_ZOOM_IN = 2;
    private static final int SLIDE_ZOOM_IN_2 = 3;
    private static final int SLIDE_ZOOM_OUT = 4;
    private static final int SLIDE_ZOOM_OUT_2 = 5;
    private static final int SLIDE_PRECIPITATION = 6;
    private static final int SLIDE_FIND_ME = 7;
    private static final int SLIDE_CURRENT_CONDITIONS = 8;
    private static final int SLIDE_CURRENT_CONDITIONS_2 = 9;
    private static final int SLIDE_WEATHER_DETAILS = 10;
    private static final int SLIDE_FORECAST = 11;
    private static final int SLIDE_NAVIGATION_HAMBURGER = 12;
    private static final int SLIDE_NAVIGATION_OPACITY = 13;
    private static final int SLIDE_NAVIGATION_SYSTEM_STATUS = 14;
    private static final int SLIDE_NAVIGATION_HELP = 15;
    private static final int SLIDE_NAVIGATION_CONTACT = 16;

    // Circle colors
    private static final int CIRCLE_RED = R.color.app_tour_circle_location;
    private static final int CIRCLE_BLUE = R.color.app_tour_circle_navigation;
    private static final int CIRCLE_INTRO = R.color.app_tour_circle_intro;
    private static final int CIRCLE_ZOOM = R.color.app_tour_circle_zoom;
    private static final int CIRCLE_WEATHER = R.color.app_tour_circle_weather;

    /**
     * Overlay returned by the most recent showIntroItem call; cancelTour dismisses it once a
     * TapTargetView is found in the window.
     */
    static TapTargetView appTourView;
    /**
     * Ordered tour steps read by every tour method; loadTargets rebuilds it at each start, and it
     * grows by four entries after the hamburger step.
     */
    private static final List<TapTarget> targets = new ArrayList<>();

    /**
     * Builds a target anchored on a view and appends it. Both overloads apply identical styling,
     * and landscape is read once per call, so rotating after the targets are loaded keeps the old
     * text sizes.
     */
    private static void addTarget(
            View view,
            String title,
            String desc,
            int id,
            int circleColorRes,
            int targetColorRes, int tapRadius) {
        boolean isLandscape = UIHelper.isLandscape();

        targets.add(TapTarget.forView(view, title, desc)
                .id(id)
                .outerCircleColor(circleColorRes)
                .outerCircleAlpha(OUTER_CIRCLE_ALPHA)
                .targetCircleColor(targetColorRes)
                .titleTextSize(isLandscape ? TITLE_TEXT_SIZE_LANDSCAPE : TITLE_TEXT_SIZE)
                .titleTypeface(Typeface.DEFAULT_BOLD)
                .titleTextColor(R.color.app_tour_title_text)
                .descriptionTextSize(isLandscape ? DESCRIPTION_TEXT_SIZE_LANDSCAPE : DESCRIPTION_TEXT_SIZE)
                .descriptionTypeface(Typeface.DEFAULT)
                .descriptionTextColor(R.color.app_tour_description_text)
                .descriptionTextAlpha(DESCRIPTION_TEXT_ALPHA)
                .dimColor(R.color.app_tour_background_dim)
                .drawShadow(true)
                .cancelable(true)
                .tintTarget(false)
                .transparentTarget(true)
                .targetRadius(tapRadius));
    }

    /**
     * Same as the view overload but anchored on fixed bounds; it is used for the centred intro
     * point and for drawer items located by getNavigationMenuItemViewBounds.
     */
    private static void addTarget(
            Rect rect,
            String title,
            String desc,
            int id,
            int circleColorRes,
            int targetColorRes, int tapRadius) {
        boolean isLandscape = UIHelper.isLandscape();

        targets.add(TapTarget.forBounds(rect, title, desc)
                .id(id)
                .outerCircleColor(circleColorRes)
                .outerCircleAlpha(OUTER_CIRCLE_ALPHA)
                .targetCircleColor(targetColorRes)
                .titleTextSize(isLandscape ? TITLE_TEXT_SIZE_LANDSCAPE : TITLE_TEXT_SIZE)
                .titleTypeface(Typeface.DEFAULT_BOLD)
                .titleTextColor(R.color.app_tour_title_text)
                .descriptionTextSize(isLandscape ? DESCRIPTION_TEXT_SIZE_LANDSCAPE : DESCRIPTION_TEXT_SIZE)
                .descriptionTypeface(Typeface.DEFAULT)
                .descriptionTextColor(R.color.app_tour_description_text)
                .descriptionTextAlpha(DESCRIPTION_TEXT_ALPHA)
                .dimColor(R.color.app_tour_background_dim)
                .drawShadow(true)
                .cancelable(true)
                .tintTarget(false)
                .transparentTarget(true)
                .targetRadius(tapRadius));
    }

    private static void clearTargets() {
        targets.clear();

    }

    /**
     * Builds the list of tour targets shown on the main map screen
     */
    private static void loadTargets(AppCompatActivity mActivity) {

        // Clearing first stops a restarted tour from stacking a second copy of the steps, which
        // keeps indices aligned with the SLIDE_ constants. The intro step below uses a zero-size
        // Rect at the decor view's centre, for example (540,960,540,960) on a 1080x1920 window, so
        // no control is highlighted.
        clearTargets();

        // App Intro
        addTarget(
                new Rect(mActivity.getWindow().getDecorView().getWidth() / 2, mActivity.getWindow().getDecorView().getHeight() / 2, mActivity.getWindow().getDecorView().getWidth() / 2, mActivity.getWindow().getDecorView().getHeight() / 2),
                mActivity.getString(R.string.app_tour_intro_title),
                mActivity.getString(R.string.app_tour_intro_desc),
                SLIDE_INTRO,
                CIRCLE_INTRO,
                R.color.app_tour_target_primary, DEFAULT_TARGET_RADIUS);

        // Search
        addTarget(
                mActivity.findViewById(R.id.imgSearch),
                mActivity.getString(R.string.app_tour_search_title),
                mActivity.getString(R.string.app_tour_search_desc),
                SLIDE_SEARCH, R.color.app_tour_circle_search, R.color.app_tour_target_primary, DEFAULT_TARGET_RADIUS);

        // Zoom in
        addTarget(
                mActivity.findViewById(R.id.ZoomInButton),
                mActivity.getString(R.string.app_tour_zoom_in_title),
                mActivity.getString(R.string.app_tour_zoom_in_desc),
                SLIDE_ZOOM_IN,
                CIRCLE_ZOOM, R.color.app_tour_target_primary, LARGE_TARGET_RADIUS);

        // Zoom in (long press)
        addTarget(
                mActivity.findViewById(R.id.ZoomInButton),
                mActivity.getString(R.string.app_tour_zoom_in_title2),
                mActivity.getString(R.string.app_tour_zoom_in_desc2),
                SLIDE_ZOOM_IN_2,
                R.color.app_tour_circle_zoom_long_press, R.color.app_tour_target_primary, LARGE_TARGET_RADIUS);

        // Zoom out
        addTarget(
                mActivity.findViewById(R.id.ZoomOutButton),
                mActivity.getString(R.string.app_tour_zoom_out_title),
                mActivity.getString(R.string.app_tour_zoom_out_desc),
                SLIDE_ZOOM_OUT,
                CIRCLE_ZOOM, R.color.app_tour_target_primary,LARGE_TARGET_RADIUS);

        // Zoom out (long press)
        addTarget(
                mActivity.findViewById(R.id.ZoomOutButton),
                mActivity.getString(R.string.app_tour_zoom_out_title2),
                mActivity.getString(R.string.app_tour_zoom_out_desc2),
                SLIDE_ZOOM_OUT_2,
                R.color.app_tour_circle_zoom_long_press, R.color.app_tour_target_primary, LARGE_TARGET_RADIUS);

        // Precipitation layer
        addTarget(
                mActivity.findViewById(R.id.CompositeLayerButton),
                mActivity.getString(R.string.app_tour_precipitation_title),
                mActivity.getString(R.string.app_tour_precipitation_desc),
                SLIDE_PRECIPITATION,
                R.color.app_tour_circle_zoom_long_press, R.color.app_tour_target_primary, LARGE_TARGET_RADIUS);

        // Find me
        addTarget(
                mActivity.findViewById(R.id.FindMeButton),
                mActivity.getString(R.string.app_tour_find_me_title),
                mActivity.getString(R.string.app_tour_find_me_desc),
                SLIDE_FIND_ME,
                CIRCLE_RED,
                R.color.app_tour_target_primary, DEFAULT_TARGET_RADIUS);

        // Current conditions
        addTarget(
                mActivity.findViewById(R.id.CurrentConditionsButton),
                mActivity.getString(R.string.app_tour_current_conditions_title),
                mActivity.getString(R.string.app_tour_current_conditions_desc),
                SLIDE_CURRENT_CONDITIONS,
                CIRCLE_WEATHER, R.color.app_tour_target_accent, DEFAULT_TARGET_RADIUS);

        // Current conditions, second step
        addTarget(
                mActivity.findViewById(R.id.CurrentConditionsButton),
                mActivity.getString(R.string.app_tour_current_conditions_title2),
                mActivity.getString(R.string.app_tour_current_conditions_desc2),
                SLIDE_CURRENT_CONDITIONS_2,
                R.color.app_tour_circle_weather_long_press, R.color.app_tour_target_accent, DEFAULT_TARGET_RADIUS);

        // Weather details
        addTarget(
                mActivity.findViewById(R.id.moreButton),
                mActivity.getString(R.string.app_tour_weather_details_title),
                mActivity.getString(R.string.app_tour_weather_details_desc),
                SLIDE_WEATHER_DETAILS,
                R.color.app_tour_circle_weather_details, R.color.app_tour_target_accent, DEFAULT_TARGET_RADIUS);

        // Forecast
        addTarget(
                mActivity.findViewById(R.id.btnForecast),
                mActivity.getString(R.string.app_tour_weather_forecast_title),
                mActivity.getString(R.string.app_tour_weather_forecast_desc),
                SLIDE_FORECAST,
                R.color.app_tour_circle_forecast, R.color.app_tour_target_primary, LARGE_TARGET_RADIUS);

        // Navigation
        addTarget(
                mActivity.findViewById(R.id.HamburgerButton),
                mActivity.getString(R.string.app_tour_hamburger_menu_title),
                mActivity.getString(R.string.app_tour_hamburger_menu_desc),
                SLIDE_NAVIGATION_HAMBURGER,
                CIRCLE_BLUE, R.color.app_tour_target_primary, DEFAULT_TARGET_RADIUS);

    }

    /**
     * Returns screen bounds for a drawer menu item, or an empty Rect if the view is absent. The
     * box keeps the view's top and height but takes only a fifth of its width from the left edge;
     * for example, 300x48 at (0,400) gives (0,400,60,448).
     */
    private static Rect getNavigationMenuItemViewBounds(AppCompatActivity mActivity, int viewResourceId) {
        View view = mActivity.findViewById(viewResourceId);
        if (view == null) {
            return new Rect();
        }

        // Get the view's position and dimensions
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        // The drawer width is used only by the off-screen correction below.
        int menuWidth = ((RadarMapActivity) mActivity).ui().navigationView().getWidth();

        int adjustedX = location[0];
        // View is still off screen (drawer sliding in): place it at the drawer's right edge
        if (adjustedX < 0) {
            // Example: an item at x -250 that is 300 wide, in a drawer 320 wide, gives max(0, 20)
            // = 20. The max keeps an item wider than the drawer from getting a negative x.
            adjustedX = Math.max(0, menuWidth - viewWidth);
        }
        int adjustedY = location[1];

        Rect rect = new Rect(adjustedX, adjustedY,
                adjustedX + viewWidth / 5, adjustedY + viewHeight);
        return rect;
    }

    /**
     * Check if a tap target is currently showing
     */
    public static boolean isTapTargetShowing(AppCompatActivity mActivity) {
        // Without an activity there is no window to search, so no overlay counts as showing.
        if (mActivity == null) {
            return false;
        }
        // Searches the whole window tree, so an overlay shown by any code, not only this class,
        // counts as showing.
        return findTapTargetView(mActivity.getWindow().getDecorView().getRootView());
    }

    /**
     * Recursively search through the view hierarchy for TapTargetView instances
     */
    private static boolean findTapTargetView(View view) {
        // Depth-first search that returns on the first match; a leaf that is not a TapTargetView
        // yields false.
        if (view instanceof TapTargetView) {
            return true;
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                if (findTapTargetView(viewGroup.getChildAt(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds and shows the welcome dialog with an accept listener and a decline listener, each of
     * which logs its analytics event first.
     */
    public static void showAppTourPrompt(AppCompatActivity mActivity) {
        AppTourWelcomeDialog dialog = new AppTourWelcomeDialog(mActivity,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // User accepted the tour
                        AnalyticsHelper.trackAppTourPromptAccepted();
                        // The viewed flag stays false while the tour runs; completeTour and
                        // handleTourFailureOrCancel set it to true when the tour ends.
                        SettingsWrapperRadarNow.setAppTourViewed(false);
                        startAppTour(mActivity);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // User declined the tour
                        AnalyticsHelper.trackAppTourPromptDeclined();
                        MightyLog.d("app tour - not now");
                        // Declining counts as viewed, and the dismissal message appears at once.
                        SettingsWrapperRadarNow.setAppTourViewed(true);
                        UIHelper.showMessage(mActivity, Rx.string(R.string.app_tour_dismissed), Rx.about().appName(), null);
                    }
                });

        dialog.show();
    }

    /**
     * Does nothing unless a TapTargetView is in the window. Otherwise it dismisses the last step
     * shown, passing false, and runs the same path as a user cancel: it logs the cancel event and
     * marks the tour viewed.
     */
    public static void cancelTour(AppCompatActivity mActivity) {

        if (isTapTargetShowing(mActivity)) {
            appTourView.dismiss(false);
            handleTourFailureOrCancel(mActivity);
        }

    }

    /**
     * Targets must be loaded before showIntroItem(0), which returns early on an empty list. The
     * intro point uses the decor view's size at this moment.
     */
    private static void startAppTour(AppCompatActivity mActivity) {
        loadTargets(mActivity);


        ((RadarMapActivity) mActivity).showAds();
        ((RadarMapActivity) mActivity).onFullViewClick(null);
        showIntroItem(0, mActivity);
    }

    /**
     * Shows the tour target at the given index; clicks advance the tour
     */
    private static void showIntroItem(final int index, final AppCompatActivity mActivity) {
        // An empty list means loadTargets has not run. A negative index is refused, not clamped.
        if (mActivity == null || targets.isEmpty() || index < 0) {
            MightyLog.e("app tour Invalid parameters for showIntroItem");
            return;
        }

        // An index past the last target finishes the tour normally rather than failing.
        if (index >= targets.size()) {
            completeTour(mActivity);
            return;
        }

        MightyLog.d("app tour showing step %d", index);

        // Keeps the returned overlay so cancelTour can dismiss it. Each listener captures this
        // index, which is how handleStepClick knows which step was tapped.
        appTourView = TapTargetView.showFor(mActivity, targets.get(index),
                new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        MightyLog.d("app tour step %d clicked", index);
                        handleStepClick(index, mActivity);
                    }

                    @Override
                    public void onOuterCircleClick(TapTargetView view) {
                        super.onOuterCircleClick(view);
                        MightyLog.d("app tour onOuterCircleClicked ");
                        // A tap in the outer circle advances exactly like a tap on the target.
                        onTargetClick(view);
                        return;
                    }

                    @Override
                    public void onTargetCancel(TapTargetView view) {
                        super.onTargetCancel(view);
                        MightyLog.d("app tour onTargetCancel ");
                        // A cancel at any step ends the whole tour; there is no skipping to the
                        // next step.
                        handleTourFailureOrCancel(mActivity);
                    }
                });
    }

    /**
     * Manage special click behaviors, e.g. opening the current conditions UI or the drawer
     */
    private static void handleStepClick(int index, AppCompatActivity mActivity) {
        // Steps 9, 11 and 12 act on the activity before moving on, and every other step advances
        // at once. Step 9 opens current conditions and waits for it, so step 10 is shown only
        // after the panel reports visible.
        if (index == SLIDE_CURRENT_CONDITIONS_2) {
            ((RadarMapActivity) mActivity).onCurrentConditionsClick(null);
            waitForCurrentConditionsUI(index, mActivity, 0);
        } else if (index == SLIDE_FORECAST) {
            ((RadarMapActivity) mActivity).onCloseCurrentConditionsClick(null);
            // Step 11 closes the current conditions panel that was opened at step 9 before step 12
            // highlights the hamburger button.
            MightyLog.d("app tour step %d completed", index);
            proceedToNextStep(index, mActivity);
        } else if (index == SLIDE_NAVIGATION_HAMBURGER) {
            ((RadarMapActivity) mActivity).ui().openDrawer();
            // The 200 ms delay gives the drawer time to open before the drawer items are measured.
            // An item measured while still off screen has a negative x, which
            // getNavigationMenuItemViewBounds corrects.
            ThisApp.handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MightyLog.d("app tour step %d completed", index);
                    // Appending before proceedToNextStep is what lets index 12 advance to 13
                    // instead of completing, because the list grows from 13 to 17 entries.
                    addNavigationItems(mActivity);
                    proceedToNextStep(index, mActivity);
                }
            }, 200);
        } else {
            MightyLog.d("app tour step %d completed", index);
            proceedToNextStep(index, mActivity);
        }
    }

    /**
     * Appends the four drawer steps 13 to 16 in order. An item missing from the layout gets an
     * empty Rect but is still added, so step numbering does not shift.
     */
    private static void addNavigationItems(AppCompatActivity mActivity) {
        addTarget(
                getNavigationMenuItemViewBounds(mActivity, R.id.MenuItemOpacity),
                mActivity.getString(R.string.app_tour_opacity_title),
                mActivity.getString(R.string.app_tour_opacity_desc),
                SLIDE_NAVIGATION_OPACITY, R.color.app_tour_circle_nav_opacity, R.color.app_tour_target_primary, SMALL_TARGET_RADIUS);

        // System status
        addTarget(
                getNavigationMenuItemViewBounds(mActivity, R.id.MenuItemSystemStatus),
                mActivity.getString(R.string.app_tour_system_status_title),
                mActivity.getString(R.string.app_tour_system_status_desc),
                SLIDE_NAVIGATION_SYSTEM_STATUS, R.color.app_tour_circle_nav_system, R.color.app_tour_target_primary, SMALL_TARGET_RADIUS);

        // Help
        addTarget(
                getNavigationMenuItemViewBounds(mActivity, R.id.MenuItemHelp),
                mActivity.getString(R.string.app_tour_help_title),
                mActivity.getString(R.string.app_tour_help_desc),
                SLIDE_NAVIGATION_HELP, R.color.app_tour_circle_nav_help, R.color.app_tour_target_primary, SMALL_TARGET_RADIUS);

        // Contact Us
        addTarget(getNavigationMenuItemViewBounds(mActivity, R.id.MenuItemContactUs),
                mActivity.getString(R.string.app_tour_contact_title),
                mActivity.getString(R.string.app_tour_contact_desc),
                SLIDE_NAVIGATION_CONTACT, R.color.app_tour_circle_nav_contact, R.color.app_tour_target_primary, SMALL_TARGET_RADIUS);
    }

    /**
     * Wait for the current conditions UI to appear
     */
    private static void waitForCurrentConditionsUI(final int index, final AppCompatActivity mActivity, final int attempts) {
        // Each call schedules one check on the app handler after UI_WAIT_DELAY_MS. A miss
        // reschedules with attempts + 1, and a check that still fails at attempts 5 ends the tour
        // through the failure path.
        ThisApp.handler().postDelayed(() -> {
            if (((RadarMapActivity) mActivity).ui().currentConditionsUI().isVisible()) {
                proceedToNextStep(index, mActivity);
            } else if (attempts < MAX_UI_WAIT_ATTEMPTS) {
                waitForCurrentConditionsUI(index, mActivity, attempts + 1);
            } else {
                handleTourFailureOrCancel(mActivity);
            }
        }, UI_WAIT_DELAY_MS);
    }

    /**
     * Proceed to next step or complete tour
     */
    private static void proceedToNextStep(int index, AppCompatActivity mActivity) {
        // Example: with 13 targets, index 11 shows 12. Index 12 would complete the tour unless
        // addNavigationItems has already grown the list to 17.
        if (index < targets.size() - 1) {
            showIntroItem(index + 1, mActivity);
        } else {
            completeTour(mActivity);
        }
    }

    /**
     * Complete the tour successfully
     */
    private static void completeTour(AppCompatActivity mActivity) {
        // Closes an open drawer, marks the tour viewed and shows the thanks message through
        // runOnUiThread. runOnUiThread runs the code immediately when the caller is already on the
        // UI thread.
        MightyLog.d("app tour finished");
        AnalyticsHelper.trackAppTourCompleted();
        if (((RadarMapActivity) mActivity).ui().drawer().isOpen()) {
            ((RadarMapActivity) mActivity).ui().closeDrawer();
        }
        SettingsWrapperRadarNow.setAppTourViewed(true);
        mActivity.runOnUiThread(() -> {
            UIHelper.showMessage(mActivity, Rx.string(R.string.app_tour_thanks), Rx.about().appName(), null);
            ((RadarMapActivity) mActivity).showAds();
        });
        ((RadarMapActivity) mActivity).showAds();
    }

    /**
     * Handle tour failure or cancellation
     */
    public static void handleTourFailureOrCancel(AppCompatActivity mActivity) {
        // Shared by user cancels, cancelTour and the current conditions timeout. Like
        // completeTour, it closes the drawer and sets the viewed flag, but it logs the cancel
        // event and shows the cancelled message instead.
        MightyLog.d("app tour: User cancelled tour or  Current conditions UI did not appear after multiple attempts");
        AnalyticsHelper.trackAppTourCancelled();
        if (((RadarMapActivity) mActivity).ui().drawer().isOpen()) {
            ((RadarMapActivity) mActivity).ui().closeDrawer();
        }
        SettingsWrapperRadarNow.setAppTourViewed(true);
        mActivity.runOnUiThread(() -> {
            UIHelper.showMessage(mActivity, Rx.string(R.string.app_tour_cancelled), Rx.about().appName(), null);
            ((RadarMapActivity) mActivity).showAds();
        });
    }
}
