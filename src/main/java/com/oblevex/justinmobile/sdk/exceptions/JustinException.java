/*
 * Checked SDK exception built from a numeric code. The constructor puts the code and a fixed
 * description, looked up by code, into the message, and getErrorCode returns the raw code for
 * handling in code.
 */
package com.oblevex.justinmobile.sdk.exceptions;

/**
 * An SDK failure, identified by its error code.
 */
public class JustinException extends Exception {

    private final int errorCode;

    public JustinException(int errorCode) {
        // For example, code 405 gives the message "405: Bluetooth is off", and a code outside the
        // switch, such as 403, gives "403: Unexpected error".
        super(errorCode + ": " + describe(errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    private static String describe(int errorCode) {
        switch (errorCode) {
            case 401: return "An opening is already running";
            case 402: return "Invalid mobile key";
            case 404: return "Bluetooth permissions not granted";
            case 405: return "Bluetooth is off";
            case 406: return "Disconnected from the lock";
            case 407: return "Not connected to the lock";
            case 409: return "Lock services not found";
            case 410: return "No lock found before the timeout";
            case 412: return "Unsupported lock protocol version";
            case 413: return "Lock protocol error";
            case 414: return "Opening finished with a warning";
            case 500: return "Bluetooth service not available";
            case 501: return "Location permission not granted";
            default: return "Unexpected error";
        }
    }
}
