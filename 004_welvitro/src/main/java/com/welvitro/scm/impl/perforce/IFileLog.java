/*
 * One file revision, with its change id, author, date and description.
 */
package com.welvitro.scm.impl.perforce;

import java.util.Date;

interface IFileLog {
	String getRootDepotPath();

	int getFileVersion();

	int getChangeId();

	String getChangeType();

	String getAuthor();

	Date getDate();

	String getDescription();
}
