// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.process.SaveClosedChangeSetOperationData); only the members the project calls.
package com.ibm.team.scm.common.process;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.IChangeSet;
import java.util.List;

public interface SaveClosedChangeSetOperationData {
	enum ChangeType {
		ADD_LINK, DELETE_LINK, REMOVE_CHANGES, REPLACE_CHANGES, UNDO_CHANGES, UPDATE
	}

	ChangeType getChangeType();

	List<IItemHandle> getLinks();

	IChangeSet getChangeSet();
}
