/*
 * Enumerates the kinds of change a version descriptor can record through getAction and setAction.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public enum Action {
	UNKNOWN,
	ADDED,
	MODIFIED,
	DELETED,
	REVERTED,
	ADDEDDIRECTORY,
	INCLUDED,
	EXCLUDED,
	INCLUDED_DIR_ONLY,
	INCLUDED_DIR,
	EXCLUDED_DIR,
	UPLOADED,
	BRANCHED,
	INTEGRATED
}
