/*
 * Carries two prompt strings, one for decline and one for sign, each declared as a setter followed
 * by its getter.
 */
package com.welvitro.collaborator.json.interfaces.electronicsignature;

public interface ElectronicSignaturePromptsResponse {

	void setDeclinePrompt(String declinePrompt);

	String getDeclinePrompt();

	void setSignPrompt(String signPrompt);

	String getSignPrompt();
}
