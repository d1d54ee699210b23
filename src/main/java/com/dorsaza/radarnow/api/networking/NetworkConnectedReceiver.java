/*
 * Keeps a boolean property in step with the device's online state. The value is refreshed on
 * resume and on every connectivity-change broadcast while the receiver is registered. onResume and
 * onPause must be called in pairs, since onPause unregisters unconditionally.
 */
package com.dorsaza.radarnow.api.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.properties.Properties;
import com.dorsaza.radarnow.util.appcontext.App;
import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

public class NetworkConnectedReceiver extends BroadcastReceiver {
    private final Properties.BooleanProperty mNetworkStatus;

    public NetworkConnectedReceiver(Properties.BooleanProperty networkStatus) {
        mNetworkStatus = networkStatus;
    }

    static final String ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    public void onReceive(Context context, Intent intent) {
        ThreadUtils.shouldBeUIThread();

        // The broadcast's contents are not inspected; the state is read again from
        // GenericUtils.isOnline.
        boolean isOnline = GenericUtils.isOnline();
        mNetworkStatus.set(isOnline);
        MightyLog.i("NetworkConnectedReceiver: IsOnline: %s", isOnline);
    }


    public void onResume() {
        // Refreshed before registering, because changes that happened while paused were not
        // received.
        mNetworkStatus.set(GenericUtils.isOnline());
        MightyLog.i("NetworkConnectedReceiver: onResume. IsOnline: %s", mNetworkStatus.get());

        IntentFilter intentFilter = new IntentFilter(ACTION);
        App.context().registerReceiver(this, intentFilter);
    }

    public void onPause() {
        App.context().unregisterReceiver(this);
    }

}
