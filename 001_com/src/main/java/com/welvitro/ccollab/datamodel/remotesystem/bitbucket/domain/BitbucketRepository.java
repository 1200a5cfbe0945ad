/*
 * Binds a repository from Bitbucket JSON in either shape and derives the generic repository facts:
 * uuid, full name, SCM system and a cleaned URI. The setters setId and setScmId let Jackson fill
 * uuid and scm from the keys "id" and "scmId" as well. Both getFullName and getRepoUri read links,
 * so links must be bound before either is called.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.git.GitSystem;
import com.welvitro.scm.impl.mercurial.MercurialSystem;

public class BitbucketRepository implements RemoteSystemRepository {


    private String uuid;
    private BitbucketLinks links;
    private String name;
    @JsonProperty(value = "full_name")
    private String fullName;
    private String scm;
    private Project project;
    private BitbucketBranchAPI2 mainbranch;


    @Override
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setId(String id) {
        this.uuid = id;
    }

    public BitbucketLinks getLinks() {
        return links;
    }

    public void setLinks(BitbucketLinks links) {
        this.links = links;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * When the self link contains api.bitbucket.org, the JSON full_name is used as is. Otherwise a
     * project key and the name are joined, so key PRJ and name repo give PRJ/repo. With no
     * project, full_name is used again.
     */
    @Override
    public String getFullName() {
        if (links.getSelf().getHref().contains("api.bitbucket.org")) {
            return fullName;
        } else if (project != null) {
            return project.getKey() + "/" + name;
        } else {
            return fullName;
        }
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getScm() {
        return scm;
    }

    public void setScm(String scm) {
        this.scm = scm;
    }

    public void setScmId(String scmId) {
        this.setScm(scmId);
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public BitbucketBranchAPI2 getMainbranch() {
        return mainbranch;
    }

    public void setMainbranch(BitbucketBranchAPI2 mainbranch) {
        this.mainbranch = mainbranch;
    }

    /**
     * Matches scm case-insensitively: git or GIT gives the Git system and hg gives the Mercurial
     * one. Any other value, or null, gives null.
     */
    @Override
    public IScmSystem getScmSystem() {
        if ("git".equalsIgnoreCase(getScm())) {
            return GitSystem.INSTANCE;
        } else if ("hg".equalsIgnoreCase(getScm())) {
            return MercurialSystem.INSTANCE;
        } else {
            return null;
        }
    }

    /**
     * Uses the same html-then-self link choice and cleaning as the pull request URL.
     */
    @Override
    @JsonIgnore
    public String getRepoUri() {
        String repoUri = getLinks().getHtml() == null ? getLinks().getSelf().getHref() : getLinks().getHtml().getHref();
        return new BitbucketServerUrlConverter(repoUri).getCleanUrl();
    }

    public static class Project {
        private String id;
        private String key;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * A key containing ~ loses every ~ and is lower-cased, so ~ABC becomes abc. Other keys
         * come back unchanged, case included.
         */
        public String getKey() {
            if (key.contains("~")) {
                return key.replace("~", "").toLowerCase();
            } else {
                return key;
            }
        }

        public void setKey(String key) {
            this.key = key;
        }
    }
}
