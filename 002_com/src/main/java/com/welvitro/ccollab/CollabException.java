/*
 * Unchecked exception for this package; the no-argument and message-only constructors are
 * protected, so code outside the package must pass a cause or subclass it.
 */
package com.welvitro.ccollab;

public class CollabException extends RuntimeException {

    protected CollabException() {
        super();
    }

    protected CollabException(String message) {
        super(message);
    }

    public CollabException(String message, Throwable cause) {
        super(message, cause);
    }

    public CollabException(Throwable cause) {
        super(cause);
    }

    private static final long serialVersionUID = 2766423032463271622L;

}
