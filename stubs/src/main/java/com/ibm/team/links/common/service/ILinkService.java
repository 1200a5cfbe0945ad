// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.links.common.service.ILinkService); only the members the project calls.
package com.ibm.team.links.common.service;

public interface ILinkService {
	Object getServiceLibrary(Class<?> type);
}
