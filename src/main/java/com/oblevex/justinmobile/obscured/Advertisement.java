package com.oblevex.justinmobile.obscured;

import java.util.UUID;

/**
 * A lock's advertisement, read from the scan record's AD structures (length, AD type, data).
 * Every lock lists its service UUID B6E60001-E2E3-BC82-4C72-929D0D29CA17 (AD type 0x06 or 0x07,
 * UUID little-endian). A BLUEnet lock also sends manufacturer data (AD type 0xFF):
 * company id 0x0B1E (little-endian 1E 0B), then its type byte and its status byte (0 = ready).
 */
public class Advertisement {

    public static final UUID LOCK_SERVICE = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");
    static final int BLUENET_COMPANY_ID = 0x0B1E;

    public enum Status {
        READY, BUSY;

        public boolean isUsable() {
            return this == READY;
        }
    }

    private final boolean bluenet;
    private final int type;
    private final Status status;

    private Advertisement(boolean bluenet, int type, Status status) {
        this.bluenet = bluenet;
        this.type = type;
        this.status = status;
    }

    /**
     * @return the lock's advertisement, or null when the record is not a lock's
     */
    public static Advertisement parse(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        boolean lock = false;
        Advertisement bluenet = null;
        int i = 0;
        while (i < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xFF;
            if (i + 1 + length > scanRecord.length) {
                return null;
            }
            int adType = scanRecord[i + 1] & 0xFF;
            if ((adType == 0x06 || adType == 0x07) && (length - 1) % 16 == 0) {
                for (int u = i + 2; u < i + 1 + length; u += 16) {
                    lock |= LOCK_SERVICE.equals(uuidAt(scanRecord, u));
                }
            } else if (adType == 0xFF && length >= 5
                    && ((scanRecord[i + 2] & 0xFF) | (scanRecord[i + 3] & 0xFF) << 8) == BLUENET_COMPANY_ID) {
                bluenet = new Advertisement(true, scanRecord[i + 4] & 0xFF,
                        scanRecord[i + 5] == 0 ? Status.READY : Status.BUSY);
            }
            i += 1 + length;
        }
        if (!lock) {
            return null;
        }
        return bluenet != null ? bluenet : new Advertisement(false, 0, Status.READY);
    }

    private static UUID uuidAt(byte[] data, int offset) {
        long msb = 0;
        long lsb = 0;
        for (int n = 0; n < 8; n++) {
            lsb |= (data[offset + n] & 0xFFL) << (8 * n);
            msb |= (data[offset + 8 + n] & 0xFFL) << (8 * n);
        }
        return new UUID(msb, lsb);
    }

    public boolean isBluenet() {
        return bluenet;
    }

    public int getType() {
        return type;
    }

    public Status getStatus() {
        return status;
    }
}
