// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.dto.ILocateChangeSetsSearchResult); only the members the project calls.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IChangeSetHandle;
import java.util.List;

public interface ILocateChangeSetsSearchResult {
	IChangeSetHandle getChangeSet();

	@SuppressWarnings("rawtypes")
	List getWorkspaces();
}
