/*
 * Result-object callbacks that also declare a hook for a found peripheral.
 */
package com.oblevex.justinmobile.sdk.ble;

public interface IJustinBleResultAndDiscoverCallbacks extends IJustinBleResultCallbacks {

    void onPeripheralFound();
}
