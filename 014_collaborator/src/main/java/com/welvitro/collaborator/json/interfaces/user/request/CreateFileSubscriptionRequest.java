/*
 * Adds nothing to FilePatternSubscriptionRequest, so the create operation uses the inherited
 * fields as they are.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public interface CreateFileSubscriptionRequest extends
		FilePatternSubscriptionRequest {

}
