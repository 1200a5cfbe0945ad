package com.welvitro.jsonrpc.review;

import java.util.List;

/**
 * BaseChangelist extended with its own id and a ReviewVersion list; this id is separate from the
 * inherited changelist id.
 */
public interface ReviewChangelist extends BaseChangelist {
    public Integer getId();
    public void setId(Integer id);

    public List<ReviewVersion> getVersions();
    public void setVersions(List<ReviewVersion> versions);
}
