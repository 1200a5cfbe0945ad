/*
 * Text field for a host name or address, 40 characters wide and at most 255 long.
 */
package com.welvitro.html.form;

/**
 * Text field for a host name or address.
 */
public class InputHost extends InputText
{
    public InputHost()
    {
        setWidth( 40 );
        setMaxLength( 255 );
    }

    public String validateImpl()
    {
        String problem = super.validateImpl();
        if( problem != null )
        {
            return problem;
        }
        String host = getValue();
        // Empty passes here; otherwise only letters, digits and . : - [ ] _ are allowed, so
        // "[::1]" passes and "a b" fails.
        if( host != null && host.length() > 0 && !host.matches( "[A-Za-z0-9.:\\-\\[\\]_]+" ) )
        {
            return "is not a valid host name or address.";
        }
        return null;
    }
}
