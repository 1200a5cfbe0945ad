/*
 * Pairs one Character code with its description text, so a single code value can be shown with a
 * readable label.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate.response;

public interface CodeDescription {
	public Character getCode();

	public void setCode(Character code);

	public String getDescription();

	public void setDescription(String description);
}
