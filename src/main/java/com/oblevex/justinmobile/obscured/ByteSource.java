package com.oblevex.justinmobile.obscured;

public interface ByteSource {

    /**
     * Get the length of the data.
     *
     * @return the length
     */
    int length();

    /**
     * The data as a byte array.
     *
     * @return a byte array
     */
    byte[] getBytes();

}
