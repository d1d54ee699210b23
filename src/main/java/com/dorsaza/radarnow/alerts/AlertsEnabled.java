/*
 * Caches Warnings.isEnabled() each time update() is called and notifies observers; get() returns
 * null until the first update.
 */
package com.dorsaza.radarnow.alerts;

import com.dorsaza.lib.Observable;

public class AlertsEnabled
{
	protected Observable<AlertsEnabled> mObservableEvents = new Observable<AlertsEnabled>( this );
  protected Boolean value;
  
  public Observable<AlertsEnabled> events()
  {
    return mObservableEvents;
  }
  
  public void update()
  {
    this.value = Warnings.isEnabled();
    events().notifyUpdate();
  }
  
  public Boolean get()
  {
    return this.value;
  }
}
