/*
 * Reports cleanup results: deleted and visited counts as boxed Integers, which may be null, and a
 * list of failure strings.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin.response;

import java.util.List;

public interface ContentCacheCleanupUnusedResponse {

    Integer getNumDeleted();

    void setNumDeleted(Integer numDeleted);

    Integer getNumVisited();

    void setNumVisited(Integer numVisited);

    List<String> getFailures();

    void setFailures(List<String> failures);
}
