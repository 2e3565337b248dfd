package com.oblevex.justinmobile.obscured;

/**
 * One BER-TLV record: a tag number and its value.
 */
public class AuditRecord {

    private final long tagId;
    private final byte[] value;

    public AuditRecord(long tagId, byte[] value) {
        this.tagId = tagId;
        this.value = value;
    }

    public long getTagId() {
        return tagId;
    }

    public byte[] getValue() {
        return value;
    }

    public int getLength() {
        return value.length;
    }
}
