// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.IContributor); only the members the project calls.
package com.ibm.team.repository.common;

public interface IContributor extends IContributorHandle, IItem {
	String getName();

	String getUserId();
}
