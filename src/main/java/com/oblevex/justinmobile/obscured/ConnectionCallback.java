/*
 * Receives how a connection ended: an AuditTrail, or the exception with its recoverable flag.
 */
package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

public interface ConnectionCallback {

    void onSuccess(AuditTrail auditTrail);

    void onFailure(JustinException exception, boolean isRecoverable);
}
