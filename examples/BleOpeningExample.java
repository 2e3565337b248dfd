import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks;
import com.oblevex.justinmobile.sdk.ble.JustinBle;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import lockstandin.BleLock;

/**
 * Opens a lock over BLE as an app does, with the lock stand-in in reach. Run it with
 * mvn -B -q test -Dtest=BleOpeningExample -Dsurefire.failIfNoSpecifiedTests=false [-Dble.kind=legacy ...]
 * Properties: ble.key (the key's hex), ble.kind (bluenet or legacy), ble.version (the lock's protocol,
 * 0100 or 0200), ble.lockKey (the key the lock was programmed for; the key by default), ble.mode (opening mode 0 or 1).
 */
@RunWith(RobolectricTestRunner.class)
public class BleOpeningExample {

    static final String KEY = "00081122334455667788" + "0108A1A2A3A4A5A6A7A8" + "0210000102030405060708090A0B0C0D0E0F";

    @Test
    public void open() throws Exception {
        String key = System.getProperty("ble.key", KEY);
        String kind = System.getProperty("ble.kind", "bluenet");
        String version = System.getProperty("ble.version", "0200");
        String lockKey = System.getProperty("ble.lockKey", key);
        int mode = Integer.parseInt(System.getProperty("ble.mode", "0"));
        System.out.println("Key " + key + ", " + kind + " lock speaking " + version + " programmed for " + lockKey + ", opening mode " + mode);

        // Android's part: the app's permissions, Bluetooth on, the SDK's service bound when asked
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        JustinBleService service = Robolectric.setupService(JustinBleService.class);
        Intent bind = new Intent(app, JustinBleService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, JustinBleService.class), service.onBind(bind));

        // The lock, powered on within reach
        new BleLock(app, "C0:FF:EE:00:00:01", "bluenet".equals(kind), version, lockKey).place();

        // The app's part
        JustinBle ble = new JustinBle(app);
        ble.startOpening(new MobileKey(key), new IJustinBleResultAndDiscoverCallbacks() {
            @Override
            public void onPeripheralFound() {
                System.out.println("onPeripheralFound()");
            }

            @Override
            public void onSuccess(Result result) {
                System.out.println("onSuccess(Result status=" + result.getStatus() + ", data=" + result.getData() + ")");
            }

            @Override
            public void onFailure(JustinException exception) {
                System.out.println("onFailure(JustinException " + exception.getMessage() + ")");
            }
        }, new LockOpeningParams.Builder().setOpeningMode(mode).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    }
}
