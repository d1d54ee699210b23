/*
 * Refreshes warning visibility on the database thread every 60 seconds, as returned by interval().
 * Listeners are notified only when some record's visibility changed.
 */
package com.dorsaza.radarnow.alerts;

import com.fentavik.lib.MightyLog;
import com.dorsaza.lib.ScheduledRunnable;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.util.appcontext.App;

public class WarningRefreshRunnable extends ScheduledRunnable
{
    private static final long WARNING_REFRESH_TIMEOUT = 60000; //1 minute

    public WarningRefreshRunnable() {
    }

    @Override
    public void internalRun() {
        // Warnings.updateVisibility requires the database thread, so the work is posted there
        // instead of running on the scheduler's thread.
        RadarNowApp.inDatabase(new Runnable() {
            @Override
            public void run() {
                final boolean hasChanged =  Warnings.updateVisibility(App.context());
                if (hasChanged)
                {
                    MightyLog.i("Warnings visibility changed");
                    WarningBroadcaster.instance().updatedWarnings();
                }
            }
        }, null);
    }

    @Override
    public long interval() {
        return WARNING_REFRESH_TIMEOUT;
    }
}
