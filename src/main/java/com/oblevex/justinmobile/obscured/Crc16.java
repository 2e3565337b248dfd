/*
 * Computes a two-byte, table-driven CRC-16 over a whole byte array, processing bits least
 * significant first with the reflected polynomial 0x8408. checksum builds the 256-entry table and
 * passes it to computeCrc. The register starts as the complement of the initial value and is
 * inverted again at the end, and the result is returned low byte first.
 */
package com.oblevex.justinmobile.obscured;

import java.nio.ByteBuffer;

/**
 * Computes the checksum of a byte array using the CRC 16 algorithm.
 *
 */
public class Crc16 {

    private static int polynomial = 0x8408;

    private static int initialValue = 0x0000;

    public static byte[] checksum(byte[] buffer) {
        return Crc16.computeCrc(Crc16.buildTable(polynomial), initialValue, buffer, 0, buffer.length);
    }

    private static int[] buildTable(int polynomial) {
        int[] result = new int[256];
        for (int i = 0; i < 256; i++) {
            int temptable = i;
            for (int j = 0; j < 8; j++) {
                if ((temptable & 0x0001) == 1) {
                    // Reflected step: shift right, then xor in the polynomial whenever the bit
                    // shifted out was 1; for i = 1 the eight steps give 0x8408, 0x4204, 0x2102,
                    // 0x1081, 0x8C48, 0x4624, 0x2312, so result[1] is 0x1189.
                    temptable = (temptable & 0xFFFF) >>> 1;
                    temptable = (temptable ^ (polynomial & 0xFFFF));
                    temptable = (temptable & 0xFFFF);
                } else {
                    temptable = ((temptable & 0xFFFF) >>> 1);
                    temptable = (temptable & 0xFFFF);
                }
            }
            result[i] = temptable;
        }
        return result;
    }

    private static byte[] computeCrc(int[] table, int previousCrc, byte[] buffer, int offset, int length) {
        int crc = previousCrc;
        crc = (crc & 0xFFFF);
        crc = (~crc & 0xFFFF);
        for (byte b : buffer) {
            // & binds tighter than ^, so the byte is mixed with the register's low byte; the outer
            // & 0xFF removes the sign extension of negative bytes, keeping the index in 0..255.
            int index = (b ^ crc & 0xFF) & 0xFF;
            crc = ((crc & 0xFFFF) >>> 8) & 0xFFFF;
            crc = (crc ^ table[index] & 0xFFFF);
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.put((byte) ((crc ^ 0xFFFF) & 0x00FF));
        byteBuffer.put((byte) ((crc ^ 0xFFFF) >>> 8 & 0xFF));
        return byteBuffer.array();
    }
}
