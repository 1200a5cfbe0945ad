/*
 * Models a branch policy: a type id, enabled, blocking and deleted flags, and settings whose
 * scopes pair a repository id with a ref name. The three-argument constructor builds a policy with
 * one exact-match scope per ref and the Collaborator status name. toBeDeleted later uses that
 * status name to pick such policies out from existing ones.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.policy;

import com.google.common.base.Joiner;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AzureGitPolicy {

    /**
     * Enabled and blocking default to true on every instance, while isDeleted starts null, which
     * toBeDeleted treats like false.
     */
    private Boolean isEnabled = true;
    private Boolean isBlocking = true;
    private Boolean isDeleted;
    /**
     * When built by the constructor, the type map holds only the id key, for example {id=typeId}.
     */
    private Map<String, String> type = new HashMap<>();
    private PolicySettings settings;
    private String id;


    public AzureGitPolicy(String typeId, Collection<String> refNames, String repoId) {
        type.put("id", typeId);
        settings = new PolicySettings(repoId, refNames);
    }

    public AzureGitPolicy() {
    }

    /**
     * An already-deleted policy never matches. Otherwise the result is true when any scope has
     * both ids set, its repository equals repositoryId, its ref is in refNames, and the status
     * name is Collaborator. For example, scope (r1, refs/heads/main) with repositoryId r1 and
     * refNames [refs/heads/main] gives true. A null settings raises NullPointerException.
     */
    public boolean toBeDeleted(String repositoryId, Collection<String> refNames) {
        if(Boolean.TRUE.equals(isDeleted))
            return false;

        List<PolicyScope> scopes = settings.getScope();
        return scopes.stream().anyMatch(scope -> scope.getRepositoryId() != null &&
                "Collaborator".equals(settings.getStatusName()) &&
                scope.getRefName() != null && scope.getRepositoryId().equals(repositoryId) && refNames
                .contains(scope.getRefName()));
    }

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Boolean enabled) {
        isEnabled = enabled;
    }

    public Boolean getIsBlocking() {
        return isBlocking;
    }

    public void setIsBlocking(Boolean blocking) {
        isBlocking = blocking;
    }

    /**
     * This takes a primitive, so once it is set, isDeleted is never null again.
     */
    public void setIsDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public Map<String, String> getType() {
        return type;
    }

    public void setType(Map<String, String> type) {
        this.type = type;
    }

    public PolicySettings getSettings() {
        return settings;
    }

    public void setSettings(PolicySettings settings) {
        this.settings = settings;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    /**
     * Joins the scope ref names with a comma and a space, so refs/heads/a and refs/heads/b give
     * "refs/heads/a, refs/heads/b". An empty scope list gives an empty string, and a null ref name
     * makes Joiner throw NullPointerException.
     */
    public String getBranchNameList() {
        List<String> refNameList = settings.getScope().stream().map(PolicyScope::getRefName).collect(Collectors.toList());
        return Joiner.on(", ").join(refNameList);
    }
}
