// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.query.IStringField); only the members the project calls.
package com.ibm.team.repository.common.query;

public interface IStringField {
	IPredicate _eq(String value);
}
