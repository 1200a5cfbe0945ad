// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

public interface ItemSet {
	Item[] getItems();
}
