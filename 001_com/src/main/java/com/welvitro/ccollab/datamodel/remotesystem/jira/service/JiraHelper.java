/*
 * Offers static helpers for a Jira remote system. One returns the system's project list as a
 * string, taken from whichever config kind the system has. The other replaces the system's
 * external-link rules with one issue-key pattern for each configured project.
 */
package com.welvitro.ccollab.datamodel.remotesystem.jira.service;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraLegacyConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraProcessor;

import java.util.List;

public class JiraHelper {
    /**
     * Returns null when there is no config. A legacy config supplies the list itself, while a
     * JiraConfigJson config asks the work-item processor, which must be a JiraProcessor. Any other
     * config kind keeps the empty string, so it ends in the exception just like an empty list
     * does.
     */
    public static String getJiraProjects(RemoteSystem remoteSystem) throws RemoteSystemIntegrationException {
        RemoteSystemConfig rsConfig =  remoteSystem.getJsonConfig();
        if (rsConfig == null) {
            return null;
        } else {
            String projects = "";
            if (rsConfig instanceof  JiraLegacyConfigJson){
                projects = ((JiraLegacyConfigJson) rsConfig).serverJiraProjects();
            } else if (rsConfig instanceof JiraConfigJson) {
                projects = ((JiraProcessor) remoteSystem.getWorkitemProcessor()).serverJiraProjects();
            }

            if (projects.length()  == 0) {
                throw  new RemoteSystemIntegrationException("The \"JIRA project list\" field is empty. Please fill it manually.");
            }
            return projects;
        }
    }

    public static void createExternalLinks(RemoteSystem remoteSystem) {
        if (remoteSystem.getJsonConfig() instanceof JiraConfigJson) {
            Engine engine = remoteSystem.getEngine();
            JiraConfigJson loadsProjects = (JiraConfigJson) remoteSystem.getJsonConfig();
            // The links found for this system are deleted before new ones are created, so a call
            // does not add to the links that search returned.
            DataModelUtils.delete(engine.externalLinksFind(1000, remoteSystem.getId()));
            List<String> projList = loadsProjects.getProjectList();
            if (!projList.isEmpty()) {
                for (String project : projList) {
                    // For project "PRJ" the pattern matches "PRJ-42" at the start or after a
                    // non-letter, so "XPRJ-42" does not match. The project name is inserted
                    // without escaping.
                    String regExp = "(^|[^a-zA-Z])(" + project + "-\\d+)";
                    // Longer patterns keep their first 254 characters plus a closing parenthesis,
                    // 255 characters in all.
                    if (regExp.length() > 255) {
                        regExp = regExp.substring(0, 254) + ")";
                    }
                    engine.externalLinkCreate(remoteSystem.getTitle(), regExp, false, null, remoteSystem.getTitle(), remoteSystem.getId());
                }
            }
        }
    }
}
