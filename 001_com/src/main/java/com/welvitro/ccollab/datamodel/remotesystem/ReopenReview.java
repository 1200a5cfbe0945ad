/*
 * Holds review-reopen switches parsed from text such as "pr update:true;comment:false". The
 * original text is kept for JSON output and toString, while the parsed map, sorted in enum order,
 * answers which triggers are on.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ReopenReview implements  MultipleOptions{

    private String stringValue;
    protected Map<ReviewReopenTrigger, Boolean> properties;

    protected ReopenReview(String stringValue) {
        this.stringValue = stringValue;
        properties = Maps.newTreeMap();
        // Pairs are split on ";" and then ":", and Guava rejects a duplicate key or a pair without
        // ":". Each key is uppercased with spaces turned to underscores, so "pr update" becomes
        // PR_UPDATE, and an unknown name makes valueOf throw. A value counts as true only when it
        // is "true" in any case.
        for (Map.Entry<String, String> entry : Splitter.on(";").withKeyValueSeparator(":").split(stringValue).entrySet()) {
            properties.put(ReviewReopenTrigger.valueOf(entry.getKey().toUpperCase().replaceAll(" ", "_")), Boolean.valueOf(entry.getValue()));
        }
    }

    @JsonCreator
    public static ReopenReview forValue(String value) {
        return new ReopenReview(value);
    }

    @JsonValue
    public String getStringValue() {
        return stringValue;
    }

    @Override
    public Map<ReviewReopenTrigger, Boolean> getProperties() {
        return properties;
    }

    /**
     * A trigger absent from the map counts as off.
     */
    boolean reopenBy(ReviewReopenTrigger trigger) {
        return Boolean.TRUE.equals(properties.get(trigger));
    }

    public Set<ReviewReopenTrigger> reopenBy() {
        Set<ReviewReopenTrigger> enabled = new TreeSet<ReviewReopenTrigger>();
        for (Map.Entry<ReviewReopenTrigger, Boolean> entry : getProperties().entrySet()) {
            if (entry.getValue()) {
                enabled.add(entry.getKey());
            }
        }
        return enabled;
    }

    @Override
    public String toString() {
        return getStringValue();
    }

    /**
     * Only the map is replaced; getStringValue and toString still return the text given at
     * construction.
     */
    public void setProperties(Map<ReviewReopenTrigger, Boolean> properties) {
        this.properties = properties;
    }
}
