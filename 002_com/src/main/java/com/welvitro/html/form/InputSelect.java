/*
 * Renders a drop-down form field from the items held by the parent class, checks the submitted key
 * on the server, and emits browser-side JavaScript for the required check. printFormElement picks
 * the selected item in up to three fallbacks, then writes either a read-only label or a select
 * element shaped by the boolean flags declared near the end of the class. The select holds an
 * optional leading null item, then one option per item, and may be followed by a default-value
 * note and an [Explain] link. Subclasses can change styling and option output through
 * getSelectStyle, printItems and printItem.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.Hashing;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class InputSelect<I extends IDropDownItem> extends AbstractInputItems<I>
{
	public static final String NULL_ITEM_DISPLAY_NAME_SELECT = "--Select--";

	public InputSelect()
	{
		// The null item's label becomes "--Select--", so whenever includesNullItem is true the
		// first option shows that text.
		setNullItemDisplayName( NULL_ITEM_DISPLAY_NAME_SELECT);
	}


	/**
	 * The chosen item is written back by display name, not by key, which is the same form the last
	 * fallback in printFormElement looks up. With no selected item the attributes are left
	 * unchanged.
	 */
	public void applyXmlAttributes(Properties attributes)
	{
		// Just re-spit the originally-provided value xml attribute.
		I selectedItem = getValueItem();
		if (selectedItem != null)
		{
			attributes.setProperty("value", getDisplayName(selectedItem));
		}
	}


	public String validateImpl()
	{
		String key = getValue();
		// An empty or null key short-circuits here. It is an error only when valueRequired is set
		// (true by default); otherwise the empty choice passes and the parent's checks never run.
		if( StringUtils.isEmpty( key ) )
		{
			if( isValueRequired() )
			{
				return( "you must select something from the drop-down box" );
			}
			else
			{
				return null;
			}
		}

		// A non-empty key goes through the parent's validation, and any message from it is
		// returned unchanged.
		String problem = super.validateImpl();
		if( problem != null )
		{
			return problem;
		}

		return null;
	}


	public void printValidationJavascript(HtmlWriter out) throws IOException
	{
		// The client check is written only when a value is required, a first item exists, and the
		// first option would be blank: either item 0 has an empty value or a null item leads the
		// list. validateSelectNotIndex is given index 0, so leaving the first option chosen fails
		// in the browser.
		if( isValueRequired() && getItem( 0 ) != null && ( getItem( 0 ).getValue().length() == 0 || includesNullItem() ) )
		{
			// Only need to enforce selection if we have no 'default'/'null' blank value.
			String quotedName = "\"" + HtmlWriter.quotedEncode( getName() ) + "\"";
			// The title gets escaped quotes because it sits inside the JavaScript string of the
			// message. For example, the title Size yields Must select something for "Size".
			String quotedTitle = "\\\"" + HtmlWriter.quotedEncode( getTitle() ) + "\\\"";
			out.println( "if ( validateSelectNotIndex( form, " + quotedName + ", 0, \"Must select something for " + quotedTitle + ".\" ) ) return false;" );
		}

		super.printValidationJavascript( out );
	}


	public void printFormElement(FormContainer container, HtmlWriter out ) throws IOException
	{
		I selected = null;
		if( selected == null )
		{
			selected = getValueItem();
		}

		if( selected == null )
		{
			selected = getDefaultValueItem();
		}

		// This last fallback treats the default value as a display name rather than a key, so it
		// only matches an item whose label equals that text.
		if( selected == null && StringUtils.isNotEmpty( getDefaultValue() ) )
		{
			selected = getItemByDisplayName( getDefaultValue() );
		}

		// Read-only mode writes no form control, so nothing under this name is submitted. With no
		// selected item it writes nothing at all.
		if (isReadOnly())
		{
			if (selected != null)
			{
				out.print("<div class=\"PromptTableText\">" );
				out.print(ESAPI.encoder().encodeForHTML( getDisplayName( selected ) ));
				out.println( "</div>" );
			}
			return;
		}

		List<I> items = getItems();

		out.print( "<select class=\"PlainText x-form-select-one\" name=\"" + getName() + "\" id=\"" + getName() + "\"" );
		if( getOnClick().length() > 0 )
		{
			out.print( " onClick=\"" + HtmlWriter.quotedEncode( getOnClick() ) + "\"" );
		}
		if( getOnChange().length() > 0 )
		{
			out.print( " onChange=\"" + HtmlWriter.quotedEncode( getOnChange() ) + "\"" );
		}
		if( getOnFocus().length() > 0 )
		{
			out.print( " onFocus=\"" + HtmlWriter.quotedEncode( getOnFocus() ) + "\"" );
		}
		if( isExpanded() )
			out.print( " size=\"" + items.size() + "\"" );

		// getSelectStyle is called twice, so an override should return the same string both times.
		// Returning null leaves the style attribute out.
		if( getSelectStyle( out ) != null )
		{
			out.print( " style=\"" + getSelectStyle( out ) + "\"" );
		}

		if( disabled )
		{
			out.print( " disabled=\"true\"" );
		}

		out.println( ">" );

		if( includesNullItem() )
		{
			// The null item is never marked selected. It is shown first only when no option from
			// printItems carries selected, because browsers show the first option by default.
			printItem( out, getNullItem(), false/*selected*/ );
		}

		printItems( out, selected );

		out.print( "</select>" );

		if( getGeneralDefaultValue() != null )
		{
			// Spaces in the encoded default become non-breaking, so "Use defaults" renders as one
			// unbroken "Use&nbsp;defaults" inside the note.
			out.print( "&nbsp;&nbsp;(default:&nbsp;" + StringUtils.replace( ESAPI.encoder().encodeForHTML( getGeneralDefaultValue() ), " ", "&nbsp;" ) + ")" );
		}

		// Optionally add an [Explain] link that lists each item's help text.
		if( getShowExplain() )
		{
			// Each item gets its upper-cased display name, a colon, its help text (or "(no
			// description)" when blank), and a blank line after it. The null item is not included.
			StringBuilder explaination = new StringBuilder();
			for( I item : items )
			{
				String helpText = StringUtils.isBlank( item.getHelpText() ) ? "(no description)" : item.getHelpText();
				explaination.append( getDisplayName( item ).toUpperCase() + ":" + "\r\n" );
				explaination.append( helpText + "\r\n\r\n" );
			}

			// The name gets the value of Hashing.getGuid() appended, so two selects with Explain
			// on one page declare different functions as long as those values differ.
			String explainFunctionName = "explain" + Hashing.getGuid();

			out.println( "<br><a href=\"javascript:" + explainFunctionName + "();\" title=\"Explain what each of these items means\">[Explain]</a>" );
			out.printJavaScriptStart();
			out.println( "function " + explainFunctionName + "() {" );
			// The whole text is JavaScript-encoded so its line breaks and quotes survive inside
			// the alert's string literal.
			out.println( "alert(\"" + ESAPI.encoder().encodeForJavaScript( explaination.toString() ) + "\");" );
			out.println( "}" );
			out.printJavaScriptEnd();
		}
	}


	protected void printItems( HtmlWriter out, I selected ) throws IOException
	{
		for( I item :  getItems() )
		{
			// Selection compares by reference (==), not equals. The selected item must therefore
			// be the same instance found in getItems(); an equal but separate object leaves every
			// option unselected.
			boolean isSelected = selected != null && item == selected;
			printItem( out, item, isSelected );
		}
	}


	protected String getSelectStyle( HtmlWriter out )
	{
		return null;
	}


	protected void printItem( HtmlWriter out, IDropDownItem item, boolean selected ) throws IOException
	{
		// The value and the label are both HTML-encoded. With horizontal padding on (the default),
		// five non-breaking spaces widen each label.
		out.print( "<option value=\"" + ESAPI.encoder().encodeForHTML( item.getValue() ) + "\"" );
		if( selected )
		{
			out.print( " selected" );
		}
		out.print( ">" );
		out.print( ESAPI.encoder().encodeForHTML( getDisplayName( item ) ) );
		if( haveHorizontalPadding() )
		{
			out.print( "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" );
		}
		out.println( "</option>" );
	}


	@Override
	public String getOnChange()
	{
		String onChange = super.getOnChange();

		// With submitOnChange, the submit call is appended after any existing handler, so
		// "update();" becomes "update();this.form.submit();". A null handler becomes just the
		// submit call.
		if( isSubmitOnChange() )
		{
			final String additional = "this.form.submit();";
			if( onChange == null )
			{
				onChange = additional;
			}
			else
			{
				onChange += additional;
			}
		}

		return onChange;
	}

	private boolean showExplain = false; // leaves off [Explain] link by default

	private boolean expanded = false; // compress things down by default

	/**
	 * Because this starts true, an empty choice is rejected by both validateImpl and the emitted
	 * script unless turned off.
	 */
	private boolean valueRequired = true;

	private boolean horizontalPadding = true; // by default, pad out sides with extra space

	private boolean submitOnChange = false;

	/**
	 * printFormElement reads this field directly and adds the disabled attribute. Browsers do not
	 * submit a disabled select.
	 */
	private boolean disabled =false;

	public boolean isDisabled() {
		return disabled;
	}


	public void setDisabled(boolean isDisabled) {
		this.disabled = isDisabled;
	}

	public boolean isSubmitOnChange()
	{
		return submitOnChange;
	}


	public void setSubmitOnChange( boolean submitOnChange )
	{
		this.submitOnChange = submitOnChange;
	}


	public final boolean haveHorizontalPadding()
	{
		return horizontalPadding;
	}


	public final void setHorizontalPadding( boolean horizontalPadding )
	{
		this.horizontalPadding = horizontalPadding;
	}


	public boolean isValueRequired()
	{
		return valueRequired;
	}


	public void setValueRequired( boolean valueRequired )
	{
		this.valueRequired = valueRequired;
	}


	public boolean isExpanded()
	{
		return expanded;
	}


	public void setExpanded( boolean expanded )
	{
		this.expanded = expanded;
	}


	public final boolean getShowExplain()
	{
		return showExplain;
	}


	public final void setShowExplain( boolean showExplain )
	{
		this.showExplain = showExplain;
	}
}
