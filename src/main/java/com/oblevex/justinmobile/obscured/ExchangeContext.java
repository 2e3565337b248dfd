/*
 * Holds one exchange's hex payload, response and error, and clear() nulls all three.
 */
package com.oblevex.justinmobile.obscured;

public final class ExchangeContext extends ExchangeErrorBase {

	public AuditTrail response;

	public String payloadHex;

	@Override
	public void clear() {
		payloadHex = null;

		error = null;
		response = null;
	}
}
