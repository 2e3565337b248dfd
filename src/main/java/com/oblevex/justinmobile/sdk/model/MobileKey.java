package com.oblevex.justinmobile.sdk.model;

import com.oblevex.justinmobile.obscured.TagStore;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * A mobile key: BER-TLV tags given as hex.
 */
public class MobileKey extends TagStore {

    /**
     * @throws JustinException 402 when the hex is invalid or tags 0, 1 or 2 are missing
     */
    public MobileKey(String tagDataHex) throws JustinException {
        super(tagDataHex);
    }
}
