package com.welvitro.jsonrpc.review;

/**
 * VersionLocation extended with a single label string, the label counterpart of LineLocation's
 * line number.
 */
public interface LabelLocation extends VersionLocation {

    public String getLabel();
    public void setLabel(String label);
}
