/*
 * Headline data for a review: title, dates held as strings, reject reason, template, group, access
 * and custom field values. A set of nullable WhyNotAllowedTo strings carries one reason text per
 * blocked action.
 */
package com.welvitro.jsonrpc.review;

import com.welvitro.jsonrpc.group.GroupDescription;
import com.welvitro.jsonrpc.systemadmin.CustomFieldSettingsTarget;

import java.util.List;

public interface ReviewGeneralInfo
{
	String getTitle();
	void setTitle( String value );
	
	/**
	 * Dates here are plain strings, whereas ReviewInfo uses java.util.Date for its creation date.
	 */
	String getCreationDate();
	void setCreationDate( String value );
	
	String getCompletionDate(); /* nullable */
	void setCompletionDate( String value );
	
	String getRejectReason();
	void setRejectReason( String value );
	
	ReviewTemplate getReviewTemplate();
	void setReviewTemplate( ReviewTemplate value );
	
	GroupDescription getGroup();
	void setGroup( GroupDescription value );
	
	String getReviewAccess(); /* nullable */
	void setReviewAccess( String value );
	
	/**
	 * Nullable, like each WhyNotAllowedTo string below, so callers must null-check before using
	 * it.
	 */
	String getWhyNotAllowedToCancel(); /* nullable */
	void setWhyNotAllowedToCancel( String value );
	
	String getWhyNotAllowedToModify(); /* nullable */
	void setWhyNotAllowedToModify( String value );
	
	String getWhyNotAllowedToModifyParticipants(); /* nullable */
	void setWhyNotAllowedToModifyParticipants( String value );
	
	String getWhyNotAllowedToAddReviewPoolParticipant(); /* nullable */
	void setWhyNotAllowedToAddReviewPoolParticipant( String value );
	
	String getWhyNotAllowedToReject(); /* nullable */
	void setWhyNotAllowedToReject( String value );
	
	List<CustomFieldSettingsTarget> getCustomFieldValue();
	void setCustomFieldValue( List<CustomFieldSettingsTarget> value );
}
