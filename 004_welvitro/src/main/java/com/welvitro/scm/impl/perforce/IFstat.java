/*
 * The status of one file: its paths, action, type, and have and head revisions.
 */
package com.welvitro.scm.impl.perforce;

interface IFstat {
	String getDepotPath();

	String getLocalPath();

	String getAction();

	String getType();

	int getHaveRev();

	int getHeadRev();
}
