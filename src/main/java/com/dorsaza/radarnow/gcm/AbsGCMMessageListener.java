/*
 * Base type for handlers that react to an incoming push message delivered as an Intent.
 */
package com.dorsaza.radarnow.gcm;

import android.content.Context;
import android.content.Intent;

public abstract class AbsGCMMessageListener {

    public abstract void onMessageReceived(final Context cxt, final Intent intent);

}
