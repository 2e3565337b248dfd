/*
 * Failure hook shared by the status-byte and Result-object callback interfaces.
 */
package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

public interface IJustinBleResultBaseCallbacks {

    void onFailure(JustinException exception);
}
