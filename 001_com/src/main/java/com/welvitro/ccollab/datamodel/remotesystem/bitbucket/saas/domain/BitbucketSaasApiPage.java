package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a hosted API list; "next" is the URL of the following page, absent on the last.
 */
public class BitbucketSaasApiPage<T> {
    private String next;
    private List<T> values = new ArrayList<>();

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public List<T> getValues() {
        return values;
    }

    public void setValues(List<T> values) {
        this.values = values;
    }
}
