package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;

/**
 * This class takes care of register the bridge between passive events and business logic.
 */
public class LifecycleRegistrar {

    /**
     * Fixed once when the class loads. Application.registerActivityLifecycleCallbacks exists only
     * from API 14, so older devices take the legacy path.
     */
    public static final boolean useLegacyCallbacks = (Build.VERSION.SDK_INT < 14);


    /**
     * Method used to register a listener for the lifecycle callbacks.
     *
     * @param application current application
     * @param listener listener to register
     */
    public static void register(Application application, ActivityLifecycleListener listener) {
        // Register and unregister branch on the same final flag, so a listener is always removed
        // through the same mechanism that added it.
        if (useLegacyCallbacks)
            registerLegacy(listener);
        else
            registerCallbacks(application, listener);
    }

    /**
     * Method used to unregister a listener for the lifecycle callbacks.
     *
     * @param application current application
     * @param listener listener to unregister
     */
    public static void unregister(Application application, ActivityLifecycleListener listener) {
        if (useLegacyCallbacks)
            unregisterLegacy(listener);
        else
            unregisterCallbacks(application, listener);
    }

    private static void registerLegacy(ActivityLifecycleListener listener) {
        LifecycleDispatcher.getInstance().addListener(listener);
    }

    /**
     * Reached only through the API level check in register, so the API 14 call is not made on
     * older devices.
     */
    @TargetApi(14)
    private static void registerCallbacks(Application application, ActivityLifecycleListener listener) {
        // Each registration wraps the listener in a new bridge.
        application.registerActivityLifecycleCallbacks(new ActivityCallbacksBridge(listener));
    }

    private static void unregisterLegacy(ActivityLifecycleListener listener) {
        LifecycleDispatcher.getInstance().removeListener(listener);
    }

    @TargetApi(14)
    private static void unregisterCallbacks(Application application, ActivityLifecycleListener listener) {
        application.unregisterActivityLifecycleCallbacks(new ActivityCallbacksBridge(listener));
    }
}
