package com.oblevex.justinmobile.sdk.ble;

import androidx.annotation.NonNull;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Gives the mobile key once a lock has been found.
 */
public interface IJustinBleMobileKeyRetriever {

    @NonNull
    MobileKey retrieve();
}
