package com.oblevex.justinmobile.obscured;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * Data class that represents a tag ID
 */
public class TagId implements Comparable {
    /**
     * The TAG 0
     */
    public static final byte[] ID_ZERO = new byte[]{(byte) 0};
    /**
     * The TAG 1
     */
    public static final byte[] ID_ONE = new byte[]{(byte) 1};
    /**
     * The TAG 2
     */
    public static final byte[] ID_TWO = new byte[]{(byte) 2};
    /**
     * The TAG 3
     */
    public static final byte[] ID_THREE = new byte[]{(byte) 3};
    /**
     * The TAG 10
     */
    @Deprecated
    public static final byte[] ID_TEN = new byte[]{(byte) 0x0a};
    /**
     * The TAG 11
     */
    public static final byte[] ID_ELEVEN = new byte[]{(byte) 0x0b};
    /**
     * The TAG 16
     */
    public static final byte[] ID_SIXTEEN = new byte[]{(byte) 0x10};

    /**
     * The field is public and mutable. equals and hashCode read its contents, so changing it while
     * the id is a map key breaks lookups.
     */
    public byte[] bytes;

    @Override
    public int compareTo(@NonNull Object o) {
        // Passing anything but a TagId throws ClassCastException.
        return compareNumeric((TagId)o);
    }

    /**
     * Constructor from byte array.
     *
     * @param bytes the tagId
     */
    public TagId(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (!(other instanceof TagId))
            return false;
        if (!Arrays.equals(this.bytes, ((TagId)other).bytes))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Worked example: {0x02} hashes to 1*17+2 = 19. Bytes are signed, so 0x80 adds -128.
        int hash = 1;
        for (byte b : bytes) {
            hash = hash * 17 + b;
        }
        return hash;
    }

    /**
     * Method to use in comparators for ascending order.
     *
     * @param another another tagid
     * @return -1, 0 or 1 as the current tagId is less than, equal to or greater than the other one
     */
    public int compareNumeric(@NonNull TagId another) {
        // Ordering is by the big-endian numeric value, not lexically, so {0x0b} sorts after
        // {0x02}.
        long current = ByteUtils.bigEndianToLong(this.bytes);
        long otherNumber = ByteUtils.bigEndianToLong(another.bytes);
        return current < otherNumber ? -1 : current > otherNumber ? 1 : 0;
    }

    @Override
    public String toString() {
        // Null bytes print as an empty string.
        return (bytes == null) ? "" : ByteUtils.toHexString(bytes);
    }
}
