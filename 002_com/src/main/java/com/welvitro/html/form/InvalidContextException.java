package com.welvitro.html.form;

/**
 * A form was processed in a context it cannot work in.
 */
public class InvalidContextException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidContextException(String message)
    {
        super(message);
    }
}
