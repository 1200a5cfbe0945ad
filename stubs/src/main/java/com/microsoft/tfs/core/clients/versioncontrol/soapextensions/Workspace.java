// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Workspace); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

public interface Workspace {
	PendingSet getPendingChanges();

	WorkingFolder[] getFolders();

	int checkIn(PendingChange[] changes, String comment, CheckinNote checkinNote, Object associatedWorkItems, Object policyOverrideInfo);

	String getMappedServerPath(String localPath);
}
