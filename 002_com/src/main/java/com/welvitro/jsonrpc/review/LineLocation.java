package com.welvitro.jsonrpc.review;

/**
 * VersionLocation extended with a single boxed Integer line number.
 */
public interface LineLocation extends VersionLocation {
    Integer getLineNumber();
    void setLineNumber(Integer lineNumber);
}
