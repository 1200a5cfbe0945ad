package com.welvitro.ccollab.datamodel.xmlrpc;

/**
 * This is a execution context withing the old custom command handlers
 *
 */
public interface ILegacyExecutionContext {

	/**
	 * Returns a String, not a boolean. The implementation decides what that String holds.
	 */
	public String authenticateUser(String username, String password);

	public String getPath(String theString);
}
