/*
 * Access choices for a review, set through BaseReview.setAccessPolicy.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public enum AccessPolicy
{
	ANYONE,
	GROUP,
	PARTICIPANTS,
	GROUP_AND_PARTICIPANTS,
	GROUP_OR_PARTICIPANTS
}
