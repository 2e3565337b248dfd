package com.oblevex.justinmobile.sdk.common;

import com.oblevex.justinmobile.obscured.AuditTrail;

/**
 * Groups a lock's status byte: accepted, rejected, or another outcome (a warning, an invalid key, an error).
 */
public class OpResult {

    public enum Group { ACCEPTED, REJECTED, OTHER }

    public static Group getGroup(Byte status) {
        if (status == null) {
            return Group.OTHER;
        }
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
