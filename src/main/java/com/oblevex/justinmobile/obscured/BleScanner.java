/*
 * Runs one scan for a lock at a time. startScan arms a timeout on the main looper and lets the
 * subclass start scanning. Each scan result goes through onScanned, which keeps only parsed lock
 * advertisements judged usable. report then hands the first such device, or null on timeout, to
 * the callback. Reporting pauses the scan first, so the callback hears at most one result per
 * startScan.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * Scans for a usable lock and reports the first one found, or null when the timeout passes.
 */
public abstract class BleScanner {

    protected final Context context;
    private final Logger logger = LoggerFactory.getLogger(BleScanner.class);
    private Handler handler;
    private DeviceScanner.DeviceCallback callback;

    BleScanner(Context context) {
        this.context = context;
    }

    /**
     * @throws JustinException 405 when Bluetooth is off
     */
    public void startScan(int scanTimeout, DeviceScanner.DeviceCallback callback) throws JustinException {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!BluetoothUtils.isBluetoothEnabled(context)) {
            throw new JustinException(405);
        }
        this.callback = callback;
        // The timeout runs on the main looper, and postDelayed takes milliseconds, so scanTimeout
        // is in ms.
        handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logger.debug("Scan timeout with no usable lock");
                report(null);
            }
        }, scanTimeout);
        startScanning(adapter);
    }

    /** Stops scanning and forgets the callback. */
    public void stop() {
        pause();
        callback = null;
    }

    /** Stops scanning and the timeout. */
    public void pause() {
        // A null handler means no scan is running, so a second pause, or a pause before startScan,
        // does nothing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            stopScanning();
            handler = null;
        }
    }

    /** Called by the scan with each advertisement seen. */
    void onScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Advertisement advertisement = Advertisement.parse(scanRecord);
        if (advertisement == null) {
            return;
        }
        AdvertisedDevice found = new AdvertisedDevice(device, rssi, advertisement);
        if (found.isUsable()) {
            report(found);
        }
    }

    private void report(AdvertisedDevice device) {
        DeviceScanner.DeviceCallback current = callback;
        // Results that arrive after pause or stop are dropped here, as is a timeout that fires
        // after a lock was found.
        if (handler == null || current == null) {
            return;
        }
        // Pausing before the callback stops the scan and cancels the timeout, so a late result or
        // timeout cannot report a second time.
        pause();
        current.onDeviceFound(device);
    }

    protected abstract void startScanning(BluetoothAdapter adapter);

    protected abstract void stopScanning();
}
