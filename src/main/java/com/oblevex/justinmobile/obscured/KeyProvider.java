package com.oblevex.justinmobile.obscured;

import android.util.Pair;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Supplies the mobile key used by the protocol stack.
 */
public interface KeyProvider {

    Pair<MobileKey, Boolean> selectKey(String keyId);

    MobileKey getKey();

}
