// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.service.IPostOutermostTransactionTask); only the members the project calls.
package com.ibm.team.repository.service;

import org.eclipse.emf.ecore.EObject;

public interface IPostOutermostTransactionTask {
	String getTaskId();

	void transactionFailed(EObject[] data);

	void transactionSucceeded(EObject[] data, boolean readOnly);
}
