// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.query.IUUIDField); only the members the project calls.
package com.ibm.team.repository.common.query;

public interface IUUIDField {
	IPredicate _eq(IUUIDArg arg);
}
