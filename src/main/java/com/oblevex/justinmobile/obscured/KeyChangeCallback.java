package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * A {@link ResultCallback} that also hears when the lock changed a read/write key.
 */
public interface KeyChangeCallback extends ResultCallback {

    void onKeyUpdated(MobileKey mobileKey, String keyId);
}
