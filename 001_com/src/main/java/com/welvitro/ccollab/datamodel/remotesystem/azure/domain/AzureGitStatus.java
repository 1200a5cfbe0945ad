/*
 * Carries a pull request status to and from Azure. The second constructor builds an outgoing
 * status from a CommitStatus, while the no-arg constructor leaves every field for the setters.
 * NON_NULL inclusion drops unset fields, such as iterationId, from the JSON. The two @JsonIgnore
 * helpers read the context name to tell this application's statuses apart from others.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.welvitro.ccollab.datamodel.remotesystem.domain.CommitStatus;

/**
 * Pull request status. Its context name is its id; this application posts under "Collaborator".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AzureGitStatus {
    /**
     * The context name written by the second constructor and compared by isCollaborator.
     */
    private static final String COLLABORATOR = "Collaborator";

    private String state;
    private String description;
    private String targetUrl;
    private Integer iterationId;
    private Context context;

    public AzureGitStatus() {
    }

    /**
     * The state comes from getAzureGitAlias and the description from getDescription; iterationId
     * stays null and is therefore omitted. A null commitStatus throws NullPointerException.
     */
    public AzureGitStatus(CommitStatus commitStatus, String targetUrl) {
        this.state = commitStatus.getAzureGitAlias();
        this.description = commitStatus.getDescription();
        this.targetUrl = targetUrl;
        this.context = new Context();
        this.context.setName(COLLABORATOR);
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public Integer getIterationId() {
        return iterationId;
    }

    public void setIterationId(Integer iterationId) {
        this.iterationId = iterationId;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @JsonIgnore
    public String getId() {
        // Returns null when no context has been set, as after the no-arg constructor.
        return context == null ? null : context.getName();
    }

    @JsonIgnore
    public boolean isCollaborator() {
        // Calling equals on the constant first makes a null id return false.
        return COLLABORATOR.equals(getId());
    }

    public static class Context {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
