package com.dorsaza.radarnow.util.appcontext;

import android.content.Context;

/**
 * Provides static access to app's context.
 * Use this instead of passing context references along your app, but remember that sometimes you will need to use context of some particular component.
 *
 * Application context is always valid and non-null, unlike the context of an Activity, which may be gone by the time a background thread uses it.
 *
 * Using 'App.context()' retained from calling thread on background threads is only ok if your only intent is to read properties inside it but not to use for show dialogs or visual components.
 * You can use this to get identifiers and, generally, static resources which are not dynamically loaded in runtime.
 */
public final class App {

   // Use AppContextBuilder.set(applicationContext) in your application's onCreate() before doing anything else
   private static final Context sContext = AppContextBuilder.sInstance;

   static {
       // Runs once, on first use of App, and sContext is final, so AppContextBuilder.set must come
       // before that and later calls change nothing. Throwing here fails class initialization,
       // which leaves App unusable for the rest of the process.
       if(sContext == null){
           throw new RuntimeException("Use AppContextBuilder.set(context) to initialize app's context");
       }
   }

   // Get application context. Class initialization fails if it was not set.
   public static Context context(){
       // Do not use this context for creating dialogs and menus.
       return sContext;
   }
}
