/*
 * Status-byte result callback that also declares a hook for a found peripheral.
 */
package com.oblevex.justinmobile.sdk.ble;

public interface IJustinBleResultAndDiscoverCallback extends IJustinBleResultCallback {

    void onPeripheralFound();
}
