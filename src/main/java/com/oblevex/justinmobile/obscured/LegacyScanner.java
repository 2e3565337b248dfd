/*
 * Feeds the adapter's pre-Lollipop LE scan results straight into BleScanner.onScanned.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Scans with the LE scan of the adapter, before Lollipop.
 */
@SuppressWarnings("deprecation")
public class LegacyScanner extends BleScanner {

    /**
     * Kept from startScanning so that stopScanning stops the same adapter; null until a scan
     * starts.
     */
    private BluetoothAdapter adapter;
    /**
     * Kept as one instance, since stopLeScan must be given the callback that startLeScan
     * registered.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onScanned(device, rssi, scanRecord);
        }
    };

    public LegacyScanner(Context context) {
        super(context);
    }

    @Override
    protected void startScanning(BluetoothAdapter adapter) {
        this.adapter = adapter;
        adapter.startLeScan(scanCallback);
    }

    @Override
    protected void stopScanning() {
        // Null when stopped before any scan has started.
        if (adapter != null) {
            adapter.stopLeScan(scanCallback);
        }
    }
}
