/*
 * Lists the consolidation choices that ReviewSummaryRequest maps by string key.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public enum ConsolidationMethod
{
	CONSOLIDATE_NONE,
	CONSOLIDATE_ALL,
	CONSOLIDATE_NONATOMIC 
}
