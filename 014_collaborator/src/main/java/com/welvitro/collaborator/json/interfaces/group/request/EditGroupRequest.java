/*
 * Adds three notification settings, held as plain strings, to the creation fields. Listing HasGuid
 * again adds nothing, since CreateGroupRequest already includes it.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;

public interface EditGroupRequest extends CreateGroupRequest, HasGuid
{

	String getNotificationLevel();

	void setNotificationLevel( String notificationLevel );

	String getNotificationWaitLevel();

	void setNotificationWaitLevel( String notificationWaitLevel );

	String getNotificationSendToLevel();

	void setNotificationSendToLevel( String notificationSendToLevel );

}
