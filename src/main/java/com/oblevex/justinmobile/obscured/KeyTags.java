/*
 * Converts between an encoded tag blob and a map of Tag objects keyed by TagId. parseTags reads
 * audit records, seeds the two common writable tags, keeps tags zero to two as secured tags, and
 * unwraps each tag-three record into an unsecured general purpose tag whose first byte carries its
 * access-right bits. serializeTags reverses this: it writes secured tags as plain records, wraps
 * every other tag into a tag-three record, and hex-encodes the result. Reserved ids (ten, eleven,
 * sixteen) are never taken from the input nor written to the output, and both directions share the
 * id normalization and reserved-id helpers.
 */
package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class KeyTags {

    private static Logger log = LoggerFactory.getLogger(KeyTags.class);
    /**
     * Tag ids in their leading-zero-stripped form; parsing skips them, serialization drops them
     * and removeReservedTags removes them, always compared with Arrays.equals because they are
     * arrays.
     */
    private static List<byte[]> reservedTags = Arrays.asList(TagId.ID_TEN, TagId.ID_ELEVEN, TagId.ID_SIXTEEN);

    public static Map<TagId, Tag> parseTags(byte[] tagBytes) throws JustinException {
        // ConcurrentHashMap rejects null keys and values, so every TagId and Tag put into this map
        // must be non-null.
        Map<TagId, Tag> tags = new ConcurrentHashMap<>();

        AuditBuilder builder = new AuditBuilder();
        List<AuditRecord> auditRecords;
        try {
            // Any failure to decode the outer records, whatever its type, becomes the same
            // JustinException 402 that is used below for missing required tags.
            auditRecords = builder.parse(tagBytes);
        } catch (Exception e) {
            throw new JustinException(402);
        }

        /*
            Creation of common tags
         */
        List<Tag.AccessRight> tagElevenAccessRights = new ArrayList<>();
        // Tags eleven and ten are always in the result, with empty data and writable
        // without-security rights; because reserved ids are skipped below, nothing in the input
        // can replace them.
        tagElevenAccessRights.add(Tag.AccessRight.WRITABLE);
        tagElevenAccessRights.add(Tag.AccessRight.WRITE_WITHOUT_SECURITY);
        TagId tagElevenId = new TagId(TagId.ID_ELEVEN);
        tags.put(tagElevenId, new Tag(tagElevenId, new byte[0], tagElevenAccessRights, false));

        List<Tag.AccessRight> tagTenAccessRights = new ArrayList<>();
        tagTenAccessRights.add(Tag.AccessRight.WRITABLE);
        tagTenAccessRights.add(Tag.AccessRight.WRITE_WITHOUT_SECURITY);
        TagId tagTenId = new TagId(TagId.ID_TEN);
        tags.put(tagTenId, new Tag(tagTenId, new byte[0], tagTenAccessRights, false));


        for (int i = 0; i < auditRecords.size(); i++) {
            AuditRecord auditRecord = auditRecords.get(i);
            List<Tag.AccessRight> accessRights = new ArrayList<>();
            // The record id is a long; turning it into bytes and stripping leading zeros makes it
            // comparable with the short TagId constants, e.g. bytes 00 00 05 become the single
            // byte 05.
            byte[] tagIdBytes = stripLeadingZeros(ByteUtils.longToBytes(auditRecord.getTagId()));
            if (!isReservedTag(tagIdBytes)) {
                // Tags zero, one and two keep the record value unchanged, are marked secured and
                // get an empty access-right list; a later record with the same id overwrites an
                // earlier one.
                if (Arrays.equals(tagIdBytes, TagId.ID_ZERO)) {
                    TagId tagId = new TagId(TagId.ID_ZERO);
                    tags.put(tagId, new Tag(tagId, auditRecord.getValue(), accessRights, true));
                } else if (Arrays.equals(tagIdBytes, TagId.ID_ONE)) {
                    TagId tagId = new TagId(TagId.ID_ONE);
                    tags.put(tagId, new Tag(tagId, auditRecord.getValue(), accessRights, true));
                } else if (Arrays.equals(tagIdBytes, TagId.ID_TWO)) {
                    TagId tagId = new TagId(TagId.ID_TWO);
                    tags.put(tagId, new Tag(tagId, auditRecord.getValue(), accessRights, true));
                } else if (Arrays.equals(tagIdBytes, TagId.ID_THREE)) {
                    // Tag three is a wrapper: byte 0 holds access-right flags and the rest holds
                    // one nested record. Any exception in here, including an empty value failing
                    // on tagData[0] or the 402 thrown by the nested parse, is only logged, and
                    // that wrapper is skipped while parsing continues.
                    try {
                        byte[] tagData = auditRecord.getValue();
                        byte accessRightByte = tagData[0];

                        // A right is added when every bit of its mask is set in the flag byte; the
                        // order of these checks fixes the order of the resulting list.
                        if ((accessRightByte & Tag.AccessRight.WRITE_WITHOUT_SECURITY.mask) == Tag.AccessRight.WRITE_WITHOUT_SECURITY.mask) {
                            accessRights.add(Tag.AccessRight.WRITE_WITHOUT_SECURITY);
                        }

                        if ((accessRightByte & Tag.AccessRight.READ_WITHOUT_SECURITY.mask) == Tag.AccessRight.READ_WITHOUT_SECURITY.mask) {
                            accessRights.add(Tag.AccessRight.READ_WITHOUT_SECURITY);
                        }

                        if ((accessRightByte & Tag.AccessRight.WRITABLE.mask) == Tag.AccessRight.WRITABLE.mask) {
                            accessRights.add(Tag.AccessRight.WRITABLE);
                        }

                        if ((accessRightByte & Tag.AccessRight.READABLE.mask) == Tag.AccessRight.READABLE.mask) {
                            accessRights.add(Tag.AccessRight.READABLE);
                        }

                        if ((accessRightByte & Tag.AccessRight.REMOVE_IF_ABSENT.mask) == Tag.AccessRight.REMOVE_IF_ABSENT.mask) {
                            accessRights.add(Tag.AccessRight.REMOVE_IF_ABSENT);
                        }

                        if ((accessRightByte & Tag.AccessRight.OVERWRITE_IF_PRESENT.mask) == Tag.AccessRight.OVERWRITE_IF_PRESENT.mask) {
                            accessRights.add(Tag.AccessRight.OVERWRITE_IF_PRESENT);
                        }

                        // Skip the first AccessRight byte
                        List<AuditRecord> auditRecordList;
                        try {
                            auditRecordList = builder.parseLimited(tagData, 1);
                        } catch (Exception e) {
                            throw new JustinException(402);
                        }
                        // A wrapper that decodes to zero records or to several records is ignored
                        // without any error.
                        if (auditRecordList.size() == 1) {
                            AuditRecord generalPurposeRecord = auditRecordList.get(0);
                            TagId tagId = new TagId(stripLeadingZeros(ByteUtils.longToBytes(generalPurposeRecord.getTagId())));

                            //Check if some of the reserved tags ended in the general purpose tag
                            if (!isReservedTag(stripLeadingZeros(ByteUtils.longToBytes(generalPurposeRecord.getTagId())))) {

                                //Check if the tag has been built in previous steps...
                                boolean built = false;
                                TagId currentTagId;
                                // Linear scan relying on TagId.equals; for general purpose ids the
                                // first wrapper wins, unlike tags zero to two, where the last
                                // record wins.
                                for (Iterator<TagId> it = tags.keySet().iterator(); it.hasNext(); ) {
                                    currentTagId = it.next();
                                    if (currentTagId.equals(tagId)) {
                                        built = true;
                                        break;
                                    }
                                }
                                //Tags zero to two and already built tags are not taken from a general purpose tag
                                if (!Arrays.equals(tagId.bytes, TagId.ID_ZERO) &&
                                        !Arrays.equals(tagId.bytes, TagId.ID_ONE) &&
                                        !Arrays.equals(tagId.bytes, TagId.ID_TWO) &&
                                        !built) {
                                    // The nested tag gets the rights decoded from its wrapper's
                                    // flag byte and is marked unsecured, which routes it back
                                    // through a tag-three wrapper in serializeTags.
                                    tags.put(tagId, new Tag(tagId, generalPurposeRecord.getValue(), accessRights, false));
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.error("Error adding general purpose tags", e);
                    }
                }
            }
        }
        // All three secured tags must appear in the input; otherwise the whole parse fails with
        // 402, even if other tags were built.
        if (!tags.containsKey(new TagId(TagId.ID_ZERO)) || !tags.containsKey(new TagId(TagId.ID_ONE)) || !tags.containsKey(new TagId(TagId.ID_TWO))) {
            throw new JustinException(402);
        }

        return tags;
    }

    public static String serializeTags(Map<TagId, Tag> tags) {
        AuditBuilder builder = new AuditBuilder();
        Set<TagId> tagsSet = tags.keySet();

        List<TagId> sortedIDs = new ArrayList<>(tagsSet);
        // Sorting by TagId's natural order makes the output independent of the map's iteration
        // order.
        Collections.sort(sortedIDs);

        List<AuditRecord> order = new ArrayList<>();
        for (TagId id : sortedIDs) {
            Tag tag = tags.get(id);

            //Reserved tags are not serialized.
            if (isReservedTag(tag.getId().bytes)) {
                continue;
            } else {
                // Secured tags become plain records whose id is rebuilt from the tag's id bytes,
                // the reverse of the conversion in parseTags.
                if (tag.isSecured()) {
                    order.add(new AuditRecord(ByteUtils.bigEndianToLong(tag.getId().bytes), tag.getData()));

                } else {
                    //Non secured tags are wrapped in a general purpose tag prefixed with their access rights
                    AuditRecord record = new AuditRecord(ByteUtils.bigEndianToLong(tag.getId().bytes), tag.getData());
                    List<AuditRecord> wrapper = new ArrayList<>();
                    wrapper.add(record);
                    byte[] wrapped = builder.serialize(wrapper);


                    // Rights are ORed into one byte, the inverse of the mask checks in parseTags;
                    // e.g. rights with masks 0x01 and 0x04 give 0x05, and an empty list gives 0.
                    byte accessRights = 0;
                    for (Tag.AccessRight right : tag.getAccessRights()) {
                        accessRights |= right.mask;
                    }

                    // The flag byte goes in front of the serialized single-record list, producing
                    // the layout parseTags reads back: flag byte, then one nested record.
                    wrapped = ByteUtils.prepend(accessRights, wrapped);
                    order.add(new AuditRecord(ByteUtils.bigEndianToLong(TagId.ID_THREE), wrapped));
                }
            }
        }
        // Secured records and wrappers are serialized together in sorted order and returned as a
        // hex string, not raw bytes.
        return ByteUtils.toHexString(builder.serialize(order));
    }

    /**
     * Copies from the first non-zero byte, e.g. {0x00, 0x00, 0x0A, 0x00} gives {0x0A, 0x00}; an
     * all-zero or empty input gives the single byte {0x00}, so id zero still has a one-byte form.
     */
    private static byte[] stripLeadingZeros(byte[] input) {
        byte[] result;
        int firstNonZero = -1;
        for (int i = 0; i < input.length; i++) {
            if (input[i] != 0x00) {
                firstNonZero = i;
                break;
            }
        }
        if (firstNonZero == -1) {
            result = new byte[]{ 0x00 };
        } else {
            result = new byte[input.length - firstNonZero];
            System.arraycopy(input, firstNonZero, result, 0, input.length - firstNonZero);
        }
        return result;
    }

    /**
     * Expects an already stripped id, because the reserved constants are compared byte for byte;
     * the loop stops at the first match.
     */
    private static boolean isReservedTag(byte[] normalizedTag) {
        boolean result = false;
        for (int i = 0; i < reservedTags.size() && !result; i++) {
            if (Arrays.equals(reservedTags.get(i), normalizedTag)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Method that removes the reserved tags.
     *
     * @param key The MobileKey whose reserved tags are removed.
     */
    public static void removeReservedTags(MobileKey key) {
        // Here ids are compared by their raw bytes, without stripping leading zeros.
        Set<TagId> ids = key.getTagSet();
        for (TagId id : ids) {
            for (int i = 0; i < reservedTags.size(); i++) {
                if (Arrays.equals(reservedTags.get(i), id.bytes)) {
                    ids.remove(id);
                    break;
                }
            }
        }
    }

    /**
     * Adds tag sixteen as a readable tag holding the value, only when the value is 1.
     *
     * @param key MobileKey to update.
     */
    public static void setReadableTag(MobileKey key, int value) {
        // The stored data is the single byte (byte) value, i.e. 0x01, with READABLE as its only
        // right; because sixteen is a reserved id, serializeTags never writes this tag.
        switch (value) {
            case 1:
                List<Tag.AccessRight> tagSixteenAccessRight = new ArrayList<>();
                tagSixteenAccessRight.add(Tag.AccessRight.READABLE);
                TagId id = new TagId(TagId.ID_SIXTEEN);
                key.updateKeyTag(new Tag(id, new byte[]{(byte) value}, tagSixteenAccessRight, false));
                break;
            case 0:
                break;
            default:
                break;
        }
    }
}
