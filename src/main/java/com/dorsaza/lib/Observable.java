/*
 * Holds a value and notifies two sets of observers, typed and untyped, with the current value
 * whenever it is set or notifyUpdate is called. Both are hash sets, so adding an observer twice
 * registers it once and the order of notification is not defined.
 */
package com.dorsaza.lib;

import java.util.Collection;
import java.util.HashSet;

public class Observable<T> {
    protected final Collection<Observer<T>> observers = new HashSet<Observer<T>>();
    protected final Collection<Observer<Object>> simpleObservers = new HashSet<Observer<Object>>();
    protected T observee;

    public Observable(T observee) {
        this.observee = observee;
    }

    public void addObserver(Observer<T> observer) {
        addObserver(observer, false);
    }

    public void addObserver(Observer<T> observer, boolean notifyImmediately) {
        observers.add(observer);
        if(notifyImmediately && observer != null)
            observer.onUpdate(observee);
    }

    public void addSimpleObserver(Observer<Object> observer) {
        addSimpleObserver(observer, false);
    }

    public void addSimpleObserver(Observer<Object> observer, boolean notifyImmediately) {
        simpleObservers.add(observer);
        if(notifyImmediately && observer != null)
            observer.onUpdate(observee);
    }

    /**
     * Takes Object so one call removes an observer from whichever set holds it.
     */
    public void removeObserver(Object observer) {
        observers.remove(observer);
        simpleObservers.remove(observer);
    }

    public void notifyUpdate() {
        // Observers must not add or remove observers from inside onUpdate, because changing a
        // HashSet while it is iterated throws ConcurrentModificationException.
        for ( Observer<T> observer : observers )
            observer.onUpdate(observee);

        for ( Observer<Object> observer : simpleObservers )
            observer.onUpdate(observee);
    }

    public T get() {
        return observee;
    }

    public void set(T observee) {
        // The base isEqual always returns false, so every set notifies, even with the same value;
        // subclasses override it to skip unchanged values.
        if (isEqual(observee))
            return;
        this.observee = observee;
        notifyUpdate();
    }

    protected boolean isEqual(T observee) {
        return false;
    }
}
