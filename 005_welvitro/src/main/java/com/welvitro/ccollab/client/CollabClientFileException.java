package com.welvitro.ccollab.client;

import com.welvitro.ccollab.client.commands.argrefs.IInputStreamRef;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;

/**
 * An exception that is thrown when an error happens with a file.
 */

public class CollabClientFileException extends CollabClientException {

    /**
     * @param message An initial message
     * @param f       The file that caused the error
     * @param e       The IOException that caused this
     */
    public CollabClientFileException(String message, File f, IOException e) {
        // The message ends with the file's canonical path, and the IOException is kept as the
        // cause.
        super(message + ": " + PathUtils.canonicalize(f), e);
    }

    /**
     * @param message An initial message
     * @param input   The input that caused the error
     * @param e       The IOException that caused this
     */
    public CollabClientFileException(String message, IInputStreamRef input, IOException e) {
        super(message + ": " + input.getInputStreamName(), e);
    }

}
