// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.service.IServerDescriptionService); only the members the project calls.
package com.ibm.team.repository.service;

public interface IServerDescriptionService {
	String getPublicRepositoryURL();
}
