// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.filesystem.common.IFileItem); only the members the project calls.
package com.ibm.team.filesystem.common;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IVersionable;
import java.util.Date;

public interface IFileItem extends IVersionable, IFileItemHandle {
	IFileContent getContent();

	Date getFileTimestamp();

	IContributorHandle getModifiedBy();
}
