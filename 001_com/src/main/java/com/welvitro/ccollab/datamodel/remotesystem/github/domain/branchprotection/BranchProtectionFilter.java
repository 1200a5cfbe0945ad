/*
 * Maps each filter to the string "true" or "false" that getValue returns; ALL carries null
 * instead.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain.branchprotection;

public enum BranchProtectionFilter {

    ENABLED("true"),
    DISABLED("false"),
    ALL(null);

    private String value;

    public String getValue() {
        return value;
    }

    private BranchProtectionFilter(String value) {
        this.value = value;
    }
}
