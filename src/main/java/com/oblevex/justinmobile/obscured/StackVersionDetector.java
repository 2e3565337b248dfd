/*
 * Reads the protocol version from a SELECT-by-name APDU: CLA 00, INS A4, P1 04 and P2 00, with a
 * nonzero Lc and an optional Le. The last two bytes of the AID decide the version; only 01 00
 * gives STACK_0100. detectVersion catches every exception from parsing, so a malformed packet also
 * yields STACK_UNKNOWN. getStatusBytes supplies the matching reply: 9000 for STACK_0100 and 6F00
 * otherwise.
 */
package com.oblevex.justinmobile.obscured;

import java.util.Arrays;

/**
 * Determines which stack version is announced in the AID of a SELECT command.
 */
public class StackVersionDetector {

    private static final byte CLA_ISO = (byte)0x00;
    private static final byte INS_SELECT = (byte)0xA4;

    public enum StackVersion {
        STACK_UNKNOWN("FFFF"),
        STACK_0100("0100");

        private final String hexId;
        StackVersion(String hexId) {
            this.hexId = hexId;
        }

        public byte[] getStatusBytes() {
            if (this == STACK_0100) {
                return new byte[] {(byte)0x90, (byte)0x00};
            } else {
                return new byte[] {(byte)0x6f, (byte)0x00};
            }
        }
    }

    private Logger logger = LoggerFactory.getLogger(StackVersionDetector.class);

    public StackVersion detectVersion(byte[] data) {
        StackVersion version = StackVersion.STACK_UNKNOWN;
        try {
            version = parseSelect(data);
        } catch (Exception e) {
            logger.error("Error determining stack version: " + e.getLocalizedMessage());
        }
        return version;
    }

    private StackVersion parseSelect(byte[] data) {
        if (data.length < 5) { //ISO-7816-4 header + P1 + P2 + Lc
            throw new RuntimeException("Invalid ISO-7816-4 packet length");
        }
        if (data[0] != CLA_ISO) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet");
        }
        if (data[1] != (INS_SELECT)) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet");
        }
        if (data[2] != (byte) 0x04) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID P1 byte");
        }
        if (data[3] != (byte) 0x00) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID P2 byte");
        }
        int lc = data[4] & 0xFF;
        if (lc < 0x01) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID Lc byte");
        }
        // Accepts the packet either without Le (Lc + 5 bytes) or with one Le byte (Lc + 6 bytes).
        if (data.length != lc + 5 && data.length != lc + 6) { //add ISO-7816-4 header + P1 + P2 + Lc, and Le if present
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet length");
        }

        // Truncates to the header plus the AID, which drops any Le byte before the last two bytes
        // are taken. Example: a 7-byte AID ending 01 00 gives Lc 7, a 12-byte copy and the version
        // bytes 01 00.
        byte[] version = lastTwoBytes(Arrays.copyOf(data, lc + 5));

        // The decoded hexId of STACK_0100 is the only value compared; every other pair maps to
        // STACK_UNKNOWN.
        if (Arrays.equals(version, HexUtils.hexToBytes(StackVersion.STACK_0100.hexId))) {
            logger.debug("Select stack version is 0100");
            return StackVersion.STACK_0100;
        } else {
            logger.debug("Unknown stack version announced: " + ByteUtils.toHexString(version));
            return StackVersion.STACK_UNKNOWN;
        }
    }

    private byte[] lastTwoBytes(byte[] data) {
        byte[] value = new byte[2];
        System.arraycopy(data, data.length - 2, value, 0, 2);
        return value;
    }
}
