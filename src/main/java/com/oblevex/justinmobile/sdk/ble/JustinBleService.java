/*
 * Holds at most one GATT connection to a lock and turns what the Bluetooth stack reports on it
 * into broadcasts for the rest of the SDK. An app binds through LocalBinder, calls initialize to
 * get the adapter, then connect with the lock's address. Reads, writes and descriptor writes only
 * queue requests with the stack; their outcomes arrive later in gattCallback, which broadcasts an
 * action and, for read and notified values, the bytes as hex. Unbinding closes the connection.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.oblevex.justinmobile.obscured.Advertisement;
import com.oblevex.justinmobile.obscured.ByteUtils;
import com.oblevex.justinmobile.obscured.Logger;
import com.oblevex.justinmobile.obscured.LoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT connection to a lock and broadcasts what happens on it: the actions of
 * ProtocolHelper.getGattIntentFilter(), values as hex in com.oblevex.bluetooth.EXTRA_DATA.
 */
@SuppressWarnings("deprecation")
public class JustinBleService extends Service {

    /**
     * The standard Client Characteristic Configuration descriptor; writing it tells the lock to
     * send notifications or indications for a characteristic.
     */
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Logger logger = LoggerFactory.getLogger(JustinBleService.class);
    private final IBinder binder = new LocalBinder();
    /**
     * Null until initialize succeeds; connect refuses to run without it.
     */
    private BluetoothAdapter adapter;
    /**
     * Null when no connection is held; every method checks it before touching the connection.
     */
    private BluetoothGatt gatt;

    /** The binder an app's ServiceConnection receives; getService() gives the service. */
    public class LocalBinder extends Binder {
        public JustinBleService getService() {
            return JustinBleService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery starts right after the connection comes up, so a successful
            // discovery follows as a second broadcast without the caller asking.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("com.oblevex.bluetooth.ACTION_GATT_CONNECTED", null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast("com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Failed discovery sends no broadcast at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED", null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE", value);
            }
        }

        // This overload takes the value from the characteristic and hands it to the overload that
        // receives it as a parameter, so both ways of delivery broadcast the same way.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            broadcast("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE", value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        // Sent whatever status the write reports.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            broadcast("com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED", null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            broadcast("com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR", null);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Closing here releases the connection when the last client unbinds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /**
     * Returns false when the device has no Bluetooth service or adapter; connect then keeps
     * failing until this succeeds.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    /**
     * True only means a connection attempt was made; whether the lock connected is heard through
     * the broadcasts. With autoConnect false the stack makes one direct attempt.
     */
    public boolean connect(String address) {
        if (adapter == null || address == null) {
            logger.warn("Adapter not initialized or no address");
            return false;
        }
        // Any earlier connection is closed first, so only one lock is ever held.
        close();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        gatt = device.connectGatt(this, false, gattCallback);
        return gatt != null;
    }

    /**
     * Keeps the connection object, so the stack can still report the disconnect through the
     * callback; close releases it.
     */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * @return the lock's service alone, empty when the lock does not offer it, or null when not connected
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Null means not connected, and an empty list means connected to a device that lacks the
        // lock's service.
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(Advertisement.LOCK_SERVICE);
        return service == null ? Collections.<BluetoothGattService>emptyList() : Collections.singletonList(service);
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // False when not connected, when the characteristic is null or when the stack refuses the
        // request; the value itself arrives later as a broadcast.
        return gatt != null && characteristic != null && gatt.readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return gatt != null && characteristic != null && gatt.writeCharacteristic(characteristic);
    }

    public boolean enableCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return writeClientConfiguration(characteristic, enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public boolean enableCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return writeClientConfiguration(characteristic, enabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    private boolean writeClientConfiguration(BluetoothGattCharacteristic characteristic, boolean enabled, byte[] value) {
        // Enabling locally comes first; if the descriptor is then missing, the local setting stays
        // changed although this returns false.
        if (gatt == null || characteristic == null || !gatt.setCharacteristicNotification(characteristic, enabled)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION);
        if (descriptor == null) {
            return false;
        }
        // Enabling writes the value the caller chose, while disabling always writes the disable
        // value; for example enableCharacteristicIndication with enabled false writes
        // DISABLE_NOTIFICATION_VALUE.
        descriptor.setValue(enabled ? value : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    private void broadcast(String action, byte[] value) {
        Intent intent = new Intent(action);
        // Restricting the package keeps these broadcasts within this app's own receivers.
        intent.setPackage(getPackageName());
        // Only reads and notifications carry bytes; every other action is sent without the extra.
        if (value != null) {
            intent.putExtra("com.oblevex.bluetooth.EXTRA_DATA", ByteUtils.toHexString(value));
        }
        sendBroadcast(intent);
    }
}
