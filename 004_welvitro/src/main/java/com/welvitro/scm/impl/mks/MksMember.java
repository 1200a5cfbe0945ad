/*
 * Describes one MKS member by name, project and optional sandbox, and fixes the server path and
 * local file path in the constructor. getProject chooses between the project and a configuration
 * path set later, a system property can force the project, and the two path-kind checks build on
 * that choice.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.util.PathUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MksMember {
    private final String member;
    private final String project;
    private final String sandbox;
    private final String serverPath;
    private final File localPath;
    private String variant;
    private String configPath;

    /**
     * When this system property is "true", getProject returns the project even if a configuration
     * path has been set.
     */
    private static final String USE_ONLY_PROJECT_PATH = "com.welvitro.ptc.forceprojectpath";

    public MksMember(String member, String project) {
        this(member, project, null, null);
    }

    public MksMember(String member, String project, File localPath, String sandbox) {
        this.member = member;
        this.project = project;
        this.sandbox = sandbox;

        // Joins the parent of the project path with the member name using '/', whatever the
        // platform.
        serverPath = PathUtils.joinPaths(PathUtils.getParentPath(project), member, '/');

        // An explicit local path wins and is made absolute; otherwise the path comes from the
        // sandbox's parent joined with the platform separator; with neither, it stays null.
        if (localPath != null) {
            this.localPath = localPath.getAbsoluteFile();
        } else if (sandbox != null) {
            String path = PathUtils.joinPaths(PathUtils.getParentPath(sandbox), member, File.separatorChar);
            this.localPath = new File(path);
        } else {
            this.localPath = null;
        }
    }

    public String getProject() {
        // the system property forces the project path to be used instead of the configuration path
        if (Boolean.parseBoolean(System.getProperty(USE_ONLY_PROJECT_PATH, "false"))) {
            if (!StringUtils.isEmpty(project)) {
                LOG.info("Force using project instead of configpath. Project - " + project + "; configPath - " + configPath);
                return project;
            } else {
                // With the property set but no project, only this message is logged and the
                // configuration path is still preferred below.
                LOG.info("VM option " + USE_ONLY_PROJECT_PATH + " is used");
            }
        }

        // Returns the configuration path when non-empty, otherwise the project, which may be null.
        return StringUtils.defaultIfEmpty(configPath, project);
    }

    public String getSandbox() {
        return sandbox;
    }

    public String getMember() {
        return member;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }

    public String getVariant() {
        return variant;
    }

    public String getServerPath() {
        return serverPath;
    }

    public File getLocalPath() {
        return localPath;
    }

    public boolean isProjectFlatPath() {
        String projectPath = getProject();
        // A leading '#' marks a configuration path; an empty result makes this and the check below
        // false, so at most one of them is true.
        return StringUtils.isNotEmpty(projectPath) && !projectPath.startsWith("#");
    }

    public boolean isProjectSourceConfigurationPath() {
        String projectPath = getProject();
        return StringUtils.isNotEmpty(projectPath) && projectPath.startsWith("#");
    }

	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

    private static final Log LOG = LogFactory.getLog(MksMember.class);
}
