// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.client.IDetailedStatus); only the members the project calls.
package com.ibm.team.workitem.client;

public interface IDetailedStatus {
	boolean isOK();

	String getMessage();

	String getDetails();
}
