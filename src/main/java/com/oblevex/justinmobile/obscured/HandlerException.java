/*
 * Unchecked message-only exception, so methods throwing it need not declare it.
 */
package com.oblevex.justinmobile.obscured;

public class HandlerException extends RuntimeException {

    public HandlerException(String message) {
        super(message);
    }

}
