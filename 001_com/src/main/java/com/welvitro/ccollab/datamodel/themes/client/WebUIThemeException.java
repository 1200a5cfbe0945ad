/*
 * Unchecked exception for theme errors. Because it extends RuntimeException it needs no throws
 * clause, and each constructor simply passes its message and cause to the superclass.
 */
package com.welvitro.ccollab.datamodel.themes.client;

public class WebUIThemeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public WebUIThemeException()
    {
        super();
    }

    public WebUIThemeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public WebUIThemeException(String message)
    {
        super(message);
    }

    public WebUIThemeException(Throwable cause)
    {
        super(cause);
    }
}
