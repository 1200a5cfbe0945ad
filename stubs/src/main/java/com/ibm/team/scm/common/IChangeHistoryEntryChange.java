// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.IChangeHistoryEntryChange); only the members the project calls.
package com.ibm.team.scm.common;

public interface IChangeHistoryEntryChange {
	IChangeSetHandle changeSet();
}
