/*
 * Describes one file comparison as plain properties: an Integer compare type with a text
 * description, current and previous version ids, and a change type string.
 * FilesCompareInformationResponse returns a list of these.
 */
package com.welvitro.collaborator.json.interfaces.diffviewer;

public interface FilesCompareInformation {

	Integer getCompareType();

	void setCompareType(Integer compareType);

	String getCompareTypeDescription();

	void setCompareTypeDescription(String compareTypeDescription);

	Integer getCurrentVersionId();

	void setCurrentVersionId(Integer currentVersionId);

	Integer getPreviousVersionId();

	void setPreviousVersionId(Integer previousVersionId);

	String getChangeType();

	void setChangeType(String changeType);
}
