/*
 * One review participant: the user, an optional pool group, role settings and display name.
 * Assignment state, poke reason, signature status and custom field values are nullable.
 */
package com.welvitro.jsonrpc.review;

import com.welvitro.jsonrpc.group.GroupDescription;
import com.welvitro.jsonrpc.systemadmin.CustomFieldSettingsTarget;
import com.welvitro.jsonrpc.systemadmin.RoleSettings;
import com.welvitro.jsonrpc.user.Contributor;

import java.util.List;

public interface ReviewParticipant
{
	Contributor getUser();
	void setUser( Contributor value );
	
	GroupDescription getPoolGroup(); /* nullable */
	void setPoolGroup( GroupDescription value );
	
	RoleSettings getRole();
	void setRole( RoleSettings value );
	
	String getAssignmentState(); /* nullable */
	void setAssignmentState( String value );
	
	String getDisplayName();
	void setDisplayName( String value );
	
	String getWhyNotAllowedToPoke(); /* nullable */
	void setWhyNotAllowedToPoke( String value );
	
	String getSignatureStatus(); /* nullable */
	void setSignatureStatus( String value );
	
	/**
	 * The list itself may be null, so check it before iterating.
	 */
	List<CustomFieldSettingsTarget> getCustomFieldValue(); /* nullable */
	void setCustomFieldValue( List<CustomFieldSettingsTarget> value );
}
