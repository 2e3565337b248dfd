/*
 * Implements each of the seven activity lifecycle callbacks as an empty method. A subclass can
 * then override only the events it cares about, and the remaining events are silently ignored.
 */
package com.oblevex.justinmobile.obscured;

import android.app.Activity;
import android.os.Bundle;

/**
 * Empty adapter class for activity lifecycle events.
 */
public class LifecycleAdapter implements ActivityLifecycleListener {

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
