/*
 * Mixin giving a request a count, read and written as a nullable Integer.
 */
package com.welvitro.collaborator.json.interfaces.group;

public interface HasCount
{

	Integer getCount();

	void setCount( Integer notificationCount );

}
