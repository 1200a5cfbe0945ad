/*
 * Pairs defect text and custom fields with a version location: review id, path and version id.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.VersionLocation;

public interface VersionDefectRequest extends BaseDefectRequest, VersionLocation {
}
