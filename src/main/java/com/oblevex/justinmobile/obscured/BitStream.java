/*
 * Holds a fixed-size byte buffer and treats it as a stream of bits, with bits numbered from the
 * most significant bit of each byte and one shared cursor. seek moves the cursor. readBits copies
 * bits from the cursor into a caller's array, and writeBits overwrites bits at the cursor from a
 * caller's byte array; both leave the cursor just past the last bit handled. The buffer never
 * grows, so reads and writes stop silently at its end.
 */
package com.oblevex.justinmobile.obscured;

import com.google.common.primitives.UnsignedInteger;

public class BitStream {
    /**
     * One int per buffer byte, tested only through masks on bits 7 to 0, so negative values copied
     * from signed bytes behave like their unsigned byte.
     */
    private int[] bits;
    private int bitPosition;

    public enum SeekMode {
        SET,
        CUR,
        END;
    }

    BitStream(byte[] input) {
        this.bits = new int[input.length];
        for (int i = 0; i < input.length; i++) {
            this.bits[i] = input[i];
        }
        this.bitPosition = 0;
    }

    public int bitLength() {
        return this.bits.length * 8;
    }

    public int getBitPosition() {
        return this.bitPosition;
    }

    /**
     * Stores the new cursor without checking bounds and returns it; END counts from bitLength, so
     * seek(-1, END) on a 2-byte stream gives 15.
     */
    public int seek(int offset, SeekMode mode) {
        switch (mode) {
            case SET:
                this.bitPosition = offset;
                break;
            case CUR:
                this.bitPosition += offset;
                break;
            case END:
                this.bitPosition = this.bitLength() + offset;
                break;
        }
        return this.bitPosition;
    }

    /**
     * Starts offset bits past the cursor and packs the bits from bit 7 of output[0] downward,
     * setting or clearing each target bit and leaving later output bits untouched, so output needs
     * non-null elements. The return value is the count actually read, which is fewer near the end;
     * the skipped offset is not counted, though the cursor still moves past it.
     */
    public int readBits(UnsignedInteger[] output, int offset, int numberOfBits) {
        int address = this.bitPosition + offset;
        UnsignedInteger outputByte = UnsignedInteger.fromIntBits(0);
        UnsignedInteger outputBit = UnsignedInteger.fromIntBits(0);
        UnsignedInteger inputByte = UnsignedInteger.fromIntBits(address >> 3);
        // Splits the address into byte and bit index: address 13 gives byte 1, bit 5, which is
        // tested with mask 1 << (7 - 5) = 0x04.
        UnsignedInteger inputBit = UnsignedInteger.fromIntBits(address - (address >> 3 << 3));
        while (address < this.bitPosition + offset + numberOfBits && address < this.bitLength()) {
            if ((this.bits[inputByte.intValue()] & (1 << (7 - inputBit.byteValue()))) != 0) {
                int temp = (output[outputByte.intValue()].intValue() | (1 << (7 - outputBit.intValue())));
                output[outputByte.intValue()] = UnsignedInteger.fromIntBits((temp & 0xFF));
            } else {
                // -1 - mask equals the complement of mask, so only the target bit is cleared.
                int temp = (output[outputByte.intValue()].intValue() & (-1 - (1 << (7 - outputBit.byteValue()))));
                output[outputByte.intValue()] = UnsignedInteger.fromIntBits((temp & 0xFF));
            }
            address++;

            if (inputBit.intValue() == 7) {
                inputBit = UnsignedInteger.fromIntBits(0);
                inputByte = inputByte.plus(UnsignedInteger.fromIntBits(1));
            } else {
                inputBit = inputBit.plus(UnsignedInteger.fromIntBits(1));
            }

            if (outputBit.intValue() == 7) {
                outputBit = UnsignedInteger.fromIntBits(0);
                outputByte = outputByte.plus(UnsignedInteger.fromIntBits(1));
            } else {
                outputBit = outputBit.plus(UnsignedInteger.fromIntBits(1));
            }
        }
        int bitsRead = address - this.bitPosition - offset;
        this.bitPosition = address;
        return bitsRead;
    }

    /**
     * Copies numberOfBits bits, starting offset bits into input, onto the stream at the cursor in
     * the same bit order; bits that would land past bitLength are dropped.
     */
    public void writeBits(byte[] input, int offset, int numberOfBits) {
        int address = this.bitPosition;
        UnsignedInteger byteOffset = UnsignedInteger.fromIntBits(offset >> 3);
        UnsignedInteger bitOffset = UnsignedInteger.fromIntBits(offset - (offset >> 3 << 3));
        UnsignedInteger byteAddress = UnsignedInteger.fromIntBits(address >> 3);
        UnsignedInteger bitAddress = UnsignedInteger.fromIntBits(address - (address >> 3 << 3));
        while (address < this.bitPosition + numberOfBits && address < this.bitLength()) {
            if ((input[byteOffset.intValue()] & (1 << (7 - bitOffset.byteValue()))) != 0) {
                int temp = (bits[byteAddress.intValue()] | (1 << (7 - bitAddress.byteValue())));
                bits[byteAddress.intValue()] = (temp & 0xFF);
            } else {
                int temp = (this.bits[byteAddress.intValue()] & (-1 ^ (1 << (7 - bitAddress.byteValue()))));
                bits[byteAddress.intValue()] = (temp & 0xFF);
            }
            address++;

            if (bitAddress.intValue() == 7) {
                bitAddress = UnsignedInteger.fromIntBits(0);
                byteAddress = byteAddress.plus(UnsignedInteger.fromIntBits(1));
            } else {
                bitAddress = bitAddress.plus(UnsignedInteger.fromIntBits(1));
            }

            if (bitOffset.intValue() == 7) {
                bitOffset = UnsignedInteger.fromIntBits(0);
                byteOffset = byteOffset.plus(UnsignedInteger.fromIntBits(1));
            } else {
                bitOffset = bitOffset.plus(UnsignedInteger.fromIntBits(1));
            }
        }
        this.bitPosition = address;
    }

}
