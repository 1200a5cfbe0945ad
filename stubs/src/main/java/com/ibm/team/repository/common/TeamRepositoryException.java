// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.TeamRepositoryException); only the members the project calls.
package com.ibm.team.repository.common;

public class TeamRepositoryException extends Exception {
	public TeamRepositoryException(String message) {
		super(message);
	}

	public TeamRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public TeamRepositoryException(Throwable cause) {
		super(cause);
	}
}
