package com.oblevex.justinmobile.obscured;

import android.nfc.tech.TagTechnology;

/**
 * Tag technology that exchanges raw commands with a tag.
 *
 */
public interface NfcTechnology extends TagTechnology {

    /**
     * Send raw commands to the tag and receive the response.
     *
     * @param apdu the APDU to transceive
     * @return the response
     */
    byte[] transceive(byte [] apdu);

    /**
     * The maximum length in bytes of a transceive() call for this {@link TagTechnology}
     *
     * @return the maximum length
     */
    int getMaxLength();

    /**
     * Set the transport timeout for this {@link TagTechnology}
     *
     * @param timeoutMs timeout value in milliseconds
     */
    void setTimeout(int timeoutMs);

    /**
     * Get the current transport timeout for this {@link TagTechnology}
     *
     * @return the timeout value in milliseconds
     */
    int getTimeout();
}
