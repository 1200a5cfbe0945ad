/*
 * Checked exception that carries only a message.
 */
package com.welvitro.ccollab.datamodel.client;

public class ReviewAccessException extends Exception {
    public ReviewAccessException(String message) {
        super(message);
    }
}
