package com.solberen.android.easyapp.base.exceptions;

/**
 * Thrown when a server URL cannot be built from the app's settings.
 */
public class FailedToResolveSolberenUrlException extends Exception {
    public FailedToResolveSolberenUrlException(String message) {
        super(message);
    }
}
