package com.oblevex.justinmobile.obscured;

import java.nio.ByteOrder;

/**
 * Class that represents a sequence of bytes.
 *
 */
public abstract class ByteBlock implements ByteSource {

    protected byte[] data;

    /**
     * Empty constructor.
     */
    public ByteBlock() {

    }

    /**
     * Constructor of the class.
     *
     * @param data the raw bytes
     */
    public ByteBlock(byte[] data) {
        this.data = data;
    }

    @Override
    public int length() {
        return data.length;
    }

    /**
     * The length as a byte array.
     *
     * @return the length as a byte array
     */
    public byte[] getLengthPrefix() {
        return ByteUtils.longToBytes(data.length);
    }

    @Override
    public byte[] getBytes() {
        return data;
    }

    /**
     * Format the raw data as HEX string.
     *
     * @return the HEX string
     */
    public String getDataHex() {
        return ByteUtils.toHexString(data);
    }

    /**
     * Append the byte to the raw data.
     *
     * @param b the byte
     */
    public void appendByte(byte b) {
        // A null buffer starts as a one-byte array instead of being appended to.
        this.data = this.data == null ? new byte[] { b } : ByteUtils.append(this.data, b);
    }

    /**
     * Append an array of bytes to the raw data.
     *
     * @param dataToAppend the array of bytes
     */
    public void append(byte[] dataToAppend) {
        // Input is treated as native order, so it is never reversed.
        appendWithOrder(dataToAppend, ByteOrder.nativeOrder());
    }

    /**
     * Append an array of bytes to the raw data, using the ordering specified.
     *
     * @param otherData the array of bytes
     * @param sourceOrder the {@link ByteOrder}
     */
    public void appendWithOrder(byte[] otherData, ByteOrder sourceOrder) {
        // Work on a copy so that reversing bytes never changes the caller's array.
        otherData = otherData.clone();
        // The whole array is reversed only when the source order differs from native order. For
        // example, on a little-endian device, big-endian {01, 02} is appended as {02, 01}.
        if ((ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN && sourceOrder == ByteOrder.BIG_ENDIAN) ||
                (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN && sourceOrder == ByteOrder.LITTLE_ENDIAN))
        {
            ByteUtils.reverseBytes(otherData);
        }
        // With no existing data, the reordered copy becomes the data as is.
        if (data == null) {
            data = otherData;
        } else {
            data = ByteUtils.concat(data, otherData);
        }
    }
}
