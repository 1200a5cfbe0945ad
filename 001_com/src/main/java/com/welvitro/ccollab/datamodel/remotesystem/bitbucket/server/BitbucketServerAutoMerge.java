package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the actions taken on a pull request when review is completed. The display text doubles as
 * the JSON value, and forValue maps that text back to a constant. The three predicates group the
 * constants into merge, close and branch-deletion cases.
 */
public enum BitbucketServerAutoMerge implements IDropDownItem {
    IGNORE("Do nothing"),
    MERGE("Merge Pull Request"),
    CLOSE("Decline Pull Request"),
    MERGE_DELETE_BRANCH("Merge Pull Request and Delete Its Branch"),
    CLOSE_DELETE_BRANCH("Close Pull Request and Delete Its Branch");

    private String value;
    /**
     * Filled in the static block because an enum constructor cannot touch this non-constant static
     * field.
     */
    private static Map<String, BitbucketServerAutoMerge> names;

    BitbucketServerAutoMerge(String value) {
        this.value = value;
    }

    static {
        names = new HashMap<String, BitbucketServerAutoMerge>(5);
        names.put(IGNORE.getDisplayName(), IGNORE);
        names.put(MERGE.getDisplayName(), MERGE);
        names.put(CLOSE.getDisplayName(), CLOSE);
        names.put(CLOSE_DELETE_BRANCH.getDisplayName(), CLOSE_DELETE_BRANCH);
        names.put(MERGE_DELETE_BRANCH.getDisplayName(), MERGE_DELETE_BRANCH);
    }

    @JsonValue
    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getDisplayName() {
        return this.value;
    }

    @Override
    public String getHelpText() {
        return null;
    }

    @JsonCreator
    public static BitbucketServerAutoMerge forValue(String value) {
        return names.get(value);
    }

    @Override
    public String toString() {
        return getValue();
    }

    public boolean isMerge() {
        return equals(MERGE) || equals(MERGE_DELETE_BRANCH);
    }

    public boolean isClose() {
        return equals(CLOSE) || equals(CLOSE_DELETE_BRANCH);
    }

    public boolean deleteBranchNeeded() {
        return equals(CLOSE_DELETE_BRANCH) || equals(MERGE_DELETE_BRANCH);
    }
}
