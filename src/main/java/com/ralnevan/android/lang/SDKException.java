/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.ralnevan.android.lang;

/**
 * Thrown when the SDK is used before the part asked for is set up.
 */
public class SDKException extends Exception {

    private static final long serialVersionUID = 1L;

    public SDKException(String message) {
        super(message);
    }
}
