/*
 * Adds the list of Jira projects to the shared remote-system issue metadata, held through a plain
 * getter and setter.
 */
package com.welvitro.ccollab.datamodel.remotesystem.jira.domain;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIssueMeta;

import java.util.List;

public class JiraIssueMeta extends RemoteSystemIssueMeta {

    private List<JiraProject> projects;

    public List<JiraProject> getProjects() {
        return projects;
    }

    public void setProjects(List<JiraProject> projects) {
        this.projects = projects;
    }
}
