/*
 * Adapts a repository read from JSON to the shared RemoteSystemRepository contract. It always uses
 * the git SCM system. getRepoUri makes the remote URL readable by removing credentials from the
 * host and by swapping the repository and project ids for their names. It stores the result in
 * place, and getFullName takes its segments from that same field.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.git.GitSystem;

public class AzureGitRepository implements RemoteSystemRepository {
    @JsonProperty(value = "id")
    private String uuid;
    private String name;
    @JsonProperty(value = "remoteUrl")
    private String repoUri;
    private AzureProject project;
    private String defaultBranch;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AzureProject getProject() {
        return project;
    }

    public void setProject(AzureProject project) {
        this.project = project;
    }

    public String getProjectId() {
        return getProject().getId();
    }


    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getFullName() {
        String[] parts = repoUri.split("/");
        return parts[parts.length - 3] + "/" + parts[parts.length - 1];
    }

    @Override
    public IScmSystem getScmSystem() {
        return GitSystem.INSTANCE;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getRepoUri() {
        if (repoUri.contains("@")) {
            String afterScheme = repoUri.substring((repoUri.indexOf("://") + 3));
            String host = afterScheme.substring(0, afterScheme.indexOf("/"));
            if (host.contains("@")) {
                repoUri = repoUri.replace(host, host.substring(host.indexOf("@") + 1));
            }
        }

        // Name, uuid and project must all be set. The rewritten value replaces the field, so later
        // calls, including getFullName, see the name-based form.
        repoUri = repoUri.replace(uuid, name).replace(project.getId(), project.getName());
        return repoUri;
    }

    public void setRepoUri(String repoUri) {
        this.repoUri = repoUri;
    }

    public String getDefaultBranch() {
        return defaultBranch;
    }

    public void setDefaultBranch(String defaultBranch) {
        this.defaultBranch = defaultBranch;
    }

}
