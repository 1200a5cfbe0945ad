/*
 * Renders a multi-line textarea that keeps InputText's value, length checks, width and style
 * handling. When a maximum row count is set, it can grow as the user types. Read-only mode and the
 * null-value fallback to the default work the same way as in InputText.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

/**
 * A text area.
 *
 */
public class InputTextArea extends InputText
{
    public static final int SUGGESTED_MAX_ROWS = 15;

    public void printFormElement(FormContainer container, HtmlWriter out ) throws IOException
    {
    	String output = getValue();
    	if ( output == null ) {
    		output = getDefaultValue();
    	}
    	
        if( isReadOnly() )
        {
           	if (output != null)
        	{
            	out.print( "<div class=PromptTableText>" );
            	out.print(ESAPI.encoder().encodeForHTML( output ) );
            	out.println( "</div>" );
        	}
            return;
        }

        // The columns, initial rows and maximum rows all pass through the browser helper, so the
        // resize script receives the converted counts.
        int nCols = out.getBrowser().getColumnsForTextArea( getWidth() );
        int nRows = out.getBrowser().getRowsForTextArea( getNumRows() );
        int nMaxRows = out.getBrowser().getRowsForTextArea( getMaxRows() );

        // The resize call is added only when maxRows is positive and its converted count exceeds
        // the converted initial rows. If conversion keeps the numbers, numRows 3 with maxRows 10
        // gives "readjustTextArea(this,cols,3,10);".
        String jsUpdateSize = ( getMaxRows() > 0 && nMaxRows > nRows ) ? "readjustTextArea(this," + nCols + "," + nRows + "," + nMaxRows + ");" : "";
        
        // The resize script is placed before the caller's handlers so resizing runs first.
        String onChange = jsUpdateSize + getOnChange();
        String onFocus = jsUpdateSize + getOnFocus();

        out.print( "<textarea class=\"PlainText x-form-field\" name=\"" + getName() + "\" cols=\"" + nCols + "\" rows=\"" + nRows + "\" maxlength=\"" + getMaxLength() + "\"" );

        if( getOnClick().length() > 0 )
        {
            out.print( " onClick=\"" + HtmlWriter.quotedEncode( getOnClick() ) + "\"" );
        }
        if( onChange.length() > 0 )
        {
            // onKeyUp reuses the onChange code, so the area resizes while typing rather than only
            // when it loses focus.
            out.print( " onChange=\"" + HtmlWriter.quotedEncode( onChange ) + "\"" + 
            		   " onKeyUp=\"" + HtmlWriter.quotedEncode( onChange ) + "\"" );
        }
        if( onFocus.length() > 0 )
        {
            out.print( " onFocus=\"" + HtmlWriter.quotedEncode( onFocus ) + "\"" );
        }
        if (StringUtils.isNotBlank(getStyle()))
        {
        	out.print( " style=\"" + getStyle() + "\"" );
        }

        out.println( ">" );

        if( output != null )
        {
        	// The text goes between the tags HTML-encoded, since a textarea has no value
        	// attribute.
        	out.print(ESAPI.encoder().encodeForHTML( output ));
        }

        out.print( "</textarea>" );
    }

    public final int getMaxRows()
    {
        return maxRowExpansion;
    }


    public final void setMaxRows( int max )
    {
        this.maxRowExpansion = max;
    }

    public final int getNumRows()
    {
        return numRows;
    }


    public final void setNumRows( int numRows )
    {
        this.numRows = numRows;
    }

    private int numRows = 3;
    /**
     * The defaults are 3 visible rows, and a maximum of 0 turns growth off.
     */
    private int maxRowExpansion = 0;
}
