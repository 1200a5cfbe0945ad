/*
 * Handler for the abstract custom field type that only works in the deconvert direction. It reads
 * the 'type' entry of a map, picks the concrete custom field class through a visitor, and hands
 * the same map back to the parent converter for that class. convert always throws.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.welvitro.ccollab.datamodel.client.impl.DMCustomField;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldMultiSelection;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldSelection;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldString;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldStringBig;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldType;
import com.welvitro.convert.Converter;
import com.welvitro.convert.ConverterHandler;

import java.util.Map;

public class DMCustomFieldConverter implements ConverterHandler<Object>
{
    /**
     * The converter that owns this handler; deconvert calls back into it with a concrete subclass.
     */
    private Converter<?> parentConverter;

    public DMCustomFieldConverter(Converter<?> parent) {
        parentConverter = parent;
    }
    
	public Object convert(Object convertible)
	{
		throw new UnsupportedOperationException("Cannot convert an abstract instance!?");
	}

	public boolean canConvert(Class<?> klass)
	{
		// Matches only the exact abstract class and not its subclasses, so the call back into the
		// parent with a concrete class does not reach this handler again.
		return klass == null ? false : klass.equals(DMCustomField.class);
	}

	public Object deconvert(final Class originalType, final Object value, final int sourceVersion) 
	{
		// Anything other than a map, such as a bare string, is rejected before the unchecked cast
		// below.
		if(!(value instanceof Map<?,?>))
			throw new RuntimeException("Excpected a map value.");
		
		Map<String, ?> map = (Map<String, ?>)value;
		Object type = map.get("type");
		
		if(type == null)
			throw new RuntimeException("Missing value for key 'type'.");
		else if(type.getClass() != String.class)
			throw new RuntimeException("Expected 'type' value to be a String.");
		
		// Each visitor branch passes the whole original map and the source version through
		// unchanged; for example, the branch reached through visitSelection deconverts the map as
		// DMCustomFieldSelection.
		return DMCustomFieldType.valueOf((String)type).accept(new DMCustomFieldType.IDMCustomFieldTypeVisitor<DMCustomField>(){

			public DMCustomField visitMultiSelection()
			{
				return (DMCustomField)parentConverter.deconvert(DMCustomFieldMultiSelection.class, value, sourceVersion);
			}

			public DMCustomField visitSelection()
			{
				return (DMCustomField)parentConverter.deconvert(DMCustomFieldSelection.class, value, sourceVersion);
			}

			public DMCustomField visitString()
			{
				return (DMCustomField)parentConverter.deconvert(DMCustomFieldString.class, value, sourceVersion);
			}

			public DMCustomField visitStringBig()
			{
				return (DMCustomField)parentConverter.deconvert(DMCustomFieldStringBig.class, value, sourceVersion);
			}});
		
	}
}
