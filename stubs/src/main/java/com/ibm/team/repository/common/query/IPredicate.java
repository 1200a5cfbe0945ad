// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.query.IPredicate); only the members the project calls.
package com.ibm.team.repository.common.query;

public interface IPredicate {
	IPredicate _and(IPredicate other);
}
