package com.oblevex.justinmobile.sdk.ble;

/**
 * Hears the lock's status byte.
 */
public interface IJustinBleResultCallback extends IJustinBleResultBaseCallbacks {

    void onSuccess(byte status);
}
