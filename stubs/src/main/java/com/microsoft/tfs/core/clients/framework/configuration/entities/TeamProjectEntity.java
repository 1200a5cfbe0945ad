// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.framework.configuration.entities.TeamProjectEntity); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.framework.configuration.entities;

public interface TeamProjectEntity {
	String getProjectName();

	String getProjectURI();
}
