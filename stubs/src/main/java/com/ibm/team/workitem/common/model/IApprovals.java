// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.common.model.IApprovals); only the members the project calls.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IContributorHandle;
import java.util.List;

public interface IApprovals {
	List<IApproval> getContents();

	List<IApprovalDescriptor> getDescriptors();

	IApprovalDescriptor createDescriptor(String typeIdentifier, String name);

	IApproval createApproval(IApprovalDescriptor descriptor, IContributorHandle approver);

	void add(IApproval approval);

	boolean remove(IApproval approval);
}
