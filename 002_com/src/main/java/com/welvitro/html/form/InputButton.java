package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class InputButton extends InputBase
{

	@Override
	public boolean isLabeled()
	{
		return false;
	}
	
	public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
	{
		out.print( "<input type=\"submit\" name=\"" + getName() + "\" value=\"" + HtmlWriter.quotedEncode( getTitle() ) + "\"" ); 
		if ( isReadOnly() )
		{
			out.print( " disabled" );
		}
		if ( getOnClick().length() > 0 )
		{
			out.print( " onClick=\"" + HtmlWriter.quotedEncode( getOnClick() ) + "\"" );
		}
		if( getCssClass() != null )
		{
		    out.print( " class=\"" + getCssClass() + "\"" );
		}
		out.println( ">" );
	}	
	
	/**
	 * Returns true if the form reports this button as the submitted one,
	 * or if the button's own value equals its title.
	 */
	public boolean wasClicked()
	{
		String b = getForm().getSubmittedButton();
		if( StringUtils.equals( b, getTitle() ) )
			return true;
		// Fallback: check the button's own submitted value
		return StringUtils.equals( getValue(), getTitle() );
	}
}
