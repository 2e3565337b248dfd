/*
 * Converts hex text to bytes, two digits per byte, after checking that the text is hex.
 */
package com.oblevex.justinmobile.obscured;

public class HexUtils {

    public static boolean isHex(String text) {
        return text != null && text.length() % 2 == 0 && text.matches("[0-9A-Fa-f]*");
    }

    /**
     * @throws IllegalArgumentException when the text is not hex
     */
    public static byte[] hexToBytes(String hex) {
        if (!isHex(hex)) {
            throw new IllegalArgumentException("Not a hex string: " + hex);
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Each pair parses to 0..255 and the cast wraps it, so "FF" becomes -1.
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    public static byte toByte(String hex) {
        // Only the first byte counts: "0AFF" gives 0x0A.
        return hexToBytes(hex)[0];
    }
}
