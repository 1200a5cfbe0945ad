// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary); only the members the project calls.
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.scm.common.IChange;

public interface IRemoteChangeSummary {
	IRemoteActivity getActivity();

	IChange getChange();

	String getAfterPath();

	String getBeforePath();
}
