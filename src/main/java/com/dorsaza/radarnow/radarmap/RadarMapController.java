/*
 * Binds observable properties to the views of the radar map screen, so callers change UI state by
 * setting properties instead of touching views. The constructor subscribes each listener to the
 * properties it depends on. Two derived properties, isEffectiveVisibleMapControls and
 * isEffectiveShowAdBanner, are recomputed from several inputs, and their own changes drive further
 * listeners. Most listeners look views up by id through the activity scope. onResume starts the
 * network receiver that writes isNetworkConnected and refreshes the alert state; onPause stops the
 * receiver, once per resume.
 */
package com.dorsaza.radarnow.radarmap;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.properties.Properties.BooleanProperty;
import com.fentavik.lib.properties.Properties.IntegerProperty;
import com.fentavik.lib.properties.Property.OnChangedProperty;
import com.fentavik.lib.properties.StringProperty;
import com.fentavik.lib.ui.Scope;
import com.fentavik.lib.ui.Scope.ScopeOfActivity;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.alerts.Warnings;
import com.dorsaza.radarnow.api.networking.NetworkConnectedReceiver;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.model.RadarStation;
import com.dorsaza.radarnow.overlays.RNMapView;
import com.dorsaza.radarnow.util.appcontext.App;

/**
 * Acts as a container for a dedicated map view UI elements, performs map model bindings.
 *
 * @see com.dorsaza.radarnow.radarmap.RadarMapActivity
 */
public class RadarMapController
{
    public final BooleanProperty isShowMapControlsSetting = new BooleanProperty();
    public final BooleanProperty isVisibleOpacityControls = new BooleanProperty();
    public final BooleanProperty isVisibleCurrentConditions = new BooleanProperty();
    /**
     * Derived value, written only by onUpdateVisibleMapControls. The alert, product, clutter,
     * composite and banner listeners all subscribe to it, so a change to any of its three inputs
     * reaches them through this one property.
     */
    protected final BooleanProperty isEffectiveVisibleMapControls = new BooleanProperty();
    public final BooleanProperty isVisibleRadarStationsSetting = new BooleanProperty();
    public final BooleanProperty isLooping = new BooleanProperty();

    public final BooleanProperty hasAlerts = new BooleanProperty();
    public final IntegerProperty topAlertColor = new IntegerProperty();
    public final BooleanProperty hasProductSelector = new BooleanProperty();
    public final BooleanProperty canRejectClutter = new BooleanProperty();
    public final BooleanProperty isRejectClutter = new BooleanProperty();

    public final BooleanProperty isFullView = new BooleanProperty();

    public final BooleanProperty isShowExpirationNotice = new BooleanProperty();
    public final StringProperty expirationNoticeText = new StringProperty();

    public final BooleanProperty isShowLocalViewNotice = new BooleanProperty();
    public final StringProperty localViewNoticeText = new StringProperty();

    public final BooleanProperty isLandscape = new BooleanProperty();
    public final BooleanProperty isVisibleBannersSetting = new BooleanProperty();
    protected final BooleanProperty isBannerAvailable = new BooleanProperty();
    /**
     * Derived by onUpdateAdMobBannerVisibility and applied to the ad container by
     * onEffectiveAdMobBannerVisibilityChanged.
     */
    protected final BooleanProperty isEffectiveShowAdBanner = new BooleanProperty();

    public final StringProperty activityTitle = new StringProperty();

    public final BooleanProperty isDriverMode = new BooleanProperty();

    /**
     * Written by the NetworkConnectedReceiver created below; a false value shows the network
     * status wrapper.
     */
    protected BooleanProperty isNetworkConnected = new BooleanProperty();
    private RNMapView mMapView;
    /**
     * The receiver is handed the property so its connectivity changes flow into it; it is started
     * in onResume and stopped in onPause.
     */
    private NetworkConnectedReceiver mNetworkConnectedReceiver = new NetworkConnectedReceiver(isNetworkConnected);
    /**
     * True between onResume and the next onPause, so onPause stops the receiver only once per
     * resume.
     */
    protected boolean mIsResumed = false;
    private final Scope.ScopeOfActivity<RadarMapActivity> mScope;
    private final OnChangedProperty<Boolean> onNetworkStatusChanged = new OnChangedProperty<Boolean>()
    {

        @Override
        public void onNewValue(Boolean newValue)
        {
            // The status wrapper appears while disconnected, so its visibility is the inverse of
            // the connection flag.
            mScope.ctrl(R.id.NetworkStatusWrapper).visible().set(!newValue);
        }
    };
    protected OnChangedProperty<Boolean> onUpdateVisibleMapControls = new OnChangedProperty<Boolean>()
    {

        @Override
        public void onNewValue(Boolean newValue)
        {
            // Ignores newValue and recomputes from all three inputs, since any one of them may
            // have triggered it; with the setting on but opacity controls open, for example, the
            // result is false and the controls hide.
            boolean newEffectiveVisibility = isShowMapControlsSetting.get() && !isVisibleOpacityControls.get() && !isVisibleCurrentConditions.get();
            isEffectiveVisibleMapControls.set(newEffectiveVisibility);
        }
    };
    /**
     * Shows or hides the map controls group together; the layer indicator is shown
     * only while the controls are hidden.
     */
    protected OnChangedProperty<Boolean> onMapControlsVisibilityChanged = new OnChangedProperty<Boolean>()
    {

        @Override
        public void onNewValue(Boolean showMapControls)
        {
            mScope.ctrl(R.id.TitleWrapper).visible().set(showMapControls);
            mScope.ctrl(R.id.LayerIndicatorWrapper).visible().set(!showMapControls);

            mScope.ctrl(R.id.LayerControlsWrapper).visible().set(showMapControls);

            mScope.ctrl(R.id.ZoomInButton).visible().set(showMapControls);
            mScope.ctrl(R.id.ZoomOutButton).visible().set(showMapControls);
            mScope.ctrl(R.id.FindMeButton).visible().set(showMapControls);
            mScope.ctrl(R.id.CurrentConditionsButton).visible().set(showMapControls);
        }
    };

    protected OnChangedProperty<Boolean> onVisibleRadarStationsSettingChanged = new OnChangedProperty<Boolean>()
    {

        @Override
        public void onNewValue(Boolean visibleRadarStationsSetting)
        {
            // Goes through mapView(), which fetches and caches the activity's map view on first
            // use.
            mapView().getOverlayManager().showRadarStations(isVisibleRadarStationsSetting.get());
        }
    };
    protected OnChangedProperty<Boolean> onLoopingStateChanged = new OnChangedProperty<Boolean>()
    {

        @Override
        public void onNewValue(Boolean isLooping)
        {
            // Exactly one of pause and play is shown: pause while looping, play while stopped.
            mScope.ctrl(R.id.ButtonPause).visible().set(isLooping);
            mScope.ctrl(R.id.ButtonPlay).visible().set(!isLooping);
        }
    };
    protected OnChangedProperty<Boolean> onUpdateAlertButtonVisibility = new OnChangedProperty<Boolean>()
    {

        @Override
        public void onNewValue(Boolean newValue)
        {
            // Subscribed to both inputs and recomputed from both; the button shows only when map
            // controls are effectively visible and hasAlerts, set by onUpdateAlertButton from the
            // warning count, is true.
            boolean visible = isEffectiveVisibleMapControls.get() && hasAlerts.get();
            UIHelper.showViewOrInvisible(mScope.ctrl(R.id.AlertsButton1).view(), visible);
            MightyLog.i("Alerts: Show button: %s", visible);
        }
    };
    protected OnChangedProperty<Integer> onUpdateAlertButtonColor = new OnChangedProperty<Integer>()
    {

        @Override
        public void onNewValue(Integer newColor)
        {
            final View view = mScope.ctrl(R.id.AlertsButton1).view();
            // The tint is applied only when the view is a FloatingActionButton; otherwise the
            // color change is skipped without error.
            if (view != null && view instanceof FloatingActionButton)
            {
                ((FloatingActionButton) view).setBackgroundTintList(ColorStateList.valueOf(newColor));
                MightyLog.i("Alerts: Button color: %s", newColor);
            }
        }
    };
    protected OnChangedProperty<Boolean> onUpdateProductButtonVisibility = new OnChangedProperty<Boolean>()
    {

        @Override
        public void onNewValue(Boolean newValue)
        {
            boolean visible = isEffectiveVisibleMapControls.get() && hasProductSelector.get();
            visible = false;
            mScope.ctrl(R.id.ProductButton).visible().set(visible);
        }
    };
    protected OnChangedProperty<Boolean> onUpdateClutterRejectionButtonVisibility = new OnChangedProperty<Boolean>()
    {

        @Override
        public void onNewValue(Boolean newValue)
        {
            // Also subscribed to isRejectClutter, so toggling rejection reruns this visibility
            // step and re-tints the button.
            boolean visible = isEffectiveVisibleMapControls.get() && canRejectClutter.get();
            final Scope.Control control = mScope.ctrl(R.id.ClutterRejectionButton);
            control.visible().set(visible);

            RadarStation station = mScope.activity().station();
            // For a Canadian station the button is hidden whatever was computed above; for a null
            // or other station showClutterIcon reapplies the same rule. With controls visible,
            // canRejectClutter true and isCanada true, the button ends hidden.
            if (station != null && station.isCanada)
            {
                hideClutterIcon();
            }
            else
            {
                showClutterIcon();
            }

            // The tint shows the rejection state, the on color while isRejectClutter is true and
            // the off color otherwise; the cast requires the control's view to be a
            // FloatingActionButton.
            final int clutterRejectIconColor = isRejectClutter.get() ? rejectionColorOn : rejectionColorOff;
            ((FloatingActionButton) control.view()).setBackgroundTintList(ColorStateList.valueOf(clutterRejectIconColor));
        }
    };

    protected OnChangedProperty<Boolean> onUpdateCompositeLayerButtonVisibility = new OnChangedProperty<Boolean>()
    {

        @Override
        public void onNewValue(Boolean newValue)
        {
            boolean visible = isEffectiveVisibleMapControls.get() && isFullView.get();
            // The legend shows only when the composite button is visible and the map view's
            // precipitation layer is visible; either one false hides it.
            mScope.ctrl(R.id.precipitationTypeLegend).visible().set(!visible || !mapView().isPrecipitationLayerVisible ? false : true);
            mScope.ctrl(R.id.CompositeLayerButton).visible().set(visible);
        }
    };

    /**
     * Resolved once from app resources during construction; read by the clutter listener when it
     * tints the button.
     */
    final int rejectionColorOff = App.context().getResources().getColor(R.color.backgound_clutter_rejection_off);
    final int rejectionColorOn = App.context().getResources().getColor(R.color.backgound_clutter_rejection_on);

    protected OnChangedProperty<Boolean> onExpirationStateChanged = new OnChangedProperty<Boolean>()
    {

        @Override
        public void onNewValue(Boolean showNotice)
        {
            mScope.ctrl(R.id.ExpirationNoticeWrapper).visible().set(showNotice);
        }
    };
    protected OnChangedProperty<String> onExpirationNoticeTextChanged = new OnChangedProperty<String>()
    {

        @Override
        public void onNewValue(String text)
        {
            mScope.ctrl(R.id.ExpirationNoticeText).text().set(text);
        }
    };
    protected OnChangedProperty<Boolean> onLocalViewNoticeVisibilityChanged = new OnChangedProperty<Boolean>()
    {

        @Override
        public void onNewValue(Boolean showNotice)
        {
            mScope.ctrl(R.id.LocalViewNoticeWrapper).visible().set(showNotice);
        }
    };
    protected OnChangedProperty<String> onLocalViewNoticeTextChanged = new OnChangedProperty<String>()
    {

        @Override
        public void onNewValue(String text)
        {
            mScope.ctrl(R.id.LocalViewNoticeText).text().set(text);
        }
    };
    protected OnChangedProperty<Boolean> onUpdateAdMobBannerVisibility = new OnChangedProperty<Boolean>()
    {

        @Override
        public void onNewValue(Boolean newValue)
        {
            // The banner is shown when the user wants banners or is not premium, a banner is
            // available, and no expiration notice is up. A premium user with the setting off gets
            // false; a non-premium user with a banner available and no notice gets true.
            // isLandscape and isEffectiveVisibleMapControls are subscribed but not in the formula,
            // so they only force a recompute.
            boolean isUserPremium = RadarNow.core().upgradeManager().accessLevel().isPremium();
            boolean newEffectiveValue =
                    (isVisibleBannersSetting.get() || !isUserPremium) &&
                            isBannerAvailable.get() &&
                            !isShowExpirationNotice.get();
            isEffectiveShowAdBanner.set(newEffectiveValue);
        }
    };
    protected OnChangedProperty<Boolean> onEffectiveAdMobBannerVisibilityChanged = new OnChangedProperty<Boolean>()
    {

        @Override
        public void onNewValue(Boolean visible)
        {
            mScope.ctrl(R.id.adParentContainer).visible().set(visible);
        }
    };
    protected OnChangedProperty<String> onActivityTitleChanged = new OnChangedProperty<String>()
    {

        @Override
        public void onNewValue(String text)
        {
            mScope.ctrl(android.R.id.title).text().set(text);
        }
    };

    // Handle driver mode focus button UI changes
    protected OnChangedProperty<Boolean> onDriverModeChanged = new OnChangedProperty<Boolean>()
    {

        @Override
        public void onNewValue(Boolean visible)
        {
            // Driver mode puts the accent color on the find-me icon. findMeButton is assigned in
            // the constructor before this listener is subscribed.
            int color = visible ? driverModeOnColor : driverModeOffColor;
            findMeButton.setColorFilter(color);
        }
    };

    /**
     * Looked up once in the constructor so the driver-mode listener can recolor it without a
     * lookup.
     */
    private FloatingActionButton findMeButton;
    protected int driverModeOnColor;
    protected int driverModeOffColor;

    public RadarMapController(ScopeOfActivity<RadarMapActivity> scope)
    {
        // Measures construction time, logged at the end of the constructor.
        Timing t = new Timing();
        Resources resources = App.context().getResources();

        mScope = scope;
        // mScope is assigned first because this lookup and every listener go through it.
        findMeButton = (FloatingActionButton) mScope.ctrl(R.id.FindMeButton).view();
        driverModeOnColor = resources.getColor(R.color.driver_mode_icon_accent);
        driverModeOffColor = resources.getColor(R.color.action_button_icon_accent);

        // Several listeners subscribe to more than one property, and the derived properties chain
        // changes on to their own listeners, so order here only matters for which listener a
        // property calls first.
        isShowMapControlsSetting.whenChanged(onUpdateVisibleMapControls);
        isVisibleOpacityControls.whenChanged(onUpdateVisibleMapControls);
        isVisibleCurrentConditions.whenChanged(onUpdateVisibleMapControls);
        isEffectiveVisibleMapControls.whenChanged(onMapControlsVisibilityChanged);
        isVisibleRadarStationsSetting.whenChanged(onVisibleRadarStationsSettingChanged);
        isLooping.whenChanged(onLoopingStateChanged);
        hasAlerts.whenChanged(onUpdateAlertButtonVisibility);
        isEffectiveVisibleMapControls.whenChanged(onUpdateAlertButtonVisibility);
        topAlertColor.whenChanged(onUpdateAlertButtonColor);
        hasProductSelector.whenChanged(onUpdateProductButtonVisibility);
        isEffectiveVisibleMapControls.whenChanged(onUpdateProductButtonVisibility);
        isRejectClutter.whenChanged(onUpdateClutterRejectionButtonVisibility);
        canRejectClutter.whenChanged(onUpdateClutterRejectionButtonVisibility);
        isEffectiveVisibleMapControls.whenChanged(onUpdateClutterRejectionButtonVisibility);
        isFullView.whenChanged(onUpdateCompositeLayerButtonVisibility);
        isEffectiveVisibleMapControls.whenChanged(onUpdateCompositeLayerButtonVisibility);
        isShowExpirationNotice.whenChanged(onExpirationStateChanged);
        expirationNoticeText.whenChanged(onExpirationNoticeTextChanged);
        isShowLocalViewNotice.whenChanged(onLocalViewNoticeVisibilityChanged);
        localViewNoticeText.whenChanged(onLocalViewNoticeTextChanged);
        isVisibleBannersSetting.whenChanged(onUpdateAdMobBannerVisibility);
        isBannerAvailable.whenChanged(onUpdateAdMobBannerVisibility);
        isLandscape.whenChanged(onUpdateAdMobBannerVisibility);
        isShowExpirationNotice.whenChanged(onUpdateAdMobBannerVisibility);
        isEffectiveVisibleMapControls.whenChanged(onUpdateAdMobBannerVisibility);
        isEffectiveShowAdBanner.whenChanged(onEffectiveAdMobBannerVisibilityChanged);
        isNetworkConnected.whenChanged(onNetworkStatusChanged);
        activityTitle.whenChanged(onActivityTitleChanged);
        isDriverMode.whenChanged(onDriverModeChanged);

        MightyLog.i("RadarMapController initialized in: %s", t.format());
    }

    /**
     * Lazy: the map view is fetched from the activity on first call and cached; if the activity
     * returns null, the next call asks again.
     */
    public RNMapView mapView()
    {
        if (mMapView == null)
        {
            mMapView = mScope.activity().getMapView();
        }
        return mMapView;
    }

    public void onResume()
    {
        // After starting the receiver, the alert state is refreshed so the alert button matches
        // the current warning count and color.
        mNetworkConnectedReceiver.onResume();
        onUpdateAlertButton();
        mIsResumed = true;
    }

    public void onPause()
    {
        // A pause without a preceding resume is ignored, keeping receiver onPause calls paired
        // with onResume.
        if (!mIsResumed)
        {
            return;
        }
        mIsResumed = false;
        mNetworkConnectedReceiver.onPause();
    }

    public void onUpdateAlertButton()
    {
        // Feeds the alert visibility and color listeners; hasAlerts is true for one or more
        // warnings.
        hasAlerts.set(Warnings.getWarningCount() > 0);
        topAlertColor.set(Warnings.topWarningColor());
    }

    public void hideClutterIcon()
    {
        mScope.ctrl(R.id.ClutterRejectionButton).visible().set(false);
    }

    public void showClutterIcon()
    {
        // The same visibility rule as the first step of the clutter listener, without the Canada
        // check.
        boolean visible = isEffectiveVisibleMapControls.get() && canRejectClutter.get();
        mScope.ctrl(R.id.ClutterRejectionButton).visible().set(visible);
    }
}
