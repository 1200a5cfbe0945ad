/*
 * Merges the file-pattern subscription fields and login with the FilePatternEditRequest fields
 * into one edit request.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

import com.welvitro.collaborator.json.interfaces.subscription.request.FilePatternEditRequest;

public interface EditFileSubscriptionRequest extends
		FilePatternSubscriptionRequest, FilePatternEditRequest {

}
