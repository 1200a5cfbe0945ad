// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.IContributorHandle); only the members the project calls.
package com.ibm.team.repository.common;

public interface IContributorHandle extends IItemHandle {
}
