/*
 * Declares what a repository-backed configuration exposes so a required-status-check flag can be
 * read and set for its branches.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service.statuscheck;

import java.util.List;

public interface StatusCheckRequiredConfig {
    void setStatusCheckRequired(Boolean value);

    Boolean isStatusCheckRequired();

    String getRepoURI();

    String getApiToken();

    List<String> getBranches();
}
