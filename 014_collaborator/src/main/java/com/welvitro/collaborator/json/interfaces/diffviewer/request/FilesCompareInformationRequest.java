/*
 * Declares no members of its own; it joins the HasReviewId, HasVersionId and ClientBuildRequest
 * contracts, so an implementation carries all three sets of properties.
 */
package com.welvitro.collaborator.json.interfaces.diffviewer.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.review.materials.HasVersionId;
import com.welvitro.collaborator.json.interfaces.session.request.ClientBuildRequest;

public interface FilesCompareInformationRequest extends HasReviewId, ClientBuildRequest, HasVersionId {
}
