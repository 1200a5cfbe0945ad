package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.util.Strings;

/**
 * Reads the user-defined fields of an object from the inputs of a form; each field's input is
 * named after the field's title as a Java identifier.
 */
public class MetaDataFormGenerator
{
	private final Form form;

	public MetaDataFormGenerator( Form form )
	{
		this.form = form;
	}

	/**
	 * Stores the value of each field's input in the object; a field without an input is left as
	 * it is, and an empty input unsets its field.
	 */
	public void unpackForm( MetaDataObject fields )
	{
		for ( MetaDataDescription field : fields.getFields() )
		{
			IFormInput input = form.getInputByName( Strings.toJavaIdentifier( field.getTitle() ) );
			if ( input == null )
			{
				continue;
			}
			String value = input.getValue();
			if ( value == null || value.length() == 0 )
			{
				fields.unset( field.getTitle() );
			}
			else
			{
				fields.setObject( field.getTitle(), value );
			}
		}
	}
}
