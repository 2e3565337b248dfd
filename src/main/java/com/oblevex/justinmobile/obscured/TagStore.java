/*
 * Decodes a hex string into bytes, parses them into a map from tag id to tag, and lets callers
 * look up, replace and remove tags before serializing the map back to hex. isValid requires tag 2
 * with 32 hex characters of data and tag 1 with non-empty hex data.
 */
package com.oblevex.justinmobile.obscured;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class TagStore {

    private static final byte AUTHENTICATION_LENGTH = 32;

    @VisibleForTesting
    public Map<TagId, Tag> getKeyTags() {
        return keyTags;
    }
    private Map<TagId, Tag> keyTags;

    public TagStore(String tagDataHex) throws JustinException {
        byte[] tagDataInput;
        try {
            tagDataInput = HexUtils.hexToBytes(tagDataHex);
        }
        catch (IllegalArgumentException ex) {
            // Malformed hex surfaces as a checked JustinException instead of the unchecked
            // IllegalArgumentException.
            throw new JustinException(402);
        }
        keyTags = KeyTags.parseTags(tagDataInput);
    }

    public String buildHexData() {
        return KeyTags.serializeTags(this.keyTags);
    }

    /**
     * Checks run in order, tag 2 before tag 1, and the first failed check returns false.
     */
    public boolean isValid() {
        // Check first we have Tag 2
        TagId tagId2 = new TagId(TagId.ID_TWO);
        if (!keyTags.containsKey(tagId2)) {
            return false;
        }
        // Validate Tag 2 properties
        if (TextUtils.isEmpty(keyTags.get(tagId2).getDataHex()) || !HexUtils.isHex(keyTags.get(tagId2).getDataHex())
                || keyTags.get(tagId2).getDataHex().length() != AUTHENTICATION_LENGTH) {
            return false;
        }

        // Now check for Tag 1
        TagId tagId1 = new TagId(TagId.ID_ONE);
        if (!keyTags.containsKey(tagId1)) {
            return false;
        }
        // Validate Tag 1 properties
        if (TextUtils.isEmpty(keyTags.get(tagId1).getDataHex()) || !HexUtils.isHex(keyTags.get(tagId1).getDataHex())) {
            return false;
        }
        return true;
    }

    public boolean containsKeyTag(TagId id) {
        return this.keyTags.containsKey(id);
    }

    public Tag getKeyTag(TagId id) {
        Tag result = null;
        if (containsKeyTag(id)) {
            result = this.keyTags.get(id);
        }
        return result;
    }

    /**
     * The map is keyed by the tag's own id, so a tag with an existing id replaces the stored one.
     */
    public void updateKeyTag(Tag tag) {
        this.keyTags.put(tag.getId(), tag);
    }

    public void deleteKeyTag(Tag tag) {
        // Only the id is used, so any tag carrying the same id removes the stored entry.
        this.keyTags.remove(tag.getId());
    }

    public Set<TagId> getTagSet() {
        // The returned set is the map's key view, so removing an id from it also removes that tag.
        return this.keyTags.keySet();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;
        TagStore otherStore = (TagStore) other;
        if (!this.keyTags.equals(otherStore.keyTags))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        if (this.keyTags == null) {
            return 0;
        }
        // Only key hashes are combined, so stores that differ only in tag data share a hash, which
        // still agrees with equals.
        int hash = 0;
        Iterator<TagId> iterator = this.keyTags.keySet().iterator();
        while (iterator.hasNext()) {
            TagId id = iterator.next();
            hash = hash * 17 + id.hashCode();
        }
        return hash;
    }
}
