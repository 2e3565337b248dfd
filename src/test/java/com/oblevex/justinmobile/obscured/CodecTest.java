/*
 * Checks the byte-level codecs and helpers with fixed inputs and expected outputs: the text
 * codec's round trip and refusals, the CRC-16 check value, base64 and hex conversion, byte array
 * operations, the growable ByteBlock, IndexPair matching and bit-level reads and writes in
 * BitStream. Each test is independent and builds its own inputs.
 */
package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.primitives.UnsignedInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    @Test
    public void byteStringCodecRoundTrips() {
        // Samples cover single extreme bytes, bytes with high prefix bits and a ten-byte run, so
        // both short and multi-symbol encodings must round trip.
        byte[][] samples = {
                {0x00}, {(byte) 0xFF}, {(byte) 0xF0, 0x0F}, {(byte) 0xF8, (byte) 0xF8, (byte) 0xF8},
                {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 0x5A, (byte) 0xC3}
        };
        for (byte[] sample : samples) {
            String text = ByteStringCodec.encode(sample);
            // Encoded text may use only digits and ASCII letters, and decoding must give back the
            // exact bytes.
            assertTrue(text, text.matches("[0-9A-Za-z]+"));
            assertArrayEquals(text, sample, ByteStringCodec.decode(text));
        }
        // prefixes 11110 and 11111 take the last two symbols
        assertEquals('y', ByteStringCodec.encode(new byte[]{(byte) 0xF0}).charAt(0));
        assertEquals('z', ByteStringCodec.encode(new byte[]{(byte) 0xF8}).charAt(0));
    }

    @Test
    public void byteStringCodecRejectsInvalidText() {
        // Invalid input, whether empty, holding a character outside the alphabet or carrying
        // surplus bits, decodes to an empty array rather than throwing.
        assertEquals(0, ByteStringCodec.decode("").length);
        assertEquals(0, ByteStringCodec.decode("A-B").length);
        // a last symbol with bits beyond the byte boundary
        assertEquals(0, ByteStringCodec.decode("0z").length);
    }

    @Test
    public void crc16IsX25() {
        // The standard check value for "123456789" is 0x906E, which the helper returns low byte
        // first as 6E 90.
        assertArrayEquals(new byte[]{0x6E, (byte) 0x90}, Crc16.checksum("123456789".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void base64Helpers() {
        // encode joins the two parts with a colon before encoding; decodeToString returns the
        // decoded bytes as uppercase hex, here the ASCII codes of "user:secret".
        String encoded = Base64Utils.encode("user", "secret");
        assertEquals("user:secret", new String(Base64Utils.decode(encoded), StandardCharsets.UTF_8));
        assertEquals("757365723A736563726574", Base64Utils.decodeToString(encoded));
    }

    @Test
    public void hexAndByteArrays() {
        // hexToBytes accepts mixed case, while isHex refuses an odd length and a non-hex digit.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, HexUtils.hexToBytes("0aFF"));
        assertFalse(HexUtils.isHex("ABC"));
        assertFalse(HexUtils.isHex("0G"));
        assertEquals("0AFF", ByteUtils.toHexString(new byte[]{0x0A, (byte) 0xFF}));
        // append then prepend builds {1, 2, 3}; concat treats a null first array as empty.
        assertArrayEquals(new byte[]{1, 2, 3}, ByteUtils.prepend((byte) 1, ByteUtils.append(new byte[]{2}, (byte) 3)));
        assertArrayEquals(new byte[]{1, 2}, ByteUtils.concat(null, new byte[]{1, 2}));
        // Rotating left moves the first byte to the end and rotating right moves the last byte to
        // the front; an empty array gives null.
        assertArrayEquals(new byte[]{2, 3, 1}, ByteUtils.rotate(new byte[]{1, 2, 3}, Rotation.Direction.LEFT));
        assertArrayEquals(new byte[]{3, 1, 2}, ByteUtils.rotate(new byte[]{1, 2, 3}, Rotation.Direction.RIGHT));
        assertNull(ByteUtils.rotate(new byte[0], Rotation.Direction.RIGHT));
        // The three bytes form 0x010204 = 66052; shifting right by 9 bits gives 129 = 0x81 in the
        // last byte with the leading bytes cleared.
        assertArrayEquals(new byte[]{0x00, 0x00, (byte) 0x81}, ByteUtils.shiftRight(new byte[]{0x01, 0x02, 0x04}, 9));
        assertArrayEquals(new byte[]{0x0F}, ByteUtils.or(new byte[]{0x0C}, new byte[]{0x03}));
        // or needs arrays of equal length and gives null otherwise.
        assertNull(ByteUtils.or(new byte[1], new byte[2]));
        // intToBytes gives three bytes for 0x010203, littleEndianToLong reads {1, 2} as 0x0201,
        // and longToBytes(256) gives eight big-endian bytes.
        assertArrayEquals(new byte[]{0x01, 0x02, 0x03}, ByteUtils.intToBytes(0x010203));
        assertEquals(0x0201, ByteUtils.littleEndianToLong(new byte[]{1, 2}));
        assertEquals(0x0102, ByteUtils.bigEndianToLong(new byte[]{1, 2}));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 1, 0}, ByteUtils.longToBytes(256));
        byte[] reversed = {1, 2, 3};
        ByteUtils.reverseBytes(reversed);
        assertArrayEquals(new byte[]{3, 2, 1}, reversed);
        // Bit 7 is the most significant bit of the byte, so 0x80 has it set and bit 6 clear.
        assertTrue(BitUtils.isBitSet((byte) 0x80, 7));
        assertFalse(BitUtils.isBitSet((byte) 0x80, 6));
    }

    @Test
    public void byteBlockAppends() {
        // The empty anonymous body is enough to create a ByteBlock starting with the byte 1.
        ByteBlock block = new ByteBlock(new byte[]{1}) { };
        block.appendByte((byte) 2);
        block.appendWithOrder(new byte[]{3, 4}, ByteOrder.nativeOrder());
        ByteOrder other = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        // Bytes in the native order are appended as given and bytes in the other order reversed,
        // so 5, 6 lands as 06 05 and the block reads 010203040605.
        block.appendWithOrder(new byte[]{5, 6}, other);
        assertEquals("0102030406 05".replace(" ", ""), block.getDataHex());
        assertEquals(6, block.length());
        // The length prefix for six bytes equals longToBytes(6), the eight-byte big-endian form.
        assertArrayEquals(ByteUtils.longToBytes(6), block.getLengthPrefix());
        ByteBlock empty = new ByteBlock() { };
        empty.appendByte((byte) 7);
        assertEquals("07", empty.getDataHex());
    }

    @Test
    public void indexPairMatching() {
        // A single value is a match and returns itself; two different values give -1, and a pair
        // of -1 is not a match.
        assertTrue(new IndexPair(4).isMatching());
        assertEquals(4, new IndexPair(4).getMatchedValue());
        assertEquals(-1, new IndexPair(4, 5).getMatchedValue());
        assertFalse(new IndexPair(-1, -1).isMatching());
    }

    @Test
    public void bitStreamReadsAndWritesAcrossBytes() {
        BitStream stream = new BitStream(new byte[2]);
        // Four bits of 0xB0 (1011) then six bits of 0xFF leave the position at bit 10 in a 16-bit
        // stream.
        stream.writeBits(new byte[]{(byte) 0xB0}, 0, 4);
        stream.writeBits(new byte[]{(byte) 0xFF}, 0, 6);
        assertEquals(10, stream.getBitPosition());
        // From bit 2 the next eight bits are the last two ones of 1011 and the six ones written
        // after them, so the read gives 0xFF.
        stream.seek(2, BitStream.SeekMode.SET);
        UnsignedInteger[] out = {UnsignedInteger.ZERO, UnsignedInteger.ZERO};
        assertEquals(8, stream.readBits(out, 0, 8));
        assertEquals(0xFF, out[0].intValue());
        // reading stops at the end of the stream
        assertEquals(6, stream.readBits(out, 0, 8));
        assertEquals(16, stream.bitLength());
        // seek returns the new position, here one bit before the end of the 16 bits.
        assertEquals(15, stream.seek(-1, BitStream.SeekMode.END));
    }
}
