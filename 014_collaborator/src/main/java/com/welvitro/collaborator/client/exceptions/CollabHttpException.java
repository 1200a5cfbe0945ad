/*
 * Checked exception carrying an HTTP status; the message-only constructor leaves status at 0.
 */
package com.welvitro.collaborator.client.exceptions;

public class CollabHttpException extends Exception {
    private int status;

    public CollabHttpException(int status) {
        this.status = status;
    }

    public CollabHttpException(String message) {
        super(message);
    }

    public int getStatus() {
        return status;
    }
}
