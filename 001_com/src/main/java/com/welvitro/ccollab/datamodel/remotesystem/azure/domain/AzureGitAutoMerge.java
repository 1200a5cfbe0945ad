/*
 * Maps the auto-merge setting to and from its display text, which serves as the drop-down label
 * and as the JSON value. Each option either ignores the pull request, completes it or abandons it,
 * and may also delete its branch. The three predicates split these options so callers can choose
 * the action and the branch cleanup separately.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

import java.util.HashMap;
import java.util.Map;

public enum AzureGitAutoMerge implements IDropDownItem {

    IGNORE("Do nothing"), MERGE("Complete Pull Request"), MERGE_DELETE_BRANCH("Complete Pull Request and Delete Its Branch"), CLOSE("Abandon Pull Request"), CLOSE_DELETE_BRANCH("Abandon Pull Request and Delete Its Branch");
    private String value;
    /**
     * Filled once in the static block and keyed by the exact label. forValue reads it and returns
     * null for text that matches no label.
     */
    private static Map<String, AzureGitAutoMerge> names = new HashMap<String, AzureGitAutoMerge>(5);

    static {
        names.put(IGNORE.getDisplayName(), IGNORE);
        names.put(MERGE.getDisplayName(), MERGE);
        names.put(MERGE_DELETE_BRANCH.getDisplayName(), MERGE_DELETE_BRANCH);
        names.put(CLOSE.getDisplayName(), CLOSE);
        names.put(CLOSE_DELETE_BRANCH.getDisplayName(), CLOSE_DELETE_BRANCH);
    }

    AzureGitAutoMerge(String value) {
        this.value = value;
    }


    public boolean isMerge() {
        return equals(MERGE) || equals(MERGE_DELETE_BRANCH);
    }

    public boolean isClose() {
        return equals(CLOSE) || equals(CLOSE_DELETE_BRANCH);
    }

    public boolean deleteBranchNeeded() {
        // True for both the complete and the abandon variants, so the branch cleanup does not
        // depend on which action was chosen.
        return equals(CLOSE_DELETE_BRANCH) || equals(MERGE_DELETE_BRANCH);
    }

    @Override
    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public String getDisplayName() {
        return value;
    }

    @Override
    public String getHelpText() {
        return null;
    }


    @JsonCreator
    public static AzureGitAutoMerge forValue(String value) {
        // Reverses getValue. For example, "Complete Pull Request" yields MERGE, and any other text
        // yields null.
        return names.get(value);
    }

    @Override
    public String toString() {
        return getValue();
    }
}
