/*
 * Keeps the Application given to set in a static Context field that the package can read.
 */
package com.fentavik.appcontext;

import android.app.Application;
import android.content.Context;

public class AppContextBuilder {
    static Context sInstance;

    public static void set(Application instance) {
        sInstance = instance;
    }
}
