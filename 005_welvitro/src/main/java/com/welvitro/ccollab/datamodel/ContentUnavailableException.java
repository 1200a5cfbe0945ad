package com.welvitro.ccollab.datamodel;

/**
 * An ContentUnavailableException signals that the requested content could
 * not be found.
 */
public class ContentUnavailableException extends Exception {

    /**
     * Constructs a new ContentUnavailableException with a message.
     *
     * @param message message for the exception
     */
    public ContentUnavailableException(String message) {
        super(message);
    }

    /**
     * Constructs a new ContentUnavailableException with an inner exception and
     * a message.
     *
     * @param message message for the exception
     * @param e       inner exception
     */
    public ContentUnavailableException(String message, Throwable e) {
        // Keeping the cause preserves the underlying failure in the stack trace.
        super(message, e);
    }

}
