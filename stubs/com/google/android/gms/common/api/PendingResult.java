package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Play services' PendingResult (the client library is served by no registry): the
 * result of an asynchronous call, awaited with a time limit. Only await is called by the project.
 */
public abstract class PendingResult<R> {
    /** Blocks until the result is ready or the time is up; never returns null. */
    public abstract R await(long time, TimeUnit unit);
}
