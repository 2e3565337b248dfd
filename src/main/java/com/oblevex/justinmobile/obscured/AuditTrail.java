/*
 * Reads an audit-trail byte array whose first byte is a status and whose remaining bytes are tag
 * records parsed by AuditBuilder, keeping the values of tags 0x01 and 0x02. toResult passes the
 * tag 0x02 value, then the tag 0x01 value, to ByteUtils.concat, wraps that in a versioned JSON
 * object, Base64-encodes it and pairs it with the status in a Result.
 */
package com.oblevex.justinmobile.obscured;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.oblevex.justinmobile.sdk.model.Result;

import org.json.JSONObject;

import java.util.List;

public class AuditTrail {

    public static final byte STATUS_OK      = 0x00;
    public static final byte STATUS_WARNING = 0x01;
    public static final byte STATUS_ERROR   = 0x02;

    private Logger log = LoggerFactory.getLogger(AuditTrail.class);

    private byte[] rawData;
    private Byte status;
    private byte[] firstTagValue;
    private byte[] secondTagValue;

    public AuditTrail(@NonNull byte[] auditTrailValue) {
        // Null or empty input leaves every field null, so getStatus and getRawData return null.
        if (auditTrailValue == null || auditTrailValue.length == 0) return;

        // Inputs of one to three bytes skip tag parsing: {0x02, 0x10, 0x20} keeps status 0x02 and
        // rawData {0x02, 0x00}, and getCombinedTags returns null.
        if (auditTrailValue.length < 4) {
            status = auditTrailValue[0];
            rawData = new byte[]{ auditTrailValue[0], 0x00 };
            return;
        }

        rawData = auditTrailValue;
        status = auditTrailValue[0];

        byte[] tagBasedBytes = new byte[auditTrailValue.length - 1];
        System.arraycopy(auditTrailValue, 1, tagBasedBytes, 0, auditTrailValue.length - 1);
        List<AuditRecord> records = new AuditBuilder().parse(tagBasedBytes);

        // When a tag id repeats, the last record with that id wins.
        for (AuditRecord auditRecord : records) {
            if (auditRecord.getTagId() == 0x01) {
                firstTagValue = auditRecord.getValue();
            } else if (auditRecord.getTagId() == 0x02) {
                secondTagValue = auditRecord.getValue();
            }
        }
    }

    public byte[] getRawData() {
        return rawData;
    }

    public byte[] getCombinedTags() {
        // With either tag missing, toResult yields a null payload.
        if (secondTagValue == null || firstTagValue == null) return null;
        return ByteUtils.concat(secondTagValue, firstTagValue);
    }

    public Byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    @NonNull
    public Result toResult() {
        String combinedTags = null;
        // A failure while building the JSON is logged and leaves the payload null instead of
        // throwing.
        try {
            byte[] tags = getCombinedTags();
            if (tags != null) {
                JSONObject object = new JSONObject();
                object.put("data", Base64.encodeToString(tags, Base64.NO_WRAP));
                object.put("version", "v1");
                combinedTags = Base64.encodeToString(object.toString().getBytes("UTF-8"), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            log.error("Error parsing audit trail information");
        }
        return new Result(status, combinedTags);
    }
}
