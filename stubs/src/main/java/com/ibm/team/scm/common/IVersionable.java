// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.IVersionable); only the members the project calls.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItem;

public interface IVersionable extends IVersionableHandle, IItem {
	String getName();

	IFolderHandle getParent();
}
