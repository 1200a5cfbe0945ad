/*
 * Creates a defect on a review, on one of its files, or on a located version line, with optional
 * custom field values. After the permission check, any custom field arguments are turned into a
 * name-to-value map against the review template's defect field defaults, and Workflow adds the
 * defect. That call returns nothing, so execute then searches the review's defects for the new one
 * to report its name and store its id as the last defect. buildCustomFieldsMap is package-visible
 * and is also used by the edit command.
 */
package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.admin.review.AbstractVersionLocatableCommand;
import com.welvitro.ccollab.client.commands.argrefs.CustomFieldRefUtils;
import com.welvitro.ccollab.client.commands.argrefs.ICustomFieldRef;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.util.CompareUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Command to create a new defect.
 * <p/>
 * A defect can be applied to the reviews overall metadata, a specific review file, or a version compare line.
 */
public class CommandDefectCreate extends AbstractVersionLocatableCommand
{
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandDefectCreate.class,
			"create",
			"Create a Defect",
			"You can specify various options to control the location where the defect is created.\n\n" +
					getLocationDescription(false) + "\n" +
					"Example:\n" +
					"\tccollab admin review defect create 123 \"overall review defect\"\n" +
					"\tccollab admin review defect create 567 --file \"bizbaz.java\" \"overall file defect\"\n" +
					"\tccollab admin review defect create 567 --version 789 --line-number 36 \"defect on a line\"\n");

	private String comment;
	/**
	 * Null when no custom-field option is given; the map passed to Workflow then stays empty.
	 */
	private ICustomFieldRef[] customFields;

	@Command.Argument
	@ValidateBean.Ordering(2)
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public String getComment()
	{
		return comment;
	}

	@ValidateBean.Optional
	@ValidateBean.Token("custom-field")
	@ValidateBean.Description("Setting for custom fields, in the form field-name=field-value (e.g. \"Severity=Major\")")
	public void setCustomFields(ICustomFieldRef... customFields)
	{
		this.customFields = customFields;
	}

	public ICustomFieldRef[] getCustomFields()
	{
		return customFields;
	}

	@Override
	protected void execute(
			Review review,
			Version version,
			ILocator locator,
			IProgressMonitor monitor) throws CollabClientException
	{
		String whyNotAllowed = review.whyIsNotAllowedToCreateDefect(getCurrentUser());
		if (StringUtils.isNotBlank(whyNotAllowed))
			throw new CollabClientInvalidInputException(whyNotAllowed);

		Map<String, Object> customFieldsMap = new HashMap<String, Object>();
		if (customFields != null)
		{
			// Custom field values are written into the template's defaults object, which
			// buildCustomFieldsMap restores before returning.
			MetaDataObject defectCustomFields = review.getTemplate().getUserDefinedDefectFieldDefaults();
			buildCustomFieldsMap(customFieldsMap, defectCustomFields, customFields);
		}

		Workflow.addDefect(review, getCurrentUser(), version, locator, comment, customFieldsMap);

		// Find the new defect: sort the review's defects by creation time and take the latest one
		// matching the text, locator and version.
		List<Defect> defects = review.getEngine().defectsFind(Integer.MAX_VALUE, review, getCurrentUser());
		Collections.sort(defects, new Comparator<Defect>() {
			public int compare(Defect d1, Defect d2)
			{
				return CompareUtils.compareDates(d1.getCreationDate(), d2.getCreationDate());
			}
		});
		Defect defect = null;
		// Each match overwrites defect, so the last matching entry in sorted order wins. Text is
		// compared null-safely, and version uses ObjectUtils.equals, so a null version matches
		// only a defect that has no version.
		for (Defect testDefect : defects)
		{
			if (StringUtils.equals(comment, testDefect.getText()) &&
					locator.equals(testDefect.getLocator()) &&
					ObjectUtils.equals(version, testDefect.getVersion()))
				defect = testDefect;
		}

		// If nothing matched, the defect was still created, but no message is shown and the stored
		// last-defect id is left unchanged.
		if (defect != null)
		{
			monitor.subTask(getProgressMessage("created", "defect " + defect.getName(), review, version, locator));
			ConfigUtils.saveLastDefect(defect.getId());
		}
	}

	/**
	 * Works on a snapshot. The object's current values are saved, each reference writes its value
	 * into the object, all fields are read back, and only non-null values go into the output map.
	 * The finally block restores the snapshot even when setData throws, so the shared object ends
	 * unchanged. Example: fields Severity=null and Type=null with the argument Severity=Major give
	 * newData {Severity=Major, Type=null} and output {Severity=Major}. A field that was already
	 * non-null beforehand is copied too.
	 */
	@SuppressWarnings("unchecked")
		// Filter out any fields without data.
	static void buildCustomFieldsMap(Map<String, Object> customFieldsMap, MetaDataObject defectCustomFields, ICustomFieldRef[] customFields) throws CollabClientInvalidInputException
	{
		Map<String, Object> originalData = new HashMap<String, Object>();
		defectCustomFields.toMap(originalData);
		try
		{
		for (ICustomFieldRef customField : customFields)
			CustomFieldRefUtils.setData(customField, defectCustomFields);
		Map<String, Object> newData = new HashMap<String, Object>();
		defectCustomFields.toMap(newData);

		for (Map.Entry<String, Object>el  : newData.entrySet())
		{
			if (el.getValue() != null)
				customFieldsMap.put(el.getKey(), el.getValue());
		}
		}
		finally
		{
			// restore the field data to how it was before
			defectCustomFields.fromMap(originalData);
		}
	}
}
