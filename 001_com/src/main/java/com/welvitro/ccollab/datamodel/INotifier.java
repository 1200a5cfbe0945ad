/*
 * Single-method contract for sending a Notification, with a flag that marks a send as a retry.
 */
package com.welvitro.ccollab.datamodel;

public interface INotifier
{
	void sendNotification( Notification notifyObject, boolean isRetry );
}
