package com.welvitro.scm.impl.accurev;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Which ancestor "accurev anc" finds for a version; the option value "accurev-anc-algorithm"
 * names one of them.
 */
public enum AncAlgorithm {
    /** The direct predecessor of the version. */
    PREDECESSOR("-1"),
    /** The basis version. */
    BASIS_VERSION("-j"),
    /** The version that was in the stream before this one. */
    PREVIOUS_OCCUPANT("-2");

    private final String option;

    AncAlgorithm(String option) {
        this.option = option;
    }

    public List<String> getAdditionalArgs() {
        return Collections.unmodifiableList(Arrays.asList(option));
    }

    /**
     * The algorithm with the given name ("basis-version" or "BASIS_VERSION", case ignored); the
     * default for a blank or unknown name.
     */
    public static AncAlgorithm fromString(String name, AncAlgorithm defaultValue) {
        if (name == null || name.trim().length() == 0) {
            return defaultValue;
        }
        String normalized = name.trim().replace('-', '_');
        for (AncAlgorithm algorithm : values()) {
            if (algorithm.name().equalsIgnoreCase(normalized)) {
                return algorithm;
            }
        }
        return defaultValue;
    }
}
