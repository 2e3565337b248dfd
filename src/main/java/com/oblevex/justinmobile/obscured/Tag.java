package com.oblevex.justinmobile.obscured;

import java.util.Arrays;
import java.util.List;

/**
 * Represents a tag with its identifier, data and access rights.
 */
public class Tag {

    private TagId id;
    private byte[] data;
    private List<AccessRight> accessRights;
    private boolean secured;

    /**
     * Access right flags of a tag, each one a bit of an 8-bit mask.
     */
    public enum AccessRight {

        /**
         * Write allowed without security
         */
        WRITE_WITHOUT_SECURITY((byte) 0x20),

        /**
         * Read allowed without security
         */
        READ_WITHOUT_SECURITY((byte) 0x10),

        /**
         * Tag is writable
         */
        WRITABLE((byte) 0x08),

        /**
         * Tag is readable
         */
        READABLE((byte) 0x04),

        /**
         * Tag is removed if absent
         */
        REMOVE_IF_ABSENT((byte) 0x02),

        /**
         * Tag is overwritten if present
         */
        OVERWRITE_IF_PRESENT((byte) 0x01);

        /**
         * The mask value.
         */
        public byte mask;

        AccessRight(byte mask) {
            this.mask = mask;
        }
    }

    /**
     * Constructor of the class.
     *
     * @param id the tag identifier
     * @param data the tag data
     * @param accessRights the list of access rights
     * @param secured whether the tag is secured
     */
    public Tag(TagId id, byte[] data, List<AccessRight> accessRights, boolean secured) {
        // Arguments are stored by reference, not copied.
        this.id = id;
        this.data = data;
        this.accessRights = accessRights;
        this.secured = secured;
    }

    /**
     * Get the {@link TagId}
     *
     * @return the {@link TagId}
     */
    public TagId getId() {
        return this.id;
    }

    /**
     * Get the tag data
     *
     * @return the tag data
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * Set the tag data.
     *
     * @param data the tag data.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Get the tag data as HEX string.
     *
     * @return the HEX string
     */
    public String getDataHex() {
        return ByteUtils.toHexString(data);
    }

    /**
     * Get the valid access rights for the tag.
     *
     * @return the list of access rights
     */
    public List<AccessRight> getAccessRights() {
        return accessRights;
    }

    /**
     * Return whether the tag is secured or not.
     *
     * @return if is secured or not
     */
    public boolean isSecured() {
        return secured;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (!(other instanceof Tag))
            return false;
        // Comparison order is id, data, access rights, then the secured flag.
        if (!id.equals(((Tag) other).getId()))
            return false;
        // Data is compared by content. Two tags with null data count as equal here.
        if (!Arrays.equals(data, ((Tag) other).getData()))
            return false;
        // && binds tighter than ||, so the last clause reads as "both lists non-null and not
        // equal". A null list equals only a null list.
        if ((accessRights == null && ((Tag) other).getAccessRights() != null) ||
            (accessRights != null && ((Tag) other).getAccessRights() == null) ||
                (accessRights != null && ((Tag) other).getAccessRights() != null) &&
                !ListUtils.listsEqual(accessRights, ((Tag) other).getAccessRights()))
                    return false;
        if (secured != ((Tag) other).isSecured())
            return false;
        return true;
    }

    @Override
    public String toString() {
        // The output has the form "<id hex>-<data hex>" followed by " (NAME)" for each right, for
        // example "...-... (READABLE) (WRITABLE)". Null data leaves nothing after the dash.
        StringBuilder sBuilder = new StringBuilder(String.format("%s-%s",
                id.toString(),
                (data == null ? "" : ByteUtils.toHexString(data))));
        // An empty rights list adds no suffix.
        for (AccessRight ar : accessRights) {
            sBuilder.append(" (").append(ar.name()).append(")");
        }
        return sBuilder.toString();
    }
}
