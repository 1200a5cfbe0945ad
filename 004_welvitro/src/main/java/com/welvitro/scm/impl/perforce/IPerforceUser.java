package com.welvitro.scm.impl.perforce;

/**
 * A user account's login name, full name and email address.
 */
public interface IPerforceUser {
	String getLogin();

	String getFullName();

	String getEmail();
}
