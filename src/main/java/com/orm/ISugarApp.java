/*
 * Declares a single accessor that returns the app's Database.
 */
package com.orm;

public interface ISugarApp {
    public Database database();
}
