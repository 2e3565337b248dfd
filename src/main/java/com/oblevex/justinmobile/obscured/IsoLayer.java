package com.oblevex.justinmobile.obscured;

/**
 * Bottom layer of the HCE protocol stack, exchanging raw ISO-7816-4 APDUs.
 */
public interface IsoLayer {
    byte[] exchange(byte[] data);
    void reset();
    void onProcessComplete();
    void setErrorCode(int errorCode);
}
