// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.common.model.IWorkItemReferences); only the members the project calls.
package com.ibm.team.workitem.common.model;

import com.ibm.team.links.common.IReference;

public interface IWorkItemReferences {
	void remove(IReference reference);
}
