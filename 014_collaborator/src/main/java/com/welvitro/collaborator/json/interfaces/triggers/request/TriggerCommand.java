/*
 * The four commands a TriggerBaseRequest can carry in its trigger field.
 */
package com.welvitro.collaborator.json.interfaces.triggers.request;

public enum TriggerCommand {
	REVIEW_STARTED,
	REVIEWED,
	CONTENT_REVIEWED,
	CREATE_REVIEW
}
