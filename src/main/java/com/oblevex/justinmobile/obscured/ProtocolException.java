/*
 * Unchecked protocol-error exception; Iso7816Layer.exchange turns it into a 6F00 reply.
 */
package com.oblevex.justinmobile.obscured;

public class ProtocolException extends RuntimeException {

    public ProtocolException(String message) {
        super(message);
    }

}
