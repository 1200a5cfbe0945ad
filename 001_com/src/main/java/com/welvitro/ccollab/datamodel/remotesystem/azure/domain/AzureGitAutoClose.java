/*
 * Maps the auto-close setting to and from its display text, which serves as the drop-down label
 * and also as the JSON value. The static names map is filled once, when the class loads, and
 * forValue reads from it to turn incoming text back into a constant.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

import java.util.HashMap;
import java.util.Map;

public enum AzureGitAutoClose implements IDropDownItem {
    IGNORE("Do nothing"), CLOSE("Abandon Pull Request"), CLOSE_DELETE_BRANCH("Abandon Pull Request and Delete Its Branch");

    private String value;
    /**
     * Keyed by display text, so each lookup must match the label exactly, including case and
     * spacing.
     */
    private static Map<String, AzureGitAutoClose> names = new HashMap<String, AzureGitAutoClose>(3);

    static {
        names.put(IGNORE.getDisplayName(), IGNORE);
        names.put(CLOSE.getDisplayName(), CLOSE);
        names.put(CLOSE_DELETE_BRANCH.getDisplayName(), CLOSE_DELETE_BRANCH);

    }

    AzureGitAutoClose(String value) {
        this.value = value;
    }

    /**
     * True for both abandon options, so a caller can check whether to close before it checks
     * whether to delete the branch.
     */
    public boolean isClose() {
        return equals(CLOSE) || equals(CLOSE_DELETE_BRANCH);
    }

    public boolean deleteBranchNeeded() {
        return equals(CLOSE_DELETE_BRANCH);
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
    public static AzureGitAutoClose forValue(String value) {
        // Returns null for any text that is not an exact label, so JSON holding an unknown value
        // becomes a null field.
        return names.get(value);
    }

    @Override
    public String toString() {
        return getValue();
    }
}
