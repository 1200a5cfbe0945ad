// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.common.query.IResolvedResult); only the members the project calls.
package com.ibm.team.workitem.common.query;

public interface IResolvedResult<T> {
	T getItem();
}
