/*
 * Adapts Android's Application.ActivityLifecycleCallbacks to an ActivityLifecycleListener by
 * forwarding each of the seven activity callbacks, with unchanged arguments, to the one listener
 * given at construction. Equality and hashing follow that listener's identity, so two bridges
 * around one listener behave as the same key in hash-based collections.
 */
package com.oblevex.justinmobile.obscured;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Bridge for Activity lifecycle events.
 */
class ActivityCallbacksBridge implements Application.ActivityLifecycleCallbacks {

    /**
     * Never reassigned after construction; if it is null, every forwarded callback throws
     * NullPointerException.
     */
    private ActivityLifecycleListener listener;

    public ActivityCallbacksBridge(ActivityLifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
        this.listener.onActivityCreated(activity, state);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.listener.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.listener.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.listener.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState (Activity activity, Bundle state) {
        this.listener.onActivitySaveInstanceState(activity, state);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.listener.onActivityDestroyed(activity);
    }

    // Bridges wrapping the same listener are equal, so a new bridge can unregister a registered one.
    @Override
    public boolean equals(Object other) {
        return other instanceof ActivityCallbacksBridge && ((ActivityCallbacksBridge) other).listener == this.listener;
    }

    @Override
    public int hashCode() {
        // Uses the listener's identity hash rather than its own hashCode, to stay consistent with
        // equals, which compares listeners with ==; a listener that overrides equals is still
        // matched only by reference.
        return System.identityHashCode(listener);
    }
}
