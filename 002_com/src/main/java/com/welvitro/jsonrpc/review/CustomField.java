/*
 * Named custom field whose value is a Set of strings, so duplicate values collapse into one entry.
 */
package com.welvitro.jsonrpc.review;

import java.util.Set;

public interface CustomField {
    public String getName();
    public void setName(String name);

    public Set<String> getValue();
    public void setValue(Set<String> value);
}
