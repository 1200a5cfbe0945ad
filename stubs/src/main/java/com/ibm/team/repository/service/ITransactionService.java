// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.service.ITransactionService); only the members the project calls.
package com.ibm.team.repository.service;

import org.eclipse.emf.ecore.EObject;

public interface ITransactionService {
	void executeTaskAfterCurrentOutermostTransaction(String processAreaId, String taskId, EObject[] data);
}
