package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Connects to one lock and runs its opening.
 */
public interface ConnectionFlow {

    /**
     * The outcome is reported through callback rather than returned.
     */
    void connect(MobileKey mobileKey, int maxRetries, ConnectionCallback callback);

    void setDevice(AdvertisedDevice device);

    void cancel();
}
