/*
 * Lists the drop-down choices for what happens to a pull request when a review is canceled,
 * deleted or rejected. Each constant's display text also serves as its JSON value and as its
 * lookup key. forValue therefore maps the text back, which lets the choice round-trip through
 * Jackson and through GitHubConfig.setAutoCloseFromString.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

import java.util.HashMap;
import java.util.Map;

public enum GithubAutoClose implements IDropDownItem {
    IGNORE("Do nothing"),CLOSE("Close Pull Request"), CLOSE_DELETE_BRANCH("Close Pull Request and Delete Its Branch");

    private String value;

    /**
     * Filled in the static block, which Java runs only after all constants exist, so each
     * getDisplayName call there already has its text.
     */
    private static Map<String, GithubAutoClose> names = new HashMap<>(3);

    static {
        names.put(IGNORE.getDisplayName(), IGNORE);
        names.put(CLOSE.getDisplayName(), CLOSE);
        names.put(CLOSE_DELETE_BRANCH.getDisplayName(), CLOSE_DELETE_BRANCH);
    }

    GithubAutoClose(String value) {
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

    /**
     * Needs the exact display text, case and spacing included; any other text, or null, returns
     * null rather than throwing.
     */
    @JsonCreator
    public static GithubAutoClose forValue(String value) {
        return names.get(value);

    }

    @Override
    public String toString() {
        return getValue();
    }

    public boolean isClose() {

        // IGNORE is the only constant for which both isClose and deleteBranchNeeded are false.
        return this.equals(CLOSE) || this.equals(CLOSE_DELETE_BRANCH);
    }

    public boolean deleteBranchNeeded() {

        return this.equals(CLOSE_DELETE_BRANCH);

    }
}
