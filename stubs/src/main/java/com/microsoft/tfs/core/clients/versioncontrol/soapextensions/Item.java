// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import java.io.File;
import java.util.Calendar;

public interface Item {
	int getItemID();

	String getServerItem();

	int getChangeSetID();

	int getDeletionID();

	ItemType getItemType();

	File downloadFileToTempLocation(VersionControlClient client, String fileName);

	WebServiceItem getWebServiceObject();

	/** The item as the web service describes it. */
	interface WebServiceItem {
		String getItem();

		int getItemid();

		Calendar getDate();
	}
}
