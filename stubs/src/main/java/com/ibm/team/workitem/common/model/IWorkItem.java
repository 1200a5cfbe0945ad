// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.common.model.IWorkItem); only the members the project calls.
package com.ibm.team.workitem.common.model;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributorHandle;
import java.util.Date;

public interface IWorkItem extends IWorkItemHandle, IAuditable {
	/**
	 * Here FULL_PROFILE is a plain String, while in the RTC API it is an item profile for work
	 * items.
	 */
	String FULL_PROFILE = "FULL_PROFILE";
	String CREATOR_PROPERTY = "creator";
	String OWNER_PROPERTY = "owner";
	String CREATION_DATE_PROPERTY = "creationDate";
	String SUMMARY_PROPERTY = "summary";
	String DESCRIPTION_PROPERTY = "description";
	String TYPE_PROPERTY = "workItemType";

	int getId();

	IContributorHandle getCreator();

	IContributorHandle getOwner();

	Date getCreationDate();

	XMLString getHTMLSummary();

	XMLString getHTMLDescription();

	String getWorkItemType();

	String getState2();

	IProjectAreaHandle getProjectArea();

	IApprovals getApprovals();
}
