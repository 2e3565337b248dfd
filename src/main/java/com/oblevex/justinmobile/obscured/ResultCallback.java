package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.Result;

/**
 * Set by the app in HceSettings: hears how an NFC opening ended.
 */
public interface ResultCallback {

    void onResult(Result result, String keyId);

    void onError(JustinException exception, String keyId);
}
