/*
 * Adds a defect to a review at a version and an optional line, with custom field values taken from
 * key=value arguments. It then finds the new defect again among the review's defects so it can
 * report its name and store its id. Custom fields are applied to the template's default field
 * object only while buildCustomFieldsMap runs, and the defaults are restored afterwards.
 * Permission is checked first, so a refused user causes no changes.
 */
package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.welvitro.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.admin.review.AbstractVersionLineCommand;
import com.welvitro.ccollab.client.commands.argrefs.ICustomFieldRef;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.LineLocator;
import com.welvitro.ccollab.datamodel.LocatorType;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.commons.ObjectUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Create a defect on a review
 */
public class CommandDefectCreate extends AbstractVersionLineCommand
{

	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandDefectCreate.class, "create", "Create a Defect");

	private String comment;
	/**
	 * These are optional key=value refs; the field is null when the option is not given, and then
	 * no custom field values are passed to addDefect.
	 */
	private ICustomFieldRef[] customFields;

	/**
	 * @return The comment string
	 */
	public String getComment()
	{
		return comment;
	}

	/**
	 * @param comment The comment string
	 */
	@Command.Argument
	@ValidateBean.Ordering(2)
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public ICustomFieldRef[] getCustomFields()
	{
		return customFields;
	}

	@ValidateBean.Optional
	@ValidateBean.Token("custom-field")
	@ValidateBean.Description("Setting for custom fields, in the form field-name=field-value (e.g. \"Severity=Major\")")
	public void setCustomFields(ICustomFieldRef... customFields)
	{
		this.customFields = customFields;
	}

    @Override
	protected void execute(Review review, Version version, Integer lineNumber, IProgressMonitor monitor) throws CollabClientException
	{
		String whyNotAllowed = review.whyIsNotAllowedToCreateDefect(getCurrentUser());
		if (StringUtils.isNotBlank(whyNotAllowed))
			throw new CollabClientInvalidInputException(whyNotAllowed);

        Map<String, String> customFieldsMap = new HashMap<String, String>();
		// Without custom-field arguments the map stays empty, so template defaults are not copied
		// into it.
		if (customFields != null)
		{
			MetaDataObject defectCustomFields = review.getTemplate().getUserDefinedDefectFieldDefaults();
			buildCustomFieldsMap(customFieldsMap, defectCustomFields, customFields);
		}

        Workflow.addDefect(review, getCurrentUser(), version, lineNumber, comment, customFieldsMap);
        
        // The return value of addDefect is not used; the new defect is found by fetching the
        // review's defects and matching on text, version and location.
        Defect[] defects = review.getEngine().defectsFind(Integer.MAX_VALUE, review, getCurrentUser());
        // Defects are ordered by creation date through CompareUtils.compareDates. The loop below
        // overwrites defect on each match, so when several defects share the same text and place,
        // the one sorting last wins.
        Arrays.sort(defects, new Comparator<Defect>()
        {
			public int compare(Defect d1, Defect d2)
			{
				return CompareUtils.compareDates(d1.getCreationDate(), d2.getCreationDate());
			}
		});
        
        Defect defect = null;
        
        for (Defect testDefect : defects)
        {
        	if (StringUtils.equals(comment, testDefect.getText()) && ObjectUtils.equals(version, testDefect.getVersion()))
        	{
        		// A line number requires a LINE locator on that same line. With no line number
        		// only an OVERALL locator matches, so a line defect with equal text is skipped.
        		if (lineNumber != null)
        		{
        			if (testDefect.getLocatorType() != LocatorType.LINE)
        				continue;
        			LineLocator locator = (LineLocator)testDefect.getLocator();
        			
        			if (!lineNumber.equals(locator.getLineNumber()))
        				continue;
        		}
        		else
        		{
        			if (testDefect.getLocatorType() != LocatorType.OVERALL)
        				continue;
        		}
        		defect = testDefect;
        	}
        }
        
        // If nothing matches, the add is not undone, but no progress message is shown and no id is
        // saved.
        if (defect != null)
        {
            monitor.subTask(getCreatedProgressMessage("defect " + defect.getName(), review, version, lineNumber));
            ConfigUtils.saveLastDefect(defect.getId());
        }
    }

	/**
	 * Applies each ref to defectCustomFields, then copies every non-null field value, including
	 * untouched defaults, into customFieldsMap as toString() text. Example: defaults
	 * Severity=Minor and Type=null with the ref Severity=Major give {Severity="Major"}, and Type
	 * is left out. The object is restored from a snapshot in finally, so it keeps its prior values
	 * even when a ref throws on an unknown field or a bad value.
	 */
	static void buildCustomFieldsMap(Map<String, String> customFieldsMap, MetaDataObject defectCustomFields, ICustomFieldRef[] customFields)
			throws CollabClientInvalidInputException {
		Map<String, Object> originalData = new HashMap<String, Object>();
		// Remember the original values so they can be restored afterwards
		defectCustomFields.toMap(originalData);
		try
		{
		for (ICustomFieldRef customField: customFields)
		{
			customField.setData(defectCustomFields);
		}
		Map<String, Object> newData = new HashMap<String, Object>();
		defectCustomFields.toMap(newData);
		for (Map.Entry<String,Object> el: newData.entrySet())
		{
			String key = el.getKey();
			Object val = el.getValue();
			if (val != null) customFieldsMap.put(key, val.toString());
		}
		}
		finally
		{
			defectCustomFields.fromMap(originalData);
		}
	}
}
