/*
 * Lists the two actions for a pull request when its review ends, and serves them both as drop-down
 * items and as JSON strings. Jackson writes each constant as its display text and reads it back
 * through a static lookup keyed by that same text.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

import java.util.HashMap;
import java.util.Map;

public enum BitbucketAutoClose implements IDropDownItem {
    IGNORE("Do nothing"), CLOSE("Decline Pull Request");

    private String value;
    private static Map<String, BitbucketAutoClose> names = new HashMap<String, BitbucketAutoClose>(2);

    static {
        names.put(IGNORE.getDisplayName(), IGNORE);
        names.put(CLOSE.getDisplayName(), CLOSE);
    }

    BitbucketAutoClose(String value) {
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
     * Text other than the two display strings returns null, because it has no entry in the map.
     */
    @JsonCreator
    public static BitbucketAutoClose forValue(String value) {
        return names.get(value);
    }

    @Override
    public String toString() {
        return getValue();
    }

    public boolean isClose() {
        return equals(CLOSE);
    }
}
