/*
 * Converts between byte arrays and text by running each through a BitStream. encode reads the
 * bytes six bits at a time, or five for the two short prefixes, and maps each chunk to a
 * character. decode writes each character's bits into a new stream and reads the whole bytes back.
 */
package com.oblevex.justinmobile.obscured;

import com.google.common.primitives.UnsignedInteger;

// Packs bytes into 6-bit symbols of a 62-character alphabet; bit prefixes 11110 and 11111
// are written as the last two symbols using only 5 bits.
public class ByteStringCodec {
    private static String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public static byte[] decode(String data) {
        // Sized at six bits per character, rounded down; writeBits drops any bits beyond this
        // size.
        BitStream bs = new BitStream(new byte[(data.length() * 6) / 8]);
        if (data.length() < 1) {
            return new byte[0];
        }
        for (int i = 0; i < data.length(); i++) {
            if (!ALPHABET.contains(data.subSequence(i, i + 1))) {
                return new byte[0];
            }
        }
        for (int i = 0; i < data.length(); i++) {
            int c = ALPHABET.indexOf(data.charAt(i));
            if (c == -1) {
                return new byte[0];
            } else if (i != data.length() - 1) {
                if (c == 60) {
                    bs.writeBits(new byte[]{(byte) 0xf0}, 0, 5);
                } else if (c == 61) {
                    bs.writeBits(new byte[]{(byte) 0xf8}, 0, 5);
                } else {
                    bs.writeBits(new byte[]{(byte) c}, 2, 6);
                }
            } else {
                // The last character only fills the rest of the current byte, so input that ends
                // on a byte boundary, or whose last value needs more than the free bits, yields an
                // empty array.
                int usedBits = bs.getBitPosition() % 8;
                if (usedBits == 0) {
                    return new byte[0];
                }
                int freeBits = 8 - usedBits;
                if (c >> freeBits > 0) {
                    return new byte[0];
                }
                // Shifting by usedBits puts c in the top freeBits bits: with usedBits 6 and c = 1,
                // 0x40 supplies the bits 01.
                bs.writeBits(new byte[]{(byte) (c << usedBits)}, 0, freeBits);
            }
        }
        int resultSize = bs.getBitPosition() / 8;
        UnsignedInteger[] result = new UnsignedInteger[resultSize];
        for (int i = 0; i < resultSize; i++) {
            result[i] = UnsignedInteger.fromIntBits(0);
        }
        bs.seek(0, BitStream.SeekMode.SET);
        bs.readBits(result, 0, resultSize * 8);
        byte[] decoded = new byte[resultSize];
        for (int i = 0; i < resultSize; i++) {
            decoded[i] = result[i].byteValue();
        }
        return decoded;
    }

    public static String encode(byte[] data) {
        StringBuffer sb = new StringBuffer();
        BitStream bs = new BitStream(data);
        int result;
        int bitsRead = 6;
        UnsignedInteger[] bytes = new UnsignedInteger[1];
        while (bitsRead == 6) {
            // Cleared on each pass because readBits leaves unread bits as they were, and the
            // trailing chunk relies on zeros below it.
            bytes[0] = UnsignedInteger.fromIntBits(0);
            bitsRead = bs.readBits(bytes, 0, 6);
            if (bitsRead == 6) {
                // The six bits sit at the top of bytes[0], so shifting by 3 gives the first five;
                // after a prefix match the cursor steps back one bit because only five were used.
                if (UnsignedInteger.fromIntBits(bytes[0].intValue() >> 3).byteValue() == 31) {
                    sb.append(ALPHABET.charAt(61));
                    bs.seek(-1, BitStream.SeekMode.CUR);
                } else if (UnsignedInteger.fromIntBits(bytes[0].intValue() >> 3).byteValue() == 30) {
                    sb.append(ALPHABET.charAt(60));
                    bs.seek(-1, BitStream.SeekMode.CUR);
                } else {
                    result = UnsignedInteger.fromIntBits(bytes[0].intValue() >> 2).intValue();
                    sb.append(ALPHABET.charAt(result));
                }
            }
        }
        if (bitsRead != 0) {
            // Emits the remaining 1 to 5 bits as one character: byte 0x41 reads 010000 (G), then
            // 01, and 0x40 >> 6 = 1, giving G1.
            result = UnsignedInteger.fromIntBits(bytes[0].intValue() >> UnsignedInteger.fromIntBits(8 - bitsRead).byteValue()).intValue();
            sb.append(ALPHABET.charAt(result));
        }
        return sb.toString();
    }

}
