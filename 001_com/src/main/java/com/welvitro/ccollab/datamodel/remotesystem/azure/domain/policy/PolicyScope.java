/*
 * Pairs a repository id with a ref name as one scope of a policy, together with a match kind.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.policy;

public class PolicyScope {

    private String repositoryId;
    private String refName;
    private String matchKind;

    public PolicyScope(String repositoryId, String refName) {
        this.repositoryId = repositoryId;
        this.refName = refName;
        // New scopes built this way always use an exact ref match; the no-argument constructor
        // leaves all three fields null.
        this.matchKind = "Exact";
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getRefName() {
        return refName;
    }

    public void setRefName(String refName) {
        this.refName = refName;
    }

    public String getMatchKind() {
        return matchKind;
    }

    public void setMatchKind(String matchKind) {
        this.matchKind = matchKind;
    }

    public PolicyScope() {
    }
}
