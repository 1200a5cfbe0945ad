/*
 * Generic holder for an Azure list response, in which count gives the number of items carried in
 * value.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.api;

import java.util.ArrayList;
import java.util.List;

/**
 * List response: "count" items held in "value".
 */
public class AzureApiPage<T> {
    private int count;
    /**
     * Starts as an empty list, so getValue returns no items rather than null until a list is set.
     */
    private List<T> value = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<T> getValue() {
        return value;
    }

    public void setValue(List<T> value) {
        this.value = value;
    }
}
