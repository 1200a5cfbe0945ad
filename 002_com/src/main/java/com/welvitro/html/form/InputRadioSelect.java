/*
 * Prints one radio button per item, all sharing the input's name, so the browser submits at most
 * one value. The button for the submitted item is checked, or the default item if nothing was
 * submitted. When read-only, only the selected item's display name is printed, as escaped text.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

import org.owasp.esapi.ESAPI;

/**
 * A choice among items shown as radio buttons, one a line.
 */
public class InputRadioSelect<I extends IDropDownItem> extends InputSelect<I>
{
	/**
	 * @return the CSS class of each radio button
	 */
	protected String additionalCssClass()
	{
		return "x-form-radio";
	}

	@Override
	public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
	{
		I selected = getValueItem();
		if ( selected == null )
		{
			// Fall back to the default, so a fresh form shows the default choice checked.
			selected = getDefaultValueItem();
		}
		if ( isReadOnly() )
		{
			// If read-only and nothing is selected, nothing at all is printed.
			if ( selected != null )
			{
				out.print( "<div class=\"PromptTableText\">" );
				out.print( ESAPI.encoder().encodeForHTML( getDisplayName( selected ) ) );
				out.println( "</div>" );
			}
			return;
		}
		for ( I item : getItems() )
		{
			// Compares by reference, so only the same item object as the selected one is checked.
			printItem( out, item, selected != null && item == selected );
		}
	}

	@Override
	protected void printItem( HtmlWriter out, IDropDownItem item, boolean selected ) throws IOException
	{
		// The same name on every button groups them.
		out.print( "<input type=\"radio\" class=\"" + additionalCssClass() + "\" name=\"" + getName() + "\" value=\""
			+ ESAPI.encoder().encodeForHTML( item.getValue() ) + "\"" );
		if ( selected )
		{
			out.print( " checked" );
		}
		if ( getOnClick().length() > 0 )
		{
			out.print( " onClick=\"" + HtmlWriter.quotedEncode( getOnClick() ) + "\"" );
		}
		// A disabled button is still printed but cannot be chosen in the browser.
		if ( isDisabled() )
		{
			out.print( " disabled=\"true\"" );
		}
		out.print( "> " );
		out.print( ESAPI.encoder().encodeForHTML( getDisplayName( item ) ) );
		out.println( "<br>" );
	}
}
