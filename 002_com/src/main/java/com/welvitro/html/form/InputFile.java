/*
 * A file-upload input that prints an HTML file field and reports that it needs multipart encoding.
 * The uploaded content is not read here: it is handed in through setInputStream and read back
 * through getInputStream.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.io.InputStream;

public class InputFile extends InputBase
{
	private InputStream inputStream;	// may be null
	
	@Override
	public boolean isMultipart()
	{
		return true;
	}

	public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
	{
		out.print( "<input class=\"PlainText\" type=\"file\" name=\"" + getName() + "\" id=\"" + getName() +"\"" );
		// In read-only mode both the disabled and readonly attributes are printed, and the name is
		// also used as the element id.
		if ( isReadOnly() )
		{
			out.print( " disabled=true readonly=true" );
		}		
		if ( getOnClick().length() > 0 )
		{
			out.print( " onClick=\"" + HtmlWriter.quotedEncode( getOnClick() ) + "\"" );
		}		
		if ( getOnChange().length() > 0 )
		{
			out.print( " onChange=\"" + HtmlWriter.quotedEncode( getOnChange() ) + "\"" );
		}		
		if ( getOnFocus().length() > 0 )
		{
			out.print( " onFocus=\"" + HtmlWriter.quotedEncode( getOnFocus() ) + "\"" );
		}		
		out.print( ">" );		
	}
	/**
	 * Returns an InputStream for this file, or null if no file was specified.
	 */
	public InputStream getInputStream()
	{
		return inputStream;
	}

	public void setInputStream( InputStream inputStream )
	{
		this.inputStream = inputStream;
	}
	

}
