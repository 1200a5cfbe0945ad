/*
 * Extends DefectInfo with data about where the defect started: an MD5 string of the origin version
 * content, an origin Locator and an Integer origin version id.
 */
package com.welvitro.collaborator.json.interfaces.user;

import com.welvitro.collaborator.json.interfaces.review.conversation.DefectInfo;
import com.welvitro.collaborator.json.interfaces.review.conversation.Locator;

public interface ClientFileDefect extends DefectInfo {

	/**
	 * The digest is held as a String, so the object that fills it in decides its text encoding.
	 */
	public String getOriginVersionContentMD5();

	public void setOriginVersionContentMD5(String originVersionContentMD5);

	public Locator getOriginLocator();

	public void setOriginLocator(Locator originLocator);

	public Integer getOriginVersionId();

	public void setOriginVersionId(Integer originVersionId);
}
