/*
 * Callback contract reporting a remote system item's new status and title, each as a plain String.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;

public interface IRemoteSystemItemListener {
	void remoteSystemItemStatusChanged(IRemoteSystemItem source, String status);
	void remoteSystemItemTitleChanged(IRemoteSystemItem source, String title);

}
