/*
 * Reports whether bit i of a byte is set, counting bit 0 as least significant.
 */
package com.oblevex.justinmobile.obscured;

public class BitUtils {

    public static boolean isBitSet(byte value, int i) {
        return 1 == (value >> i & 1);
    }

}
