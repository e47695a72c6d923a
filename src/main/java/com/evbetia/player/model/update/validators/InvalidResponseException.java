package com.evbetia.player.model.update.validators;

import java.io.IOException;

/**
 * A downloaded response that failed validation. shouldRetry tells the loader whether fetching it
 * again may help; it is false unless set.
 */
public class InvalidResponseException extends IOException {
    private final boolean retry;

    public InvalidResponseException(String message) {
        this(message, false);
    }

    public InvalidResponseException(String message, Throwable cause) {
        super(message, cause);
        this.retry = false;
    }

    public InvalidResponseException(String message, boolean retry) {
        super(message);
        this.retry = retry;
    }

    public boolean shouldRetry() {
        return retry;
    }
}
