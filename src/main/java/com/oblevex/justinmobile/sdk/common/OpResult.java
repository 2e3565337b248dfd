package com.oblevex.justinmobile.sdk.common;

import com.oblevex.justinmobile.obscured.AuditTrail;

/**
 * Groups a lock's status byte: accepted (00), rejected (02, {@link AuditTrail#STATUS_ERROR}: the lock refused the
 * opening), or another outcome (a warning 01, an invalid key 05, any other status), which callers report as a failure.
 */
public class OpResult {

    public enum Group { ACCEPTED, REJECTED, OTHER }

    public static Group getGroup(Byte status) {
        if (status == null) {
            return Group.OTHER;
        }
        // null is handled first because the switch unboxes status.
        switch (status) {
            case AuditTrail.STATUS_OK:
                return Group.ACCEPTED;
            case AuditTrail.STATUS_ERROR:
                return Group.REJECTED;
            default:
                return Group.OTHER;
        }
    }
}
