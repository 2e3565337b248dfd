/*
 * Unchecked exception holding only a message; callers need no throws clause.
 */
package com.oblevex.justinmobile.obscured;

public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }

}
