/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.oblevex.justinmobile.obscured;

public class TransitionViolationException extends RuntimeException {

    public TransitionViolationException(String message) {
        super(message);
    }

}
