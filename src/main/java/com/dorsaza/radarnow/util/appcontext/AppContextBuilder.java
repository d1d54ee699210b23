package com.dorsaza.radarnow.util.appcontext;

import android.app.Application;
import android.content.Context;

public class AppContextBuilder {

	static Context sInstance;

	/**
	 * Should be called from onCreate of your Application class using the application context
	 * @param context Application context
	 */
    public static void set(Application context){
		// App copies this once on first use, so later calls have no effect.
		sInstance = context;
	}

}
