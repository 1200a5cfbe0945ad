// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Shelveset); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import java.util.Calendar;

public interface Shelveset {
	String getName();

	String getOwnerDisplayName();

	String getComment();

	Calendar getCreationDate();
}
