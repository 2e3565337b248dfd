/*
 * Exercises the app-side helpers under Robolectric against the shared test Application: preference
 * storage, clipboard access, activity lifecycle listeners, Bluetooth and permission checks, a
 * progress animation, a serial executor and the transport registry. Each test drives a helper
 * through a sequence of calls and asserts the state it leaves, so the order of calls inside a test
 * matters. StackFeatureRegistry is used only through static calls, so its switches are not tied to
 * the application instance.
 */
package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

import com.oblevex.commons.TimeZones;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    /**
     * Robolectric's application for the current test; the preference, clipboard, lifecycle and
     * Bluetooth calls below all use it as their context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesKeepSettingsAndResetKeepsTerms() {
        // A fresh application reports first run until it is switched off explicitly.
        assertTrue(AppPreferences.isFirstRun(app));
        AppPreferences.setFirstRun(app, false);
        assertFalse(AppPreferences.isFirstRun(app));

        // With local times off, the configured default zone from TimeZones is returned; with them
        // on, the device's TimeZone.getDefault().
        AppPreferences.setUseLocalTimes(app, false);
        assertEquals(TimeZones.DEFAULT, AppPreferences.getTimeZone(app));
        AppPreferences.setUseLocalTimes(app, true);
        assertEquals(TimeZone.getDefault(), AppPreferences.getTimeZone(app));

        // Nothing is stored at first, so the Optional is empty until storeRegistrationId is
        // called.
        assertFalse(AppPreferences.getRegistrationId(app).isPresent());
        AppPreferences.storeRegistrationId(app, "reg-1");
        assertEquals("reg-1", AppPreferences.getRegistrationId(app).get());
        // a new app version needs a new registration
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 7;
        // The ID stored under the earlier version code is no longer returned once the package's
        // versionCode becomes 7.
        assertFalse(AppPreferences.getRegistrationId(app).isPresent());

        // Analytics reports enabled without any setter having been called.
        assertTrue(AppPreferences.isAnalyticsEnabled(app));
        AppPreferences.setTosAccepted(app);
        // resetPreservingTos keeps the accepted terms but restores first run to true, while
        // clearPreferences drops the terms as well.
        AppPreferences.resetPreservingTos(app);
        assertTrue(AppPreferences.isTosAccepted(app));
        assertTrue(AppPreferences.isFirstRun(app));
        AppPreferences.clearPreferences(app);
        assertFalse(AppPreferences.isTosAccepted(app));
    }

    @Test
    public void clipboardCopiesAndReads() {
        // An empty clipboard yields null text and zero items.
        assertNull(ClipboardUtils.getClipText(app));
        assertEquals(0, ClipboardUtils.getClipItemCount(app));
        ClipboardUtils.copyText(app, "first");
        assertEquals("first", ClipboardUtils.getClipText(app));
        // copyPlainText replaces the clip rather than adding to it, so one item remains and it
        // holds the second text.
        ClipboardUtils.copyPlainText(app, "second");
        assertEquals(1, ClipboardUtils.getClipItemCount(app));
        assertEquals("second", ClipboardUtils.getClipTextIfItems(app, 0));
        // With one item on the clip, an argument of 2 yields null instead of failing.
        assertNull(ClipboardUtils.getClipTextIfItems(app, 2));
    }

    @Test
    public void lifecycleListenersRegisterAndUnregister() {
        // Records callbacks in order so the test can tell which registration delivered each one.
        final List<String> events = new ArrayList<>();
        LifecycleAdapter listener = new LifecycleAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                events.add("resumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                events.add("paused");
            }
        };
        // setup() drives the activity through create, start and resume, so the registered listener
        // records one resume; unregistering before pause keeps the pause out of the list.
        LifecycleRegistrar.register(app, listener);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        LifecycleRegistrar.unregister(app, listener);
        controller.pause();
        assertEquals(Collections.singletonList("resumed"), events);

        // the legacy path dispatches through LifecycleDispatcher
        LifecycleDispatcher.getInstance().addListener(listener);
        // Calling the dispatcher by hand reaches the listener only while it is added; after
        // removeListener the resume is not recorded, so the list ends with one resume and one
        // pause.
        LifecycleDispatcher.getInstance().onActivityPaused(controller.get());
        LifecycleDispatcher.getInstance().removeListener(listener);
        LifecycleDispatcher.getInstance().onActivityResumed(controller.get());
        assertEquals(java.util.Arrays.asList("resumed", "paused"), events);
    }

    @Test
    public void bluetoothAndPermissionHelpers() {
        // A write-without-response characteristic counts as writable but not readable.
        BluetoothGattCharacteristic writable = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
        // READ combined with NOTIFY satisfies both the readable and the notifiable check, but not
        // the writable one.
        BluetoothGattCharacteristic readable = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        assertTrue(BluetoothUtils.isWritable(writable));
        assertFalse(BluetoothUtils.isReadable(writable));
        assertTrue(BluetoothUtils.isReadable(readable) && BluetoothUtils.isNotifiable(readable));
        assertFalse(BluetoothUtils.isWritable(readable));

        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // isBluetoothEnabled follows the adapter's enabled flag as the shadow toggles it.
        shadowOf(adapter).setEnabled(false);
        assertFalse(BluetoothUtils.isBluetoothEnabled(app));
        shadowOf(adapter).setEnabled(true);
        assertTrue(BluetoothUtils.isBluetoothEnabled(app));

        assertTrue(PermissionChecker.isRuntimePermissionSupported(app));
        // Runtime permissions arrived with API 23, so lowering the target SDK to 22 makes the
        // check report them as unsupported.
        app.getApplicationInfo().targetSdkVersion = 22;
        assertFalse(PermissionChecker.isRuntimePermissionSupported(app));
    }

    @Test
    public void progressBarAnimationInterpolates() {
        ProgressBar bar = new ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // Halfway through an animation from 10 to 50, the progress is 10 + (50 - 10) * 0.5 = 30.
        new ProgressBarAnimation(bar, 10, 50).applyTransformation(0.5f, new Transformation());
        assertEquals(30, bar.getProgress());
    }

    @Test
    public void serialExecutorRunsInOrderOnOneThread() throws Exception {
        final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
        // The latch lets the test wait up to five seconds for all three tasks without polling.
        final CountDownLatch done = new CountDownLatch(3);
        SerialExecutor executor = new SerialExecutor();
        for (int i = 0; i < 3; i++) {
            final int n = i;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Each run records its index and its thread ID, so one list shows both the
                    // order and the thread.
                    runs.add(n + "@" + Thread.currentThread().getId());
                    done.countDown();
                }
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The first task's thread is the reference; every entry must carry it and the entries must
        // appear as 0, 1, 2.
        String thread = runs.get(0).split("@")[1];
        assertEquals(java.util.Arrays.asList("0@" + thread, "1@" + thread, "2@" + thread), runs);
    }

    @Test
    public void featureRegistryTracksTransports() {
        // The None transport never reports enabled, and HCE appears in enabledTypes exactly while
        // its switch is on.
        assertFalse(StackFeatureRegistry.isEnabled(StackFeatureRegistry.Transport.None));
        StackFeatureRegistry.setEnabled(StackFeatureRegistry.Transport.HCE, true);
        assertTrue(StackFeatureRegistry.isEnabled(StackFeatureRegistry.Transport.HCE));
        assertTrue(StackFeatureRegistry.enabledTypes().contains(StackFeatureRegistry.Transport.HCE));
        StackFeatureRegistry.setEnabled(StackFeatureRegistry.Transport.HCE, false);
        assertFalse(StackFeatureRegistry.isEnabled(StackFeatureRegistry.Transport.HCE));
        assertFalse(StackFeatureRegistry.enabledTypes().contains(StackFeatureRegistry.Transport.HCE));
    }
}
