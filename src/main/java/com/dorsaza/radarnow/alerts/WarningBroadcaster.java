/*
 * Fans out "warnings changed" to registered listeners. instance() creates one shared object
 * lazily, and listeners sit in a HashSet, so adding the same listener twice registers it once and
 * call order is unspecified. updatedWarnings posts one handler task per listener, so background
 * callers return without waiting for the listeners.
 */
package com.dorsaza.radarnow.alerts;

import com.fentavik.lib.ThisApp;
import com.dorsaza.radarnow.core.app.RadarNowApp;

import java.util.HashSet;
import java.util.Set;

public class WarningBroadcaster
{
  Set<RadarNowApp.OnWarningListener> _listeners = new HashSet<RadarNowApp.OnWarningListener>();
  private static WarningBroadcaster _instance;

  
  public static WarningBroadcaster instance()
  {
    if( _instance == null )
      _instance = new WarningBroadcaster();
    return _instance;
  }
  
  public void addListener( RadarNowApp.OnWarningListener listener )
  {
    _listeners.add( listener );
  }
  
  public void removeListener( RadarNowApp.OnWarningListener listener )
  {
    _listeners.remove( listener );
  }
  
  public void updatedWarnings()
  {
    // Each listener is notified on the UI thread
    for( final RadarNowApp.OnWarningListener l : _listeners )
    {
      ThisApp.handler().post( new Runnable(){
        @Override public void run( ) {
          l.onWarningsChanged();
        }} );
          
    }
  }
}
