/*
 * Lists what to do with a pull request once its review completes, and each constant carries its
 * display text. Jackson writes a constant as that text through getValue and reads it back through
 * forValue, which looks the text up in the names map filled by the static block. Unknown text
 * yields null. isMerge, isClose and deleteBranchNeeded group the constants by the action they
 * require.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

import java.util.HashMap;
import java.util.Map;

public enum BitbucketSaasAutoMerge implements IDropDownItem {
	IGNORE("Do nothing"),
	MERGE("Merge Pull Request"),
	MERGE_DELETE_BRANCH("Merge Pull Request and Close Its Branch"),
	CLOSE("Decline Pull Request");

	private String value;
	/**
	 * Keyed by display text; enum constants are constructed before static initializers, so the map
	 * is filled in the static block at the end.
	 */
	private static Map<String, BitbucketSaasAutoMerge> names = new HashMap<>(4);

	BitbucketSaasAutoMerge(String value){
		this.value = value;
	}

	@JsonValue
	@Override
	public String getValue(){
		return value;
	}

	@Override
	public String getDisplayName(){
		return value;
	}

	@Override
	public String getHelpText(){
		return null;
	}

	@JsonCreator
	public static BitbucketSaasAutoMerge forValue(String value){
		return names.get(value);
	}

	@Override
	public String toString(){
		return getValue();
	}

	public boolean isMerge() {
		// Both merge variants count as a merge; deleteBranchNeeded separates the one that also
		// closes the source branch.
		return this.equals(MERGE) || this.equals(MERGE_DELETE_BRANCH);
	}

	public boolean isClose() {
		return this.equals(CLOSE);
	}

	public boolean deleteBranchNeeded() {
		return this.equals(MERGE_DELETE_BRANCH);
	}

	static{
		names.put(IGNORE.getDisplayName(), IGNORE);
		names.put(MERGE.getDisplayName(), MERGE);
		names.put(MERGE_DELETE_BRANCH.getDisplayName(), MERGE_DELETE_BRANCH);
		names.put(CLOSE.getDisplayName(), CLOSE);
	}
}
