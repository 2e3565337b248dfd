/*
 * Base for exchange results carrying an optional error; its clear() does nothing, so each subclass
 * resets its own fields.
 */
package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

public abstract class ExchangeErrorBase extends BaseExchangeData {

	public static final long serialVersionUID = 1L;

	public JustinException error;

	protected void clear() {
	}
}
