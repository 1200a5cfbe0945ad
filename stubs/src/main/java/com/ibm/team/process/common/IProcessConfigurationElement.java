// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.process.common.IProcessConfigurationElement); only the members the project calls.
package com.ibm.team.process.common;

public interface IProcessConfigurationElement {
	String getName();

	String getAttribute(String name);

	IProcessConfigurationElement[] getChildren();
}
