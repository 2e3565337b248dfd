/*
 * Drives BLE openings end to end under Robolectric: JustinBle talks to the real JustinBleService
 * bound in the setup, and each test places a BleLock with a protocol version and the key it is
 * programmed for. Callbacks append short strings to calls, and assertCalls runs the main looper
 * past the timeouts before comparing and clearing them, so each opening must be checked before the
 * next is started. The tests cover both lock kinds, the opening mode, rejection by status 2, error
 * codes for a missing lock, an unknown version, an invalid key, a second opening while one runs,
 * denied permissions, dropped connections and unreadable protocol info, and the protocol handlers
 * on their own.
 */
package com.oblevex.justinmobile.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.oblevex.justinmobile.obscured.AuditTrail;
import com.oblevex.justinmobile.obscured.ConnectionCallback;
import com.oblevex.justinmobile.obscured.ConnectionState;
import com.oblevex.justinmobile.obscured.ProtocolV1KeyHandler;
import com.oblevex.justinmobile.obscured.ProtocolV2KeyHandler;
import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lockstandin.BleLock;

/** BLE openings through the facade and the real service, against the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JustinBleTest {

    /**
     * Tags 0 and 1 of eight bytes each and a sixteen-byte tag 2; the locks in these tests are
     * programmed for this key.
     */
    private static final String KEY = "00081122334455667788" + "0108A1A2A3A4A5A6A7A8" + "0210000102030405060708090A0B0C0D0E0F";
    /**
     * The same key with the first secret byte changed from 00 to FF, and with the first access
     * byte changed from A1 to 99.
     */
    private static final String OTHER_SECRET = KEY.replace("02100001", "0210FF01");
    private static final String OTHER_ACCESS = KEY.replace("0108A1", "010899");

    private final List<String> calls = new ArrayList<>();
    private String data;
    private Application app;

    @Before
    public void android() {
        // Grants the permissions the SDK checks and turns on the adapter, then registers the
        // service's binder so binding to JustinBleService from the app reaches this instance.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        JustinBleService service = Robolectric.setupService(JustinBleService.class);
        Intent bind = new Intent(app, JustinBleService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, JustinBleService.class), service.onBind(bind));
    }

    @Test
    public void opensBluenetLockSpeaking0200() throws Exception {
        // With opening mode 1, byte 5 of the lock's tag 1 record, at 13 + 5 in the audit, holds
        // the mode the lock received; without parameters it is 0.
        lock(true, "0200", KEY);
        JustinBle ble = new JustinBle(app);
        ble.startOpening(new MobileKey(KEY), new Calls(), new LockOpeningParams.Builder().setOpeningMode(1).build());
        assertCalls("found", "status 0");
        assertEquals("opening mode heard by the lock", 1, audit()[13 + 5]);

        ble.startOpening(new MobileKey(KEY), new Calls());
        assertCalls("found", "status 0");
        assertEquals(0, audit()[13 + 5]);

        // The byte-status callbacks give the same outcome whether the key is passed directly or
        // through a retriever.
        ble.startLockOpening(new MobileKey(KEY), new StatusCalls());
        assertCalls("found", "status 0");

        ble.startLockOpening(new IJustinBleMobileKeyRetriever() {
            @Override
            public MobileKey retrieve() {
                try {
                    return new MobileKey(KEY);
                } catch (JustinException e) {
                    throw new AssertionError(e);
                }
            }
        }, new StatusCalls());
        assertCalls("found", "status 0");
    }

    @Test
    public void opensLegacyLockSpeaking0100() throws Exception {
        lock(false, "0100", KEY);
        JustinBle ble = new JustinBle(app);
        ble.startOpening(new MobileKey(KEY), new Calls());
        assertCalls("found", "status 0");
        // A legacy result carries the full 29-byte audit, 13 bytes for tag 2 and 16 for the tag 1
        // record.
        assertEquals(29, audit().length);

        // The cast selects the overload taking an IJustinBleResultCallback.
        ble.startLockOpening(new MobileKey(KEY), (IJustinBleResultCallback) new StatusCalls());
        assertCalls("found", "status 0");
    }

    @Test
    public void legacyLockProgrammedForAnotherKeyRejects() throws Exception {
        rejects(false, "0100");
    }

    @Test
    public void bluenetLockProgrammedForAnotherKeyRejects() throws Exception {
        rejects(true, "0200");
    }

    private void rejects(boolean bluenet, String version) throws Exception {
        lock(bluenet, version, KEY);
        JustinBle ble = new JustinBle(app);
        // A lock programmed for KEY answers both a wrong secret and wrong access data with status
        // 2 rather than a failure.
        for (String key : Arrays.asList(OTHER_SECRET, OTHER_ACCESS)) {
            ble.startOpening(new MobileKey(key), new Calls());
            assertCalls("found", "status 2");
        }
    }

    @Test
    public void reportsFailures() throws Exception {
        JustinBle ble = new JustinBle(app);
        ble.startOpening(new MobileKey(KEY), new Calls());
        // With no lock placed the opening fails with 410 and never reports a peripheral.
        assertCalls("failure 410");

        // A lock speaking 0300 is found, but its version is refused with 412.
        lock(true, "0300", KEY);
        ble.startOpening(new MobileKey(KEY), new Calls());
        assertCalls("found", "failure 412");

        // A two-byte tag 2 still builds a MobileKey, but the opening fails with 402 before any
        // peripheral is found.
        ble.startOpening(new MobileKey(KEY.replace("0210000102030405060708090A0B0C0D0E0F", "02020001")), new Calls());
        assertCalls("failure 402");

        // The second call arrives while the first opening is still running and fails at once with
        // 401; the first then continues to found and 412.
        ble.startOpening(new MobileKey(KEY), new Calls());
        ble.startOpening(new MobileKey(KEY), new Calls());
        assertCalls("failure 401", "found", "failure 412");

        // Without location permission the opening fails with 501, while without BLUETOOTH the
        // constructor itself throws 404.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ble.startOpening(new MobileKey(KEY), new Calls());
        assertCalls("failure 501");

        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);
        try {
            new JustinBle(app);
            fail("created without the Bluetooth permissions");
        } catch (JustinException e) {
            assertEquals(404, e.getErrorCode());
        }
    }

    @Test
    public void disconnectionIsRetriedWithTheSameLock() throws Exception {
        BleLock lock = lock(false, "0100", KEY);
        // One dropped connection is retried on the same lock and the opening succeeds; with three
        // drops it ends in a 406 failure.
        lock.drops = 1;
        JustinBle ble = new JustinBle(app);
        ble.startOpening(new MobileKey(KEY), new Calls());
        assertCalls("found", "status 0");

        lock.drops = 3;
        ble.startOpening(new MobileKey(KEY), new Calls());
        assertCalls("found", "failure 406");
    }

    @Test
    public void unreadableProtocolInfoFails() throws Exception {
        // A one-byte protocol version cannot be read and fails with 400 after the lock is found.
        lock(true, "02", KEY);
        new JustinBle(app).startOpening(new MobileKey(KEY), new Calls());
        assertCalls("found", "failure 400");
    }

    @Test
    public void protocolHandlersOnAServiceWithoutTheLock() throws Exception {
        JustinBleService service = Robolectric.setupService(JustinBleService.class);
        ConnectionCallback callback = new ConnectionCallback() {
            @Override
            public void onSuccess(AuditTrail auditTrail) {
                calls.add("status " + auditTrail.getStatus());
            }

            @Override
            public void onFailure(JustinException exception, boolean isRecoverable) {
                calls.add("failure " + exception.getErrorCode() + " " + isRecoverable);
            }
        };
        ConnectionState state = new ConnectionState();
        // The V2 handler takes a GATT connected broadcast as a connection without reporting
        // anything to the callback.
        new ProtocolV2KeyHandler(app, service, callback, state).startExchange(new MobileKey(KEY));
        app.sendBroadcast(new Intent("com.oblevex.bluetooth.ACTION_GATT_CONNECTED"));
        assertCalls();
        assertTrue(state.isConnected());

        // 0100 finds no lock service to enable indications on: its disconnect event reports a recoverable 406
        new ProtocolV1KeyHandler(app, service, callback, new ConnectionState()).startExchange(new MobileKey(KEY));
        assertCalls("failure 406 true");
    }

    private BleLock lock(boolean bluenet, String version, String programmed) {
        // Each kind of lock gets its own address; the lock is returned so a test can set its
        // drops.
        return new BleLock(app, bluenet ? "C0:FF:EE:00:00:01" : "C0:FF:EE:00:00:02", bluenet, version, programmed).place();
    }

    /** Lets Android and the lock run for longer than the SDK's timeouts, then checks the app's callbacks. */
    private void assertCalls(String... expected) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(Arrays.asList(expected), calls);
        calls.clear();
    }

    /** The audit of the last result: tag 2 (13 bytes) then the lock's tag 1 record (16 bytes). */
    private byte[] audit() throws Exception {
        // Result data is base64 JSON whose data field is base64 again, so it is decoded twice.
        return Base64.decode(new JSONObject(new String(Base64.decode(data, Base64.DEFAULT))).getString("data"), Base64.DEFAULT);
    }

    /**
     * Records the peripheral, the status or the error code, and keeps the last result's data for
     * audit().
     */
    private class Calls implements IJustinBleResultAndDiscoverCallbacks {
        @Override
        public void onPeripheralFound() {
            calls.add("found");
        }

        @Override
        public void onSuccess(Result result) {
            calls.add("status " + result.getStatus());
            data = result.getData();
        }

        @Override
        public void onFailure(JustinException exception) {
            calls.add("failure " + exception.getErrorCode());
        }
    }

    /**
     * Variant for the callbacks that report only the status byte.
     */
    private class StatusCalls implements IJustinBleResultAndDiscoverCallback {
        @Override
        public void onPeripheralFound() {
            calls.add("found");
        }

        @Override
        public void onSuccess(byte status) {
            calls.add("status " + status);
        }

        @Override
        public void onFailure(JustinException exception) {
            calls.add("failure " + exception.getErrorCode());
        }
    }
}
