/*
 * Wraps a scanned Bluetooth device with its signal strength and parsed advertisement; address and
 * name come from the device, and usability is judged from the advertisement.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothDevice;

public class AdvertisedDevice {
    private final BluetoothDevice device;
    private final Integer rssi;
    private Advertisement advertisement;

    public AdvertisedDevice(BluetoothDevice device, int rssi, Advertisement adv) {
        this.device = device;
        this.rssi = Integer.valueOf(rssi);
        this.advertisement = adv;
    }

    public String getAddress() {
        return this.device.getAddress();
    }

    public String getName() {
        return this.device.getName();
    }

    public Integer getRssi() {
        return this.rssi;
    }

    /**
     * Devices without a BLUEnet advertisement, including a null one, are usable; BLUEnet ones need
     * type 1 or 2 and a usable status.
     */
    public boolean isUsable() {
        return !isBluenet() || (advertisement.getType() == 1 || advertisement.getType() == 2) && advertisement.getStatus().isUsable();
    }
    public boolean isBluenet(){
        return advertisement != null && advertisement.isBluenet();
    }
}
