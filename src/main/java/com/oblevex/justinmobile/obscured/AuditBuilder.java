package com.oblevex.justinmobile.obscured;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses and serializes BER-TLV records: tag bytes, BER length, value.
 */
public class AuditBuilder {

    /**
     * @throws IllegalArgumentException when the data is not a sequence of whole records
     */
    public List<AuditRecord> parse(byte[] data) {
        return parseLimited(data, 0);
    }

    /**
     * Parses the records that start at the offset.
     */
    public List<AuditRecord> parseLimited(byte[] data, int offset) {
        List<AuditRecord> records = new ArrayList<>();
        int i = offset;
        while (i < data.length) {
            // Tag: a first byte whose low five bits all set announce more bytes, each but the last with bit 8 set
            long tag = data[i] & 0xFF;
            if ((data[i++] & 0x1F) == 0x1F) {
                do {
                    require(data, i, 1);
                    tag = (tag << 8) | (data[i] & 0xFF);
                } while ((data[i++] & 0x80) != 0);
            }
            // Length: short form below 0x80, else 0x8N followed by N length bytes
            require(data, i, 1);
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                require(data, i, count);
                length = 0;
                for (int n = 0; n < count; n++) {
                    length = (length << 8) | (data[i++] & 0xFF);
                }
            } else if (length == 0x80) {
                throw new IllegalArgumentException("Indefinite BER length");
            }
            require(data, i, length);
            byte[] value = new byte[length];
            System.arraycopy(data, i, value, 0, length);
            i += length;
            records.add(new AuditRecord(tag, value));
        }
        return records;
    }

    public byte[] serialize(List<AuditRecord> records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (AuditRecord record : records) {
            writeBigEndian(out, record.getTagId());
            int length = record.getLength();
            if (length >= 0x80) {
                int count = length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
                out.write(0x80 | count);
                for (int n = count - 1; n >= 0; n--) {
                    out.write(length >> (8 * n));
                }
            } else {
                out.write(length);
            }
            out.write(record.getValue(), 0, length);
        }
        return out.toByteArray();
    }

    private static void writeBigEndian(ByteArrayOutputStream out, long value) {
        int count = 1;
        while (count < 8 && (value >>> (8 * count)) != 0) {
            count++;
        }
        for (int n = count - 1; n >= 0; n--) {
            out.write((int) (value >>> (8 * n)));
        }
    }

    private static void require(byte[] data, int from, int count) {
        if (from + count > data.length) {
            throw new IllegalArgumentException("Truncated BER-TLV record");
        }
    }
}
