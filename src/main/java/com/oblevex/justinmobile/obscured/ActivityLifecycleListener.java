package com.oblevex.justinmobile.obscured;

import android.app.Activity;
import android.os.Bundle;

/**
 * Interface definition for a callback to be invoked when Activity lifecycle changes.
 */
public interface ActivityLifecycleListener {

    /**
     * Called when the activity is starting.
     *
     * @param activity The activity whose lifecycle changes.
     * @param bundle If the activity is being re-initialized after previously being shut down then
     *               this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).  Note:
     *               Otherwise it is null.
     */
    public void onActivityCreated (Activity activity, Bundle bundle);

    /**
     * Called when the activity is resuming.
     *
     * @param activity The activity whose lifecycle changes.
     */
    public void onActivityResumed (Activity activity);

    /**
     * Called when the activity is pausing.
     *
     * @param activity The activity whose lifecycle changes.
     */
    public void onActivityPaused (Activity activity);

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state
     * can be restored later.
     *
     * @param activity The activity whose lifecycle changes.
     * @param bundle The activity's state (cannot be null)
     */
    public void onActivitySaveInstanceState (Activity activity, Bundle bundle);

    /**
     * Called when the activity is stopping.
     *
     * @param activity The activity whose lifecycle changes.
     */
    public void onActivityStopped(Activity activity);

    /**
     * Called when the activity is being destroyed.
     *
     * @param activity The activity whose lifecycle changes.
     */
    public void onActivityDestroyed (Activity activity);

    /**
     * Called when the activity is starting.
     *
     * @param activity The activity whose lifecycle changes.
     */
    public void onActivityStarted (Activity activity);
}
