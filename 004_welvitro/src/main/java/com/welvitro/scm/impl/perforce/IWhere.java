/*
 * One file's location as a depot path, a client-workspace path and a local machine path.
 */
package com.welvitro.scm.impl.perforce;

interface IWhere
{
	String getDepotPath();

	String getClientPath();

	String getMachinePath();
}
