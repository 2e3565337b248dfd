/*
 * Fans each activity lifecycle event out to registered ActivityLifecycleListener objects through
 * one process-wide instance. Adding and removing listeners lock the list. Each dispatch method
 * first copies the list under that same lock, then calls the listeners in registration order
 * outside the lock. A listener can therefore add or remove listeners, including itself, during a
 * callback without a ConcurrentModificationException; such changes take effect from the next
 * event.
 */
package com.oblevex.justinmobile.obscured;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * This class centralize the invocation of the lifecycle callbacks.
 */
public class LifecycleDispatcher implements ActivityLifecycleListener {

    /**
     * Guarded by its own monitor. Duplicates are allowed, so a listener added twice is called
     * twice per event.
     */
    private ArrayList<ActivityLifecycleListener> listeners = new ArrayList<>();

    /**
     * Created eagerly during class initialization, so getInstance needs no locking.
     */
    private static final LifecycleDispatcher instance = new LifecycleDispatcher();

    private LifecycleDispatcher() {

    }

    /**
     * Get the singleton instance of this class.
     *
     * @return {@link LifecycleDispatcher} instance.
     */
    public static LifecycleDispatcher getInstance() {
        return LifecycleDispatcher.instance;
    }

    /**
     * Add a listener for lifecycle events.
     *
     * @param listener the {@link ActivityLifecycleListener} to register
     */
    void addListener(ActivityLifecycleListener listener) {
        synchronized (listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * Remove a listener for lifecycle events.
     *
     * @param listener the {@link ActivityLifecycleListener} to unregister
     */
    void removeListener(ActivityLifecycleListener listener) {
        synchronized (listeners) {
            // ArrayList.remove drops only the first element that is equal by equals; a listener
            // that was never added leaves the list unchanged.
            this.listeners.remove(listener);
        }
    }

    /**
     * Returns null rather than an empty array when no listener is registered, so each dispatch
     * method must check for null before looping.
     */
    private Object[] snapshotListeners() {
        synchronized (listeners) {
            if (listeners.size() > 0) {
                return listeners.toArray();
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Object[] listenersSnapshot = snapshotListeners();
        if (listenersSnapshot != null) {
            // A listener that throws stops delivery of this event to the listeners after it in the
            // copy.
            for (Object o : listenersSnapshot) {
                ((ActivityLifecycleListener)o).onActivityCreated(activity, bundle);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Object[] listenersSnapshot = snapshotListeners();
        if (listenersSnapshot != null) {
            for (Object o : listenersSnapshot) {
                ((ActivityLifecycleListener)o).onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Object[] listenersSnapshot = snapshotListeners();
        if (listenersSnapshot != null) {
            for (Object o : listenersSnapshot) {
                ((ActivityLifecycleListener)o).onActivityResumed(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Object[] listenersSnapshot = snapshotListeners();
        if (listenersSnapshot != null) {
            for (Object o : listenersSnapshot) {
                ((ActivityLifecycleListener)o).onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Object[] listenersSnapshot = snapshotListeners();
        if (listenersSnapshot != null) {
            for (Object o : listenersSnapshot) {
                ((ActivityLifecycleListener) o).onActivityStopped(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState (Activity activity, Bundle state) {
        Object[] listenersSnapshot = snapshotListeners();
        if (listenersSnapshot != null) {
            for (Object o : listenersSnapshot) {
                ((ActivityLifecycleListener)o).onActivitySaveInstanceState(activity, state);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Object[] listenersSnapshot = snapshotListeners();
        if (listenersSnapshot != null) {
            // Because the loop walks the copy, a listener removed by an earlier listener in this
            // loop still receives this event.
            for (Object o : listenersSnapshot) {
                ((ActivityLifecycleListener)o).onActivityDestroyed(activity);
            }
        }
    }
}
