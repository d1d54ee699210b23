/*
 * Callback that receives the observed value on each notification from an Observable.
 */
package com.dorsaza.lib;

public interface Observer<T> {
    void onUpdate(T observee);
}
