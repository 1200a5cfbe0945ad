/*
 * Holds the project, issue-type and field tree of one remote issue system and answers lookups into
 * it. Each lookup walks the tree from the top: a project is found by name, then an issue type by
 * name inside that project, then a field by id inside that issue type. A miss at any level yields
 * null or an empty list, and the lower levels are skipped. The name lists from getProjectNames and
 * getIssueTypes are Guava transformed views over the stored lists, not copies.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IExternalIssueFieldInfo;
import com.welvitro.ccollab.datamodel.client.IExternalIssueInfo;
import com.welvitro.ccollab.datamodel.client.IExternalIssueIssueTypeInfo;
import com.welvitro.ccollab.datamodel.client.IExternalIssueProjectInfo;
import com.welvitro.ccollab.datamodel.client.IRemoteSystem;
import com.welvitro.convert.Convert;
import com.welvitro.util.ToStringBuilder;

import java.util.Collections;
import java.util.List;

/**
 * Caches all possible external issue information (object types, fields and so on)
 * for a remote system to which code collaborator has been configured to send
 * issues/create work items.
 */
public class DMExternalIssueInfo implements IExternalIssueInfo, IsSerializable {

    @Convert
    IRemoteSystem remoteSystem;

    @Convert
    String defaultProject;

    /**
     * The constructor stores the caller's list itself, so later changes to that list show up in
     * lookups and in the name views.
     */
    @Convert
    List<IExternalIssueProjectInfo> projects;

    /**
     * GWT RPC needs a no-argument constructor; every field stays null until it is filled in, and
     * lookups cannot iterate a null projects list.
     */
    public DMExternalIssueInfo() {
    }

    public DMExternalIssueInfo(IRemoteSystem remoteSystem, List<IExternalIssueProjectInfo> projects, String defaultProject) {
        this.remoteSystem = remoteSystem;
        this.projects = projects;
        this.defaultProject = defaultProject;
    }

    @Override
    public IRemoteSystem getRemoteSystem() {
        return remoteSystem;
    }

    @Override
    public List<IExternalIssueProjectInfo> getProjects() {
        return projects;
    }

    @Override
    public List<String> getProjectNames() {
        // Lazy view: each element read calls getName on the matching project at that moment, so
        // the view tracks later changes to projects.
        return Lists.transform(projects, new Function<IExternalIssueProjectInfo, String>() {
            @Override
            public String apply(IExternalIssueProjectInfo input) {
                return input.getName();
            }
        });
    }

    @Override
    public List<String> getIssueTypes(String project) {
        // An unknown project name gives an immutable empty list rather than null.
        IExternalIssueProjectInfo p = getProjectByName(project);
        if (p == null) {
            return Collections.emptyList();
        }

        return Lists.transform(p.getIssueTypes(), new Function<IExternalIssueIssueTypeInfo, String>() {
            @Override
            public String apply(IExternalIssueIssueTypeInfo input) {
                return input.getName();
            }
        });
    }

    @Override
    public List<IExternalIssueFieldInfo> getRequiredFields(String project, String issueType) {
        IExternalIssueProjectInfo p = getProjectByName(project);
        // A null project from the lookup is passed straight on, and the helper returns null for
        // it, so an unknown project and an unknown type both end in the empty list.
        IExternalIssueIssueTypeInfo i = getIssueTypeByNameAndProject(issueType, p);
        return i == null ? Collections.<IExternalIssueFieldInfo>emptyList() : i.getFields();
    }

    @Override
    public IExternalIssueFieldInfo getField(String project, String issueType, String fieldId) {
        IExternalIssueProjectInfo p = getProjectByName(project);
        IExternalIssueIssueTypeInfo i = getIssueTypeByNameAndProject(issueType, p);
        // Returns null when the project, the issue type or the field id is not found; for example,
        // a known project and type with an unknown id gives null.
        return getFieldByNameAndIssueType(fieldId, i);
    }

    private IExternalIssueProjectInfo getProjectByName(String project) {
        for (IExternalIssueProjectInfo p : projects) {
            // The stored name is the receiver, so a null argument matches nothing, while a project
            // with a null name throws; if names repeat, the first one in list order wins.
            if (p.getName().equals(project)) {
                return p;
            }
        }
        return null;
    }

    private IExternalIssueIssueTypeInfo getIssueTypeByNameAndProject(String issueType,
                                                                     IExternalIssueProjectInfo project) {
        if (project == null) {
            return null;
        }

        for (IExternalIssueIssueTypeInfo i : project.getIssueTypes()) {
            // Unlike the project search, the argument is the receiver here: a null issueType
            // throws once the project has at least one type, while a type with a null name simply
            // does not match.
            if (issueType.equals(i.getName())) {
                return i;
            }
        }
        return null;
    }

    private IExternalIssueFieldInfo getFieldByNameAndIssueType(String field,
                                                               IExternalIssueIssueTypeInfo issueType) {
        if (issueType == null) {
            return null;
        }

        for (IExternalIssueFieldInfo f : issueType.getFields()) {
            // Fields are matched by id, not by name, with the same null handling as the issue-type
            // search.
            if (field.equals(f.getId())) {
                return f;
            }
        }
        return null;
    }

    @Override
    public String getDefaultProject() {
        return defaultProject;
    }

    @Override
    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this);
        // Puts Object's class-and-hash text in as the super() entry.
        builder.append("super()", super.toString());
        builder.append("remoteSystem", remoteSystem);
        builder.append("projects", projects);
        builder.append("defaultProject", defaultProject);
        return builder.toString();
    }
}
