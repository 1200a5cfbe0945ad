/*
 * Lists the seven phases used by ReviewInfo, ReviewMovingOn and phase-based searches.
 */
package com.welvitro.jsonrpc.review;

public enum ReviewPhase {
	PLANNING,
	INSPECTING,
	REWORK,
	COMPLETED,
	CANCELLED,
	REJECTED,
	ANNOTATING
}
