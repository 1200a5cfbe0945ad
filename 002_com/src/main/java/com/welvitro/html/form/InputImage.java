/*
 * Prints an image submit button carrying the input's name, title and onClick. When read-only, it
 * prints a plain image instead.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

/**
 * A submit button drawn as an image; read-only, it shows its disabled image and submits nothing.
 */
public class InputImage extends InputButton
{
	private final String imageUrl;
	private final String disabledImageUrl;

	public InputImage( String imageUrl )
	{
		// One URL serves both states.
		this( imageUrl, imageUrl );
	}

	public InputImage( String imageUrl, String disabledImageUrl )
	{
		this.imageUrl = imageUrl;
		this.disabledImageUrl = disabledImageUrl;
	}

	@Override
	public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
	{
		if ( isReadOnly() )
		{
			// A plain img is not a form control, so the browser submits nothing for this button.
			out.println( "<img src=\"" + HtmlWriter.quotedEncode( disabledImageUrl ) + "\" alt=\"\">" );
			return;
		}
		out.print( "<input type=\"image\" name=\"" + getName() + "\" src=\"" + HtmlWriter.quotedEncode( imageUrl ) + "\"" );
		if ( getTitle() != null )
		{
			out.print( " title=\"" + HtmlWriter.quotedEncode( getTitle() ) + "\"" );
		}
		// onClick is written only when it is non-empty.
		if ( getOnClick().length() > 0 )
		{
			out.print( " onClick=\"" + HtmlWriter.quotedEncode( getOnClick() ) + "\"" );
		}
		out.println( ">" );
	}
}
