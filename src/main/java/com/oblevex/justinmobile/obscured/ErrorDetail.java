/*
 * A plain holder for a validator's outcome, set through its setters.
 */
package com.oblevex.justinmobile.obscured;

/**
 * The outcome of a {@link MessageValidator}.
 */
public class ErrorDetail {

    /**
     * Stays false, and message null, until a setter changes it.
     */
    private boolean error;
    private String message;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
