package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Set by the app in HceSettings: gives the mobile key held under a key identifier, or null.
 */
public interface KeyRetriever {

    MobileKey retrieveKey(String keyId);
}
