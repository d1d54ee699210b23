/*
 * Base for tasks whose execute() starts work and returns a Promise for its result.
 */
package com.dorsaza.radarnow.api.networking;

import com.fentavik.lib.Promise;

public abstract class AbsTask<Result> {
    public final Promise<Result> promise = new Promise<Result>();
    abstract public Promise<Result> execute();
}
