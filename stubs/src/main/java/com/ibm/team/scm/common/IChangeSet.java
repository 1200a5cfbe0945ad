// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.IChangeSet); only the members the project calls.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import java.util.Date;
import java.util.List;

public interface IChangeSet extends IChangeSetHandle, IItem {
	List<IChange> changes();

	IComponentHandle getComponent();

	IContributorHandle getAuthor();

	IContributorHandle getModifiedBy();

	String getComment();

	Date getLastChangeDate();

	boolean isImmutable();
}
