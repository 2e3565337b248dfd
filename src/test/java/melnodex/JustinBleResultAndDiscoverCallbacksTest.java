/*
 * Checks the Java peer of a managed callback class against the recording Mono runtime and type
 * manager, then hands it to the JustinBle facade as both discover and result callback. The first
 * test reads what constructing a peer with a Context registered and activated. The second binds
 * JustinBleService, starts an opening with only Bluetooth permissions, runs the main looper and
 * expects the failure to reach the override.
 */
package melnodex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.oblevex.justinmobile.sdk.ble.JustinBle;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import mono.android.Runtime;
import mono.android.TypeManager;

@RunWith(RobolectricTestRunner.class)
public class JustinBleResultAndDiscoverCallbacksTest {

    /**
     * Key under which Runtime.registered holds the peer class's registration.
     */
    private static final String MANAGED = "AntforEYGUIAPP3.Droid.Services.SmartKey.JustinBleResultAndDiscoverCallbacks, AntforEYGUIAPP3.Android";

    @Test
    public void wrapperRegistersAndActivatesThroughMono() {
        Application app = RuntimeEnvironment.getApplication();
        JustinBleResultAndDiscoverCallbacks peer = new JustinBleResultAndDiscoverCallbacks(app);

        Runtime.Registration registration = Runtime.registered.get(MANAGED);
        assertSame(JustinBleResultAndDiscoverCallbacks.class, registration.peer);
        List<String> names = new ArrayList<>();
        for (String method : registration.methods) {
            // Each registered method string carries its name before the first ':'; only the names
            // are compared, in registration order.
            names.add(method.substring(0, method.indexOf(':')));
        }
        assertEquals("[n_onPeripheralFound, n_onSuccess, n_onFailure]", names.toString());

        // Takes the most recent activation, which must be the one made by the constructor call
        // above.
        TypeManager.Activation activation = TypeManager.activations.get(TypeManager.activations.size() - 1);
        assertSame(peer, activation.peer);
        assertEquals("Android.Content.Context, Mono.Android", activation.signature);
        assertArrayEquals(new Object[]{app}, activation.arguments);
    }

    @Test
    public void facadeAcceptsWrapperAsDiscoverAndResultCallbacks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN");
        // Lets the facade's bindService reach a real JustinBleService binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JustinBleService.class),
                Robolectric.setupService(JustinBleService.class).onBind(null));
        final List<Integer> failures = new ArrayList<>();
        // A managed subclass: Xamarin does not activate it again, and its override stands for the n_ side
        JustinBleResultAndDiscoverCallbacks callbacks = new JustinBleResultAndDiscoverCallbacks() {
            @Override
            public void onFailure(JustinException exception) {
                failures.add(exception.getErrorCode());
            }
        };
        new JustinBle(app).startOpening(new MobileKey("000101" + "0101AA" + "0210000102030405060708090A0B0C0D0E0F"), callbacks);
        // Runs what the opening posted to the main looper before failures is read.
        shadowOf(Looper.getMainLooper()).idle();
        // no location permission: the facade reports 501 to the wrapper
        assertEquals(501, (int) failures.get(0));
    }
}
