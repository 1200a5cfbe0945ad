/*
 * Version location narrowed by a label string within a path and version.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

public interface LabelLocation extends VersionLocation {
	String getLabel();

	void setLabel(String label);
}
