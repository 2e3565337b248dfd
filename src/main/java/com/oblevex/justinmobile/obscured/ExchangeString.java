/*
 * Carries one string result plus an error, and clear() nulls both.
 */
package com.oblevex.justinmobile.obscured;

public final class ExchangeString extends ExchangeErrorBase {

	public String value;

	@Override
	public void clear() {
		value = null;
		error = null;
	}
}
