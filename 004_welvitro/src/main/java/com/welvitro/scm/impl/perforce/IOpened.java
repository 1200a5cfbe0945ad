/*
 * Describes one opened file by depot path, action, change and have revision.
 */
package com.welvitro.scm.impl.perforce;

public interface IOpened {
	String getDepotPath();

	String getAction();

	Integer getChange();

	Integer getHaveRev();
}
