package com.welvitro.scm.impl.newp4.cli;

/**
 * Thrown when the Perforce settings (port, client, user) do not allow a connection.
 */
public class P4ConfigException extends Exception
{
    private static final long serialVersionUID = 1L;

    public P4ConfigException( String message )
    {
        super( message );
    }
}
