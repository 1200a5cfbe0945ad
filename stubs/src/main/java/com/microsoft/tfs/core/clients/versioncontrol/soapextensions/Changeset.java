// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import java.util.Calendar;

public interface Changeset {
	Change[] getChanges();

	int getChangesetID();

	String getOwnerDisplayName();

	String getComment();

	Calendar getDate();
}
