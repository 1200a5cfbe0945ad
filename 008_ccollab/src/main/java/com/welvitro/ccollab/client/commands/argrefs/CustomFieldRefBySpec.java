/*
 * Holds one custom field setting parsed from a key=value argument and writes it into a metadata
 * object. It checks the key against the object's fields and the value against the field's type.
 * Selection fields take one option title per line, matched to drop-down items; other fields are
 * checked by the field's own validator and stored as text.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.IDropDownItem;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.api.IMetaDataDescription;
import com.welvitro.util.Strings;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class CustomFieldRefBySpec implements ICustomFieldRef
{

	/**
	 * The key is everything before the first '=' and must be non-empty. The value is the rest,
	 * which may contain '=' or line breaks because of DOTALL. Example: "a=b=c" gives key "a" and
	 * value "b=c", while "=x" and "abc" throw.
	 */
	public static CustomFieldRefBySpec create(String spec) throws ConversionException
	{
		Matcher m = CUSTOM_FIELD_SPEC.matcher(spec);
		if (m.matches()){
			return new CustomFieldRefBySpec(m.group(1), m.group(2));
		}
		else
			throw new ConversionException("Could not parse Custom Field.  Expected 'key=value'");
	}


    private String key;
    private String rawValue;

    public CustomFieldRefBySpec(String key, String rawValue)
    {
        this.key = key;
        this.rawValue = rawValue;
    }


    @Override
    public String getKey(){
        return key;
    }

    @Override
    public String getValue(){
        return rawValue;
    }

    @Override
    public void setData(MetaDataObject metaData) throws CollabClientInvalidInputException
    {
        MetaDataDescription resolvedField = metaData.getField(key);
        if (resolvedField == null)
            throw new CollabClientInvalidInputException("No custom field named '" + key + "'");

	    if (resolvedField.getType() == IMetaDataDescription.Type.SELECTION || resolvedField.getType() == IMetaDataDescription.Type.MULTI_SELECTION)
	    {
		    // The value is trimmed and split into lines, one option title per line; for example,
		    // "High\nLow" yields two titles.
		    List<String> inputItemTitles = Arrays.asList(Strings.breakIntoLines(rawValue.trim()));
		    List<IDropDownItem> dropDownItems = MetaDataUtilities.convertTitlesToDropDownItems(inputItemTitles, Arrays.asList(resolvedField.getDropDownItems(true)));

		    // TODO: actually - it would be good to report as to which value is broken...
		    if(dropDownItems.size() < inputItemTitles.size()){
			    throw new CollabClientInvalidInputException("Invalid value for custom field '" + resolvedField.getTitle() + "': " +
					    "Valid values are " + Strings.joinHumanReadable(Arrays.asList(resolvedField.getDropDownItems(true)), new Strings.IHumanReadableStringProvider<IDropDownItem>()
					    {
							public String getHumanReadableString(IDropDownItem element)
							{
								return "'" + element.getDisplayName() + "'";
							}
					    },
						    true, ""));
		    }

		    // Single and multi selection fields are both stored through setMultiSelectItems.
		    metaData.setMultiSelectItems(getKey(), dropDownItems);
		    return;
	    }

        // A null message means the raw, untrimmed value is accepted and stored as is.
        String validationErrorMessage = resolvedField.validateInput(rawValue);
        if (validationErrorMessage != null)
            throw new CollabClientInvalidInputException("Invalid value for custom field '" + resolvedField.getTitle() + "': " + validationErrorMessage);

        metaData.setString(getKey(), rawValue);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality and hashCode both use key and rawValue, so refs parsed from identical specs are
        // interchangeable in sets and maps.
        return obj instanceof CustomFieldRefBySpec &&
            new EqualsBuilder()
                .append(key, ((CustomFieldRefBySpec) obj).key)
                .append(rawValue, ((CustomFieldRefBySpec) obj).rawValue)
                .isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder()
            .append(key)
            .append(rawValue)
            .toHashCode();
    }


    private static final Pattern CUSTOM_FIELD_SPEC = Pattern.compile("([^=]+)=(.*)", Pattern.DOTALL);

}
