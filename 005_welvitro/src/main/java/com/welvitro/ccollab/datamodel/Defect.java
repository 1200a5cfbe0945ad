/*
 * Wraps a persisted DefectData record so callers can read its creation date, creator, text and
 * state, and change them. The state is a single character, 'O' for open, 'F' for fixed or 'X' for
 * external. The marking methods store the new state with save(true), and all of them except
 * setMarkedFixed then fire the defect-activity trigger. Severity and type are read and written
 * through the user-defined field object supplied by the review's template, while the external name
 * lives in the SYSTEM_DEFECT_FIELDS meta-data category. Static helpers filter or summarize defect
 * arrays, and createSystemMetaData seeds the default severity and type select lists.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;

import java.util.Date;

import org.apache.commons.lang.ArrayUtils;

/**
 * A defect attached to a line of a version within a review.
 * Note that a defect is <b>not</b> an IEngineObjectPermissions.
 */
public final class Defect extends VersionLineSpecificEngineObjectBase<Defect,DefectData> implements IHasMetaData
{
	public Defect(Engine engine, DefectData data)
	{
		super(engine, data);
	}

	
	public Date getCreationDate()
	{
		return data.createdOn;
	}


	public User getCreator()
	{
		return this.getEngine().userById(data.userId);
	}


	public String getText()
	{
		return data.text;
	}
	
	/**
	 * Null or empty text is ignored and the current text is kept, so this setter cannot clear a
	 * defect's text.
	 */
	public void setText(String text){
		if( text != null && text.length() > 0 ){
			data.text = text;
		}
	}


	/**
	 * Built from the id alone; for example, id 42 gives "D42". getHtml returns this same string.
	 */
	public String getName()
	{
		return "D" + getId();
	}


	public String getHtml()
	{
		return getName();
	}
	
	public boolean isMarkedFixed()
	{
		// Compares the stored Character with the boxed constant; a state fresh from DefectData
		// defaults to STATE_OPEN.
		return data.state.equals(STATE_FIXED);
	}
	
	public boolean isMarkedExternal()
	{
		return data.state.equals(STATE_EXTERNAL);
	}
	
	public String getExternalName()
	{
		// Non-external defects return null without reading the system meta-data category.
		if (!isMarkedExternal())
			return null;
		MetaDataObject fields = this.getMetaData(SYSTEM_DEFECT_FIELDS);
		return fields.getString("externalName");
	}
	
	void setMarkedExternal(String externalName)
	{
		// The state and the external name are set before save(true), so the saved record carries
		// 'X', and the trigger fires only after the save.
		data.state = STATE_EXTERNAL;
		MetaDataObject fields = this.getMetaData(SYSTEM_DEFECT_FIELDS);
		fields.setString("externalName", externalName);
		save(true);
		TriggerFactory.getTriggers().defectActivity(this);
	}
	
	void setMarkedOpen()
	{
		data.state = STATE_OPEN;
		save(true);
		TriggerFactory.getTriggers().defectActivity(this);
	}
	
	/**
	 * Unlike the other state setters, this one fires no trigger and adds no workflow message.
	 * Passing false moves an external defect to open.
	 */
	void setMarkedFixed(boolean fixed)
	{
		data.state = fixed ? STATE_FIXED : STATE_OPEN;
		save(true);
	}
	
	public void setMarkedFixedWithAudit(User user, boolean fixed)
	{
		// Returns early when the state already matches, so no duplicate audit message or trigger
		// is produced. Because an external defect is not fixed, a call with false leaves it
		// external.
		if (isMarkedFixed() == fixed)
			return;
		
		setMarkedFixed(fixed);
		// The audit message is added after the state change, so it sees the new fixed state.
		Workflow.addDefectFixedStateChangedMessage(user, this);
		
		TriggerFactory.getTriggers().defectActivity(this);
	}
	
	
	public MetaDataObject getUserDefinedFields()
	{
		// Fetched from the review's template on every call, so each severity or type getter and
		// setter resolves the field object anew.
		return this.getReview().getTemplate().getUserDefinedDefectFields(this);
	}
	
	
	public static MetaDataObject getUserDefinedFieldDefaults(Review review)
	{
	    return review.getTemplate().getUserDefinedDefectFieldDefaults();
	}

	
	public IDropDownItem getSeverity()
	{
		return getUserDefinedFields().getSelectItem(Defect.defectSeverity);
	}
	
	public void setSeverity(String val)
	{
		getUserDefinedFields().setSelect(Defect.defectSeverity, val);
	}
	
	public IDropDownItem getType()
	{
		return getUserDefinedFields().getSelectItem(Defect.defectType);
	}
	
	public void setType(String val)
	{
		getUserDefinedFields().setSelect(Defect.defectType, val);
	}
	
	
	
	public static Defect[] getDefectsByUser(Defect[] defects, User user)
	{
		// Starts from the shared empty array, so null input or no matches returns emptyDefectList
		// itself. Each match allocates a new array one element longer.
		Defect[] userDefects = emptyDefectList;
		if (defects != null && user != null)
		{
			for (int d=0; d < defects.length; d++)
			{
				// Compared with user.equals on the creator looked up by id, so a defect whose
				// creator id resolves to no user is skipped.
				if (user.equals(defects[d].getCreator()))
				{
					userDefects = (Defect[]) (Defect[]) ArrayUtils.add(userDefects, defects[d]);
				}
			}
		}
		return userDefects;
	}

	
	public static boolean isAllFixed(Defect[] defects)
	{
		// A null or empty array counts as all fixed. A single external defect makes the result
		// false, because external is not fixed.
		if (defects != null)
			for (int d=0; d < defects.length; d++)
				if (!defects[d].isMarkedFixed())
					return false;
					
		return true;
	}
	
	
	public static boolean isAnyOpen(Defect[] defects)
	{
		// Open means neither fixed nor external; for example, states F and X give false here and
		// also false from isAllFixed. Null or empty input gives false.
		if (defects != null)
			for (int d=0; d < defects.length; d++)
				if (!defects[d].isMarkedFixed() && !defects[d].isMarkedExternal())
					return true;
					
		return false;
	}
	
	static final Character STATE_OPEN = 'O';
	static final Character STATE_FIXED = 'F';
	static final Character STATE_EXTERNAL = 'X';
	
	/**
	 * Category searched by getUserDefinedFieldMetaData to decide whether the defaults are already
	 * seeded.
	 */
	public static final String userDefinedDefectFields = "AdminDefectFields";
	
	public static final String defectSeverity = "Severity";
	public static final String defectType = "Type";
	public static final String SYSTEM_DEFECT_FIELDS = "SystemDefectFields";
	public static final String EXTERNAL_DEFECT_NAME = "externalName";
		
	public static final Defect[] emptyDefectList = new Defect[0]; 
	
	
	static void createSystemMetaData(Engine engine)
	{
		MetaDataDescription[] descs = getUserDefinedFieldMetaData(engine);
		// Seeding runs only when the user-defined category is empty, so restarts do not duplicate
		// the select lists.
		if (descs.length == 0)
		{
			MetaDataDescription severity = engine.metaDataDescriptionCreateSelectType("defectSeverities", "User-defined defect severities");
			severity.setSequenceNumber(1);
			MetaDataDescription type = engine.metaDataDescriptionCreateSelectType("defectTypes", "User-defined defect types");
			type.setSequenceNumber(2);
			
			engine.metaDataDescriptionCreateSelectItem(severity, "Major", "Significant problem, possibly with no work-around", 1);
			engine.metaDataDescriptionCreateSelectItem(severity, "Minor", "Small problem, work-around available", 2);
			
			engine.metaDataDescriptionCreateSelectItem(type, "Algorithm", null, 1);
			engine.metaDataDescriptionCreateSelectItem(type, "Build", null, 2);
			engine.metaDataDescriptionCreateSelectItem(type, "Data Access", null, 3);
			engine.metaDataDescriptionCreateSelectItem(type, "Documentation", null, 4);
			engine.metaDataDescriptionCreateSelectItem(type, "Error-Handling", null, 5);
			engine.metaDataDescriptionCreateSelectItem(type, "Interface", null, 6);
			engine.metaDataDescriptionCreateSelectItem(type, "Maintainability", null, 7);
			engine.metaDataDescriptionCreateSelectItem(type, "Performance", null, 8);
			engine.metaDataDescriptionCreateSelectItem(type, "Robustness", null, 9);
			engine.metaDataDescriptionCreateSelectItem(type, "Style", null, 10);
			engine.metaDataDescriptionCreateSelectItem(type, "Testing", null, 11);
			engine.metaDataDescriptionCreateSelectItem(type, "Text", null, 12);
			
			// Binds the severity list to the "Severity" field name with sequence 1, and the type
			// list to "Type" with sequence 2; the getters and setters above use these same names.
			ReviewTemplate.createUserDefinedDefectSelectValue(engine, severity, defectSeverity, null, 1, false);
			ReviewTemplate.createUserDefinedDefectSelectValue(engine, type, defectType, null, 2, false);
		}
		
		// The EXTERNAL_DEFECT_NAME field is filled-out when a defect is marked external, to capture
		// the external name used to mark the defect external.
		engine.metaDataDescriptionCreate(Defect.SYSTEM_DEFECT_FIELDS, Defect.EXTERNAL_DEFECT_NAME, MetaDataDescription.TYPE_STRING);
	}
	
	
	static MetaDataDescription[] getUserDefinedFieldMetaData(Engine engine)
	{
		return engine.metaDataDescriptionsForCategory(userDefinedDefectFields);
	}
}
