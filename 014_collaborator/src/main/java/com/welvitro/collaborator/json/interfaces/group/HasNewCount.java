/*
 * Mixin adding a newCount property, kept separate from HasCount so one type can have both.
 */
package com.welvitro.collaborator.json.interfaces.group;

public interface HasNewCount
{

	Integer getNewCount();

	void setNewCount( Integer notificationCount );

}
