/*
 * Text input for URLs that defaults to 60 columns and 255 characters. After InputText's checks it
 * validates the URI's structure, and after the field it adds a Test button that opens the typed
 * URL in a new window.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;

public class InputUrl extends InputText
{
    public InputUrl()
    {
        setWidth( 60 );
        setMaxLength( 255 );
    }

    public String validateImpl()
    {
        String problem = super.validateImpl();
        if( problem != null )
        {
            return problem;
        }

        String urlText = getValue();
        // An empty value is accepted here, because any minimum-length rule has already run in the
        // parent check.
        if( urlText == null || urlText.length() == 0 )
        {
            return null;
        }
        try {

            URI uri = new URI( urlText );
            if( StringUtils.isBlank( uri.getScheme() ) )
            {
                return "The URL scheme must not be blank.  Try starting with http://";
            }
            // A one-letter scheme points to a drive path: "c:/temp/x" parses with scheme "c" and
            // is rejected.
            if( uri.getScheme().length() == 1 )
            {
                return "Supply a complete URL, not just a windows path";
            }
            // An opaque URI such as "mailto:x" has neither a path nor a host, so it is rejected
            // here.
            if( StringUtils.isBlank( uri.getPath() ) && StringUtils.isBlank( uri.getHost() ) )
            {
                return "You need at least a hostname or file path";
            }
        }
        catch( URISyntaxException e )
        {
            return "Illegal URL: " + e.getMessage();
        }

        return null;
    }


    public void printFormElement(FormContainer container, HtmlWriter out ) throws IOException
    {
        super.printFormElement(container, out );
        // The button reads the field's current value by name at click time. It does nothing while
        // the field is empty.
        String jsValue = "this.form.elements['" + getName() + "'].value";
        out.print( "&nbsp;&nbsp;&nbsp;" );
        out.print( "<input type=button style=\"margin-top: 5px;\" value=\"Test\" onClick=\"if (" + jsValue + ") window.open(" + jsValue + ",\'_blank\')\" title=\"Open the currently-typed URL in a new window\" />" );
    }
}
