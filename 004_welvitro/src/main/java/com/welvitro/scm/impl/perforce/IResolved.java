/*
 * Read access to one resolve record: the source file and its ending revision.
 */
package com.welvitro.scm.impl.perforce;

interface IResolved
{
	String getFromFile();

	int getEndFromRev();
}
