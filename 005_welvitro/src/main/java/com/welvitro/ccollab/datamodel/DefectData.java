/*
 * Holds the stored columns of a defect, with defaults that apply until initialize fills in the
 * author, text, review, version and line. getValidators adds length and foreign-key rules for the
 * text and user id on top of the base class rules.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Date;
import java.util.Map;

/**
 * Persisted data of a defect, tied to its originating version and line number.
 */
final class DefectData extends VersionLineSpecificDataObjectBase
{
	/**
	 * These defaults stay in effect for any argument initialize leaves unset: the minimum database
	 * date, user id 0, open state and empty text.
	 */
	public Date createdOn =  Engine.MIN_DATABASE_DATE;
	public Integer userId = 0;
	public Character state = Defect.STATE_OPEN;
	public String text = "";
	
	public DefectData()
	{
	}


    public void initialize(User author, Review review, Version version, Integer line, String text)
    {
    	// The creation time is the moment initialize runs; a null author keeps userId 0 and null
    	// text keeps "".
    	this.createdOn = new Date();
    	if (author != null)
    		this.userId = author.getId();
    	
    	if (text != null)
    		this.text = text;
    	
        this.initializeBase(review, version, line);
    }
    

    @Override
    public void getValidators(Map<String,DataValidator> validators)
    {
    	super.getValidators(validators);
    	
    	// Text must be between 0 and 16384 characters.
    	validators.put(FIELD_TEXT, new DataValidator(0, 16384));
    	// The user id is an indexed id that must refer to a UserData row.
    	validators.put(FIELD_USER_ID, DataValidator.getIndexedId().setForeignKey(UserData.class, false));
    }
    
    
	private static final String FIELD_USER_ID = "userId";
	private static final String FIELD_TEXT = "text";
}
