/*
 * Names a defect by its id and carries a DefectMarkType. It also holds an external name string,
 * which is kept as a separate field from the mark type.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.HasDefectId;

public interface MarkDefectRequest extends HasDefectId {
	DefectMarkType getDefectMarkType();

	void setDefectMarkType(DefectMarkType defectMarkType);

	String getExternalName();

	void setExternalName(String externalName);
}
