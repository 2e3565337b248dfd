package lockstandin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for a BLE lock peripheral (a device), on Robolectric's Bluetooth shadows.
 * <p>
 * Advertising, every 100 ms while nobody is connected, to the running LE scans (BluetoothLeScanner
 * and the older adapter LE scan): flags, the complete list of 128-bit service UUIDs with the lock
 * service B6E60001-E2E3-BC82-4C72-929D0D29CA17 (little-endian) and, for a BLUEnet lock only,
 * manufacturer data 1E 0B (company 0x0B1E) + type 01 + status 00 (ready).
 * <p>
 * GATT: the lock service with B6E60002 (read: "01" + the two version bytes; notify and indicate,
 * client configuration descriptor 0x2902) and B6E60003 (written by the phone). The phone's
 * BluetoothGatt reaches this class through ShadowBluetoothDevice's connection interceptor; every
 * answer (connection, discovery, read, write and descriptor acknowledgements, notifications,
 * the disconnection) reaches the phone later through the main looper, never inside its call.
 * <p>
 * The lock is programmed for one key: its access data (tag 1) and its secret (tag 2).
 * Protocol 0100: 02|access data -> indication 03|nonce(16); 04|AES-CBC(nonce, secret, zero IV) ->
 * indication 05|status|audit, status 00 when both the access data and the signed nonce are the
 * programmed key's, else 02 (rejected). Protocol 0200: the SSP master (SspMaster, shared with the
 * HCE reader stand-in) over notifications (lock to phone) and writes (phone to lock); in session
 * it reads tags 1 and 16 (opening mode), writes tag 11 = status + audit and disconnects. A phone
 * that fails step 1 (it does not hold the secret) gets tag 11 = 02 in a plain data packet.
 * The audit is a BER-TLV tag 1 record of 16 bytes: lock id (4), status, opening mode, zeros.
 */
public class BleLock {

    public static final UUID SERVICE = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");
    public static final UUID INFO = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
    public static final UUID DATA = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte ACCEPTED = 0x00;
    private static final byte REJECTED = 0x02;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final boolean bluenet;
    private final byte[] version;
    private final byte[] accessData;
    private final byte[] secret;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic info = new BluetoothGattCharacteristic(INFO,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);

    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private boolean connected;
    private boolean subscribed;
    private boolean accessDataKnown;
    private byte[] nonce;
    private SspMaster ssp;
    private int sessionStep;
    private int openingMode;
    /** How many times the lock drops the link instead of answering the signed nonce (0100), as a weak radio does. */
    public int drops;

    /**
     * @param version    the protocol version as four hex digits, e.g. "0200"
     * @param programmed the hex of the key the lock was programmed for (its tags 1 and 2 are used)
     */
    public BleLock(Context context, String address, boolean bluenet, String version, String programmed) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        this.bluenet = bluenet;
        this.version = HexFormat.of().parseHex(version);
        accessData = tag(HexFormat.of().parseHex(programmed), 1);
        secret = tag(HexFormat.of().parseHex(programmed), 2);
        info.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        info.setValue(SspMaster.concat(new byte[]{1}, this.version));
        service.addCharacteristic(info);
        service.addCharacteristic(data);
    }

    /** Powers the lock on within reach of the phone: it takes connections and starts advertising. */
    public BleLock place() {
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        main.postDelayed(this::advertise, 100);
        return this;
    }

    private void advertise() {
        if (!connected || shadowOf(gatt).isClosed()) { // a phone that closes its GATT drops the link
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(device, -60, advertisement());
            }
        }
        main.postDelayed(this::advertise, 100);
    }

    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(17);
        out.write(0x07);
        for (long half : new long[]{SERVICE.getLeastSignificantBits(), SERVICE.getMostSignificantBits()}) {
            for (int n = 0; n < 8; n++) {
                out.write((int) (half >>> (8 * n)));
            }
        }
        if (bluenet) {
            out.write(new byte[]{5, (byte) 0xFF, 0x1E, 0x0B, 0x01, 0x00}, 0, 6);
        }
        return out.toByteArray();
    }

    /** A phone's connectGatt reached the lock: the lock takes the connection and answers through the air. */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt air = shadowOf(newGatt);
        gatt = newGatt;
        phone = air.getGattCallback();
        air.setGattCallback(new Radio(newGatt));
        air.addDiscoverableService(service);
        air.allowCharacteristicNotification(info);
        main.postDelayed(() -> air.notifyConnection(device.getAddress()), 20);
    }

    /** The lock's side of one connection: what the phone does arrives here at once; the lock answers later. */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGatt link;

        Radio(BluetoothGatt link) {
            this.link = link;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            subscribed = false;
            ssp = null;
            nonce = null;
            toPhone(() -> phone.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            toPhone(() -> phone.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            toPhone(() -> phone.onCharacteristicRead(g, c, SspMaster.concat(new byte[]{1}, version), BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            subscribed = !Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            toPhone(() -> phone.onDescriptorWrite(g, d, BluetoothGatt.GATT_SUCCESS));
            if (subscribed && version[0] == 0x02) {
                startSession();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue().clone();
            toPhone(() -> phone.onCharacteristicWrite(g, c, BluetoothGatt.GATT_SUCCESS));
            if (!subscribed || written.length == 0) {
                return; // before subscribing, BLUEnet's app protocol record (tag 0 = 01): nothing to answer
            }
            if (version[0] == 0x01) {
                protocol0100(written);
            } else if (version[0] == 0x02) {
                protocol0200(written);
            }
        }

        private void toPhone(Runnable answer) {
            main.post(() -> {
                if (!shadowOf(link).isClosed()) {
                    answer.run();
                }
            });
        }
    }

    private void protocol0100(byte[] written) {
        byte[] value = Arrays.copyOfRange(written, 1, written.length);
        if (written[0] == 0x02) {
            accessDataKnown = Arrays.equals(value, accessData);
            nonce = new byte[16];
            random.nextBytes(nonce);
            notifyPhone(SspMaster.concat(new byte[]{3}, nonce));
        } else if (written[0] == 0x04 && nonce != null && drops > 0) {
            drops--;
            nonce = null;
            disconnect();
        } else if (written[0] == 0x04 && nonce != null) {
            boolean signed = Arrays.equals(value, aes(Cipher.ENCRYPT_MODE, secret, nonce));
            byte status = accessDataKnown && signed ? ACCEPTED : REJECTED;
            nonce = null;
            notifyPhone(SspMaster.concat(new byte[]{5, status}, audit(status)));
        }
    }

    private void startSession() {
        ssp = new SspMaster(secret);
        sessionStep = 0;
        openingMode = 0;
        notifyPhone(ssp.step1());
    }

    /** One step of 0200 per packet the phone writes: step 1 answer, step 2 answer, then the answers to READ TAG 1, READ TAG 16, WRITE TAG 11. */
    private void protocol0200(byte[] written) {
        if (ssp == null) {
            return;
        }
        try {
            switch (sessionStep++) {
                case 0:
                    notifyPhone(ssp.step2(written));
                    return;
                case 1:
                    ssp.finish(written);
                    notifyPhone(ssp.encrypt(new byte[]{0x02, 0x01}));
                    return;
                case 2:
                    byte[] tag1 = ssp.decrypt(written);
                    accessDataKnown = tag1[0] == 0 && Arrays.equals(Arrays.copyOfRange(tag1, 1, tag1.length), accessData);
                    notifyPhone(ssp.encrypt(new byte[]{0x02, 0x10}));
                    return;
                case 3:
                    byte[] tag16 = ssp.decrypt(written);
                    openingMode = tag16[0] == 0 && tag16.length > 1 ? tag16[1] : 0;
                    byte status = accessDataKnown ? ACCEPTED : REJECTED;
                    notifyPhone(ssp.encrypt(SspMaster.concat(new byte[]{0x03, 0x0B, status}, audit0200(status))));
                    return;
                default:
                    ssp = null;
                    disconnect();
            }
        } catch (SecurityException e) {
            // The phone did not prove the programmed key's secret: rejected, told in a plain WRITE TAG 11
            sessionStep = 4;
            notifyPhone(ssp.plain(SspMaster.concat(new byte[]{0x03, 0x0B, REJECTED}, audit0200(REJECTED))));
        }
    }

    private byte[] audit0200(byte status) {
        byte[] session = new byte[13];
        random.nextBytes(session);
        return SspMaster.concat(SspMaster.concat(new byte[]{0x02, 0x0D}, session), audit(status));
    }

    private byte[] audit(byte status) {
        byte[] record = new byte[16];
        byte[] address = HexFormat.of().parseHex(device.getAddress().replace(":", ""));
        System.arraycopy(address, address.length - 4, record, 0, 4);
        record[4] = status;
        record[5] = (byte) openingMode;
        return SspMaster.concat(new byte[]{0x01, 0x10}, record);
    }

    private void notifyPhone(byte[] value) {
        BluetoothGatt link = gatt;
        if (!subscribed) {
            return;
        }
        main.post(() -> {
            if (!shadowOf(link).isClosed()) {
                phone.onCharacteristicChanged(link, info, value);
            }
        });
    }

    /** The lock ends the connection, as it does once the opening is done. */
    private void disconnect() {
        BluetoothGatt link = gatt;
        main.post(() -> shadowOf(link).notifyDisconnection(device.getAddress()));
    }

    static byte[] aes(int mode, byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of a one-byte tag with a short length in a key's BER-TLV records. */
    private static byte[] tag(byte[] records, int tag) {
        for (int i = 0; i + 1 < records.length; i += 2 + records[i + 1]) {
            if (records[i] == tag) {
                return Arrays.copyOfRange(records, i + 2, i + 2 + records[i + 1]);
            }
        }
        return new byte[0];
    }
}
