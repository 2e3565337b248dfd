/*
 * Checks how keys and audit data are modelled: parsing a mobile key from BER-TLV hex, looking up
 * and updating its tags, the opening-mode tag, turning an audit trail into a Result, grouping
 * status bytes and the generic TLV parser and serializer. KEY_HEX is shared by the key tests, but
 * each test builds its own MobileKey from it, so changes made in one test do not reach another.
 */
package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyModelTest {

    // tag 0, tag 1 (access data), tag 2 (16-byte secret), tag 3 wrapping tag 5 (readable, writable, write without security)
    static final String KEY_HEX = "000401020304" + "0103AABBCC" + "0210000102030405060708090A0B0C0D0E0F"
            + "03052C0502BEEF";

    @Test
    public void mobileKeyFromHexBackToHex() throws Exception {
        // Tag 1 is looked up by its constant and returns the access data AABBCC.
        MobileKey key = new MobileKey(KEY_HEX);
        assertTrue(key.isValid());
        assertEquals("AABBCC", key.getKeyTag(new TagId(TagId.ID_ONE)).getDataHex());
        // Tag 5 sits inside tag 3 yet is found directly, and a second parse yields an equal tag,
        // so tags compare by content rather than identity.
        Tag general = key.getKeyTag(new TagId(new byte[]{5}));
        assertEquals("BEEF", general.getDataHex());
        assertEquals(general, new MobileKey(KEY_HEX).getKeyTag(new TagId(new byte[]{5})));
        assertEquals(Arrays.asList(Tag.AccessRight.WRITE_WITHOUT_SECURITY, Tag.AccessRight.WRITABLE, Tag.AccessRight.READABLE),
                general.getAccessRights());
        // reserved tags 10 and 11 exist but are not serialized
        assertTrue(key.containsKeyTag(new TagId(TagId.ID_ELEVEN)));
        // Serializing reproduces KEY_HEX exactly.
        assertEquals(KEY_HEX, key.buildHexData());

        // Replacing the two-byte value BEEF with the single byte 12 lowers tag 5's length from 02
        // to 01 and the enclosing tag 3's from 05 to 04.
        general.setData(new byte[]{0x12});
        key.updateKeyTag(general);
        assertEquals(KEY_HEX.replace("03052C0502BEEF", "03042C050112"), key.buildHexData());
    }

    @Test
    public void mobileKeyRefusesInvalidHexAndMissingTags() {
        // The first string is not hex, the second declares three bytes for tag 0 with none
        // following and lacks tags 1 and 2, and the third lacks tag 0; each must fail with error
        // 402.
        for (String hex : new String[]{"00ZZ", "0003", "0103AABBCC0210000102030405060708090A0B0C0D0E0F"}) {
            try {
                new MobileKey(hex);
                fail(hex);
            } catch (JustinException e) {
                assertEquals(402, e.getErrorCode());
            }
        }
    }

    @Test
    public void keyWithShortSecretIsNotValid() throws Exception {
        // Tag 2 carries four bytes instead of sixteen, which still parses but makes the key
        // invalid.
        assertFalse(new MobileKey("000101" + "0101AA" + "020400010203").isValid());
    }

    @Test
    public void openingModeOneAddsReadableTagSixteen() throws Exception {
        MobileKey key = new MobileKey(KEY_HEX);
        // Mode 0 adds no tag 16; mode 1 adds one holding the byte 1 with read access only.
        KeyTags.setReadableTag(key, 0);
        assertFalse(key.containsKeyTag(new TagId(TagId.ID_SIXTEEN)));
        KeyTags.setReadableTag(key, 1);
        Tag tag = key.getKeyTag(new TagId(TagId.ID_SIXTEEN));
        assertArrayEquals(new byte[]{1}, tag.getData());
        assertEquals(Arrays.asList(Tag.AccessRight.READABLE), tag.getAccessRights());
    }

    @Test
    public void auditTrailBecomesResult() throws Exception {
        byte[] tag1 = new byte[16];
        Arrays.fill(tag1, (byte) 0x11);
        // The trail is a status byte followed by TLV records: tag 1 with 0x10 bytes of 0x11, then
        // tag 2 with 22 23.
        byte[] trail = ByteUtils.concat(new byte[]{AuditTrail.STATUS_OK, 0x01, 0x10}, tag1);
        trail = ByteUtils.concat(trail, new byte[]{0x02, 0x02, 0x22, 0x23});
        Result result = new AuditTrail(trail).toResult();

        assertEquals(Byte.valueOf((byte) 0), result.getStatus());
        // The result data is base64 of a JSON object with version v1 and a data field that is
        // base64 again.
        JSONObject json = new JSONObject(new String(Base64.decode(result.getData(), Base64.NO_WRAP), "UTF-8"));
        assertEquals("v1", json.getString("version"));
        // The data field holds tag 2's value before tag 1's, the reverse of their order in the
        // trail.
        assertArrayEquals(ByteUtils.concat(new byte[]{0x22, 0x23}, tag1), Base64.decode(json.getString("data"), Base64.NO_WRAP));
    }

    @Test
    public void shortAuditTrailHasStatusOnly() {
        // A trail of only the status byte gives a Result with that status and null data.
        Result result = new AuditTrail(new byte[]{AuditTrail.STATUS_ERROR}).toResult();
        assertEquals(Byte.valueOf(AuditTrail.STATUS_ERROR), result.getStatus());
        assertNull(result.getData());
    }

    @Test
    public void statusGroups() {
        assertEquals(OpResult.Group.ACCEPTED, OpResult.getGroup(AuditTrail.STATUS_OK));
        assertEquals(OpResult.Group.REJECTED, OpResult.getGroup(AuditTrail.STATUS_ERROR));
        // A warning and any unlisted status such as 5 fall into OTHER.
        assertEquals(OpResult.Group.OTHER, OpResult.getGroup(AuditTrail.STATUS_WARNING));
        assertEquals(OpResult.Group.OTHER, OpResult.getGroup((byte) 5));
    }

    @Test
    public void berTlvParseAndSerialize() {
        byte[] longValue = new byte[300];
        longValue[299] = 7;
        // The records exercise a one-byte tag, a two-byte tag with a 300-byte value and a value of
        // exactly 0x80 bytes.
        List<AuditRecord> records = Arrays.asList(new AuditRecord(1, new byte[]{9}), new AuditRecord(0x1F22, longValue),
                new AuditRecord(0x20, new byte[0x80]));
        AuditBuilder builder = new AuditBuilder();
        byte[] bytes = builder.serialize(records);
        // tag 1f 22 (two bytes), length 82 01 2c (long form), tag 20 length 81 80
        assertArrayEquals(new byte[]{0x01, 0x01, 0x09, 0x1F, 0x22, (byte) 0x82, 0x01, 0x2C}, Arrays.copyOf(bytes, 8));
        // The first record takes 3 bytes and the second 2 + 3 + 300, so the third starts at offset
        // 308; a length of 0x80 needs the long form 81 80 because the short form stops at 0x7F.
        assertArrayEquals(new byte[]{0x20, (byte) 0x81, (byte) 0x80}, Arrays.copyOfRange(bytes, 308, 311));

        // Parsing the serialized bytes gives the three records back with tag, value and length
        // intact.
        List<AuditRecord> parsed = builder.parse(bytes);
        assertEquals(3, parsed.size());
        assertEquals(0x1F22, parsed.get(1).getTagId());
        assertArrayEquals(longValue, parsed.get(1).getValue());
        assertEquals(0x80, parsed.get(2).getLength());
        // With 308 as the limit, the offset where the third record starts, one record is returned.
        assertEquals(1, builder.parseLimited(bytes, 308).size());
    }

    @Test
    public void berTlvRefusesTruncatedRecords() {
        // Each input ends early: a value shorter than its length, a tag without a length, a
        // long-form length missing its second byte and a two-byte tag missing its second byte.
        for (byte[] bytes : new byte[][]{{0x01, 0x03, 0x00}, {0x01}, {0x01, (byte) 0x82, 0x01}, {0x1F}}) {
            try {
                new AuditBuilder().parse(bytes);
                fail(ByteUtils.toHexString(bytes));
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
