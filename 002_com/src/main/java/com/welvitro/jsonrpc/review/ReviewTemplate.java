/*
 * Review template: id, name, optional description, roles, custom field settings and automatic
 * links.
 */
package com.welvitro.jsonrpc.review;

import com.welvitro.jsonrpc.systemadmin.CustomFieldSettings;
import com.welvitro.jsonrpc.systemadmin.RoleSettings;

import java.util.List;

public interface ReviewTemplate
{
	Integer getId();
	void setId( Integer value );
	
	String getName();
	void setName( String value );
	
	String getDescription(); /* nullable */
	void setDescription( String value );
	
	List<RoleSettings> getRoles();
	void setRoles( List<RoleSettings> value );
	
	/**
	 * Custom field settings are kept in three lists by target: review, participant and defect.
	 */
	List<CustomFieldSettings> getReviewCustomFields();
	void setReviewCustomFields( List<CustomFieldSettings> value );
	
	List<CustomFieldSettings> getParticipantCustomFields();
	void setParticipantCustomFields( List<CustomFieldSettings> value );
	
	List<CustomFieldSettings> getDefectCustomFields();
	void setDefectCustomFields( List<CustomFieldSettings> value );
	
	List<AutomaticLink> getAutomaticLinks();
	void setAutomaticLinks( List<AutomaticLink> value );
}
