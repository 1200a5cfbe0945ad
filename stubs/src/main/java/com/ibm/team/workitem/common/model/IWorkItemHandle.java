// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.common.model.IWorkItemHandle); only the members the project calls.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IItemHandle;

public interface IWorkItemHandle extends IItemHandle {
}
