/*
 * Lists the drop-down choices for what happens to a pull request when a review is completed: do
 * nothing, merge, or close, each optionally deleting the branch. The display text is the JSON
 * value and the lookup key, so forValue turns stored or submitted text back into a constant. The
 * three predicates let callers act on a choice without switching on all five constants.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

import java.util.HashMap;
import java.util.Map;

public enum GithubAutoMerge implements IDropDownItem {
    IGNORE("Do nothing"),MERGE("Merge Pull Request"), MERGE_DELETE_BRANCH("Merge Pull Request and Delete Its Branch"),
    CLOSE("Close Pull Request"), CLOSE_DELETE_BRANCH("Close Pull Request and Delete Its Branch");

    private String value;

    /**
     * Keyed by display text and filled in the static block after the constants are built; the five
     * texts are distinct, so no entry overwrites another.
     */
    private static Map<String, GithubAutoMerge> names = new HashMap<>(5);

    static {
        names.put(IGNORE.getDisplayName(), IGNORE);
        names.put(MERGE.getDisplayName(), MERGE);
        names.put(MERGE_DELETE_BRANCH.getDisplayName(), MERGE_DELETE_BRANCH);
        names.put(CLOSE.getDisplayName(), CLOSE);
        names.put(CLOSE_DELETE_BRANCH.getDisplayName(), CLOSE_DELETE_BRANCH);
    }

    GithubAutoMerge(String value) {
        this.value = value;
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
    public static GithubAutoMerge forValue(String value) {
        // Unknown text, a differently cased text, or null returns null instead of throwing.
        return names.get(value);

    }

    @Override
    public String toString() {
        return getValue();
    }

    public boolean isMerge() {
        return this.equals(MERGE) || this.equals(MERGE_DELETE_BRANCH);
    }

    public boolean isClose() {

        return this.equals(CLOSE) || this.equals(CLOSE_DELETE_BRANCH);
    }

    public boolean deleteBranchNeeded() {

        // Each constant other than IGNORE satisfies exactly one of isMerge and isClose, and the
        // two *_DELETE_BRANCH constants also satisfy this check.
        return this.equals(CLOSE_DELETE_BRANCH) || this.equals(MERGE_DELETE_BRANCH);

    }
}
