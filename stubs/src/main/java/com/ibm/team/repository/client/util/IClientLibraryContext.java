// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.client.util.IClientLibraryContext); only the members the project calls.
package com.ibm.team.repository.client.util;

public interface IClientLibraryContext {
	Object getServiceInterface(Class<?> type);
}
