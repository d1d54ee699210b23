/*
 * Shows a debug panel of map drawing statistics that refreshes every 500 ms while open. Clicking
 * the wrapper switches between a small icon and a details text. Opening it starts a Runnable that
 * reposts itself on the app handler, and closing it removes that Runnable. The text is built from
 * the static fields of RadarMapDebugStatistics.
 */
package com.dorsaza.radarnow.radarmap;

import android.text.TextUtils;
import android.view.View;

import com.fentavik.lib.ThisApp;
import com.fentavik.lib.ui.Scope;
import com.fentavik.lib.ui.Scope.Control;
import com.fentavik.lib.ui.Scope.ScopeOfActivity;
import com.fentavik.lib.ui.Scope.ScopeOfView;
import com.dorsaza.radar_now.R;

import java.util.ArrayList;
import java.util.List;

public class RadarMapDebugPartial
{
    /**
     * Incremented once per refresh and shown as the last line, so each refresh is visible even
     * when the statistics are unchanged.
     */
    int counter;
    RadarMapActivity mActivity;
    ScopeOfView mViewScope;
    ScopeOfActivity<RadarMapActivity> mActivityScope;

    public RadarMapDebugPartial(final ScopeOfActivity<RadarMapActivity> scope)
    {
        mActivityScope = scope;
        mActivity = mActivityScope.activity();
        scope().ctrl(R.id.DebugInfoWrapper).onClick().set(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Visibility is read before the toggle. If the icon was visible, it hides, the
                // details show and refreshing starts; otherwise the details hide and any pending
                // refresh is removed.
                boolean wasVisible = scope().ctrl(R.id.DebugIcon).visible().get();
                scope().ctrl(R.id.DebugIcon).visible().toggle();
                details().visible().set(wasVisible);
                if (wasVisible)
                {
                    // Calling run() directly fills the details at once and schedules the next
                    // pass.
                    refreshDebugPartial.run();
                }
                else
                {
                    ThisApp.handler().removeCallbacks(refreshDebugPartial);
                }
            }
        });
    }

    public Control details()
    {
        return scope().ctrl(R.id.DebugDetails);
    }

    private void populateDebugControls()
    {
        List<String> strings = new ArrayList<String>();
        strings.add(String.format("Stations draw: %s, traversed: %d, visible: %d", RadarMapDebugStatistics.stationsDrawTiming, RadarMapDebugStatistics.stationsTraversed, RadarMapDebugStatistics.stationsVisible));
        strings.add(String.format("Temperatures: %s, traversed: %d, visible: %d", RadarMapDebugStatistics.temperatureDrawTiming, RadarMapDebugStatistics.temperatureTraversed, RadarMapDebugStatistics.temperatureVisible));
        // A layer line is left out while its timing reference is null; its tile or overlay counts
        // are printed in the same line.
        if (RadarMapDebugStatistics.countyLayerDrawTiming != null)
        {
            strings.add(String.format("County: %s, tiles: %d", RadarMapDebugStatistics.countyLayerDrawTiming.get(), RadarMapDebugStatistics.countyLayerDrawTileCount.get()));
        }
        if (RadarMapDebugStatistics.groundLayerDrawTiming != null)
        {
            strings.add(String.format("Ground: %s, tiles: %d", RadarMapDebugStatistics.groundLayerDrawTiming.get(), RadarMapDebugStatistics.groundLayerDrawTileCount.get()));
        }
        if (RadarMapDebugStatistics.fullViewLayerDrawTiming != null)
        {
            strings.add(String.format("Full view: %s, tiles: %d", RadarMapDebugStatistics.fullViewLayerDrawTiming.get(), RadarMapDebugStatistics.fullViewLayerDrawTileCount.get()));
        }
        if (RadarMapDebugStatistics.mapViewDrawTiming != null)
        {
            strings.add(String.format("Map view: %s, overlays: %d, invalidates: %d/%d", RadarMapDebugStatistics.mapViewDrawTiming.get(), RadarMapDebugStatistics.mapViewDrawOverlayCount.get(), RadarMapDebugStatistics.mapViewInvalidateCount.get(), RadarMapDebugStatistics.mapViewPostInvalidateCount.get()));
        }
        strings.add("# " + String.valueOf(counter++));
        // The collected lines are joined with newlines into the details control, replacing its
        // previous text.
        details().text().set(TextUtils.join("\n", strings));
    }

    public RadarMapActivity activity()
    {
        return mActivity;
    }

    public ScopeOfView scope()
    {
        if (mViewScope == null)
        {
            // Built lazily from DebugInfoWrapper, so every ctrl lookup in this class is relative
            // to that wrapper's views.
            mViewScope = Scope.of(mActivityScope.ctrl(R.id.DebugInfoWrapper).view());
        }
        return mViewScope;
    }

    final Runnable refreshDebugPartial = new Runnable()
    {
        @Override
        public void run()
        {
            populateDebugControls();
            // Reposts itself every 500 ms until the click handler removes callbacks for this
            // Runnable.
            ThisApp.handler().postDelayed(refreshDebugPartial, 500);
        }
    };

    public void show()
    {
        // Only makes the wrapper visible; the icon and details keep their current visibility.
        scope().visible().set(true);
    }
}
