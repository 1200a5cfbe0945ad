package com.welvitro.ccollab.binary;

/**
 * Thrown when a version is given that should be a document but is not.
 *
 * @see DocumentProvider
 */
public class NonDocumentException extends RuntimeException
{
    /**
     * Unchecked. loadPDTM unwraps it from the cache's UncheckedExecutionException and rethrows it
     * unchanged.
     */
    private static final long serialVersionUID = 1L;
}
