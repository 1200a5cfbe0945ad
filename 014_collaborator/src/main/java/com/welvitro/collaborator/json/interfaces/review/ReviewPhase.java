/*
 * Seven constants that name the stages a review can be in.
 */
package com.welvitro.collaborator.json.interfaces.review;

public enum ReviewPhase {
	PLANNING,
	INSPECTING,
	REWORK,
	COMPLETED,
	CANCELLED,
	REJECTED,
	ANNOTATING
}
