/*
 * Carries no value: trigger notifies every observer of events(), passing this trigger as the
 * value.
 */
package com.dorsaza.lib;

public class ObservableTrigger {
    protected Observable<ObservableTrigger> mObservableEvents = new Observable<ObservableTrigger>(this);

    public Observable<ObservableTrigger> events() {
        return mObservableEvents;
    }

    public void trigger() {
        events().notifyUpdate();
    }
}
