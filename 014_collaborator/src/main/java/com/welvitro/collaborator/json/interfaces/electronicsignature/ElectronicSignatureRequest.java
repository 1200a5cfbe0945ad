/*
 * Adds no members; it joins HasReviewId and LoginTicketRequest, so an implementation carries the
 * properties of both.
 */
package com.welvitro.collaborator.json.interfaces.electronicsignature;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.session.request.LoginTicketRequest;

public interface ElectronicSignatureRequest extends HasReviewId, LoginTicketRequest {
}
