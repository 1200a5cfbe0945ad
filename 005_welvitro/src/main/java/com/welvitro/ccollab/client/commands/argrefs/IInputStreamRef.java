package com.welvitro.ccollab.client.commands.argrefs;

import java.io.IOException;
import java.io.InputStream;

public interface IInputStreamRef {

    /**
     * Implementations may return a shared stream such as standard input instead of a new one.
     */
    InputStream getInputStream() throws IOException;

    /**
     * @return the name of the input, for messages
     */
    String getInputStreamName();

}
