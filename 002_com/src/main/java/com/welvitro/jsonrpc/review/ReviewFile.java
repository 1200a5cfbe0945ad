/*
 * Bean-style contract for one file under review, made of getter and setter pairs. It groups the
 * file's conversations, review version ids, versions, automatic links, defect custom field
 * settings, SCM and change type. It also holds the default and previous version ids.
 */
package com.welvitro.jsonrpc.review;

import com.welvitro.jsonrpc.systemadmin.CustomFieldSettings;

import java.util.List;

public interface ReviewFile
	extends ConversationProvider
{
	List<Conversation> getConversations();
	public void setConversations(List<Conversation> value);

	List<ReviewVersion> getReviewPathVersionIds();
	void setReviewPathVersionIds(List<ReviewVersion> value);
	
	List<Version> getVersions();
	void setVersions(List<Version> value);
	
	List<AutomaticLink> getAutomaticLinks();
	void setAutomaticLinks(List<AutomaticLink> value);
	
	/**
	 * Boxed and nullable, so unboxing it to int throws NullPointerException when it is unset.
	 */
	Integer getDefaultPrevVersionId(); /* nullable */
	void setDefaultPrevVersionId(Integer value);
	
	List<CustomFieldSettings> getDefectCustomFields();
	void setDefectCustomFields(List<CustomFieldSettings> value);
	
	Scm getScm();
	void setScm(Scm value);
	
	String getChangeType();
	void setChangeType(String value);
	
	Integer getDefaultVersionId();
	void setDefaultVersionId(Integer value);
}
