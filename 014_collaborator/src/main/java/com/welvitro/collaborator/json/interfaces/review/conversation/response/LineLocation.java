/*
 * Version location narrowed to a single line number.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

public interface LineLocation extends VersionLocation {
	Integer getLineNumber();

	void setLineNumber(Integer lineNumber);
}
