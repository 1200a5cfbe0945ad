// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.links.common.IURIReference); only the members the project calls.
package com.ibm.team.links.common;

import java.net.URI;

public interface IURIReference extends IReference {
	URI getURI();
}
