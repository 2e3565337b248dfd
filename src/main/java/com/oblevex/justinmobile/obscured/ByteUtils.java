/*
 * Byte array helpers for hex formatting, joining, rotating, bit shifting and converting between
 * byte arrays and integers. No method except reverseBytes writes into an array it is given; the
 * others build a new array or value. The one exception is rotate, which hands back its own input
 * for a one-byte array. Multi-byte conversions are big-endian except littleEndianToLong.
 */
package com.oblevex.justinmobile.obscured;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ByteUtils {

    /**
     * Masking gives the unsigned value first, so a negative byte such as -1 prints as "FF"; the
     * result is always two uppercase digits.
     */
    public static String toHexByte(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    public static String toHexString(@NonNull byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(toHexByte(b));
        }
        return sb.toString();
    }

    public static byte[] rotate(byte[] data, Rotation.Direction direction) {
        // LEFT: [0x01, 0x02, 0x03, 0x04] => [0x02, 0x03, 0x04, 0x01].
        byte[] rotated;

        // Empty input yields null and a one-byte input is returned as the same array, not a copy;
        // longer arrays get a fresh array moved by exactly one byte.
        if (data.length == 0) {
            return null;
        }

        if (data.length == 1) {
            return data;
        }

        if (direction == Rotation.Direction.LEFT) {
            rotated = rotateLeft(data);
        } else {
            rotated = rotateRight(data);
        }

        return rotated;
    }

    private static byte[] rotateLeft(byte[] data) {
        int size = data.length;
        byte[] rotated = new byte[size];

        byte firstByte = data[0];
        System.arraycopy(data, 1, rotated, 0, size - 1);
        rotated[size - 1] = firstByte;

        return rotated;
    }

    /**
     * Moves the last byte to the front, so [0x01, 0x02, 0x03, 0x04] becomes [0x04, 0x01, 0x02,
     * 0x03].
     */
    private static byte[] rotateRight(byte[] data) {
        int size = data.length;
        byte[] rotated = new byte[size];

        byte lastByte = data[data.length - 1];
        System.arraycopy(data, 0, rotated, 1, size - 1);
        rotated[0] = lastByte;

        return rotated;
    }

    /**
     * A null side yields a copy of the other, so two nulls give null; otherwise a new array holds
     * a's bytes followed by b's.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        if (a == null) {
            return copy(b);
        }

        if (b == null) {
            return copy(a);
        }

        byte[] ab = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, ab, a.length, b.length);
        return ab;
    }

    public static byte[] prepend(byte b, byte[] dst) {
        byte[] result = new byte[dst.length + 1];
        System.arraycopy(dst, 0, result, 1, dst.length);
        result[0] = b;
        return result;
    }

    public static byte[] append(byte[] dst, byte b) {
        int originalLength = dst.length;
        byte[] result = Arrays.copyOf(dst, originalLength + 1);
        result[originalLength] = b;
        return result;
    }

    public static byte[] copy(byte[] data) {
        if (data == null) {
            return null;
        }

        return data.clone();
    }

    /**
     * ByteBuffer is big-endian by default, so 1 becomes seven zero bytes followed by 0x01.
     */
    public static byte[] longToBytes(final long value) {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.putLong(value);
        return bb.array();
    }

    /**
     * Byte i is weighted by 256 to the power i, so [0x01, 0x02] reads as 0x0201 = 513; masking
     * with 0xFFL keeps 0xFF as 255 instead of -1.
     */
    public static long littleEndianToLong(byte[] littleEndianBytes) {
        long valueRead = 0;
        for (int i = 0; i < littleEndianBytes.length; i++) {
            valueRead = valueRead + ((littleEndianBytes[i] & 0xFFL) << (8 * i));
        }
        return valueRead;
    }

    /**
     * Each byte pushes the earlier ones up by eight bits, so [0x01, 0x02] reads as 0x0102 = 258;
     * with more than eight bytes only the last eight remain.
     */
    public static long bigEndianToLong(byte[] bigEndianBytes) {
        long m = 0;
        for (int i = 0; i < bigEndianBytes.length; i++) {
            m <<= 8;
            m += (bigEndianBytes[i] & 0xFF);
        }
        return m;
    }

    /**
     * Shifts the whole array right as one big-endian bit string, filling with zeros, dropping bits
     * that fall off the end and keeping the length; [0xAB, 0xCD] shifted by 4 gives [0x0A, 0xBC],
     * and shifted by 12 gives [0x00, 0x0A].
     */
    public static byte[] shiftRight(byte[] data, int shift) {
        byte[] right = new byte[data.length];
        int partialShift = shift % 8;

        // Shift 0 keeps partialShift at 0, which copies every byte unchanged; a nonzero whole-byte
        // shift becomes a full eight-bit partial shift, balanced by lowering byteShift below.
        if (shift == 0) {
            partialShift = 0;
        } else {
            if (partialShift == 0) {
                partialShift = 8;
            }
        }

        int byteShift = shift / 8;
        int carryShift = 8 - partialShift;
        // sourceMask keeps the low bits taken from the current byte and destinationMask keeps the
        // high bits carried in from the preceding byte; for shift 4 these are 0x0F and 0xF0.
        byte sourceMask = (byte) ((1 << carryShift) - 1);
        byte destinationMask = (byte) ~sourceMask;
        for (int i = 0; i < byteShift; i++) {
            right[i] = 0;
        }

        // For shift 8, byteShift drops from 1 to 0 and carryShift is 0, so output byte i is all of
        // input byte i-1 and [0xAB, 0xCD] becomes [0x00, 0xAB].
        if (byteShift != 0 && partialShift == 8) {
            byteShift--;
        }

        for (int i = byteShift; i < right.length; i++) {
            int j = i - byteShift;
            // byteAt gives 0 before the start of the array, so zeros are shifted in from the left.
            byte carry = byteAt(data, j - 1, (byte) 0);
            byte rightJ = byteAt(data, j, (byte) 0);
            right[i] = (byte) (
                    ((carry << carryShift) & destinationMask) |
                            ((rightJ >> partialShift) & sourceMask)
            );
        }
        return right;
    }

    public static byte[] or(byte[] arrayA, byte[] arrayB) {
        // Arrays of different lengths give null rather than an exception.
        if (arrayA.length != arrayB.length) {
            return null;
        }

        byte[] result = new byte[arrayA.length];

        for (int i = 0; i < arrayA.length; i++) {
            result[i] = (byte) (arrayA[i] | arrayB[i]);
        }

        return result;
    }

    private static byte byteAt(byte[] data, int i, byte fallback) {
        return ((i < 0) || (i >= data.length)) ? fallback : data[i];
    }

    public static byte[] intToBytes(int value) {
        // Only the low 24 bits are kept, most significant first, so 0x01020304 gives [0x02, 0x03,
        // 0x04].
        return new byte[]{(byte) ((value >> 16) & 0xff), (byte) ((value >> 8) & 0xff), (byte) (value & 0xff)};
    }

    public static void reverseBytes(byte[] data) {
        // Swaps from both ends until the indices meet, so the middle byte of an odd-length array
        // stays where it is.
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte b = data[i];
            data[i] = data[j];
            data[j] = b;
        }
    }

    /**
     * Checks that the bytes read from a lock hold a two-byte protocol version; the bytes stay as they are.
     */
    public static void validate(byte[] version) {
        // Null is rejected the same way as a wrong length.
        if (version == null || version.length != 2) {
            throw new IllegalArgumentException("A protocol version has two bytes");
        }
    }
}
