// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity); only the members the project calls.
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.scm.common.IChangeSet;
import java.util.List;

public interface IRemoteActivity {
	IActivitySource getActivitySource();

	IChangeSet getChangeSet();

	IContributor getModifiedBy();

	@SuppressWarnings("rawtypes")
	List getChanges();

	@SuppressWarnings("rawtypes")
	List getChanges(IActivityFolder folder);
}
