/*
 * Activity kinds used as the until value of ReviewPhaseRequest.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public enum ReviewActivityType
{
	ANY,
	AUTHOR,
	FILE,
	POKE
}
