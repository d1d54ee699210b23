/*
 * Holds the click handlers and helpers that change what the radar map shows, working through the
 * owning activity's map view. Clutter toggling and product selection act only on the local view's
 * product and then call the activity's onViewModeChange. The composite-layer button flips the
 * precipitation flag on the map view and keeps the legend and the button icon matching that flag.
 */
package com.dorsaza.radarnow.radarmap;

import android.view.View;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.UIHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.overlays.RNMapView;
import com.dorsaza.radarnow.radarstations.RadarProduct.Product;

public class RadarMapActions {

    final RadarMapActivity mActivity;

    RadarMapActions(RadarMapActivity activity) {
        mActivity = activity;
    }

    public RadarMapActivity activity() {
        return mActivity;
    }

    public RNMapView getMapView() { return mActivity.getMapView(); }

    /**
     * Does nothing for a product that can't do clutter rejection; otherwise switches to the
     * toggled product without a toast.
     */
    final View.OnClickListener onClutterRejectionClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Product product = getMapView().localViewManager().product();
            if (!product.canDoClutterRejection())
                return;
            Product newProduct = Product.toggleClutterRejection(product);
            selectProduct(newProduct, false);
        }
    };

    final View.OnClickListener onCompositeLayerClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MightyLog.d("onCompositeLayerClicked");
            // The precipitation/radar switch applies only to the full view, so taps made in local
            // view are ignored.
            if (getMapView().isLocalView()) return;
            getMapView().isPrecipitationLayerVisible = !getMapView().isPrecipitationLayerVisible;
            updateCompositeLayerButtonIcon();

            // Force drawing
            getMapView().fullViewManager().hide();
            getMapView().fullViewManager().show();

            UIHelper.showView(mActivity.findViewById(R.id.precipitationTypeLegend),
                    getMapView().isPrecipitationLayerVisible);


            MightyLog.i("Switched to %s layer", getMapView().isPrecipitationLayerVisible ? "Precipitation" : "Radar");
        }
    };

    /**
     * Returns without switching unless the map is in local view; when a toast is asked for, the
     * product's title string is filled into the switch message.
     */
    void selectProduct(Product product, boolean showToast) {
        if (!getMapView().isLocalView()) return;
        switchToProduct(product);
        if (showToast) UIHelper.toast(String.format(Rx.string(R.string.title_switch_to_product), Rx.string(ProductName.getNameOf(product))), Toast.LENGTH_SHORT);
    }

    /**
     * Unlike selectProduct, sets the product whatever the view mode is, then lets the activity
     * react to the change.
     */
    void switchToProduct(Product product) {
        getMapView().localViewManager().setProduct(product);
        activity().onViewModeChange();
    }

    void updateCompositeLayerButtonIcon() {
        FloatingActionButton compositeLayerButton = (FloatingActionButton) activity().findViewById(R.id.CompositeLayerButton);
        // The button may be absent from the layout; in that case neither the icon nor the legend
        // is updated.
        if (compositeLayerButton != null) {
            boolean isPrecipitationLayerVisible = getMapView().isPrecipitationLayerVisible;
            UIHelper.showView(mActivity.findViewById(R.id.precipitationTypeLegend),
                    isPrecipitationLayerVisible);
            compositeLayerButton.setImageResource(isPrecipitationLayerVisible ? R.drawable.ic_p : R.drawable.ic_r);
        }
    }

}
