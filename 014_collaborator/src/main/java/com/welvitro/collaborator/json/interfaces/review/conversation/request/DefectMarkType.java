/*
 * Lists the four mark values that MarkDefectRequest can carry for a defect.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

public enum DefectMarkType {
	FIXED,
	OPEN,
	EXTERNAL,
	NOT_EXTERNAL;
}
