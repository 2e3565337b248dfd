/*
 * Feeds the Lollipop BluetoothLeScanner's results into BleScanner.onScanned as device, RSSI and
 * raw record bytes.
 */
package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

/**
 * Scans with the BluetoothLeScanner of Lollipop and later.
 */
@TargetApi(21)
public class BluenetScanner extends BleScanner {

    private BluetoothLeScanner leScanner;
    /**
     * Kept as one instance because stopScan must be given the same callback that startScan
     * registered.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result with no scan record passes null, which Advertisement.parse rejects.
            onScanned(result.getDevice(), result.getRssi(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
        }
    };

    public BluenetScanner(Context context) {
        super(context);
    }

    @Override
    protected void startScanning(BluetoothAdapter adapter) {
        leScanner = adapter.getBluetoothLeScanner();
        leScanner.startScan(scanCallback);
    }

    @Override
    protected void stopScanning() {
        // Null when stopScanning runs before any scan has started.
        if (leScanner != null) {
            leScanner.stopScan(scanCallback);
        }
    }
}
