/*
 * Holds a policy's scopes and status fields; the two-argument constructor is the one
 * AzureGitPolicy uses to build new policies.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.policy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PolicySettings {

    /**
     * The list starts empty, so getScope returns null only if setScope stored null.
     */
    private List<PolicyScope> scope = new ArrayList<>();
    private String statusName;
    private String statusGenre;
    private boolean invalidateOnSourceUpdate;

    public PolicySettings() {
    }

    public PolicySettings(String repoId, Collection<String> refnames) {
        // This adds one scope per ref name, all with the same repository id; duplicate names give
        // duplicate scopes, and an empty collection gives none.
        refnames.stream().forEach(refName -> scope.add(new PolicyScope(repoId, refName)));
        // AzureGitPolicy.toBeDeleted matches on this exact status name, so changing it would stop
        // policies built here from matching; statusGenre stays null.
        this.statusName = "Collaborator";
        this.invalidateOnSourceUpdate = false;
    }

    public List<PolicyScope> getScope() {
        return scope;
    }

    public void setScope(List<PolicyScope> scope) {
        this.scope = scope;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public boolean isInvalidateOnSourceUpdate() {
        return invalidateOnSourceUpdate;
    }

    public void setInvalidateOnSourceUpdate(boolean invalidateOnSourceUpdate) {
        this.invalidateOnSourceUpdate = invalidateOnSourceUpdate;
    }

    public String getStatusGenre() {
        return statusGenre;
    }

    public void setStatusGenre(String statusGenre) {
        this.statusGenre = statusGenre;
    }
}
