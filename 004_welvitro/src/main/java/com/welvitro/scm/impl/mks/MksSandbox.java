/*
 * Holds a sandbox path with its project and server as given, and derives the sandbox's directory
 * on request.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.util.PathUtils;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class MksSandbox {

	private final String sandbox;
	private final String project;
	private final String server;
	
	public MksSandbox(String sandbox, String project, String server) {
		super();
		this.sandbox = sandbox;
		this.project = project;
		this.server = server;
	}

	public String getSandbox() {
		return sandbox;
	}

	public String getProject() {
		return project;
	}

	public String getServer() {
		return server;
	}
	
	public String getLocalPath() {
		// Computed on each call as the parent of the sandbox path; nothing is cached.
		return PathUtils.getParentPath(sandbox);
	}

	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
	
}
