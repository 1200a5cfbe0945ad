/*
 * A read-only view of one changelist and its files, each with depot path, version and action.
 */
package com.welvitro.scm.impl.perforce;

import java.util.Date;
import java.util.List;

interface IDescribe {
	interface IDescribeFile {
		String getDepotPath();

		String getFileVersion();

		String getAction();
	};

	int getChange();

	String getAuthor();

	String getClient();

	Date getDate();

	boolean isPending();

	String getDescription();

	List<IDescribeFile> getFiles();
}
