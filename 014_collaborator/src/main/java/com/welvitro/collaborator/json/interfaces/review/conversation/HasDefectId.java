/*
 * Declares an integer defect id property, inherited by DefectInfo.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

public interface HasDefectId {
	public Integer getDefectId();

	public void setDefectId(Integer defectId);
}
