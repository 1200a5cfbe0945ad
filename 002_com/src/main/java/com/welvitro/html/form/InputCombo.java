package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.Strings;

import java.io.IOException;

/**
 * A drop-down the user can type into (an Ext JS combo box). Without a data store it is made from
 * the items, like {@link InputSelect}; with one, it reads its choices from the named script
 * store, locally or from the server.
 */
public class InputCombo<I extends IDropDownItem> extends InputSelect<I>
{
	private String dataStoreName;
	private String displayField;
	private String valueField;
	private String beforeQuery;
	private boolean local = true;

	public void setDataStoreName( String dataStoreName, String displayField, String valueField )
	{
		this.dataStoreName = dataStoreName;
		this.displayField = displayField;
		this.valueField = valueField;
	}

	/**
	 * @param beforeQuery the script function run before each query of the combo box
	 */
	public void setBeforeQuery( String beforeQuery )
	{
		this.beforeQuery = beforeQuery;
	}

	public void setLocal( boolean local )
	{
		this.local = local;
	}

	@Override
	public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
	{
		if ( dataStoreName == null || isReadOnly() )
		{
			super.printFormElement( container, out );
			return;
		}
		out.println( "<input type=\"text\" class=\"" + InputText.CSS_CLASSES + "\" id=\"" + getName() + "-combo\">" );
	}

	@Override
	public String getEncodedInitializationScript()
	{
		if ( isReadOnly() )
		{
			return "";
		}
		String value = getValue() != null ? getValue() : getDefaultValue();
		StringBuilder js = new StringBuilder( "new Ext.form.ComboBox( { id: " ).append( Strings.encodeJsStringInScript( getName() ) );
		if ( dataStoreName == null )
		{
			js.append( ", transform: " ).append( Strings.encodeJsStringInScript( getName() ) );
		}
		else
		{
			js.append( ", applyTo: " ).append( Strings.encodeJsStringInScript( getName() + "-combo" ) );
			js.append( ", hiddenName: " ).append( Strings.encodeJsStringInScript( getName() ) );
			js.append( ", store: " ).append( dataStoreName );
			js.append( ", displayField: " ).append( Strings.encodeJsStringInScript( displayField ) );
			js.append( ", valueField: " ).append( Strings.encodeJsStringInScript( valueField ) );
			js.append( ", mode: " ).append( local ? "'local'" : "'remote'" );
			if ( value != null )
			{
				js.append( ", value: " ).append( Strings.encodeJsStringInScript( value ) );
			}
		}
		js.append( ", typeAhead: true, triggerAction: 'all', forceSelection: " ).append( isValueRequired() );
		if ( beforeQuery != null )
		{
			js.append( ", listeners: { beforequery: " ).append( beforeQuery ).append( " }" );
		}
		js.append( " } );\n" );
		return js.toString();
	}
}
