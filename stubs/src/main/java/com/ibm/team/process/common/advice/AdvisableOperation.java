// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.process.common.advice.AdvisableOperation); only the members the project calls.
package com.ibm.team.process.common.advice;

public abstract class AdvisableOperation {
	public abstract Object getOperationData();
}
