package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list; a page that is not the last gives the start of the next one.
 */
public class BitbucketServerApiPage<T> {
    private boolean isLastPage = true;
    private Integer nextPageStart;
    private List<T> values = new ArrayList<>();

    public boolean isLastPage() {
        return isLastPage;
    }

    public void setIsLastPage(boolean isLastPage) {
        this.isLastPage = isLastPage;
    }

    public Integer getNextPageStart() {
        return nextPageStart;
    }

    public void setNextPageStart(Integer nextPageStart) {
        this.nextPageStart = nextPageStart;
    }

    public List<T> getValues() {
        return values;
    }

    public void setValues(List<T> values) {
        this.values = values;
    }
}
