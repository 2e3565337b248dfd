package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.model.Result;

/**
 * Hears the opening's {@link Result}.
 */
public interface IJustinBleResultCallbacks extends IJustinBleResultBaseCallbacks {

    void onSuccess(Result result);
}
