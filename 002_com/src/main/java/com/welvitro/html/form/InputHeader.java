/*
 * Emits only its title, unencoded, where other inputs print an element. The title can be given to
 * the constructor or set later.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

public class InputHeader extends InputBase
{
	public InputHeader()
	{
	}

	public InputHeader( String title )
	{
		this.setTitle( title );
	}

	public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
	{
		out.println( getTitle() );
	}
}
